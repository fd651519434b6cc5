/*
 * Holds one live packetizer event: a chunk start with stream mode, codecs and encryption settings,
 * a chunk end, a block of TS data, a reset, a codec-info update or a text message. Each event
 * carries a sequence number, a chunk id and a timecode. The public constructors build start, end,
 * TS and reset events from values the caller already has, and deserialize rebuilds any type from a
 * byte buffer in the layout given on the class. For TS events the holder keeps a CupertinoTSHolder
 * that points into the caller's buffer instead of copying the TS bytes, so that buffer must stay
 * unchanged while the holder is in use.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

/**
 * One event of a live HLS packetizer (chunk start/end, TS data, codec change, reset,
 * message) as kept for the live repeater.
 *
 * Wire layout (big endian), as read by {@link #deserialize(byte[], int, int)}:
 * u16 length of the header that follows, u8 version, u8 repeater type, s64 timecode,
 * s64 sequence, s32 chunk id, then per type:
 * start (1, 11): s32 stream mode, s32 video codec, s32 audio codec, s32 enc method,
 * UTF enc url, u16 len + enc repeater bytes, u16 len + enc IV bytes, UTF key format,
 * UTF key format version, UTF PlayReady header (empty strings stand for null);
 * TS data (3, 13): u8 type, u8 codec, u8 key flag, s64 timecode90, s32 data length,
 * and the TS bytes follow the header;
 * codec info (5, 6): s32 length + serialized codec info;
 * message (100): UTF message.
 */
public class CupertinoRepeaterHolder
{
	/**
	 * Type codes stored in the u8 type byte of the wire header. deserialize parses 11 like 1 and
	 * 13 like 3. End codes 2 and 12 and reset 4 carry nothing after the common header.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_START_AUDIO = 11;
	public static final int REPEATER_END_AUDIO = 12;
	public static final int REPEATER_TS_AUDIO = 13;
	public static final int REPEATER_MSG = 100;

	/**
	 * A deserialized holder keeps these defaults for every field its type does not read.
	 */
	private long sequence = 0;
	private int repeaterType = 0;
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder tsHolder = null;

	private int encMethod = 0;
	/**
	 * Starts as the empty string, but a deserialized start event turns an empty URL into null
	 * through readString, so callers may see either value.
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;

	private String repeaterMessage = null;

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Used only by deserialize, which fills the fields directly after this.
	 */
	private CupertinoRepeaterHolder()
	{
	}

	/**
	 * Reset event: only the sequence and type are set.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Always tagged REPEATER_START, never REPEATER_START_AUDIO; the audio variant comes only from
	 * deserialize or setRepeaterType. The byte arrays are stored by reference.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes,
			byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.repeaterType = REPEATER_START;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * The timecode is taken from tsHolder, so tsHolder must not be null.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder tsHolder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.tsHolder = tsHolder;
		this.timecode = tsHolder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * readUTF reads a u16 length and then modified UTF-8. A zero length gives null, which matches
	 * the layout where an empty string stands for null.
	 */
	private static String readString(DataInputStream dis) throws Exception
	{
		String value = dis.readUTF();
		return value.length() <= 0 ? null : value;
	}

	/**
	 * The u16 length is checked against the bytes left in the header stream before allocating, so
	 * a length of 16 with 10 bytes left throws EOFException. A zero length yields null, not an
	 * empty array.
	 */
	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		byte[] value = null;
		int len = dis.readUnsignedShort();
		if (len > dis.available())
			throw new EOFException();
		if (len > 0)
		{
			value = new byte[len];
			dis.readFully(value);
		}
		return value;
	}

	/**
	 * Same as readBytes but with a signed 32-bit length; a negative or oversized length throws
	 * EOFException.
	 */
	private static byte[] readCodecInfo(DataInputStream dis) throws Exception
	{
		byte[] value = null;
		int len = dis.readInt();
		if (len < 0 || len > dis.available())
			throw new EOFException();
		if (len > 0)
		{
			value = new byte[len];
			dis.readFully(value);
		}
		return value;
	}

	/**
	 * Returns null, after logging, for any short, malformed or truncated input, so callers must
	 * check for null.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder();

		try
		{
			if (len < 2)
				throw new EOFException();

			// Big-endian u16 header length: bytes 0x00 0x2A give 42 header bytes, so any TS data
			// starts at offset + 44.
			int headerLen = ((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
			// The header must fit in the len bytes after the two length bytes.
			if (headerLen > len - 2)
				throw new EOFException();

			// The stream is bounded to the header, so a read past it throws EOFException (caught
			// below) instead of running into the TS data.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, offset + 2, headerLen));
			// Position of the TS data, relative to offset.
			int dataPos = 2 + headerLen;

			// The version byte is read and ignored; any value is accepted.
			dis.readByte(); // version
			holder.repeaterType = dis.readUnsignedByte();
			holder.timecode = dis.readLong();
			holder.sequence = dis.readLong();
			holder.chunkId = dis.readInt();

			// Unknown types reach the default branch and keep only the common header fields.
			switch (holder.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_START_AUDIO:
				{
					holder.streamMode = dis.readInt();
					holder.videoCodec = dis.readInt();
					holder.audioCodec = dis.readInt();
					holder.encMethod = dis.readInt();
					holder.encUrl = readString(dis);
					holder.encRepeaterBytes = readBytes(dis);
					holder.encIVBytes = readBytes(dis);
					holder.encKeyFormat = readString(dis);
					holder.encKeyFormatVersion = readString(dis);
					holder.encPlayReadyHeader = readString(dis);
					break;
				}
				case REPEATER_TS:
				case REPEATER_TS_AUDIO:
				{
					int tsType = dis.readUnsignedByte();
					// readByte is signed, so codec bytes above 127 come out negative.
					int tsCodec = dis.readByte();
					boolean key = dis.readByte() != 0;
					long timecode90 = dis.readLong();
					int dataLen = dis.readInt();

					// The TS holder views the caller's buffer from dataPos to the end of len
					// without copying: len 300 and headerLen 42 give a 256 byte view at offset +
					// 44. The dataLen value from the header is kept apart from that view length.
					holder.tsHolder = new CupertinoTSHolder(tsType, tsCodec, buffer, offset + dataPos, len - dataPos, holder.timecode, timecode90);
					holder.tsHolder.setKey(key);
					holder.tsHolder.setDataLen(dataLen);
					break;
				}
				case REPEATER_SETCODECINFOVIDEO:
				{
					// The codec info object is created even for a zero length, so for these types
					// the getter returns an empty info, not null.
					holder.codecInfoVideo = new MediaCodecInfoVideo();
					byte[] codecInfoBuf = readCodecInfo(dis);
					if (codecInfoBuf != null)
						holder.codecInfoVideo.deserialize(codecInfoBuf, 0, codecInfoBuf.length);
					break;
				}
				case REPEATER_SETCODECINFOAUDIO:
				{
					holder.codecInfoAudio = new MediaCodecInfoAudio();
					byte[] codecInfoBuf = readCodecInfo(dis);
					if (codecInfoBuf != null)
						holder.codecInfoAudio.deserialize(codecInfoBuf, 0, codecInfoBuf.length);
					break;
				}
				case REPEATER_MSG:
				{
					// Read with readUTF directly, so an empty message stays "" instead of becoming
					// null.
					holder.repeaterMessage = dis.readUTF();
					break;
				}
				default:
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
			holder = null;
		}

		return holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Changes only the tag; the fields filled for the old type stay as they were.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	/**
	 * Null for every event other than TS data.
	 */
	public CupertinoTSHolder getHolder()
	{
		return tsHolder;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
