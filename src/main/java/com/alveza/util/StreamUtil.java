/*
 * Static helpers for big-endian binary stream I/O, string searching and splitting, ${key}
 * expansion through Variables.lookup, a table-driven CRC-32, array copying and a stable merge sort
 * over an ObjectList. The only shared state is the public Random and the CRC table, which crc32
 * fills on first call. readInt, readShort and readByte read bytes in the same high-byte-first
 * order that writeInt, writeShort and writeByte write them.
 */
package com.alveza.util;

import com.alveza.text.Variables;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Random;

public final class StreamUtil {
   
	public static final Random random = new Random();
	
	public static double ceil(double x) {
		return Math.ceil(x);
	}

	public static int abs(int i) {
		return i < 0 ? -i : i;
	}

	public static int min(int a, int b) {
		return (a < b) ? a : b;
	}

	/**
	 * Reads four bytes, high byte first, so bytes 01 02 03 04 give 0x01020304. If any read returns
	 * -1, the OR of the four values is negative and EOFException is thrown.
	 */
	public static int readInt(final InputStream in) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	/**
	 * Scans forward for non-overlapping matches, stepping past each one. For "aaa" and "aa" the
	 * first match is at 0, the search resumes at 2 and finds nothing, so the result is 0. An empty
	 * substring returns str.length().
	 */
	public static int lastIndexOf(String str, String substring) {
		int pos = 0;
		int size = substring.length();
		if (substring.length() == 0) {
			return str.length();
		}
		int lastIndex = -1;
		while (true) {
			pos = str.indexOf(substring, pos);
			if (pos == -1)
				break;
			lastIndex = pos;
			pos += size;
		}
		return lastIndex;
	}

	/**
	 * Plain character-by-character search that starts at index. It returns -1 as soon as a
	 * candidate match would run past the end of the buffer.
	 */
	private static int indexOf(StringBuffer buffer, String toFind, int index) {
		int stop = buffer.length();
		int size = toFind.length();
		for (int i = index; i < stop; i++) {
			boolean found = true;
			for (int j = 0; j < size; j++) {
				int idx = i + j;
				if (idx >= stop)
					return -1;
				if (buffer.charAt(idx) != toFind.charAt(j)) {
					found = false;
					break;
				}
			}
			if (found)
				return i;
		}
		return -1;
	}

	/**
	 * Reflected CRC-32 with polynomial 0xEDB88320, an all-ones start value and an inverted result,
	 * computed over data[0..length). Entry 2 marks the table as built; entry 0 could not, because
	 * it always stays zero.
	 */
	public static int crc32(byte[] data, int length) {

		int[] crcTable;
		// the table is built lazily on first use
		if ((crcTable = StreamUtil.crcTable)[2] == 0) {

			int i,j;
			for (i = 0; i < 256; i++) {
				int r = i;
				for (j = 0; j < 8; j++) {
					if ((r & 1) == 1) {
						r = (r >>> 1) ^ 0xEDB88320;
					} else {
						r >>>= 1;
					}
				}
				crcTable[i] = r;
			}
		}

		int crc = 0xFFFFFFFF;
		int i=0;
		while (i < length) {
			// The low byte of the running crc, XORed with the data byte, selects the table entry.
			int tabPtr = (crc ^ data[i++ + 0]) & 0xFF;
			crc = (crc >>> 8) ^ crcTable[tabPtr];
		}
		return ~crc;
	}

	private static final int[] crcTable = new int[256];

	/**
	 * A carriage return is dropped wherever it appears. The result is null only when end of stream
	 * comes before any character; an empty line gives "". On IOException the trace is printed and
	 * the characters read so far are returned.
	 */
	public static String readLine(InputStreamReader in) {
		StringBuffer text = new StringBuffer();
		boolean newline = false;
		try {
			while (true) {
				int cDigit = in.read();
				if (cDigit == (byte) -1) {
					break;
				}
				newline = true;
				if (cDigit == (byte) '\n') {
					break;
				}
				if (cDigit != (byte) '\r') {
					text.append((char) cDigit);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (text.length() == 0) {
			return newline ? "" : null;
		}
		return text.toString();
	}

	public static short toUnsigned(byte b) {
		short s = b;
		// Maps negative bytes back to 128..255, so -1 becomes 255.
		return s < 0 ? (short) (s + 256) : s;
	}
	
	public static void writeByte(byte b, final OutputStream out) throws IOException {
		out.write(b);
	}

	public static void writeInt(int i, final OutputStream out) throws IOException {
		out.write((i >>> 24) & 0xFF);
		out.write((i >>> 16) & 0xFF);
		out.write((i >>> 8) & 0xFF);
		out.write((i >>> 0) & 0xFF);
	}

	/** Sorts the list in place with a stable merge sort. */
	public static void sort(ObjectList list, ThreeWayComparator c) {
		Object[] a = list.toArray();
		Object[] aux = (Object[]) a.clone();
		// aux is the destination and a serves as scratch space; off is 0 because both arrays cover
		// the same range.
		StreamUtil.mergeSort(a, aux, 0, aux.length, 0, c,1);
		for (int i = 0, n = list.size(); i < n; i++)
			list.set(i, aux[i]);
	}

	public static void readFully(InputStream in, byte[] data) throws IOException {
		readFullyRange(in, data, 0, data.length);
	}

	public static void readFullyRange(InputStream in, byte[] data, int offset, int length) throws IOException {
		int i = 0;
		do {
			int count = in.read(data, offset + i, length - i);
			if (count < 0)
				throw new EOFException();
			i += count;
		} while (i < length);
	}

	/**
	 * Replaces each ${key} in the buffer with its looked-up value; keys
	 * without a value are left in place.
	 */
	public static void expandVariables(StringBuffer buffer) {

		int index = 0;
		int open;
		while ((open = indexOf(buffer, "${", index)) != -1) {

			int close = indexOf(buffer, "}", open);

			if (close == -1) break;
			// index now points at the first character of the key.
			char[] chars = new char[close - (index = open + 2)];

			buffer.getChars(index, close, chars, 0);
			String key = new String(chars);
			String value = Variables.lookup(key);
			boolean unresolved = value == null;
			if (unresolved) {
				value = new StringBuffer("${").append(key).append("}").toString();
			}
			close++;
			buffer.delete((index = index - 2), close);
			// After a resolved key, index stays at the start of the inserted value, so any ${...}
			// inside that value is expanded in turn.
			buffer.insert(index, value);
			if (unresolved) {
				// continue searching after the placeholder that was put back
				index += value.length();
			}
		}
	}

	public static void writeShort(short i, final OutputStream out) throws IOException {
		out.write((i >>> 8) & 0xFF);
		out.write((i >>> 0) & 0xFF);
	}

	public static void require(boolean b, String m) {
		if (!b) {
			throw new RuntimeException(m);
		}
	}

	/**
	 * Merge sort into {@code dest}, using insertion sort for short ranges;
	 * {@code mode} is passed on to the comparator.
	 */
	private static void mergeSort(Object[] src, Object[] dest, int low, int high, int off, ThreeWayComparator c,
			int mode) {
		int length = high - low;

		// Ranges shorter than 7 are insertion-sorted directly in dest.
		if (length < 7) {
			for (int i = low; i < high; i++)
				for (int j = i; j > low && (c.compare(dest[j - 1], dest[j],mode) > 0); j--) {
					int x = j - 1;
					Object temp = dest[j];
					dest[j] = dest[x];
					dest[x] = temp;
				}
			return;
		}

		int destLow = low;
		int destHigh = high;
		// off maps dest positions into src. Each recursive call swaps the two arrays and negates
		// off.
		low += off;
		high += off;
		int mid = (low + high) >>> 1;
		mergeSort(dest, src, low, mid, -off, c,mode);
		mergeSort(dest, src, mid, high, -off, c,mode);

		// If the two halves are already in order, one copy replaces the merge.
		if (c.compare(src[mid - 1], src[mid]  ,mode) <= 0) {
			System.arraycopy(src, low, dest, destLow, length);
			return;
		}

		for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
			// Ties take the left element first, which keeps the sort stable.
			if (q >= high || p < mid && (c.compare(src[p], src[q],mode) <= 0))
				dest[i] = src[p++];
			else
				dest[i] = src[q++];
		}
	}

	/**
	 * Returns false when either argument is null, even if both are null.
	 */
	public static boolean safeEquals(Object o, Object o2) {
		if ((o == null) || (o2 == null)) {
			return false;
		}
		return o.equals(o2);
	}

	public static int[] copyInts(int[] source, int[] dest) {
		// dest is reused when it is large enough; any elements past source.length are left
		// unchanged.
		if (dest == null || dest.length < source.length) {
			dest = new int[source.length];
		}
		System.arraycopy(source, 0, dest, 0, source.length);
		return dest;
	}

	public static Object[] copyObjects(Object[] source, Object[] dest) {
		if (dest == null || dest.length < source.length) {
			dest = new Object[source.length];
		}
		System.arraycopy(source, 0, dest, 0, source.length);
		return dest;
	}

	/**
	 * Empty fields are kept: "a,,b" gives a, "", b, a trailing separator adds a final "", and ""
	 * gives one empty string.
	 */
	public static String[] split(String data, char separator) {
		
		int offset = 0;
		int last = data.length() - 1;
		ArrayBackedList list = new ArrayBackedList();
		int i = offset;
		for (; i <= last; i++) {
			char c = data.charAt(i);
			if (c == separator) {
				String s = data.substring(offset, i);
				offset = i + 1;
				list.addLast(s);
			}
		}
		String s2 = data.substring(offset, i);
		list.addLast(s2);
		String result[] = new String[list.size()];
		list.toArray(result);
		return result;
	}

	public static short[] copyShorts(short[] source) {
		short[] dest = new short[source.length];
		System.arraycopy(source, 0, dest, 0, source.length);
		return dest;
	}

	public static boolean[] copyBooleans(boolean[] source) {
		boolean[] dest = new boolean[source.length];
		System.arraycopy(source, 0, dest, 0, source.length);
		return dest;
	}

	/**
	 * Counts halvings until the value is at most 1, which rounds the logarithm up: 5 goes 2.5,
	 * 1.25, 0.625 and gives 3, while 8 gives 3. Any i of 1 or less gives 0.
	 */
	public static int log2(int i) {
		int result = 0;
		float v = i;
		while (v > 1) {
			v /= 2;
			result++;
		}
		return result;
	}

	public static int max(int a, int b) {
		return (a > b) ? a : b;
	}

	public static short readShort(final InputStream in) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		return (short) ((ch1 << 8) + (ch2 << 0));
	}

	public static byte readByte(final InputStream in) throws IOException {
		int i = in.read();
		if (i == -1)
			throw new EOFException();
		return (byte) i;
	}
}
