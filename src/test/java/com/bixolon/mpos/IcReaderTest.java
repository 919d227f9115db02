/*
 * Gives the reader tests a delayed send, for replies that must reach the reader only after its
 * call has begun.
 */
package com.bixolon.mpos;

/**
 * The readers send through slot 10, whose interface their own open leaves unset (they register
 * virtual ID 19 only), so each test first opens the printer at ID 10 (openPrinter), as an app does.
 */
public abstract class IcReaderTest extends HubTest {
	/**
	 * Sends the payload from another thread after the given delay, once the call under test has
	 * sent its request and handled what came before (the reader empties its queue when a call
	 * starts and after a chunk that began a frame).
	 */
	protected void sendLater(int id, byte[] payload, long millis) {
		new Thread(() -> {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				return;
			}
			hub.send(id, payload);
		}).start();
	}
}
