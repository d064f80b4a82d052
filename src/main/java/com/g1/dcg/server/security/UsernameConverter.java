/*
 * Normalises user names. caseSensitive defaults to false, so names are lower-cased unless it is
 * set.
 */
package com.g1.dcg.server.security;

public class UsernameConverter
{
    private boolean caseSensitive;
    
    public void setCaseSensitive (boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    public String convertUsername(String userName) {
        if(!caseSensitive) {
            userName = userName.toLowerCase();
        }
        return userName;
    }
}
