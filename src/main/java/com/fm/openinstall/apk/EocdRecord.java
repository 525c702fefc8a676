/*
 * Holds the fields of a zip end-of-central-directory record. copy() builds an independent record
 * whose comment array is cloned, so changing the copy's comment bytes leaves the original intact,
 * and a null comment stays null.
 */
package com.fm.openinstall.apk;

/**
 * The zip's end-of-central-directory record, as ApkSigningBlockReader.readEocd finds it.
 */
public class EocdRecord {
	/**
	 * Start of the record in the file; the reader test expects the file length minus the 22 fixed
	 * bytes minus the comment length.
	 */
	public long offset;
	public int numDisks;
	public int diskWithCentralDir;
	public int numCentralDirEntriesDisk;
	public int numCentralDirEntries;
	public long centralDirSize;
	public long centralDirOffset;
	// null when the record has no comment
	public byte[] comment;

	public EocdRecord copy() {
		EocdRecord record = new EocdRecord();
		record.offset = offset;
		record.numDisks = numDisks;
		record.diskWithCentralDir = diskWithCentralDir;
		record.numCentralDirEntriesDisk = numCentralDirEntriesDisk;
		record.numCentralDirEntries = numCentralDirEntries;
		record.centralDirSize = centralDirSize;
		record.centralDirOffset = centralDirOffset;
		record.comment = comment == null ? null : comment.clone();
		return record;
	}
}
