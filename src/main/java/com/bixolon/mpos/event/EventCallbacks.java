/*
 * One fire method per event type, so a controller can route every event to the matching kind of
 * listener through a single interface.
 */
package com.bixolon.mpos.event;

/** Hands each kind of event to the listeners registered on one controller. */
public interface EventCallbacks {
	void fireDataEvent(DataEvent e);

	void fireDirectIOEvent(DirectIOEvent e);

	void fireErrorEvent(ErrorEvent e);

	void fireOutputCompleteEvent(OutputCompleteEvent e);

	void fireStatusUpdateEvent(StatusUpdateEvent e);
}
