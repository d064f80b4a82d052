// Stand-in for the host: a JAX-RS resource of its web service application, whose tasks and
// security failures the module's aspects handle.
package com.pb.spectrum.host;

import com.pb.spectrum.api.security.SecuredRunnable;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@Path("/")
@Produces("text/plain")
public class ApiResource {

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	@SecuredRunnable
	public static class WhoAmITask implements Callable<String> {
		@Override
		public String call() {
			return currentName();
		}
	}

	static String currentName() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return authentication == null ? "(none)" : authentication.getName();
	}

	@GET
	@Path("whoami")
	public String whoami() {
		return currentName() + "\n";
	}

	/**
	 * Runs a task on another thread, which sees the caller's identity, then asks that thread who
	 * it is once the task is done.
	 */
	@GET
	@Path("task")
	public String task() throws Exception {
		String taskName = executor.submit(new WhoAmITask()).get();
		String afterwards = executor.submit(ApiResource::currentName).get();
		return "task ran as: " + taskName + "\nexecutor thread afterwards: " + afterwards + "\n";
	}

	/**
	 * Only for callers with the role of the setting host.guardedRole (admin).
	 */
	@GET
	@Path("guarded")
	public String guarded() {
		String role = System.getProperty("host.guardedRole", "admin");
		if (SecurityContextHolder.getContext().getAuthentication().getAuthorities().stream().noneMatch(a -> a.getAuthority().equals(role))) {
			throw new AccessDeniedException("Role " + role + " required");
		}
		return "welcome, " + currentName() + "\n";
	}

	@GET
	@Path("failing")
	public String failing() {
		throw new InsufficientAuthenticationException("Always refused");
	}
}
