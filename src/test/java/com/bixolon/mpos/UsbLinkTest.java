/*
 * Runs the printer and scanner over USB through a device added to Robolectric's USB manager. The
 * shadowed connection starts serving the hub only when the library claims the interface, so
 * HubShadows.hub is set before any open. The second test opens interface 16 with no device
 * attached.
 */
package com.bixolon.mpos;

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
import com.bixolon.mpos.stub.HubShadows;
import com.bixolon.mpos.stub.StandInHub;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = HubShadows.UsbDeviceConnection.class)
public class UsbLinkTest extends HubTest {
	@Test
	public void opensPrintsAndScansOverUsb() throws Exception {
		// listen is not called: this hub is reached only through the USB connection.
		hub = HubShadows.hub = new StandInHub(10, 40);
		attachHub();
		MPosControllerPrinter printer = new MPosControllerPrinter();
		MPosControllerScanner scanner = new MPosControllerScanner();
		printAndScan(printer, scanner, 16, null);

		UsbService usb = MPosControllerDevices.getServiceManager().getUSBService();
		printer.closeService(0);
		scanner.closeService(0);
		// After both close, polls up to 100 times 10 ms for the USB service to disconnect.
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
		// true adds the device with permission already granted.
		shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
	}
}
