package com.bixolon.mpos.print;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Encodes a packed image, ceil(width / 8) bytes per row, into strips of run-length data. Zero or
 * negative height returns an empty array.
 */
public class RunLengthEncoding {
	private final static String TAG = "RunLengthEncoding";

	/**
	 * The output buffer has this fixed size. Encoded output larger than it makes ByteBuffer.put
	 * throw BufferOverflowException.
	 */
	private static int CAPACITY = 172032;
	private static int HEIGHT_OFFSET = 600;

	private static byte[] RLE_COMMAND1 = new byte[] { 0x08, 0x43, 0x52, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static byte[] RLE_COMMAND3 = new byte[] { 0x08, 0x43, 0x52, (byte) 0xFF, 0x00 };

	/**
	 * RLE(Run Length Encoding)를 적용하여 이미지 사이즈를 축소하는 기능(Encoding)
	 * 
	 * @param in
	 *            : Input Data
	 * @param width
	 *            : Width
	 * @param height
	 *            : Height
	 * @return RLE Encoding Data(byte[])
	 */
	public static byte[] encode(byte[] in, int width, int height) {
		ByteBuffer buffer = ByteBuffer.allocate(CAPACITY);
		// Row bytes are rounded up. A width of 100 gives w = 13, so the header width bwidth is
		// 104.
		int roffset = width % 8;
		int w = width / 8;
		if (roffset != 0) {
			w++;
		}
		int bwidth;
		int height_offset = HEIGHT_OFFSET;
		boolean first = true;

		int offset = 0;
		int inOffset = 0;

		// A height of 1000 is sent as strips of 600, 300 and 100 rows, each with its own header
		// and trailer.
		while (height > 0) {
			// 첫 블록은 HEIGHT_OFFSET 줄, 이후 블록은 300줄 단위로 나누어 처리한다.
			if (height > height_offset) {
				// Height is written low byte first. 600 becomes 88 then 2.
				byte height1 = (byte) (height_offset % 256);
				byte height2 = (byte) (height_offset / 256);

				byte[] rleCommand = RLE_COMMAND1;

				bwidth = 8 * w;
				buffer.put(rleCommand);
				buffer.put((byte) (bwidth % 256));
				buffer.put((byte) (bwidth / 256));
				buffer.put(height1);
				buffer.put(height2);

				// offset is the absolute end of this strip in in, so a run never reaches into the
				// next strip.
				int count = w * height_offset;
				offset += count;

				// compress returns the bytes it consumed, which equals count, so inOffset stays
				// equal to offset after each strip.
				int compressSize = compress(in, buffer, count, inOffset, offset);
				inOffset += compressSize;

				rleCommand = RLE_COMMAND3;
				buffer.put(rleCommand);

				height -= height_offset;
				if (first) {
					height_offset = 300;
					first = false;
				}
			} else {
				byte height1 = (byte) (height % 256);
				byte height2 = (byte) (height / 256);

				byte[] rleCommand = RLE_COMMAND1;

				bwidth = 8 * w;
				buffer.put(rleCommand);
				buffer.put((byte) (bwidth % 256));
				buffer.put((byte) (bwidth / 256));
				buffer.put(height1);
				buffer.put(height2);

				int count = height * w;
				offset += count;

				int compressSize = compress(in, buffer, count, inOffset, offset);
				inOffset += compressSize;

				rleCommand = RLE_COMMAND3;
				buffer.put(rleCommand);

				height = 0;
			}
		}

		return Arrays.copyOfRange(buffer.array(), 0, buffer.position());
	}

	/**
	 * Writes each run of 0x00 or 0xFF as that byte followed by a length from 1 to 255, and copies
	 * other bytes unchanged. A lone 0x00 thus takes two bytes.
	 */
	private static int compress(byte[] in, ByteBuffer buffer, int count,
			int inOffset, int offset) {
		int inpos = 0;
		int currentCode;
		int codeCount;
		while (inpos < count) {

			currentCode = in[inpos + inOffset];

			if (currentCode == (byte) 0x00) {
				codeCount = getCodeCount(in, (byte) 0x00, inpos + inOffset,
						offset);
				// 압축데이터의 시작을 알리는 Code를 넣는다.
				buffer.put((byte) 0x00);
				// 연속해서 반복되는 횟수를 넣는다.
				buffer.put((byte) codeCount);

				// Skips the rest of the run; the inpos++ below consumes its first byte.
				inpos += codeCount - 1;
			} else if ((currentCode & 0xff) == 255) {
				codeCount = getCodeCount(in, (byte) 0xFF, inpos + inOffset,
						offset);
				// 압축데이터의 시작을 알리는 Code를 넣는다.
				buffer.put((byte) 0xFF);
				// 연속해서 반복되는 횟수를 넣는다.
				buffer.put((byte) codeCount);

				inpos += codeCount - 1;
			} else {
				buffer.put(in[inpos + inOffset]);
			}
			inpos++;
		}
		return inpos;

	}

	private static int getCodeCount(byte[] cArray, byte current, int index,
			int offset) {
		int beforeCnt = 0;
		while (index < offset) {
			if (current != cArray[index])
				break;
			beforeCnt++;

			// The cap keeps the length in one byte, so a run of 600 zeros is written as pairs of
			// 255, 255 and 90.
			if (beforeCnt == 255)
				break;

			index++;
		}
		return beforeCnt;
	}

	/**
	 * 라벨 프린터를 위한 RLE(Run Length Encoding)를 적용하여 이미지 사이즈를 축소하는 기능(Encoding)
	 * 
	 * @param in
	 *            : Input Data
	 * @param width
	 *            : Width
	 * @param height
	 *            : Height
	 * @return RLE Encoding Data(byte[])
	 */
	public static byte[] encodeforLabel(byte[] in, int width, int height) {
		// Uses the same strip split as encode but writes no header or trailer, so the result is
		// one continuous stream. Strip boundaries only decide where runs are cut.
		ByteBuffer buffer = ByteBuffer.allocate(CAPACITY);

		int roffset = width % 8;
		int w = width / 8;
		if (roffset != 0) {
			w++;
		}
		
		int height_offset = HEIGHT_OFFSET;
		boolean first = true;

		int offset = 0;
		int inOffset = 0;

		while (height > 0) {
			// 첫 블록은 HEIGHT_OFFSET 줄, 이후 블록은 300줄 단위로 나누어 처리한다.
			if (height > height_offset) {
				int count = w * height_offset;
				offset += count;

				int compressSize = compress(in, buffer, count, inOffset, offset);
				inOffset += compressSize;

				height -= height_offset;
				if (first) {
					height_offset = 300;
					first = false;
				}
			} else {
				int count = height * w;
				offset += count;

				int compressSize = compress(in, buffer, count, inOffset, offset);
				inOffset += compressSize;

				height = 0;
			}
		}

		return Arrays.copyOfRange(buffer.array(), 0, buffer.position());
	}
}
