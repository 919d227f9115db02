package com.bixolon.mpos.print;

import java.util.Arrays;

/**
 * Persian text to the Iran System code page, one byte a character, isolated/final letter forms
 * (no contextual shaping). ASCII passes through, Persian and Arabic-Indic digits map to
 * 0x80..0x89, vowel marks and zero-width joiners are dropped, anything else becomes '?'.
 * Each line is reversed for right-to-left printing.
 */
public class FarsiBuilder {
	/** Letters and signs, and below them their Iran System bytes. */
	private static final String UNICODE = "\u0621\u0622\u0623\u0624\u0625\u0626\u0627\u0628"
			+ "\u0629\u062A\u062B\u062C\u062D\u062E\u062F\u0630\u0631\u0632\u0633\u0634\u0635"
			+ "\u0636\u0637\u0638\u0639\u063A\u0640\u0641\u0642\u0643\u0644\u0645\u0646\u0647"
			+ "\u0648\u0649\u064A\u067E\u0686\u0698\u06A9\u06AF\u06CC\u060C\u061B\u061F\uFEFB"
			+ "\uFEFC\u00A0";
	private static final int[] IRAN = {
		0x8F, 0x8D, 0x90, 0xF8, 0x90, 0x8E, 0x90, 0x92,	// ء آ أ ؤ إ ئ ا ب
		0xF9, 0x96, 0x98, 0x9A, 0x9E, 0xA0, 0xA2, 0xA3, 0xA4, 0xA5, 0xA7, 0xA9, 0xAB,	// ة ت ث ج ح خ د ذ ر ز س ش ص
		0xAD, 0xAF, 0xE0, 0xE1, 0xE5, 0x8B, 0xE9, 0xEB, 0xED, 0xF1, 0xF4, 0xF6, 0xF9,	// ض ط ظ ع غ ـ ف ق ك ل م ن ه
		0xF8, 0xFD, 0xFD, 0x94, 0x9C, 0xA6, 0xED, 0xEF, 0xFD, 0x8A, 0x3B, 0x8C, 0xF2,	// و ى ي پ چ ژ ک گ ی ، ؛ ؟ لا
		0xF2, 0xFF	// لا (final), no-break space
	};

	/** @return the Iran System bytes of text, each line reversed; null gives an empty array */
	public static byte[] UnicodeToIran(String text) {
		if (text == null) {
			return new byte[0];
		}
		byte[] buf = new byte[text.length()];
		int n = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r' || c == '\n') {
				reverse(buf, start, n);
				buf[n++] = (byte) c;
				start = n;
			} else {
				int b = toIran(c);
				if (b >= 0) {
					buf[n++] = (byte) b;
				}
			}
		}
		reverse(buf, start, n);
		return Arrays.copyOf(buf, n);
	}

	/** The Iran System byte for c, '?' when it has none, -1 for marks that print nothing. */
	static int toIran(char c) {
		if (c < 0x80) {
			return c;
		}
		if (c >= '\u06F0' && c <= '\u06F9') {
			return 0x80 + c - '\u06F0';
		}
		if (c >= '\u0660' && c <= '\u0669') {
			return 0x80 + c - '\u0660';
		}
		if ((c >= '\u064B' && c <= '\u0652') || c == '\u0670' || (c >= '\u200C' && c <= '\u200F')) {
			return -1;
		}
		int i = UNICODE.indexOf(c);
		return i >= 0 ? IRAN[i] : '?';
	}

	private static void reverse(byte[] b, int from, int to) {
		for (int i = from, j = to - 1; i < j; i++, j--) {
			byte t = b[i];
			b[i] = b[j];
			b[j] = t;
		}
	}
}
