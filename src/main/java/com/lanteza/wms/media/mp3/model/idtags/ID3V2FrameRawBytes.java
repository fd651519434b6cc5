/*
 * Keeps the body of a frame whose id matched no other type, copying it on read and writing it back
 * byte for byte.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null; // raw frame body bytes

	public ID3V2FrameRawBytes(String idStr, int flags) {
			super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr) {
		super(idStr, 0);
	}
	
	@Override
	public int serializeBody(byte[] bytes, int start) {
		int pos = 0;
		try {
			if (data != null) {
				System.arraycopy(data, 0, bytes, start + pos, data.length);
				pos += data.length;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(-11 - 50, "") + e.toString());
		}
		return pos;
	}
	
	@Override
	public void deserializeBody(byte[] bytes, int start, int end) {
		// An empty range leaves data null. getBodySize then reports 0, and serializeBody writes
		// nothing.
		if (start < end) {
			int len = end - start;
			data = new byte[len];
			System.arraycopy(bytes, start, data, 0, len);
		}
	}

	@Override
	public int getBodySize() {
		// The size is the copied byte count, so rewriting the frame gives the same body length
		// that was read.
		return data == null ? 0 : data.length;
	}
}
