// Stand-in for the host: the content of its web applications. A page answers with the caller's
// name and roles, and counts the requests of its HTTP session; /accounts lists the stored accounts
// with their authorities.
package com.pb.spectrum.host;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class PageServlet extends HttpServlet {

	private final transient ClassPathXmlApplicationContext module;

	public PageServlet(ClassPathXmlApplicationContext module) {
		this.module = module;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		if ("/accounts".equals(request.getPathInfo())) {
			response.getWriter().print(Host.listAccounts(module));
			return;
		}
		HttpSession session = request.getSession();
		Integer previous = (Integer) session.getAttribute("requests");
		Integer requests = previous == null ? 1 : previous + 1;
		session.setAttribute("requests", requests);
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		response.getWriter().println(authentication == null ? "user: (none)"
				: "user: " + authentication.getName() + "\nroles: " + authentication.getAuthorities());
		response.getWriter().println("requests in this session: " + requests);
	}
}
