package com.fm.openinstall.apk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads fixed-size numbers out of a byte array in the given byte order.
 */
public class ByteReader {
	/**
	 * Offsets count from the start of the array; fewer bytes left than the type needs throws
	 * IndexOutOfBoundsException.
	 */
	public static short readShort(byte[] buffer, int offset, ByteOrder order) {
		return ByteBuffer.wrap(buffer).order(order).getShort(offset);
	}

	public static int readInt(byte[] buffer, int offset, ByteOrder order) {
		return ByteBuffer.wrap(buffer).order(order).getInt(offset);
	}

	public static long readLong(byte[] buffer, int offset, ByteOrder order) {
		return ByteBuffer.wrap(buffer).order(order).getLong(offset);
	}
}
