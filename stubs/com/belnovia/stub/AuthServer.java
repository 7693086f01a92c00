/*
 * STAND-IN: a small replacement for the authentication server that the token client talks to,
 * which can't be had here. It is not that server; it does the work the token's calls need:
 * hands out domain settings and its RSA key, registers devices (their public key and a digest of
 * their PIN) by PIN or pre-registration code, issues random passcodes for the right PIN, and
 * serves the registered-URL pages of its domains. It logs each registration code and passcode it
 * issues to standard output.
 *
 * It listens on port 80 of the loopback address that each domain's code names (127000000001 ->
 * 127.0.0.1), and, when a port is given, on 127.0.0.1:<port> as an HTTP proxy for the same calls.
 * Start: java -cp target/wikidtoken.jar:target/test-classes com.belnovia.stub.AuthServer
 *        [stubs/authserver.properties] [proxy port]
 */
package com.belnovia.stub;

import com.belnovia.client.wCrypt;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wRSAKeysFactory;
import com.belnovia.jw.Constant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class AuthServer {
	static class Domain {
		String code, name, registeredURL;
		int minPin, pinLifetime;
	}

	static class Device {
		String domainCode;
		byte[] tokenKey;
		byte[] pinDigest;
	}

	private final Map<String, Domain> domains = new HashMap<String, Domain>();
	private final Map<String, String> preRegCodes = new HashMap<String, String>();
	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final SecureRandom random = new SecureRandom();
	private final wEncKeys serverKeys;

	/** Registration codes and passcodes issued, in order. */
	public final List<String> issued = new ArrayList<String>();
	/** Requests that came in through the proxy port. */
	public final AtomicInteger proxiedRequests = new AtomicInteger();

	public AuthServer(Properties p) throws Exception {
		serverKeys = new wRSAKeysFactory(Constant.SERVER_RSA_KEY_SIZE).generatePair();
		for (String key : p.stringPropertyNames()) {
			String[] k = key.split("\\.");
			if (k[0].equals("prereg"))
				preRegCodes.put(k[1], p.getProperty(key));
			else if (k[0].equals("domain") && k[2].equals("name")) {
				Domain d = new Domain();
				d.code = k[1];
				d.name = p.getProperty(key);
				d.minPin = Integer.parseInt(p.getProperty("domain." + d.code + ".minPin", "4"));
				d.pinLifetime = Integer.parseInt(p.getProperty("domain." + d.code + ".pinLifetime", "60"));
				d.registeredURL = p.getProperty("domain." + d.code + ".registeredURL");
				domains.put(d.code, d);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/authserver.properties");
		p.load(in);
		in.close();
		new AuthServer(p).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
	}

	/** Listens on port 80 of each domain's address, and on proxyPort when it is not 0. */
	public void start(int proxyPort) throws IOException {
		for (String code : domains.keySet())
			listen(new InetSocketAddress(address(code), 80));
		if (proxyPort != 0)
			listen(new InetSocketAddress("127.0.0.1", proxyPort));
		System.out.println("Authentication server stand-in started for " + domains.keySet());
	}

	public void stop() {
		for (HttpServer s : servers)
			s.stop(0);
	}

	private void listen(InetSocketAddress addr) throws IOException {
		HttpServer s = HttpServer.create(addr, 0);
		s.createContext("/", this::handle);
		s.start();
		servers.add(s);
	}

	private static String address(String code) {
		return Integer.parseInt(code.substring(0, 3)) + "." + Integer.parseInt(code.substring(3, 6)) + "."
				+ Integer.parseInt(code.substring(6, 9)) + "." + Integer.parseInt(code.substring(9, 12));
	}

	/** The server code a host name names: "127000000001.suffix" or "127.0.0.1". */
	private static String serverCode(String host) {
		host = host.replaceFirst(":\\d+$", "");
		if (host.matches("\\d{12}(\\..*)?"))
			return host.substring(0, 12);
		String[] ip = host.split("\\.");
		if (ip.length != 4)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String octet : ip)
			sb.append(String.format("%03d", Integer.parseInt(octet)));
		return sb.toString();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (ex.getLocalAddress().getPort() != 80)
				proxiedRequests.incrementAndGet();
			Domain domain = domains.get(serverCode(ex.getRequestHeaders().getFirst("Host")));
			String path = ex.getRequestURI().getPath();
			if (domain == null) {
				send(ex, 404, "Unknown domain");
			} else if (!path.startsWith("/wikid/")) {
				if (domain.registeredURL != null && path.equals(new java.net.URI(domain.registeredURL).getPath()))
					send(ex, 200, "<html><body>Welcome to " + domain.name + "</body></html>");
				else
					send(ex, 404, "Not found");
			} else {
				Map<String, String> query = new HashMap<String, String>();
				String raw = ex.getRequestURI().getRawQuery();
				for (String pair : (raw == null ? "" : raw).split("&"))
					query.put(pair.replaceFirst("=.*", ""), pair.replaceFirst("^[^=]*=?", ""));
				if (!wCrypt.CRYPTO_QUERY_STRING_SEGMENT.equals("crypto=" + query.get("crypto"))) {
					send(ex, 400, "Unknown cipher");
					return;
				}
				String header = ex.getRequestHeaders().getFirst("Payload");
				byte[] payload = (header != null) ? Base64.getMimeDecoder().decode(header.replace('@', '\n'))
						: ex.getRequestBody().readAllBytes();
				String servlet = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('.')) + 1);
				byte[] reply = process(domain, servlet, query.get("action"), payload);
				if (reply == null) {
					send(ex, 404, "Unknown call");
				} else if (header != null) {
					String enc = Base64.getMimeEncoder().encodeToString(reply).replace("\r", "").replace('\n', '@');
					ex.getResponseHeaders().set("Payload", enc);
					ex.getResponseHeaders().set("DomainCode", domain.code);
					ex.sendResponseHeaders(200, -1);
				} else {
					ex.sendResponseHeaders(200, reply.length);
					ex.getResponseBody().write(reply);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 400, "Bad request");
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
	}

	/**
	 * Carries out one call; the reply, under the token's key, or null for an unknown call.
	 */
	private synchronized byte[] process(Domain domain, String servlet, String action, byte[] payload)
			throws Exception {
		boolean plain = "config".equals(action) || "key".equals(action);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				plain ? payload : serverKeys.unpackagePayload(payload)));
		byte[] tokenKey = new byte[in.readInt()];
		in.readFully(tokenKey);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		if (servlet.startsWith("InitDevice") && "config".equals(action)) {
			out.writeByte(0);
			serverKeys.writePubKeyBytes(out);
			writeSettings(out, domain);
		} else if (servlet.equals("DomainData") && "key".equals(action)) {
			out.writeByte(0);
			serverKeys.writePubKeyBytes(out);
		} else if (servlet.startsWith("InitDevice") && "register".equals(action)) {
			register(out, domain, tokenKey, in.readUTF());
		} else if (servlet.startsWith("WikidCode") && "passcode".equals(action)) {
			String regCode = in.readUTF();
			String pin = in.readUTF();
			Device device = devices.get(regCode);
			if (device == null || !device.domainCode.equals(domain.code)) {
				fail(out, 2, "This device is not registered with " + domain.name + ".");
			} else if (!MessageDigest.isEqual(device.pinDigest, digest(regCode, pin))) {
				fail(out, 3, "Wrong PIN.");
			} else {
				String passcode = digits(6);
				log("Passcode for " + regCode + " (" + domain.name + "): " + passcode);
				out.writeByte(0);
				out.writeUTF(passcode);
				tokenKey = device.tokenKey;
			}
		} else if (servlet.startsWith("PreRegister") && ("lookup".equals(action) || "register".equals(action))) {
			String preRegCode = in.readUTF();
			if (!domain.code.equals(preRegCodes.get(preRegCode))) {
				fail(out, 4, "Unknown pre-registration code.");
			} else if (servlet.equals("PreRegisterLookup")) {
				out.writeByte(0);
				writeSettings(out, domain);
			} else if (register(out, domain, tokenKey, in.readUTF())) {
				preRegCodes.remove(preRegCode);
			}
		} else {
			return null;
		}
		out.flush();
		return new wRSAKeysFactory(Constant.TOKEN_RSA_KEY_SIZE).create(tokenKey, null).packagePayload(bos.toByteArray());
	}

	private boolean register(DataOutputStream out, Domain domain, byte[] tokenKey, String pin) throws Exception {
		if (pin.length() < domain.minPin) {
			fail(out, 1, "The PIN must be at least " + domain.minPin + " digits long.");
			return false;
		}
		String regCode = digits(12);
		Device device = new Device();
		device.domainCode = domain.code;
		device.tokenKey = tokenKey;
		device.pinDigest = digest(regCode, pin);
		devices.put(regCode, device);
		log("Registration code for " + domain.name + ": " + regCode);
		out.writeByte(0);
		out.writeUTF(regCode);
		return true;
	}

	private static void writeSettings(DataOutputStream out, Domain domain) throws IOException {
		out.writeUTF(domain.name);
		out.writeInt(domain.minPin);
		out.writeInt(domain.pinLifetime);
		out.writeUTF(domain.registeredURL == null ? "" : domain.registeredURL);
	}

	private static void fail(DataOutputStream out, int status, String message) throws IOException {
		out.writeByte(status);
		out.writeUTF(message);
	}

	private static byte[] digest(String regCode, String pin) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest((regCode + ":" + pin).getBytes(StandardCharsets.UTF_8));
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(random.nextInt(10));
		return sb.toString();
	}

	private void log(String line) {
		issued.add(line.substring(line.lastIndexOf(' ') + 1));
		System.out.println(line);
	}
}
