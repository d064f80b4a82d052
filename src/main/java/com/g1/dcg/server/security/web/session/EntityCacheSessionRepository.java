/*
 * Keeps an index of session ids as SessionEntry entities in the shared "HttpSessions" EntityCache,
 * with one cache per session, named "session." plus the id, for its values. Sessions created here
 * are also held in localSessions, and other lookups build a new EntityCacheSession over the
 * existing cache. save moves the values after an id change and then flushes the buffered
 * attributes. getSession deletes an expired session and expires its token. The marshalling
 * strategy, token service and default interval come from setters and must be set before sessions
 * are created or read.
 */
package com.g1.dcg.server.security.web.session;

import com.g1.dcg.server.security.web.session.marshalling.MarshallingStrategy;
import com.g1.dcg.server.security.web.token.TokenService;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.session.Session;

public class EntityCacheSessionRepository implements CleanupEnabledSessionRepository<Session> {
    private static final Logger logger = LoggerFactory.getLogger(EntityCacheSessionRepository.class);

    /**
     * For example, id "abc" keeps its values in the cache "session.abc".
     */
    private static final String SESSION_PREFIX = "session.";

    /**
     * While this is null, sessions keep their own 1800 s default.
     */
    private Duration defaultMaxInactiveInterval;

    private final EntityCache<String, SessionEntry> currentSessions;

    private final EntityCacheFactory cacheFactory;

    private MarshallingStrategy marshallingStrategy;

    /**
     * This holds only sessions created through this repository, re-keyed when their id changes.
     * Other sessions get a new object on each lookup.
     */
    private final Map<String, EntityCacheSession> localSessions = Collections
            .synchronizedMap(new HashMap<String, EntityCacheSession>());

    private TokenService tokenService;

    public EntityCacheSessionRepository(EntityCacheFactory cacheFactory) {
        this.cacheFactory = cacheFactory;
        this.currentSessions = cacheFactory.getCache("HttpSessions", SessionEntry.class);
    }

    /**
     * Sets the {@link MarshallingStrategy} to be used
     * 
     * @param strategy
     */
    public void setMarshallingStrategy(MarshallingStrategy strategy) {
        this.marshallingStrategy = strategy;
    }

    /**
     * Sets the max inactive interval, in seconds, applied to newly created sessions.
     * 
     * @param defaultMaxInactiveInterval
     */
    public void setDefaultMaxInactiveInterval(int defaultMaxInactiveInterval) {
        // Negative values are passed on, and EntityCacheSession treats them as never expiring.
        this.defaultMaxInactiveInterval = Duration.ofSeconds(defaultMaxInactiveInterval);
    }

    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    @Override
    public void save(Session session) {
        // Any other Session type is ignored.
        if (session instanceof EntityCacheSession) {
            EntityCacheSession entityCacheSession = (EntityCacheSession) session;
            String previousId = entityCacheSession.getPreviousId();
            if (previousId != null) {
                // The id was changed: the index entry and the values move to the new id.
                String id = entityCacheSession.getId();
                // The values are copied into the new id's cache before the old cache is deleted
                // below. Reversing the order would lose them.
                entityCacheSession.moveTo(cacheFactory.getCache(SESSION_PREFIX + id, SessionAttribute.class));
                currentSessions.put(new SessionEntry(id));
                // The session is only re-keyed locally if this repository was tracking it.
                if (localSessions.remove(previousId) != null) {
                    localSessions.put(id, entityCacheSession);
                }
                // This removes the old index entry, the old local entry and the old cache.
                deleteById(previousId);
            }
            // Buffered attributes are flushed last, so after an id change they land in the new
            // cache.
            entityCacheSession.save();
        }
    }

    @Override
    public Session findById(String id) {
        return getSession(id, true);
    }

    @Override
    public Session getSession(String id, boolean updateLastAccessed) {
        logger.debug("Getting session {}", id);
        EntityCacheSession session = null;
        // The index entry decides whether a session exists. Without one, null is returned even if
        // a values cache remains.
        SessionEntry entry = currentSessions.get(id);
        if (entry != null) {
            // A session not held locally gets the repository default interval, since the interval
            // is not stored in the cache.
            session = getOrCreateSession(id);

            if (session.isExpired()) {
                logger.debug("Session is expired");
                // Deleted and its token expired; null is returned.
                deleteById(id);
                tokenService.expireToken(id);
                session = null;
            } else {
                if (updateLastAccessed) {
                    // The time goes straight to the cache, so no save is needed.
                    session.setLastAccessedTime();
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

    @Override
    public void cleanupExpiredSessions() {
        Set<String> expiredKeys = new HashSet<>();
        // The first pass expires tokens itself, because expired local sessions are skipped in the
        // second pass.
        List<EntityCacheSession> localCopySessions = new ArrayList<>(localSessions.values());
        for (EntityCacheSession localSession : localCopySessions) {
            if ((localSession != null) && localSession.isExpired()) {
                expiredKeys.add(localSession.getId());
                tokenService.expireToken(localSession.getId());
            }
        }

        Set<String> existingKeySet = new HashSet<>(currentSessions.keySet());
        for (String sessionId : existingKeySet) {
            // For the remaining ids, getSession deletes an expired session and expires its token.
            if (!expiredKeys.contains(sessionId)) {
                Session session = getSession(sessionId, false);
                if ((session != null) && session.isExpired()) {
                    expiredKeys.add(sessionId);
                }
            }

        }

        // Deletion waits until both scans are done.
        for (String key : expiredKeys) {
            deleteById(key);
        }
    }

    @Override
    public void deleteById(String id) {
        // The index entry, the local entry and the per-session cache all go.
        currentSessions.remove(id);
        localSessions.remove(id);
        cacheFactory.deleteCache(SESSION_PREFIX + id);
        logger.debug("Deleted session {}", id);
    }

    @Override
    public synchronized Session createSession() {
        String id = UUID.randomUUID().toString();
        logger.debug("Created session {}", id);

        EntityCacheSession session = createSession(id);
        session.setCreationTime();
        // The index entry is written at creation, so lookups that go through the index can find
        // the session before any save.
        currentSessions.put(new SessionEntry(id));
        localSessions.put(id, session);
        return session;
    }

    /**
     * A session built here is not added to localSessions, so each lookup of a non-local session
     * gets a new object.
     */
    private synchronized EntityCacheSession getOrCreateSession(String id) {
        EntityCacheSession session = localSessions.get(id);
        if (session == null) {
            session = createSession(id);
        }
        return session;
    }

    private EntityCacheSession createSession(String id) {
        EntityCache<String, SessionAttribute> cache = cacheFactory.getCache(SESSION_PREFIX + id,
                SessionAttribute.class);

        EntityCacheSession result = new EntityCacheSession(id, cache, marshallingStrategy);
        // A null default leaves the session's own 1800 s.
        if (defaultMaxInactiveInterval != null) {
            result.setMaxInactiveInterval(defaultMaxInactiveInterval);
        }
        logger.debug("Created session {}", result.getId());
        return result;
    }

    @NodeEntity(name = "HttpSession")
    static public class SessionEntry implements Serializable {
        @Id
        private String id;

        @Property
        private String unused;

        public SessionEntry(String id) {
            setId(id);
            // The property carries the same value as the id.
            setUnused(id);
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUnused() {
            return this.unused;
        }

        public void setUnused(String value) {
            this.unused = value;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("SessionEntry [id=");
            builder.append(id);
            builder.append("]");
            return builder.toString();
        }
    }
}
