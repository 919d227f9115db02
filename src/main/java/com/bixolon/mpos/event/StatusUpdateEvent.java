/*
 * Holds one status code as given; the example waits for 2001 here to know the printer is open.
 */
package com.bixolon.mpos.event;

/** A change of device state, e.g. 2001 connected, 2000 disconnected, or a printer status. */
public class StatusUpdateEvent extends MPosEvent {
	private static final long serialVersionUID = 1L;

	private final int status;

	public StatusUpdateEvent(Object source, int status) {
		super(source);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
