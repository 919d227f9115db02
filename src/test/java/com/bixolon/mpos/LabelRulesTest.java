/*
 * Pins down the rules that the label printer's jobs keep: what they answer before opening, how
 * opening picks a device, which argument values make a job send nothing, which optional fields get
 * dropped, and how one or two status replies become one number. The range tests pass a batch of
 * calls that should be rejected to sendsNothing. This works only after printer and id are set,
 * which each range test does when it opens its printer.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.function.LongSupplier;

/** The rules the label printer's jobs rest on: opening, range checks, optional fields, status. */
public class LabelRulesTest extends LabelHubTest {
	private MPosControllerLabelPrinter printer;
	private int id;

	/** Asserts each call returned 0 and sent nothing: the next command the hub gets is "@". */
	private void sendsNothing(long... results) throws InterruptedException {
		for (long result : results) {
			// A rejected call still returns 0 instead of an error code, so the result alone cannot
			// tell a rejection from a sent command.
			assertEquals(0, result);
		}
		// initializePrinter acts as the probe: if any rejected call had still sent bytes, sent
		// would find those before the "@".
		printer.initializePrinter();
		sent(id, "@");
	}

	@Test
	public void everyJobAnswers1006UntilOpen() throws Exception {
		MPosControllerLabelPrinter p = new MPosControllerLabelPrinter();
		// This printer has no interface selected, so the open answers 1001. It is never recorded,
		// so closeLabels leaves it alone.
		assertEquals(1001, p.openService(context));
		// The list includes arguments that are rejected on an open printer, such as a null image,
		// and these still answer 1006. The open check therefore comes before any argument check.
		LongSupplier[] jobs = {p::initializePrinter, () -> p.printerInformation(null), () -> p.bufferClear(null),
				() -> p.setCharacterset(1, 1), () -> p.setTextEncoding(1), () -> p.setCharacterSet(0, 0),
				() -> p.drawTextDeviceFont("A", 0, 0, 0, 1, 1, 0, 0, false, false, 0),
				() -> p.drawTextVectorFont("A", 0, 0, 0, 1, 1, 0, 0, false, false, false, false, 0),
				() -> p.drawBarcode1D("1", 0, 0, 1, 1, 0, 0, 0, 0, 0), () -> p.drawBarcodeMaxiCode("1", 0, 0, 0),
				() -> p.drawBarcodePDF417("1", 0, 0, 3, 1, 0, 0, 0, 0, 2, 4, 0), () -> p.drawBarcodeQRCode("1", 0, 0, 1, 1, 'L', 0),
				() -> p.drawBarcodeDataMatrix("1", 0, 0, 1, false, 0), () -> p.drawBarcodeAztec("1", 0, 0, 1, 0, 0, 0, 1, "1", 0),
				() -> p.drawBarcodeCode49("1", 0, 0, 1, 1, 1, 0, 0, 0), () -> p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, 0, 2, 'A', 1, 0),
				() -> p.drawBarcodeMicroPDF("1", 0, 0, 2, 1, 0, 0), () -> p.drawBarcodeIMB("1", 0, 0, 0, 0),
				() -> p.drawBarcodeMSI("1", 0, 0, 1, 1, 1, 0, 0, 0, 0), () -> p.drawBarcodePlessey("1", 0, 0, 1, 1, 1, 0, 0, 0),
				() -> p.drawBarcodeTLC39("1", 0, 0, 1, 1, 1, 1, 1, 0), () -> p.drawBarcodeRSS("1", 0, 0, 0, 1, 1, 1, 1, 0),
				() -> p.drawBlock(0, 0, 1, 1, 'O', 0), () -> p.drawCircle(0, 0, 1, 1), () -> p.drawImage(null, 0, 0, 8),
				() -> p.drawImageFile("a.png", 0, 0, 8), () -> p.printBuffer(1), () -> p.setPrintingType('d'),
				() -> p.setMarginValue(0, 0), () -> p.setBackFeedOption(false, 0), () -> p.setLength(0, 0, 'G', 0),
				() -> p.setWidth(0), () -> p.setBufferMode(false), () -> p.setSpeed(0), () -> p.setDensity(0),
				() -> p.setOrientation('T'), () -> p.offsetValue(0), () -> p.setCutterPosition(0),
				() -> p.setAutoCutter(false, 0), p::checkPrinterStatus, () -> p.directIO(new byte[] {1})};
		for (LongSupplier job : jobs) {
			assertEquals(1006, job.getAsLong());
		}
		// The two read-back jobs answer null instead of 1006.
		assertNull(p.getModelName());
		assertNull(p.getFirmwareVersion());
	}

	@Test
	public void opensTheFirstFreePrinterOrTheChosenOneOnce() throws Exception {
		// With IDs 10, 5 and 2 attached, the first open takes 2, the lowest, not the first one
		// listed.
		MPosControllerLabelPrinter first = openLabel(10, 5, 2);
		assertEquals(2, first.getDeviceId());
		// Opening an already open printer again answers 1.
		assertEquals(1, first.openService(context));
		MPosControllerLabelPrinter chosen = label();
		assertEquals(0, chosen.openService(5, context));
		idle();
		assertEquals(5, chosen.getDeviceId());
		chosen.initializePrinter();
		sent(5, "@");
		first.bufferClear(null);
		sent(2, "CB");

		MPosControllerLabelPrinter third = label();
		// With 2 and 5 taken, both the open by ID 2 and the open without an ID answer 1006, even
		// though 10 is still attached, and the printer stays closed.
		assertEquals(1006, third.openService(2, context));
		assertEquals(1006, third.openService(context));
		idle();
		assertFalse(third.isOpen());
	}

	@Test
	public void countDownReturnsWhenNoJobWaits() throws Exception {
		// the print loop calls it after each job, in the default sync mode
		Thread loop = new Thread(new MPosControllerLabelPrinter()::countDown);
		// As a daemon, a countDown that blocks cannot keep the test JVM alive. The join allows it
		// one second.
		loop.setDaemon(true);
		loop.start();
		loop.join(1000);
		assertFalse(loop.isAlive());
	}

	@Test
	public void openFindingNoDeviceReturns1005() throws Exception {
		startHub();
		MPosControllerLabelPrinter p = label();
		// With no device attached, the open answers 1005.
		assertEquals(1005, p.openService(context));
		idle();
		assertFalse(p.isOpen());
	}

	@Test
	public void textAndBarcodeCommandsCheckTheirRangesAndOptionalFields() throws Exception {
		printer = openLabel(id = 1);
		MPosControllerLabelPrinter p = printer;
		// Device font width and height must be 1 to 6 and rotation 0 to 3. Empty text is rejected
		// by both font calls.
		sendsNothing(p.drawTextDeviceFont("", 0, 0, '0', 1, 1, 0, 0, false, false, 0),
				p.drawTextDeviceFont("A", 0, 0, '0', 0, 1, 0, 0, false, false, 0),
				p.drawTextDeviceFont("A", 0, 0, '0', 7, 1, 0, 0, false, false, 0),
				p.drawTextDeviceFont("A", 0, 0, '0', 1, 0, 0, 0, false, false, 0),
				p.drawTextDeviceFont("A", 0, 0, '0', 1, 7, 0, 0, false, false, 0),
				p.drawTextDeviceFont("A", 0, 0, '0', 1, 1, 0, -1, false, false, 0),
				p.drawTextDeviceFont("A", 0, 0, '0', 1, 1, 0, 4, false, false, 0),
				p.drawTextVectorFont("", 0, 0, '0', 1, 1, 0, 0, false, false, false, false, 0),
				p.drawTextVectorFont("A", 0, 0, '0', 1, 1, 0, -1, false, false, false, false, 0),
				p.drawTextVectorFont("A", 0, 0, '0', 1, 1, 0, 4, false, false, false, false, 0));
		// Right space -2 goes out as E-2, 0 goes out as 0, and device alignment 1 goes out as L.
		p.drawTextDeviceFont("A", 0, 0, '0', 1, 1, -2, 0, false, false, 1);
		sent(1, "T0,0,0,1,1,E-2,0,N,N,L,'A'");
		// Vector alignment 0 gives L and 1 gives R. The second flag alone fills only the B slot,
		// and positive right space 4 goes out as C4.
		p.drawTextVectorFont("A", 0, 0, '0', 1, 1, 0, 0, false, true, false, false, 0);
		sent(1, "V0,0,0,1,1,0,B,N,N,0,L,0,'A'");
		p.drawTextVectorFont("A", 0, 0, '0', 1, 1, 4, 0, false, false, false, false, 1);
		sent(1, "V0,0,0,1,1,C4,N,N,N,0,R,0,'A'");
		// an alignment other than 0..2 sends no alignment field
		p.drawTextDeviceFont("A", 0, 0, '0', 1, 1, 0, 0, false, false, 3);
		sent(1, "T0,0,0,1,1,0,0,N,N,'A'");
		p.drawTextVectorFont("A", 0, 0, '0', 1, 1, 0, 0, false, false, false, false, 3);
		sent(1, "V0,0,0,1,1,0,N,N,N,0,0,'A'");

		// 1D barcodes reject empty data, a type outside 0 to 16, an eighth argument outside 0 to 8
		// and a last argument outside 0 to 3.
		sendsNothing(p.drawBarcode1D("", 0, 0, 0, 1, 0, 0, 0, 0, 0), p.drawBarcode1D("1", 0, 0, -1, 1, 0, 0, 0, 0, 0),
				p.drawBarcode1D("1", 0, 0, 17, 1, 0, 0, 0, 0, 0), p.drawBarcode1D("1", 0, 0, 0, 1, 0, 0, -1, 0, 0),
				p.drawBarcode1D("1", 0, 0, 0, 1, 0, 0, 9, 0, 0), p.drawBarcode1D("1", 0, 0, 0, 1, 0, 0, 0, 0, -1),
				p.drawBarcode1D("1", 0, 0, 0, 1, 0, 0, 0, 0, 4));
		// The ninth argument is optional: 0 goes out as a field, while 21 or -1 drops it entirely
		// and leaves one field fewer.
		p.drawBarcode1D("1", 0, 0, 0, 1, 2, 3, 0, 0, 0);
		sent(1, "B10,0,0,1,2,3,0,0,0,'1'");
		p.drawBarcode1D("1", 0, 0, 0, 1, 2, 3, 0, 21, 0);
		sent(1, "B10,0,0,1,2,3,0,0,'1'");
		p.drawBarcode1D("1", 0, 0, 0, 1, 2, 3, 0, -1, 0);
		sent(1, "B10,0,0,1,2,3,0,0,'1'");

		// PDF417 bounds, in argument order: 3–90, 1–30, 0–8, 0–2, at most 1, 0–1, 2–9, 4–99, 0–3.
		// QR needs 1–4, then 1–2, and a known error letter, so 'A' fails. DataMatrix needs 1–4.
		// MaxiCode rejects 1 and 5 but accepts 0 and 4.
		sendsNothing(p.drawBarcodeMaxiCode("", 0, 0, 0), p.drawBarcodeMaxiCode("1", 0, 0, 1), p.drawBarcodeMaxiCode("1", 0, 0, 5),
				p.drawBarcodePDF417("", 0, 0, 3, 1, 0, 0, 0, 0, 2, 4, 0), p.drawBarcodePDF417("1", 0, 0, 2, 1, 0, 0, 0, 0, 2, 4, 0),
				p.drawBarcodePDF417("1", 0, 0, 91, 1, 0, 0, 0, 0, 2, 4, 0), p.drawBarcodePDF417("1", 0, 0, 3, 0, 0, 0, 0, 0, 2, 4, 0),
				p.drawBarcodePDF417("1", 0, 0, 3, 31, 0, 0, 0, 0, 2, 4, 0), p.drawBarcodePDF417("1", 0, 0, 3, 1, -1, 0, 0, 0, 2, 4, 0),
				p.drawBarcodePDF417("1", 0, 0, 3, 1, 9, 0, 0, 0, 2, 4, 0), p.drawBarcodePDF417("1", 0, 0, 3, 1, 0, -1, 0, 0, 2, 4, 0),
				p.drawBarcodePDF417("1", 0, 0, 3, 1, 0, 3, 0, 0, 2, 4, 0), p.drawBarcodePDF417("1", 0, 0, 3, 1, 0, 0, 2, 0, 2, 4, 0),
				p.drawBarcodePDF417("1", 0, 0, 3, 1, 0, 0, 0, -1, 2, 4, 0), p.drawBarcodePDF417("1", 0, 0, 3, 1, 0, 0, 0, 2, 2, 4, 0),
				p.drawBarcodePDF417("1", 0, 0, 3, 1, 0, 0, 0, 0, 1, 4, 0), p.drawBarcodePDF417("1", 0, 0, 3, 1, 0, 0, 0, 0, 10, 4, 0),
				p.drawBarcodePDF417("1", 0, 0, 3, 1, 0, 0, 0, 0, 2, 3, 0), p.drawBarcodePDF417("1", 0, 0, 3, 1, 0, 0, 0, 0, 2, 100, 0),
				p.drawBarcodePDF417("1", 0, 0, 3, 1, 0, 0, 0, 0, 2, 4, -1), p.drawBarcodePDF417("1", 0, 0, 3, 1, 0, 0, 0, 0, 2, 4, 4),
				p.drawBarcodeQRCode("", 0, 0, 1, 1, 'L', 0), p.drawBarcodeQRCode("1", 0, 0, 0, 1, 'L', 0),
				p.drawBarcodeQRCode("1", 0, 0, 5, 1, 'L', 0), p.drawBarcodeQRCode("1", 0, 0, 1, 0, 'L', 0),
				p.drawBarcodeQRCode("1", 0, 0, 1, 3, 'L', 0), p.drawBarcodeQRCode("1", 0, 0, 1, 1, 'A', 0),
				p.drawBarcodeQRCode("1", 0, 0, 1, 1, 'L', -1), p.drawBarcodeQRCode("1", 0, 0, 1, 1, 'L', 4),
				p.drawBarcodeDataMatrix("", 0, 0, 1, false, 0), p.drawBarcodeDataMatrix("1", 0, 0, 0, false, 0),
				p.drawBarcodeDataMatrix("1", 0, 0, 5, false, 0), p.drawBarcodeDataMatrix("1", 0, 0, 1, false, -1),
				p.drawBarcodeDataMatrix("1", 0, 0, 1, false, 4));
		p.drawBarcodeMaxiCode("1", 0, 0, 0);
		sent(1, "B20,0,M,0,'1'");
		p.drawBarcodePDF417("1", 0, 0, 3, 1, 0, 0, 0, 0, 2, 4, 0);
		sent(1, "B20,0,P,3,1,0,0,0,0,2,4,0,'1'");
		p.drawBarcodeQRCode("1", 0, 0, 1, 1, 'L', 0);
		// QR error levels L, M and Q, like H in LabelJobsTest, go out unchanged as the letter.
		sent(1, "B20,0,Q,1,L,1,0,'1'");
		p.drawBarcodeQRCode("1", 0, 0, 1, 1, 'M', 0);
		sent(1, "B20,0,Q,1,M,1,0,'1'");
		p.drawBarcodeQRCode("1", 0, 0, 1, 1, 'Q', 0);
		sent(1, "B20,0,Q,1,Q,1,0,'1'");
		p.drawBarcodeDataMatrix("1", 0, 0, 1, false, 0);
		sent(1, "B20,0,D,1,N,0,'1'");

		// every format needs data, cMode 1..10 and Mode 0..1; format 300 also its own fields
		sendsNothing(p.drawBarcodeAztec("", 0, 0, 1, 0, 0, 0, 1, "1", 0), p.drawBarcodeAztec("1", 0, 0, 0, 0, 0, 0, 1, "1", 0),
				p.drawBarcodeAztec("1", 0, 0, 11, 0, 0, 0, 1, "1", 0), p.drawBarcodeAztec("1", 0, 0, 1, -1, 0, 0, 1, "1", 0),
				p.drawBarcodeAztec("1", 0, 0, 1, 2, 0, 0, 1, "1", 0), p.drawBarcodeAztec("1", 0, 0, 1, 0, -1, 0, 1, "1", 0),
				p.drawBarcodeAztec("1", 0, 0, 1, 0, 100, 0, 1, "1", 0), p.drawBarcodeAztec("1", 0, 0, 1, 0, 105, 0, 1, "1", 0),
				p.drawBarcodeAztec("1", 0, 0, 1, 0, 200, 0, 1, "1", 0), p.drawBarcodeAztec("1", 0, 0, 1, 0, 205, 0, 1, "1", 0),
				p.drawBarcodeAztec("1", 0, 0, 1, 0, 300, -1, 1, "1", 0), p.drawBarcodeAztec("1", 0, 0, 1, 0, 300, 2, 1, "1", 0),
				p.drawBarcodeAztec("1", 0, 0, 1, 0, 300, 0, 0, "1", 0), p.drawBarcodeAztec("1", 0, 0, 1, 0, 300, 0, 27, "1", 0),
				p.drawBarcodeAztec("1", 0, 0, 1, 0, 300, 0, 1, "", 0),
				p.drawBarcodeAztec("1", 0, 0, 1, 0, 300, 0, 1, "1234567890123456789012345", 0),
				p.drawBarcodeAztec("1", 0, 0, 1, 0, 300, 0, 1, "1", -1), p.drawBarcodeAztec("1", 0, 0, 1, 0, 300, 0, 1, "1", 4));
		p.drawBarcodeAztec("1", 0, 0, 1, 0, 0, 0, 1, "1", 0);
		sent(1, "B20,0,A,1,0,0,0,1,1,0,'1'");
		p.drawBarcodeAztec("1", 0, 0, 1, 0, 101, 0, 1, "1", 0);
		sent(1, "B20,0,A,1,0,101,0,1,1,0,'1'");
		p.drawBarcodeAztec("1", 0, 0, 1, 0, 204, 0, 1, "1", 0);
		sent(1, "B20,0,A,1,0,204,0,1,1,0,'1'");
		// Format 300 accepts a 24-character string but rejects 25 characters or an empty one, and
		// its next two arguments must be 0 to 1 and 1 to 26.
		p.drawBarcodeAztec("1", 0, 0, 1, 0, 300, 0, 1, "123456789012345678901234", 0);
		sent(1, "B20,0,A,1,0,300,0,1,123456789012345678901234,0,'1'");

		// Code49 needs 0–2 and 0–7 before the last argument. CodaBlock needs 0–1, then 2–62, then
		// a mode letter among A, E and F, and its last argument 1 is rejected. MicroPDF needs 2–8,
		// 1–99 and 0–33. Every last argument must be 0 to 3.
		sendsNothing(p.drawBarcodeCode49("", 0, 0, 1, 1, 1, 0, 0, 0), p.drawBarcodeCode49("1", 0, 0, 1, 1, 1, -1, 0, 0),
				p.drawBarcodeCode49("1", 0, 0, 1, 1, 1, 3, 0, 0), p.drawBarcodeCode49("1", 0, 0, 1, 1, 1, 0, -1, 0),
				p.drawBarcodeCode49("1", 0, 0, 1, 1, 1, 0, 8, 0), p.drawBarcodeCode49("1", 0, 0, 1, 1, 1, 0, 0, -1),
				p.drawBarcodeCode49("1", 0, 0, 1, 1, 1, 0, 0, 4),
				p.drawBarcodeCodaBlock("", 0, 0, 1, 1, 1, 0, 2, 'A', 1, 0), p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, -1, 2, 'A', 1, 0),
				p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, 2, 2, 'A', 1, 0), p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, 0, 1, 'A', 1, 0),
				p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, 0, 63, 'A', 1, 0), p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, 0, 2, 'B', 1, 0),
				p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, 0, 2, 'A', 1, 1), p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, 0, 2, 'A', 0, 0),
				p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, 0, 2, 'A', 19, 0), p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, 0, 2, 'E', 1, 0),
				p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, 0, 2, 'F', 5, 0),
				p.drawBarcodeMicroPDF("", 0, 0, 2, 1, 0, 0), p.drawBarcodeMicroPDF("1", 0, 0, 1, 1, 0, 0),
				p.drawBarcodeMicroPDF("1", 0, 0, 9, 1, 0, 0), p.drawBarcodeMicroPDF("1", 0, 0, 2, 0, 0, 0),
				p.drawBarcodeMicroPDF("1", 0, 0, 2, 100, 0, 0), p.drawBarcodeMicroPDF("1", 0, 0, 2, 1, -1, 0),
				p.drawBarcodeMicroPDF("1", 0, 0, 2, 1, 34, 0), p.drawBarcodeMicroPDF("1", 0, 0, 2, 1, 0, -1),
				p.drawBarcodeMicroPDF("1", 0, 0, 2, 1, 0, 4));
		p.drawBarcodeCode49("1", 0, 0, 1, 1, 1, 0, 0, 0);
		sent(1, "B20,0,F,1,1,1,0,0,0,'1'");
		p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, 0, 2, 'A', 1, 0);
		sent(1, "B20,0,C,1,1,1,0,2,A,1,0,'1'");
		// The count after the mode letter depends on the letter: A allows 1 to 18 (0 and 19 fail),
		// E takes 2, and F takes 4 but rejects 5.
		p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, 0, 2, 'E', 2, 0);
		sent(1, "B20,0,C,1,1,1,0,2,E,2,0,'1'");
		p.drawBarcodeCodaBlock("1", 0, 0, 1, 1, 1, 0, 2, 'F', 4, 0);
		sent(1, "B20,0,C,1,1,1,0,2,F,4,0,'1'");
		p.drawBarcodeMicroPDF("1", 0, 0, 2, 1, 0, 0);
		sent(1, "B20,0,B,2,1,0,0,'1'");

		// IMB needs 0–1. MSI needs 0–3, 0–1, 0–1. Plessey needs 0–1, 0–2. TLC39 needs 1–255, 1–10.
		// RSS needs a type from 0 to 11. Each also needs data and a last argument of 0 to 3.
		sendsNothing(p.drawBarcodeIMB("", 0, 0, 0, 0), p.drawBarcodeIMB("1", 0, 0, -1, 0), p.drawBarcodeIMB("1", 0, 0, 2, 0),
				p.drawBarcodeIMB("1", 0, 0, 0, -1), p.drawBarcodeIMB("1", 0, 0, 0, 4),
				p.drawBarcodeMSI("", 0, 0, 1, 1, 1, 0, 0, 0, 0), p.drawBarcodeMSI("1", 0, 0, 1, 1, 1, -1, 0, 0, 0),
				p.drawBarcodeMSI("1", 0, 0, 1, 1, 1, 4, 0, 0, 0), p.drawBarcodeMSI("1", 0, 0, 1, 1, 1, 0, -1, 0, 0),
				p.drawBarcodeMSI("1", 0, 0, 1, 1, 1, 0, 2, 0, 0), p.drawBarcodeMSI("1", 0, 0, 1, 1, 1, 0, 0, -1, 0),
				p.drawBarcodeMSI("1", 0, 0, 1, 1, 1, 0, 0, 2, 0), p.drawBarcodeMSI("1", 0, 0, 1, 1, 1, 0, 0, 0, -1),
				p.drawBarcodeMSI("1", 0, 0, 1, 1, 1, 0, 0, 0, 4),
				p.drawBarcodePlessey("", 0, 0, 1, 1, 1, 0, 0, 0), p.drawBarcodePlessey("1", 0, 0, 1, 1, 1, -1, 0, 0),
				p.drawBarcodePlessey("1", 0, 0, 1, 1, 1, 2, 0, 0), p.drawBarcodePlessey("1", 0, 0, 1, 1, 1, 0, -1, 0),
				p.drawBarcodePlessey("1", 0, 0, 1, 1, 1, 0, 3, 0), p.drawBarcodePlessey("1", 0, 0, 1, 1, 1, 0, 0, -1),
				p.drawBarcodePlessey("1", 0, 0, 1, 1, 1, 0, 0, 4),
				p.drawBarcodeTLC39("", 0, 0, 1, 1, 1, 1, 1, 0), p.drawBarcodeTLC39("1", 0, 0, 1, 1, 1, 0, 1, 0),
				p.drawBarcodeTLC39("1", 0, 0, 1, 1, 1, 256, 1, 0), p.drawBarcodeTLC39("1", 0, 0, 1, 1, 1, 1, 0, 0),
				p.drawBarcodeTLC39("1", 0, 0, 1, 1, 1, 1, 11, 0), p.drawBarcodeTLC39("1", 0, 0, 1, 1, 1, 1, 1, -1),
				p.drawBarcodeTLC39("1", 0, 0, 1, 1, 1, 1, 1, 4),
				p.drawBarcodeRSS("", 0, 0, 0, 1, 1, 1, 1, 0), p.drawBarcodeRSS("1", 0, 0, -1, 1, 1, 1, 1, 0),
				p.drawBarcodeRSS("1", 0, 0, 12, 1, 1, 1, 1, 0), p.drawBarcodeRSS("1", 0, 0, 0, 1, 1, 1, 1, -1),
				p.drawBarcodeRSS("1", 0, 0, 0, 1, 1, 1, 1, 4));
		p.drawBarcodeIMB("1", 0, 0, 0, 0);
		sent(1, "B30,0,I,0,0,'1'");
		// The swaps that MSI and Plessey make cannot show with these all-zero values;
		// LabelJobsTest checks their order.
		p.drawBarcodeMSI("1", 0, 0, 1, 1, 1, 0, 0, 0, 0);
		sent(1, "B30,0,M,1,1,1,0,0,0,0,'1'");
		p.drawBarcodePlessey("1", 0, 0, 1, 1, 1, 0, 0, 0);
		sent(1, "B30,0,P,1,1,1,0,0,0,'1'");
		p.drawBarcodeTLC39("1", 0, 0, 1, 1, 1, 1, 1, 0);
		sent(1, "B30,0,T,1,1,1,1,1,0,'1'");
		p.drawBarcodeRSS("1", 0, 0, 0, 1, 1, 1, 1, 0);
		sent(1, "B30,0,R,0,1,1,1,1,0,'1'");
	}

	@Test
	public void graphicsAndSetupCommandsCheckTheirRangesAndOptionalFields() throws Exception {
		printer = openLabel(id = 7);
		MPosControllerLabelPrinter p = printer;
		// Circles need 1–6, then 1–4. Image calls reject a null image and a null or empty path.
		// Print counts run 1–65535 and character sets 0–15 by 0–22. Length must be 0–2432 with a
		// known letter, width 0–864, speed 0–6, density 0–20. Offset and cutter must be -100 to
		// 100. Unknown printing types, block shapes and orientations are rejected.
		sendsNothing(p.drawBlock(0, 0, 1, 1, 'X', 1), p.drawCircle(0, 0, 0, 1), p.drawCircle(0, 0, 7, 1),
				p.drawCircle(0, 0, 1, 0), p.drawCircle(0, 0, 1, 5), p.drawImage(null, 0, 0, 8), p.drawImageFile(null, 0, 0, 8),
				p.drawImageFile("", 0, 0, 8), p.printBuffer(0), p.printBuffer(65536), p.setCharacterSet(-1, 0),
				p.setCharacterSet(16, 0), p.setCharacterSet(0, -1), p.setCharacterSet(0, 23), p.setPrintingType('x'),
				p.setLength(-1, 0, 'G', 0), p.setLength(2433, 0, 'G', 0), p.setLength(0, 0, 'X', 0), p.setWidth(-1),
				p.setWidth(865), p.setSpeed(-1), p.setSpeed(7), p.setDensity(-1), p.setDensity(21), p.setOrientation('X'),
				p.offsetValue(-101), p.offsetValue(101), p.setCutterPosition(-101), p.setCutterPosition(101));
		for (char shape : "OEDS".toCharArray()) {
			p.drawBlock(1, 2, 3, 4, shape, 5);
			// Only shape S sends the trailing field; O, E and D stop after the shape letter.
			sent(7, "BD1,2,3,4," + shape + (shape == 'S' ? ",5" : ""));
		}
		p.drawCircle(0, 0, 1, 1);
		sent(7, "CD0,0,1,1");
		p.setCharacterSet(0, 0);
		sent(7, "CS0,0");
		p.setPrintingType('d');
		sent(7, "STd");
		p.setBackFeedOption(false, 40);
		// With back feed off, the amount is dropped and only SF0 goes out.
		sent(7, "SF0");
		p.setLength(0, 0, 'G', 0);
		// A last argument of 0 or -1 leaves the final field empty but keeps its comma.
		sent(7, "SL0,0,G,");
		p.setLength(1, 2, 'C', -1);
		sent(7, "SL1,2,C,");
		p.setWidth(0);
		sent(7, "SW0");
		p.setBufferMode(false);
		sent(7, "SB0");
		p.setSpeed(0);
		sent(7, "SS0");
		p.setDensity(0);
		sent(7, "SD0");
		p.setOrientation('B');
		sent(7, "SOB");
		p.offsetValue(100);
		sent(7, "SA100");
		p.setCutterPosition(-100);
		sent(7, "TA-100");
		p.setAutoCutter(true, 0);
		// A count of 0 is left out, and with the cutter off the count is ignored even when it is
		// 5.
		sent(7, "CUTy");
		p.setAutoCutter(false, 5);
		sent(7, "CUTn");
		p.printBuffer(1);
		assertEquals(true, new String(hub.next(7)).startsWith("P1"));
	}

	@Test
	public void statusTakesTheLowestBitOfTheFirstReplyElseOfTheSecond() throws Exception {
		MPosControllerLabelPrinter p = openLabel(6);
		// Each first reply maps its lowest set bit among 0x80 to 0x04 to that bit times 256. For
		// example 0x80 gives 32768, and 0xFF gives 1024 from bit 0x04. No ^cp request follows in
		// these cases.
		int[][] firstReply = {{0x80, 32768}, {0x40, 16384}, {0x20, 8192}, {0x10, 4096}, {0x08, 2048}, {0x04, 1024},
				{0xFF, 1024}};
		for (int[] c : firstReply) {
			hub.reply(6, new byte[] {(byte) c[0]});
			assertEquals(c[1], p.checkPrinterStatus());
			assertArrayEquals(ascii("^cu"), hub.next(6));
			assertNull(hub.poll(6));
		}
		// First reply 0x03 has none of those bits, so the second reply decides. It must be exactly
		// two bytes, and the lowest of bits 0x80, 0x40 and 0x20 set in its second byte is the
		// status: 0xE0 gives 32, 0x1F gives 0, and one or three bytes give 0.
		byte[][] secondReply = {{0, (byte) 0x80}, {0, (byte) 0xE0}, {0, 0x1F}, {0, (byte) 0x80, 0}, {(byte) 0x80}};
		long[] status = {128, 32, 0, 0, 0};
		for (int i = 0; i < status.length; i++) {
			hub.reply(6, new byte[] {0x03});
			hub.reply(6, secondReply[i]);
			assertEquals(status[i], p.checkPrinterStatus());
			assertArrayEquals(ascii("^cu"), hub.next(6));
			assertArrayEquals(ascii("^cp"), hub.next(6));
		}
	}
}
