/*
 * Wraps each method annotated with JAX-RS @Path and turns Spring Security failures into HTTP
 * errors. Authentication failures become 401 Unauthorized and access denials become 403 Forbidden;
 * other exceptions pass through unchanged.
 */
package com.g1.dcg.server.security.web;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;

@Aspect
public class JAXRSSecurityAspect {
	
	@Around("securityAnnotatedMethod()")
	public Object securedMethod(final ProceedingJoinPoint pjp) throws Throwable {
        try {
        	return pjp.proceed();
        } catch(AuthenticationException e) {
        	// The wrapped exception's cause, not the exception itself, is passed along with the
        	// status.
        	throw new WebApplicationException(e.getCause(), Response.Status.UNAUTHORIZED);
        } catch(AccessDeniedException e) {
        	throw new WebApplicationException(e.getCause(), Response.Status.FORBIDDEN);
        }
	}
	
	@Pointcut("execution(@javax.ws.rs.Path * *.*(..))")
	private void securityAnnotatedMethod() {}
}
