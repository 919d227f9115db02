package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReceiptOverNetworkTest extends HubTest {
	@Test
	public void printsAReceiptAndReportsTheLink() throws Exception {
		startHub(10).reply(10, ascii("_TEST-3\0"));
		MPosControllerPrinter printer = new MPosControllerPrinter();
		List<Integer> status = new CopyOnWriteArrayList<>();
		printer.addStatusUpdateListener(e -> status.add(e.getStatus()));

		printer.selectInterface(1, "127.0.0.1");
		assertEquals(0, printer.openService(context));
		assertEquals(2001, (int) await(status, 1).get(0));
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));
		assertArrayEquals(CommandPrinter.PRINTER_ID_PRINTER_MODEL, hub.next(10));

		FontAttribute font = new FontAttribute();
		font.setAlignment(1);
		font.setBold(true);
		assertEquals(0, printer.printText("Total", font));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(CommandPrinter.ALIGNMENT_CENTER);
		expected.write(CommandPrinter.DEVICE_FONT_A);
		expected.write(CommandPrinter.UNDERLINE_OFF);
		expected.write(font.getBold());
		expected.write(CommandPrinter.REVERSE_OFF);
		expected.write(CommandPrinter.CHARACTER_SIZE);
		expected.write(ascii("Total"));
		expected.write(0);
		assertArrayEquals(expected.toByteArray(), hub.next(10));

		assertEquals(0, printer.cutPaper(0x41));
		assertArrayEquals(CommandPrinter.PARTIAL_CUT, hub.next(10));

		hub.dropLink();
		assertEquals(2000, (int) await(status, 2).get(1));
		assertEquals(false, printer.isOpen());
		assertEquals(0, printer.closeService(0));
	}
}
