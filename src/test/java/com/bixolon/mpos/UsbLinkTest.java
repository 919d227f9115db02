package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.bixolon.mpos.connectivity.UsbService;
import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.stub.HubShadows;
import com.bixolon.mpos.stub.StandInHub;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Config(shadows = HubShadows.UsbDeviceConnection.class)
public class UsbLinkTest extends HubTest {
	@Test
	public void opensPrintsAndScansOverUsb() throws Exception {
		hub = HubShadows.hub = new StandInHub(10, 40);
		hub.reply(10, ascii("_TEST-3\0"));
		attachHub();
		MPosControllerPrinter printer = new MPosControllerPrinter();
		MPosControllerScanner scanner = new MPosControllerScanner();
		List<Integer> status = new CopyOnWriteArrayList<>();
		List<byte[]> scans = new CopyOnWriteArrayList<>();
		printer.addStatusUpdateListener(e -> status.add(e.getStatus()));
		scanner.addStatusUpdateListener(e -> status.add(e.getStatus()));
		scanner.addDataListener(e -> scans.add(e.getData()));

		printer.selectInterface(16, null);
		assertEquals(0, printer.openService(context));
		assertArrayEquals(Command.PNP_DISABLE, hub.next(0));
		assertArrayEquals(CommandPrinter.PRINTER_ID_PRINTER_MODEL, hub.next(10));
		assertEquals(0, scanner.openService(context));
		assertEquals(List.of(2001, 2001), await(status, 2));

		assertEquals(0, printer.printText("Total", new FontAttribute()));
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (byte[] part : new byte[][] {CommandPrinter.ALIGNMENT_LEFT, CommandPrinter.DEVICE_FONT_A, CommandPrinter.UNDERLINE_OFF,
				CommandPrinter.EMPHASIZED_OFF, CommandPrinter.REVERSE_OFF, CommandPrinter.CHARACTER_SIZE, ascii("Total\0")}) {
			text.write(part);
		}
		assertArrayEquals(text.toByteArray(), hub.next(10));
		hub.send(40, ascii("4901234567894"));
		assertArrayEquals(ascii("4901234567894"), await(scans, 1).get(0));

		UsbService usb = MPosControllerDevices.getServiceManager().getUSBService();
		printer.closeService(0);
		scanner.closeService(0);
		for (int i = 0; i < 100 && usb.isConnected(); i++) {
			Thread.sleep(10);
		}
		assertFalse(usb.isConnected());
	}

	@Test
	public void nothingAttachedFailsTheOpen() {
		MPosControllerPrinter printer = new MPosControllerPrinter();
		printer.selectInterface(16, null);
		assertEquals(1005, printer.openService(context));
		assertFalse(printer.isOpen());
	}

	/** The hub as a USB device: one interface, bulk IN (1-byte packets, see HubShadows) and OUT. */
	private void attachHub() {
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
	}
}
