package com.fm.openinstall.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApkSigningBlockReaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static byte[] zip(String comment) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.write("dex\n035".getBytes(StandardCharsets.UTF_8));
			zip.setComment(comment);
		}
		return bytes.toByteArray();
	}

	/** A signing block written by hand: size, pairs (length, id, value), size, magic. */
	private static byte[] block(int id1, byte[] value1, int id2, byte[] value2) {
		long bSize = 12 + value1.length + 12 + value2.length + 24;
		ByteBuffer buf = ByteBuffer.allocate((int) (8 + bSize)).order(ByteOrder.LITTLE_ENDIAN);
		buf.putLong(bSize);
		buf.putLong(4 + value1.length).putInt(id1).put(value1);
		buf.putLong(4 + value2.length).putInt(id2).put(value2);
		buf.putLong(bSize);
		buf.put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
		return buf.array();
	}

	/** The zip with the block inserted before its central directory, as apksigner places it. */
	private static byte[] withBlock(byte[] zip, byte[] block) {
		ByteBuffer eocd = ByteBuffer.wrap(zip, zip.length - 22, 22).slice().order(ByteOrder.LITTLE_ENDIAN);
		int cdOffset = eocd.getInt(16);
		ByteBuffer apk = ByteBuffer.allocate(zip.length + block.length).order(ByteOrder.LITTLE_ENDIAN);
		apk.put(zip, 0, cdOffset).put(block).put(zip, cdOffset, zip.length - cdOffset);
		apk.putInt(apk.capacity() - 22 + 16, cdOffset + block.length);
		return apk.array();
	}

	private FileChannel open(byte[] content) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), content);
		return FileChannel.open(file.toPath());
	}

	@Test
	public void signingBlockIsReadBackByteForByte() throws Exception {
		byte[] block = block(0x7109871a, "v2 signature".getBytes(StandardCharsets.UTF_8),
				0x71777777, "channel=store7".getBytes(StandardCharsets.UTF_8));
		byte[] zip = zip("");
		try (FileChannel apk = open(withBlock(zip, block))) {
			ApkSigningInfo info = ApkSigningBlockReader.readSigningBlock(apk);
			assertTrue(info.hasSigningBlock());
			assertArrayEquals(block, info.getData());
			assertArrayEquals(block, ((ApkSigningInfo) info.clone()).getData());
		}
	}

	@Test
	public void withoutBlockTheCommentIsTheData() throws Exception {
		try (FileChannel apk = open(zip("channel=store7"))) {
			ApkSigningInfo info = ApkSigningBlockReader.readSigningBlock(apk);
			assertFalse(info.hasSigningBlock());
			assertArrayEquals("channel=store7".getBytes(StandardCharsets.UTF_8), info.getData());
			assertArrayEquals(info.getData(), ((ApkSigningInfo) info.clone()).getData());
		}
	}

	@Test
	public void fileThatIsNoZipHasNoRecord() throws Exception {
		byte[] noise = new byte[4000];
		Arrays.fill(noise, (byte) 'P');
		try (FileChannel file = open(noise)) {
			assertNull(ApkSigningBlockReader.readEocd(file));
			assertNull(ApkSigningBlockReader.readSigningBlock(file));
		}
	}

	@Test
	public void signatureInsideTheCommentIsNotTheRecord() throws Exception {
		// A false record near the end, with a comment length that doesn't reach the end of file,
		// and a comment long enough to push the real record out of the last window.
		char[] fill = new char[300];
		Arrays.fill(fill, 'x');
		String comment = new String(fill) + "PK\u0005\u0006" + "\u0000".repeat(16) + "\u0009\u0000" + "tail";
		byte[] zip = zip(comment);
		try (FileChannel file = open(zip)) {
			EocdRecord record = ApkSigningBlockReader.readEocd(file);
			assertEquals(zip.length - 22 - comment.length(), record.offset);
			assertArrayEquals(comment.getBytes(StandardCharsets.UTF_8), record.comment);
			assertEquals(1, record.numCentralDirEntries);
		}
	}
}
