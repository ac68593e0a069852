/*
 * Checks that Camel resolves the fluid-sso scheme to this component, and that bad URIs are refused
 * while the endpoint is being created rather than when a message is sent.
 */
package com.lorrador.snowfinch.security.sso.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrador.snowfinch.security.sso.exception.SnowFinchSsoException;

import org.apache.camel.CamelContext;
import org.apache.camel.ResolveEndpointFailedException;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.After;
import org.junit.Test;

public class SnowFinchSsoComponentTest {

	private final CamelContext context = new DefaultCamelContext();

	@After
	public void stop() throws Exception {
		context.stop();
	}

	@Test
	public void resolvesCasEndpointThroughItsScheme() {
		SnowFinchSsoEndPoint endpoint = (SnowFinchSsoEndPoint) context
				.getEndpoint("fluid-sso:cas?baseUrl=http://127.0.0.1:8443/cas/");
		SnowFinchSsoConfiguration configuration = endpoint.getConfiguration();
		assertEquals("cas", configuration.getSsoType());
		assertEquals("http://127.0.0.1:8443/cas/", configuration.getBaseUrl());
		// The CAS client already exists once the endpoint has been resolved, before any message is
		// sent.
		assertNotNull(configuration.getCasClient());
	}

	@Test
	public void refusesUriWithoutSsoTypeOrBaseUrl() {
		// An sso type other than cas, here ldap, is refused, and so is cas without a baseUrl
		// option.
		assertRefused("fluid-sso:ldap?baseUrl=http://127.0.0.1:8443/sso/", "Please specify the sso type");
		assertRefused("fluid-sso:cas", "Specify the baseUrl");
	}

	private void assertRefused(String uri, String message) {
		try {
			context.getEndpoint(uri);
			fail(uri + " resolved");
		} catch (ResolveEndpointFailedException exception) {
			// Camel wraps the component's failure in ResolveEndpointFailedException, so the test
			// checks the cause for the component's exception and matches its message by prefix
			// only.
			assertTrue(exception.getCause() instanceof SnowFinchSsoException);
			assertTrue(exception.getCause().getMessage().startsWith(message));
		}
	}
}
