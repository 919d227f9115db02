/*
 * Byte strings of the commands the app sends to the hub itself, grouped by use: device lists and
 * custom USB entries, per-device read and transaction modes, the hub's identity, printer bypass,
 * network discovery, and the two signatures that tell the firmware file forms apart. Every command
 * is 3 bytes and both firmware signatures are 5; any arguments are appended after the command.
 */
package com.bixolon.mpos.utility;

/**
 * The hub's own commands. Every frame between app and hub is HEADER + device ID + length (2 bytes,
 * high byte first) + payload; the commands below are payloads for the hub itself (device ID 0).
 */
public class Command {
	/** Frame header: exactly 3 bytes. */
	public static final byte[] HEADER = {0x02, 0x4D, 0x50};

	/** Asks the hub for its attached devices; the reply holds one byte per device ID. */
	public static final byte[] PNP_DISABLE = {0x10, 0x50, 0x44};

	/** Followed by the kind of device; the reply is 2 bytes then VID(2) PID(2) per device. */
	public static final byte[] GET_CUSTOM_DEVICE = {0x10, 0x43, 0x47};
	/** Followed by kind(1) VID(2) PID(2). */
	public static final byte[] ADD_CUSTOM_DEVICE = {0x10, 0x43, 0x41};
	/** Followed by kind(1) VID(2) PID(2). */
	public static final byte[] DEL_CUSTOM_DEVICE = {0x10, 0x43, 0x44};
	public static final byte[] RE_INIT_CUSTOM_DEVICE = {0x10, 0x43, 0x49};

	/** The reply has the layout of GET_CUSTOM_DEVICE's. */
	public static final byte[] LIST_USB_ID = {0x10, 0x55, 0x4C};
	/** Followed by an index; the reply is VID(2) PID(2). */
	public static final byte[] FIND_DEVICE_MATCH_USB_VID_PID = {0x10, 0x55, 0x46};

	/** Followed by a device ID and its read mode (1: reading on, 2: reading off). */
	public static final byte[] SET_READ_MODE = {0x10, 0x52, 0x4D};
	/** Followed by a device ID and its transaction mode (1: enabled, 0: disabled). */
	public static final byte[] SET_TRANSACTION = {0x10, 0x54, 0x4D};

	/** The reply starts with the same first byte, then the model and version text. */
	public static final byte[] MPOS_ID_FIRMWARE_VERSION = {0x10, 0x49, 0x46};

	/** Followed by the printer mode; bytes after it go to the printer until PRINTER_BYPASS_OFF. */
	public static final byte[] PRINTER_BYPASS_ON = {0x10, 0x42, 0x31};
	/**
	 * Ends the bypass started by PRINTER_BYPASS_ON; the printer download in ConfigFirmwareTest
	 * expects ON, the mode byte, the firmware and then OFF, all in one stream.
	 */
	public static final byte[] PRINTER_BYPASS_OFF = {0x10, 0x42, 0x30};

	/** Sent by UDP to find network hubs; each hub answers to the sender. */
	public static final byte[] FIND_NETWORK_HUB = {0x10, 0x46, 0x48};

	/** Start of a hub firmware file in the block (fls) form. */
	public static final byte[] HEADER_FW = {0x23, 0x46, 0x4C, 0x53, 0x23};
	/** Start of a hub firmware file in the single image (bfs) form. */
	public static final byte[] HEADER_FW_BFS = {0x23, 0x42, 0x46, 0x53, 0x23};
}
