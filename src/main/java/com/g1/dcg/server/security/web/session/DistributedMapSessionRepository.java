/*
 * Keeps DistributedMapSession objects in an injected map keyed by session id, and
 * setCurrentSessions must supply it before any call. createSession puts a new session into the map
 * at once, and save re-puts it under its current id, removing the old key after an id change.
 * Reads go through getSession, which deletes an expired session, expires its token through
 * TokenService, and otherwise can refresh the last-access time and write the session back.
 * cleanupExpiredSessions scans a copy of the keys and deletes what has expired.
 */
package com.g1.dcg.server.security.web.session;

import com.g1.dcg.server.security.web.token.TokenService;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.session.Session;

public class DistributedMapSessionRepository implements CleanupEnabledSessionRepository<Session> {
    private static final Logger logger = LoggerFactory.getLogger(DistributedMapSessionRepository.class);

    /**
     * Minus one second is negative, so by default new sessions get no interval and never expire.
     */
    private Duration defaultMaxInactiveInterval = Duration.ofSeconds(-1);
    
    private TokenService tokenService;

    private Map<String, DistributedMapSession> currentSessions;

    /**
     * Sets the max inactive interval, in seconds, applied to newly created sessions. Negative values leave it unset.
     * 
     * @param defaultMaxInactiveInterval
     */
    public void setDefaultMaxInactiveInterval(int defaultMaxInactiveInterval) {
        // For example, 1800 gives a 30 minute limit. Zero is not negative, so it is applied, and
        // the session expires as soon as any time passes after its last access.
        this.defaultMaxInactiveInterval = Duration.ofSeconds(defaultMaxInactiveInterval);
    }

    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
    }
    
    public void setCurrentSessions(Map<String, DistributedMapSession> currentSessions) {
        this.currentSessions = currentSessions;
    }
    
    @Override
    public Session createSession() {
        String id = UUID.randomUUID().toString();
        
        logger.debug("Created session {}", id);
        
        DistributedMapSession session = createSession(id);
        session.setCreationTime();  
        // Registered before any save, so findById can find it right away.
        currentSessions.put(id, session);
        return session;
    }

    @Override
    public void save(Session expiringSession) {
        DistributedMapSession session = (DistributedMapSession)expiringSession;
        // After a change of id the entry under the id the map knew goes.
        String previousId = session.takePreviousId();
        // The new key is written before the old one goes, so the session is never absent from the
        // map.
        currentSessions.put(session.getId(), session);
        if (previousId != null) {
            currentSessions.remove(previousId);
        }
    }

    public Session getSession(String id) {
        // The assert only runs when assertions are on. Otherwise a null id goes straight to the
        // map lookup.
        assert id != null : "id cannot be null";
        return getSession(id, true);
    }

    @Override
    public void cleanupExpiredSessions() {
        logger.debug("cleanupExpiredSessions()");
        Set<String> expiredKeys = new HashSet<>();
        // Keys are copied so that deleteById can change the map while the loop runs.
        Set<String> existingKeySet = new HashSet<>(currentSessions.keySet());
        for (String sessionId : existingKeySet) {
            if (!expiredKeys.contains(sessionId)) {
                // getSession already deletes an expired session, expires its token and returns
                // null. The check below only catches a session that expires between those two
                // steps, and such a session is removed without its token being expired.
                Session session = getSession(sessionId, false);
                if (session != null && session.isExpired()) {
                    expiredKeys.add(sessionId);
                }
            }
        }

        for (String key : expiredKeys) {
            this.deleteById(key);
        }
    }

    @Override
    public Session getSession(String id, boolean updateLastAccessed) {
        logger.debug("Getting session {}", id);
        DistributedMapSession session = currentSessions.get(id);
        if (session != null) {
            // An expired session is deleted, its token expired, and null returned.
            if (session.isExpired()) {
                logger.debug("Session is expired");
                deleteById(id);
                tokenService.expireToken(id);
                session = null;
            } else {
                if (updateLastAccessed) {
                    session.setLastAccessedTime();
                    // Re-putting the entry makes the map record the new time even if it does not
                    // hand out its stored instance.
                    currentSessions.put(id, session);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Returning session {}", session.getId());
                    if (logger.isDebugEnabled()) {
                        Set<String> attrNames = session.getAttributeNames();
                        for (String attrName : attrNames) {
                            logger.debug("  {}={}", attrName, session.getAttribute(attrName));
                        }
                    }
                }
            }
        }

        return session;
    }

    private DistributedMapSession createSession(String id) {
        DistributedMapSession session = new DistributedMapSession(id);
        // With a negative default the interval stays null, which isExpired treats as never
        // expiring.
        if (!this.defaultMaxInactiveInterval.isNegative()) {
            session.setMaxInactiveInterval(defaultMaxInactiveInterval);
        }
        logger.debug("Created session {}", session.getId());
        return session;
    }

    @Override
    public Session findById(String id) {
        // Each lookup through findById refreshes the last-access time.
        return getSession(id, true);
    }

    @Override
    public void deleteById(String id) {
        // Only the map entry goes. Token expiry is left to the callers that need it.
        currentSessions.remove(id);
    }
}
