/*
 * Holds the text style of one print call and turns each choice into the bytes of its ESC/POS
 * command. Setters fold any unsupported input into a default, and getters copy the matching
 * default command from CommandPrinter and set its last byte to the chosen value.
 * getTextEncodingValue sends text to one of the two Farsi builders or to a Java charset, depending
 * on the encoding that all instances share.
 */
package com.bixolon.mpos.print;

import com.bixolon.mpos.utility.CommandPrinter;

/**
 * Text attributes for printText. Each getter returns the ESC/POS command for the chosen value,
 * as long as its default command in CommandPrinter. The text encoding is shared by all
 * instances: a code-page number for CharsetBuilder, or 27 / 28 for Farsi (Iran System).
 */
public class FontAttribute {
	/**
	 * Starts at 0, which getTextEncodingValue passes to CharsetBuilder.getCharset like any other
	 * number except 27 and 28.
	 */
	private static int encoding;

	/**
	 * All style fields start at 0 or false, so a fresh instance returns each default command byte
	 * for byte.
	 */
	private int alignment;
	private int fontType;
	private int underline;
	private boolean bold;
	private boolean reverse;
	private int fontSize;

	public FontAttribute() {
	}

	/** 1 center, 2 right, anything else left. */
	public void setAlignment(int alignment) {
		this.alignment = alignment == 1 || alignment == 2 ? alignment : 0;
	}

	/** 0 font A, 1 font B, 2 font C; anything else font A. */
	public void setFontType(int fontType) {
		this.fontType = fontType == 1 || fontType == 2 ? fontType : 0;
	}

	/** 0 off, 1 one dot, 2 two dots; anything else off. */
	public void setUnderline(int underline) {
		this.underline = underline == 1 || underline == 2 ? underline : 0;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	/** Character magnification, 1..8 each; values outside become 1. */
	public void setFontSize(int width, int height) {
		// Width goes in the high nibble and height in the low, as GS ! takes them: (2, 3) gives w
		// 1, h 2 and fontSize 0x12, while (9, 0) falls back to 0x00, which is 1 x 1.
		int w = width < 1 || width > 8 ? 0 : width - 1;
		int h = height < 1 || height > 8 ? 0 : height - 1;
		fontSize = (w << 4) | h;
	}

	public void setTextEncoding(int textEncoding) {
		encoding = textEncoding;
	}

	public int getTextEncoding() {
		return encoding;
	}

	/** The text in the current encoding; null gives an empty array. */
	public byte[] getTextEncodingValue(String text) {
		if (text == null) {
			return new byte[0];
		}
		// 27 and 28 are tested before the charset lookup, so CharsetBuilder is never asked for
		// either.
		if (encoding == 27) {
			return FarsiBuilder.UnicodeToIran(text);
		}
		if (encoding == 28) {
			return FarsiBuilderforEng.UnicodeToIranforEng(text);
		}
		return text.getBytes(CharsetBuilder.getCharset(encoding));
	}

	public byte[] getAlignment() {
		return with(CommandPrinter.ALIGNMENT_LEFT, alignment);
	}

	public byte[] getFontType() {
		return with(CommandPrinter.DEVICE_FONT_A, fontType);
	}

	public byte[] getUnderline() {
		return with(CommandPrinter.UNDERLINE_OFF, underline);
	}

	public byte[] getBold() {
		return with(CommandPrinter.EMPHASIZED_OFF, bold ? 1 : 0);
	}

	public byte[] getReverse() {
		return with(CommandPrinter.REVERSE_OFF, reverse ? 1 : 0);
	}

	public byte[] getFontSize() {
		return with(CommandPrinter.CHARACTER_SIZE, fontSize);
	}

	/** The default command with its parameter byte (the last one) set to value. */
	private static byte[] with(byte[] command, int value) {
		// The clone keeps the public constant in CommandPrinter unchanged; writing to it directly
		// would alter the default for every later caller.
		byte[] out = command.clone();
		out[out.length - 1] = (byte) value;
		return out;
	}
}
