package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bixolon.mpos.connectivity.ConnectivityHandler;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.stub.StandInHub;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs each test as a fresh app process would start: no link, no known devices. Subclasses start
 * the stand-in hub, select the network interface and open controllers on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HubTest {
	/**
	 * Robolectric's application context, passed to every openService.
	 */
	protected final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Null until a test starts or builds a hub; stopLink closes it only when set.
	 */
	protected StandInHub hub;

	/** Starts a hub on 127.0.0.1 with the given devices attached. */
	protected StandInHub startHub(int... ids) throws Exception {
		hub = new StandInHub(ids).listen();
		return hub;
	}

	@After
	public void stopLink() throws Exception {
		// Any of the three services may be null, so each is stopped only if present, and before
		// the hub is closed.
		ServiceManager manager = MPosControllerDevices.mServiceManager;
		if (manager != null && manager.getNetworkService() != null) {
			manager.getNetworkService().stop();
		}
		if (manager != null && manager.getBluetoothService() != null) {
			manager.getBluetoothService().stop();
		}
		if (manager != null && manager.getUSBService() != null) {
			manager.getUSBService().stop();
		}
		if (hub != null) {
			hub.close();
		}
		MPosControllerDevices.mServiceManager = null;
		MPosControllerDevices.mInterfaceType = 0;
		MPosControllerDevices.mAddress = null;
		ConnectivityHandler.commandMode = 0;
		// Zeroing the attached and connected tables and clearing the handler slots keeps a device
		// seen in one test from being found attached or open in the next.
		Arrays.fill(ConnectivityManager.physicallyConnectedList, (byte) 0);
		ConnectivityManager.physicallyConnectedListCNT = 0;
		Arrays.fill(ConnectivityManager.connectedDeviceList, (byte) 0);
		Arrays.fill(ConnectivityHandler.connectListID, (byte) 0);
		Arrays.fill(ConnectivityHandler.connectListInterface, (byte) 0);
		Arrays.fill(ConnectivityHandler.connectListAddress, null);
		Arrays.fill(ConnectivityHandler.connectListHandlerObj, null);
		MPosControllerDevices.readQueue.clear();
		MPosControllerPrinter.readQueue.clear();
		// mBluetoothService is not public, so it is cleared through reflection.
		ReflectionHelpers.setStaticField(ConnectivityManager.class, "mBluetoothService", null);
	}

	/** Runs the messages posted to the main looper (open complete, data, link lost). */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the list holds n items, for at most 5 s. */
	protected static <T> List<T> await(List<T> items, int n) throws InterruptedException {
		// Pumps the looper every 10 ms until n items arrive or 5 s pass. The assert then fails
		// with the items seen so far.
		for (long end = System.currentTimeMillis() + 5000; items.size() < n && System.currentTimeMillis() < end; ) {
			idle();
			Thread.sleep(10);
		}
		assertTrue("waited for " + n + " events, got " + items, items.size() >= n);
		return items;
	}

	/**
	 * Opens the printer at ID 10 as an app does, on the hub the test started or on one with the
	 * printer alone; the hub's printer answers the model query with model. Checks what the open sent.
	 */
	protected void openPrinter(MPosControllerPrinter printer, String model) throws Exception {
		(hub != null ? hub : startHub(10)).reply(10, ascii("_" + model + "\0"));
		// The model answer is set before the open, which sends the model query to 10 while
		// opening; "TEST-3" goes back as _TEST-3 then a zero byte.
		printer.selectInterface(1, "127.0.0.1");
		assertEquals(0, printer.openService(context));
		idle();
		assertTrue(printer.isOpen());
		// The hub frames arrive in a fixed order: PNP_DISABLE on 0, the model query on 10, then
		// read mode and the transaction on and off on 0.
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));
		assertArrayEquals(CommandPrinter.PRINTER_ID_PRINTER_MODEL, hub.next(10));
		// the hub is told to read, and the model query is its transaction
		assertArrayEquals(bytes(Command.SET_READ_MODE, 10, 1), hub.next(0));
		assertArrayEquals(bytes(Command.SET_TRANSACTION, 10, 1), hub.next(0));
		assertArrayEquals(bytes(Command.SET_TRANSACTION, 10, 0), hub.next(0));
	}

	/**
	 * Opens a printer (ID 10) and a scanner (ID 40) of the hub over the given interface, then
	 * checks a print and a scan; returns the status list, which then holds 2001 twice.
	 */
	protected List<Integer> printAndScan(MPosControllerPrinter printer, MPosControllerScanner scanner,
			int type, String address) throws Exception {
		// The same model answer openPrinter gives for TEST-3.
		hub.reply(10, ascii("_TEST-3\0"));
		List<Integer> status = new CopyOnWriteArrayList<>();
		List<byte[]> scans = new CopyOnWriteArrayList<>();
		printer.addStatusUpdateListener(e -> status.add(e.getStatus()));
		scanner.addStatusUpdateListener(e -> status.add(e.getStatus()));
		scanner.addDataListener(e -> scans.add(e.getData()));

		printer.selectInterface(type, address);
		assertEquals(0, printer.openService(context));
		// Nothing idles between the two opens; await then pumps both posted completions, each
		// giving the status 2001.
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));
		assertArrayEquals(CommandPrinter.PRINTER_ID_PRINTER_MODEL, hub.next(10));
		assertEquals(0, scanner.openService(context));
		assertEquals(List.of(2001, 2001), await(status, 2));

		// 0x41 gives PARTIAL_CUT in the frame device 10 receives.
		assertEquals(0, printer.cutPaper(0x41));
		assertArrayEquals(CommandPrinter.PARTIAL_CUT, hub.next(10));
		// A scan sent under ID 40 reaches the scanner's data listener with its bytes unchanged.
		hub.send(40, ascii("4901234567894"));
		assertArrayEquals(ascii("4901234567894"), await(scans, 1).get(0));
		return status;
	}

	/** Concatenates byte arrays, ASCII strings and ints (one byte each). */
	protected static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof String) {
				out.writeBytes(ascii((String) part));
			} else if (part instanceof byte[]) {
				out.writeBytes((byte[]) part);
			} else {
				// ByteArrayOutputStream.write keeps only the low 8 bits, so 0xB8 stays one byte
				// and 256 would become 0. Any part that is not a String, byte array or Integer
				// fails this cast, which is why callers write 'K' + 0 for a char.
				out.write((Integer) part);
			}
		}
		return out.toByteArray();
	}

	/** The bytes of a string in ASCII. */
	protected static byte[] ascii(String s) {
		// Characters outside ASCII become '?', so non-ASCII bytes such as 0x80 must be given to
		// bytes as ints instead.
		return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}
}
