/*
 * Checked exception describing why a packet failed its checks.
 */
package com.ralverio.kipdecades;

public class PacketException extends Exception {

	private static final long serialVersionUID = -8428991981200772523L;

	public PacketException(String string) {
		super(string);
	}
}
