package com.bixolon.mpos.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bixolon.mpos.MPosControllerPrinter;
import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.stub.StandInHub;
import com.bixolon.mpos.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example: an app prints a receipt on the printer at ID 10 of a hub on the network. Robolectric
 * is the Android host and the stand-in hub in stubs/ plays the hub; the run prints the frames the
 * hub received.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {
	@Test
	public void printReceipt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The hub listens before any controller call so openService finds it; try-with-resources
		// closes it even when the test throws.
		try (StandInHub hub = new StandInHub(10).listen()) {
			hub.reply(10, "_EXAMPLE-3\0".getBytes());    // the printer's answer to the model query

			MPosControllerPrinter printer = new MPosControllerPrinter();
			CountDownLatch opened = new CountDownLatch(1);
			printer.addStatusUpdateListener(e -> {
				System.out.println("status " + e.getStatus());
				// 2001 is the status StatusUpdateEvent documents as connected, and only that
				// status releases the latch.
				if (e.getStatus() == 2001) {
					opened.countDown();
				}
			});
			printer.selectInterface(1, "127.0.0.1");
			System.out.println("openService: " + printer.openService(context));
			// the app's main loop runs the open; the app prints once the printer is open (5 s at most)
			for (int i = 0; i < 50 && opened.getCount() > 0; i++) {
				// Robolectric's main looper does not run by itself, so each idle gives the posted
				// open work its turn before the await gives other threads 100 ms.
				shadowOf(Looper.getMainLooper()).idle();
				opened.await(100, TimeUnit.MILLISECONDS);
			}

			FontAttribute bold = new FontAttribute();
			bold.setAlignment(1);
			bold.setBold(true);
			printer.printText("RECEIPT\n", bold);
			printer.printText("Coffee        2.50\n", null);
			printer.cutPaper(0x41);
			printer.closeService(0);
			Thread.sleep(500);    // the last frames are still on their way

			for (int id : new int[] {0, 10}) {
				// Drains each ID until poll returns null; ID 0 comes first in the array, so the
				// hub's own frames print before the printer's.
				for (byte[] payload; (payload = hub.poll(id)) != null; ) {
					System.out.println("hub got for device " + id + ": " + Utility.toHexString(payload));
				}
			}
		}
	}
}
