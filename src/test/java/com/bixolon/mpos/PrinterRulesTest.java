/*
 * Checks edge rules of the printer: which status-back frames raise events and set the ASB value,
 * how replies map to status and battery results, the width cap on bitmaps, the 1D symbology table
 * and its clamping, and a page direction sent after a display opened first. statusBack sends raw
 * frames for ID 10 and waits for exactly one new status event, so each call must cause one.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bixolon.mpos.utility.CommandPrinter;

import org.junit.Test;

import java.util.Arrays;

public class PrinterRulesTest extends PrinterTest {
	@Test
	public void statusBackFramesRaiseEventsAndSetTheAsbValue() throws Exception {
		open("P-3");
		statusBack(128, 128, "10 20 00 0F"); // head overheat
		statusBack(1, 1, "3C 00 00 0F"); // cover open, which hides paper empty
		statusBack(0, 0, "10 00 00 0F");
		statusBack(64, 0, "10 01 00 0F"); // battery low leaves the value
		statusBack(0, 0, "10 00 00 0F");
		statusBack(2, 2, "1C 00 00 0F"); // paper empty
		statusBack(0, 0, "10 00 00 0F");
		statusBack(4, 4, "10 00 03 0F"); // paper near end
		statusBack(0, 0, "10 00 00 0F");
		// no event: bit 0 set, no closing 0F, paper empty with bit 6 set; then one frame in two pieces
		statusBack(1, 1, "3D 00 00 0F", "3C 00 00 0E", "5C 00 00 0F", "3C", "00 00 0F");
		// The count then shows the rejected frames raised nothing: 2001 from open plus the ten
		// statusBack events make 11.
		Thread.sleep(100);
		idle();
		assertEquals(11, status.size());
	}

	@Test
	public void aLoneFirstStatusByteGivesWayToAWholeFrame() throws Exception {
		open("P-3");
		// The lone 10 is not taken as a frame; the whole frame that follows still raises event 1.
		statusBack(1, 1, "10", "3C 00 00 0F");
	}

	@Test
	public void countDownReturnsWhenNoJobWaits() throws Exception {
		// the print loop calls it after each job, in the default sync mode
		Thread loop = new Thread(printer::countDown);
		loop.setDaemon(true);
		loop.start();
		loop.join(1000);
		// The printer is never opened here, yet the call must return within the 1 s join.
		assertFalse(loop.isAlive());
	}

	private void statusBack(int event, int asb, String... frames) throws Exception {
		// The index is taken before sending, so the assertion reads the first event these frames
		// cause.
		int n = status.size();
		for (String frame : frames) {
			hub.send(10, hex(frame));
		}
		assertEquals(event, (int) await(status, n + 1).get(n));
		assertEquals(asb, printer.getASB());
	}

	@Test
	public void pageDirectionGoesToThePrinterWhenADisplayOpenedFirst() throws Exception {
		// The hub holds IDs 110 and 10, and the display opens over interface 1 before the printer
		// does.
		startHub(110, 10);
		MPosControllerBCD bcd = new MPosControllerBCD();
		bcd.selectInterface(1, "127.0.0.1");
		assertEquals(0, bcd.openService(context));
		idle();
		open("P-3");
		assertEquals(0, printer.setPageMode(1));
		sent(CommandPrinter.PAGE_MODE);
		assertEquals(0, printer.setPagemodeDirection(2));
		sent(CommandPrinter.PRINT_DIRECION_RIGHT_TO_LEFT);
	}

	@Test
	public void statusRepliesCountOnlyWholeBits() throws Exception {
		open("P-3");
		// paper empty needs both bits 5 and 6
		hub.reply(10, hex("12"));
		hub.reply(10, hex("32"));
		assertEquals(0, printer.checkPrinterStatus());
		// Pairs of third reply byte and result: 30 gives 0, 32 gives 32, 33 gives 64 and 34 gives
		// 0.
		int[] battery = {0x30, 0, 0x32, 32, 0x33, 64, 0x34, 0};
		for (int i = 0; i < battery.length; i += 2) {
			hub.reply(10, new byte[] {0, 0, (byte) battery[i]});
			assertEquals(battery[i + 1], printer.checkBattStatus());
		}
	}

	@Test
	public void bitmapWidthIsTheGivenOneCappedAtThePrinterMaximum() throws Exception {
		open("P-2"); // 384 dots
		// -1: the printer maximum; another negative: the bitmap's 8; too wide: the maximum
		int[] widths = {-1, -7, 1000};
		String[] headers = {"30 00 60 00", "01 00 02 00", "30 00 60 00"};
		for (int i = 0; i < widths.length; i++) {
			assertEquals(0, printer.printBitmap(PrinterJobsTest.threeDark(), widths[i], 0, 50, false, false));
			byte[] frame = hub.next(10);
			// Bytes 7 to 10 are the width in bytes and the rows: −1 gives 30 00 60 00, 48 bytes
			// (384 dots) by 96 rows, the 8 by 2 bitmap scaled 48 times.
			assertArrayEquals(hex(headers[i]), Arrays.copyOfRange(frame, 7, 11));
		}
		assertEquals(1004, printer.printBitmap((android.graphics.Bitmap) null, -1, 0, 50, false, false));
	}

	@Test
	public void oneDimensionalBarcodesTakeSymbologies101To110But105() throws Exception {
		open("P-3");
		byte[][] hri = {CommandPrinter.HRI_CHARACTERS_NOT_PRINTED, CommandPrinter.HRI_CHARACTERS_ABOVE_BAR_CODE,
				CommandPrinter.HRI_CHARACTERS_BELOW_BAR_CODE, CommandPrinter.HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE};
		// GS k m for symbologies 100..111; 0: nothing is sent
		int[] m = {0, 65, 66, 67, 68, 0, 69, 70, 71, 72, 73, 0};
		for (int symbology = 100; symbology <= 111; symbology++) {
			// width 0 becomes 3 and height 300 becomes 162
			assertEquals(0, printer.print1dBarcode("12", symbology, 0, 300, 0, symbology % 4));
			// For 110 the data goes out with {B in front, so its length byte is 4.
			if (m[symbology - 100] != 0) {
				byte[] data = ascii(symbology == 110 ? "{B12" : "12");
				sent(CommandPrinter.ALIGNMENT_LEFT, CommandPrinter.BAR_CODE_WIDTH, hex("03"), CommandPrinter.BAR_CODE_HEIGHT,
						hex("A2"), hri[symbology % 4], hex("1D 6B"), new byte[] {(byte) m[symbology - 100], (byte) data.length},
						data);
			}
		}
		// The cut's frame coming next shows that this call, which returns 1004, sent nothing; cut
		// mode 0 gives the same command as 0x42.
		assertEquals(1004, printer.print1dBarcode("", 101, 2, 50, 0, 0));
		assertEquals(0, printer.cutPaper(0));
		sent(CommandPrinter.PARTIAL_CUT_NO_FEED);
	}
}
