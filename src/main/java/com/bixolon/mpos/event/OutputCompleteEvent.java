/*
 * Holds the output ID as given, unchecked, so a listener can match it against the ID of a job it
 * queued.
 */
package com.bixolon.mpos.event;

/** A queued print job has been sent; the output ID tells which. */
public class OutputCompleteEvent extends MPosEvent {
	private static final long serialVersionUID = 1L;

	private final int outputID;

	public OutputCompleteEvent(Object source, int outputID) {
		super(source);
		this.outputID = outputID;
	}

	public int getOutputID() {
		return outputID;
	}
}
