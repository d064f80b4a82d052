package com.g1.dcg.server.security.web.role;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the role values an external directory gives (such as LDAP groups) onto the server's role
 * names.
 */
public class RoleMappings {

	private final Map<String, String> mappings = new HashMap<>();

	/**
	 * Takes "value=role" entries separated by semicolons; a value may itself hold '=', so each entry
	 * is split at its last one, e.g. "cn=admins,ou=groups,dc=example,dc=com=admin;staff=user".
	 */
	public void setMappings(String mappingsString) {
		mappings.clear();
		if (mappingsString != null) {
			for (String entry : mappingsString.split(";")) {
				int split = entry.lastIndexOf('=');
				if (split > 0) {
					mappings.put(entry.substring(0, split).trim(), entry.substring(split + 1).trim());
				}
			}
		}
	}

	/**
	 * The role mapped to the value, or null when there is none.
	 */
	public String getRoleName(String value) {
		return mappings.get(value);
	}
}
