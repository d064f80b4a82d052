// Stand-in for the host's API type: the paths of a web service that need no authentication.
package com.pb.spectrum.api.security;

import java.util.ArrayList;
import java.util.List;

public class WebserviceAuthenticationConfiguration {

	private List<String> unsecuredPatterns = new ArrayList<>();

	public List<String> getUnsecuredPatterns() {
		return unsecuredPatterns;
	}

	public void setUnsecuredPatterns(List<String> unsecuredPatterns) {
		this.unsecuredPatterns = unsecuredPatterns;
	}
}
