package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

/**
 * One sample description entry of a track's 'stsd' atom. The writer puts the entry header, the
 * reserved bytes and the data reference index; this class holds what follows them: the version
 * and revision level common to the video and sound descriptions. An entry read from a file that
 * no subclass understands is kept pre-formatted: its raw bytes (with the entry header) are
 * written back as they are.
 */
public class QTWriterTrackCodecConfig
{
	// size, type, 6 reserved bytes and the data reference index
	public static final int ENTRYHEADER_SIZE = 16;

	private short version = 0;
	private short revisionLevel = 0;
	private byte[] bytes = null;

	public QTWriterTrackCodecConfig()
	{
	}

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	/**
	 * Makes the entry pre-formatted with the raw entry bytes.
	 */
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public byte[] getBytes()
	{
		if (bytes != null)
			return bytes;

		// Not pre-formatted: just the 2-byte version and 2-byte revision level.
		byte[] b = new byte[getSize()];
		BufferUtils.intToByteArray(version, b, 0, 2);
		BufferUtils.intToByteArray(revisionLevel, b, 2, 2);
		return b;
	}

	public int getSize()
	{
		if (bytes != null)
			return bytes.length;
		return 4;
	}

	/**
	 * Number of sample description entries this config writes.
	 */
	public int getItemCount()
	{
		return 1;
	}

	public short getVersion()
	{
		return version;
	}

	public void setVersion(short version)
	{
		this.version = version;
	}

	/**
	 * Reads the version and revision level of a raw entry (starting with its entry header).
	 * @return the position after them or 0 if the entry is too short
	 */
	public int parse(byte[] buf)
	{
		// Needs the entry header plus the 4 bytes read here.
		if (buf == null || buf.length < ENTRYHEADER_SIZE + 4)
			return 0;
		int pos = ENTRYHEADER_SIZE;
		version = (short) BufferUtils.byteArrayToShort(buf, pos);
		pos += 2;
		revisionLevel = (short) BufferUtils.byteArrayToShort(buf, pos);
		pos += 2;
		return pos;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof QTWriterTrackCodecConfig))
			return false;
		QTWriterTrackCodecConfig container = (QTWriterTrackCodecConfig) obj;
		// Arrays.equals treats two null byte arrays as equal, so two entries that are not
		// pre-formatted compare by version and revision only.
		return this.version == container.version && this.revisionLevel == container.revisionLevel && Arrays.equals(this.bytes, container.bytes);
	}

	/**
	 * Subclasses override equals but not hashCode. This stays consistent because their equals
	 * still requires these same three fields to match.
	 */
	public int hashCode()
	{
		return (version << 16) + revisionLevel + (bytes == null ? 0 : Arrays.hashCode(bytes));
	}
}
