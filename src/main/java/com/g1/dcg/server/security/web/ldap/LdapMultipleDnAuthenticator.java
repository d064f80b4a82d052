/*
 * Authenticates LDAP credentials against one or several DN patterns and records each success or
 * failure through LoginManager. The format setting is split into quoted patterns. With one pattern
 * the work goes to the adapter, which does its own retries. With several, one task per pattern
 * goes to a thread pool, and each task points the shared Authenticator at its FormatDnResolver and
 * validates through the parent. The first success ends the wait and the other tasks are cancelled,
 * after which the adapter builds the profile; the adapter and format must be set before initialize
 * and validate.
 */
package com.g1.dcg.server.security.web.ldap;

import com.g1.dcg.server.security.LoginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.ldaptive.LdapException;
import org.ldaptive.auth.Authenticator;
import org.ldaptive.auth.FormatDnResolver;
import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.exception.BadCredentialsException;
import org.pac4j.core.exception.CredentialsException;
import org.pac4j.core.exception.HttpAction;
import org.pac4j.core.exception.TechnicalException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapMultipleDnAuthenticator extends LdapAuthenticator {

	/**
	 * Handles single-pattern logins and builds the profile after a multiple-pattern success;
	 * initialize copies its attribute list so both request the same attributes.
	 */
	private LdapAuthenticatorAdapter ldapAuthenticatorAdapter;

	private String format;

	/**
	 * The same object passed to the parent constructor, kept so each task can change its DN
	 * resolver.
	 */
	private Authenticator ldapAuthenticator;

	private static final Logger logger = LoggerFactory.getLogger(LdapMultipleDnAuthenticator.class);

	private int retryCount = 1;

	private int retryWaitInMillis = 1_000;

	private int retryBackoff = 2;

	private LoginManager loginManager;

	public void setLoginManager(LoginManager loginManager) {
		this.loginManager = loginManager;
	}

	public void setRetryCount(int retryCount) {

		this.retryCount = retryCount;
	}

	public void setRetryWaitInMillis(int retryWaitInMillis) {

		this.retryWaitInMillis = retryWaitInMillis;
	}

	public void setRetryBackoff(int retryBackoff) {

		this.retryBackoff = retryBackoff;
	}

	public void setFormat(String format) {

		this.format = format;
	}

	public LdapAuthenticatorAdapter getLdapAuthenticatorAdapter() {

		return ldapAuthenticatorAdapter;
	}

	public void setLdapAuthenticatorAdapter(LdapAuthenticatorAdapter ldapAuthenticatorAdapter) {

		this.ldapAuthenticatorAdapter = ldapAuthenticatorAdapter;
	}

	public void initialize() {
		setAttributes(ldapAuthenticatorAdapter.getAttributes());
	}

	private LdapMultipleDnAuthenticator(Authenticator ldapAuthenticator) {

		super(ldapAuthenticator);
		this.ldapAuthenticator = ldapAuthenticator;
	}

	/**
	 * One cached pool per instance; the binds still run one at a time because executeValidate is
	 * synchronized.
	 */
	private final ExecutorService service = Executors.newCachedThreadPool();

	@Override
	public void validate(UsernamePasswordCredentials credentials, WebContext context)
			throws HttpAction, CredentialsException {
		// The format must be non-null, since getMultipleFormats splits it without a check.
		List<String> formats = getMultipleFormats(format);
		try {
			try {
				if (formats.size() > 1) {
					logger.debug("Multiple Dn authentication Starts");
					validate(credentials, context, 0);
					logger.debug("Multiple Dn authentication Ends");
				} else {
					logger.debug("Single Dn authentication Starts");
					ldapAuthenticatorAdapter.validate(credentials, context);
					logger.debug("Single Dn authentication Ends");
				}
			} catch (final TechnicalException e) {
				if (formats.size() > 1) {
					logger.debug("Multiple Dn retry Starts");
					// The retry path mirrors the first attempt: this class's handleRetry for
					// several patterns, the adapter's for one.
					handleRetry(e, credentials, context, 0);
				} else {
					logger.debug("Single Dn retry Starts");
					ldapAuthenticatorAdapter.handleRetry(e, credentials, context, 0);
				}
			}

			// Execute login for record login time and status Success, at once or after retries.
			loginManager.loginExecuted(credentials.getUsername(), true);

		} catch (final BadCredentialsException | org.springframework.security.authentication.BadCredentialsException e) {
			// Both the pac4j and the Spring bad credentials exceptions are recorded as a failed
			// login and rethrown unchanged.
			logger.debug("Error in the credentials", e.getMessage());
			// Execute login for record login time and status failure
			// unsuccessful, at once or after retries
			loginManager.loginExecuted(credentials.getUsername(), false);
			throw e;
		}

	}

	private void validate(UsernamePasswordCredentials credentials, WebContext context, int count)
			throws HttpAction, CredentialsException {

		try {
			List<String> formats = getMultipleFormats(format);
			CompletionService<Boolean> completionService = new ExecutorCompletionService<>(service);
			List<Future<Boolean>> futures = createTasks(credentials, context, formats, completionService);
			int noOfValidAuth = fetchTaskOutcome(completionService, futures);

			if (noOfValidAuth == 0) {
				throw new BadCredentialsException("Bad Credentials, Please try again, with correct ones");
			}
			// The profile is built once, after the winning bind; a count of zero gives the adapter
			// its own full retry budget.
			ldapAuthenticatorAdapter.prepareProfile(credentials, context, 0);

		} catch (final BadCredentialsException e) {
			logger.debug("Please check Ldap configuration", e.getCause());
			// Spring's exception is not caught by handleRetry, so a failure of every pattern is
			// not retried.
			throw new org.springframework.security.authentication.BadCredentialsException(e.getMessage());
		} catch (final TechnicalException e) {
			logger.debug("Technical Exception, Please check network or Ldap config", e.getCause());
			// Rethrown so that the public validate, or handleRetry's own catch, schedules the next
			// attempt.
			throw e;
		}
	}

	private List<Future<Boolean>> createTasks(UsernamePasswordCredentials credentials, WebContext context,
			List<String> formats, CompletionService<Boolean> completionService) {
		List<Future<Boolean>> futures = new ArrayList<>();
		for (String formatSt : formats) {
			// A task returns true on success and null on a credentials or HTTP failure; any other
			// exception, such as a TechnicalException, surfaces as an ExecutionException when its
			// future is read.
			futures.add(completionService.submit(() -> {
				try {
					logger.debug("Setting Authenticator for Format", formatSt);
					executeValidate(credentials, context, formatSt);
					return true;
				} catch (final BadCredentialsException e) {
					logger.warn("BadCredentials for domain : " + formatSt, e.getCause());
					return null;
				} catch (final HttpAction e) {
					logger.warn("httpAction thrown, Check Network Connection", e.getCause());
					return null;
				} catch (final CredentialsException e) {
					logger.warn("CredentialsException thrown, Check Credentials", e.getCause());
					return null;
				}
			}));

		}
		return futures;

	}

	private synchronized void executeValidate(UsernamePasswordCredentials credentials, WebContext context,
			String format)
			throws CredentialsException, HttpAction {
		// The resolver is set on the shared Authenticator and used by the parent's validate inside
		// the same locked call, so no task binds with another task's pattern.
		ldapAuthenticator.setDnResolver(new FormatDnResolver(format));
		setLdapAuthenticator(ldapAuthenticator);
		super.validate(credentials, context);
	}

	private int fetchTaskOutcome(CompletionService<Boolean> completionService, List<Future<Boolean>> futures) {
		int noOfValidAuth = 0;
		try {
			for (int i = 0; i < futures.size(); i++) {
				try {
					// Futures are read in completion order, so the first pattern to succeed wins,
					// whatever its submission order.
					Boolean isValid = completionService.take().get();
					logger.debug("Value returned from Ldap Authenticator", isValid);
					if (isValid != null) {
						noOfValidAuth++;
						// Returns 1 at the first success; the finally block still runs and cancels
						// the remaining tasks.
						return noOfValidAuth;
					}
				} catch (final ExecutionException e) {
					// A task that threw counts as a failed pattern, and the loop waits for the
					// next one.
					logger.warn("ExecutionException thrown, ignoring", e.getCause());
				} catch (final InterruptedException e) {
					// The wait stops; the flag is restored for the caller.
					Thread.currentThread().interrupt();
					throw new TechnicalException(e);
				}

			}
		} finally {
			// Interrupting all of the futures which are yet to complete
			for (Future<Boolean> future : futures) {
				// Cancelling a completed future has no effect; tasks still waiting or binding are
				// interrupted.
				future.cancel(true);
				logger.debug("Interupting all of the Futures in Completion Que. Left futures Active ",
						future.isCancelled());
			}
		}
		return noOfValidAuth;
	}

	private List<String> getMultipleFormats(String format) {
		List<String> formats = new ArrayList<>();
		// Splits only at a ',' sequence followed by balanced quotes, so commas inside a pattern
		// are kept; e.g. 'uid=%s,ou=a','uid=%s,ou=b' gives two parts that each keep one outer
		// quote, and the next step strips it to leave uid=%s,ou=a and uid=%s,ou=b.
		String[] formatStr = format.split("(',(?=(?:[^\\']*\\'[^\\']*\\')*[^'|'$]*$)')");
		for (int i = 0; i < formatStr.length; i++) {
			// Strip the surrounding quotes
			String cleanFormat = formatStr[i].replaceAll("^'|'$", "");
			formats.add(cleanFormat);
		}
		return formats;
	}

	@Override
	protected void handleRetry(final TechnicalException e, final UsernamePasswordCredentials credentials,
			final WebContext context, final int currentCount)
			throws HttpAction, CredentialsException {

		// Same schedule as the adapter: only an LdapException cause is retried, at most retryCount
		// times, waiting retryWaitInMillis times max(1, count times retryBackoff).
		final boolean doRetry = retryCount > 0
				&& currentCount < retryCount
				&& (e.getCause() != null && e.getCause() instanceof LdapException);
		if (doRetry) {
			try {
				Thread.sleep(retryWaitInMillis * Math.max(1, currentCount * retryBackoff));
				logger.warn("LDAP connection failed, retry #" + (currentCount + 1));
				validate(credentials, context, currentCount + 1);
			} catch (final TechnicalException e1) {
				// validate here rethrows TechnicalException instead of calling handleRetry, so
				// this catch schedules the next attempt with the count raised; once the count
				// reaches retryCount, the last exception is thrown.
				handleRetry(e1, credentials, context, currentCount + 1);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				throw e;
			}
		} else {
			throw e;
		}
	}

}
