/*
 * Holds a comment-style frame body: one encoding byte, a zero-terminated description, then the
 * value bytes running to the frame end with no terminator. deserializeFrame builds it for three
 * ids.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * The byte is stored and written as is, while string conversion uses the charset arguments in
	 * the calls below.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null; // null terminated
	private String value = null;

	public ID3V2FrameComment(String idStr, int flags) {
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr) {
		super(idStr, 0);
	}

	public ID3V2FrameComment() {
		super(JSON.lastIndexOf("", 57 * 3), 0);
	}

	/**
	 * With description "ab" and value "xyz" at one byte per char, this writes 1 + 3 + 3 = 7 bytes,
	 * the same as getBodySize.
	 */
	@Override
	public int serializeBody(byte[] bytes, int start) {
		int pos = 0;
		try {
			bytes[start + pos] = (byte)(textEncoding & 0xff);
			pos++;
			int descLen = serializeString(description, bytes, start + pos);
			pos += descLen;

			if (value != null) {
				byte[] strBytes = value.getBytes(Base64.subSequence(5 * 59, ""));
				System.arraycopy(strBytes, 0, bytes, start + pos, strBytes.length);
				pos += strBytes.length;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(539 / 167, "") + e.toString());
		}
		return pos;
	}
	
	@Override
	public void deserializeBody(byte[] bytes, int start, int end) {
		try {
			int tmpOffset = start;
			// At least two bytes are needed: the encoding and one more.
			if (tmpOffset + 1 < end) {
				textEncoding = bytes[tmpOffset] & 0xff;
				tmpOffset += 1;

				String description = deserializeString(bytes, tmpOffset, end);
				// Without a terminator nothing beyond the encoding is kept. Otherwise every byte
				// after the description becomes the value.
				if (description != null) {
					this.description = description;
					tmpOffset += description.length() + 1;
					int valueLen = end - tmpOffset;
					if (valueLen > 0) {
						value = BufferUtils.byteArrayToString(bytes, tmpOffset, valueLen);
						tmpOffset += valueLen;
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.lastIndexOf("", 37 + 99) + e.toString());
		}
	}

	@Override
	public int getBodySize() {
		// The terms match serializeBody: the encoding byte, the description with its terminator,
		// and the value without one.
		return 1 + ID3V2FrameBase.serializeStringLen(description) + ID3V2FrameBase.byteStringLen(value);
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
