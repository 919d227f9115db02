package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.FutureTask;

/**
 * The hub's calls need the link and the reader queue of an open controller: each test opens a
 * printer at ID 10 first, as an app would. Outside a device search getRealData lets no answer
 * from ID 0 through, so the stand-in answers requests to the hub under the printer's ID 10.
 */
public abstract class ConfigHubTest extends HubTest {
	protected void openPrinter(String model, int... ids) throws Exception {
		startHub(ids).reply(10, ascii("_" + model + "\0"));
		MPosControllerPrinter printer = new MPosControllerPrinter();
		printer.selectInterface(1, "127.0.0.1");
		printer.openService(context);
		idle();
		assertTrue(printer.isOpen());
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));
		assertArrayEquals(CommandPrinter.PRINTER_ID_PRINTER_MODEL, hub.next(10));
	}

	/** When the next request to ID 0 arrives, answers it under ID 10; gives that request. */
	protected FutureTask<byte[]> answer(byte[] payload) {
		FutureTask<byte[]> asked = new FutureTask<>(() -> {
			byte[] request = hub.next(0);
			hub.send(10, payload);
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
