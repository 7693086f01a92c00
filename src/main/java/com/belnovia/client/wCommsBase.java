package com.belnovia.client;

import com.belnovia.jw.JW;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Parent of the two transports to the authentication server: wComms (payload in the body of a
 * plain socket POST) and wCommsProxy (payload in a header, through a proxy when one is set).
 */
public abstract class wCommsBase {

	static boolean DEBUG = JW.DEBUG;

	/**
	 * Opens a socket to host:port within timeoutMs. A failure to connect is wrapped in an
	 * InvocationTargetException.
	 */
	static Socket createSocket(String host, int port, int timeoutMs)
			throws UnknownHostException, InvocationTargetException {
		InetAddress addr = InetAddress.getByName(host);
		Socket sock = new Socket();
		try {
			sock.connect(new InetSocketAddress(addr, port), timeoutMs);
		} catch (IOException e) {
			throw new InvocationTargetException(e);
		}
		return sock;
	}

	/**
	 * Reads past the HTTP status line and headers, up to and including the blank line.
	 */
	static void skipHeaders(InputStream in) throws IOException {
		int lineLength = 0;
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				if (lineLength == 0)
					return;
				lineLength = 0;
			} else if (c != '\r') {
				lineLength++;
			}
		}
	}

	/**
	 * Returns the domain's registered URL when a GET of it, through the token's proxy settings,
	 * answers with a success status; else null.
	 */
	public static String validateURL(TokenConfiguration tc, WiKIDDomain domain) {
		String url = domain.getRegisteredURL().trim();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection(wCommsProxy.getProxy(tc));
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(25000);
			int status = conn.getResponseCode();
			conn.disconnect();
			return (status >= 200 && status < 300) ? url : null;
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
			return null;
		}
	}

	abstract byte[] lconnect(String servercode, String script, byte[] payload,
			Proxy proxy) throws WikidException;

	public abstract String getBaseInitUrl();

	public abstract String getBasePasscodeUrl();

	public abstract String getBasePreRegUrl();

	abstract String getBasePreRegLUUrl();

	abstract String getBaseDomainDataURL();
}
