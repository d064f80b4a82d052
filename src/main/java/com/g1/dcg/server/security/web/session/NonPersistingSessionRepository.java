/*
 * Hands out fresh in-memory MapSession objects that are never stored, since save and deleteById do
 * nothing. Lookups and cleanup go to the wrapped delegate, so only sessions the delegate holds can
 * be found, and sessions created here cannot be looked up later.
 */
package com.g1.dcg.server.security.web.session;

import org.springframework.session.MapSession;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;

public class NonPersistingSessionRepository implements CleanupEnabledSessionRepository<Session> {
    private final SessionRepository<Session> delegate;

    public NonPersistingSessionRepository(SessionRepository<Session> delegate) {
        this.delegate = delegate;
    }

    @Override
    public Session createSession() {
        // The MapSession is not registered anywhere.
        return new MapSession();
    }

    @Override
    public void save(Session session) {
        // Do nothing
    }

    @Override
    public Session findById(String id) {
        return delegate.findById(id);
    }

    @Override
    public void deleteById(String id) {
        // Do nothing
    }

    @Override
    public void cleanupExpiredSessions() {
        // Cleanup only happens when the delegate supports it, otherwise this is a no-op.
        if (delegate instanceof CleanupEnabledSessionRepository<?>) {
            ((CleanupEnabledSessionRepository<?>) delegate).cleanupExpiredSessions();
        }
    }

    @Override
    public Session getSession(String id, boolean unused) {
        // The flag is ignored, and the delegate's findById decides whether the last-access time
        // changes.
        return delegate.findById(id);
    }
}
