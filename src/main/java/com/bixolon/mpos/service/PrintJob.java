/*
 * Holds the bytes of one job; the constructor keeps the given array and getData returns that same
 * array, uncopied.
 */
package com.bixolon.mpos.service;

/** Bytes queued for a printer, sent by PrintRunnable. */
public class PrintJob {
	private final byte[] data;

	public PrintJob(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
