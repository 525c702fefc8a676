/*
 * Holds the result of reading an APK: the EOCD record, plus the signing block and its file offset
 * when one was found.
 */
package com.fm.openinstall.apk;

import com.fm.openinstall.util.Logger;

public class ApkSigningInfo implements Cloneable {
	private Logger log = Logger.getLogger(ApkSigningInfo.class);
	private long blockOffset;
	private SigningBlock signingBlock;
	private EocdRecord endOfCentralDir;
	
	public ApkSigningInfo() {}
	
	public ApkSigningInfo(long blockOffset, SigningBlock signingBlock, EocdRecord endOfCentralDir) {
		this(endOfCentralDir);
		this.signingBlock = signingBlock;
		this.blockOffset = blockOffset;
	}
	
	public ApkSigningInfo(EocdRecord endOfCentralDir) {
		this.endOfCentralDir = endOfCentralDir;
	}
	
	public boolean hasSigningBlock() {
		return signingBlock != null;
	}
	
	/**
	 * Returns the serialised signing block if present; otherwise the EOCD comment, which readEocd
	 * assigns only when the comment is non-empty.
	 */
	public byte[] getData() {
		return hasSigningBlock() ? this.signingBlock.toBytes() : endOfCentralDir.comment;
	}
	
	/**
	 * Copies each part through its own copy method, copying the block only when present; clone
	 * returns the same result.
	 */
	public ApkSigningInfo copy() {
		return new ApkSigningInfo(blockOffset, hasSigningBlock() ? signingBlock.copy() : null, endOfCentralDir.copy());
	}
	
	@Override
	public Object clone() {
		return copy();
	}
}
