// Stand-in for the host's API type: declares an interface the host's remoting serves across nodes.
package com.pb.spectrum.api.remoting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemoteManager {
	String beanName();

	String contextName();

	MessageType destinationType();

	NodeFilter nodeType();

	boolean async();
}
