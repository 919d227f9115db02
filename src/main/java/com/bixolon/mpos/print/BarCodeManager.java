/*
 * Builds raw ESC/POS bar code commands as bytes; nothing here sends them. A 1D code is a single GS
 * k command. A 2D symbol is a chain of GS ( k functions written by gsk, then store with the data,
 * then a final print function, so the printer has its settings before the data arrives. Values
 * outside the documented ranges fall back to defaults through clamp rather than failing.
 */
package com.bixolon.mpos.print;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Complete ESC/POS bar code commands: GS k (function B) for 1D symbologies and GS ( k for
 * QR Code (cn 49), PDF417 (cn 48) and DataMatrix (cn 54).
 */
public class BarCodeManager {

	/**
	 * GS k m n d1..dn. Symbology 101 UPC-A, 102 UPC-E, 103 EAN13, 104 EAN8, 106 CODE39, 107 ITF,
	 * 108 CODABAR, 109 CODE93, 110 CODE128 (m 65..73). Alignment, width, height and HRI are
	 * sent by the caller. CODE128 data without a code set gets "{B".
	 *
	 * @return the command, or null for an unknown symbology, empty data or more than 255 bytes
	 */
	public static byte[] get1DBarCode(String data, int symbology, int alignment, int width, int height, int hri) {
		if (data == null || data.isEmpty()) {
			return null;
		}
		int m;
		// 103 gives m = 65 + 2 = 67 and 110 gives 69 + 4 = 73; 105 lies in neither range and
		// returns null.
		if (symbology >= 101 && symbology <= 104) {
			m = 65 + symbology - 101;
		} else if (symbology >= 106 && symbology <= 110) {
			m = 69 + symbology - 106;
		} else {
			return null;
		}
		// Only CODE128 (m 73) gets the prefix; data already starting with '{' is taken to name its
		// own code set.
		if (m == 73 && data.charAt(0) != '{') {
			data = "{B" + data;
		}
		// ISO-8859-1 gives one byte per char, and chars above 0xFF become '?'. The length check
		// comes after the prefix, so 254 chars of CODE128 grow to 256 bytes and return null.
		byte[] d = data.getBytes(StandardCharsets.ISO_8859_1);
		if (d.length > 255) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1D);
		out.write(0x6B);
		out.write(m);
		// n is a single byte, which is why data over 255 bytes was refused.
		out.write(d.length);
		out.write(d, 0, d.length);
		return out.toByteArray();
	}

	/**
	 * QR Code: model, module size (1..16), error level, store and print.
	 *
	 * @param level 0..3, 48..51 or 'L', 'M', 'Q', 'H'; anything else is M
	 * @param option not used
	 * @return the command, or null when data is empty or too long, or the model is not 1 or 2
	 */
	public static byte[] getQrCode(byte[] data, int model, int size, int level, int option) {
		if (data == null || data.length == 0 || data.length > 7089 || (model != 1 && model != 2)) {
			return null;
		}
		int ecc;
		// Level 2 and level 50 both give 50; 'Q' is found at index 2 and gives 50 too; 7 gives the
		// default 49.
		if (level >= 0 && level <= 3) {
			ecc = 48 + level;
		} else if (level >= 48 && level <= 51) {
			ecc = level;
		} else {
			// indexOf takes the level as a char code, so 'H' (72) is found at index 3.
			int i = "LMQH".indexOf(level);
			ecc = i >= 0 ? 48 + i : 49;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// fn 65 sends 48 + model followed by a zero byte, so model 2 sends 50, 0.
		gsk(out, 49, 65, 48 + model, 0);
		// A size outside 1..16 becomes 3.
		gsk(out, 49, 67, clamp(size, 1, 16, 3));
		gsk(out, 49, 69, ecc);
		store(out, 49, data);
		// fn 81 with 48 prints what store put into the symbol buffer, so it must come after store.
		gsk(out, 49, 81, 48);
		return out.toByteArray();
	}

	/**
	 * PDF417: columns (0 auto..30), rows (0 auto, 3..90), module width (2..8), row height
	 * (2..8), error correction level (0..8), store and print. Out-of-range values take defaults.
	 */
	public static byte[] getPdf417(byte[] data, int columns, int rows, int width, int height, int ecclevel) {
		// Unlike getQrCode nothing is refused here: null or empty data still builds the full
		// chain, with an empty store.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gsk(out, 48, 65, clamp(columns, 0, 30, 0));
		// Rows 0 means automatic and passes through; 1 and 2 fall outside 3..90 and also become 0.
		gsk(out, 48, 66, rows == 0 ? 0 : clamp(rows, 3, 90, 0));
		gsk(out, 48, 67, clamp(width, 2, 8, 3));
		gsk(out, 48, 68, clamp(height, 2, 8, 3));
		// fn 69 takes two parameters, 48 and then 48 + level, so level 5 sends 53; an out-of-range
		// level becomes 1, sent as 49.
		gsk(out, 48, 69, 48, 48 + clamp(ecclevel, 0, 8, 1));
		store(out, 48, data);
		gsk(out, 48, 81, 48);
		return out.toByteArray();
	}

	/**
	 * DataMatrix, square with automatic size: symbolSize is the module size in dots (2..16,
	 * default 3); then store and print.
	 */
	public static byte[] getDataMatrix(byte[] data, int symbolSize) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gsk(out, 54, 66, 48, 0, 0);
		gsk(out, 54, 67, clamp(symbolSize, 2, 16, 3));
		store(out, 54, data);
		gsk(out, 54, 81, 48);
		return out.toByteArray();
	}

	/** GS ( k pL pH cn fn params. */
	private static void gsk(ByteArrayOutputStream out, int cn, int fn, int... params) {
		// pL and pH count cn and fn as well as the parameters, hence the + 2: QR size 4 gives len
		// 3, sent as 3, 0.
		int len = params.length + 2;
		out.write(0x1D);
		out.write(0x28);
		out.write(0x6B);
		out.write(len & 0xFF);
		// The high byte, which is 0 for every call in this class.
		out.write(len >> 8);
		out.write(cn);
		out.write(fn);
		for (int p : params) {
			out.write(p);
		}
	}

	/** GS ( k pL pH cn 80 48 d1..dk: store the symbol data. */
	private static void store(ByteArrayOutputStream out, int cn, byte[] data) {
		int k = data == null ? 0 : data.length;
		// k + 3 counts cn, 80 and 48 along with the data: 300 data bytes give 303, sent as pL 0x2F
		// and pH 0x01, since the cast keeps the low 8 bits.
		byte[] head = { 0x1D, 0x28, 0x6B, (byte) (k + 3), (byte) ((k + 3) >> 8), (byte) cn, 80, 48 };
		out.write(head, 0, head.length);
		if (k > 0) {
			out.write(data, 0, k);
		}
	}

	private static int clamp(int value, int min, int max, int fallback) {
		// An out-of-range value takes the fallback, not the nearest bound: size 20 becomes 3, not
		// 16.
		return value < min || value > max ? fallback : value;
	}
}
