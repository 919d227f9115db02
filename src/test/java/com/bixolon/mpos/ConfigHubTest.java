package com.bixolon.mpos;

import java.util.concurrent.FutureTask;

/**
 * The hub's calls need the link and the reader queue of an open controller, so each test opens
 * one first, as an app would. Outside a device search getRealData lets no answer from ID 0
 * through, so the stand-in answers requests to the hub under the open device's ID.
 */
public abstract class ConfigHubTest extends HubTest {
	/** When the next request to ID 0 arrives, answers it under the given ID; gives that request. */
	protected FutureTask<byte[]> answer(int id, byte[] payload) {
		FutureTask<byte[]> asked = new FutureTask<>(() -> {
			byte[] request = hub.next(0);
			hub.send(id, payload);
			return request;
		});
		new Thread(asked).start();
		return asked;
	}
}
