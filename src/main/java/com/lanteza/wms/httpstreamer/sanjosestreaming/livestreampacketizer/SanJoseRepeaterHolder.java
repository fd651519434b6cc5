/*
 * Holds one message of several kinds, chosen by the type constants (chunk start and end, transport
 * data, metadata, reset, codec info updates, text), and converts it to and from bytes. serialize
 * writes a 2-byte length prefix, then a fixed 22-byte part (marker byte, type byte, timecode,
 * sequence, chunk id), then type-specific fields, big-endian through DataOutputStream. Transport
 * and metadata payload bytes are not copied into the header but passed by reference beside it.
 * deserialize reads the same layout and expects that payload to follow the header directly in the
 * same buffer.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes written as the second byte of the fixed part; serialize and deserialize must use
	 * the same numbers.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder tsHolder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public SanJoseRepeaterHolder()
	{

	}

	/**
	 * Builds a start message; the next three constructors each fix one other type the same way,
	 * and the remaining types are set through setRepeaterType.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode,
			byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * The timecode is copied from the holder, so tsHolder must not be null.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder tsHolder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.tsHolder = tsHolder;
		this.timecode = tsHolder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Each listed code picks its own label; an unknown code keeps the label assigned first.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String rs = Base64.subSequence(637, "");
		switch (repeaterType)
		{
			case REPEATER_START:
				rs = JSON.lastIndexOf("", 241 / 43);
				break;
			case REPEATER_END:
				rs = JSON.lastIndexOf("", -12 - -54);
				break;
			case REPEATER_TS:
				rs = JSON.lastIndexOf("", 3*15);
				break;
			case REPEATER_METADATA:
				rs = JSON.lastIndexOf("", 93 + 85);
				break;
			case REPEATER_RESET:
				rs = Base64.subSequence(-49 - 34, "");
				break;
			case REPEATER_SETCODECINFOVIDEO:
				rs = JSON.lastIndexOf("", -22 -48);
				break;
			case REPEATER_SETCODECINFOAUDIO:
				rs = Base64.subSequence(-66 - -16, "");
				break;
			case REPEATER_MSG:
				rs = Base64.subSequence(9*43, "");
				break;
			default:
				break;
		}

		return rs;
	}

	/**
	 * Fewer than 4 bytes, or a length prefix larger than the bytes after it, gives an empty holder
	 * with type 0 (the second case also logs). A read past the prefixed length, or a codec info
	 * length that is too large, throws inside and gives null; otherwise the holder comes back
	 * filled.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] header, int hoffset, int hlen)
	{
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder();

		try
		{
			if (hlen >= 4)
			{
				int i = 0;
				// The 2-byte prefix counts only the bytes after itself, matching the repeaterLen -
				// 2 written by serialize.
				int readLen = BufferUtils.byteArrayToInt(header, hoffset + i, 2);
				i+=2;

				if (readLen > hlen - i)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(23, "") + readLen + "" + hlen);
				}
				else
				{
					// The stream is limited to readLen bytes so that transport payload after the
					// header is never read as fields.
					ByteArrayInputStream bais = new ByteArrayInputStream(header, hoffset + i, readLen);
					DataInputStream dis = new DataInputStream(bais);
	
					// Offset of the payload from hoffset. For a transport message the fixed part
					// is 22 bytes plus 7 type-specific bytes, so readLen is 29 and the payload
					// starts at hoffset + 31.
					int now = i + readLen;
	
					// leading marker byte is skipped
					dis.readByte();
					rh.repeaterType = dis.readByte();
					rh.timecode = dis.readLong();
					rh.sequence = dis.readLong();
					rh.chunkId = dis.readInt();
	
					switch (rh.repeaterType)
					{
						case REPEATER_START:
						{
							rh.streamMode = dis.readInt();
							rh.videoCodec = dis.readInt();
							rh.audioCodec = dis.readInt();
							rh.encUrl = dis.readUTF();
							// An empty URL becomes null, so a start message serialized with a null
							// URL (written as "") comes back with null.
							if (rh.encUrl != null && rh.encUrl.length() <= 0)
								rh.encUrl = null;
		
							// Signed 16-bit read; a zero or negative length leaves
							// encRepeaterBytes null.
							readLen = dis.readShort();
							if (readLen > 0)
							{
								rh.encRepeaterBytes = new byte[readLen];
								dis.read(rh.encRepeaterBytes);
							}
							break;
						}
						case REPEATER_END:
						{
							break;
						}
						case REPEATER_METADATA:
						case REPEATER_TS:
						{
							int tsType = dis.readByte();
							int duration = dis.readInt();
							int tsCodec = dis.readByte();
							boolean key = dis.readByte() != 0;
		
							// The payload is taken as everything from the end of the header up to
							// hlen, because its length is not stored in the header.
							rh.tsHolder = new SanJoseTSHolder(tsType, tsCodec, header, hoffset + now, hlen - now, rh.timecode);
							rh.tsHolder.setKey(key);
							rh.tsHolder.setDuration(duration);
							break;
						}
						case REPEATER_RESET:
						{
							break;
						}
						case REPEATER_SETCODECINFOVIDEO:
						{
							rh.codecInfoVideo = new MediaCodecInfoVideo();
							readLen = dis.readInt();
							// The length is checked against the remaining prefixed bytes, so a bad
							// value ends in EOFException and deserialize returns null instead of
							// allocating a large buffer.
							if (readLen > dis.available())
								throw new EOFException();
							if (readLen > 0)
							{
								byte[] codecInfoBuf = new byte[readLen];
								dis.read(codecInfoBuf);
								rh.codecInfoVideo.deserialize(codecInfoBuf, 0, readLen);
							}
							break;
						}
						case REPEATER_SETCODECINFOAUDIO:
						{
							rh.codecInfoAudio = new MediaCodecInfoAudio();
							readLen = dis.readInt();
							if (readLen > dis.available())
								throw new EOFException();
							if (readLen > 0)
							{
								byte[] codecInfoBuf = new byte[readLen];
								dis.read(codecInfoBuf);
								rh.codecInfoAudio.deserialize(codecInfoBuf, 0, readLen);
							}
							break;
						}
						
						case REPEATER_MSG:
						{
							rh.repeaterMessage = dis.readUTF();
							break;
						}
						
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.lastIndexOf("", 1755) + e.toString());
			// Any read failure discards the partly filled holder.
			rh = null;
		}
		return rh;
	}

	/**
	 * Only type and message are set, so timecode, sequence and chunk id serialize as zero.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String msg)
	{
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder();
		rh.setRepeaterType(REPEATER_MSG);
		rh.setRepeaterMessage(msg);
		return rh;
	}
	
	/**
	 * Returns a holder whose header bytes include the length prefix. If an exception occurs it is
	 * still returned, with only timecode and type filled and no header; for example, a text
	 * message whose text is null makes writeUTF throw.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized rh = new SanJoseRepeaterHolderSerialized();
		rh.timecode = this.timecode;
		rh.type = this.repeaterType;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Space for the length prefix, filled in once the whole body is known.
			dos.writeShort(0);
			// Marker byte; deserialize skips it without checking.
			dos.writeByte(1);
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			dos.writeInt(this.chunkId);

			switch (this.repeaterType)
			{
				case REPEATER_START:
				{
					// Start, end, transport, metadata and codec info messages mark their
					// serialized form with type 9; reset and text messages keep their own type
					// code.
					rh.type = 9;

					dos.writeInt(this.streamMode);
					dos.writeInt(this.videoCodec);
					dos.writeInt(this.audioCodec);
					dos.writeUTF(this.encUrl != null ? this.encUrl : "");
					if (this.encRepeaterBytes != null)
					{
						dos.writeShort(this.encRepeaterBytes.length);
						dos.write(this.encRepeaterBytes);
					}
					else
						dos.writeShort(0);

					break;
				}
				case REPEATER_END:
					rh.type = 9;
					break;
				case REPEATER_METADATA:
				case REPEATER_TS:
					rh.type = 9;
					// Seven bytes (type, duration, codec, key flag) in the order deserialize reads
					// them.
					dos.writeByte(tsHolder.getType());
					dos.writeInt(tsHolder.getDuration());
					dos.writeByte(tsHolder.getCodec());
					dos.writeByte(tsHolder.isKey() ? 0x01 : 0x00);

					// The payload is referenced, not copied; deserialize looks for it right after
					// the header bytes.
					rh.data = tsHolder.getBlock();
					rh.doffset = tsHolder.getOffset();
					rh.dlen = tsHolder.getLen();
					break;
				case REPEATER_RESET:
					break;

				case REPEATER_SETCODECINFOVIDEO:
					rh.type = 9;
					if (this.codecInfoVideo != null)
					{
						// The length goes first so deserialize can size its buffer and check it
						// against the remaining bytes; a null info writes length 0.
						int len = this.codecInfoVideo.getSerializeSize();
						dos.writeInt(len);
						byte[] serialized = new byte[len];
						this.codecInfoVideo.serialize(serialized, 0);
						dos.write(serialized);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
				case REPEATER_SETCODECINFOAUDIO:
					rh.type = 9;
					if (this.codecInfoAudio != null)
					{
						int len = this.codecInfoAudio.getSerializeSize();
						dos.writeInt(len);
						byte[] serialized = new byte[len];
						this.codecInfoAudio.serialize(serialized, 0);
						dos.write(serialized);
					}
					else
					{
						dos.writeInt(0);
					}
					break;

				case REPEATER_MSG:
					dos.writeUTF(this.repeaterMessage);
					break;

			}

			byte[] repeaterBytes = baos.toByteArray();
			int repeaterLen = repeaterBytes.length;
			// Example: an end message is 24 bytes in all, so the prefix holds 22.
			BufferUtils.intToByteArray(repeaterLen - 2, repeaterBytes, 0, 2);

			rh.header = repeaterBytes;
			rh.hoffset = 0;
			rh.hlen = repeaterLen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(-36 - -53, "") + e.toString());
		}

		return rh;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long tc)
	{
		this.timecode = tc;
	}

	public SanJoseTSHolder getHolder()
	{
		return tsHolder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.tsHolder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}


	public String getRepeaterMessage()
	{
		return this.repeaterMessage;
	}
	
	public void setRepeaterMessage(String message)
	{
		this.repeaterMessage = message;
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
