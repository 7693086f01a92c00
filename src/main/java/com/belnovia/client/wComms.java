package com.belnovia.client;

import com.belnovia.jw.JW;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Sends the payload as a hand-written HTTP/1.1 POST body over a plain socket and returns the raw
 * response body.
 */
public class wComms extends wCommsBase {

	private final String baseInitUrl = "/wikid/servlet/com.belnovia.server.InitDevice4AES";
	private final String basePasscodeUrl = "/wikid/servlet/com.belnovia.server.WikidCode3AES";

	/**
	 * Connects to server and returns an array of bytes representing the server
	 * response.
	 * 
	 * @param urlString
	 *            String URL of the server resource to post to
	 * @param payload
	 *            byte[] Byte array representing payload to send to server
	 * @return byte[] Byte array of response from server
	 */
	private static byte[] connectInternal(String urlString, byte[] payload)
			throws IOException {
		try {
			URL url = new URL(urlString);
			if (DEBUG)
				System.out.println("wComms.connectInternal(): connecting to "
						+ url.toExternalForm());

			// Response data
			byte[] responseData = new byte[0];
			Socket sock = null;

			try {
				if (DEBUG)
					System.out.println("Opening " + url);

				// Always uses port 80, whatever port the URL names. An InvocationTargetException
				// from createSocket is reported as a connect timeout.
				sock = createSocket(url.getHost(), 80, 5000);
			} catch (UnknownHostException ex) {
				throw new IOException("Unknown host");
			} catch (InvocationTargetException ex) {
				throw new IOException("Timeout connecting to server");
			}

			if (sock == null)
				throw new IOException("Timeout connecting to server");

			// Each read may block up to 25 seconds before failing.
			sock.setSoTimeout(25000);
			DataOutputStream dos = new DataOutputStream(sock.getOutputStream());

			if (DEBUG)
				System.out.println("POST " + url.getFile() + " HTTP/1.1");
			dos.write(("POST " + url.getFile() + " HTTP/1.1\r\n").getBytes());
			dos.write(("HOST: " + url.getHost() + "\r\n").getBytes());
			// The body is read until end of stream rather than by length, so the server has to
			// close the socket.
			dos.write("Connection: close\r\n".getBytes());
			dos.write(("Content-length: " + payload.length + "\r\n")
					.getBytes());
			dos.write(("User-Agent: "
					+ ((JW.LOCKED_CLIENT) ? "WiKID Java Locked Token"
							: "WiKID Java Token") + "\r\n\r\n").getBytes());
			dos.flush();
			dos.write(payload);
			dos.flush();
			if (DEBUG)
				System.out.println("Wrote " + payload.length + " bytes.");

			InputStream respStream = sock.getInputStream();

			skipHeaders(respStream);

			if (DEBUG)
				System.out.println("Reading response iteratively ...");

			try {
				int i;
				// Grows the buffer by one byte per read, copying it each time. A response over
				// 10240 bytes is rejected.
				while ((i = respStream.read()) != -1) {
					byte[] tmp = new byte[responseData.length + 1];
					System.arraycopy(responseData, 0, tmp, 0,
							responseData.length);
					tmp[tmp.length - 1] = (byte) i;
					responseData = tmp;

					if (responseData.length > 10 * 1024) {
						if (DEBUG)
							System.out.println(new String(responseData));
						throw new IOException("Invalid server response");
					}
				}
			} catch (EOFException ex) {
				ex.printStackTrace();
			}
			respStream.close();
			sock.close();

			return responseData;

		} catch (IOException ioex) {
			// Rethrown without a message so lconnect tries its fallback address. Other exceptions
			// return null, and lconnect passes that null on.
			throw new IOException();
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			if (DEBUG)
				System.out.println("Returning null ...");
			return null;
		}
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
	 * @return byte[] Byte array of response from server
	 */
	protected static byte[] lconnect(String servercode, String phpScript,
			byte[] payload) throws WikidException {
		byte[] respData = null;
		if (wCrypt.CRYPTO_QUERY_STRING_SEGMENT.length() > 0)
			phpScript += "&" + wCrypt.CRYPTO_QUERY_STRING_SEGMENT;

		String host = null;
		String realHost = JW.getJwProperties().getProperty("domainSuffix") == null ? "servercodes.example"
				: JW.getJwProperties().getProperty("domainSuffix");
		boolean useRealIpBeforeGetByName = "true".equalsIgnoreCase(JW
				.getJwProperties().getProperty("useIpBeforeDns"));

		/****************** Code for host name exception handling ********************/
		int ip_1 = Integer.parseInt(servercode.substring(0, 3));
		int ip_2 = Integer.parseInt(servercode.substring(3, 6));
		int ip_3 = Integer.parseInt(servercode.substring(6, 9));
		int ip_4 = Integer.parseInt(servercode.substring(9, 12));

		host = ip_1 + "." + ip_2 + "." + ip_3 + "." + ip_4;

		// useIpBeforeDns picks which address is tried first: the dotted IP or
		// servercode.domainSuffix. The other address is tried on IOException. WikidException is
		// thrown only when both fail.
		try {

			if (useRealIpBeforeGetByName) {
				respData = connectInternal("http://" + host + phpScript,
						payload);
			} else {
				respData = connectInternal("http://" + servercode + "."
						+ realHost + phpScript, payload);
			}

		} catch (IOException e) {
			try {

				if (useRealIpBeforeGetByName) {
					respData = connectInternal("http://" + servercode + "."
							+ realHost + phpScript, payload);
				} else {
					respData = connectInternal("http://" + host + phpScript,
							payload);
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
	 * The proxy argument is ignored, so this always connects directly.
	 */
	@Override
	byte[] lconnect(String servercode, String phpScript, byte[] payload,
		Proxy proxy) throws WikidException {
		return lconnect(servercode, phpScript, payload);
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
	 * Function returns the base passcodeUrl
	 * 
	 * @return String
	 */
	@Override
	public String getBasePasscodeUrl() {
		return basePasscodeUrl;
	}

	/**
	 * Function returns the base registerUrl
	 * 
	 * @return String
	 */
	@Override
	public String getBasePreRegUrl() {
		// null: this transport has no pre-registration URL.
		return null;
	}

	@Override
	String getBasePreRegLUUrl() {
		return null;
	}

	@Override
	String getBaseDomainDataURL() {
		return null;
	}

}
