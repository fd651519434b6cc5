/*
 * Stand-in, written for this project: the ID3 tags of an MP3 file read through a random access
 * reader, an ID3v2 tag at the start and an ID3v1 tag in the last 128 bytes.
 * Only the members this project calls. Not part of the jid3lib release.
 */
package org.farng.mp3;

import com.lanteza.io.IRandomAccessReader;

import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2;

/**
 * Reads the two ID3 tags only. The jid3lib MP3File also looks for a Lyrics3 tag.
 */
public class MP3File
{
	private AbstractID3v1 id3v1 = null;
	private AbstractID3v2 id3v2 = null;

	/**
	 * Reads the tags from the open reader (which the caller closes). The tags are only read, so
	 * writeable is not used.
	 */
	public MP3File(IRandomAccessReader reader, boolean writeable)
	{
		long length = reader.length();

		byte[] header = new byte[10];
		reader.seek(0);
		if (readFully(reader, header, 0, 10) && header[0] == 'I' && header[1] == 'D' && header[2] == '3')
		{
			int size = ((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14) | ((header[8] & 0x7f) << 7) | (header[9] & 0x7f);
			if (size > length - 10)
				size = (int)Math.max(0, length - 10);
			byte[] body = new byte[size];
			if (readFully(reader, body, 0, size))
				id3v2 = new AbstractID3v2(header, body);
		}

		if (length >= 128)
		{
			byte[] tag = new byte[128];
			reader.seek(length - 128);
			if (readFully(reader, tag, 0, 128) && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				id3v1 = new AbstractID3v1(tag);
		}
	}

	private static boolean readFully(IRandomAccessReader reader, byte[] buf, int off, int len)
	{
		while (len > 0)
		{
			int read = reader.read(buf, off, len);
			if (read <= 0)
				return false;
			off += read;
			len -= read;
		}
		return true;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1 != null;
	}

	public AbstractID3v1 getID3v1Tag()
	{
		return id3v1;
	}

	public boolean hasID3v2Tag()
	{
		return id3v2 != null;
	}

	public AbstractID3v2 getID3v2Tag()
	{
		return id3v2;
	}
}
