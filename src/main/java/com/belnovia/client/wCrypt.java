package com.belnovia.client;

/**
 * Names the payload cipher to the server.
 */
public class wCrypt {
	/** Query parameter appended to every server call: RSA-wrapped AES payloads. */
	public static final String CRYPTO_QUERY_STRING_SEGMENT = "crypto=RSA-AES";
}
