/*
 * Tests MPosControllerConfig.downloadFirmware against the hub: which file forms and hub replies
 * lead to which result code, what bytes reach the hub before and during a download, and the status
 * raised when one completes. Each test opens a printer with a given model. It then either queues
 * the hub's version answer and checks only the returned code, or switches the hub to command mode
 * 1 and reads back everything sent.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A printer at ID 10 is opened first: its model is what the hub firmware routing reads. A
 * download is the last thing a test sends: the stand-in, switched to raw mode while it waits for
 * the version request, reads that request framed and then the raw download under ID 10, and sends
 * the answer it was given as it is (so the answer is a whole frame).
 */
public class ConfigFirmwareTest extends ConfigHubTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * A thread-safe list, so listener calls on any thread can add to it while the test reads it.
	 */
	private final List<Integer> status = new CopyOnWriteArrayList<>();
	private MPosControllerConfig config;

	private void open(String model) throws Exception {
		openPrinter(new MPosControllerPrinter(), model);
		config = new MPosControllerConfig();
		// The listener is added before any download, so no status event is missed.
		config.addStatusUpdateListener(e -> status.add(e.getStatus()));
	}

	private String file(byte[]... parts) throws Exception {
		// Each call makes a new file in the rule's folder, which TemporaryFolder deletes after the
		// test.
		File file = folder.newFile();
		Files.write(file.toPath(), bytes(parts));
		return file.getPath();
	}

	/** The hub's version reply: the request's first byte, 2 bytes, then e.g. "01.01.BRI". */
	private static byte[] version(String modelAndVersion) {
		// Each reply is the prefix followed by the model-and-version text that downloadFirmware
		// routes on, such as "01.02.BLE".
		return ascii("\u0010IF" + modelAndVersion);
	}

	private static byte[] frame(int id, byte[] payload) {
		// Length goes high byte first: a 300-byte payload gives 1 and 44, so the frame is HEADER,
		// the ID, 1, 44, then the payload.
		return bytes(Command.HEADER, bytes(id, payload.length / 256, payload.length % 256), payload);
	}

	private byte[] raw(int length) throws Exception {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// The loop stops once length bytes have arrived or hub.next(10) gives null, so a short
		// send fails the array comparison instead of looping on.
		for (byte[] chunk; got.size() < length && (chunk = hub.next(10)) != null; ) {
			got.writeBytes(chunk);
		}
		return got.toByteArray();
	}

	private void expect(long result, String reply, String path) throws Exception {
		// The answer is queued before the call because downloadFirmware sends its version request
		// inside the call; the message names the reply and path, so a failing row shows which case
		// failed.
		answer(version(reply));
		assertEquals(reply + " " + path, result, config.downloadFirmware(path, true, 0));
	}

	@Test
	public void downloadsAnFlsFileBlockByBlock() throws Exception {
		open("BGT-100P");
		// one block (60 s wait): 11-byte header (size 3, byte 10 the block count 1), then its data
		byte[] block = {0, 0, 0, 3, 7, 7, 7, 7, 7, 7, 1, 'a', 'b', 'c'};
		hub.setCommandMode(1);
		hub.reply(0, frame(0, version("01.00.FLS")));
		assertEquals(0, config.downloadFirmware(file(Command.HEADER_FW, block), true, 0));
		assertArrayEquals(Command.MPOS_ID_FIRMWARE_VERSION, hub.next(0));
		// 5 signature bytes plus the 14 of the block make the 19 read back.
		assertArrayEquals(bytes(Command.HEADER_FW, block), raw(19));
		assertEquals(List.of(2000), await(status, 1));
	}

	@Test
	public void downloadsABfsFileInOneWrite() throws Exception {
		open("BGT-100P");
		// 5 signature bytes plus 295 make 300, read back whole with raw(300).
		byte[] bfs = bytes(Command.HEADER_FW_BFS, new byte[295]); // the shortest BFS file (20 s wait)
		hub.setCommandMode(1);
		hub.reply(0, frame(0, version("01.02.BLE")));
		assertEquals(0, config.downloadFirmware(file(bfs), true, 0));
		assertArrayEquals(Command.MPOS_ID_FIRMWARE_VERSION, hub.next(0));
		assertArrayEquals(bfs, raw(300));
		assertEquals(List.of(2000), await(status, 1));
	}

	@Test
	public void downloadsPrinterFirmwareThroughTheBypass() throws Exception {
		open("P-350");
		// a file without the printer signature sends nothing
		hub.reply(10, ascii("V01.00 P-350"));
		// This file differs from the accepted one only in its sixth byte, 0x54 against 0x53, so
		// the code comes from the signature check, and the version query is still the first thing
		// sent.
		assertEquals(1026, config.downloadFirmware(file(bytes(8, 0x23, 0x6D, 0x50, 0x4F, 0x54)), false, 2));
		assertArrayEquals(CommandPrinter.PRINTER_ID_FIRMWARE_VERSION, hub.next(10));

		byte[] firmware = bytes(8, 0x23, 0x6D, 0x50, 0x4F, 0x53, 1, 2);
		hub.setCommandMode(1);
		hub.reply(10, frame(10, ascii("V01.00 P-350")));
		assertEquals(0, config.downloadFirmware(file(firmware), false, 2));
		assertArrayEquals(CommandPrinter.PRINTER_ID_FIRMWARE_VERSION, hub.next(10));
		// 3 bytes of bypass on, the mode 2 as one byte, 8 of firmware and 3 of bypass off make 15.
		assertArrayEquals(bytes(Command.PRINTER_BYPASS_ON, bytes(2), firmware, Command.PRINTER_BYPASS_OFF), raw(15));
		assertEquals(List.of(2000), await(status, 1));
	}

	@Test
	public void routesHubFilesByHeaderModelAndVersion() throws Exception {
		open("BGT-100P");
		// files cut short: 1008 shows which download took them, before anything is sent
		String fls = file(Command.HEADER_FW, bytes(0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 1));
		String bfs = file(Command.HEADER_FW_BFS, new byte[10]);
		String other = file(ascii("#ELF#"));
		// By row: 01.01.BRI takes only the BFS file, 01.01.BLE only FLS, 01.02.BLE only BFS and
		// 01.00.FLS only FLS; a file with neither signature gets 1026 whatever the reply.
		expect(1023, "01.01.BRI", fls);
		expect(1008, "01.01.BRI", bfs);
		expect(1026, "01.01.BRI", other);
		expect(1008, "01.01.BLE", fls);
		expect(1024, "01.01.BLE", bfs);
		expect(1025, "01.02.BLE", fls);
		expect(1008, "01.02.BLE", bfs);
		expect(1026, "01.02.BLE", other);
		expect(1008, "01.00.FLS", fls);
		expect(1025, "01.00.FLS", bfs);
		expect(1026, "01.00.FLS", other);
	}

	@Test
	public void withoutBgtTakesOnlyBfsAndRefusesBadFilesAndReplies() throws Exception {
		open("P-350");
		// With this model the BFS file is taken and the FLS one is refused with 1026, even for the
		// reply that made the other model take FLS.
		expect(1008, "01.01.BLE", file(Command.HEADER_FW_BFS, new byte[10]));
		expect(1026, "01.01.BLE", file(Command.HEADER_FW, bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1)));
		// too short or missing: 1008 with no request (else the next answer would come too early)
		assertEquals(1008, config.downloadFirmware(file(bytes(0x23, 0x42, 0x46)), true, 0));
		assertEquals(1008, config.downloadFirmware(folder.getRoot() + "/missing", true, 0));
		// These are the first four bytes of HEADER_FW_BFS, one short of it; here an answer is
		// queued, so this case gets as far as the version request before 1008.
		expect(1008, "01.01.BLE", file(bytes(0x23, 0x42, 0x46, 0x53)));
		// a reply too short for model and version, or not echoing the request's first byte
		expect(1005, "01.01", file(Command.HEADER_FW_BFS));
		// Everything matches except the first byte, so the reply fails only the echo check.
		answer(ascii("?IF01.01.BLE"));
		assertEquals(1005, config.downloadFirmware(file(Command.HEADER_FW_BFS), true, 0));
	}
}
