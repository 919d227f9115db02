package com.bixolon.mpos.stub;

import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * TEST STAND-IN: Robolectric shadows that put the stand-in hub at the far end of a Bluetooth
 * socket or a USB connection, in place of the hub device. Use with @Config(shadows = …).
 */
public class HubShadows {
	/** The hub that serves each new link. */
	public static volatile StandInHub hub;

	/** Each insecure RFCOMM socket is a fresh shadowed socket whose streams the hub serves. */
	@Implements(android.bluetooth.BluetoothDevice.class)
	public static class BluetoothDevice extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			ShadowBluetoothSocket link = Shadow.extract(socket);
			hub.serve(link.getOutputStreamSink(), link.getInputStreamFeeder(), link.getInputStreamFeeder());
			return socket;
		}
	}

	/**
	 * Once the interface is claimed, the hub reads the bulk OUT data and its frames come in
	 * through the connection's UsbRequest. That shadow's queue waits until the whole buffer is
	 * filled, so the hub's bulk IN endpoint has 1-byte packets.
	 */
	@Implements(android.hardware.usb.UsbDeviceConnection.class)
	public static class UsbDeviceConnection extends ShadowUsbDeviceConnection {
		@Implementation
		@Override
		protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
			boolean claimed = super.claimInterface(usbInterface, force);
			// Unlike Android, claiming also starts the hub, whose end here is a no-op, so dropLink
			// leaves a USB link up.
			hub.serve(getOutgoingDataStream(), new OutputStream() {
				@Override
				public void write(int b) {
					writeIncomingData(new byte[] {(byte) b});
				}

				@Override
				public void write(byte[] b, int off, int len) {
					writeIncomingData(Arrays.copyOfRange(b, off, off + len));
				}
			}, () -> {});
			return claimed;
		}
	}
}
