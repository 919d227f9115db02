/*
 * Runs a one-shot hub search on its own thread. A single broadcast datagram goes out, then the
 * loop collects answers until mStop is set from outside. Each answer's sender address goes to the
 * handler, and the answer's bytes are never read. The 500 ms receive timeout is what lets the loop
 * notice mStop while no hub is answering.
 */
package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bixolon.mpos.utility.Command;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Finds network hubs: sends Command.FIND_NETWORK_HUB by UDP to the broadcast address and the given
 * port, and hands the address of every hub that answers to the handler as (what
 * HUB_FOUND, obj address), until mStop is set.
 */
public class BroadcastThread extends Thread {
	private static final String TAG = BroadcastThread.class.getSimpleName();

	public static final int HUB_FOUND = 3;
	/** The address the search is sent to: the system property mpos.broadcast.address, if set. */
	static final String BROADCAST_ADDRESS = System.getProperty("mpos.broadcast.address", "255.255.255.255");
	private static final int RECEIVE_TIMEOUT = 500;

	private final Handler mHandler;
	private final int mPort;
	/**
	 * volatile so a set from another thread is seen by the loop; package-private, so it is set
	 * from within this package.
	 */
	volatile boolean mStop;

	public BroadcastThread(Context context, Handler handler, int port) {
		mHandler = handler;
		mPort = port;
	}

	@Override
	public void run() {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			socket.setSoTimeout(RECEIVE_TIMEOUT);
			socket.send(new DatagramPacket(Command.FIND_NETWORK_HUB, Command.FIND_NETWORK_HUB.length,
					InetAddress.getByName(BROADCAST_ADDRESS), mPort));
			// One buffer is reused by every packet, since only each packet's sender address is
			// used.
			byte[] answer = new byte[256];
			while (!mStop) {
				DatagramPacket packet = new DatagramPacket(answer, answer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				// Checked again so that an answer arriving just as the search is stopped is not
				// reported.
				if (!mStop) {
					mHandler.obtainMessage(HUB_FOUND, packet.getAddress().getHostAddress()).sendToTarget();
				}
			}
		} catch (IOException e) {
			// Any I/O failure ends the search with only this log line.
			Log.e(TAG, "search: " + e);
		}
	}
}
