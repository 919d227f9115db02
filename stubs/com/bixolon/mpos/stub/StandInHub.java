package com.bixolon.mpos.stub;

import com.bixolon.mpos.connectivity.NetworkService;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.Devices;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the point-of-sale hub, a device that is not rebuilt here. It only lets the
 * library's code run: it speaks the frame format (Command.HEADER, device ID, 2 length bytes,
 * payload) over TCP on 127.0.0.1 at the hub's port or over a pair of streams, and knows no device
 * protocol of its own. It answers the device search (Command.PNP_DISABLE to ID 0) with one byte per
 * attached ID, records every frame it receives by device ID, and sends the replies a test queued
 * for a device when that device's next frame arrives. In command mode 1 it does the same without
 * headers, under Devices.DEVICE_10.
 */
public class StandInHub implements Closeable {
	private static final int RAW_ID = Integer.parseInt(Devices.DEVICE_10[0]);

	private final byte[] attached;
	private final Map<Integer, BlockingQueue<byte[]>> received = new ConcurrentHashMap<>();
	private final Map<Integer, BlockingQueue<byte[][]>> replies = new ConcurrentHashMap<>();
	private volatile int commandMode;
	private volatile boolean closed;
	private volatile Link link;
	private ServerSocket server;
	private DatagramSocket discovery;
	private Thread acceptor;

	public StandInHub(int... attachedIds) {
		attached = new byte[attachedIds.length];
		for (int i = 0; i < attachedIds.length; i++) {
			attached[i] = (byte) attachedIds[i];
		}
	}

	/** Serves the frames over TCP on 127.0.0.1 at the hub's port, one connection at a time. */
	public StandInHub listen() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), NetworkService.HUB_PORT));
		acceptor = start("hub-accept", () -> {
			while (!closed) {
				try {
					Socket socket = server.accept();
					serve(socket.getInputStream(), socket.getOutputStream(), socket);
				} catch (IOException e) {
					return;
				}
			}
		});
		return this;
	}

	/** Serves the frames over a pair of streams (a Bluetooth socket's or a USB pipe's). */
	public void serve(InputStream in, OutputStream out, Closeable end) {
		Link served = new Link(out, end);
		link = served;
		start("hub-read", () -> read(new DataInputStream(in), served));
		start("hub-write", served::write);
	}

	/** Answers Command.FIND_NETWORK_HUB datagrams on 127.0.0.1 at the given port. */
	public void answerSearch(int port) throws IOException {
		discovery = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		start("hub-search", () -> {
			byte[] buffer = new byte[64];
			while (!closed) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					discovery.receive(packet);
					// Only an exact FIND_NETWORK_HUB datagram is answered, with the bare
					// attached-ID bytes.
					if (Arrays.equals(Arrays.copyOf(buffer, packet.getLength()), Command.FIND_NETWORK_HUB)) {
						discovery.send(new DatagramPacket(attached, attached.length, packet.getSocketAddress()));
					}
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	public void setCommandMode(int mode) {
		commandMode = mode;
	}

	/** Queues payloads to send, 50 ms apart, when the next frame for the device arrives. */
	public void reply(int id, byte[]... payloads) {
		replies.computeIfAbsent(id, k -> new LinkedBlockingQueue<>()).add(payloads);
	}

	/** Sends a frame for the device now (a scan, a card swipe, a status change). */
	public void send(int id, byte[] payload) {
		if (link != null) {
			link.out.add(new byte[][] {frame(id, payload)});
		}
	}

	/** The next payload received for the device, waiting up to 5 s; null if none came. */
	public byte[] next(int id) throws InterruptedException {
		return frames(id).poll(5, TimeUnit.SECONDS);
	}

	/** The next payload received for the device if one is there now. */
	public byte[] poll(int id) {
		return frames(id).poll();
	}

	/** Ends the current link, as a hub that is switched off. */
	public void dropLink() throws IOException {
		if (link != null) {
			link.end.close();
		}
	}

	@Override
	public void close() throws IOException {
		closed = true;
		dropLink();
		if (server != null) {
			server.close();
			try {
				acceptor.join(1000); // the port stays taken until the blocked accept has returned
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (discovery != null) {
			discovery.close();
		}
	}

	private BlockingQueue<byte[]> frames(int id) {
		return received.computeIfAbsent(id, k -> new LinkedBlockingQueue<>());
	}

	private void read(DataInputStream in, Link from) {
		byte[] chunk = new byte[4096];
		while (!closed && link == from) {
			try {
				int id = RAW_ID;
				byte[] payload;
				if (commandMode == 0) {
					byte[] head = new byte[Command.HEADER.length + 3];
					in.readFully(head);
					id = head[3] & 0xFF;
					payload = new byte[(head[4] & 0xFF) * 256 + (head[5] & 0xFF)];
					in.readFully(payload);
				} else {
					// In command mode 1 each read becomes one payload under RAW_ID, so writes the
					// stream splits or joins come out as split or joined payloads, with no frame
					// boundaries.
					int count = in.read(chunk);
					if (count < 0) {
						return;
					}
					payload = Arrays.copyOf(chunk, count);
				}
				frames(id).add(payload);
				// Only an exact PNP_DISABLE to ID 0 gets the attached IDs; any other payload gets
				// only what a test queued, whatever its content.
				if (id == 0 && Arrays.equals(payload, Command.PNP_DISABLE)) {
					from.out.add(new byte[][] {frame(0, attached)});
				}
				byte[][] answer = replies.computeIfAbsent(id, k -> new LinkedBlockingQueue<>()).poll();
				if (answer != null) {
					byte[][] frames = new byte[answer.length][];
					for (int i = 0; i < answer.length; i++) {
						frames[i] = frame(id, answer[i]);
					}
					from.out.add(frames);
				}
			} catch (IOException e) {
				// a pipe whose last writer thread has ended reports so until the next write
				if (!String.valueOf(e.getMessage()).matches("Write end dead|Pipe broken")) {
					return;
				}
				pause(20);
			}
		}
	}

	private byte[] frame(int id, byte[] payload) {
		if (commandMode != 0) {
			return payload;
		}
		byte[] frame = Arrays.copyOf(Command.HEADER, Command.HEADER.length + 3 + payload.length);
		frame[3] = (byte) id;
		frame[4] = (byte) (payload.length / 256);
		frame[5] = (byte) (payload.length % 256);
		System.arraycopy(payload, 0, frame, Command.HEADER.length + 3, payload.length);
		return frame;
	}

	private static Thread start(String name, Runnable body) {
		Thread thread = new Thread(body, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** One connection: a single thread writes everything the hub sends on it. */
	private final class Link {
		final BlockingQueue<byte[][]> out = new LinkedBlockingQueue<>();
		final OutputStream stream;
		final Closeable end;

		Link(OutputStream stream, Closeable end) {
			this.stream = stream;
			this.end = end;
		}

		void write() {
			try {
				while (!closed && link == this) {
					byte[][] frames = out.poll(100, TimeUnit.MILLISECONDS);
					for (int i = 0; frames != null && i < frames.length; i++) {
						if (i > 0) {
							pause(50);
						}
						stream.write(frames[i]);
						stream.flush();
					}
				}
			} catch (IOException | InterruptedException e) {
				// the link has ended
			}
		}
	}
}
