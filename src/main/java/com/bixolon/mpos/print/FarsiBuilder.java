/*
 * UnicodeToIran works in three passes. map picks each character's byte in reading order, using
 * JOINING and JOINED for letters that connect to the next and toIran for everything else. reverse
 * flips each line and restores its digit runs, and bytes drops the -1 marks. The lookup strings
 * and int arrays are parallel: a char's index in UNICODE or JOINING selects the byte at the same
 * index, so an entry added to one must be added to the other at the same place.
 */
package com.bixolon.mpos.print;

import java.io.ByteArrayOutputStream;

/**
 * Persian text to the Iran System code page, one byte a character. A letter that joins the next
 * letter takes its joining (initial/medial) form where the code page has one, any other letter its
 * final/isolated form. ASCII passes through, Persian and Arabic-Indic digits map to 0x80..0x89,
 * vowel marks and zero-width joiners are dropped, anything else becomes '?'. Each line is reversed
 * for right-to-left printing; the digit runs in it keep their reading order.
 */
public class FarsiBuilder {
	/** Letters and signs, and below them their Iran System bytes. */
	private static final String UNICODE = "\u0621\u0622\u0623\u0624\u0625\u0626\u0627\u0628"
			+ "\u0629\u062A\u062B\u062C\u062D\u062E\u062F\u0630\u0631\u0632\u0633\u0634\u0635"
			+ "\u0636\u0637\u0638\u0639\u063A\u0640\u0641\u0642\u0643\u0644\u0645\u0646\u0647"
			+ "\u0648\u0649\u064A\u067E\u0686\u0698\u06A9\u06AF\u06CC\u060C\u061B\u061F\uFEFB"
			+ "\uFEFC\u00A0";
	/**
	 * Must have exactly one entry per character of UNICODE.
	 */
	private static final int[] IRAN = {
		0x8F, 0x8D, 0x90, 0xF8, 0x90, 0x8E, 0x90, 0x92,	// ء آ أ ؤ إ ئ ا ب
		0xF9, 0x96, 0x98, 0x9A, 0x9E, 0xA0, 0xA2, 0xA3, 0xA4, 0xA5, 0xA7, 0xA9, 0xAB,	// ة ت ث ج ح خ د ذ ر ز س ش ص
		0xAD, 0xAF, 0xE0, 0xE1, 0xE5, 0x8B, 0xE9, 0xEB, 0xED, 0xF1, 0xF4, 0xF6, 0xF9,	// ض ط ظ ع غ ـ ف ق ك ل م ن ه
		0xF8, 0xFD, 0xFD, 0x94, 0x9C, 0xA6, 0xED, 0xEF, 0xFD, 0x8A, 0x3B, 0x8C, 0xF2,	// و ى ي پ چ ژ ک گ ی ، ؛ ؟ لا
		0xF2, 0xFF	// لا (final), no-break space
	};
	/** Letters with a joining form, and below them that form's byte. */
	private static final String JOINING = "\u0628\u067E\u062A\u062B\u062C\u0686\u062D\u062E\u0633"
			+ "\u0634\u0635\u0636\u0639\u063A\u0641\u0642\u06A9\u0643\u06AF\u0644\u0645\u0646\u0647"
			+ "\u06CC\u064A\u0649";
	/**
	 * One entry per character of JOINING; indexOf takes the first match.
	 */
	private static final int[] JOINED = {
		0x93, 0x95, 0x97, 0x99, 0x9B, 0x9D, 0x9F, 0xA1, 0xA8,	// ب پ ت ث ج چ ح خ س
		0xAA, 0xAC, 0xAE, 0xE4, 0xE8, 0xEA, 0xEC, 0xEE, 0xEE, 0xF0, 0xF3, 0xF5, 0xF7, 0xFB,	// ش ص ض ع غ ف ق ک ك گ ل م ن ه
		0xFE, 0xFE, 0xFE	// ی ي ى
	};
	/** Letters that join the previous letter: those of JOINING, ئ ط ظ ـ, and the right-joining ones. */
	private static final String JOINS_PREVIOUS = JOINING + "\u0626\u0637\u0638\u0640\u0627\u0622\u0623"
			+ "\u0625\u0624\u0629\u062F\u0630\u0631\u0632\u0698\u0648";

	/** @return the Iran System bytes of text, each line reversed; null gives an empty array */
	public static byte[] UnicodeToIran(String text) {
		if (text == null) {
			return new byte[0];
		}
		int[] b = map(text);
		int start = 0;
		// Going up to b.length inclusive handles the last line, which has no line end. Each CR or
		// LF stays in place and only splits lines, so "\r\n" leaves an empty line between the two.
		for (int i = 0; i <= b.length; i++) {
			if (i == b.length || b[i] == '\r' || b[i] == '\n') {
				// Reverses [start, i), leaving the line break itself where it is.
				reverse(b, start, i);
				start = i + 1;
			}
		}
		return bytes(b);
	}

	/**
	 * The Iran System values of text in reading order, one a character, a letter that joins the
	 * next in its joining form; -1 for a dropped mark.
	 */
	static int[] map(String text) {
		int[] b = new int[text.length()];
		for (int i = 0; i < b.length; i++) {
			int j = JOINING.indexOf(text.charAt(i));
			// Only the next character is checked, so a letter before a space or at the end of the
			// text takes its final form.
			if (j >= 0 && i + 1 < b.length && JOINS_PREVIOUS.indexOf(text.charAt(i + 1)) >= 0) {
				b[i] = JOINED[j];
			} else {
				b[i] = toIran(text.charAt(i));
			}
		}
		return b;
	}

	/** Reverses b[from, to) for right-to-left printing, then puts each digit run in it back in reading order. */
	static void reverse(int[] b, int from, int to) {
		// Flipping the whole line reverses digit runs too, so they are found and flipped back:
		// letters A B then digits 1 2 become 2 1 B A, then 1 2 B A.
		flip(b, from, to);
		for (int i = from; i < to; i++) {
			int end = i;
			// end stops at the first non-digit, so where no run starts, end equals i and the flip
			// below does nothing.
			while (end < to && isDigit(b[end])) {
				end++;
			}
			flip(b, i, end);
			// i jumps to the end of the run, and the loop's i++ then steps past the non-digit that
			// stopped it.
			i = end;
		}
	}

	/** A digit's value: ASCII 0x30..0x39, Persian and Arabic-Indic 0x80..0x89 (no other character maps there). */
	static boolean isDigit(int b) {
		return (b >= 0x30 && b <= 0x39) || (b >= 0x80 && b <= 0x89);
	}

	/** The values of b that are not -1, as bytes. */
	static byte[] bytes(int[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
		for (int v : b) {
			// Entries of -1 from dropped marks are skipped, so the output can be shorter than the
			// text.
			if (v >= 0) {
				out.write(v);
			}
		}
		return out.toByteArray();
	}

	/** The Iran System byte for c, '?' when it has none, -1 for marks that print nothing. */
	static int toIran(char c) {
		// ASCII passes as is, including CR and LF, which is what lets UnicodeToIran find line
		// ends.
		if (c < 0x80) {
			return c;
		}
		if (c >= '\u06F0' && c <= '\u06F9') {
			// Persian digit five, U+06F5, gives 0x80 + 5 = 0x85.
			return 0x80 + c - '\u06F0';
		}
		if (c >= '\u0660' && c <= '\u0669') {
			return 0x80 + c - '\u0660';
		}
		if ((c >= '\u064B' && c <= '\u0652') || c == '\u0670' || (c >= '\u200C' && c <= '\u200F')) {
			return -1;
		}
		int i = UNICODE.indexOf(c);
		// Characters in neither table, such as accented Latin letters, become '?'.
		return i >= 0 ? IRAN[i] : '?';
	}

	private static void flip(int[] b, int from, int to) {
		// Swaps inward from both ends; to is exclusive, so flip(b, i, i) changes nothing.
		for (int i = from, j = to - 1; i < j; i++, j--) {
			int t = b[i];
			b[i] = b[j];
			b[j] = t;
		}
	}
}
