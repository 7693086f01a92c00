/*
 * Checks a keystore passphrase from the shell: main reads a line from standard input with terminal
 * echo off, then the constructor tries to open the PKCS12 keystore with it, and the process exits
 * 0 if loading succeeds or 1 on any exception.
 */
package com.belnovia.cert;

import com.belnovia.util.Config;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class checkPassphrase {
	String parms[] = null;
	KeyStore caKeystore = null;
	X509Certificate CA = null;
	PublicKey CAKey = null;
	KeyStore intKeystore = null;
	X509Certificate Int = null;
	PublicKey intKey = null;
	KeyPair iKeys = null;
	Config config = new Config();

	public checkPassphrase(String pp) throws Exception {
		// Registers Bouncy Castle so the "BC" provider lookup on the next line resolves.
		Security.addProvider(new BouncyCastleProvider());
		intKeystore = KeyStore.getInstance("PKCS12", "BC");
		// BASEPATH is joined with no separator, so it must end in one; a wrong passphrase makes
		// load throw.
		intKeystore.load(new FileInputStream(config.getValue("BASEPATH")
				+ "private/intCAKeys.p12"), pp.toCharArray());
	}

	public static void echo(boolean on) {
		try {
			// Runs stty through a shell on /dev/tty; errors are swallowed, so echo may stay off.
			String[] cmd = { "/bin/sh", "-c", "/bin/stty " + (on ? "echo" : "-echo") + " < /dev/tty" };
			Process process = Runtime.getRuntime().exec(cmd);
			process.waitFor();
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
	}

	public static void main(String[] args) {
		boolean good = false;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					System.in));
			echo(false);
			// At end of input pp is null, so the next calls throw and the exit code is 1.
			String pp = br.readLine();
			echo(true);
			System.setProperty("javax.net.ssl.keyStorePassword", pp);
			new checkPassphrase(pp);
			good = true;
		} catch (Exception ex) {
			good = false;
		}
		System.exit(good ? 0 : 1);

	}

}
