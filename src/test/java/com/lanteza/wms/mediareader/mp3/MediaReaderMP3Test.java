package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;

import org.junit.Test;

/**
 * MediaReaderMP3 opened on an MP3 file the way open() does it (file reader, Bitstream,
 * readMetadata), minus the parts that can't run in this build: the reader class name and the
 * file mode are hidden strings ("" at run time), so the test hands in an opened
 * DirectRandomAccessReader and reads without the scheduled read-ahead wrapper.
 */
public class MediaReaderMP3Test
{
	// MPEG-1 Layer III, 128 kbit/s, 44100 Hz, no CRC: 417-byte frames
	static final int FRAME = 417;

	/**
	 * Optional ID3v2 header plus 20 tag bytes, then equal frames, then an optional 128-byte ID3v1
	 * tag starting "TAG".
	 */
	static byte[] mp3(int frames, int modeBits, boolean id3v2, boolean id3v1)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (id3v2)
		{
			b.write('I'); b.write('D'); b.write('3'); b.write(3); b.write(0); b.write(0);
			// The syncsafe size counts only the tag bytes after the 10-byte header.
			b.write(0); b.write(0); b.write(0); b.write(20); // syncsafe size 20
			b.write(new byte[20], 0, 20);
		}
		for (int i = 0; i < frames; i++)
		{
			byte[] f = new byte[FRAME];
			// Sync plus MPEG-1 Layer III without CRC, bitrate index 9 and 44100 Hz without
			// padding. The mode goes in the top two bits of the fourth byte.
			f[0] = (byte) 0xFF; f[1] = (byte) 0xFB; f[2] = (byte) 0x90; f[3] = (byte) (modeBits << 6);
			// The last byte holds the frame index, so frames can be told apart in the packets.
			f[FRAME - 1] = (byte) i;
			b.write(f, 0, f.length);
		}
		if (id3v1)
		{
			byte[] tag = new byte[128];
			tag[0] = 'T'; tag[1] = 'A'; tag[2] = 'G';
			b.write(tag, 0, tag.length);
		}
		return b.toByteArray();
	}

	static MediaReaderMP3 open(byte[] bytes) throws Exception
	{
		final File f = File.createTempFile("readermp3", ".mp3");
		f.deleteOnExit();
		Files.write(f.toPath(), bytes);
		MediaReaderMP3 reader = new MediaReaderMP3();
		reader.readID3Tags = false; // tag reading opens a second reader by the hidden class name
		reader.fileStream = new DirectRandomAccessReader() {{ file = f; fullPath = f.getPath(); randomFile = new RandomAccessFile(f, "r"); }};
		reader.bitstream = new Bitstream(reader.fileStream);
		reader.readMetadata();
		return reader;
	}

	@Test
	public void readsDurationAndPlaysEveryFrameAsFlvAudioPackets() throws Exception
	{
		MediaReaderMP3 reader = open(mp3(10, 0, true, false));
		// 10 frames of 1152 samples at 44100 Hz
		assertEquals(261, reader.getDuration());
		assertEquals(1, reader.getMetadata().size());

		// as RTPPlayer.readVODPackets drives it
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistReaderWriteResults results = cursor.getWriteResults();
		// 10000 ms is far past the end of the file, so reading stops at end of file and not at the
		// time limit.
		cursor.getWriteControl().setMaxTC(10000);
		reader.writePackets(packets, cursor, cursor.getWriteControl(), results, new long[8], null);

		assertEquals(10, packets.size());
		assertTrue(results.isHitEnd());
		for (int i = 0; i < 10; i++)
		{
			AMFPacket p = packets.get(i);
			byte[] d = p.getData();
			assertEquals(8, p.getType());
			// One FLV audio byte in front of the 417-byte frame.
			assertEquals(1 + FRAME, p.getSize());
			assertEquals("MP3, 44 kHz, 16 bit, stereo", 0x2F, d[0] & 0xFF);
			assertEquals(0xFF, d[1] & 0xFF);
			assertEquals(0xFB, d[2] & 0xFF);
			// d[FRAME] is the frame's last byte, because d[0] is the FLV byte.
			assertEquals("frame payload follows the header", i, d[FRAME]);
			// Integer milliseconds: frame 1 at 26, frame 9 at 235.
			assertEquals(i * 1152L * 1000 / 44100, p.getAbsTimecode());
		}
	}

	@Test
	public void monoAndTrailingTagAndNoFrames() throws Exception
	{
		// a trailing ID3v1 tag is not counted as audio; mode 3 is one channel
		MediaReaderMP3 reader = open(mp3(20, 3, false, true));
		// 20 * 417 = 8340. The 128-byte tag is left out.
		assertEquals(20L * FRAME, reader.streamSize);
		assertEquals(20, reader.maxFrames);
		// 20 * 1152 * 1000 / 44100 = 522.4, truncated to 522.
		assertEquals(522, reader.getDuration());
		assertEquals(1, reader.channels);
		// Only the lowest bit, the channel flag, differs from the stereo byte 0x2F.
		assertEquals("MP3, 44 kHz, 16 bit, mono", 0x2E, reader.packetHeader[0] & 0xFF);

		// no frame at all: the reader refuses the file
		try
		{
			// 2000 zero bytes contain no sync word.
			open(new byte[2000]);
			fail("a file without MP3 frames has no duration");
		}
		catch (Exception expected)
		{
		}
	}
}
