/*
 * Checks MPosIcKSNET, an IC reader sent through the printer's slot 10, whose frames carry a CID
 * and an LRC rather than a counter and CRC. Each call sends one request to device 10 and copies
 * the data of a reply with the expected CID into the caller's buffer; some calls also report its
 * length. Card notices with CID D6 arrive unasked and become status events for the reader's
 * listeners, whether they come under ID 10 or 19.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IcKsnetTest extends IcReaderTest {
	/**
	 * Fixed fields: a 12-byte TID and a 9-byte amount.
	 */
	static final byte[] TID = ascii("TID000000001");
	static final byte[] AMOUNT = ascii("000001000");

	MPosIcKSNET reader;
	final List<Integer> status = new CopyOnWriteArrayList<>();

	void open() throws Exception {
		openPrinter(new MPosControllerPrinter(), "TEST-3");
		reader = new MPosIcKSNET();
		reader.addStatusUpdateListener(e -> status.add(e.getStatus()));
		reader.selectInterface(1, "127.0.0.1");
		assertEquals(0, reader.openService(context));
		// The open is awaited through its 2001 status rather than checked with isOpen.
		assertEquals(2001, (int) await(status, 1).get(0));
	}

	/** The reader's request frame: prefix, STX, length, CID, data, ETX, LRC (computed apart from the code). */
	static byte[] request(int cid, byte[] data, int lrc) {
		int n = data.length;
		// For the 23 credit bytes (12 TID, 9 amount, "03") the prefix holds 29 and the inner
		// length 25. The prefix counts STX through the LRC, and the inner length counts CID, data
		// and ETX.
		return bytes(0x1F, 0x54, 0, (n + 6) & 0xFF, (n + 6) >> 8, 2, (n + 2) >> 8, (n + 2) & 0xFF, cid, data, 3, lrc);
	}

	/** A reply the reader sends: 5 bytes the parser skips, STX, length, CID, data, ETX, LRC. */
	static byte[] reply(int cid, String data) {
		int m = data.length() + 2;
		// m counts CID, data and ETX, like the inner length of a request.
		return bytes(0, 0, 0, 0, 0, 2, m >> 8, m & 0xFF, cid, ascii(data), 3, 0);
	}

	static byte[] notice(String word, int lrc) {
		// Inner length 5 is the D6 CID, three letters and ETX; the prefix 9 adds STX, the two
		// length bytes and the LRC.
		return bytes(0x1F, 0x54, 0, 9, 0, 2, 0, 5, 0xD6, ascii(word), 3, lrc);
	}

	@Test
	public void paymentTransactions() throws Exception {
		open();
		byte[] out = new byte[64];
		int[] result = new int[1];
		hub.reply(10, reply(0xD2, "APPROVAL-DATA"));
		// The count 3 goes out as the two characters 03, and result gets the 13 bytes of reply
		// data.
		reader.creditTransaction(TID, AMOUNT, 3, out, result);
		assertArrayEquals(request(0xC2, bytes(TID, AMOUNT, ascii("03")), 0x82), hub.next(10));
		assertEquals("APPROVAL-DATA", new String(out, 0, 13));
		assertEquals(13, result[0]);

		hub.reply(10, reply(0xD3, "IV-DATA"));
		reader.secondGenerate(TID, AMOUNT, ascii("AB"), ascii("SPB"), ascii("K1"), out);
		// The last three fields follow TID and amount back to back: AB, SPB and K1 give ABSPBK1.
		assertArrayEquals(request(0xC3, bytes(TID, AMOUNT, ascii("ABSPBK1")), 0xBF), hub.next(10));
		assertEquals("IV-DATA", new String(out, 0, 7));

		hub.reply(10, reply(0xD5, "FB-OK"));
		reader.fallbackTransaction(TID, 300, 1, out, result);
		// The request has seven spaces after the TID, then 300 as two bytes high first (01 2C),
		// then the 1 as the characters 01.
		assertArrayEquals(request(0xC5, bytes(TID, ascii("       "), 0x01, 0x2C, ascii("01")), 0xBB), hub.next(10));
		assertEquals("FB-OK", new String(out, 0, 5));
		assertEquals(5, result[0]);

		assertEquals(0, reader.closeService(0));
		assertFalse(reader.isOpen());
		assertEquals(1006, reader.cancelTransaction(out));
	}

	@Test
	public void deviceTransactionsAndCardNotices() throws Exception {
		open();
		byte[] out = new byte[16];
		hub.reply(10, reply(0xD0, "KSNET-IC-1"));
		assertEquals(0, reader.getDeviceInformation(ascii("TI"), out));
		// The character 1 follows the two bytes given, and the CID is C0, the same as
		// cancelTransaction's.
		assertArrayEquals(request(0xC0, ascii("TI1"), 0xEA), hub.next(10));
		assertEquals("KSNET-IC-1", new String(out, 0, 10));

		// the second answer is laid over the first, which starts with '0'
		byte[] tid = ascii("TID0000000000001");
		hub.reply(10, reply(0xD4, "00AB"));
		hub.reply(10, reply(0xD4, "OK"));
		reader.checkIntegrity(tid, out);
		// The first request ends with K and the second with S.
		assertArrayEquals(request(0xC4, bytes(tid, 'K' + 0), 0xF7), hub.next(10));
		assertArrayEquals(request(0xC4, bytes(tid, 'S' + 0), 0xEF), hub.next(10));
		assertEquals("OKAB", new String(out, 0, 4));

		hub.reply(10, reply(0xD0, "CANCEL"));
		reader.cancelTransaction(out);
		assertArrayEquals(request(0xC0, new byte[0], 0xC1), hub.next(10));
		assertEquals("CANCEL", new String(out, 0, 6));

		// a notice under the printer's ID 10 reaches the reader too
		hub.send(10, notice("INS", 0x84));
		assertEquals(1003, (int) await(status, 2).get(1));
		// Under the reader's own ID 19, the DEL notice gives 1002.
		hub.send(19, notice("DEL", 0x9D));
		assertEquals(1002, (int) await(status, 3).get(2));
	}

	@Test
	public void framingRules() throws Exception {
		open();
		// over 255 bytes: the prefix length goes low byte first, the one after STX high byte first
		byte[] keys = new byte[250];
		Arrays.fill(keys, (byte) 'K');
		byte[] iv = new byte[16];
		hub.reply(10, reply(0xD3, "IV"));
		reader.secondGenerate(TID, AMOUNT, ascii("AB"), ascii("SPB"), keys, iv);
		// 250 keys plus 12 + 9 + 5 make 276 data bytes. So the prefix holds 282 as 1A 01, and the
		// inner length 278 as 01 16.
		assertArrayEquals(request(0xC3, bytes(TID, AMOUNT, ascii("ABSPB"), keys), 0xCC), hub.next(10));
		assertEquals("IV", new String(iv, 0, 2));

		// in one chunk, a card notice ahead of the reply is passed over; another CID ends the chunk
		byte[] rx = new byte[4];
		// Bytes 5 to 12 of the OK reply: its frame from STX to LRC without the 5 skipped bytes,
		// since here it follows the notice in the same chunk.
		byte[] ok = Arrays.copyOfRange(reply(0xD0, "OK"), 5, 13);
		hub.reply(10, bytes(notice("INS", 0x84), ok));
		assertEquals(0, reader.SendRecv((byte) 0xC0, null, 0, rx, true, 3000));
		assertEquals("OK", new String(rx, 0, 2));
		assertArrayEquals(request(0xC0, new byte[0], 0xC1), hub.next(10));

		hub.reply(10, bytes(reply(0xD2, "NO"), ok));
		assertEquals(1017, reader.SendRecv((byte) 0xC0, null, 0, rx, true, 1000));
		// rx stays all zero, because nothing is copied when the call fails.
		assertArrayEquals(new byte[4], rx);

		// data that does not fit the 128-byte buffer is dropped until the timeout, and the
		// transaction returns that failure
		hub.reply(10, reply(0xD0, new String(new char[130]).replace('\0', 'D')));
		assertEquals(1017, reader.getDeviceInformation(ascii("TI"), rx));
		assertArrayEquals(new byte[4], rx);

		// checkIntegrity fails with its first exchange, and sends no second request
		byte[] tid = ascii("TID0000000000001");
		// Draining the earlier requests means the final poll sees only what checkIntegrity sends.
		while (hub.poll(10) != null) {
			// the requests above
		}
		hub.reply(10, reply(0xD0, "NO"));
		hub.reply(10, reply(0xD4, "OK"));
		// A D0 reply to the K request returns 1017, and the queued D4 reply is never asked for.
		assertEquals(1017, reader.checkIntegrity(tid, new byte[16]));
		assertArrayEquals(request(0xC4, bytes(tid, 'K' + 0), 0xF7), hub.next(10));
		assertNull(hub.poll(10));
	}
}
