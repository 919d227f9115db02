package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bixolon.mpos.services.runnable.ReaderRunnable;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/** The network link: a TCP socket to the hub's port. */
public class NetworkService {
	private static final String TAG = NetworkService.class.getSimpleName();

	/** The TCP port the hub listens on. */
	public static final int HUB_PORT = 9100;
	private static final int CONNECT_TIMEOUT = 3000;

	private Socket mSocket;
	private OutputStream mOutput;
	private Thread mReader;

	public NetworkService(Context context, Handler handler, LinkedBlockingQueue queue) {
	}

	/** Connects and starts reading; a hub that cannot be reached leaves the link closed. */
	public synchronized void connect(String address, int port, int mode) {
		try {
			mSocket = new Socket();
			mSocket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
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
			mReader = null;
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
