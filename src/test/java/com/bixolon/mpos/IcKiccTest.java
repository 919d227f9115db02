/*
 * Checks MPosIcKICC, an IC reader reached through the printer's slot 10. Each call wraps its
 * command in a frame with a running counter and CRC, sends it to device 10, and waits for the
 * reader's reply, which some commands precede with an ACK. The tests compare the exact request
 * frames and the reply data copied into the caller's buffer. framingRules covers a NAK, a length
 * that does not match, a reply too big for the buffer and a timeout.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class IcKiccTest extends IcReaderTest {
	/**
	 * Both carry their code after the same 5 bytes the parser skips in replies.
	 */
	static final byte[] ACK = {0, 0, 0, 0, 0, 0x06};
	static final byte[] NAK = {0, 0, 0, 0, 0, 0x15};

	MPosIcKICC reader;

	/**
	 * The printer is opened first, so slot 10 has an interface when the reader's own open runs.
	 */
	void open() throws Exception {
		openPrinter(new MPosControllerPrinter(), "TEST-3");
		reader = new MPosIcKICC();
		reader.selectInterface(1, "127.0.0.1");
		assertEquals(0, reader.openService(context));
		idle();
		assertTrue(reader.isOpen());
	}

	/** The reader's request frame: prefix, STX, length, counter, FB 11, command, data, ETX, CRC (computed apart from the code). */
	static byte[] request(int count, int cmd, byte[] data, int crcLo, int crcHi) {
		int n = data.length;
		// The prefix length n + 10 counts every byte from STX through the CRC; with the 4-byte
		// ARPC it holds 14, and the length after STX holds 10.
		return bytes(0x1F, 0x54, 0, n + 10, 0, 2, 0, n + 6, count, 0xFB, 0x11, cmd, data, 3, crcLo, crcHi);
	}

	/** A reply the reader sends: 5 bytes the parser skips, STX, length, counter, FB 11, command, data, ETX, CRC. */
	static byte[] reply(int cmd, String data) {
		int m = data.length() + 6;
		// m goes out high byte first; for "APPROVED" it is 14, sent as 00 0E.
		return bytes(0, 0, 0, 0, 0, 2, m >> 8, m & 0xFF, 1, 0xFB, 0x11, cmd, ascii(data), 3, 0, 0);
	}

	/** The reader's ACK at once, then its reply a second later (see sendLater). */
	void ackThen(byte[] reply) {
		// The ACK is queued as the answer to the next request on 10; the reply itself comes a
		// second later from another thread.
		hub.reply(10, ACK);
		sendLater(10, reply, 1000);
	}

	static String text(byte[] buffer, int length) {
		return new String(buffer, 0, length);
	}

	@Test
	public void paymentTransactions() throws Exception {
		open();
		byte[] out = new byte[16];
		// An empty second field returns 1004 without sending; the next frame still carries counter
		// 1.
		assertEquals(1004, reader.creditTransaction("1", "", "00000000001000", "TERM00001", "MON00001",
				"1", "1", "1", "ABCDEFGHIJKLMNOP", 5, out));

		ackThen(reply(0x20, "APPROVED"));
		assertEquals(0, reader.creditTransaction("1", "0", "00000000001000", "TERM00001", "MON00001",
				"1", "1", "1", "ABCDEFGHIJKLMNOP", 5, out));
		// The string fields go out back to back in argument order, ending with the 16-character
		// key; the 5 does not appear.
		assertArrayEquals(request(1, 0x20, ascii("1000000000001000TERM00001MON00001111ABCDEFGHIJKLMNOP"), 0xB6, 0xAA),
				hub.next(10));
		assertEquals("APPROVED", text(out, 8));

		hub.reply(10, reply(0x18, "ISSUER"));
		reader.secondGenerate(ascii("ARPC"), out);
		// Counter 2: each completed exchange raises it by one.
		assertArrayEquals(request(2, 0x18, ascii("ARPC"), 0x90, 0x3C), hub.next(10));
		assertEquals("ISSUER", text(out, 6));

		// fallback sends nothing and takes the reply the reader sends of itself
		sendLater(10, reply(0x20, "FALLBACK"), 500);
		reader.fallbackTransaction(out);
		assertEquals("FALLBACK", text(out, 8));
		assertNull(hub.poll(10));

		assertEquals(0, reader.closeService(0));
		assertFalse(reader.isOpen());
		// Once closed, the reader returns 1006.
		assertEquals(1006, reader.checkIntegrity(out));
	}

	@Test
	public void deviceTransactions() throws Exception {
		open();
		byte[] out = new byte[16];
		hub.reply(10, reply(0x30, "OK0"));
		reader.checkIntegrity(out);
		// checkIntegrity takes its reply with no ACK first; getDeviceInformation and
		// cancelTransaction below expect one.
		assertArrayEquals(request(1, 0x30, new byte[0], 0x86, 0x8A), hub.next(10));
		assertEquals("OK0", text(out, 3));

		ackThen(reply(0x40, "KICC-DEV-V1"));
		reader.getDeviceInformation(out);
		assertArrayEquals(request(2, 0x40, new byte[0], 0x84, 0x6D), hub.next(10));
		assertEquals("KICC-DEV-V1", text(out, 11));

		ackThen(reply(0x50, "CANCELED"));
		reader.cancelTransaction(out);
		assertArrayEquals(request(3, 0x50, new byte[0], 0xC1, 0x93), hub.next(10));
		assertEquals("CANCELED", text(out, 8));
	}

	@Test
	public void framingRules() throws Exception {
		open();
		byte[] check = request(1, 0x30, new byte[0], 0x86, 0x8A);
		byte[] out = new byte[16];
		Arrays.fill(out, (byte) '-');
		hub.reply(10, NAK);
		assertEquals(1004, reader.checkIntegrity(out));
		assertArrayEquals(check, hub.next(10));
		// out keeps its dashes after the NAK, because nothing is copied on failure.
		assertEquals("---", text(out, 3));

		// a failed exchange leaves the counter at 1: each request below is the same frame
		byte[] rx = new byte[3];
		ackThen(NAK);
		// A NAK arriving after the ACK also returns 1004.
		assertEquals(1004, reader.SendRecv((byte) 0x30, null, 0, rx, true, 5000, false));
		assertArrayEquals(check, hub.next(10));

		byte[] wrongLength = reply(0x30, "OK0");
		// Raising the length byte from the real 9 to 10 makes the frame claim a byte it lacks,
		// which returns 1017.
		wrongLength[7]++;
		hub.reply(10, wrongLength);
		assertEquals(1017, reader.SendRecv((byte) 0x30, null, 0, rx, true, 5000, false));
		assertArrayEquals(check, hub.next(10));

		// Four data bytes do not fit the 3-byte rx, which returns 1017 as well.
		hub.reply(10, reply(0x30, "OK00"));
		assertEquals(1017, reader.SendRecv((byte) 0x30, null, 0, rx, true, 5000, false));
		assertArrayEquals(check, hub.next(10));

		// With no answer queued, the call waits its full 1000 ms before returning 1017.
		long start = System.currentTimeMillis();
		assertEquals(1017, reader.SendRecv((byte) 0x30, null, 0, rx, true, 1000, false));
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertArrayEquals(check, hub.next(10));
	}
}
