/*
 * Stand-in, written for this project: reads MPEG audio frames (ISO 11172-3 / 13818-3) one at a time
 * from a random access reader, skipping an ID3v2 tag at the start and an ID3v1 tag at the end
 * (free format frames are not found).
 * Only the members this project calls. Not part of the jlayer release.
 */
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

public final class Bitstream
{
	/** the length in bytes of the frame readFrame read, without its 4 header bytes (0 when none) */
	public int framesize = 0;
	/** the framesize bytes that follow the header of the frame readFrame read */
	public byte[] frame_bytes = new byte[2048];

	private IRandomAccessReader reader = null;
	private final Header header = new Header();
	private final byte[] headerBytes = new byte[4];
	private long audioStart = 0;
	private long audioEnd = 0;
	private long tailSize = 0;
	private long headerPos = 0;
	// version, layer and sampling frequency bits of the first frame; the frames after it must have them
	private int syncBits = 0;

	/**
	 * Reads frames from the reader's current position (an ID3v2 tag found there is skipped) up
	 * to an ID3v1 tag at its end. The reader must be open; close() leaves it open.
	 */
	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		long start = reader.getFilePointer();
		long length = reader.length();
		byte[] bytes = new byte[10];

		if (length - start >= 128)
		{
			reader.seek(length - 128);
			if (readFully(bytes, 0, 3) && bytes[0] == 'T' && bytes[1] == 'A' && bytes[2] == 'G')
				tailSize = 128;
		}
		audioEnd = length - tailSize;

		audioStart = start;
		reader.seek(start);
		if (readFully(bytes, 0, 10) && bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3')
		{
			int tagSize = ((bytes[6] & 0x7f) << 21) | ((bytes[7] & 0x7f) << 14) | ((bytes[8] & 0x7f) << 7) | (bytes[9] & 0x7f);
			audioStart = start + 10 + tagSize + (((bytes[5] & 0x10) != 0) ? 10 : 0);
		}
		reader.seek(audioStart);
	}

	/**
	 * Reads the next frame: finds the next frame header at or after the reader's position, then
	 * reads the frame's data into frame_bytes and leaves the reader after the frame. Returns null
	 * at the end of the audio (or when the last frame is cut short).
	 */
	public Header readFrame()
	{
		framesize = 0;
		if (reader == null)
			return null;

		long pos = reader.getFilePointer();
		if (pos < audioStart)
		{
			pos = audioStart;
			reader.seek(pos);
		}
		if (pos + 4 > audioEnd || !readFully(headerBytes, 0, 4))
			return null;

		int bits;
		while (true)
		{
			bits = ((headerBytes[0] & 0xff) << 24) | ((headerBytes[1] & 0xff) << 16) | ((headerBytes[2] & 0xff) << 8) | (headerBytes[3] & 0xff);
			if (Header.isValid(bits) && (syncBits == 0 ? nextHeaderFollows(pos, bits) : (bits & 0xfffe0c00) == syncBits))
				break;

			// no frame starts here: move on by one byte
			pos++;
			if (pos + 4 > audioEnd)
				return null;
			headerBytes[0] = headerBytes[1];
			headerBytes[1] = headerBytes[2];
			headerBytes[2] = headerBytes[3];
			if (!readFully(headerBytes, 3, 1))
				return null;
		}

		headerPos = pos;
		header.set(bits);

		int size = header.frameLength() - 4;
		if (size > 0)
		{
			if (pos + 4 + size > audioEnd)
				return null;
			if (frame_bytes.length < size)
				frame_bytes = new byte[size];
			if (!readFully(frame_bytes, 0, size))
				return null;
			framesize = size;
		}

		if (syncBits == 0)
		{
			header.readVBRInfo(frame_bytes, framesize);
			syncBits = bits & 0xfffe0c00;
		}
		return header;
	}

	/**
	 * For the first frame: true when another header of the same version, layer and sampling
	 * frequency starts right after this frame (or the audio ends there). Leaves the reader after
	 * the 4 header bytes at pos.
	 */
	private boolean nextHeaderFollows(long pos, int bits)
	{
		Header first = new Header();
		first.set(bits);
		int length = first.frameLength();
		if (length <= 4 || pos + length + 4 > audioEnd)
			return true;

		byte[] next = new byte[4];
		reader.seek(pos + length);
		boolean follows = readFully(next, 0, 4);
		reader.seek(pos + 4);
		if (!follows)
			return true;
		int nextBits = ((next[0] & 0xff) << 24) | ((next[1] & 0xff) << 16) | ((next[2] & 0xff) << 8) | (next[3] & 0xff);
		return Header.isValid(nextBits) && (nextBits & 0xfffe0c00) == (bits & 0xfffe0c00);
	}

	private boolean readFully(byte[] buf, int off, int len)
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

	/**
	 * Ends the use of the frame readFrame returned.
	 */
	public void closeFrame()
	{
		framesize = 0;
	}

	/**
	 * The reader position of the header of the frame readFrame read last.
	 */
	public long header_pos()
	{
		return headerPos;
	}

	/**
	 * The length in bytes of the tag after the audio (128 for an ID3v1 tag, else 0).
	 */
	public long tail_size()
	{
		return tailSize;
	}

	/**
	 * Goes back to the start of the audio (after an ID3v2 tag).
	 */
	public void rewind()
	{
		framesize = 0;
		if (reader != null)
			reader.seek(audioStart);
	}

	/**
	 * Lets go of the reader (the caller closes it).
	 */
	public void close()
	{
		framesize = 0;
		// The reader is only dropped here, never closed, unlike jlayer, whose close() closes the
		// stream it reads from.
		reader = null;
	}
}
