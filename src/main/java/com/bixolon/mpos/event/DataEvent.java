/*
 * Carries the bytes a device sent; getData returns the array given to the constructor, not a copy.
 */
package com.bixolon.mpos.event;

/** Bytes received from a device. */
public class DataEvent extends MPosEvent {
	private static final long serialVersionUID = 1L;

	private final byte[] data;

	public DataEvent(Object source, byte[] data) {
		super(source);
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
