/*
 * Declares the key operations concrete subclasses must supply: packaging a payload and unpackaging
 * it again, and exporting the public and private key bytes either as arrays or to a
 * DataOutputStream.
 */
package com.belnovia.crypto;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class wEncKeys {
	public abstract byte[] unpackagePayload(byte[] enc)
			throws wCryptoException;
	public abstract byte[] packagePayload(byte[] input)
			throws wCryptoException;
	public abstract byte[] exportPubKey();
	public abstract byte[] exportPrivKey();
	public abstract void writePrivKeyBytes(DataOutputStream out) throws IOException;
	public abstract void writePubKeyBytes(DataOutputStream out) throws IOException;
}
