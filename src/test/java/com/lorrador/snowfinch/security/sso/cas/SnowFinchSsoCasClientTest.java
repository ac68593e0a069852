/*
 * Exercises SnowFinchSsoCasClient, and the fluid-sso endpoint, over HTTPS against an in-process
 * CasServerStub. Once per class, keytool writes a throwaway RSA key into a temporary PKCS12 file.
 * That single file is the stub's key and trust store, the client's certificate store and the
 * JVM-wide trust store, so each side trusts the others. Each test starts its own stub on a free
 * port, and the @After step stops it.
 */
package com.lorrador.snowfinch.security.sso.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import casstub.CasServerStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SnowFinchSsoCasClientTest {

	private static final String SERVICE = "http://127.0.0.1/app/";
	private static final String PASSWORD = "changeit";

	private static File keystoreFolder;
	private static String keystore;
	private CasServerStub cas;

	@BeforeClass
	public static void makeKeystore() throws Exception {
		keystoreFolder = Files.createTempDirectory("snowfinch-sso").toFile();
		keystore = new File(keystoreFolder, "cas.p12").getPath();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "cas", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keystore, "-storepass", PASSWORD).inheritIO().start();
		// A nonzero keytool exit leaves no usable keystore, so the class fails here once rather
		// than in each test.
		assertEquals(0, keytool.waitFor());
		// Set JVM-wide so that HTTPS connections with no trust store of their own, as in the
		// endpoint test, accept the stub's self-signed key.
		System.setProperty("javax.net.ssl.trustStore", keystore);
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
	}

	@After
	public void stop() {
		cas.stop();
		// Protocol registrations in commons-httpclient are static, so removing https keeps one
		// test's registration from reaching the next.
		Protocol.unregisterProtocol("https");
	}

	@Test
	public void keystoreClientAuthenticatesAndValidatesWithClientCertificate() throws Exception {
		// The final true makes the stub demand a client certificate, which the client must take
		// from the keystore folder and file passed below.
		cas = new CasServerStub(0, Map.of("alice", "secret"), keystore, PASSWORD, true);
		SnowFinchSsoCasClient client = new SnowFinchSsoCasClient("https://127.0.0.1:" + cas.getPort() + "/cas/",
				keystoreFolder.getPath(), "cas.p12", PASSWORD, "alice");
		String ticket = client.authenticate(SERVICE, "alice", "secret");
		assertTrue(ticket, ticket.startsWith("ST-"));
		assertEquals("alice", client.validate(SERVICE, ticket));
	}

	@Test
	public void httpsEndpointAuthenticates() throws Exception {
		cas = new CasServerStub(0, Map.of("alice", "secret"), keystore, PASSWORD, false);
		CamelContext context = new DefaultCamelContext();
		context.start();
		String reply = context.createProducerTemplate().requestBody(
				"fluid-sso:cas?baseUrl=https://127.0.0.1:" + cas.getPort() + "/cas/",
				"{\"ssoMessage\":{\"ssoType\":\"cas\",\"username\":\"alice\",\"password\":\"secret\",\"serviceUrl\":\""
						+ SERVICE + "\"}}", String.class);
		context.stop();
		assertTrue(reply, reply.contains("Authentication for alice successful"));
	}
}
