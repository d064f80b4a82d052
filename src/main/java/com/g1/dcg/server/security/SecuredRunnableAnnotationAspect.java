/*
 * Carries the submitting thread's Spring Security authentication over to tasks run by executor
 * services. Classes annotated with SecuredRunnable are given an extra interface that holds an
 * Authentication. Before such a task is passed to submit, execute or invokeAll, the current
 * authentication is stored on it. When its run or call method executes on a worker thread, that
 * authentication is placed in the security context and cleared afterward. The precedence
 * declaration puts this aspect ahead of all other aspects.
 */
package com.g1.dcg.server.security;

import java.util.Collection;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.DeclareParents;
import org.aspectj.lang.annotation.DeclarePrecedence;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@Aspect
@DeclarePrecedence("com.g1.dcg.server.security.SecuredRunnableAnnotationAspect, *")
public class SecuredRunnableAnnotationAspect {

   


    /**
     * Mixed into annotated classes so the aspect can store a captured authentication on the task
     * object itself and read it back later.
     */
    public static interface SecuredRunnableWithCredentials {
        public void setSpectrum_Authentication(Authentication authentication);

        public Authentication getSpectrum_Authentication();
    }

    /**
     * Introduces the interface on classes annotated with SecuredRunnable;
     * SecuredRunnableWithCredentialsImpl supplies the backing field and accessors.
     */
    @DeclareParents(value = "@com.pb.spectrum.api.security.SecuredRunnable java.lang.Object+", defaultImpl = SecuredRunnableWithCredentialsImpl.class)
    private SecuredRunnableWithCredentials implementedInterface;
    
    public static class SecuredRunnableWithCredentialsImpl
            implements SecuredRunnableWithCredentials {
        private Authentication authentication;

        public Authentication getSpectrum_Authentication() {
            return authentication;
        }

        public void setSpectrum_Authentication(Authentication auth) {
            this.authentication = auth;
        }
    }


    /**
     * These are call pointcuts, so they match at the call sites of submit and execute on any
     * ExecutorService subtype, binding the task argument as runnable.
     */
    @Pointcut("call(* java.util.concurrent.ExecutorService+.submit(Object+)) && args(runnable)")
    public void executorServiceSubmit(final Object runnable) {
    }

    @Pointcut("call(* java.util.concurrent.ExecutorService+.execute(Object+)) && args(runnable)")
    public void executorServiceExecute(final Object runnable) {
    }

    /**
     * Only the single-argument invokeAll(Collection) overload is matched; the overload with a
     * timeout is not.
     */
    @Pointcut("call(* java.util.concurrent.ExecutorService+.invokeAll(java.util.Collection)) && args(runnables)")
    public void executorServiceInvokeAll(final Collection runnables) {
    }

    /**
     * Matches the body of run() on annotated Runnables; this is where the worker thread picks up
     * the stored authentication.
     */
    @Pointcut("execution(void (@com.pb.spectrum.api.security.SecuredRunnable java.lang.Runnable+).run())")
    public void authenticateRunnable() {
    }

    @Pointcut("execution(* (@com.pb.spectrum.api.security.SecuredRunnable java.util.concurrent.Callable+).call())")
    public void authenticateCallable() {
    }

    @Before("executorServiceSubmit(runnable) ||  executorServiceExecute(runnable)")
    public void beforeExecutorServiceSubmit(final Object runnable) {
        final Authentication authentication = SecurityHelper.getInstance().getAuthentication();
        // When the submitting thread has no authentication, nothing is stored on the task.
        if (authentication != null) {
            initializeRunnable(authentication, runnable);
        }
    }

    @Before("executorServiceInvokeAll(runnables)")
    public void beforeExecutorServiceSubmit(final Collection runnables) {
        final Authentication authentication = SecurityHelper.getInstance().getAuthentication();
        if (authentication != null) {
            // Each element is handled separately; elements whose classes are not annotated are
            // skipped by initializeRunnable.
            for (Object runnable : runnables) {
                initializeRunnable(authentication, runnable);
            }
        }
    }

    @Around("authenticateRunnable() || authenticateCallable()")
    public Object authenticateRunnable(final ProceedingJoinPoint jp) throws Throwable {
        boolean performedLogin = false;
        try {
            // getThis() is the task instance; the cast holds because these pointcuts only match
            // annotated types, which received the introduced interface.
            final SecuredRunnableWithCredentials srwc = (SecuredRunnableWithCredentials) jp.getThis();
            final Authentication auth = srwc.getSpectrum_Authentication();
            // With no stored authentication, the task runs with whatever context the worker thread
            // already has.
            if (auth != null) {
                SecurityContextHolder.getContext().setAuthentication(auth);
                performedLogin = true;
            }
            return jp.proceed();
        } finally {
            ((SecuredRunnableWithCredentials) jp.getThis()).setSpectrum_Authentication(null);
            // The context is cleared only when this advice set it, so a worker thread that already
            // held an authentication keeps it when the task brought none.
            if (performedLogin) {
                SecurityContextHolder.getContext().setAuthentication(null);
            }
        }
    }

    private void initializeRunnable(final Authentication authentication, final Object runnable) {
        if (isSecured(runnable)) {
            ((SecuredRunnableWithCredentials) runnable).setSpectrum_Authentication(authentication);
        }
    }

    /**
     * Only instances of annotated classes carry the introduced interface, so this check is the
     * test for being annotated.
     */
    private boolean isSecured(final Object runnable) {
        return (runnable instanceof SecuredRunnableWithCredentials);
    }
}
