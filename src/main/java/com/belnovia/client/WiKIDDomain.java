package com.belnovia.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A domain of an authentication server as the token knows it: its settings, the server's public
 * key and this token's registration code there. Combo boxes show its name.
 */
public class WiKIDDomain implements Comparable<WiKIDDomain> {
	private String name;
	private String serverCode;
	private int minPIN;
	private int PINLifetime;
	private String registeredURL;
	private byte[] serverKey;
	private String regCode;

	WiKIDDomain(String serverCode, byte[] serverKey) {
		this.serverCode = serverCode;
		this.serverKey = serverKey;
	}

	/**
	 * Reads the settings fields in the order the server and the token file hold them.
	 */
	void readSettings(DataInputStream in) throws IOException {
		name = in.readUTF();
		minPIN = in.readInt();
		PINLifetime = in.readInt();
		registeredURL = in.readUTF();
		if (registeredURL.length() == 0)
			registeredURL = null;
	}

	static WiKIDDomain read(DataInputStream in) throws IOException {
		String code = in.readUTF();
		byte[] key = new byte[in.readInt()];
		in.readFully(key);
		WiKIDDomain d = new WiKIDDomain(code, key);
		d.regCode = in.readUTF();
		d.readSettings(in);
		return d;
	}

	void write(DataOutputStream out) throws IOException {
		out.writeUTF(serverCode);
		out.writeInt(serverKey.length);
		out.write(serverKey);
		out.writeUTF(regCode);
		out.writeUTF(name);
		out.writeInt(minPIN);
		out.writeInt(PINLifetime);
		out.writeUTF(registeredURL == null ? "" : registeredURL);
	}

	public String getName() {
		return name;
	}

	public String getServerCode() {
		return serverCode;
	}

	public int getMinPIN() {
		return minPIN;
	}

	/** Seconds that a passcode of this domain lives. */
	public int getPINLifetime() {
		return PINLifetime;
	}

	public String getRegisteredURL() {
		return registeredURL;
	}

	byte[] getServerKey() {
		return serverKey;
	}

	String getRegCode() {
		return regCode;
	}

	void setRegCode(String regCode) {
		this.regCode = regCode;
	}

	public int compareTo(WiKIDDomain o) {
		return name.compareToIgnoreCase(o.name);
	}

	public String toString() {
		return name;
	}
}
