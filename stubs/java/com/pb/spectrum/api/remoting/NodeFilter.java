// Stand-in for the host's API type: which nodes a remote call goes to.
package com.pb.spectrum.api.remoting;

public enum NodeFilter {
	Configuration
}
