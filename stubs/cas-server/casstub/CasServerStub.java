/*
 * Stand-in for a CAS server, for trying and testing the component only.
 * It serves the two calls SnowFinchSsoCasClient makes under /cas/: login
 * (login tickets, then service tickets for the users it was started with)
 * and serviceValidate (each service ticket checked against its service and
 * used up once). It listens on 127.0.0.1 only.
 *
 * Run: java stubs/cas-server/casstub/CasServerStub.java <port> <user>:<password> ...
 * For HTTPS add -Dcas.keystore=<PKCS12 file> -Dcas.keystorePassword=<password>,
 * and -Dcas.needClientAuth=true to ask for a client certificate that the same
 * keystore trusts.
 */
package casstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class CasServerStub {

	private final Map<String, String> passwords;
	private final Set<String> loginTickets = ConcurrentHashMap.newKeySet();
	private final Map<String, String[]> serviceTickets = new ConcurrentHashMap<>();
	private final HttpServer server;

	/** With a keystore (PKCS12) it serves HTTPS with its key, else plain HTTP. */
	public CasServerStub(int port, Map<String, String> passwords, String keystore, String keystorePassword,
			boolean needClientAuth) throws IOException, GeneralSecurityException {
		this.passwords = passwords;
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (keystore == null) {
			server = HttpServer.create(address, 0);
		} else {
			char[] password = keystorePassword.toCharArray();
			KeyStore keyStore = KeyStore.getInstance(new File(keystore), password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(keyStore);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
				@Override
				public void configure(HttpsParameters params) {
					SSLParameters parameters = ssl.getDefaultSSLParameters();
					parameters.setNeedClientAuth(needClientAuth);
					params.setSSLParameters(parameters);
				}
			});
			server = https;
		}
		server.createContext("/cas/login", this::login);
		server.createContext("/cas/serviceValidate", this::serviceValidate);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String username = params.get("username");
		String service = params.get("service");
		if (username == null || !loginTickets.remove(String.valueOf(params.get("lt")))
				|| !String.valueOf(params.get("password")).equals(passwords.get(username))) {
			String lt = "LT-" + UUID.randomUUID();
			loginTickets.add(lt);
			reply(exchange, 200, "<html><body><form method=\"post\"><input type=\"hidden\" name=\"lt\" value=\""
					+ lt + "\"/></form></body></html>");
		} else if (service == null) {
			reply(exchange, 200, "<html><body>Logged in as " + username + "</body></html>");
		} else {
			String ticket = "ST-" + UUID.randomUUID();
			serviceTickets.put(ticket, new String[] { service, username });
			exchange.getResponseHeaders().set("Location",
					service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		}
	}

	private void serviceValidate(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String[] issued = serviceTickets.remove(String.valueOf(params.get("ticket")));
		String result;
		// A ticket issued for a different service gets the same INVALID_TICKET failure as an
		// unknown ticket, whereas a CAS server reports that case as INVALID_SERVICE. The ticket is
		// used up by the removal above either way.
		if (issued != null && issued[0].equals(params.get("service"))) {
			result = "<cas:authenticationSuccess><cas:user>" + issued[1] + "</cas:user></cas:authenticationSuccess>";
		} else {
			result = "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket not recognized</cas:authenticationFailure>";
		}
		reply(exchange, 200, "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + result
				+ "</cas:serviceResponse>");
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		try (InputStream in = exchange.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			query = (query == null ? "" : query + "&") + body;
		}
		Map<String, String> params = new HashMap<>();
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> passwords = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] user = args[i].split(":", 2);
			passwords.put(user[0], user[1]);
		}
		String keystore = System.getProperty("cas.keystore");
		CasServerStub stub = new CasServerStub(Integer.parseInt(args[0]), passwords, keystore,
				System.getProperty("cas.keystorePassword"), Boolean.getBoolean("cas.needClientAuth"));
		System.out.println("CAS stand-in on " + (keystore == null ? "http" : "https") + "://127.0.0.1:"
				+ stub.getPort() + "/cas/ for " + passwords.keySet());
	}
}
