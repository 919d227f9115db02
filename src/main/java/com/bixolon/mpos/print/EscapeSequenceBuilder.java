/*
 * Prefixes encoded text with a code-table selection so the printer reads the following bytes in
 * that table. The caller must pass a charset and a table number that agree.
 */
package com.bixolon.mpos.print;

import java.nio.charset.Charset;

/** Builds printable text: ESC t n (character code table) followed by the encoded text. */
public class EscapeSequenceBuilder {

	/**
	 * @param text text to print; null gives only the ESC t command
	 * @param charset charset for the text; null uses the platform default
	 * @param codepage ESC t table number (low byte is sent)
	 */
	public static byte[] build(String text, Charset charset, int codepage) {
		byte[] body = text == null ? new byte[0] : text.getBytes(charset == null ? Charset.defaultCharset() : charset);
		byte[] out = new byte[3 + body.length];
		out[0] = 0x1B;
		out[1] = 0x74;
		// Only the low byte goes out, so 256 sends 0.
		out[2] = (byte) codepage;
		System.arraycopy(body, 0, out, 3, body.length);
		return out;
	}
}
