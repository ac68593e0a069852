/*
 * Stand-in for commons-httpclient 3.1's contrib AuthSSLProtocolSocketFactory,
 * which is not published on Maven Central. It only offers what
 * SnowFinchSsoCasClient uses: SSL sockets whose keys come from the given
 * keystore and whose trust comes from the given truststore, or from the
 * JVM's default trust when none is given.
 */
package org.apache.commons.httpclient.contrib.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private final SSLSocketFactory socketFactory;

	public AuthSSLProtocolSocketFactory(URL keystoreUrl, String keystorePassword, URL truststoreUrl,
			String truststorePassword) throws IOException, GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		KeyManagerFactory keyManagers = null;
		TrustManagerFactory trustManagers = null;
		if (keystoreUrl != null) {
			keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(load(keystoreUrl, keystorePassword), password(keystorePassword));
		}
		if (truststoreUrl != null) {
			trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(load(truststoreUrl, truststorePassword));
		}
		context.init(keyManagers == null ? null : keyManagers.getKeyManagers(),
				trustManagers == null ? null : trustManagers.getTrustManagers(), null);
		socketFactory = context.getSocketFactory();
	}

	private static KeyStore load(URL url, String password) throws IOException, GeneralSecurityException {
		// Uses the JVM's default keystore type, while the contrib class asks for JKS.
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = url.openStream()) {
			keyStore.load(in, password(password));
		}
		return keyStore;
	}

	private static char[] password(String password) {
		return password == null ? null : password.toCharArray();
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		Socket socket = socketFactory.createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		// A null params gives a zero, unlimited, connect timeout here, whereas the contrib class
		// rejects null parameters with an IllegalArgumentException.
		socket.connect(new InetSocketAddress(host, port), params == null ? 0 : params.getConnectionTimeout());
		return socket;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return socketFactory.createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return socketFactory.createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return socketFactory.createSocket(socket, host, port, autoClose);
	}
}
