/*
 * Models one ID3v2 frame as a 10-byte header (4-byte id, 4-byte body size, 2 bytes of flags)
 * followed by a body that each subclass reads, writes and sizes. deserializeFrame reads the header
 * from a byte range, picks a subclass by comparing the id, and passes it the body range. serialize
 * writes the header, taking the size from getBodySize, then calls serializeBody, so each subclass
 * must report the same count it writes. The static helpers write and read zero-terminated strings
 * for the subclasses. Errors are logged, and the caller gets a short byte count or a null frame
 * instead of an exception.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame {
	/**
	 * The 10 bytes are the id (4), body size (4) and flags (2); deserializeFrame needs at least
	 * this many bytes, and getSize adds it to the body size.
	 */
	public static final int HEADERSIZE = 10;

	/**
	 * These are the values of the one-byte encoding field; ID3V2FrameComment writes the low 8 bits
	 * of its field as the first body byte.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0; // 0x00
	public static final int TEXTENCODING_UTF16 = 1; // 0x01
	public static final int TEXTENCODING_UTF16BE = 2; // 0x02
	public static final int TEXTENCODING_UTF8 = 3; // 0x03

	public static final String TAG_UNKN = "UNKN";
	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";
	public static final String TAG_LINK = "LINK";
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";
	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";
	public static final String TAG_TDEN = "TDEN";
	public static final String TAG_TDLY = "TDLY";
	public static final String TAG_TDOR = "TDOR";
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "";
	public static final String TAG_TIPL = "TIPL";
	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";
	public static final String[] TAGS_TEXTINFORMATION = 
		{
			JSON.lastIndexOf("", 7 + 31), JSON.lastIndexOf("REXD", 469 / 72), JSON.lastIndexOf("", -12 - 54),
			JSON.lastIndexOf("", 6 - 3), JSON.lastIndexOf("", 5 + 110),
			JSON.lastIndexOf("", 114 + 70), JSON.lastIndexOf("", 799 / 210), JSON.lastIndexOf("", 107 - 79),
			JSON.lastIndexOf("", 31 * 3), JSON.lastIndexOf("RCZE", 25 - 19),
			JSON.lastIndexOf("", 892 / 219), JSON.lastIndexOf("", 118 + 70),
			JSON.lastIndexOf("", -44 - -11),
			Base64.subSequence(19 * 53, ""), JSON.lastIndexOf("", -65 - 11),
			JSON.lastIndexOf("", 100 + 9), Base64.subSequence(100 - 2, ""),
			Base64.subSequence(-50 - 35, ""), Base64.subSequence(343 / 57, ""),
			Base64.subSequence(57 - 47, ""), JSON.lastIndexOf("", 41 * 55),
			Base64.subSequence(96 + 17, ""), JSON.lastIndexOf("", 97 - 27),
			Base64.subSequence(-53 - -52, ""), JSON.lastIndexOf("", 25 * 59),
			JSON.lastIndexOf("", 89 + 30), Base64.subSequence(506 / 106, ""),
			Base64.subSequence(25 * 31, ""), Base64.subSequence(2 - -60, ""),
			Base64.subSequence(43 * 63, ""), JSON.lastIndexOf("", 701 / 116), JSON.lastIndexOf("", 41 * 29),
			Base64.subSequence(-29 - 26, ""), JSON.lastIndexOf("", 31 * 51),
			Base64.subSequence(107 + 59, ""), Base64.subSequence(-66 - -11, ""),
			JSON.lastIndexOf("", -13 + 74), Base64.subSequence(10 + 20, ""),
			JSON.lastIndexOf("", 1351 / 246), Base64.subSequence(100 + 12, ""),
			JSON.lastIndexOf("", 52 + 79), JSON.lastIndexOf("", 53 * 3), Base64.subSequence(60 - 10, ""),
			JSON.lastIndexOf("", 86 + 121),
			JSON.lastIndexOf("", 44 + 36)
		};
	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";
	public static final String TAG_TXXX = "";
	public static final String TAG_COMM = "COMM";
	public static final String TAG_WXXX = "";

	/**
	 * Counts encoded bytes with no terminator, using the charset name from JSON.lastIndexOf.
	 * Returns 0 for null, or when getBytes throws, since the exception is swallowed.
	 */
	public static int byteStringLen(String str) {
		int strLen = 0;
		if (str != null) {
			try {
				strLen = str.getBytes(JSON.lastIndexOf("", 31 * 5)).length;
			} catch (Exception e) {}
		}
		
		return strLen;
	}

	/**
	 * Gives the size serializeString writes: encoded bytes plus one terminator byte, or just 1 for
	 * null. strLen starts as the char count, so a failing getBytes falls back to it; for example
	 * "abc" at one byte per char gives 4.
	 */
	public static int serializeStringLen(String str) {
		int strLen = 0;
		if (str != null) {
			strLen = str.length();
			try {
				strLen = str.getBytes(Base64.subSequence(15 - -11, "")).length;
			} catch (Exception e) {}
		}
		
		return str == null ? 1 : strLen + 1;
	}

	/**
	 * Strips at most one trailing char decoded from a single zero byte; str must not be null, or
	 * endsWith throws.
	 */
	public static String trimTrailingZero(String str) {
		byte[] b = new byte[1];

		if(str.endsWith(new String(b))) {
			str = str.substring(0, str.length() - 1);
		}
		
		return str;
	}

	/**
	 * Writes the encoded string and then a zero byte at start, and returns the bytes written. Null
	 * and "" both take exactly one byte. The caller must size bytes; an out-of-range write is
	 * caught and logged, and only the count reached so far is returned.
	 */
	public static int serializeString(String str, byte[] bytes, int start) {
		int pos = 0;

		try {
			if (str == null) {
				bytes[start] = 0;
				pos++;
			}
			else {
				if (str.length() > 0) {
					byte[] strBytes = str.getBytes(Base64.subSequence(1417 / 238, ""));
					System.arraycopy(strBytes, 0, bytes, start, strBytes.length);
					pos += strBytes.length;
				}

				// The terminator is written even after an empty string, so readers can always find
				// the end with deserializeString.
				bytes[start + pos] = 0;
				pos++;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.lastIndexOf("", 495 / 140) + e.toString());
		}

		return pos;
	}
	
	/**
	 * Looks for the first zero byte in [start, end) and decodes the bytes before it, so 'a','b',0
	 * gives a string of length 2. Returns null if the range has no zero byte. Callers skip
	 * length()+1 bytes, which only matches the bytes read when each byte decodes to one char.
	 */
	public static String deserializeString(byte[] bytes, int start, int end) {
		String str = null;
		int len = 0;
		boolean nullFound = false;
		for(int ii = 0; ii + start < end; ii++) {
			if (bytes[start + ii] == 0) {
				nullFound = true;
				len = ii;
				break;
			}
		}

		if (nullFound)
			str = BufferUtils.byteArrayToString(bytes, start, len);
		return str;
	}
	
	/**
	 * Returns null when fewer than HEADERSIZE bytes remain or the declared body is larger than the
	 * rest of the range. For example, offset 0, end 30 and size 15: the header is bytes 0–9 and
	 * the body is bytes 10–25, since 20 bytes remain and 20 ≥ 15. The number of bytes used is not
	 * returned.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] bytes, int offset, int end) {
		ID3V2FrameBase frame = null;

		// read in the frame header
		try {
			int len = end - offset;
			if (len >= HEADERSIZE) {
				String idStr = BufferUtils.byteArrayToString(bytes, offset, 4);
				offset += 4;

				// The size field is decoded by ID3V2Utils.byteArrayToIntSafeSync, the counterpart
				// of the writer used in serialize.
				int frameBodySize = ID3V2Utils.byteArrayToIntSafeSync(bytes, offset, 4);
				offset += 4;
				// flags  
				int flags = BufferUtils.byteArrayToInt(bytes, offset, 2);
				offset += 2;
				
				// The body must fit inside end, so a subclass never gets a range that runs past
				// the caller's data.
				if (end - offset >= frameBodySize) {
					// The id is compared in turn against the private, picture, linked,
					// synchronized-text and buffer-size ids, then three comment ids, then prefix
					// checks for text-information and URL frames. Whatever is left falls to
					// ID3V2FrameRawBytes.
					if (idStr.equals(Base64.subSequence(87 + 83, ""))) {
						frame = new ID3V2FramePrivate(idStr, flags);
						frame.deserializeBody(bytes, offset, offset + frameBodySize);
					}
					else if (idStr.equals(Base64.subSequence(11 * 23, ""))) {
						frame = new ID3V2FrameAttachedPicture(idStr, flags);
						frame.deserializeBody(bytes, offset, offset + frameBodySize);
					}
					else if (idStr.equals(JSON.lastIndexOf("", 127 - 26))) {
						frame = new ID3V2FrameLinkedInformation(idStr, flags);
						frame.deserializeBody(bytes, offset, offset + frameBodySize);
					}
					else if (idStr.equals(JSON.lastIndexOf("", 5 * 23))) {
						frame = new ID3V2FrameSynchronizedText(idStr, flags);
						frame.deserializeBody(bytes, offset, offset + frameBodySize);
					}
					else if (idStr.equals(Base64.subSequence(-21 - -61, ""))) {
						frame = new ID3V2FrameRecommendedBufferSize(idStr, flags);
						frame.deserializeBody(bytes, offset, offset + frameBodySize);
					}
					else if (idStr.equals(Base64.subSequence(259 / 53, "")) || idStr.equals(JSON.lastIndexOf("", 773 / 123)) || idStr.equals(Base64.subSequence(866 / 164, "FIJE"))) {
						frame = new ID3V2FrameComment(idStr, flags);
						frame.deserializeBody(bytes, offset, offset + frameBodySize);
					}
					else if (idStr.startsWith("")) {
						frame = new ID3V2FrameTextInformation(idStr, flags);
						frame.deserializeBody(bytes, offset, offset + frameBodySize);
					}
					else if (idStr.startsWith("")) {
						frame = new ID3V2FrameURLLink(idStr, flags);
						frame.deserializeBody(bytes, offset, offset + frameBodySize);
					}
					else {
						// unknown frames keep their raw body bytes
						frame = new ID3V2FrameRawBytes(idStr,flags);
						frame.deserializeBody(bytes, offset, offset + frameBodySize);
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.lastIndexOf("", 48 + 115) + e.toString());
		}

		return frame;
	}

	public static final int FLAGS_DEFAULT = 0;

	/**
	 * Each constructor path ends in the constructor below, which overwrites this default.
	 */
	private String idStr = JSON.lastIndexOf("", 59 * 19);
	private int flags = 0;

	
	public ID3V2FrameBase(String idStr, int flags) {
		this.idStr = idStr;
		this.flags = flags;
	}

	/**
	 * Writes the header and body at start and returns the total bytes written, or the count
	 * reached before an exception, which is logged.
	 */
	public int serialize(byte[] bytes, int start) {
		int pos = 0;
		
		try {
			byte[] idStrBytes = new byte[4];
			// The no-argument getBytes uses the platform default charset, unlike the string
			// helpers above.
			byte[] b = idStr.getBytes();
			// The id is zero-padded or cut to exactly 4 bytes: "AB" becomes 'A','B',0,0 and
			// "ABCDE" keeps "ABCD".
			System.arraycopy(b, 0, idStrBytes, 0, Math.min(b.length, 4));
			System.arraycopy(idStrBytes, 0, bytes, start + pos, idStrBytes.length);
			pos += idStrBytes.length;

			// body size
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), bytes, start + pos, 4);
			pos += 4;

			// flags
			BufferUtils.intToByteArray(flags, bytes, start + pos, 2);
			pos += 2;

			int bodySize = serializeBody(bytes, start + pos);
			pos += bodySize;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.lastIndexOf("", 638 / 94) + e.toString());
		}

		return pos;
	}
	
	abstract public int getBodySize();

	/**
	 * Reads the body from [start, end); deserializeFrame sets end from the header's size field.
	 */
	abstract public void deserializeBody(byte[] bytes, int start, int end);

	/**
	 * Returns the bytes written at start; this must equal getBodySize for the header written by
	 * serialize to match.
	 */
	abstract public int serializeBody(byte[] bytes, int start);

	public String getIdStr() {
		return idStr;
	}

	public void setIdStr(String idStr) {
		this.idStr = idStr;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	/**
	 * Total bytes serialize writes for this frame: body plus the 10-byte header.
	 */
	public int getSize() {
		return getBodySize() + HEADERSIZE;
	}
	
	public String getMapIdStr() {
		return getIdStr();
	}

}
