/*
 * Runs the eight input controllers through one script, chosen by index into TYPES and IDS, against
 * a hub with their devices attached. Listener methods and openService are looked up by name on
 * each concrete class, while MPosControllerDevices methods are called directly. The tests cover
 * data delivery and directIO, the read-mode frames the hub gets at open and close, and how an open
 * picks a slot within a controller's ID range. They also cover an open with nothing attached.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.bixolon.mpos.event.DataListener;
import com.bixolon.mpos.event.StatusUpdateListener;
import com.bixolon.mpos.utility.Command;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The eight input controllers, each run the same way: open, data in, directIO out, close. */
public class InputDevicesTest extends HubTest {
	/**
	 * Parallel to IDS: index i gives a class and the first ID of its range.
	 */
	private static final Class<?>[] TYPES = {MPosControllerScanner.class, MPosControllerMSR.class,
			MPosControllerHID.class, MPosControllerRFID.class, MPosControllerDallasKey.class,
			MPosControllerNFC.class, MPosControllerTTYUSB.class, MPosControllerScale.class};
	/** The first device ID of each controller's range. */
	private static final int[] IDS = {40, 30, 20, 60, 70, 80, 120, 130};

	/** A controller as an app holds it, with what its listeners got. */
	private record Input(MPosControllerDevices device, List<Integer> status, List<byte[]> data) {
	}

	private Input input(int i) throws Exception {
		// Each class is built through its no-argument constructor.
		MPosControllerDevices device = (MPosControllerDevices) TYPES[i].getConstructor().newInstance();
		Input input = new Input(device, new CopyOnWriteArrayList<>(), new CopyOnWriteArrayList<>());
		// The casts give each lambda its listener type, so invoke finds the matching add method.
		TYPES[i].getMethod("addStatusUpdateListener", StatusUpdateListener.class)
				.invoke(device, (StatusUpdateListener) e -> input.status.add(e.getStatus()));
		TYPES[i].getMethod("addDataListener", DataListener.class)
				.invoke(device, (DataListener) e -> input.data.add(e.getData()));
		device.selectInterface(1, "127.0.0.1");
		return input;
	}

	/** openService(Context). */
	private long open(Input input) throws Exception {
		return (Long) input.device.getClass().getMethod("openService", Context.class).invoke(input.device, context);
	}

	/** openService(int, Context). */
	private long open(Input input, int id) throws Exception {
		return (Long) input.device.getClass().getMethod("openService", int.class, Context.class)
				.invoke(input.device, id, context);
	}

	@Test
	public void eachInputDeviceOpensDeliversItsDataAndCloses() throws Exception {
		startHub(IDS);
		Input[] inputs = new Input[TYPES.length];
		for (int i = 0; i < TYPES.length; i++) {
			inputs[i] = input(i);
			// All eight open before any result is checked; the single PNP_DISABLE after the loop
			// shows only one open sent it.
			assertEquals(TYPES[i].getSimpleName(), 0, open(inputs[i]));
		}
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));
		for (int i = 0; i < TYPES.length; i++) {
			String name = TYPES[i].getSimpleName();
			MPosControllerDevices device = inputs[i].device;
			assertEquals(name, List.of(2001), await(inputs[i].status, 1));
			// With one device in each range, each controller lands on its range's first ID.
			assertEquals(name, IDS[i], device.getCurrentDeviceID());

			// Each device gets text naming its controller, so data routed to the wrong listener
			// fails the compare.
			byte[] read = ascii("read by " + name + "\r");
			hub.send(IDS[i], read);
			assertArrayEquals(name, read, await(inputs[i].data, 1).get(0));

			assertEquals(0, device.setReadMode(1));
			assertEquals(0, device.setTransaction(1));
			assertEquals(name, 1, device.getTransaction());
			byte[] command = {0x1B, 0x40, (byte) IDS[i]};
			assertEquals(name, 0, device.directIO(command));
			// read mode and transaction go to the hub itself: the device's next frame is directIO's
			assertArrayEquals(name, command, hub.next(IDS[i]));
		}
		for (int i = 0; i < TYPES.length; i++) {
			assertEquals(0, inputs[i].device.closeService(0));
			assertFalse(inputs[i].device.isOpen());
			// Once closed, every controller returns 1006 for directIO.
			assertEquals(TYPES[i].getSimpleName(), 1006, inputs[i].device.directIO(new byte[] {1}));
		}
	}

	@Test
	public void theHubIsToldToReadAtOpenAndToStopAtClose() throws Exception {
		startHub(40);
		Input scanner = input(0);
		assertEquals(0, open(scanner));
		assertEquals(List.of(2001), await(scanner.status, 1));
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));
		// The scanner's open gives read mode 1 for 40; its close below gives 2 for the same ID.
		assertArrayEquals(bytes(Command.SET_READ_MODE, 40, 1), hub.next(0));
		// an MSR that finds no device closes without taking the hub's own slot 0 with it
		assertEquals(1006, open(input(1)));
		// The only frame from the failed open is read mode 2 for ID 0; the scanner gets no frame
		// until its own close.
		assertArrayEquals(bytes(Command.SET_READ_MODE, 0, 2), hub.next(0));
		assertEquals(0, scanner.device.closeService(0));
		assertArrayEquals(bytes(Command.SET_READ_MODE, 40, 2), hub.next(0));
	}

	@Test
	public void opensTheFirstFreeAttachedSlotOrTheNamedOneAndNoOther() throws Exception {
		// Each range gets its first ID plus 1 and plus 2, never the first ID itself: for the
		// scanner that is 41 and 42, sixteen IDs in all.
		int[] attached = new int[IDS.length * 2];
		for (int i = 0; i < IDS.length; i++) {
			attached[2 * i] = IDS[i] + 1;
			attached[2 * i + 1] = IDS[i] + 2;
		}
		startHub(attached);
		for (int i = 0; i < TYPES.length; i++) {
			String name = TYPES[i].getSimpleName();
			Input first = input(i), second = input(i), third = input(i);
			// the scan skips the first ID of the range, which is not attached
			assertEquals(name, 0, open(first));
			assertEquals(name, List.of(2001), await(first.status, 1));
			assertEquals(name, IDS[i] + 1, first.device.getCurrentDeviceID());
			// A second open of an open controller returns 1.
			assertEquals(name, 1, open(first));

			// Naming 41, held by first, returns 1006, and so does naming the unattached first ID.
			assertEquals(name, 1006, open(second, IDS[i] + 1));
			assertEquals(name, 1006, open(second, IDS[i]));
			// Naming the free attached slot opens it.
			assertEquals(name, 0, open(second, IDS[i] + 2));
			assertEquals(name, List.of(2001), await(second.status, 1));
			assertEquals(name, IDS[i] + 2, second.device.getCurrentDeviceID());

			// With both attached slots of the range taken, a scan open returns 1006, and the
			// controller stays closed even after idle.
			assertEquals(name, 1006, open(third));
			idle();
			assertFalse(name, third.device.isOpen());
			first.device.closeService(0);
			second.device.closeService(0);
			// closed, it holds no device: the one it had is not opened in place of the one named
			assertEquals(name, 1006, open(first, IDS[i]));
		}
	}

	@Test
	public void anInputDeviceDoesNotOpenWhenTheHubHasNothingAttached() throws Exception {
		// With no hub started and no interface selected, the open returns 1001.
		assertEquals(1001, new MPosControllerNFC().openService(context));
		startHub();
		Input scale = input(TYPES.length - 1);
		// With nothing attached the open returns 1005, though PNP_DISABLE still goes out.
		assertEquals(1005, open(scale));
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));
		idle();
		assertFalse(scale.device.isOpen());
		// A failed open posts no status event, even after idle.
		assertEquals(List.of(), scale.status);
	}
}
