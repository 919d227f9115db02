/*
 * Turns a code-page number into a Charset by building its Java charset name, computing the Windows
 * and ISO ranges and listing the single pages. An unknown number, or a name the runtime lacks,
 * gives the default charset, so callers always get a charset and never an exception.
 */
package com.bixolon.mpos.print;

import java.nio.charset.Charset;

/**
 * Maps a code-page number to a Java charset: DOS code pages (437, 737, 775, 850, 852, 855, 857,
 * 858, 860, 862..866, 869, 874), Windows 1250..1258, ISO 8859-1..9 (28591..28599), 932
 * Shift_JIS, 936 GBK, 949 EUC-KR, 950 Big5 and 65001 UTF-8.
 */
public class CharsetBuilder {

	/** @return the charset, or the platform default for an unknown or unsupported number */
	public static Charset getCharset(int textEncoding) {
		String name;
		if (textEncoding >= 1250 && textEncoding <= 1258) {
			name = "windows-" + textEncoding;
		} else if (textEncoding >= 28591 && textEncoding <= 28599) {
			// For example, 28595 gives ISO-8859-5.
			name = "ISO-8859-" + (textEncoding - 28590);
		} else {
			switch (textEncoding) {
			case 437: case 775: case 850: case 852: case 855: case 857: case 860:
			case 862: case 863: case 864: case 865: case 866: case 869:
				name = "IBM" + textEncoding;
				break;
			// These two are registered under the x-IBM prefix rather than IBM.
			case 737: case 874:
				name = "x-IBM" + textEncoding;
				break;
			case 858: name = "IBM00858"; break;
			case 932: name = "Shift_JIS"; break;
			case 936: name = "GBK"; break;
			case 949: name = "EUC-KR"; break;
			case 950: name = "Big5"; break;
			case 65001: name = "UTF-8"; break;
			default:
				return Charset.defaultCharset();
			}
		}
		try {
			// UnsupportedCharsetException is a subclass of IllegalArgumentException, so this one
			// catch covers both missing and illegal names.
			return Charset.forName(name);
		} catch (IllegalArgumentException e) {
			return Charset.defaultCharset();
		}
	}
}
