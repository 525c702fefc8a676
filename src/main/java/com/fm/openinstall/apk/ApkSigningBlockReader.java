/*
 * Locates a ZIP end-of-central-directory (EOCD) record by scanning backwards from the file end. It
 * then uses the record's central directory offset to look for an APK signing block just before the
 * central directory, and parses the block's ID-value pairs. readSigningBlock calls readEocd first
 * and returns null only when no EOCD is found. When an EOCD is found but the block is absent or
 * rejected by a check, it returns an ApkSigningInfo carrying just that EOCD.
 */
package com.fm.openinstall.apk;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class ApkSigningBlockReader {
    /**
     * Reads from an absolute file position until dest is full or end of file is reached, without
     * moving the channel's own position. It returns the bytes read so callers can spot a short
     * read by comparing with the size they asked for.
     */
    private static int readFully(
            FileChannel channel, long start,
            ByteBuffer dest) throws IOException {
        int size = 0;
        while (dest.hasRemaining()) {
            int n = channel.read(dest, start);
            if (n == -1) {
                break;
            }
            start += n;
            size += n;
        }
        return size;
    }

    /**
     * Same loop for a slice of a byte array: fills buffer[offset, offset + length) from file
     * position start, and returns less than length only if end of file comes first.
     */
    private static int readFully(
            FileChannel channel,
            long start,
            byte[] buffer,
            int offset,
            int length) throws IOException {
        ByteBuffer dest = ByteBuffer.wrap(buffer, offset, length);
        int size = 0;
        while (size < length) {
            int n = channel.read(dest, start + size);
            if (n == -1) {
                break;
            }
            size += n;
        }
        return size;
    }

    public static EocdRecord readEocd(FileChannel channel) throws IOException {
        // An EOCD record is 22 fixed bytes plus a comment of at most 65535 bytes, so it must start
        // within this many bytes of the file end.
        int EOCD_MAX_SIZE = 65535 + 22;
        // 以128字节的窗口从文件末尾向前查找EOCD，相邻窗口重叠22字节
        byte[] buffer = new byte[128];
        long fileSize = channel.size();
        if (fileSize < 22)
            return null;
        long maxCommentStart = fileSize - (
                EOCD_MAX_SIZE > fileSize ? fileSize : EOCD_MAX_SIZE);
        // stopAt lies one window step below the earliest possible record start, so the final
        // window still covers it; for example, fileSize 1000 gives maxCommentStart 0 and stopAt
        // -106.
        long stopAt = maxCommentStart - (buffer.length - 22);
        long position = fileSize - buffer.length;
        while (position >= stopAt) {
            int readOffset = 0;
            // Near the file start the window begins before byte 0; for example, position -50
            // zero-fills buffer[0, 50) and reads the file from byte 0 into the rest.
            if (position < 0) {
                readOffset = (int) -position;
                Arrays.fill(buffer, 0, readOffset, (byte) 0);
            }
            long readStart = position < 0 ? 0 : position;
            readFully(channel, readStart, buffer, readOffset, buffer.length - readOffset);
            // Only offsets leaving 22 bytes in the buffer are tested, so the fixed record can be
            // read from it. Offsets 107 to 127 were already tested by the previous window, which
            // starts 106 bytes later. Scanning downward tries the record nearest the file end
            // first.
            for (int i = buffer.length - 22; i >= 0; i--) {
                if (buffer[i] == 'P' && buffer[i + 1] == 'K'
                        && buffer[i + 2] == 5 && buffer[i + 3] == 6) {
                    // Masking turns the signed 16-bit read into an unsigned length from 0 to
                    // 65535.
                    int commentLen =
                            ByteReader.readShort(buffer, i + 20, ByteOrder.LITTLE_ENDIAN)
                                    & 0xffff;
                    // The match is accepted only if the comment length makes the record end
                    // exactly at the file end, so the same four bytes appearing inside a comment
                    // or other data are rejected.
                    if (i + position + 22 + commentLen == fileSize) {
                        EocdRecord eocdRecord = new EocdRecord();
                        eocdRecord.offset = i + position;
                        eocdRecord.numDisks =
                                ByteReader.readShort(buffer, i + 4, ByteOrder.LITTLE_ENDIAN)
                                        & 0xffff;
                        eocdRecord.diskWithCentralDir =
                                ByteReader.readShort(buffer, i + 6, ByteOrder.LITTLE_ENDIAN)
                                        & 0xffff;
                        eocdRecord.numCentralDirEntriesDisk =
                                ByteReader.readShort(buffer, i + 8, ByteOrder.LITTLE_ENDIAN)
                                        & 0xffff;
                        eocdRecord.numCentralDirEntries =
                                ByteReader.readShort(buffer, i + 10, ByteOrder.LITTLE_ENDIAN)
                                        & 0xffff;
                        // Masking keeps these 32-bit fields unsigned in a long, so values of 2 GiB
                        // or more do not turn negative.
                        eocdRecord.centralDirSize = ByteReader.readInt(buffer, i + 12, ByteOrder.LITTLE_ENDIAN) & 0xffffffffL;
                        eocdRecord.centralDirOffset = ByteReader.readInt(buffer, i + 16, ByteOrder.LITTLE_ENDIAN) & 0xffffffffL;
                        if (commentLen > 0) {
                            eocdRecord.comment = new byte[commentLen];
                            // The comment is read straight from the file because it can extend
                            // past the 128-byte window.
                            readFully(channel, eocdRecord.offset + 22, eocdRecord.comment, 0, commentLen);
                        }
                        return eocdRecord;
                    }
                }
            }
            // Steps back 106 bytes so that consecutive windows share 22 bytes.
            position -= (buffer.length - 22);
        }
        return null;
    }

    public static ApkSigningInfo readSigningBlock(FileChannel channel) throws IOException {
        // The smallest block with no pairs is an 8-byte leading size, an 8-byte trailing size and
        // the 16-byte magic, which totals 32.
        int APK_SIG_BLOCK_MIN_SIZE = 32;
        EocdRecord eocdRecord = readEocd(channel);
        if (eocdRecord == null)
            return null;
        // A central directory starting before byte 32 leaves no room for a block in front of it.
        if (eocdRecord.centralDirOffset < APK_SIG_BLOCK_MIN_SIZE)
            return new ApkSigningInfo(eocdRecord);

        byte[] buffer = new byte[24];
        long cdStart = eocdRecord.centralDirOffset;
        // The 24 bytes just before the central directory hold the block's trailing size field
        // followed by its 16-byte magic.
        readFully(channel, cdStart - buffer.length, buffer, 0, buffer.length);
        long bSize = ByteReader.readLong(buffer, buffer.length - 24, ByteOrder.LITTLE_ENDIAN);
        long mLow = ByteReader.readLong(buffer, buffer.length - 16, ByteOrder.LITTLE_ENDIAN);
        long mHigh = ByteReader.readLong(buffer, buffer.length - 8, ByteOrder.LITTLE_ENDIAN);
        // 魔数 "APK Sig Block 42"（小端序）
        if (mLow != 2334950737559900225L ||
        		mHigh != 3617552046287187010L) {
            return new ApkSigningInfo(eocdRecord);
        }

        // The size field excludes itself, so the block spans 8 + bSize bytes ending at the central
        // directory; for example, bSize 100 gives size 108 and startPos centralDirOffset - 108.
        int size = (int) (8 + bSize);
        long startPos = eocdRecord.centralDirOffset - size;
        if (size < APK_SIG_BLOCK_MIN_SIZE || startPos < 0)
            return new ApkSigningInfo(eocdRecord);
        // Blocks above this size cap are not loaded.
        if (size > 20971520)
            return new ApkSigningInfo(eocdRecord);
        // Only the leading size field and the pairs are read, since the trailing 24 bytes were
        // already checked; for size 108 this is 84 bytes, 8 of size and 76 of pairs.
        int dataSize = size - 24;
        ByteBuffer buf = ByteBuffer.allocate(dataSize);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        if (readFully(channel, startPos, buf) != buf.capacity())
            return new ApkSigningInfo(eocdRecord);
        buf.flip();
        // The leading and trailing size fields must agree.
        if (buf.getLong() != bSize)
            return new ApkSigningInfo(eocdRecord);
        SigningBlock block = new SigningBlock();
        // Each pair is an 8-byte length covering the 4-byte ID plus the value, so the value takes
        // length minus 4 bytes and is stored under its ID.
        while (buf.hasRemaining()) {
            long valueSize = buf.getLong();
            int id = buf.getInt();
            byte[] val = new byte[(int) (valueSize - 4)];
            buf.get(val, 0, val.length);
            block.put(id, val);
        }
        return new ApkSigningInfo(startPos, block, eocdRecord);
    }
}
