/*
 * Talks to a CAS server through one shared commons-httpclient instance. authenticate first calls
 * getLTicket to load the login page and scrape its login ticket, then posts the credentials and
 * takes the service ticket from the response's Location header. validate posts a service ticket to
 * the validation path and returns the user name parsed from the reply. Every request URL is the
 * base URL from the configuration with a path suffix appended, and replies are parsed by plain
 * string search.
 */
package com.lorrador.snowfinch.security.sso.cas;

import com.lorrador.snowfinch.security.sso.component.SnowFinchSsoConfiguration;
import com.lorrador.snowfinch.security.sso.exception.SnowFinchSsoException;

import java.io.File;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.contrib.ssl.AuthSSLProtocolSocketFactory;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnowFinchSsoCasClient {
	/**
	 * Shared by all requests, so cookies set while fetching the login page stay in its state for
	 * the login post that follows.
	 */
	private HttpClient httpClient;
	private SnowFinchSsoConfiguration configuration;
	private final static Logger LOG = LoggerFactory
			.getLogger(SnowFinchSsoCasClient.class);

	/**
	 * Only the base URL is read from the configuration, so it must already be set. For an https
	 * URL the TLS defaults are set up, and a failure there is logged while construction goes on.
	 */
	public SnowFinchSsoCasClient(SnowFinchSsoConfiguration configuration) {
		LOG.info("SnowFinchSsoCasClient{} creating Http Client");
		this.configuration = configuration;
		this.httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
		if (configuration.getBaseUrl().startsWith("https")) {
			try {
				setTrust(configuration.getBaseUrl());
			} catch (SnowFinchSsoException fluidException) {
				LOG.error(fluidException.getMessage());
			}
		}

	}

	public HttpClient getHttpclient() {
		return httpClient;
	}

	public void setHttpclient(HttpClient httpclient) {
		this.httpClient = httpclient;
	}

	/**
	 * Builds its own configuration holding only the CAS URL. Client key material is loaded from
	 * the file keyStorePath + "/" + keyStoreName, and no separate truststore is given. Any failure
	 * is printed, and the client is left without the custom protocol.
	 */
	public SnowFinchSsoCasClient(String casDefaultUrl, String keyStorePath,
			String keyStoreName, String keyPassword, String userName) {
		LOG.info(" CAS Default URL path = " + casDefaultUrl
				+ ", keystore path = " + keyStorePath + ", keystore name = "
				+ keyStoreName + ", keystore user name = " + userName);
		this.httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
		this.configuration = new SnowFinchSsoConfiguration();
		configuration.setBaseUrl(casDefaultUrl);
		try {
			URL destinationURL = new URL(casDefaultUrl);
			URL keystoreUrl = new File(keyStorePath + "/" + keyStoreName).toURI()
					.toURL();

			Protocol customProtocol = new Protocol(destinationURL.getProtocol(),
					new AuthSSLProtocolSocketFactory(keystoreUrl,
							keyPassword, null, null), destinationURL.getDefaultPort());
			// The registry is process-wide, so this socket factory replaces the handler for the
			// scheme for every HttpClient in the JVM, not just this one.
			Protocol.registerProtocol(destinationURL.getProtocol(), customProtocol);

			// URL.getPort() is -1 when the URL names no port.
			httpClient.getHostConfiguration().setHost(destinationURL.getHost(),
					destinationURL.getPort(), customProtocol);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Makes a TLS context with no client keys and the default trust managers, and installs it as
	 * the JVM-wide default SSLContext, which affects every later user of that default in the
	 * process. Any failure is rethrown as SnowFinchSsoException with only its message kept.
	 */
	private void setTrust(final String uri) throws SnowFinchSsoException {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// null selects the platform's default trust managers
			ctx.init(new KeyManager[0], null, new SecureRandom());
			SSLContext.setDefault(ctx);

			final URL url = new URL(uri);
			final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setSSLSocketFactory(ctx.getSocketFactory());
			conn.setHostnameVerifier(new HostnameVerifier() {

				@Override
				public boolean verify(String hostname, SSLSession session) {
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			});
			conn.disconnect();
		} catch (Exception exception) {
			throw new SnowFinchSsoException(exception.getMessage());
		}
	}

	/**
	 * Validates service ticket received from CAS. If the ticket passes
	 * validation, the username is returned, otherwise a null value is returned
	 * (if the ticket doesn't validate or it can't be extracted from CAS
	 * response).
	 * 
	 * @param serviceUrl
	 *            the unique identifier for which the ticket was obtained
	 * @param serviceTicket
	 *            the ticket to validate
	 * @return the username if ticket is validated, null otherwise
	 * @throws SnowFinchSsoException
	 */
	public String validate(String serviceUrl, String serviceTicket)
			throws SnowFinchSsoException {
		String result = null;
		// The path is joined by plain concatenation, so the base URL needs a trailing slash: a
		// base of /cas/ gives /cas/serviceValidate.
		PostMethod method = new PostMethod(
				configuration.getBaseUrl() + SnowFinchSsoCasConstant.
				CAS_SERVICE_VALIDATE_URL_PART);

		// Cookies are ignored so that the session cookies left in the shared client by
		// authenticate are neither sent nor changed by this call.
		method.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);

		method.setParameter(SnowFinchSsoCasConstant.CAS_Service, serviceUrl);
		method.setParameter(SnowFinchSsoCasConstant.CAS_Ticket, serviceTicket);

		try {
			int statusCode = httpClient.executeMethod(method);

			// A status other than 200 leaves result null, which the caller cannot tell apart from
			// a reply with no user name.
			if (statusCode != HttpStatus.SC_OK) {
				LOG.error("Could not validate: " + method.getStatusLine());
				System.out.println("Could not validate : " +method.getStatusLine());
				method.releaseConnection();
			} else {
				result = extractUser(new String(method.getResponseBody()));
			}
		} catch (Exception exception) {
			LOG.error("Could not validate : " + exception.toString());
			System.out.println("Could not validate: " + exception.toString());
			throw new SnowFinchSsoException(exception.getMessage());
		}

		method.releaseConnection();

		return result;
	}

	/**
	 * Authenticates username and password against CAS. If service URL is
	 * provided, the authentication is considered successful only if it
	 * returns service ticket. If service URL is not provided, the
	 * authentication is considered unsuccessful if the response still
	 * contains a login ticket.
	 * 
	 * @param serviceUrl the service URL or null
	 * @param username username to authenticate
	 * @param password password to authenticate
	 * @return service ticket (if service URL provided) or null otherwise.
	 * @throws SnowFinchSsoException
	 */
	public String authenticate(String serviceUrl, String username,
			String password) throws SnowFinchSsoException {
		// The login page is fetched with the same service URL before posting, so the login ticket
		// and the session cookie stored in the shared client come from one page load. With no
		// ticket, no login is attempted and null is returned.
		String lt = getLTicket(serviceUrl);
		if (lt == null) {
			LOG.error("Cannot retrieve LT from CAS. Aborting authentication for '"
					+ username + "'");
			System.out
					.println("Cannot retrieve LT from CAS. Aborting authentication for '"
							+ username + "'");
			return null;
		}
		String result = null;
		PostMethod method = new PostMethod(configuration.getBaseUrl() + SnowFinchSsoCasConstant.CAS_LOGIN_URL_PART);
		if (serviceUrl != null) {
			method.setParameter(SnowFinchSsoCasConstant.CAS_Service, serviceUrl);
		}
		method.setParameter(SnowFinchSsoCasConstant.CAS_EventID, "submit");
		method.setParameter(SnowFinchSsoCasConstant.CAS_UserName, username);
		method.setParameter(SnowFinchSsoCasConstant.CAS_Password, password);
		method.setParameter("execution", "e1s1");
		method.setParameter(SnowFinchSsoCasConstant.CAS_LT, lt);
		method.setParameter(SnowFinchSsoCasConstant.CAS_Gateway, "true");

		// This will enable auto cookie handling
		method.getParams().setCookiePolicy(CookiePolicy.DEFAULT);

		try {
			httpClient.executeMethod(method);
			// With no service URL, result is never set, so null is returned in either case; this
			// branch only decides what is logged.
			if (serviceUrl == null) { // a login ticket in the response means the login form came back
				if (extractLT(new String(method.getResponseBody())) != null) {
					System.out.println("Authentication for '" + username + "' unsuccessful");
					LOG.error("Authentication for '" + username + "' unsuccessful");

					if (LOG.isDebugEnabled()) {
						LOG.debug("Authentication for '" + username + "' unsuccessful.");
					}
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Authentication for '" + username + "' unsuccessful.");
					}
				}
			} else { // we check the location in response header
				// httpclient does not follow redirects for a POST, so the Location header is still
				// on this response. For example, /x?ticket=ST-42 gives ST-42.
				Header header = method.getResponseHeader("Location");
				if (header != null) {
					result = extractServiceTicket(header.getValue());
				}
				if (result == null) {
					System.out.println("Authentication for '" + username
							+ "' unsuccessful.");
					LOG.error("Authentication for '" + username + "' unsuccessful.");
				}

			}
		} catch (Exception exception) {
			LOG.error("Could not authenticate'" + username + "':"
					+ exception.toString());
			System.out.println("Could not authenticate'" + username + "':"
					+ exception.toString());
			// Released here because the release after the try is skipped when an exception is
			// rethrown.
			method.releaseConnection();
			throw new SnowFinchSsoException(exception.getMessage());
		}

		method.releaseConnection();

		return result;
	}

	/**
	 * Returns the text between the first <cas:user> and the first </cas:user>, or null with a
	 * warning. For <cas:user>alice</cas:user>, start is 0 + 10 = 10 and end is 15, giving alice.
	 */
	protected String extractUser(String data) throws SnowFinchSsoException {
		String user = null;
		int start = data.indexOf(SnowFinchSsoCasConstant.CAS_USER_BEGIN);
		if (start >= 0) {
			start += SnowFinchSsoCasConstant.CAS_USER_BEGIN.length();
			int end = data.indexOf(SnowFinchSsoCasConstant.CAS_USER_END);
			if (end > start) {
				user = data.substring(start, end);
			} else {
				LOG.warn("Could not extract username from CAS validation response. Raw data is: '"
						+ data + "'");
				System.out
						.println("Could not extract username from CAS validation response. Raw data is: '"
								+ data + "'");
			}
		} else {
			LOG.warn("Could not extract username from CAS validation response. Raw data is: '"
					+ data + "'");
			System.out
					.println("Could not extract username from CAS validation response. Raw data is: '"
							+ data + "'");
		}
		return user;
	}

	protected String extractServiceTicket(String data)
			throws SnowFinchSsoException {
		String serviceTicket = null;
		int start = data.indexOf(SnowFinchSsoCasConstant.CAS_TICKET_BEGIN);
		// The test is start > 0, so a ticket= at the very first position counts as not found.
		if (start > 0) {
			start += SnowFinchSsoCasConstant.CAS_TICKET_BEGIN.length();
			// Everything after the marker is kept, including any parameters that follow it. For
			// /x?ticket=ST-1 the marker is at 3, so the text from 10 on is ST-1.
			serviceTicket = data.substring(start);
		}
		return serviceTicket;
	}

	/**
	 * Reads the value of the lt field up to the next double quote. For name="lt" value="LT-5", the
	 * 17-character marker is at 0, so the token spans 17 to 21 and is LT-5. When the marker is
	 * absent, null is returned.
	 */
	protected String extractLT(String data) throws SnowFinchSsoException {
		String token = null;
		int start = data.indexOf(SnowFinchSsoCasConstant.CAS_LT_BEGIN);
		if (start < 0) {
			LOG.error("Could not obtain LT token from CAS: LT Token not found in response.");
			System.out
					.println("Could not obtain LT token from CAS: LT Token not found in response.");
		} else {
			start += SnowFinchSsoCasConstant.CAS_LT_BEGIN.length();
			int end = data.indexOf("\"", start);
			token = data.substring(start, end);
			System.out.println("LT Token is " + token);

		}
		return token;
	}

	/**
	 * Loads the login page, as a GET with no service or a POST that carries it. A 200 reply
	 * returns the scraped login ticket, and transport errors become SnowFinchSsoException.
	 */
	protected String getLTicket(String serviceUrl) throws SnowFinchSsoException {
		String lt = null;
		HttpMethod method = null;
		if (serviceUrl == null) {
			method = new GetMethod(configuration.getBaseUrl() + SnowFinchSsoCasConstant.CAS_LOGIN_URL_PART);			
		} else {
			method = new PostMethod(configuration.getBaseUrl() + SnowFinchSsoCasConstant.CAS_LOGIN_URL_PART);
			((PostMethod)method).setParameter(SnowFinchSsoCasConstant.CAS_Service, serviceUrl);
		}
		try {
			int statusCode = httpClient.executeMethod(method);
			if (statusCode == HttpStatus.SC_OK) {
				method.getResponseHeaders();
				return this.extractLT(new String(method.getResponseBody()));
			}
			LOG.error("Could not obtain LT token from CAS: "
					+ method.getStatusLine());
			System.out
					.println("Could not obtain LT token from CAS: "
							+ method.getStatusLine());
			method.releaseConnection();
		} catch (Exception exception) {
			LOG.error("Could not obtain LT token from CAS: "
					+ exception.toString());
			System.out
					.println("Could not obtain LT token from CAS: "
							+ exception.toString());
			method.releaseConnection();
			throw new SnowFinchSsoException(exception.getMessage());

		}

		method.releaseConnection();

		// lt is never assigned, so this line is reached only after a non-200 status and always
		// yields null.
		return lt;
	}

}
