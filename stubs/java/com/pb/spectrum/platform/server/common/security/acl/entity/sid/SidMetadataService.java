// Stand-in for the host's API type: the security identities (roles and users) the host knows.
package com.pb.spectrum.platform.server.common.security.acl.entity.sid;

import com.pb.spectrum.platform.common.security.persistence.api.sid.SidIdentityMetadata;

public interface SidMetadataService {

	/**
	 * Returns the host's metadata of the identity, or null when the host does not know it.
	 */
	SidIdentityMetadata getSidMetadata(SidIdentityMetadata sid);
}
