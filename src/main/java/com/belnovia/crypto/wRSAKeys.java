/*
 * Seals payloads for the owner of an RSA key pair, opens payloads sealed for it, and writes its
 * keys as length-prefixed blocks. packagePayload needs only the public key. unpackagePayload needs
 * the private key and reads back the layout that packagePayload writes.
 */
package com.belnovia.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA key pair (the private key may be missing for a peer's key). A payload is sealed with a fresh
 * AES key that is wrapped under the public key: [wrapped key length][wrapped key][IV][AES data].
 */
public class wRSAKeys extends wEncKeys {
	/**
	 * These transformations are part of the payload format, so both ends must use the same ones.
	 */
	private static final String RSA = "RSA/ECB/PKCS1Padding";
	private static final String AES = "AES/CBC/PKCS5Padding";

	private final PublicKey pubKey;
	private final PrivateKey privKey;

	public wRSAKeys(PublicKey pubKey, PrivateKey privKey) {
		this.pubKey = pubKey;
		this.privKey = privKey;
	}

	public byte[] packagePayload(byte[] input) throws wCryptoException {
		try {
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			// Each call makes a new 128-bit AES key, so no two payloads share a key. The IV is 16
			// bytes, the AES block size.
			kg.init(128);
			SecretKey key = kg.generateKey();
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);

			Cipher rsa = Cipher.getInstance(RSA);
			rsa.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] wrapped = rsa.doFinal(key.getEncoded());
			Cipher aes = Cipher.getInstance(AES);
			aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// The wrapped key is as long as the RSA modulus in bytes, for example 256 for a
			// 2048-bit key. Its length is written first so that the reader does not need to know
			// the key size.
			out.writeInt(wrapped.length);
			out.write(wrapped);
			out.write(iv);
			// CBC with PKCS5 padding rounds up to the next multiple of 16 bytes; for example, 20
			// bytes in give 32 bytes out.
			out.write(aes.doFinal(input));
			out.flush();
			return bos.toByteArray();
		} catch (Exception e) {
			throw new wCryptoException("Could not package payload", e);
		}
	}

	public byte[] unpackagePayload(byte[] enc) throws wCryptoException {
		if (privKey == null)
			throw new wCryptoException("No private key to unpackage with");
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(enc));
			byte[] wrapped = new byte[in.readInt()];
			in.readFully(wrapped);
			byte[] iv = new byte[16];
			in.readFully(iv);
			// On a ByteArrayInputStream, available() is exactly the number of bytes left, so
			// everything after the IV is read as ciphertext.
			byte[] data = new byte[in.available()];
			in.readFully(data);

			Cipher rsa = Cipher.getInstance(RSA);
			rsa.init(Cipher.DECRYPT_MODE, privKey);
			SecretKeySpec key = new SecretKeySpec(rsa.doFinal(wrapped), "AES");
			Cipher aes = Cipher.getInstance(AES);
			aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			return aes.doFinal(data);
		} catch (Exception e) {
			throw new wCryptoException("Could not unpackage payload", e);
		}
	}

	public byte[] exportPubKey() {
		return pubKey.getEncoded();
	}

	public byte[] exportPrivKey() {
		// A missing private key is written as zero bytes. wRSAKeysFactory.create turns empty bytes
		// back into null, so a public-only key survives being saved and read.
		return privKey == null ? new byte[0] : privKey.getEncoded();
	}

	public void writePrivKeyBytes(DataOutputStream out) throws IOException {
		writeBytes(out, exportPrivKey());
	}

	public void writePubKeyBytes(DataOutputStream out) throws IOException {
		writeBytes(out, exportPubKey());
	}

	/**
	 * Writes a 4-byte big-endian length followed by the bytes, the format that
	 * wRSAKeysFactory.readBytes reads.
	 */
	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b.length);
		out.write(b);
	}
}
