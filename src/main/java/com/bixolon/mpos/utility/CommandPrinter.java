/*
 * Byte strings sent to the receipt printer, grouped by job: text style, cutting, page mode layout,
 * raster images, bar codes, real-time and automatic status, printer identity and the cash drawer.
 * The style constants hold parameter 0 and serve as templates that FontAttribute copies and
 * completes. Layout set with PRINT_AREA, PRINT_DIRECION_* and ABSOLUTE_VERTICAL_POSITION belongs
 * between PAGE_MODE and FORM_FEED.
 */
package com.bixolon.mpos.utility;

/**
 * Receipt printer commands (ESC/POS) and the label printer's line terminator. Prefixes are
 * followed by parameters the caller appends; the rest are complete commands.
 * PRINT_LINE, PRINT_BOX and BATTERY_STATUS have no standard ESC/POS form: they use this
 * library's own ESC ~ commands.
 */
public class CommandPrinter {
	/** Ends every label printer text command. */
	public static final String TERMINATER = "\r\n";

	/** ESC a n: justification. */
	public static final byte[] ALIGNMENT_LEFT = { 0x1B, 0x61, 0x00 };
	/**
	 * FontAttribute.getAlignment builds these same bytes by copying ALIGNMENT_LEFT and setting its
	 * last byte to 1 or 2; setAlignment accepts only those two besides left.
	 */
	public static final byte[] ALIGNMENT_CENTER = { 0x1B, 0x61, 0x01 };
	public static final byte[] ALIGNMENT_RIGHT = { 0x1B, 0x61, 0x02 };

	/** ESC M 0: font A. */
	public static final byte[] DEVICE_FONT_A = { 0x1B, 0x4D, 0x00 };
	/** ESC - 0: underline off. */
	public static final byte[] UNDERLINE_OFF = { 0x1B, 0x2D, 0x00 };
	/** ESC E 0: emphasized off. */
	public static final byte[] EMPHASIZED_OFF = { 0x1B, 0x45, 0x00 };
	/** GS B 0: white/black reverse off. */
	public static final byte[] REVERSE_OFF = { 0x1D, 0x42, 0x00 };
	/** GS ! 0: character size 1 x 1. */
	public static final byte[] CHARACTER_SIZE = { 0x1D, 0x21, 0x00 };

	/** GS V 66 0: feed to the cutter and cut partially. */
	public static final byte[] PARTIAL_CUT = { 0x1D, 0x56, 0x42, 0x00 };
	/** GS V 1: partial cut without feeding. */
	public static final byte[] PARTIAL_CUT_NO_FEED = { 0x1D, 0x56, 0x01 };

	/** ESC L: select page mode. */
	public static final byte[] PAGE_MODE = { 0x1B, 0x4C };
	/** ESC S: select standard mode. */
	public static final byte[] STANDARD_MODE = { 0x1B, 0x53 };
	/** FF: print the page and return to standard mode. */
	public static final byte[] FORM_FEED = { 0x0C };
	/** ESC W + xL xH yL yH dxL dxH dyL dyH: print area in page mode. */
	public static final byte[] PRINT_AREA = { 0x1B, 0x57 };
	/** ESC T n: print direction in page mode. */
	public static final byte[] PRINT_DIRECION_LEFT_TO_RIGHT = { 0x1B, 0x54, 0x00 };
	/**
	 * These differ from LEFT_TO_RIGHT only in n, 1 to 3, and set the direction within the area
	 * given by PRINT_AREA.
	 */
	public static final byte[] PRINT_DIRECION_BOTTOM_TO_TOP = { 0x1B, 0x54, 0x01 };
	public static final byte[] PRINT_DIRECION_RIGHT_TO_LEFT = { 0x1B, 0x54, 0x02 };
	public static final byte[] PRINT_DIRECION_TOP_TO_BOTTOM = { 0x1B, 0x54, 0x03 };
	/** ESC $ + nL nH: absolute horizontal position. */
	public static final byte[] ABSOLUTE_POSITION = { 0x1B, 0x24 };
	/** GS $ + nL nH: absolute vertical position in page mode. */
	public static final byte[] ABSOLUTE_VERTICAL_POSITION = { 0x1D, 0x24 };
	/** ESC ~ L + x, y, w, h (low/high pairs) + line width: draw a line (own command). */
	public static final byte[] PRINT_LINE = { 0x1B, 0x7E, 0x4C };
	/** ESC ~ B + x, y, w, h (low/high pairs) + line width: draw a box (own command). */
	public static final byte[] PRINT_BOX = { 0x1B, 0x7E, 0x42 };

	/** GS v 0 0 + xL xH yL yH + data: raster bit image, normal density. */
	public static final byte[] RASTER_BIT_IMAGE_NORMAL = { 0x1D, 0x76, 0x30, 0x00 };

	/** GS w + n: bar code module width. */
	public static final byte[] BAR_CODE_WIDTH = { 0x1D, 0x77 };
	/** GS h + n: bar code height. */
	public static final byte[] BAR_CODE_HEIGHT = { 0x1D, 0x68 };
	/** GS H n: HRI character position. */
	public static final byte[] HRI_CHARACTERS_NOT_PRINTED = { 0x1D, 0x48, 0x00 };
	/**
	 * Each HRI constant differs only in its last byte, 0 to 3, so exactly one position is chosen
	 * per bar code.
	 */
	public static final byte[] HRI_CHARACTERS_ABOVE_BAR_CODE = { 0x1D, 0x48, 0x01 };
	public static final byte[] HRI_CHARACTERS_BELOW_BAR_CODE = { 0x1D, 0x48, 0x02 };
	public static final byte[] HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE = { 0x1D, 0x48, 0x03 };
	/** GS k 65: UPC-A bar code prefix (function B). */
	public static final byte[] BAR_CODE_UPC_A = { 0x1D, 0x6B, 0x41 };

	/** DLE EOT 2: off-line cause status (bit 2 = cover open). */
	public static final byte[] REAL_TIME_OFF_LINE_STATUS = { 0x10, 0x04, 0x02 };
	/** DLE EOT 4: roll paper sensor status (bits 5-6 = paper end). */
	public static final byte[] REAL_TIME_PAPER_ROLL_SENSOR_STATUS = { 0x10, 0x04, 0x04 };
	/** ESC ~ P: battery status; the reply's third byte is '0'..'3' (own command). */
	public static final byte[] BATTERY_STATUS = { 0x1B, 0x7E, 0x50 };

	/** GS a n: automatic status back for drawer, on/off-line, error and paper sensor. */
	public static final byte[] ENABLE_ASB = { 0x1D, 0x61, 0x0F };
	/**
	 * GS a 0 turns every status-back report off; ENABLE_ASB's 0x0F sets bits 0 to 3, one per
	 * report it names.
	 */
	public static final byte[] DISABLE_ASB = { 0x1D, 0x61, 0x00 };
	/** The four-byte status-back frame of a printer with no error. */
	public static final byte[] AUTOMATIC_STATUS_BACK_INITIAL_VALUE = { 0x10, 0x00, 0x00, 0x0F };

	/** GS I n: printer information (firmware 65, maker 66, model 67). */
	public static final byte[] PRINTER_ID_FIRMWARE_VERSION = { 0x1D, 0x49, 0x41 };
	public static final byte[] PRINTER_ID_MANUFACTURER = { 0x1D, 0x49, 0x42 };
	/**
	 * ServiceManager.setPrinterModel keeps the raw reply to this query, and getModelName takes the
	 * name between its leading '_' and a NUL.
	 */
	public static final byte[] PRINTER_ID_PRINTER_MODEL = { 0x1D, 0x49, 0x43 };

	/** ESC p m t1 t2: drawer kick pulse on pin 2 or pin 5 (50 ms on, 500 ms off). */
	public static final byte[] DRAWER_CONNECTOR_PIN2 = { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA };
	/**
	 * Differs from PIN2 only in m, the third byte, 1 here; t1 0x19 is 25 and t2 0xFA is 250, and
	 * in 2 ms units these give the 50 ms on and 500 ms off.
	 */
	public static final byte[] DRAWER_CONNECTOR_PIN5 = { 0x1B, 0x70, 0x01, 0x19, (byte) 0xFA };
}
