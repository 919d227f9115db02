/*
 * Drives an opened printer at hub ID 10 through text, cut, drawer, line, box, page mode, bitmap,
 * barcode, status and listener calls, and checks the exact payload each call sends. sent takes the
 * hub's next frame, so each call is followed by one sent check in call order. After a call that
 * must send nothing, the following check catches any stray frame.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.utility.CommandPrinter;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterJobsTest extends PrinterTest {
	/**
	 * The prefix a default FontAttribute puts before its text: left, font A, underline, bold and
	 * reverse off, then the size command.
	 */
	private static final byte[] PLAIN = bytes(CommandPrinter.ALIGNMENT_LEFT, CommandPrinter.DEVICE_FONT_A,
			CommandPrinter.UNDERLINE_OFF, CommandPrinter.EMPHASIZED_OFF, CommandPrinter.REVERSE_OFF,
			CommandPrinter.CHARACTER_SIZE);

	@Test
	public void printsTextWithAndWithoutAttributes() throws Exception {
		open("P-3");
		FontAttribute font = new FontAttribute();
		font.setAlignment(2);
		font.setFontType(1);
		font.setUnderline(2);
		font.setBold(true);
		font.setReverse(true);
		// Sent as 1D 21 12: the first size less one in the high nibble, the second less one in the
		// low.
		font.setFontSize(2, 3);
		// Under 1252 é goes out as the single byte E9.
		font.setTextEncoding(1252);
		assertEquals(0, printer.printText("café", font));
		sent(CommandPrinter.ALIGNMENT_RIGHT, hex("1B 4D 01 1B 2D 02 1B 45 01 1D 42 01 1D 21 12 63 61 66 E9"));

		// Persian to Iran System, a letter joining the next in its joining form: 27 reverses the line,
		// 28 only the Persian run (across the number); digit runs keep their order
		font = new FontAttribute();
		font.setTextEncoding(27);
		assertEquals(0, printer.printText("قیمت ۲۵ تومان", font));
		sent(PLAIN, hex("F6 90 F5 F8 97 20 82 85 20 96 F5 FE EC"));
		font.setTextEncoding(28);
		assertEquals(0, printer.printText("Sum مبلغ ۲۵ ریال", font));
		sent(PLAIN, hex("53 75 6D 20 F1 90 FE A4 20 82 85 20 E5 F3 93 F5"));

		// the setters only store: the next frame is the text in that encoding after ESC t and the code page
		assertEquals(0, printer.setTextEncoding(850));
		assertEquals(0, printer.setCharacterset(2));
		assertEquals(0, printer.setInternationalCharacterset(3));
		assertEquals(0, printer.printText("café", null));
		// A null font sends no attribute prefix, and 850 gives é as 82.
		sent(hex("1B 74 02 63 61 66 82"));
	}

	@Test
	public void cutsOpensTheDrawerAndDrawsLinesAndBoxes() throws Exception {
		open("P-3");
		assertEquals(0, printer.cutPaper(0x41));
		sent(CommandPrinter.PARTIAL_CUT);
		assertEquals(0, printer.cutPaper(0x42));
		sent(CommandPrinter.PARTIAL_CUT_NO_FEED);
		assertEquals(0, printer.openDrawer(0));
		sent(CommandPrinter.DRAWER_CONNECTOR_PIN2);
		assertEquals(0, printer.openDrawer(1));
		sent(CommandPrinter.DRAWER_CONNECTOR_PIN5);
		// The first four values go as two little-endian bytes each (300 is 2C 01, 400 is 90 01),
		// the last as one byte.
		assertEquals(0, printer.printLine(300, 2, 400, 1, 3));
		sent(CommandPrinter.PRINT_LINE, hex("2C 01 02 00 90 01 01 00 03"));
		// Same layout: 1 is 01 00, 500 is F4 01, and 4 is one byte.
		assertEquals(0, printer.printBox(1, 300, 2, 500, 4));
		sent(CommandPrinter.PRINT_BOX, hex("01 00 2C 01 02 00 F4 01 04"));
	}

	@Test
	public void laysOutAPageInPageMode() throws Exception {
		open("P-3");
		// outside page mode the area and the direction send nothing
		assertEquals(0, printer.setPagemodePrintArea(300, 150, 400, 500));
		assertEquals(0, printer.setPagemodeDirection(1));
		// STANDARD_MODE being the next frame shows that the two calls above sent nothing.
		assertEquals(0, printer.setPageMode(0));
		sent(CommandPrinter.STANDARD_MODE);

		assertEquals(0, printer.setPageMode(1));
		sent(CommandPrinter.PAGE_MODE);
		assertEquals(0, printer.setPagemodePrintArea(300, 150, 400, 500));
		sent(CommandPrinter.PRINT_AREA, hex("2C 01 2C 01 90 01 F4 01"));
		assertEquals(0, printer.setPagemodeDirection(2));
		sent(CommandPrinter.PRINT_DIRECION_RIGHT_TO_LEFT);
		assertEquals(0, printer.setPagemodeDirection(9));
		sent(CommandPrinter.PRINT_DIRECION_LEFT_TO_RIGHT);
		assertEquals(0, printer.setPagemodePosition(300, 150));
		sent(CommandPrinter.ABSOLUTE_POSITION, hex("2C 01"), CommandPrinter.ABSOLUTE_VERTICAL_POSITION, hex("2C 01"));
		// Leaving page mode now sends a form feed instead of STANDARD_MODE.
		assertEquals(0, printer.setPageMode(0));
		sent(CommandPrinter.FORM_FEED);
	}

	@Test
	public void printsBitmapsFromAPngFileAndABitmap() throws Exception {
		open("P-3");
		Bitmap bitmap = threeDark();
		File png = File.createTempFile("img", ".png");
		png.deleteOnExit();
		try (OutputStream out = new FileOutputStream(png)) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		// scaled to 16 dots: 2 bytes a row, 4 rows
		assertEquals(0, printer.printBitmap(png.getPath(), 16, 1, 50, false, false));
		// Each doubled row has 6 dark dots, FC, then an empty byte; 02 00 04 00 is 2 bytes by 4
		// rows, and alignment 1 gives center.
		sent(CommandPrinter.ALIGNMENT_CENTER, CommandPrinter.RASTER_BIT_IMAGE_NORMAL, hex("02 00 04 00 FC 00 FC 00 FC 00 FC 00"));
		// Width −2 keeps the bitmap's 8 dots: 1 byte by 2 rows, each E0 (1110 0000); alignment 2
		// gives right.
		assertEquals(0, printer.printBitmap(bitmap, -2, 2, 50, false, false));
		sent(CommandPrinter.ALIGNMENT_RIGHT, CommandPrinter.RASTER_BIT_IMAGE_NORMAL, hex("01 00 02 00 E0 E0"));
	}

	@Test
	public void printsBarcodes() throws Exception {
		open("P-3");
		// Symbology 104 goes out as 44 before the length 7; width 2 and height 80 go as 02 and 50,
		// alignment 1 as center, and the last 2 as HRI below.
		assertEquals(0, printer.print1dBarcode("1234567", 104, 2, 80, 1, 2));
		sent(CommandPrinter.ALIGNMENT_CENTER, CommandPrinter.BAR_CODE_WIDTH, hex("02"), CommandPrinter.BAR_CODE_HEIGHT,
				hex("50"), CommandPrinter.HRI_CHARACTERS_BELOW_BAR_CODE, hex("1D 6B 44 07"), ascii("1234567"));
		// Each setting is its own 1D 28 6B block with a two-byte length: the two 2s give 32 and
		// right alignment, 4 gives 04 and 1 gives 31, then AB is stored and printed.
		assertEquals(0, printer.printQrCode("AB", 2, 2, 4, 1));
		sent(CommandPrinter.ALIGNMENT_RIGHT, hex("1D 28 6B 04 00 31 41 32 00 1D 28 6B 03 00 31 43 04 1D 28 6B 03 00 31 45 31"
				+ " 1D 28 6B 05 00 31 50 30 41 42 1D 28 6B 03 00 31 51 30"));
		// A 0 gives left alignment; 2, 5, 3 and 4 go out as single bytes in order, and the last 2
		// as 30 32.
		assertEquals(0, printer.printPDF417("AB", 0, 0, 2, 5, 3, 4, 2));
		sent(CommandPrinter.ALIGNMENT_LEFT, hex("1D 28 6B 03 00 30 41 02 1D 28 6B 03 00 30 42 05 1D 28 6B 03 00 30 43 03"
				+ " 1D 28 6B 03 00 30 44 04 1D 28 6B 04 00 30 45 30 32 1D 28 6B 05 00 30 50 30 41 42 1D 28 6B 03 00 30 51 30"));
		assertEquals(0, printer.printDataMatrix("AB", 1, 4));
		sent(CommandPrinter.ALIGNMENT_CENTER, hex("1D 28 6B 05 00 36 42 30 00 00 1D 28 6B 03 00 36 43 04"
				+ " 1D 28 6B 05 00 36 50 30 41 42 1D 28 6B 03 00 36 51 30"));
	}

	@Test
	public void readsStatusBatteryAndFirmware() throws Exception {
		open("P-3");
		// Each reply call queues one answer, sent when the printer's next frame to ID 10 arrives.
		hub.reply(10, hex("16"));
		// Bit 2 (04) of 16 is set, so the result is 1 after the off-line request alone.
		assertEquals(1, printer.checkPrinterStatus());
		sent(CommandPrinter.REAL_TIME_OFF_LINE_STATUS);
		// 12 lacks bit 2, so a paper sensor request follows; 72 has bits 5 and 6 set, giving 2.
		hub.reply(10, hex("12"));
		hub.reply(10, hex("72"));
		assertEquals(2, printer.checkPrinterStatus());
		sent(CommandPrinter.REAL_TIME_OFF_LINE_STATUS);
		sent(CommandPrinter.REAL_TIME_PAPER_ROLL_SENSOR_STATUS);

		// Only the third reply byte decides: 31 gives 16.
		hub.reply(10, hex("00 00 31"));
		assertEquals(16, printer.checkBattStatus());
		sent(CommandPrinter.BATTERY_STATUS);

		hub.reply(10, ascii("_1.02\0"));
		byte[] version = new byte[8];
		assertEquals(0, printer.getFirmwareVersion(version));
		sent(CommandPrinter.PRINTER_ID_FIRMWARE_VERSION);
		// The reply lands in the caller's array as received, underscore included, and the other
		// bytes stay zero.
		assertArrayEquals(Arrays.copyOf(ascii("_1.02"), 8), version);
	}

	@Test
	public void reportsStatusBackAndPassesDirectIO() throws Exception {
		open("P-3");
		List<byte[]> data = new CopyOnWriteArrayList<>();
		List<byte[]> directIO = new CopyOnWriteArrayList<>();
		printer.addDataListener(e -> data.add(e.getData()));
		printer.addDirectIOListener(e -> directIO.add(e.getData()));
		// The ASB value stays 0 until a status frame comes; 3C 00 00 0F then raises 1 as the
		// second event, after 2001.
		assertEquals(0, printer.getASB());
		assertEquals(0, printer.asbEnable(true));
		sent(CommandPrinter.ENABLE_ASB);
		hub.send(10, hex("3C 00 00 0F"));
		assertEquals(1, (int) await(status, 2).get(1));
		assertEquals(1, printer.getASB());

		assertEquals(0, printer.directIO(hex("1D 49 42")));
		sent(hex("1D 49 42"));
		// only process 25 (set by nothing in the library) hands received bytes to data listeners
		MPosControllerDevices.getServiceManager().setProcess(25);
		hub.send(10, ascii("ok"));
		assertArrayEquals(ascii("ok"), await(data, 1).get(0));
		// Handing over one frame resets the process to 1000.
		assertEquals(1000, MPosControllerDevices.getServiceManager().getProcess());
		// process 1013 (also set by nothing) stores a code page reply once, without its 5F
		MPosControllerDevices.getServiceManager().setProcess(1013);
		hub.send(10, ascii("_PC437\0"));
		// Waits up to 500 rounds of 10 ms for the process to leave 1013.
		for (int i = 0; i < 500 && MPosControllerDevices.getServiceManager().getProcess() == 1013; i++) {
			idle();
			Thread.sleep(10);
		}
		assertEquals("PC437", MPosControllerDevices.getServiceManager().getCodepage());
		assertEquals(0, printer.asbEnable(false));
		sent(CommandPrinter.DISABLE_ASB);
		// Neither the directIO call nor the received frames reached the DirectIO listener.
		assertTrue(directIO.isEmpty());
	}

	/** 8 x 2 dots, the left 3 of each row dark. */
	static Bitmap threeDark() {
		Bitmap bitmap = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 8; x++) {
			bitmap.setPixel(x, 0, x < 3 ? Color.BLACK : Color.WHITE);
			bitmap.setPixel(x, 1, x < 3 ? Color.BLACK : Color.WHITE);
		}
		return bitmap;
	}
}
