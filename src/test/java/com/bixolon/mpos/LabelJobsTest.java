/*
 * Runs each label printer job end to end over the network link and checks either the exact bytes
 * the hub receives for a device or the value the printer reports back. Each test starts the hub
 * with the attached device IDs, opens a printer, calls a job and reads its command with sent or
 * hub.next. Read-back jobs need their replies placed on the hub before the call. Commands are
 * compared as text plus the terminator, or as raw bytes where text encoding or images put
 * non-ASCII bytes on the wire.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bixolon.mpos.connectivity.ConnectivityHandler;
import com.bixolon.mpos.event.DirectIOEvent;
import com.bixolon.mpos.event.DirectIOListener;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each label printer job as an app runs it, over the network link to the stand-in hub. */
public class LabelJobsTest extends LabelHubTest {
	/**
	 * Short name for the terminator that ends every command, used when building expected byte
	 * arrays.
	 */
	private static final String T = CommandPrinter.TERMINATER;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void opensSendsControlCommandsAndCloses() throws Exception {
		startHub(3);
		MPosControllerLabelPrinter printer = label();
		List<Integer> status = new CopyOnWriteArrayList<>();
		printer.addStatusUpdateListener(e -> status.add(e.getStatus()));
		// Before openService the printer answers 1006 and puts nothing on the wire.
		assertEquals(1006, printer.initializePrinter());

		assertEquals(0, printer.openService(context));
		// Status 2001 reaches the listener asynchronously, so the test waits on the list instead
		// of reading it straight away.
		assertEquals(2001, (int) await(status, 1).get(0));
		assertEquals(true, printer.isOpen());
		assertEquals(3, printer.getDeviceId());
		// Opening first sends PNP_DISABLE to ID 0, the hub itself, before any device command.
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));

		assertEquals(0, printer.initializePrinter());
		sent(3, "@");
		assertEquals(0, printer.printerInformation(null));
		sent(3, "PI");
		assertEquals(0, printer.bufferClear(null));
		sent(3, "CB");

		// Once closed, the printer answers 1006 again, just as it did before opening.
		assertEquals(0, printer.closeService(0));
		assertFalse(printer.isOpen());
		assertEquals(1006, printer.bufferClear(null));
	}

	@Test
	public void opensByDeviceIdAsTheAppsFirstOpenAndPrints() throws Exception {
		startHub(8);
		MPosControllerLabelPrinter printer = label();
		assertEquals(0, printer.openService(8, context));
		idle();
		assertEquals(8, printer.getDeviceId());
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));
		assertEquals(0, printer.printBuffer(1));
		assertEquals("P1,", new String(hub.next(8), 0, 3));
	}

	@Test
	public void drawsTextWithItsEncodingAndBarcodes() throws Exception {
		MPosControllerLabelPrinter printer = openLabel(2);
		// Device font text: right space 3 goes out as C3 (a negative value as E, for example E-2),
		// both flags set give R,B, and alignment 2 gives R. LabelRulesTest shows alignment 0 as F
		// and 1 as L.
		assertEquals(0, printer.drawTextDeviceFont("AB", 10, 20, '0', 6, 6, 3, 3, true, true, 2));
		sent(2, "T10,20,0,6,6,C3,3,R,B,R,'AB'");
		assertEquals(0, printer.drawTextVectorFont("AB", 10, 20, '1', 2, 3, -2, 1, true, false, true, true, 2));
		sent(2, "V10,20,1,2,3,E-2,N,R,I,1,C,1,'AB'");

		assertEquals(0, printer.setCharacterSet(15, 22));
		sent(2, "CS15,22");
		// setCharacterset and setTextEncoding send nothing to the device, so the next command read
		// for device 2 is the text command itself.
		assertEquals(0, printer.setCharacterset(1252, 3));
		assertEquals(1252, printer.getCharacterset());
		assertEquals(0, printer.setTextEncoding(65001));
		// Under 65001 the é goes out as the two UTF-8 bytes C3 A9. Under 1252 it goes out as the
		// single byte E9.
		assertEquals(0, printer.drawTextDeviceFont("\u00e9", 0, 0, 'a', 1, 1, 0, 0, false, false, 0));
		assertArrayEquals(bytes("T0,0,a,1,1,0,0,N,N,F,'", 0xC3, 0xA9, "'" + T), hub.next(2));
		assertEquals(0, printer.setTextEncoding(1252));
		// 1D barcodes send their last argument (3) before the two before it, so 8, 20, 3 goes out
		// as 3,8,20.
		assertEquals(0, printer.drawBarcode1D("\u00e9", 1, 2, 16, 50, 0, 1, 8, 20, 3));
		assertArrayEquals(bytes("B11,2,16,50,0,1,3,8,20,'", 0xE9, "'" + T), hub.next(2));

		// 2D codes go out as B2, then x and y, a symbology letter and its fields. Code49 uses F,
		// CodaBlock uses C and MicroPDF uses B.
		printer.drawBarcodeMaxiCode("M", 1, 2, 4);
		sent(2, "B21,2,M,4,'M'");
		printer.drawBarcodePDF417("P", 1, 2, 90, 30, 8, 2, 1, 1, 9, 99, 3);
		sent(2, "B21,2,P,90,30,8,2,1,1,9,99,3,'P'");
		// QR sends its fifth argument before the error level and its fourth after it, so 4, 2, 'H'
		// goes out as 2,H,4.
		printer.drawBarcodeQRCode("Q", 1, 2, 4, 2, 'H', 3);
		sent(2, "B21,2,Q,2,H,4,3,'Q'");
		// The DataMatrix flag goes out as R when true and as N when false.
		printer.drawBarcodeDataMatrix("D", 1, 2, 4, true, 3);
		sent(2, "B21,2,D,4,R,3,'D'");
		printer.drawBarcodeAztec("A", 1, 2, 10, 1, 99, 1, 26, "12", 3);
		sent(2, "B21,2,A,10,1,99,1,26,12,3,'A'");
		printer.drawBarcodeCode49("C", 1, 2, 5, 6, 7, 2, 7, 3);
		sent(2, "B21,2,F,5,6,7,2,7,3,'C'");
		printer.drawBarcodeCodaBlock("CB", 1, 2, 3, 1, 0, 1, 62, 'A', 18, 0);
		sent(2, "B21,2,C,3,1,0,1,62,A,18,0,'CB'");
		printer.drawBarcodeMicroPDF("U", 1, 2, 8, 99, 33, 3);
		sent(2, "B21,2,B,8,99,33,3,'U'");
		// IMB puts its last argument before the fourth, so 1, 3 goes out as 3,1. MSI swaps its
		// last two (1,3 becomes 3,1), and so does Plessey (2,3 becomes 3,2).
		printer.drawBarcodeIMB("I", 1, 2, 1, 3);
		sent(2, "B31,2,I,3,1,'I'");
		printer.drawBarcodeMSI("S", 1, 2, 4, 5, 6, 3, 1, 1, 3);
		sent(2, "B31,2,M,4,5,6,3,1,3,1,'S'");
		printer.drawBarcodePlessey("L", 1, 2, 4, 5, 6, 1, 2, 3);
		sent(2, "B31,2,P,4,5,6,1,3,2,'L'");
		printer.drawBarcodeTLC39("T", 1, 2, 4, 5, 6, 255, 10, 3);
		sent(2, "B31,2,T,4,5,6,255,10,3,'T'");
		assertEquals(0, printer.drawBarcodeRSS("R", 1, 2, 11, 4, 5, 6, 7, 3));
		sent(2, "B31,2,R,11,4,5,6,7,3,'R'");
	}

	@Test
	public void drawsGraphicsSetsUpAndPrints() throws Exception {
		MPosControllerLabelPrinter printer = openLabel(9);
		// Shape B keeps its trailing field. Among O, E, D and S only S does, as LabelRulesTest
		// shows.
		assertEquals(0, printer.drawBlock(10, 10, 100, 50, 'B', 3));
		sent(9, "BD10,10,100,50,B,3");
		assertEquals(0, printer.drawCircle(5, 6, 6, 4));
		sent(9, "CD5,6,6,4");

		// 16 x 2 dots, the left 12 black: rows FF F0, a run of FF then a plain byte
		Bitmap image = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		for (int x = 0; x < 12; x++) {
			image.setPixel(x, 0, Color.BLACK);
			image.setPixel(x, 1, Color.BLACK);
		}
		byte[] rle = bytes(0xFF, 1, 0xF0, 0xFF, 1, 0xF0);
		// After LCR and one byte, x and y each go out as two little-endian bytes: 300 becomes 2C
		// 01 here, and 513 becomes 01 02 in the file case. Then come 2 and 2 as two bytes each,
		// the row width in bytes for 16 dots and the row count.
		assertEquals(0, printer.drawImage(image, 300, 2, 16));
		assertArrayEquals(bytes("LCR", 0, 0x2C, 1, 2, 0, 2, 0, 2, 0, rle, T), hub.next(9));
		File png = folder.newFile("label.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The PNG read back from the file yields the same row bytes as the in-memory bitmap.
		assertEquals(0, printer.drawImageFile(png.getPath(), 0, 513, 16));
		assertArrayEquals(bytes("LCR", 0, 0, 0, 1, 2, 2, 0, 2, 0, rle, T), hub.next(9));

		printer.setPrintingType('t');
		sent(9, "STt");
		printer.setMarginValue(-1, 20);
		sent(9, "SM-1,20");
		printer.setBackFeedOption(true, 40);
		sent(9, "SF1,40");
		// These values sit on the edges that LabelRulesTest accepts: length 2432, width 864, speed
		// 6, density 20, and offset and cutter at -100 and 100.
		printer.setLength(2432, 24, 'B', 5);
		sent(9, "SL2432,24,B,5");
		printer.setWidth(864);
		sent(9, "SW864");
		printer.setBufferMode(true);
		sent(9, "SB1");
		printer.setSpeed(6);
		sent(9, "SS6");
		printer.setDensity(20);
		sent(9, "SD20");
		printer.setOrientation('T');
		sent(9, "SOT");
		printer.offsetValue(-100);
		sent(9, "SA-100");
		printer.setCutterPosition(100);
		sent(9, "TA100");
		// With the cutter on, the count follows as a second field, so this call sends CUTy,5.
		assertEquals(0, printer.setAutoCutter(true, 5));
		sent(9, "CUTy,5");

		// The count goes out twice ("P3,3"); only the first is checked
		assertEquals(0, printer.printBuffer(65535));
		String print = new String(hub.next(9));
		assertEquals(true, print.startsWith("P65535") && print.endsWith(T));
	}

	@Test
	public void readsStatusModelAndFirmwareFromTheHub() throws Exception {
		MPosControllerLabelPrinter printer = openLabel(4);
		// The first reply 0 has none of the bits checked, so a second request, ^cp, follows. The
		// lowest of the checked bits set in 0xC0 is 0x40, which gives 64.
		hub.reply(4, new byte[] {0});
		hub.reply(4, new byte[] {0, (byte) 0xC0});
		assertEquals(64, printer.checkPrinterStatus());
		assertArrayEquals(ascii("^cu"), hub.next(4));
		assertArrayEquals(ascii("^cp"), hub.next(4));

		// The model name and firmware version come back as the reply's bytes in hex, separated by
		// spaces. Their requests carry the terminator, while ^cu and ^cp do not.
		hub.reply(4, ascii("XD5"));
		assertEquals("58 44 35", printer.getModelName());
		sent(4, "^PI0");
		hub.reply(4, ascii("V1.0"));
		assertEquals("56 31 2E 30", printer.getFirmwareVersion());
		sent(4, "^PI2");
	}

	@Test
	public void endsATransactionSendsDirectIOAndCallsListeners() throws Exception {
		MPosControllerLabelPrinter printer = openLabel(5);
		// Only ending a transaction that was started sends PRINTER_ID_MANUFACTURER. The second
		// call with 0 sends nothing, so the next command read is the directIO bytes.
		printer.setTransactionControl(1);
		printer.setTransactionControl(0);
		assertArrayEquals(CommandPrinter.PRINTER_ID_MANUFACTURER, hub.next(5));
		printer.setTransactionControl(0);
		assertEquals(0, printer.getTransactionControl());
		assertEquals(0, printer.directIO(new byte[] {0x1B, 0x40}));
		assertArrayEquals(new byte[] {0x1B, 0x40}, hub.next(5));

		List<DirectIOEvent> direct = new CopyOnWriteArrayList<>();
		List<Integer> status = new CopyOnWriteArrayList<>();
		DirectIOListener listener = direct::add;
		printer.addDirectIOListener(listener);
		printer.addStatusUpdateListener(e -> status.add(e.getStatus()));
		DirectIOEvent answer = new DirectIOEvent(printer, new byte[] {1});
		// An event put on the static eventQueue is handed to the registered DirectIO listeners.
		MPosControllerLabelPrinter.eventQueue.put(answer);
		assertEquals(answer, await(direct, 1).get(0));
		printer.removeDirectIOListener(listener);
		// This event is queued after the listener is removed, so direct must still hold one event
		// once status 2000 from the dropped link has arrived.
		MPosControllerLabelPrinter.eventQueue.put(answer);
		hub.dropLink();
		assertEquals(2000, (int) await(status, 1).get(0));
		assertEquals(1, direct.size());
	}

	@Test
	public void printsDirectlyWithoutTheHubHeader() throws Exception {
		// With command mode 1 set on both the hub and the connectivity handler, the open needs no
		// attached IDs, reports device 10 and sends no PNP_DISABLE.
		startHub().setCommandMode(1);
		ConnectivityHandler.getInstance(context, null).selectCommandMode(1);
		MPosControllerLabelPrinter printer = label();
		assertEquals(0, printer.openService(context));
		idle();
		assertEquals(true, printer.isOpen());
		assertEquals(10, printer.getDeviceId());
		assertEquals(0, printer.drawCircle(1, 2, 3, 4));
		assertArrayEquals(ascii("CD1,2,3,4" + T), hub.next(10));
		// First reply 0x08 gives 2048 here, the same mapping that
		// statusTakesTheLowestBitOfTheFirstReplyElseOfTheSecond checks.
		hub.reply(10, new byte[] {0x08});
		assertEquals(2048, printer.checkPrinterStatus());
		assertArrayEquals(ascii("^cu"), hub.next(10));
		hub.reply(10, ascii("XD5"));
		assertEquals("58 44 35", printer.getModelName());
		assertArrayEquals(ascii("^PI0" + T), hub.next(10));
		hub.reply(10, ascii("V1.0"));
		assertEquals("56 31 2E 30", printer.getFirmwareVersion());
		assertArrayEquals(ascii("^PI2" + T), hub.next(10));
	}
}
