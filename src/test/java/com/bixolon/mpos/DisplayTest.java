/*
 * Drives MPosControllerBCD against a hub holding device 110. The tests cover opening by scan and
 * by ID, listener add and remove, text and image commands with their exact frames, the inputs that
 * send nothing, and the 1006 every job returns while not open. Each test compares what device 110
 * receives with frames built from CommandDisplay constants. The test image is a 16 x 4 bitmap with
 * its left half black, so every row packs to FF 00.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bixolon.mpos.connectivity.NetworkService;
import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.event.DataListener;
import com.bixolon.mpos.event.StatusUpdateListener;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandDisplay;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DisplayTest extends HubTest {
	/** 16 x 4 dots, the left half black: 2 bytes a row, FF 00. */
	private static final byte[] HALF_BLACK = {-1, 0, -1, 0, -1, 0, -1, 0};

	private MPosControllerBCD open() throws Exception {
		// A hub with only 110 attached, so the scan open lands on it; idle runs the posted
		// completion.
		startHub(110);
		MPosControllerBCD bcd = new MPosControllerBCD();
		bcd.selectInterface(1, "127.0.0.1");
		assertEquals(0, bcd.openService(context));
		idle();
		return bcd;
	}

	private static Bitmap halfBlack() {
		int[] px = new int[64];
		for (int i = 0; i < px.length; i++) {
			// Columns 0 to 7 are black and 8 to 15 white in each 16-pixel row.
			px[i] = i % 16 < 8 ? Color.BLACK : Color.WHITE;
		}
		return Bitmap.createBitmap(px, 16, 4, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void opensEitherWayTellsListenersAndCloses() throws Exception {
		List<Object> seen = new CopyOnWriteArrayList<>();
		List<Object> gone = new CopyOnWriteArrayList<>();
		MPosControllerBCD bcd = new MPosControllerBCD();
		// These two listeners are removed before the open, and gone must stay empty to the end.
		StatusUpdateListener goneStatus = gone::add;
		DataListener goneData = gone::add;
		bcd.addStatusUpdateListener(goneStatus);
		bcd.addDataListener(goneData);
		bcd.addStatusUpdateListener(e -> seen.add(e.getStatus()));
		bcd.addDataListener(e -> seen.add(e.getData()));
		bcd.removeStatusUpdateListener(goneStatus);
		bcd.removeDataListener(goneData);

		startHub(110, 111);
		bcd.selectInterface(1, "127.0.0.1");
		assertEquals(0, bcd.openService(context));
		// openService returns before the open is done; isOpen turns true only once idle runs the
		// posted completion.
		assertFalse(bcd.isOpen());
		idle();
		assertTrue(bcd.isOpen());
		assertEquals(110, bcd.getDeviceId());
		assertEquals(2001, await(seen, 1).get(0));
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));
		// A second open of an already open controller returns 1.
		assertEquals(1, bcd.openService(context));

		MPosControllerBCD second = new MPosControllerBCD();
		// Opening by ID 111 on the existing link sends no new PNP_DISABLE, as the empty poll(0)
		// shows.
		assertEquals(0, second.openService(111, context));
		idle();
		assertTrue(second.isOpen());
		assertEquals(111, second.getDeviceId());
		assertNull(hub.poll(0));

		// An event put on the static eventQueue reaches the data listener still added, and neither
		// removed listener.
		MPosControllerBCD.eventQueue.put(new DataEvent(bcd, new byte[] {7}));
		assertArrayEquals(new byte[] {7}, (byte[]) await(seen, 2).get(1));
		assertTrue(gone.isEmpty());

		// the link stays while another device is open on it
		assertEquals(0, second.closeService(0));
		assertFalse(second.isOpen());
		// Once closed, second gets 1006 both for an open at 112, which the hub does not hold, and
		// for a job, while bcd still works.
		assertEquals(1006, second.openService(112, context));
		assertEquals(1006, second.clearScreen());
		assertEquals(0, bcd.clearScreen());
		assertArrayEquals(CommandDisplay.CLEAR_DISPLAY, hub.next(110));
		assertEquals(0, bcd.closeService(0));
		assertFalse(bcd.isOpen());
		// Closing the last open device drops the link; the loop gives it up to 100 x 10 ms to
		// disconnect.
		NetworkService link = MPosControllerDevices.mServiceManager.getNetworkService();
		for (int i = 0; i < 100 && link.isConnected(); i++) {
			Thread.sleep(10);
		}
		assertFalse(link.isConnected());
	}

	@Test
	public void showsTextAndPassesDirectIO() throws Exception {
		MPosControllerBCD bcd = open();
		// Code page 1252 makes the euro sign the single byte 0x80, as the upper-line frame below
		// expects.
		MPosControllerDevices.getServiceManager().setCodepage("1252");

		assertEquals(0, bcd.clearScreen());
		assertArrayEquals(CommandDisplay.CLEAR_DISPLAY, hub.next(110));
		// displayString ends the text with LINE_FEED, while the line variants put a WRITE_STRING
		// command ahead and MOVE_CURSOR_TO_LEFT_MOST after.
		assertEquals(0, bcd.displayString("Hi"));
		assertArrayEquals(bytes(ascii("Hi"), CommandDisplay.LINE_FEED), hub.next(110));
		assertEquals(0, bcd.displayStringAtLine(bcd.UPPER_LINE, "\u20ac 1"));
		assertArrayEquals(bytes(CommandDisplay.WRITE_STRING_TO_UPPER_LINE, 0x80, ascii(" 1"),
				CommandDisplay.MOVE_CURSOR_TO_LEFT_MOST), hub.next(110));
		assertEquals(0, bcd.displayStringAtLine(bcd.LOWER_LINE, "Tot"));
		assertArrayEquals(bytes(CommandDisplay.WRITE_STRING_TO_LOWER_LINE, ascii("Tot"),
				CommandDisplay.MOVE_CURSOR_TO_LEFT_MOST), hub.next(110));
		assertEquals(0, bcd.directIO(new byte[] {0x1B, 0x40}));
		assertArrayEquals(new byte[] {0x1B, 0x40}, hub.next(110));
	}

	@Test
	public void storesShowsAndClearsImages() throws Exception {
		MPosControllerBCD bcd = open();
		File png = File.createTempFile("bcd", ".png");
		png.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(png)) {
			halfBlack().compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		assertEquals(0, bcd.storeImage(png.getPath(), 16, 2));
		// The frame is command, image number 2, 2 bytes a row for 16 dots, 4 rows, then the 8
		// bytes of HALF_BLACK. The file and Bitmap overloads give the same data.
		assertArrayEquals(bytes(CommandDisplay.BCD_IMAGE_STORE, 2, 2, 4, HALF_BLACK), hub.next(110));
		assertEquals(0, bcd.storeImage(halfBlack(), 16, 3));
		assertArrayEquals(bytes(CommandDisplay.BCD_IMAGE_STORE, 3, 2, 4, HALF_BLACK), hub.next(110));
		assertEquals(0, bcd.displayImage(3, 10, 1));
		assertArrayEquals(bytes(CommandDisplay.BCD_IMAGE_DISPLAY, 3, 10, 1), hub.next(110));
		assertEquals(0, bcd.clearImage(false, 3));
		assertArrayEquals(bytes(CommandDisplay.BCD_IMAGE_REMOVE, 3), hub.next(110));
		assertEquals(0, bcd.clearImage(true, 3));
		// Clearing all sends 5 after REMOVE_ALL whatever number is passed; the 3 given here does
		// not appear.
		assertArrayEquals(bytes(CommandDisplay.BCD_IMAGE_REMOVE_ALL, 5), hub.next(110));
	}

	@Test
	public void sendsNothingForAnotherLineEmptyTextOrAnImageTooWide() throws Exception {
		MPosControllerBCD bcd = open();
		assertEquals(0, bcd.displayStringAtLine(51, "x"));
		assertEquals(0, bcd.displayStringAtLine(bcd.UPPER_LINE, ""));
		assertEquals(0, bcd.displayStringAtLine(bcd.LOWER_LINE, null));
		assertEquals(0, bcd.storeImage(halfBlack(), 161, 1));
		assertEquals(0, bcd.storeImage("/no/such.png", 161, 1));
		assertEquals(0, bcd.storeImage(halfBlack(), 16, 6));
		assertEquals(1004, bcd.storeImage((Bitmap) null, 16, 1));
		// Scaled from 16 x 4 to width 160 the image keeps its ratio, 160 x 40. That makes 40 rows
		// of 20 bytes: a 7-byte head of command, 1, 20, 40, then 800 data bytes.
		assertEquals(0, bcd.storeImage(halfBlack(), 160, 1));
		byte[] widest = hub.next(110);
		assertArrayEquals(bytes(CommandDisplay.BCD_IMAGE_STORE, 1, 20, 40), java.util.Arrays.copyOf(widest, 7));
		assertEquals(7 + 20 * 40, widest.length);
	}

	@Test
	public void refusesEveryJobWhileNotOpen() {
		// Never opened, so every job returns 1006, even the path to a file that does not exist.
		MPosControllerBCD bcd = new MPosControllerBCD();
		assertEquals(1006, bcd.clearScreen());
		assertEquals(1006, bcd.displayString("x"));
		assertEquals(1006, bcd.displayStringAtLine(bcd.UPPER_LINE, "x"));
		assertEquals(1006, bcd.storeImage("x.png", 16, 1));
		assertEquals(1006, bcd.storeImage(halfBlack(), 16, 1));
		assertEquals(1006, bcd.clearImage(true, 0));
		assertEquals(1006, bcd.displayImage(1, 0, 0));
		assertEquals(1006, bcd.directIO(new byte[] {1}));
	}
}
