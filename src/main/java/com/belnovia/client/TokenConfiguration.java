/*
 * Holds the token's key pair, its list of domains, the jump-to-PIN domain and the proxy settings,
 * and stores them all as one encrypted file. save writes every field in a fixed order into memory,
 * encrypts the bytes with AESEncrypt and writes them to the file. load decrypts with AESDecrypt
 * and reads the fields back in that same order, so the two methods must always change together.
 * The file key comes from the passphrase through PBKDF2 and a random salt, and AES-GCM makes a
 * wrong passphrase or an altered file throw. getDomains hands out the live list, so callers and
 * save share it.
 */
package com.belnovia.client;

import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Content of the token file: the token's key pair, its domains, the jump-to-PIN domain and the
 * proxy settings. The file is written encrypted under the token passphrase.
 */
public class TokenConfiguration {
	/**
	 * These lengths fix the file layout: bytes 0 to 15 are the salt, 16 to 27 the IV, and the GCM
	 * output starts at 28. Files already written with other values can no longer be read.
	 */
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	/**
	 * The iteration count is part of the key derivation, so a file opens only under the count it
	 * was saved with.
	 */
	private static final int ITERATIONS = 20000;

	private wEncKeys keys;
	private List<WiKIDDomain> domains = new ArrayList<WiKIDDomain>();
	/**
	 * The empty string means that no jump-to-PIN domain is set; deleteDomain resets it to this
	 * value.
	 */
	private String jumpToPinDomain = "";
	private boolean proxyEnabled = false;
	/**
	 * null means that no type is set; it is stored as an empty string and read back as null.
	 */
	private Proxy.Type proxyType = null;
	private String proxyHost = "";
	private String proxyPort = "";
	private boolean proxyCredsEnabled = false;
	private String proxyUser = "";
	private String proxyPass = "";

	TokenConfiguration(wEncKeys keys) {
		this.keys = keys;
	}

	/**
	 * Reads a token file; throws when the passphrase does not open it.
	 */
	static TokenConfiguration load(String path, char[] passphrase,
			wEncKeysFactory factory) throws Exception {
		// The file is decrypted before anything is parsed, so a wrong passphrase fails here
		// through the GCM tag check.
		byte[] plain = AESDecrypt(Files.readAllBytes(Paths.get(path)), passphrase);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
		// The public key bytes come first and the private key bytes second, the order in which
		// save writes them.
		TokenConfiguration tc = new TokenConfiguration(factory.create(
				factory.readPubKeyBytes(in), factory.readPrivKeyBytes(in)));
		tc.jumpToPinDomain = in.readUTF();
		tc.proxyEnabled = in.readBoolean();
		String type = in.readUTF();
		// An empty string gives null. Any other string must name a Proxy.Type constant, such as
		// "HTTP" or "SOCKS", or valueOf throws IllegalArgumentException.
		tc.proxyType = type.length() == 0 ? null : Proxy.Type.valueOf(type);
		tc.proxyHost = in.readUTF();
		tc.proxyPort = in.readUTF();
		tc.proxyCredsEnabled = in.readBoolean();
		tc.proxyUser = in.readUTF();
		tc.proxyPass = in.readUTF();
		// A count comes first, then that many domain records; a count of zero or less reads none.
		for (int n = in.readInt(); n > 0; n--)
			tc.domains.add(WiKIDDomain.read(in));
		return tc;
	}

	/**
	 * Writes the configuration to path, encrypted under the passphrase.
	 */
	public void save(String path, char[] passphrase) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		keys.writePubKeyBytes(out);
		keys.writePrivKeyBytes(out);
		// writeUTF throws on null, so a null jump-to-PIN domain is written as empty.
		out.writeUTF(jumpToPinDomain == null ? "" : jumpToPinDomain);
		out.writeBoolean(proxyEnabled);
		// name() gives the exact constant name that Proxy.Type.valueOf needs when load reads it
		// back.
		out.writeUTF(proxyType == null ? "" : proxyType.name());
		out.writeUTF(proxyHost);
		out.writeUTF(proxyPort);
		out.writeBoolean(proxyCredsEnabled);
		out.writeUTF(proxyUser);
		out.writeUTF(proxyPass);
		// The count goes before the records so that load knows how many records to read.
		out.writeInt(domains.size());
		for (WiKIDDomain d : domains)
			d.write(out);
		out.flush();

		// The finally block closes the file even when encryption or the write throws.
		FileOutputStream fos = new FileOutputStream(path);
		try {
			fos.write(AESEncrypt(bos.toByteArray(), passphrase));
		} finally {
			fos.close();
		}
	}

	/**
	 * Encrypts data under a key derived from the passphrase: [salt][IV][AES-GCM data].
	 */
	public static byte[] AESEncrypt(byte[] data, char[] key) throws IOException {
		try {
			// A fresh salt and IV on each call mean that two saves of the same content produce
			// different bytes. GCM must never reuse an IV under the same key.
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			SecureRandom sr = new SecureRandom();
			sr.nextBytes(salt);
			sr.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			// The second argument, 128, is the GCM tag length in bits; AESDecrypt uses the same
			// value.
			c.init(Cipher.ENCRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(128, iv));
			byte[] enc = c.doFinal(data);
			// copyOf makes an array sized for the whole output with the salt at its start. For
			// example, 100 plain bytes become 116 bytes of GCM output, the tag included, so the
			// result is 16 + 12 + 116 = 144 bytes.
			byte[] result = Arrays.copyOf(salt, SALT_LENGTH + IV_LENGTH + enc.length);
			System.arraycopy(iv, 0, result, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(enc, 0, result, SALT_LENGTH + IV_LENGTH, enc.length);
			return result;
		} catch (GeneralSecurityException e) {
			// Security errors are turned into IOException, keeping only their message.
			throw new IOException("Could not encrypt: " + e.getMessage());
		}
	}

	/**
	 * Reverses AESEncrypt: it takes the salt from bytes 0 to 15 and the IV from 16 to 27. A wrong
	 * passphrase or changed bytes make doFinal throw AEADBadTagException.
	 */
	public static byte[] AESDecrypt(byte[] data, char[] key) throws GeneralSecurityException {
		byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(128,
				data, SALT_LENGTH, IV_LENGTH));
		// The GCM input is everything after byte 27. For example, a 144-byte file gives 116 bytes
		// in and 100 plain bytes out.
		return c.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
	}

	/**
	 * PBKDF2 with HMAC-SHA256 turns the passphrase and salt into a 128-bit AES key. The same
	 * passphrase and salt always give the same key, so the salt stored in the file is enough to
	 * rebuild it.
	 */
	private static SecretKeySpec deriveKey(char[] key, byte[] salt) throws GeneralSecurityException {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] k = f.generateSecret(new PBEKeySpec(key, salt, ITERATIONS, 128)).getEncoded();
		return new SecretKeySpec(k, "AES");
	}

	wEncKeys getKeys() {
		return keys;
	}

	/** The list itself: callers sort it in place. */
	public List<WiKIDDomain> getDomains() {
		// Whatever a caller adds, removes or reorders in this list is what the next save writes.
		return domains;
	}

	/**
	 * No duplicate check is made; getDomainByCode returns only the first domain with a given
	 * server code.
	 */
	void addDomain(WiKIDDomain domain) {
		domains.add(domain);
	}

	/**
	 * Searches the list in order and returns the first domain whose server code equals the
	 * argument, or null when none does.
	 */
	public WiKIDDomain getDomainByCode(String serverCode) {
		for (WiKIDDomain d : domains)
			if (d.getServerCode().equals(serverCode))
				return d;
		return null;
	}

	public void deleteDomain(WiKIDDomain domain) {
		// WiKIDDomain does not override equals, so only this same object is removed.
		domains.remove(domain);
		// Clears the jump-to-PIN setting when it names the removed domain's server code, so that
		// it does not point at a domain that is gone.
		if (domain != null && domain.getServerCode().equals(jumpToPinDomain))
			jumpToPinDomain = "";
	}

	public String getJumpToPinDomain() {
		return jumpToPinDomain;
	}

	public void setJumpToPinDomain(String jumpToPinDomain) {
		this.jumpToPinDomain = jumpToPinDomain;
	}

	public boolean isProxyEnabled() {
		return proxyEnabled;
	}

	public void setProxyEnabled(boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
	}

	public Proxy.Type getProxyType() {
		return proxyType;
	}

	public void setProxyType(Proxy.Type proxyType) {
		this.proxyType = proxyType;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public boolean isProxyCredsEnabled() {
		return proxyCredsEnabled;
	}

	public void setProxyCredsEnabled(boolean proxyCredsEnabled) {
		this.proxyCredsEnabled = proxyCredsEnabled;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPass() {
		return proxyPass;
	}

	public void setProxyPass(String proxyPass) {
		this.proxyPass = proxyPass;
	}

	/**
	 * Settings and domains for the trace file; no keys, PINs or passwords.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("===== Token Configuration =====\n");
		sb.append("jumpToPinDomain = ").append(jumpToPinDomain).append('\n');
		sb.append("proxyEnabled = ").append(proxyEnabled).append('\n');
		sb.append("proxyType = ").append(proxyType).append('\n');
		sb.append("proxyHost = ").append(proxyHost).append('\n');
		sb.append("proxyPort = ").append(proxyPort).append('\n');
		sb.append("proxyCredsEnabled = ").append(proxyCredsEnabled).append('\n');
		sb.append("proxyUser = ").append(proxyUser).append('\n');
		// Each domain gets one line. The registered URL shows as null when the domain has none,
		// because readSettings turns an empty URL into null.
		for (Iterator<WiKIDDomain> i = domains.iterator(); i.hasNext();) {
			WiKIDDomain d = i.next();
			sb.append("domain ").append(d.getServerCode()).append(" = ").append(d.getName())
					.append(", minPIN ").append(d.getMinPIN()).append(", PIN lifetime ")
					.append(d.getPINLifetime()).append(", registered URL ")
					.append(d.getRegisteredURL()).append('\n');
		}
		return sb.toString();
	}
}
