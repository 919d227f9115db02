/*
 * Converts text to Iran System bytes in three steps: FarsiBuilder.map gives one code per char,
 * each Persian run found by scanning the chars is reversed inside that code array, and
 * FarsiBuilder.bytes packs the codes. Since runs are reversed in place, every non-Persian stretch
 * keeps its position.
 */
package com.bixolon.mpos.print;

/**
 * Persian text to the Iran System code page for left-to-right lines: Latin and digit runs keep
 * their reading order, and each Persian run (from a Persian letter to the last Persian letter
 * after it with only Persian letters, digits, spaces and punctuation between) is reversed in
 * place, the digit runs in it keeping their reading order. Characters map as in FarsiBuilder,
 * joining forms included.
 */
public class FarsiBuilderforEng {

	/** @return the Iran System bytes of text; null gives an empty array */
	public static byte[] UnicodeToIranforEng(String text) {
		if (text == null) {
			return new byte[0];
		}
		char[] c = text.toCharArray();
		int[] b = FarsiBuilder.map(text);
		for (int i = 0; i < c.length; i++) {
			if (!isPersian(c[i])) {
				continue;
			}
			int end = i;
			// end moves only on a Persian letter, so neutrals and digits after the last letter
			// stay outside the run: for letter, letter, space, 12, space, a, the scan stops at a
			// and only the two letters are reversed.
			for (int j = i + 1; j < c.length && (isPersian(c[j]) || isNeutral(c[j]) || FarsiBuilder.isDigit(b[j])); j++) {
				if (isPersian(c[j])) {
					end = j;
				}
			}
			FarsiBuilder.reverse(b, i, end + 1);
			// The loop's i++ then resumes just after the run, so no code is reversed twice.
			i = end;
		}
		return FarsiBuilder.bytes(b);
	}

	/** Arabic-script letter (digits excluded). */
	private static boolean isPersian(char c) {
		return (c >= '\u0621' && c <= '\u064A') || (c >= '\u0671' && c <= '\u06D3') || (c >= '\uFB50' && c <= '\uFEFC');
	}

	/** Spaces, punctuation and marks: they join a Persian run when it goes on after them. */
	private static boolean isNeutral(char c) {
		// Control chars below 0x20 are not neutral and end a run; outside ASCII only the no-break
		// space, the Arabic comma, semicolon and question mark, and chars toIran maps below zero
		// count.
		if (c < 0x80) {
			return c >= 0x20 && !Character.isLetterOrDigit(c);
		}
		return c == '\u00A0' || c == '\u060C' || c == '\u061B' || c == '\u061F' || FarsiBuilder.toIran(c) < 0;
	}
}
