/*
 * Checks the static MPosControllerConfig calls over an open hub link: searching attached devices,
 * and reading, adding, deleting and re-initialising the custom device list and the USB ID list.
 * Each test opens a label printer first. Calls that return data are answered through answer, which
 * replies on ID 0 from another thread and hands back the request for comparison. Calls that only
 * send are checked straight from hub.next(0).
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.utility.Command;

import org.junit.Test;

import java.util.concurrent.FutureTask;

/** A label printer, which asks its device nothing at open, is opened first. */
public class ConfigListsTest extends ConfigHubTest {
	private void openLabelPrinter(int... ids) throws Exception {
		startHub(ids);
		MPosControllerLabelPrinter printer = new MPosControllerLabelPrinter();
		printer.selectInterface(1, "127.0.0.1");
		assertEquals(0, printer.openService(context));
		idle();
		assertTrue(printer.isOpen());
		// The open sends PNP_DISABLE to the hub. Taking it here means the next next(0) gets the
		// first config request, not this frame.
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));
	}

	@Test
	public void searchesDevicesAndEditsTheCustomList() throws Exception {
		openLabelPrinter(3, 40, 130);
		assertArrayEquals(new int[] {3, 40, 130}, MPosControllerConfig.searchDevices());
		// searchDevices sends PNP_DISABLE again, as the open did.
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));

		// 2 leading bytes, then VID and PID per device, listed in hex as addCustomDevice takes them
		FutureTask<byte[]> asked = answer(bytes(0, 2, 0x04, 0xB8, 0x0E, 0x15, 0, 1, 0, 7));
		assertArrayEquals(new String[] {"04B8&0E15", "0001&0007"}, MPosControllerConfig.getCustomDevices(40));
		// The request carries 3 for device 40, not 40 itself; the add and delete frames below also
		// lead with 3.
		assertArrayEquals(bytes(Command.GET_CUSTOM_DEVICE, bytes(3)), asked.get());

		// a VID or PID that is not 4 characters gives 1004 and sends nothing
		for (String[] bad : new String[][] {{"4B8", "0E15"}, {"04B8", "0E150"}}) {
			// Both the 3-character VID and the 5-character PID are refused for add and delete
			// alike. The next frame on 0 is the good add, which shows nothing was sent.
			assertEquals(1004, MPosControllerConfig.addCustomDevice(40, bad[0], bad[1]));
			assertEquals(1004, MPosControllerConfig.delCustomDevice(40, bad[0], bad[1]));
		}
		assertEquals(0, MPosControllerConfig.addCustomDevice(40, "04B8", "0E15"));
		assertArrayEquals(bytes(Command.ADD_CUSTOM_DEVICE, bytes(3, 0x04, 0xB8, 0x0E, 0x15)), hub.next(0));
		assertEquals(0, MPosControllerConfig.delCustomDevice(40, "04B8", "0E15"));
		assertArrayEquals(bytes(Command.DEL_CUSTOM_DEVICE, bytes(3, 0x04, 0xB8, 0x0E, 0x15)), hub.next(0));
		assertEquals(0, MPosControllerConfig.reInitCustomDeviceType());
		assertArrayEquals(Command.RE_INIT_CUSTOM_DEVICE, hub.next(0));
	}

	@Test
	public void listsTheUsbDevices() throws Exception {
		openLabelPrinter(3);
		FutureTask<byte[]> asked = answer(bytes(0, 1, 0x04, 0xB8, 0, 0x1A));
		assertArrayEquals(new String[] {"04B8&001A"}, MPosControllerConfig.getUSBDevices());
		assertArrayEquals(Command.LIST_USB_ID, asked.get());

		// The single-device answer has no two leading bytes: all four bytes are the VID 00 01 and
		// the PID 00 07, giving 0001&0007.
		asked = answer(bytes(0, 1, 0, 7));
		assertEquals("0001&0007", MPosControllerConfig.getUSBDevice(2));
		assertArrayEquals(bytes(Command.FIND_DEVICE_MATCH_USB_VID_PID, bytes(2)), asked.get());
	}
}
