/*
 * Gives the label printer tests one way to open printers on the network interface and to read
 * back, as text, the commands a device received. openLabel starts the hub with the given device
 * IDs and opens a printer from label(), which records it. sent compares the next bytes for one
 * device with a command plus the terminator. After each test, closeLabels closes every recorded
 * printer and resets the shared encoding settings.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.utility.CommandPrinter;

import org.junit.After;

import java.util.ArrayList;
import java.util.List;

/** Opens label printers on the stand-in hub and checks the commands it receives. */
public abstract class LabelHubTest extends HubTest {
	/**
	 * Holds every printer label() hands out, so closeLabels can close each one even when a test
	 * fails partway.
	 */
	private final List<MPosControllerLabelPrinter> opened = new ArrayList<>();

	/** A label printer on the network link, open at the first free ID of those attached. */
	protected MPosControllerLabelPrinter openLabel(int... ids) throws Exception {
		startHub(ids);
		MPosControllerLabelPrinter printer = label();
		assertEquals(0, printer.openService(context));
		idle();
		assertTrue(printer.isOpen());
		return printer;
	}

	protected MPosControllerLabelPrinter label() {
		MPosControllerLabelPrinter printer = new MPosControllerLabelPrinter();
		printer.selectInterface(1, "127.0.0.1");
		opened.add(printer);
		return printer;
	}

	/** Asserts the next command for the device is the text followed by the terminator. */
	protected void sent(int id, String command) throws InterruptedException {
		// ISO-8859-1 turns each byte into exactly one char, so any byte value on the wire compares
		// as text.
		assertEquals(command + CommandPrinter.TERMINATER, new String(hub.next(id), java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	@After
	public void closeLabels() {
		for (MPosControllerLabelPrinter printer : opened) {
			printer.closeService(0);
		}
		// These are static and outlive a single printer, so an encoding or code page set in one
		// test would otherwise carry into the next.
		MPosControllerLabelPrinter.encoding = 0;
		MPosControllerLabelPrinter.codepage = 0;
		new FontAttribute().setTextEncoding(0);
	}
}
