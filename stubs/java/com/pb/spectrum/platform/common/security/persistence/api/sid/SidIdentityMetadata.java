// Stand-in for the host's API type: names a security identity, a role or (when principal) a user.
package com.pb.spectrum.platform.common.security.persistence.api.sid;

public class SidIdentityMetadata {

	private final String name;

	private final boolean principal;

	public SidIdentityMetadata(String name, boolean principal) {
		this.name = name;
		this.principal = principal;
	}

	public String getName() {
		return name;
	}

	public boolean isPrincipal() {
		return principal;
	}
}
