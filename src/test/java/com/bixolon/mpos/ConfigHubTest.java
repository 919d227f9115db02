/*
 * Lets config tests answer one hub request on ID 0 from a second thread, because the config call
 * under test holds the test thread until that answer comes.
 */
package com.bixolon.mpos;

import java.util.concurrent.FutureTask;

/**
 * The hub's calls need the link and the reader queue of an open controller, so each test opens
 * one first, as an app would. The stand-in answers requests to the hub under ID 0, as the hub does.
 */
public abstract class ConfigHubTest extends HubTest {
	/** When the next request to ID 0 arrives, answers it under ID 0; gives that request. */
	protected FutureTask<byte[]> answer(byte[] payload) {
		FutureTask<byte[]> asked = new FutureTask<>(() -> {
			// Blocks until the config call has sent its request, so the answer never goes out
			// before it is asked for.
			byte[] request = hub.next(0);
			hub.send(0, payload);
			return request;
		});
		new Thread(asked).start();
		return asked;
	}
}
