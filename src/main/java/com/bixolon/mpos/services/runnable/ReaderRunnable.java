/*
 * Bridges a link's byte stream to ConnectivityManager. Each pass checks the shared
 * ConnectivityHandler.commandMode, so a mode change takes effect on the next read. Each frame goes
 * to whatever connectivity manager the ServiceManager holds at that moment. The link-lost notice
 * reaches each distinct handler once.
 */
package com.bixolon.mpos.services.runnable;

import android.os.Handler;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.connectivity.ConnectivityHandler;
import com.bixolon.mpos.utility.Command;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads a link's input and hands ConnectivityManager.read() one whole frame at a time (in command
 * mode 1, each chunk as it arrives). It ends when its thread is interrupted; a link that ends
 * otherwise is lost, and every registered handler gets (what 1, arg1 1000).
 */
public class ReaderRunnable implements Runnable {
	private final DataInputStream mInput;

	public ReaderRunnable(InputStream input) {
		mInput = new DataInputStream(input);
	}

	@Override
	public void run() {
		// One buffer is reused for every read, and copyOf takes each chunk out of it, so a frame
		// already passed on is never overwritten by the next read.
		byte[] chunk = new byte[4096];
		try {
			while (!Thread.currentThread().isInterrupted()) {
				byte[] frame;
				if (ConnectivityHandler.commandMode == 0) {
					// Six bytes first: the 3 of HEADER, the device ID and the 2 length bytes.
					// readFully waits for all of them or throws EOFException at end of stream,
					// which leaves the loop through the catch.
					frame = new byte[Command.HEADER.length + 3];
					mInput.readFully(frame);
					if (Arrays.equals(Arrays.copyOf(frame, Command.HEADER.length), Command.HEADER)) {
						// High byte first: length bytes 0x01 0x02 give 258, so the frame grows to
						// 264 bytes and the payload is read into positions 6 to 263. A block that
						// does not start with HEADER is passed on as its 6 bytes.
						int length = (frame[frame.length - 2] & 0xFF) * 256 + (frame[frame.length - 1] & 0xFF);
						frame = Arrays.copyOf(frame, frame.length + length);
						mInput.readFully(frame, frame.length - length, length);
					}
				} else {
					// read returns as soon as any bytes are ready, so a chunk may hold part of a
					// frame or several; -1 at end of stream leaves the loop and posts link lost.
					int count = mInput.read(chunk);
					if (count < 0) {
						break;
					}
					frame = Arrays.copyOf(chunk, count);
				}
				MPosControllerDevices.getServiceManager().getConnectivityManager().read(frame);
			}
		} catch (IOException e) {
			// the link has ended
		}
		// An interrupt means the thread was stopped on purpose, so only an ended stream posts link
		// lost.
		if (!Thread.currentThread().isInterrupted()) {
			postLinkLost();
		}
	}

	private static void postLinkLost() {
		// The set lets a handler that sits in several slots get one message.
		Set<Handler> handlers = new HashSet<Handler>();
		for (int i = 0; i < ConnectivityHandler.connectListHandlerObj.length; i++) {
			Handler handler = (Handler) ConnectivityHandler.connectListHandlerObj[i];
			if (handler != null && handlers.add(handler)) {
				// what 1, arg1 1000, arg2 0.
				handler.obtainMessage(1, 1000, 0).sendToTarget();
			}
		}
	}
}
