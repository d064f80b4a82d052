/*
 * Validates LDAP username and password credentials through pac4j, then rebuilds the user profile
 * around application roles. validate binds through the parent service, and prepareProfile then
 * sets the id to the username, copies roles out of the configured role attributes, adds roles from
 * the user details creator and strips all other attributes. A TechnicalException at either stage
 * goes to handleRetry, which sleeps and calls validate again with a higher attempt count, so the
 * two form a bounded recursive loop. Setters must run before initialize, and the SID metadata
 * service must be set before any roles are attached.
 */
package com.g1.dcg.server.security.web.ldap;

import com.g1.dcg.server.security.web.UserDetailsProfileCreator;
import com.g1.dcg.server.security.web.role.RoleMappings;
import com.pb.spectrum.platform.common.security.persistence.api.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidMetadataService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ldaptive.LdapException;
import org.ldaptive.auth.Authenticator;
import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.exception.BadCredentialsException;
import org.pac4j.core.exception.CredentialsException;
import org.pac4j.core.exception.HttpAction;
import org.pac4j.core.exception.TechnicalException;
import org.pac4j.core.profile.CommonProfile;
import org.pac4j.core.util.CommonHelper;
import org.pac4j.ldap.profile.LdapProfile;
import org.pac4j.ldap.profile.service.LdapProfileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapAuthenticatorAdapter extends LdapProfileService {

	/**
	 * The logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(LdapAuthenticatorAdapter.class);

	/**
	 * The roles attribute name
	 */
	private String rolesAttribute;
	/**
	 * The role mappings
	 */
	private RoleMappings roleMappings;
	/**
	 * The user details profile creator
	 */
	private UserDetailsProfileCreator userDetailsProfileCreator;
	/**
	 * The SID metadata service
	 */
	private SidMetadataService sidMetadataService;
	/**
	 * The retry count
	 */
	private int retryCount = 1;
	/**
	 * The retry wait time in millis
	 */
	private int retryWaitInMillis = 1_000;
	/**
	 * The retry back off multiplier
	 */
	private int retryBackoff = 2;

	private boolean allowMultipleDns;

	private String format;

	public void setFormat(String format) {

		this.format = format;
	}

	public void setAllowMultipleDns(boolean allowMultipleDns) {

		this.allowMultipleDns = allowMultipleDns;
	}

	public LdapAuthenticatorAdapter() {

	}

	public LdapAuthenticatorAdapter(Authenticator ldapAuthenticator, String attributes) {

		super(ldapAuthenticator, attributes);

	}

	public LdapAuthenticatorAdapter(Authenticator ldapAuthenticator) {

		super(ldapAuthenticator);

	}

	/**
	 * @param sidMetadataService the sidMetadataService to set
	 */
	public void setSidMetadataService(SidMetadataService sidMetadataService) {

		this.sidMetadataService = sidMetadataService;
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

	public void setRolesAttribute(String attr) {

		this.rolesAttribute = attr;
		// Blank or whitespace-only input is normalised to null, so every later null check treats
		// it as no role attribute configured; e.g. "  memberOf " becomes "memberOf" and "   "
		// becomes null.
		if (rolesAttribute != null) {
			rolesAttribute = rolesAttribute.trim();
		}
		if (rolesAttribute != null && rolesAttribute.length() == 0) {
			rolesAttribute = null;
		}
	}

	/**
	 * @param roleMappings the roleMappings to set
	 */
	public void setRoleMappings(RoleMappings roleMappings) {

		this.roleMappings = roleMappings;
	}

	/**
	 * @param userDetailsProfileCreator the userDetailsProfileCreator to set
	 */
	public void setUserDetailsProfileCreator(UserDetailsProfileCreator userDetailsProfileCreator) {

		this.userDetailsProfileCreator = userDetailsProfileCreator;
	}

	public void initialize() throws FileNotFoundException, IOException {

		// Hands the role attribute names to the service so that it requests them, which lets
		// attachRoles find their values on the profile; with no role attribute, the attributes
		// given to the constructor stay in place.
		if (this.rolesAttribute != null) {
			setAttributes(this.rolesAttribute);
		}
	}

	/* (non-Javadoc)
	 * @see org.pac4j.ldap.profile.service.LdapProfileService#validate(org.pac4j.core.credentials.UsernamePasswordCredentials, org.pac4j.core.context.WebContext)
	 */
	@Override
	public void validate(UsernamePasswordCredentials credentials, WebContext context)
			throws HttpAction, CredentialsException {

		// Public entry point; starts the attempt counter at zero so handleRetry can allow up to
		// retryCount further attempts.
		validate(credentials, context, 0);
	}

	@Override
	protected LdapProfile convertAttributesToProfile(
			List<Map<String, Object>> listStorageAttributes) {
		// Only the first stored entry is used; a null or empty list yields no profile.
		if (listStorageAttributes == null || listStorageAttributes.size() == 0) {
			return null;
		} else {
			Map<String, Object> storageAttributes = listStorageAttributes.get(0);
			String linkedId = (String) storageAttributes.get("linkedid");
			// Legacy mode builds a new profile from each name in attributeNames; otherwise the
			// whole profile is read back from its Base64 serialized form, and only a blank id or
			// linked id is filled in from the stored attributes.
			if (isLegacyMode()) {
			    LdapProfile profile = (LdapProfile) getProfileDefinition().newProfile();
			    for (String attributeName : attributeNames) {
			        getProfileDefinition().convertAndAdd(profile, attributeName, storageAttributes.get(attributeName));
			    }
			    if (CommonHelper.isNotBlank(linkedId)) {
			        profile.setLinkedId(linkedId);
			    }
			    return profile;
			} else {
			    LdapProfile profile = (LdapProfile) getJavaSerializationHelper().unserializeFromBase64((String) storageAttributes.get("serializedprofile"));
		        Object id = storageAttributes.get(getIdAttribute());
		        if (CommonHelper.isBlank(profile.getId()) && id != null) {
		            profile.setId(id);
		        }
		        // rebuild linked id
		        if (CommonHelper.isBlank(profile.getLinkedId()) && CommonHelper.isNotBlank(linkedId)) {
		            profile.setLinkedId(linkedId);
		        }
		        return profile;
			}
		}
	}

	/**
	 * Validate the provided user credentials and create a user profile, if this validation succeeds.
	 * <p>
	 * If the validation result is {@link BadCredentialsException} then it is rethrown as a Spring Security
	 * {@link org.springframework.security.authentication.BadCredentialsException}.
	 * <p>
	 * If the validation result is {@link TechnicalException} then the method retries and after the maximum number or retries the last {@link TechnicalException} is raised.
	 *
	 *
	 * @param credentials
	 * @param context
	 * @param count
	 * @throws HttpAction
	 * @throws CredentialsException
	 */
	private void validate(UsernamePasswordCredentials credentials, WebContext context, int count)
			throws HttpAction, CredentialsException {

		try {
			// The parent performs the bind; the profile is built only when it returns normally, so
			// roles are never attached to a failed login.
			super.validate(credentials, context);

			// Build user details
			prepareProfile(credentials, context, count);

		} catch (final BadCredentialsException e) {
			// pac4j's bad credentials become Spring Security's exception, which handleRetry does
			// not catch, so a wrong password is never retried.
			throw new org.springframework.security.authentication.BadCredentialsException(e.getMessage());
		} catch (final TechnicalException e) {
			// The same attempt count is passed on; handleRetry decides whether another attempt is
			// made.
			handleRetry(e, credentials, context, count);
		}
	}

	protected void prepareProfile(UsernamePasswordCredentials credentials, WebContext context, final int count)
			throws HttpAction, CredentialsException {

		try {
			// The id is replaced by the login name before roles are attached, and attachRoles
			// later empties the attributes, so the resulting profile carries only the id and
			// roles.
			credentials.getUserProfile().setId(credentials.getUsername());
			attachRoles(credentials);

			// Roles from the user details profile are added on top of the LDAP ones; a null result
			// adds nothing.
			CommonProfile userDetailsProfile = userDetailsProfileCreator.create(credentials, context);

			if (userDetailsProfile != null) {
				credentials.getUserProfile().addRoles(userDetailsProfile.getRoles());
			}

		} catch (TechnicalException e) {

			// A failure here also goes back through validate, so a retry repeats the bind as well
			// as the profile preparation.
			handleRetry(e, credentials, context, count);
		}

	}

	protected void handleRetry(final TechnicalException e, final UsernamePasswordCredentials credentials,
			final WebContext context, final int currentCount)
			throws HttpAction, CredentialsException {

		// Retries only when an LdapException caused the failure and fewer than retryCount attempts
		// have followed the first; any other TechnicalException is rethrown at once.
		final boolean doRetry = retryCount > 0
				&& currentCount < retryCount
				&& (e.getCause() != null && e.getCause() instanceof LdapException);
		if (doRetry) {
			try {
				// The wait grows with the attempt count: with the defaults of 1000 ms and backoff
				// 2, attempt 0 waits 1000 * max(1, 0) = 1000 ms, and if retryCount were 3,
				// attempts 1 and 2 would wait 2000 and 4000 ms.
				Thread.sleep(retryWaitInMillis * Math.max(1, currentCount * retryBackoff));
				logger.warn("LDAP connection failed, retry #" + (currentCount + 1));
				// A further TechnicalException in this call comes back here through validate with
				// the higher count; with the default retryCount of 1, the second failure is
				// rethrown.
				validate(credentials, context, currentCount + 1);
			} catch (InterruptedException e1) {
				// After an interrupt the flag is restored and e is rethrown without retrying.
				Thread.currentThread().interrupt();
				throw e;
			}
		} else {
			throw e;
		}
	}

	/**
	 * Attaches the roles to the credentials user profile.
	 * @param credentials
	 */
	protected void attachRoles(final UsernamePasswordCredentials credentials) {

		if (this.rolesAttribute != null) {
			// The setting may name several attributes separated by commas; e.g. "memberOf, groups"
			// reads both attributes from the profile.
			String attributes[] = rolesAttribute.split("[,]");
			for (final String attr : attributes) {
				String trimmed = attr != null ? attr.trim() : "";
				Object roleValue = credentials.getUserProfile().getAttribute(trimmed);
				logger.debug("LDAP Role Attribute: {}, Value: {}", trimmed, roleValue);
				if (roleValue != null) {
					// A String value may itself hold several roles, and a Collection is walked
					// element by element; any other type is logged and ignored.
					if (roleValue instanceof String) {
						attachRoles(credentials, (String) roleValue);
					} else if (roleValue instanceof Collection) {
						attachRoles(credentials, (Collection<Object>) roleValue);
					} else {
						logger.error("Attempt to assign role with unsupported value type: {}", roleValue.getClass());
					}
				}
			}
		}
		// Every attribute, including the role attributes just read, is removed once the roles are
		// extracted, so no directory data stays on the profile.
		if (credentials.getUserProfile() != null) {
			// remove all attributes from the profile
			final Set<String> attributes = credentials.getUserProfile().getAttributes().keySet();
			for (final String attribute : attributes) {
				credentials.getUserProfile().removeAttribute(attribute);
			}
		}
	}

	private void attachRoles(UsernamePasswordCredentials credentials, Collection<Object> roleValue) {

		for (Object role : roleValue) {
			// Each element is converted with toString and trimmed, and empty strings are skipped.
			String roleString = role.toString().trim();
			if (roleString.length() > 0) {
				String roleStringValue = getMappedRole(roleString);
				logger.debug("[coll] role parsed: {}, mapped: {}", role, roleStringValue);
				// A role is added only when the SID metadata service knows the mapped name; an
				// unknown role is dropped, with only a debug log.
				if (isRoleExist(roleStringValue)) {
					logger.debug("[coll] role {} exists and added to user profile", roleStringValue);
					credentials.getUserProfile().addRole(roleStringValue);
				}
			}
		}
	}

	private void attachRoles(UsernamePasswordCredentials credentials, String roleValue) {

		/* 1. split by commas first: */
		for (String role : roleValue.trim().split("[,]")) {
			role = role.trim();
			if (role.length() > 0) {
				String roleStringValue = getMappedRole(role);
				logger.debug("[string] role parsed: {}, mapped: {}", role, roleStringValue);
				if (isRoleExist(roleStringValue)) {
					logger.debug("[string] role {} exists and added to user profile", roleStringValue);
					credentials.getUserProfile().addRole(roleStringValue);
				}
			}
		}
		/* 2. now as is: */
		final String role = roleValue.trim();
		if (role.length() > 0) {
			String roleStringValue = getMappedRole(role);
			logger.debug("[string] role parsed: {}, mapped: {}", role, roleStringValue);
			if (isRoleExist(roleStringValue)) {
				logger.debug("[string] role {} exists and added to user profile", roleStringValue);
				credentials.getUserProfile().addRole(roleStringValue);
			}
		}
	}

	private String getMappedRole(String value) {

		String mappedRole = value;
		// Without role mappings, or when getRoleName returns null, the LDAP value itself is the
		// role name; e.g. an unmapped "admins" stays "admins".
		if (roleMappings != null) {
			mappedRole = roleMappings.getRoleName(value);
		}

		return mappedRole != null ? mappedRole : value;
	}

	/**
	 * Checks if the role exists.
	 * @param name
	 * @return
	 */
	private boolean isRoleExist(String name) {
		// Should we consider 'remote/foreign' authority?
		return sidMetadataService.getSidMetadata(new SidIdentityMetadata(name, false)) != null;
	}

}
