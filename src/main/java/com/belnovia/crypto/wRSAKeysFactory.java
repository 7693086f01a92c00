/*
 * Builds wRSAKeys in two ways: by generating a new RSA pair of the configured size, or by decoding
 * X.509 public key bytes and PKCS#8 private key bytes. It also reads the length-prefixed byte
 * blocks that wRSAKeys writes.
 */
package com.belnovia.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Makes wRSAKeys of the size given: fresh pairs, or pairs rebuilt from exported key bytes.
 */
public class wRSAKeysFactory extends wEncKeysFactory {
	private final int keySize;

	public wRSAKeysFactory(int keySize) {
		// The size is used only by generatePair; create accepts keys of whatever size their bytes
		// encode.
		this.keySize = keySize;
	}

	public wEncKeys generatePair() throws wCryptoException {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(keySize);
			KeyPair kp = kpg.generateKeyPair();
			return new wRSAKeys(kp.getPublic(), kp.getPrivate());
		} catch (Exception e) {
			throw new wCryptoException("Could not generate keys", e);
		}
	}

	public wEncKeys create(byte[] pubKey, byte[] privKey) throws wCryptoException {
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			// Null or empty private bytes give a public-only key, whose unpackagePayload throws.
			PrivateKey priv = (privKey == null || privKey.length == 0) ? null
					: kf.generatePrivate(new PKCS8EncodedKeySpec(privKey));
			return new wRSAKeys(kf.generatePublic(new X509EncodedKeySpec(pubKey)), priv);
		} catch (Exception e) {
			throw new wCryptoException("Could not read keys", e);
		}
	}

	public byte[] readPubKeyBytes(DataInputStream in) throws IOException {
		return readBytes(in);
	}

	public byte[] readPrivKeyBytes(DataInputStream in) throws IOException {
		return readBytes(in);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		// Reads an int length and then exactly that many bytes; readFully throws EOFException if
		// the stream ends first.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}
}
