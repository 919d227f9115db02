/*
 * Holds one error code from a device for ErrorListener; the code is kept as given, with no range
 * check.
 */
package com.bixolon.mpos.event;

/** An error reported by a device while jobs are pending. */
public class ErrorEvent extends MPosEvent {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public ErrorEvent(Object source, int errorCode) {
		super(source);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
