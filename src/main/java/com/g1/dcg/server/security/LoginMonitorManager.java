/*
 * Keeps the registered login listeners and passes each reported login outcome to every one of
 * them. The flag decides whether the success or the failure callback is called.
 */
package com.g1.dcg.server.security;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoginMonitorManager implements LoginMonitor,LoginManager 
{
   

    /**
     * A copy-on-write list lets loginExecuted iterate over a snapshot while listeners are added or
     * removed at the same time.
     */
    private final List<LoginListener> listeners = new CopyOnWriteArrayList<LoginListener>();
    
    @Override
    public void registerListener(LoginListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(LoginListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void loginExecuted(String name, boolean succeeded) {
        listeners.forEach(l -> {
            if(succeeded) { 
                l.loginSucceeded(name);
            } else {
                l.loginFailed(name);
            }
        });
    }

}
