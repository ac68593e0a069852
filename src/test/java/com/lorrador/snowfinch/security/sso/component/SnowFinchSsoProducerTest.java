/*
 * Drives the fluid-sso producer end to end against a plain-HTTP CasServerStub that knows one user,
 * alice, with password secret. Each test gets a fresh stub and a fresh Camel context. The send
 * helper wraps the given fields in an ssoMessage body with ssoType cas, then unwraps ssoMessage
 * from the JSON reply.
 */
package com.lorrador.snowfinch.security.sso.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import casstub.CasServerStub;
import com.lorrador.snowfinch.security.sso.exception.SnowFinchSsoException;

import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultCamelContext;
import org.codehaus.jettison.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SnowFinchSsoProducerTest {

	private static final String SERVICE = "http://127.0.0.1/app/";

	private CasServerStub cas;
	private CamelContext context;
	private ProducerTemplate template;
	private String uri;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, and the null keystore arguments make the stub
		// serve plain HTTP.
		cas = new CasServerStub(0, Map.of("alice", "secret"), null, null, false);
		context = new DefaultCamelContext();
		context.start();
		template = context.createProducerTemplate();
		uri = "fluid-sso:cas?baseUrl=http://127.0.0.1:" + cas.getPort() + "/cas/";
	}

	@After
	public void stop() throws Exception {
		context.stop();
		cas.stop();
	}

	private JSONObject send(String ssoMessage) throws Exception {
		String reply = template.requestBody(uri, "{\"ssoMessage\":{\"ssoType\":\"cas\"," + ssoMessage + "}}",
				String.class);
		return new JSONObject(reply).getJSONObject("ssoMessage");
	}

	@Test
	public void authenticatesThenValidatesTicketOnce() throws Exception {
		JSONObject authenticated = send(
				"\"username\":\"alice\",\"password\":\"secret\",\"serviceUrl\":\"" + SERVICE + "\"");
		assertEquals("Authentication for alice successful", authenticated.getString("comment"));
		String ticket = authenticated.getString("serviceToken");
		assertTrue(ticket.startsWith("ST-"));

		// With validate true, the same endpoint checks the ticket against the same service URL
		// instead of logging in.
		String validate = "\"validate\":true,\"serviceToken\":\"" + ticket + "\",\"serviceUrl\":\"" + SERVICE + "\"";
		JSONObject validated = send(validate);
		assertEquals("alice", validated.getString("username"));
		// A successful validation leaves comment present but empty.
		assertEquals("", validated.getString("comment"));

		// The stub removes a service ticket once it has been checked, so validating the same
		// ticket a second time fails. That reply carries no username and has the failure comment.
		JSONObject again = send(validate);
		assertFalse(again.has("username"));
		assertEquals("Could not validate or extract username from CAS validation response", again.getString("comment"));
	}

	@Test
	public void wrongPasswordGivesNoTicket() throws Exception {
		// With a wrong password the stub keeps answering with a fresh login form and never
		// redirects, so no serviceToken is set.
		JSONObject reply = send("\"username\":\"alice\",\"password\":\"wrong\",\"serviceUrl\":\"" + SERVICE + "\"");
		assertFalse(reply.has("serviceToken"));
		assertEquals("Authentication for alice unsuccessful", reply.getString("comment"));
	}

	@Test
	public void bodyThatIsNotSsoMessageFailsExchange() {
		try {
			// A body with no ssoMessage member fails the exchange, and Camel wraps the component's
			// exception in CamelExecutionException.
			template.requestBody(uri, "{\"other\":{}}", String.class);
			fail("exchange did not fail");
		} catch (CamelExecutionException exception) {
			assertTrue(exception.getCause() instanceof SnowFinchSsoException);
		}
	}
}
