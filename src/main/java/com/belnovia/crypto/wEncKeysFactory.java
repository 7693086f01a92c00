/*
 * Abstract factory whose subclasses produce wEncKeys objects, either freshly generated or built
 * from public and private key bytes read from a DataInputStream.
 */
package com.belnovia.crypto;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class wEncKeysFactory {
	public abstract wEncKeys generatePair() throws wCryptoException;
	public abstract wEncKeys create(byte[] pubKey, byte[] privKey) throws wCryptoException;
	public abstract byte[] readPubKeyBytes(DataInputStream in) throws IOException;
	public abstract byte[] readPrivKeyBytes(DataInputStream in) throws IOException;
}
