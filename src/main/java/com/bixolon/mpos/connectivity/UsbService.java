/*
 * Finds an attached USB device the app has permission for, claims its first interface and wraps
 * its bulk endpoints as streams for LinkService. Writes go straight out as bulk transfers. Reads
 * use RequestInputStream, which queues one UsbRequest at a time and serves its bytes until they
 * are used up. The close action given to start releases the interface and closes the connection
 * when stop runs. Unlike the other links, connect throws when nothing can be opened.
 */
package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The USB link: the attached hub's bulk OUT endpoint for writes; reads go through a UsbRequest on
 * its bulk IN endpoint.
 */
public class UsbService extends LinkService {
	private static final int WRITE_TIMEOUT = 3000;

	private final Context mContext;

	public UsbService(Context context, Handler handler, LinkedBlockingQueue queue) {
		mContext = context;
	}

	/** Opens the first attached device this app may use that has a bulk IN and a bulk OUT endpoint. */
	public synchronized void connect() throws IOException {
		UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : manager.getDeviceList().values()) {
			// Devices without permission or without any interface are passed over rather than
			// ending the search.
			if (!manager.hasPermission(device) || device.getInterfaceCount() == 0) {
				continue;
			}
			UsbInterface usbInterface = device.getInterface(0);
			UsbEndpoint in = null;
			UsbEndpoint out = null;
			// When an interface has several bulk endpoints of one direction, the last one found is
			// used.
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(i);
				if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
						in = endpoint;
					} else {
						out = endpoint;
					}
				}
			}
			if (in == null || out == null) {
				continue;
			}
			UsbDeviceConnection connection = manager.openDevice(device);
			// A device that has both endpoints but cannot be opened or claimed ends the search
			// with an exception; devices after it are not tried.
			if (connection == null || !connection.claimInterface(usbInterface, true)) {
				throw new IOException("cannot open " + device.getDeviceName());
			}
			// out is reassigned in the loop, so it is copied into a final local the anonymous
			// stream can capture.
			final UsbEndpoint bulkOut = out;
			start(new RequestInputStream(connection, in), new OutputStream() {
				@Override
				public void write(int b) {
					// Each single byte goes out as a bulk transfer of its own.
					write(new byte[] {(byte) b}, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					// The range is copied because this bulkTransfer overload sends from index 0 of
					// the array it is given.
					connection.bulkTransfer(bulkOut, Arrays.copyOfRange(b, off, off + len), len, WRITE_TIMEOUT);
				}
			}, () -> {
				connection.releaseInterface(usbInterface);
				connection.close();
			});
			return;
		}
		throw new IOException("no USB device attached");
	}

	/** Each read queues one request on the IN endpoint and waits for it. */
	private static class RequestInputStream extends InputStream {
		private final UsbDeviceConnection mConnection;
		private final UsbRequest mRequest = new UsbRequest();
		/** Holds the bytes of the last completed request not read yet. */
		private final ByteBuffer mBuffer;

		RequestInputStream(UsbDeviceConnection connection, UsbEndpoint in) throws IOException {
			mConnection = connection;
			if (!mRequest.initialize(connection, in)) {
				throw new IOException("cannot read from the device");
			}
			// Sized for one packet, or 512 bytes when the endpoint reports no size.
			mBuffer = ByteBuffer.allocate(in.getMaxPacketSize() > 0 ? in.getMaxPacketSize() : 512);
			// A limit of 0 marks the buffer as empty, so the first read queues a request.
			mBuffer.limit(0);
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			// Masked so that byte 0xFF returns 255 rather than -1, which would mean end of stream.
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// clear, queue, wait and flip leave the bytes received between position and limit; an
			// empty completion keeps the loop going, so read never returns 0.
			while (!mBuffer.hasRemaining()) {
				mBuffer.clear();
				if (!mRequest.queue(mBuffer) || mConnection.requestWait() == null) {
					throw new IOException("the device is gone");
				}
				mBuffer.flip();
			}
			// Serves only what is left from the last request: len 64 with 10 bytes left returns 10
			// without waiting for more.
			int count = Math.min(len, mBuffer.remaining());
			mBuffer.get(b, off, count);
			return count;
		}
	}
}
