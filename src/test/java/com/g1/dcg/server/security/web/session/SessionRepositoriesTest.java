/*
 * Tests the session repositories without a host. EntityCacheSessionRepository keeps sessions in
 * the shared InMemoryEntityCacheFactory, so a second repository built by newRepository over the
 * same factory acts as another node reading the same data. DistributedMapSessionRepository keeps
 * sessions in a plain concurrent map, and NonPersistingSessionRepository wraps it. Both
 * repositories pass each expired session's id to the token service, which here appends it to
 * expiredTokens, so assertions can check which ids expired and in what order.
 */
package com.g1.dcg.server.security.web.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.server.security.web.session.marshalling.SerializationMarshallingStrategy;
import com.pb.spectrum.host.InMemoryEntityCacheFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.session.Session;

public class SessionRepositoriesTest {

	private final InMemoryEntityCacheFactory cacheFactory = new InMemoryEntityCacheFactory();
	/**
	 * Collects the ids given to the token service; JUnit creates a new instance for each test
	 * method, so each test starts with an empty list.
	 */
	private final List<String> expiredTokens = new ArrayList<>();
	private EntityCacheSessionRepository repository;

	@Before
	public void setUp() {
		repository = newRepository();
	}

	private EntityCacheSessionRepository newRepository() {
		EntityCacheSessionRepository repo = new EntityCacheSessionRepository(cacheFactory);
		repo.setMarshallingStrategy(new SerializationMarshallingStrategy());
		repo.setTokenService(expiredTokens::add);
		// A limit of sixty seconds, which the tests exceed by setting the last access 61 s in the
		// past.
		repo.setDefaultMaxInactiveInterval(60);
		return repo;
	}

	private DistributedMapSessionRepository newMapRepository() {
		DistributedMapSessionRepository map = new DistributedMapSessionRepository();
		map.setCurrentSessions(new java.util.concurrent.ConcurrentHashMap<>());
		map.setTokenService(expiredTokens::add);
		map.setDefaultMaxInactiveInterval(60);
		return map;
	}

	@Test
	public void savedValuesAreReadBackThroughTheCacheByAnotherNode() {
		Session session = repository.createSession();
		session.setAttribute("roles", new ArrayList<>(Arrays.asList("admin", "user")));
		repository.save(session);

		// The second repository shares only the cache factory, so the roles list must have been
		// marshalled into the cache on save and read back from it.
		Session found = newRepository().findById(session.getId());
		assertEquals(Arrays.asList("admin", "user"), found.getAttribute("roles"));
		assertEquals(session.getCreationTime(), found.getCreationTime());
	}

	@Test
	public void expiresAfterWholeSecondsOfInactivityAndNeverWhenNegative() {
		EntityCacheSession session = (EntityCacheSession) repository.createSession();
		Instant last = Instant.parse("2026-01-01T10:00:00Z");
		session.setLastAccessedTime(last);
		// 1800900 ms is 1800.9 s, yet the session is still live at exactly 1800 s and expired 1 ms
		// later: the interval counts whole seconds and drops the fraction.
		session.setMaxInactiveInterval(Duration.ofMillis(1800_900));

		assertFalse(session.isExpired(last.plusSeconds(1800)));
		assertTrue(session.isExpired(last.plusSeconds(1800).plusMillis(1)));

		// A negative interval means the session never expires, even 100000 s after its last
		// access.
		session.setMaxInactiveInterval(Duration.ofSeconds(-1));
		assertFalse(session.isExpired(last.plusSeconds(100_000)));
	}

	@Test
	public void cleanupRemovesOnlyExpiredSessionsAndExpiresTheirTokens() {
		Session live = repository.createSession();
		Session expired = repository.createSession();
		// Set 61 s back against the 60 s default, while live keeps its fresh access time; neither
		// session is saved, yet cleanup and findById still reach both after createSession.
		expired.setLastAccessedTime(Instant.now().minusSeconds(61));

		repository.cleanupExpiredSessions();

		assertEquals(Arrays.asList(expired.getId()), expiredTokens);
		assertNull(repository.findById(expired.getId()));
		// Cleanup also removes the session's own cache, named session. followed by the id.
		assertFalse(cacheFactory.getCacheNames().contains("session." + expired.getId()));
		assertEquals(live.getId(), repository.findById(live.getId()).getId());
	}

	@Test
	public void pendingChangesWinOverTheCacheUntilSaved() {
		Session session = repository.createSession();
		session.setAttribute("a", "cached");
		repository.save(session);

		// Removing an attribute hides it from this session object at once, while another
		// repository still reads the cached value until the next save.
		session.removeAttribute("a");
		assertNull(session.getAttribute("a"));
		assertEquals("cached", newRepository().findById(session.getId()).getAttribute("a"));
		session.setAttribute("a", "again");
		assertEquals("again", session.getAttribute("a"));
		session.removeAttribute("a");
		// Saving after set-then-remove writes the removal, so the other node sees no attributes at
		// all.
		repository.save(session);

		Session other = newRepository().findById(session.getId());
		assertNull(other.getAttribute("a"));
		assertTrue(other.getAttributeNames().isEmpty());

		// once saved, what another node saves later is read, and kept by the next save
		other.setAttribute("a", "elsewhere");
		newRepository().save(other);
		Session again = repository.findById(session.getId());
		assertEquals("elsewhere", again.getAttribute("a"));
		repository.save(again);
		assertEquals("elsewhere", newRepository().findById(session.getId()).getAttribute("a"));
	}

	@Test
	public void expiredSessionsAreNotFoundAndTheirTokensExpire() {
		DistributedMapSessionRepository map = newMapRepository();
		Session expired = repository.createSession();
		Session expiredInMap = map.createSession();
		expired.setLastAccessedTime(Instant.now().minusSeconds(61));
		expiredInMap.setLastAccessedTime(Instant.now().minusSeconds(61));

		// findById checks expiry itself: expired sessions come back null, and their ids reach the
		// token service in call order, the cache session first and then the map session.
		assertNull(repository.findById(expired.getId()));
		assertNull(map.findById(expiredInMap.getId()));
		assertEquals(Arrays.asList(expired.getId(), expiredInMap.getId()), expiredTokens);
	}

	@Test
	public void aChangedIdReplacesTheOldOneWhenSaved() {
		Session session = repository.createSession();
		session.setAttribute("a", "kept");
		repository.save(session);
		String oldId = session.getId();
		// The save after changeSessionId moves the data to the new id and drops the old id,
		// including its cache.
		session.changeSessionId();
		repository.save(session);
		assertNull(newRepository().findById(oldId));
		assertEquals("kept", newRepository().findById(session.getId()).getAttribute("a"));
		assertFalse(cacheFactory.getCacheNames().contains("session." + oldId));

		DistributedMapSessionRepository map = newMapRepository();
		Session inMap = map.createSession();
		String oldMapId = inMap.getId();
		inMap.changeSessionId();
		map.save(inMap);
		assertNull(map.findById(oldMapId));
		// For the map repository, the session found under the new id equals the one that was
		// saved.
		assertEquals(inMap, map.findById(inMap.getId()));
	}

	@Test
	public void mapRepositoryCleansUpExpiredSessionsAndNonPersistingOnesAreNeverFound() {
		DistributedMapSessionRepository map = newMapRepository();
		Session live = map.createSession();
		Session expired = map.createSession();
		expired.setLastAccessedTime(Instant.now().minusSeconds(61));

		map.cleanupExpiredSessions();
		assertEquals(Arrays.asList(expired.getId()), expiredTokens);
		assertNull(map.findById(expired.getId()));
		assertEquals(live, map.findById(live.getId()));

		// The wrapper keeps nothing of its own: a session it created is not found after saving,
		// while sessions already in the wrapped map repository are still found.
		NonPersistingSessionRepository nonPersisting = new NonPersistingSessionRepository(map);
		Session transientSession = nonPersisting.createSession();
		nonPersisting.save(transientSession);
		assertNull(nonPersisting.findById(transientSession.getId()));
		assertEquals(live, nonPersisting.findById(live.getId()));
	}
}
