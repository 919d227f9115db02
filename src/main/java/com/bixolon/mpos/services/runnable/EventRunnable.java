/*
 * Takes device events off a shared blocking queue, one at a time, and hands each one to the event
 * callbacks of the controller object that raised it. The handler is picked first by the event's
 * source type and then by the event's class. Event kinds that a branch does not test for are
 * dropped, as are events whose source matches no branch. Printer status updates also set a busy
 * flag that any caller can read through the static isBusy method. The loop runs on whatever thread
 * executes run and ends when that thread is interrupted.
 */
package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.MPosControllerBCD;
import com.bixolon.mpos.MPosControllerDallasKey;
import com.bixolon.mpos.MPosControllerHID;
import com.bixolon.mpos.MPosControllerLabelPrinter;
import com.bixolon.mpos.MPosControllerMSR;
import com.bixolon.mpos.MPosControllerNFC;
import com.bixolon.mpos.MPosControllerPrinter;
import com.bixolon.mpos.MPosControllerRFID;
import com.bixolon.mpos.MPosControllerScale;
import com.bixolon.mpos.MPosControllerScanner;
import com.bixolon.mpos.MPosControllerTTYUSB;
import com.bixolon.mpos.MPosIcKICC;
import com.bixolon.mpos.MPosIcKSNET;
import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.event.DirectIOEvent;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.event.StatusUpdateEvent;

import java.util.concurrent.BlockingQueue;

public class EventRunnable implements Runnable {

	@SuppressWarnings("unused")
	private static final String TAG = EventRunnable.class.getSimpleName();

	/**
	 * Supplied by the creator, who puts events on it; this class only takes from it, so every
	 * dispatched event passes through this queue in arrival order.
	 */
	private final BlockingQueue<MPosEvent> eventQueue;
	/**
	 * Static, so one value is shared by every EventRunnable and is read by isBusy without an
	 * instance; it is written only from the printer status branch in run.
	 */
	private static boolean busyStatus = false;
	/**
	 * Per-instance flags that feed busyStatus; in this class they are only ever set to true, never
	 * back to false.
	 */
	private boolean busyCover = false;
	private boolean busyPaper = false;

	public EventRunnable(BlockingQueue<MPosEvent> queue) {
		eventQueue = queue;
	}

	/**
	 * Reports the last value computed in the printer status branch, and false if no printer status
	 * update has been handled yet.
	 */
	public static boolean isBusy() {
		return busyStatus;
	}

	@Override
	public void run() {
		// The InterruptedException thrown by take or by the loop is caught at the bottom, which
		// ends run quietly.
		try {
			while (!Thread.currentThread().isInterrupted()) {
				// Blocks until an event is available, so the thread sleeps while the queue is
				// empty instead of spinning.
				MPosEvent event = eventQueue.take();

				if (event.getSource() instanceof MPosControllerPrinter) {
					// The callback is fired before the busy flags are updated, so a listener that
					// calls isBusy during this callback still sees the previous value.
					if (event instanceof StatusUpdateEvent) {
						((MPosControllerPrinter) event.getSource())
								.getEventCallbacks().fireStatusUpdateEvent(
										(StatusUpdateEvent) event);

						// status 1: cover, status 2: paper
						if (((StatusUpdateEvent) event).getStatus() == 1) {
							// Example: a status 1 update sets busyCover, and later updates with
							// any other status still leave busyStatus true because busyCover stays
							// set.
							busyCover = true;
						}
						if (((StatusUpdateEvent) event).getStatus() == 2) {
							busyPaper = true;
						}

						// True if either condition has been seen. Because the flags never return
						// to false here, once busyStatus is true this branch keeps it true.
						if (busyCover == true || busyPaper == true) {
							busyStatus = true;
						} else {
							busyStatus = false;
						}
					} else if (event instanceof DirectIOEvent) {
						((MPosControllerPrinter) event.getSource())
								.getEventCallbacks().fireDirectIOEvent(
										(DirectIOEvent) event);
					} else if(event instanceof DataEvent) {
						((MPosControllerPrinter) event.getSource())
						.getEventCallbacks().fireDataEvent((DataEvent)event);
					}

				} else if (event.getSource() instanceof MPosControllerLabelPrinter) {
					// Label printer events only reach status and direct I/O callbacks; a DataEvent
					// from this source matches no branch and is discarded.
					if (event instanceof StatusUpdateEvent) {
						((MPosControllerLabelPrinter) event.getSource())
								.getEventCallbacks().fireStatusUpdateEvent(
										(StatusUpdateEvent) event);
					} else if (event instanceof DirectIOEvent) {
						((MPosControllerLabelPrinter) event.getSource())
								.getEventCallbacks().fireDirectIOEvent(
										(DirectIOEvent) event);
					}

				} else if (event.getSource() instanceof MPosControllerScanner) {
					// This pattern repeats for the scanner, customer display, card readers, key,
					// NFC, RFID, serial, scale and HID branches: DataEvent and StatusUpdateEvent
					// are forwarded, and any other event class is ignored.
					if (event instanceof DataEvent) {
						((MPosControllerScanner) event.getSource())
								.getEventCallbacks().fireDataEvent(
										(DataEvent) event);
					} else if (event instanceof StatusUpdateEvent) {
						((MPosControllerScanner) event.getSource())
								.getEventCallbacks().fireStatusUpdateEvent(
										(StatusUpdateEvent) event);
					}
				} else if (event.getSource() instanceof MPosControllerBCD) {
					if (event instanceof DataEvent) {
						((MPosControllerBCD) event.getSource()).getEventCallbacks().fireDataEvent(
								(DataEvent) event);
					} else if (event instanceof StatusUpdateEvent) {
						((MPosControllerBCD) event.getSource())
								.getEventCallbacks().fireStatusUpdateEvent(
										(StatusUpdateEvent) event);
					}
				} else if (event.getSource() instanceof MPosControllerMSR) {
					if (event instanceof DataEvent) {
						((MPosControllerMSR) event.getSource()).getEventCallbacks().fireDataEvent(
								(DataEvent) event);
					} else if (event instanceof StatusUpdateEvent) {
						((MPosControllerMSR) event.getSource())
								.getEventCallbacks().fireStatusUpdateEvent(
										(StatusUpdateEvent) event);
					}
				} else if (event.getSource() instanceof MPosIcKICC) {
					if (event instanceof DataEvent) {
						((MPosIcKICC) event.getSource()).getEventCallbacks().fireDataEvent(
								(DataEvent) event);
					} else if (event instanceof StatusUpdateEvent) {
						((MPosIcKICC) event.getSource())
								.getEventCallbacks().fireStatusUpdateEvent(
										(StatusUpdateEvent) event);
					}
				} else if (event.getSource() instanceof MPosIcKSNET) {
					if (event instanceof DataEvent) {
						((MPosIcKSNET) event.getSource()).getEventCallbacks().fireDataEvent(
								(DataEvent) event);
					} else if (event instanceof StatusUpdateEvent) {
						((MPosIcKSNET) event.getSource())
								.getEventCallbacks().fireStatusUpdateEvent(
										(StatusUpdateEvent) event);
					}
				} else if (event.getSource() instanceof MPosControllerDallasKey) {
					if (event instanceof DataEvent) {
						((MPosControllerDallasKey) event.getSource()).getEventCallbacks()
								.fireDataEvent((DataEvent) event);
					} else if (event instanceof StatusUpdateEvent) {
						((MPosControllerDallasKey) event.getSource())
								.getEventCallbacks().fireStatusUpdateEvent(
										(StatusUpdateEvent) event);
					}
				} else if (event.getSource() instanceof MPosControllerNFC) {
					if (event instanceof DataEvent) {
						((MPosControllerNFC) event.getSource()).getEventCallbacks()
								.fireDataEvent((DataEvent) event);
					} else if (event instanceof StatusUpdateEvent) {
						((MPosControllerNFC) event.getSource())
								.getEventCallbacks().fireStatusUpdateEvent(
										(StatusUpdateEvent) event);
					}
				} else if (event.getSource() instanceof MPosControllerRFID) {
					if (event instanceof DataEvent) {
						((MPosControllerRFID) event.getSource()).getEventCallbacks()
								.fireDataEvent((DataEvent) event);
					} else if (event instanceof StatusUpdateEvent) {
						((MPosControllerRFID) event.getSource())
								.getEventCallbacks().fireStatusUpdateEvent(
										(StatusUpdateEvent) event);
					}
				} else if (event.getSource() instanceof MPosControllerTTYUSB) {
					if (event instanceof DataEvent) {
						((MPosControllerTTYUSB) event.getSource()).getEventCallbacks()
								.fireDataEvent((DataEvent) event);
					} else if (event instanceof StatusUpdateEvent) {
						((MPosControllerTTYUSB) event.getSource())
								.getEventCallbacks().fireStatusUpdateEvent(
										(StatusUpdateEvent) event);
					}
				} else if (event.getSource() instanceof MPosControllerScale) {
					if (event instanceof DataEvent) {
						((MPosControllerScale) event.getSource()).getEventCallbacks()
								.fireDataEvent((DataEvent) event);
					} else if (event instanceof StatusUpdateEvent) {
						((MPosControllerScale) event.getSource())
								.getEventCallbacks().fireStatusUpdateEvent(
										(StatusUpdateEvent) event);
					}
				} else if (event.getSource() instanceof MPosControllerHID) {
					if (event instanceof DataEvent) {
						((MPosControllerHID) event.getSource()).getEventCallbacks()
								.fireDataEvent((DataEvent) event);
					} else if (event instanceof StatusUpdateEvent) {
						((MPosControllerHID) event.getSource())
								.getEventCallbacks().fireStatusUpdateEvent(
										(StatusUpdateEvent) event);
					}
				} else if (event.getSource() instanceof MPosControllerConfig) {
					// The configuration controller only receives status updates; data and direct
					// I/O events from it are not dispatched.
					if (event instanceof StatusUpdateEvent) {
						((MPosControllerConfig) event.getSource()).getEventCallbacks().
								fireStatusUpdateEvent(
									(StatusUpdateEvent) event);
					}
				}
			}
		} catch (InterruptedException e) {

		}
	}

}
