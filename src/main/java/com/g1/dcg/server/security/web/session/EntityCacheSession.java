/*
 * Keeps a session's values in its own EntityCache of SessionAttribute entries, each marshalled
 * through a MarshallingStrategy. The creation and last-access times go straight to the cache.
 * Attribute changes wait in updatedAttributes and removedAttributes until save() writes them, and
 * reads look at these buffers before the cache. The max inactive interval lives only in this
 * object, so a fresh object over the same cache starts again at the 1800 s default. After
 * changeSessionId, the repository calls moveTo to copy every entry into the cache for the new id.
 */
package com.g1.dcg.server.security.web.session;

import com.g1.dcg.server.security.web.session.marshalling.MarshallingException;
import com.g1.dcg.server.security.web.session.marshalling.MarshallingStrategy;
import com.g1.dcg.server.security.web.session.marshalling.UnmarshalledAttribute;
import com.pb.spectrum.api.cache.EntityCache;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.session.Session;

public class EntityCacheSession implements Session, CachableSession {
    private static final Logger logger = LoggerFactory.getLogger(EntityCacheSession.class);

    /**
     * Attributes are stored under this prefix so they cannot collide with the time entries. For
     * example, attribute "user" becomes key "attribute.user".
     */
    private static final String ATTRIBUTE_PREFIX = "attribute.";

    private static final String CREATION_TIME = "creationTime";

    private static final String LAST_ACCESS_TIME = "lastAccessedTime";

    /**
     * 1800 seconds is 30 minutes.
     */
    private static final Duration DEFAULT_MAX_INACTIVE_INTERVAL_SECONDS = Duration.ofSeconds(1800);

    private String id;

    private EntityCache<String, SessionAttribute> cache;

    /**
     * The id the values are kept under while a changed id is not saved yet.
     */
    private String previousId;

    private final MarshallingStrategy strategy;

    private final Map<String, UnmarshalledAttribute> updatedAttributes = Collections
            .synchronizedMap(new HashMap<String, UnmarshalledAttribute>());

    private final Set<String> removedAttributes = Collections.synchronizedSet(new HashSet<String>());

    private Duration maxInactiveInterval = DEFAULT_MAX_INACTIVE_INTERVAL_SECONDS;

    public EntityCacheSession(String id, EntityCache<String, SessionAttribute> cache, MarshallingStrategy strategy) {
        this.id = id;
        this.cache = cache;
        this.strategy = strategy;
    }

    public String getId() {
        return this.id;
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String attributeName) {
        // Lookup order is removed, then buffered, then cache. Example: setAttribute("x") then
        // removeAttribute("x") empties the buffer and marks x removed, so null comes back even if
        // the cache still holds x.
        Object value = removedAttributes.contains(attributeName) ? null
                : updatedAttributes.containsKey(attributeName) ? updatedAttributes.get(attributeName).getValue()
                        : this.<Object> getValue(ATTRIBUTE_PREFIX + attributeName);
        logger.debug("Get Attribute {}={}", attributeName, value);
        return (T) value;
    }

    @Override
    public Set<String> getAttributeNames() {
        Set<String> names = new HashSet<>();

        // Add attributes set or updated locally
        names.addAll(updatedAttributes.keySet());

        for (String attr : cache.keySet()) {
            if (attr.startsWith(ATTRIBUTE_PREFIX)) {
                // Add attributes stored in the cache
                names.add(attr.substring(ATTRIBUTE_PREFIX.length()));
            }
        }

        // Removal is applied last, so a name pending removal is hidden even when the cache still
        // has it.
        names.removeAll(removedAttributes);

        return names;
    }

    public void setAttribute(String attributeName, Object attributeValue) {
        logger.debug("Setting attribute {}={}", attributeName, attributeValue);
        // Clearing the removal mark means a remove followed by a set returns the new value.
        removedAttributes.remove(attributeName);
        // The caller's context class loader is kept with the value for marshalling at save time.
        updatedAttributes.put(attributeName,
                new UnmarshalledAttribute(Thread.currentThread().getContextClassLoader(), attributeValue));
    }

    public void removeAttribute(String attributeName) {
        logger.debug("Removing attribute {}", attributeName);
        updatedAttributes.remove(attributeName);
        removedAttributes.add(attributeName);
    }

    public Instant getCreationTime() {
        return this.<Instant> getValue(CREATION_TIME);
    }

    public void save() {
        // A copy is iterated so other threads can keep changing the buffer during the save.
        Map<String, UnmarshalledAttribute> localCopyUpdates = new HashMap<>(updatedAttributes);
        // Saved changes leave the buffers, so later reads see the cache.
        for (String attrName : localCopyUpdates.keySet()) {
            setValue(ATTRIBUTE_PREFIX + attrName, localCopyUpdates.get(attrName));
            // The two-argument remove only drops the entry if it still maps to the value just
            // written, so a set made during the save stays for the next one.
            updatedAttributes.remove(attrName, localCopyUpdates.get(attrName));
        }

        Set<String> localCopyRemovals = new HashSet<>(removedAttributes);
        for (String attrName : localCopyRemovals) {
            cache.remove(ATTRIBUTE_PREFIX + attrName);
            removedAttributes.remove(attrName);
        }
    }

    /**
     * Times are written to the cache at once, not buffered, so no save is needed for them.
     */
    public void setCreationTime() {
        Instant now = Instant.now();
        setValue(CREATION_TIME, now);
        setValue(LAST_ACCESS_TIME, now);
    }

    public Instant getLastAccessedTime() {
        Instant time = getValue(LAST_ACCESS_TIME);
        // A missing time counts as now, so such a session is never seen as expired.
        return time != null ? time : Instant.now();
    }

    public void setLastAccessedTime() {
        setLastAccessedTime(Instant.now());
    }

    public void setLastAccessedTime(Instant lastAccessedTime) {
        setValue(LAST_ACCESS_TIME, lastAccessedTime);
    }

    public void setMaxInactiveInterval(Duration interval) {
        this.maxInactiveInterval = interval;
    }

    public Duration getMaxInactiveInterval() {
        return this.maxInactiveInterval;
    }

    @Override
    public boolean isExpired() {
        return isExpired(Instant.now());
    }

    /**
     * Example: interval 1800 s and last access 10:00:00 gives false at 10:30:00 and true at
     * 10:30:01. A negative interval never expires.
     */
    boolean isExpired(Instant now) {
        if (maxInactiveInterval.isNegative()) {
            return false;
        }
        return getLastAccessedTime().plus(maxInactiveInterval.getSeconds(), ChronoUnit.SECONDS).isBefore(now);
    }

    @SuppressWarnings("unchecked")
    private <T> T getValue(String name) {
        logger.debug("Retrieving {}", name);
        try {
            SessionAttribute attr = cache.get(name);
            // A missing entry gives null, and a marshalling failure is rethrown unchecked.
            return (attr != null) ? (T) strategy.unmarshall(attr.getData()) : null;
        } catch (MarshallingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Buffered attributes are marshalled with the class loader captured when they were set. The
     * overload below is used for the time values.
     */
    private void setValue(String name, UnmarshalledAttribute value) {
        logger.debug("Storing {}={}", name, value);
        try {
            cache.put(new SessionAttribute(name, strategy.marshall(value.getClassLoader(), value.getValue())));
        } catch (MarshallingException e) {
            throw new RuntimeException(e);
        }
    }

    private void setValue(String name, Object value) {
        logger.debug("Storing {}={}", name, value);
        try {
            cache.put(new SessionAttribute(name, strategy.marshall(value)));
        } catch (MarshallingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String changeSessionId() {
        String changedId = UUID.randomUUID().toString();
        // The repository's next save moves the index entry and the values to the new id.
        if (previousId == null) {
            previousId = this.id;
        }
        this.id = changedId;
        return changedId;
    }

    String getPreviousId() {
        return previousId;
    }

    /**
     * Every entry is copied before the cache is swapped. The old cache is left in place, for the
     * repository to delete under the old id.
     */
    void moveTo(EntityCache<String, SessionAttribute> newCache) {
        for (String name : cache.keySet()) {
            newCache.put(cache.get(name));
        }
        cache = newCache;
        // Clearing the old id keeps the next save from moving the values again.
        previousId = null;
    }
}
