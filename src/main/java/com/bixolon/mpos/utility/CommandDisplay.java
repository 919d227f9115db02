/*
 * Byte strings for the customer display: clearing, line moves, the two line-write modes and four
 * image commands. The image commands share one 3-byte prefix and differ only in the function byte
 * that follows, 1 to 4.
 */
package com.bixolon.mpos.utility;

/**
 * Customer display commands. Text lines use the ESC Q A / ESC Q B string modes ended by CR;
 * images use this library's own US ( f commands: store (fn 1) + index, bytes per row, rows,
 * data; remove (fn 2) + index; remove all (fn 3) + slot count; display (fn 4) + index, x, y.
 */
public class CommandDisplay {
    /** FF: clear the screen. */
    public static final byte[] CLEAR_DISPLAY = { 0x0C };
    /** CR LF: go to the start of the next line. */
    public static final byte[] LINE_FEED = { 0x0D, 0x0A };
    /** ESC Q A: write the text that follows to the upper line. */
    public static final byte[] WRITE_STRING_TO_UPPER_LINE = { 0x1B, 0x51, 0x41 };
    /** ESC Q B: write the text that follows to the lower line. */
    public static final byte[] WRITE_STRING_TO_LOWER_LINE = { 0x1B, 0x51, 0x42 };
    /** CR: end the line text and move the cursor to the left-most position. */
    public static final byte[] MOVE_CURSOR_TO_LEFT_MOST = { 0x0D };

    /**
     * The stored image's width is bounded by ServiceManager.getBCDStoreImageMaxWidth, 160 dots.
     */
    public static final byte[] BCD_IMAGE_STORE = { 0x1F, 0x28, 0x66, 0x01 };
    public static final byte[] BCD_IMAGE_REMOVE = { 0x1F, 0x28, 0x66, 0x02 };
    /**
     * The slot count that follows tells the display how many stored images to clear.
     */
    public static final byte[] BCD_IMAGE_REMOVE_ALL = { 0x1F, 0x28, 0x66, 0x03 };
    public static final byte[] BCD_IMAGE_DISPLAY = { 0x1F, 0x28, 0x66, 0x04 };
}
