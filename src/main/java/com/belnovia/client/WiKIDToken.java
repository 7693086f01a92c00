package com.belnovia.client;

import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.crypto.wRSAKeysFactory;
import com.belnovia.jw.Constant;
import com.belnovia.jw.JW;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * The token: its configuration, the file it lives in, and the calls to the domains' servers.
 * Requests go to the server under its public key (the first ones, before the token has it, carry
 * only the token's public key); replies come back under the token's key and start with a status
 * byte, 0 for success, else followed by the server's message.
 */
public class WiKIDToken {
	private static final wEncKeysFactory tokenKeys = new wRSAKeysFactory(Constant.TOKEN_RSA_KEY_SIZE);
	private static final wEncKeysFactory serverKeys = new wRSAKeysFactory(Constant.SERVER_RSA_KEY_SIZE);

	/** The server's last message. */
	public String message;

	private final TokenConfiguration config;
	private final String path;
	private final char[] passphrase;

	private WiKIDToken(TokenConfiguration config, String path, char[] passphrase) {
		this.config = config;
		this.path = path;
		this.passphrase = passphrase;
	}

	/**
	 * Opens the token file at path with the passphrase, or makes a new token when there is no
	 * file. Returns null when the file does not open.
	 */
	public static WiKIDToken getToken(char[] passphrase, String path) {
		try {
			TokenConfiguration tc = new File(path).exists()
					? TokenConfiguration.load(path, passphrase, tokenKeys)
					: new TokenConfiguration(tokenKeys.generatePair());
			return new WiKIDToken(tc, path, passphrase);
		} catch (Exception e) {
			if (JW.DEBUG)
				e.printStackTrace();
			return null;
		}
	}

	public TokenConfiguration getTokenConfig() {
		return config;
	}

	public void save() {
		try {
			config.save(path, passphrase);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The settings of the domain that servercode names, or null when its server refuses.
	 */
	public WiKIDDomain getDomainConfig(String servercode) throws WikidException {
		wCommsBase comms = comms();
		DataInputStream in = send(comms, servercode, comms.getBaseInitUrl() + "?action=config", plainRequest());
		try {
			if (status(in) != 0)
				return null;
			WiKIDDomain domain = new WiKIDDomain(servercode, serverKeys.readPubKeyBytes(in));
			domain.readSettings(in);
			return domain;
		} catch (IOException e) {
			throw invalidResponse();
		}
	}

	/**
	 * Registers this token with the domain under the PIN. Returns the registration code, the
	 * domain then being added and saved, or null when the server refuses.
	 */
	public String setDomainPIN(WiKIDDomain domain, char[] pin) throws WikidException {
		wCommsBase comms = comms();
		DataInputStream in = send(comms, domain.getServerCode(), comms.getBaseInitUrl() + "?action=register",
				sealedRequest(domain.getServerKey(), new String(pin)));
		return register(domain, in) == 0 ? domain.getRegCode() : null;
	}

	/**
	 * A passcode from the domain's server, or "failed" when it refuses the PIN.
	 */
	public String getPasscode(WiKIDDomain domain, char[] pin) throws WikidException {
		wCommsBase comms = comms();
		DataInputStream in = send(comms, domain.getServerCode(), comms.getBasePasscodeUrl() + "?action=passcode",
				sealedRequest(domain.getServerKey(), domain.getRegCode(), new String(pin)));
		try {
			return status(in) == 0 ? in.readUTF() : "failed";
		} catch (IOException e) {
			throw invalidResponse();
		}
	}

	/**
	 * The public key of the server that servercode names, for pre-registration.
	 */
	public byte[] getServerKey(String servercode) throws WikidException {
		wCommsProxy comms = new wCommsProxy();
		DataInputStream in = send(comms, servercode, comms.getBaseDomainDataURL() + "?action=key", plainRequest());
		try {
			if (status(in) != 0)
				throw new WikidException(message);
			return serverKeys.readPubKeyBytes(in);
		} catch (IOException e) {
			throw invalidResponse();
		}
	}

	/**
	 * The settings of the domain that the pre-registration code belongs to, or null when the
	 * server does not know the code.
	 */
	public WiKIDDomain getPreRegDomainConfig(String servercode, String preRegCode, byte[] serverKey)
			throws WikidException {
		wCommsProxy comms = new wCommsProxy();
		DataInputStream in = send(comms, servercode, comms.getBasePreRegLUUrl() + "?action=lookup",
				sealedRequest(serverKey, preRegCode));
		try {
			if (status(in) != 0)
				return null;
			WiKIDDomain domain = new WiKIDDomain(servercode, serverKey);
			domain.readSettings(in);
			return domain;
		} catch (IOException e) {
			throw invalidResponse();
		}
	}

	/**
	 * Registers this token by pre-registration code. Returns 0 on success, the domain then being
	 * added and saved; else the server's code, with message set.
	 */
	public int preRegister(WiKIDDomain domain, String preRegCode, char[] pin) throws WikidException {
		wCommsProxy comms = new wCommsProxy();
		return register(domain, send(comms, domain.getServerCode(), comms.getBasePreRegUrl() + "?action=register",
				sealedRequest(domain.getServerKey(), preRegCode, new String(pin))));
	}

	private int register(WiKIDDomain domain, DataInputStream in) throws WikidException {
		try {
			int status = status(in);
			if (status == 0) {
				domain.setRegCode(in.readUTF());
				config.addDomain(domain);
				save();
			}
			return status;
		} catch (IOException e) {
			throw invalidResponse();
		}
	}

	/** wComms while the token's proxy is off, wCommsProxy while it is on. */
	private wCommsBase comms() {
		return config.isProxyEnabled() ? new wCommsProxy() : new wComms();
	}

	private DataInputStream send(wCommsBase comms, String servercode, String script, byte[] payload)
			throws WikidException {
		byte[] reply = comms.lconnect(servercode, script, payload, wCommsProxy.getProxy(config));
		if (reply == null)
			throw invalidResponse();
		try {
			return new DataInputStream(new ByteArrayInputStream(config.getKeys().unpackagePayload(reply)));
		} catch (Exception e) {
			throw invalidResponse();
		}
	}

	private int status(DataInputStream in) throws IOException {
		int status = in.readByte();
		message = (status == 0) ? null : in.readUTF();
		return status;
	}

	private byte[] plainRequest() throws WikidException {
		return sealedRequest(null);
	}

	/**
	 * The token's public key and the fields given, under serverKey (left plain when it is null).
	 */
	private byte[] sealedRequest(byte[] serverKey, String... fields) throws WikidException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			config.getKeys().writePubKeyBytes(out);
			for (String f : fields)
				out.writeUTF(f);
			out.flush();
			if (serverKey == null)
				return bos.toByteArray();
			return serverKeys.create(serverKey, null).packagePayload(bos.toByteArray());
		} catch (Exception e) {
			throw new WikidException("Could not prepare the request: " + e.getMessage());
		}
	}

	private static WikidException invalidResponse() {
		return new WikidException("Invalid Server Response");
	}
}
