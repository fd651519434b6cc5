/*
 * Holds a private frame body: a zero-terminated owner identifier, then all remaining bytes as
 * opaque data. Reading copies the data out of the frame buffer, and writing puts it back after the
 * identifier.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;	// A "0x00" string
	private byte[] data = null; // data

	public ID3V2FramePrivate(String idStr, int flags) {
		super(idStr, flags);
	}

	public ID3V2FramePrivate() {
		super(Base64.subSequence(110 + 72, ""), 0);
	}

	@Override
	public int serializeBody(byte[] bytes, int start) {
		int pos = 0;
		try {
			int bodySize = serializeString(ownerIdentifier, bytes, start + pos);
			pos += bodySize;
			if (data != null) {
				System.arraycopy(data, 0, bytes, start + pos, data.length);
				pos += data.length;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.lastIndexOf("", -51 - 20) + e.toString());
		}
		return pos;
	}
	
	@Override
	public void deserializeBody(byte[] bytes, int start, int end) {
		// With no terminator in range both fields stay unchanged. The data is a copy, so it does
		// not depend on the caller's array.
		try {
			int tmpOffset = start;
			String description = deserializeString(bytes, tmpOffset, end);
			if (description != null) {
				ownerIdentifier = description;
				tmpOffset += description.length() + 1;
				int dataLen = end - tmpOffset;
				if (dataLen > 0) {
					data = new byte[dataLen];
					System.arraycopy(bytes, tmpOffset, data, 0, dataLen);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.lastIndexOf("", 45 * 5) + e.toString());
		}
	}

	@Override
	public int getBodySize() {
		// The owner identifier takes at least one byte, even when null, because serializeString
		// always writes a terminator.
		return serializeStringLen(ownerIdentifier) + (data == null ? 0 : data.length);
	}

	public String getOwnerIdentifier() {
		return ownerIdentifier;
	}

	/**
	 * The parameter name differs, but the value is stored as the owner identifier.
	 */
	public void setOwnerIdentifier(String description) {
		this.ownerIdentifier = description;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
}
