/*
 * Base for printer tests: a printer and the list of its status values, an open that waits for the
 * first value 2001, a sent check against the hub's next frame for ID 10, and an after-test close
 * that resets the printer's static encoding state.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bixolon.mpos.print.FontAttribute;

import org.junit.After;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A receipt printer at ID 10 of the stand-in hub, reached over the network link. */
public abstract class PrinterTest extends HubTest {
	protected final MPosControllerPrinter printer = new MPosControllerPrinter();
	protected final List<Integer> status = new CopyOnWriteArrayList<>();

	/** Opens the printer (see HubTest.openPrinter) and waits for its 2001. */
	protected void open(String model) throws Exception {
		printer.addStatusUpdateListener(e -> status.add(e.getStatus()));
		openPrinter(printer, model);
		assertEquals(2001, (int) await(status, 1).get(0));
	}

	/** Asserts the payload of the next frame the hub received for the printer. */
	protected void sent(byte[]... parts) throws Exception {
		// next waits up to 5 s and gives null, failing the check, if the printer sent nothing.
		assertArrayEquals(bytes(parts), hub.next(10));
	}

	@After
	public void closePrinter() {
		printer.closeService(0);
		// static too: the code page and the text encodings
		MPosControllerPrinter.codepage = 0;
		MPosControllerPrinter.encoding = 0;
		new FontAttribute().setTextEncoding(0);
	}

	/** Bytes from hex pairs separated by spaces. */
	protected static byte[] hex(String pairs) {
		// Pairs must be split by single spaces; the empty piece from a double space makes parseInt
		// throw.
		String[] each = pairs.split(" ");
		byte[] out = new byte[each.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(each[i], 16);
		}
		return out;
	}
}
