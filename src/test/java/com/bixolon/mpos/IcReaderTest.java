package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;


/**
 * The readers send through slot 10, whose interface their own open leaves unset (they register
 * virtual ID 19 only), so each test first opens the printer at ID 10, as an app does.
 */
public abstract class IcReaderTest extends HubTest {
	protected void openPrinterAt10() throws Exception {
		startHub(10).reply(10, ascii("_TEST-3\0"));
		MPosControllerPrinter printer = new MPosControllerPrinter();
		printer.selectInterface(1, "127.0.0.1");
		assertEquals(0, printer.openService(context));
		idle();
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));
		assertArrayEquals(CommandPrinter.PRINTER_ID_PRINTER_MODEL, hub.next(10));
	}

	/**
	 * Sends the payload from another thread after the given delay, once the call under test has
	 * sent its request and handled what came before (the reader drops a chunk that arrives while
	 * it parses the one before, which takes a few garbage collections).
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
