/*
 * Stand-in, written for this project: an ID3v2 tag (versions 2.2, 2.3 and 2.4) and its frames.
 * Compressed and encrypted frames are left out. Only the members this project calls.
 * Not part of the jid3lib release.
 */
package org.farng.mp3.id3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * In jid3lib this class is abstract, with a subclass for each tag version. This stub parses
 * versions 2.2, 2.3 and 2.4 itself.
 */
public class AbstractID3v2
{
	private final List<AbstractID3v2Frame> frames = new ArrayList<AbstractID3v2Frame>();

	/**
	 * header: the tag's 10 header bytes ("ID3", version, revision, flags, syncsafe size);
	 * tag: the size bytes that follow it.
	 */
	public AbstractID3v2(byte[] header, byte[] tag)
	{
		int version = header[3] & 0xff;
		int flags = header[5] & 0xff;
		if (version < 2 || version > 4)
			return;
		// ID3v2.2 flag 0x40: the whole tag is compressed
		if (version == 2 && (flags & 0x40) != 0)
			return;

		byte[] data = tag;
		if (version < 4 && (flags & 0x80) != 0)
			data = removeUnsynchronisation(tag, 0, tag.length);

		int pos = 0;
		if (version >= 3 && (flags & 0x40) != 0 && data.length >= 4)
		{
			// extended header: ID3v2.3 size leaves out its own 4 bytes, ID3v2.4 syncsafe size counts them
			pos = (version == 3) ? 4 + readInt(data, 0, 4) : readSyncsafe(data, 0);
		}

		int idLength = (version == 2) ? 3 : 4;
		int headerLength = (version == 2) ? 6 : 10;
		while (pos >= 0 && pos + headerLength <= data.length)
		{
			if (!isFrameId(data, pos, idLength))
				break;
			String frameId = new String(data, pos, idLength, StandardCharsets.ISO_8859_1);
			int size;
			int frameFlags = 0;
			if (version == 2)
				size = readInt(data, pos + 3, 3);
			else
			{
				size = (version == 3) ? readInt(data, pos + 4, 4) : readSyncsafe(data, pos + 4);
				frameFlags = ((data[pos + 8] & 0xff) << 8) | (data[pos + 9] & 0xff);
			}
			pos += headerLength;
			if (size < 0 || pos + size > data.length)
				break;

			int start = pos;
			int end = pos + size;
			pos = end;

			boolean unsynchronised = false;
			if (version == 3)
			{
				// compression 0x0080, encryption 0x0040, grouping identity 0x0020 (one byte)
				if ((frameFlags & 0x00c0) != 0)
					continue;
				if ((frameFlags & 0x0020) != 0)
					start++;
			}
			else if (version == 4)
			{
				// grouping identity 0x0040 (one byte), compression 0x0008, encryption 0x0004,
				// unsynchronisation 0x0002, data length indicator 0x0001 (four bytes)
				if ((frameFlags & 0x000c) != 0)
					continue;
				if ((frameFlags & 0x0040) != 0)
					start++;
				if ((frameFlags & 0x0001) != 0)
					start += 4;
				unsynchronised = (frameFlags & 0x0002) != 0 || (flags & 0x80) != 0;
			}
			if (start > end)
				continue;

			byte[] frameData;
			if (unsynchronised)
				frameData = removeUnsynchronisation(data, start, end - start);
			else
			{
				frameData = new byte[end - start];
				System.arraycopy(data, start, frameData, 0, frameData.length);
			}
			frames.add(new AbstractID3v2Frame(frameId, frameData));
		}
	}

	// frame ids are upper case letters and digits; padding (zeros) ends the frames
	private static boolean isFrameId(byte[] data, int pos, int length)
	{
		for (int i = 0; i < length; i++)
		{
			byte b = data[pos + i];
			if (!((b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')))
				return false;
		}
		return true;
	}

	private static int readInt(byte[] data, int pos, int length)
	{
		int value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (data[pos + i] & 0xff);
		return value;
	}

	private static int readSyncsafe(byte[] data, int pos)
	{
		return ((data[pos] & 0x7f) << 21) | ((data[pos + 1] & 0x7f) << 14) | ((data[pos + 2] & 0x7f) << 7) | (data[pos + 3] & 0x7f);
	}

	// drops the zero byte the writer put after each 0xFF
	private static byte[] removeUnsynchronisation(byte[] data, int off, int len)
	{
		byte[] out = new byte[len];
		int count = 0;
		for (int i = off; i < off + len; i++)
		{
			out[count++] = data[i];
			if (data[i] == (byte)0xff && i + 1 < off + len && data[i + 1] == 0)
				i++;
		}
		byte[] result = new byte[count];
		System.arraycopy(out, 0, result, 0, count);
		return result;
	}

	/**
	 * The frames (AbstractID3v2Frame) in the order of the tag.
	 */
	public Iterator<AbstractID3v2Frame> iterator()
	{
		return frames.iterator();
	}
}
