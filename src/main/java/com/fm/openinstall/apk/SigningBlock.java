package com.fm.openinstall.apk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The id/value pairs of an APK Signing Block, kept in file order.
 */
public class SigningBlock {
	/**
	 * LinkedHashMap keeps first-insertion order; putting an id again replaces its value without
	 * moving it.
	 */
	private final Map<Integer, byte[]> pairs = new LinkedHashMap<Integer, byte[]>();

	/**
	 * The array is stored as given, not copied.
	 */
	public void put(int id, byte[] value) {
		pairs.put(id, value);
	}

	/**
	 * The block as it stands in the file: its size, each pair as an 8-byte length, the 4-byte id
	 * and the value, the size again, then the magic "APK Sig Block 42".
	 */
	public byte[] toBytes() {
		int pairsSize = 0;
		for (byte[] value : pairs.values()) {
			pairsSize += 12 + value.length;
		}
		// bSize counts all but the leading size field: the pairs, the trailing size (8) and the
		// magic (16). One pair with a 5-byte value gives pairs 17, bSize 41, and 49 bytes in all.
		long bSize = pairsSize + 24;
		ByteBuffer buf = ByteBuffer.allocate((int) (8 + bSize)).order(ByteOrder.LITTLE_ENDIAN);
		buf.putLong(bSize);
		for (Map.Entry<Integer, byte[]> pair : pairs.entrySet()) {
			buf.putLong(4 + pair.getValue().length);
			buf.putInt(pair.getKey());
			buf.put(pair.getValue());
		}
		buf.putLong(bSize);
		buf.putLong(2334950737559900225L);
		buf.putLong(3617552046287187010L);
		return buf.array();
	}

	/**
	 * Values are cloned, so the copy shares no arrays with this block.
	 */
	public SigningBlock copy() {
		SigningBlock block = new SigningBlock();
		for (Map.Entry<Integer, byte[]> pair : pairs.entrySet()) {
			block.put(pair.getKey(), pair.getValue().clone());
		}
		return block;
	}
}
