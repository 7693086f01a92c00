package com.belnovia.client;

import com.belnovia.jw.JW;
import com.belnovia.util.B64;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;
import java.util.List;

/**
 * Sends the payload base64-encoded in a "Payload" request header with an empty body. The reply
 * comes back in a "Payload" response header.
 */
public class wCommsProxy extends wCommsBase {

	private String baseInitUrl = "/wikid/servlet/com.belnovia.server.InitDevice5AES";
	private String basePasscodeUrl = "/wikid/servlet/com.belnovia.server.WikidCode5AES";
	private String basePreRegUrl = "/wikid/PreRegister";
	private String basePreRegLUUrl = "/wikid/PreRegisterLookup";
	private String baseDomainDataUrl = "/wikid/DomainData";
	private static String domaincode;

	/**
	 * Connects to server and returns an array of bytes representing the server
	 * response. The payload is sent and received base64 encoded in the
	 * "Payload" header.
	 * 
	 * @param urlString
	 *            String URL of the server resource to post to
	 * @param payload
	 *            byte[] Byte array representing payload to send to server
	 * @param proxy
	 *            Proxy proxy to connect through
	 * @return byte[] Byte array of response from server
	 */

	private static byte[] connectInternal(String urlString, byte[] payload,
			Proxy proxy) throws IOException {
		try {
			// Static and reset on every call, so getDomaincode only reflects the latest request,
			// across all threads. It stays null if the call fails before headers arrive or the
			// server sends no DomainCode.
			domaincode = null;
			URL url = new URL(urlString);
			if (DEBUG)
				System.out.println("un-encoded data length:" + payload.length);

			String encodedData = Base64.getMimeEncoder().encodeToString(payload);
			// Header values cannot hold line breaks. CR is dropped and LF becomes '@', and the
			// response side maps '@' back to LF before decoding.
			encodedData = encodedData.replaceAll("\\r", "");
			encodedData = encodedData.replace('\n', '@');
			if (DEBUG)
				System.out.println("encoded data length:" + encodedData.length());

			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection(proxy);
			conn.setRequestMethod("POST");
			// Zero because the data travels in the header, not the body.
			conn.setRequestProperty("Content-Length", "0");
			conn.setRequestProperty("User-Agent", ((JW.LOCKED_CLIENT) ? "WiKID Java Locked Token"
					: "WiKID Java Token"));

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Payload", encodedData);

			// Sends the request. The stream itself is never read, only the headers. An HTTP error
			// status raises IOException here, which triggers the caller's fallback.
			conn.getInputStream();
			domaincode = conn.getHeaderField("DomainCode");

			// A missing Payload header makes this null. The NullPointerException that follows
			// lands in the generic catch, which returns null.
			String origencodedData = conn.getHeaderField("Payload");
			origencodedData = origencodedData.replace('@', '\n');
			if (DEBUG)
				System.out.println("encoded data length:"
						+ origencodedData.length());

			byte[] origpayload = B64.decode(origencodedData);
			if (DEBUG)
				System.out.println("un-encoded data length:" + origpayload.length);

			if (DEBUG)
				System.out.println("\nResponse data contents (base64 encoded) <<"
						+ origencodedData + ">>\nReturning decoded data ... ("
						+ origpayload.length + " bytes)");
			return origpayload;

		} catch (IOException ioex) {
			throw new IOException();
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			if (DEBUG)
				System.out.println("Returning null ...");
			return null;
		}
	}

	public static String getDomaincode() {
		return domaincode;
	}

	/**
	 * Connects to server and returns an array of bytes representing the server
	 * response.
	 * 
	 * @param servercode
	 *            String 12 digit string representing the destination decimal
	 *            IP address. e.g. 000000000000 -> 0.0.0.0
	 * @param phpScript
	 *            String path and query of the server resource
	 * @param payload
	 *            byte[] Byte array representing payload to send to server
	 * @param proxy
	 *            Proxy proxy to connect through
	 * @return byte[] Byte array of response from server
	 */
	@Override
	protected byte[] lconnect(String servercode, String phpScript,
			byte[] payload, Proxy proxy) throws WikidException {
		byte[] respData = null;
		if (wCrypt.CRYPTO_QUERY_STRING_SEGMENT.length() > 0)
			phpScript += "&" + wCrypt.CRYPTO_QUERY_STRING_SEGMENT;

		/****************** Code for host name exception handling ********************/
		int ip_1 = Integer.parseInt(servercode.substring(0, 3));
		int ip_2 = Integer.parseInt(servercode.substring(3, 6));
		int ip_3 = Integer.parseInt(servercode.substring(6, 9));
		int ip_4 = Integer.parseInt(servercode.substring(9, 12));

		String host = ip_1 + "." + ip_2 + "." + ip_3 + "." + ip_4;
		String realHost = JW.getJwProperties().getProperty("domainSuffix") == null ? "servercodes.example"
				: JW.getJwProperties().getProperty("domainSuffix");
		boolean useRealIpBeforeGetByName = "true".equalsIgnoreCase(JW
				.getJwProperties().getProperty("useIpBeforeDns"));

		// Tries the preferred address form first and the other on IOException. WikidException is
		// thrown only when both fail.
		try {

			if (useRealIpBeforeGetByName) {
				respData = connectInternal("http://" + host + phpScript,
						payload, proxy);
			} else {
				respData = connectInternal("http://" + servercode + "."
						+ realHost + phpScript, payload, proxy);
			}

		} catch (IOException e) {
			try {

				if (useRealIpBeforeGetByName) {
					respData = connectInternal("http://" + servercode + "."
							+ realHost + phpScript, payload, proxy);
				} else {
					respData = connectInternal("http://" + host + phpScript,
							payload, proxy);
				}

			} catch (IOException ioex) {
				if (DEBUG)
					ioex.printStackTrace();
				throw new WikidException("Could not connect to servercode: "
						+ servercode);
			}
		}

		return respData;
	}

	/**
	 * Proxy credentials are installed as the JVM-wide default Authenticator, so they apply to
	 * every connection in the process. They stay installed even when the proxy is disabled. For
	 * HTTP and SOCKS, the port must parse as an int or NumberFormatException escapes.
	 */
	static Proxy getProxy(TokenConfiguration tc) {

		Proxy proxy;
		if (tc.isProxyCredsEnabled()) {
			Authenticator authenticator = new ProxyAuthenticator(
					tc.getProxyUser(), tc.getProxyPass());
			Authenticator.setDefault(authenticator);
		}

		if (tc.isProxyEnabled() && tc.getProxyType().equals(Proxy.Type.HTTP)) {
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
					tc.getProxyHost(), Integer.parseInt(tc.getProxyPort())));
		} else if (tc.isProxyEnabled()
				&& tc.getProxyType().equals(Proxy.Type.SOCKS)) {
			proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(
					tc.getProxyHost(), Integer.parseInt(tc.getProxyPort())));
		} else if (tc.isProxyEnabled()
				&& tc.getProxyType().equals(Proxy.Type.DIRECT)) {
			// DIRECT means use the system proxy settings. Enabling this property changes proxy
			// lookup for the whole JVM.
			System.setProperty("java.net.useSystemProxies", "true");
			ProxySelector defaultProxySelector = ProxySelector.getDefault();

			try {
				List<Proxy> proxyList = defaultProxySelector
						.select(new URI("http://1.1.1.1/"));
				for (Proxy proxy1 : proxyList) {
					System.out.println("proxy hostname : " + proxy1.type());

					InetSocketAddress addr = (InetSocketAddress) proxy1
							.address();

					if (addr == null) {
						System.out.println("No Proxy");
					} else {
						System.out.println("proxy hostname : "
								+ addr.getHostName());
						// Set for every listed proxy that has an address, so the last one wins.
						// The returned proxy is still the first entry.
						System.setProperty("http.proxyHost", addr.getHostName());
						System.out.println("proxy port : " + addr.getPort());
						System.setProperty("http.proxyPort",
								Integer.toString(addr.getPort()));
					}
				}
				if (proxyList.isEmpty())
					proxy = Proxy.NO_PROXY;
				else
					proxy = proxyList.get(0);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				proxy = Proxy.NO_PROXY;
			}
		} else {
			proxy = Proxy.NO_PROXY;
		}

		return proxy;
	}

	/**
	 * Function returns the base initUrl
	 * 
	 * @return String
	 */
	@Override
	public String getBaseInitUrl() {
		return baseInitUrl;
	}

	/**
	 * Function sets the base initUrl
	 */
	public void setBaseInitUrl(String baseInitUrl) {
		this.baseInitUrl = baseInitUrl;
	}

	/**
	 * Function returns the base passcodeUrl
	 * 
	 * @return String
	 */
	@Override
	public String getBasePasscodeUrl() {
		return basePasscodeUrl;
	}

	/**
	 * Function sets the base passcodeUrl
	 */
	public void setBasePasscodeUrl(String basePasscodeUrl) {
		this.basePasscodeUrl = basePasscodeUrl;
	}

	/**
	 * Function returns the base registerUrl
	 * 
	 * @return String
	 */
	@Override
	public String getBasePreRegUrl() {
		return basePreRegUrl;
	}

	@Override
	public String getBasePreRegLUUrl() {
		return basePreRegLUUrl;
	}

	/**
	 * Function returns the base domainDataUrl
	 * 
	 * @return String
	 */
	@Override
	String getBaseDomainDataURL() {
		return baseDomainDataUrl;
	}
}
