// Stand-in for the host: the security identities it knows are the roles of a setting.
package com.pb.spectrum.host;

import com.pb.spectrum.platform.common.security.persistence.api.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidMetadataService;

import java.util.Set;

public class SettingsSidMetadataService implements SidMetadataService {

	private final Set<String> roles;

	public SettingsSidMetadataService(Set<String> roles) {
		this.roles = roles;
	}

	@Override
	public SidIdentityMetadata getSidMetadata(SidIdentityMetadata sid) {
		return !sid.isPrincipal() && roles.contains(sid.getName()) ? sid : null;
	}
}
