/*
 * Formats bytes as upper-case hex for logs and messages, with or without spaces.
 */
package com.bixolon.mpos.utility;

public class Utility {
	/** Two hex digits per byte, no separators: 04 B8 gives "04B8". */
	public static String toHexStringNoSpace(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking gives 0 to 255, so every byte prints as exactly two digits; an empty array
			// gives "".
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/** Two hex digits per byte, separated by spaces: 04 B8 gives "04 B8". */
	public static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// A space goes before every byte except the first, so nothing trails the last.
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
