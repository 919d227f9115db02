/*
 * Opens a TEST-3 printer, prints bold centered text and a cut, then drops the hub's link and
 * checks that the printer reports 2000 and is no longer open.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertEquals;

import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.utility.CommandPrinter;

import org.junit.Test;

public class ReceiptOverNetworkTest extends PrinterTest {
	@Test
	public void printsAReceiptAndReportsTheLink() throws Exception {
		open("TEST-3");

		FontAttribute font = new FontAttribute();
		font.setAlignment(1);
		font.setBold(true);
		assertEquals(0, printer.printText("Total", font));
		// Bold shows in the frame as the font's own getBold bytes.
		sent(CommandPrinter.ALIGNMENT_CENTER, CommandPrinter.DEVICE_FONT_A, CommandPrinter.UNDERLINE_OFF,
				font.getBold(), CommandPrinter.REVERSE_OFF, CommandPrinter.CHARACTER_SIZE, ascii("Total"));

		assertEquals(0, printer.cutPaper(0x41));
		sent(CommandPrinter.PARTIAL_CUT);

		hub.dropLink();
		assertEquals(2000, (int) await(status, 2).get(1));
		assertEquals(false, printer.isOpen());
	}
}
