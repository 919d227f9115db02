package com.bixolon.mpos.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bixolon.mpos.services.runnable.ReaderRunnable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/** The Bluetooth link: an RFCOMM socket to the hub's serial port profile. */
public class BluetoothService {
	private static final String TAG = BluetoothService.class.getSimpleName();

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothSocket mSocket;
	private OutputStream mOutput;
	private Thread mReader;

	public BluetoothService(Context context, Handler handler, LinkedBlockingQueue queue) {
	}

	/** Connects and starts reading; a device that cannot be reached leaves the link closed. */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		try {
			mSocket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			mSocket.connect();
			mOutput = mSocket.getOutputStream();
			mReader = new Thread(new ReaderRunnable(mSocket.getInputStream()), TAG);
			mReader.start();
		} catch (IOException e) {
			Log.e(TAG, "connect: " + e);
		}
	}

	public boolean isConnected() {
		return mReader != null && mReader.isAlive();
	}

	public synchronized void write(byte[] data) {
		if (mOutput == null) {
			return;
		}
		try {
			mOutput.write(data);
			mOutput.flush();
		} catch (IOException e) {
			Log.e(TAG, "write: " + e);
		}
	}

	public synchronized void stop() {
		if (mReader != null) {
			mReader.interrupt();
		}
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "stop: " + e);
		}
		mOutput = null;
	}
}
