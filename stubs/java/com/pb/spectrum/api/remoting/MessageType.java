// Stand-in for the host's API type: how a remote call is delivered.
package com.pb.spectrum.api.remoting;

public enum MessageType {
	PointToPoint
}
