package com.bixolon.mpos;

import java.io.ByteArrayOutputStream;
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

	protected static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	protected static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}
}
