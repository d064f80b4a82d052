package com.g1.dcg.server.security.web.session;

import org.springframework.session.Session;
import org.springframework.session.SessionRepository;

/**
 * Subinterface of {@link SessionRepository} that allows the cleanup of invalid sessions
 */
public interface CleanupEnabledSessionRepository<T extends Session> extends SessionRepository<T> {

    /**
     * Clean up expired sessions.
     */
    void cleanupExpiredSessions();

    /**
     * Gets a Session by its id, optionally updating the last accessed time. May return an expired session.
     *
     * @param sessionId the Session's id
     * @param updateLastAccessedTime whether to also update the last accessed time
     * @return The Session associated with the provided id, or null if none is found
     */
    Session getSession(String sessionId, boolean updateLastAccessedTime);
}
