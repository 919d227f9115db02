package com.bixolon.mpos.utility;

/** Device IDs on the hub, as decimal strings. */
public class Devices {
	/** The printer; in command mode 1 every device is reached under this ID. */
	public static final String[] DEVICE_10 = {"10"};
}
