// Stand-in for the host's API type: marks a task that runs under the identity of whoever submits it.
package com.pb.spectrum.api.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SecuredRunnable {
}
