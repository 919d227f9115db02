/*
 * Base of the three links. A subclass opens its transport and calls start with the streams and a
 * Closeable; a ReaderRunnable then reads on a thread named after the subclass. isConnected reports
 * whether that reader thread is alive, so a link counts as closed once the thread ends or stop has
 * run.
 */
package com.bixolon.mpos.connectivity;

import android.util.Log;

import com.bixolon.mpos.services.runnable.ReaderRunnable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** What the three links share: a reading thread, writes to the link's output, and stop. */
abstract class LinkService {
	private final String mTag = getClass().getSimpleName();
	private Closeable mEnd;
	private OutputStream mOutput;
	private Thread mReader;

	/** Starts reading the link; end closes it. */
	protected synchronized void start(InputStream input, OutputStream output, Closeable end) {
		mEnd = end;
		mOutput = output;
		mReader = new Thread(new ReaderRunnable(input), mTag);
		mReader.start();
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
			Log.e(mTag, "write: " + e);
		}
	}

	public synchronized void stop() {
		if (mReader != null) {
			mReader.interrupt();
			mReader = null;
		}
		try {
			if (mEnd != null) {
				mEnd.close();
			}
		} catch (IOException e) {
			Log.e(mTag, "stop: " + e);
		}
		// With mOutput null, write returns at once, so writes after stop go nowhere.
		mOutput = null;
	}
}
