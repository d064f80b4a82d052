/*
 * pac4j authenticator whose real delegates live in a child Spring context built from configured
 * XML files. Spring supplies the parent context through setApplicationContext. initialize then
 * builds and refreshes the child context and looks up the password and SSO delegates by their bean
 * names, and destroy closes that context. validate picks the delegate by credential type:
 * username/password credentials go to one, SAML2 credentials to the other.
 */
package com.g1.dcg.server.security.web;

import java.util.List;

import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.credentials.authenticator.Authenticator;
import org.pac4j.core.exception.CredentialsException;
import org.pac4j.core.exception.HttpAction;
import org.pac4j.saml.credentials.SAML2Credentials;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringConfigBasedAuthenticator implements Authenticator<Credentials>, ApplicationContextAware, Initializable {
	
	private List<String> springConfigFiles;
	private String authenticatorBean;
	private String ssoAuthenticatorBean;

	private Authenticator<Credentials> authenticator;
	private Authenticator<Credentials> authenticatorSso;

	private ClassPathXmlApplicationContext ctx;
	private ApplicationContext parentContext;
	
	public void setSpringConfigFiles(List<String> files) {
		this.springConfigFiles = files;
	}
	
	public void setAuthenticatorBeanName(String beanName) {
		this.authenticatorBean = beanName;
	}
	
	public void setSsoAuthenticatorBeanName(String beanName) {
		this.ssoAuthenticatorBean = beanName;
	}
	
	@Override
	public void initialize() {
		System.out.println(springConfigFiles);
		// Using the injecting context as parent lets beans in the config files refer to beans
		// defined there. This needs setApplicationContext to run before initialize; otherwise the
		// parent is null and the child context stands alone.
		this.ctx = new ClassPathXmlApplicationContext(parentContext);
		ctx.setConfigLocations(springConfigFiles.toArray(new String[0]));
		ctx.refresh();
		
		// Either bean name may be left unset, which leaves that delegate null.
		if(authenticatorBean != null){
			this.authenticator = (Authenticator<Credentials>)ctx.getBean(authenticatorBean);
		}
		if(ssoAuthenticatorBean != null) {
			this.authenticatorSso = (Authenticator<Credentials>)ctx.getBean(ssoAuthenticatorBean);
		}
	}

	@Override
	public void destroy() {
		if(this.ctx != null) {
			this.ctx.close();
		}
	}

	@Override
	public void validate(Credentials credentials, WebContext context) throws HttpAction, CredentialsException {
		if(credentials instanceof UsernamePasswordCredentials) {
			// With no password delegate configured, username/password logins fail with
			// CredentialsException.
			if(this.authenticator == null) {
				throw new CredentialsException("No authenticator for user name and password");
			}
			this.authenticator.validate(credentials, context);
		}
		else if (credentials instanceof SAML2Credentials) {
			this.authenticatorSso.validate(credentials, context);
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.parentContext = applicationContext;
	}
}
