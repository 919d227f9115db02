/*
 * Opens an RFCOMM connection to a Bluetooth device and hands its streams to LinkService, which
 * reads them on its own thread and provides write and stop. A failed connect is only logged, so
 * callers learn of it through isConnected staying false.
 */
package com.bixolon.mpos.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/** The Bluetooth link: an RFCOMM socket to the hub's serial port profile. */
public class BluetoothService extends LinkService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public BluetoothService(Context context, Handler handler, LinkedBlockingQueue queue) {
	}

	/** Connects and starts reading; a device that cannot be reached leaves the link closed. */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		try {
			// secure picks the authenticated socket and otherwise the insecure one; both use
			// SPP_UUID.
			BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			// Blocks until the link is up or throws.
			socket.connect();
			start(socket.getInputStream(), socket.getOutputStream(), socket);
		} catch (IOException e) {
			Log.e("BluetoothService", "connect: " + e);
		}
	}
}
