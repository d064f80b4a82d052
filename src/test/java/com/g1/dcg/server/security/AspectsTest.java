/*
 * Checks, with a real executor and real HTTP requests, that the woven aspects carry the
 * submitter's Authentication into tasks, clear it afterwards, and turn resource failures into 401
 * or 403. Teardown shuts down the executor and clears the test thread's context, because
 * SecurityContextHolder keeps its state per thread.
 */
package com.g1.dcg.server.security;

import static org.junit.Assert.assertEquals;

import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.host.ApiResource.WhoAmITask;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The aspects, woven by the aspectjweaver agent as the server weaves them: tasks run under the
 * submitter's identity, and JAX-RS resources answer 401/403 for Spring Security failures.
 */
public class AspectsTest {

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Reports only whether the executor thread still holds an Authentication, so a leaked identity
	 * shows up when this is submitted after another task.
	 */
	private final Callable<String> threadIdentity = () -> SecurityContextHolder.getContext().getAuthentication() == null ? "(none)" : "still set";

	@After
	public void tearDown() {
		executor.shutdown();
		SecurityContextHolder.clearContext();
	}

	@Test
	public void tasksAndResourcesOfTheHost() throws Exception {
		try (HostFixture host = new HostFixture()) {
			assertEquals("task ran as: alice\nexecutor thread afterwards: (none)\n", host.get("/rest/api/task", "alice:wonderland").body);
			// A stored account without admin rights gets 403 on the guarded resource, while the
			// admin account gets 200.
			assertEquals(403, host.get("/rest/api/guarded", "alice:wonderland").status);
			assertEquals(200, host.get("/rest/api/guarded", "admin:admin").status);
			// The admin account was just accepted, so this 401 comes from the resource's failure
			// being mapped, not from a failed login.
			assertEquals(401, host.get("/rest/api/failing", "admin:admin").status);
		}
	}

	@Test
	public void tasksSubmittedWithoutAuthenticationRunWithout() throws Exception {
		assertEquals("(none)", executor.submit(new WhoAmITask()).get());
	}

	@Test
	public void invokeAllCarriesTheIdentityToEachTask() throws Exception {
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("carol", "x"));
		// Each task of invokeAll must see the submitter's name, not only the first one.
		for (Future<String> result : executor.invokeAll(Arrays.asList(new WhoAmITask(), new WhoAmITask()))) {
			assertEquals("carol", result.get());
		}
	}

	@SecuredRunnable
	public static class FailingTask implements Runnable {
		@Override
		public void run() {
			throw new IllegalStateException("failed");
		}
	}

	@Test
	public void failingTaskStillClearsItsCredential() throws Exception {
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("carol", "x"));
		FailingTask task = new FailingTask();
		try {
			// The task's exception arrives as ExecutionException and is ignored so that the
			// cleanup checks below still run.
			executor.submit(task).get();
		} catch (ExecutionException expected) {
		}
		// The single-thread executor reuses its only thread, so this task sees anything the
		// failing task left behind.
		assertEquals("(none)", executor.submit(threadIdentity).get());
		// The cast succeeds only once weaving has made FailingTask implement the aspect's
		// interface. A null shows that the credential kept on the task was dropped even though run
		// threw.
		assertEquals(null, ((SecuredRunnableAnnotationAspect.SecuredRunnableWithCredentials) (Object) task).getSpectrum_Authentication());
	}
}
