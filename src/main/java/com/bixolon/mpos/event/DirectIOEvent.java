/*
 * Carries a device's answer to directIO; getData returns the array given to the constructor, not a
 * copy.
 */
package com.bixolon.mpos.event;

/** Bytes answering a directIO request. */
public class DirectIOEvent extends MPosEvent {
	private static final long serialVersionUID = 1L;

	private final byte[] data;

	public DirectIOEvent(Object source, byte[] data) {
		super(source);
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
