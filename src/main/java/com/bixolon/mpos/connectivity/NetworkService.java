/*
 * Opens a TCP connection to the hub with a 3 s connect timeout and hands its streams to
 * LinkService, which reads them on its own thread; the socket is what stop closes. An unreachable
 * address is only logged, leaving isConnected false.
 */
package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/** The network link: a TCP socket to the hub's port. */
public class NetworkService extends LinkService {
	/** The TCP port the hub listens on. */
	public static final int HUB_PORT = 9100;
	private static final int CONNECT_TIMEOUT = 3000;

	public NetworkService(Context context, Handler handler, LinkedBlockingQueue queue) {
	}

	/** Connects and starts reading; a hub that cannot be reached leaves the link closed. */
	public synchronized void connect(String address, int port, int mode) {
		try {
			Socket socket = new Socket();
			// A bounded connect, so an absent hub fails after CONNECT_TIMEOUT ms instead of the
			// system default.
			socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
			start(socket.getInputStream(), socket.getOutputStream(), socket);
		} catch (IOException e) {
			Log.e("NetworkService", "connect: " + e);
		}
	}
}
