/*
 * Keeps a session wholly in memory as a serializable object, for DistributedMapSessionRepository
 * to hold in its map by id. Attributes sit in a synchronized map. The repository sets the creation
 * and last-access times through package-private methods. Expiry compares the last access plus the
 * max inactive interval with the current time. changeSessionId remembers the id the map still
 * knows, and the repository's save reads it once through takePreviousId to drop the stale entry.
 */
package com.g1.dcg.server.security.web.session;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.session.Session;

public class DistributedMapSession implements Session, CachableSession, Serializable {
    private String id;

    private Instant creationTime;

    private Instant lastAccessedTime;

    /**
     * Null until the repository or a caller sets it, and while null the session never expires.
     */
    private Duration maxInactiveIntervalInSeconds;

    /**
     * The id the repository's map holds the session under while a changed id is not saved yet.
     */
    private String previousId;

    private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());

    public DistributedMapSession() {
    }

    DistributedMapSession(String id) {
        this.id = id;
    }

    public Instant getCreationTime() {
        return creationTime;
    }

    @Override
    public boolean isExpired() {
        Instant now = Instant.now();
        // A null or negative interval means the session never expires.
        if ((maxInactiveIntervalInSeconds == null) || maxInactiveIntervalInSeconds.isNegative()) {
            return false;
        }

        // Only whole seconds of the interval count. Example: last access 10:00:00 with 1800 s
        // expires only once now is strictly after 10:30:00.
        return getLastAccessedTime().plus(maxInactiveIntervalInSeconds.getSeconds(), ChronoUnit.SECONDS).isBefore(now);
    }

    public String getId() {
        return this.id;
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String key) {
        return (T) attributes.get(key);
    }

    public Set<String> getAttributeNames() {
        // This is the synchronized map's live key view, so iterating it while others write needs a
        // lock on the map.
        return attributes.keySet();
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    /**
     * Both times start at the same instant, so a new session counts as just accessed.
     */
    void setCreationTime() {
        Instant now = Instant.now();
        this.creationTime = now;
        this.lastAccessedTime = now;
    }

    void setLastAccessedTime() {
        this.lastAccessedTime = Instant.now();
    }

    public String changeSessionId() {
        // The repository's next save keys the map by the new id.
        if (previousId == null) {
            previousId = this.id;
        }
        String changedId = UUID.randomUUID().toString();
        this.id = changedId;
        return changedId;
    }

    /**
     * The value is cleared as it is read, so a second save of the same session removes nothing
     * more.
     */
    String takePreviousId() {
        String result = previousId;
        previousId = null;
        return result;
    }

    public void setLastAccessedTime(Instant lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;

    }

    public Instant getLastAccessedTime() {
        return lastAccessedTime;
    }

    public void setMaxInactiveInterval(Duration interval) {
        this.maxInactiveIntervalInSeconds = interval;
    }

    public Duration getMaxInactiveInterval() {
        return maxInactiveIntervalInSeconds;
    }

    @Override
    public String toString() {
        return "DistributedMapSession [id=" + id + ", creationTime=" + creationTime + ", lastAccessedTime="
                + lastAccessedTime + ", maxInactiveIntervalInSeconds=" + maxInactiveIntervalInSeconds + ", attributes="
                + attributes + "]";
    }
}
