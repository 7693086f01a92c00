package com.belnovia.client;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the proxy's login request with the user and password given.
 */
public class ProxyAuthenticator extends Authenticator {
	private final String user;
	private final String password;

	public ProxyAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password.toCharArray());
	}
}
