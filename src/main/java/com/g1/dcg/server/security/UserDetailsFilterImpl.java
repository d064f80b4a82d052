/*
 * Holds a set of allowed user names, given directly or parsed from a comma-separated string, and
 * answers whether a name is in that set.
 */
package com.g1.dcg.server.security;

import java.util.HashSet;
import java.util.Set;

public class UserDetailsFilterImpl implements UserDetailsFilter {
        
    private Set<String> usernames;
    
    public void setUsernames(Set<String> usernames) {
        this.usernames = usernames;
    }
    
    public void setUsernamesString(String usernamesString) {
        // A null string yields an empty set; "x , y" becomes {"x", "y"} because each piece is
        // trimmed.
        String[] usernames = (usernamesString != null ? usernamesString.split("[,]") : new String[0]);
        this.usernames = new HashSet<>();
        for(String username: usernames) {
            this.usernames.add(username.trim());
        }
    }
    
    public boolean allows(String username) {
        return usernames.contains(username);
    }
}
