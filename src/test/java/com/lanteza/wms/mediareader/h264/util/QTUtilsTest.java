package com.lanteza.wms.mediareader.h264.util;

import static org.junit.Assert.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The MP4 reader (009). Its entry, parseQTMediaContainer, reads every box type with
 * new String(bytes, charset) where the charset name is a hidden string ("" at run time), so no
 * box header can be read in this build; these tests drive the first-commit box parsers that take
 * an already-read header, on the file reader the stream uses (DirectRandomAccessReader).
 */
public class QTUtilsTest
{
	/**
	 * Writes the bytes to a temporary file removed on exit and returns a reader over it,
	 * positioned at offset 0.
	 */
	static IRandomAccessReader open(byte[] bytes) throws Exception
	{
		final File f = File.createTempFile("qtutils", ".mp4");
		f.deleteOnExit();
		Files.write(f.toPath(), bytes);
		// open() would use a hidden (empty) file mode, so the file is handed in the way open() would
		return new DirectRandomAccessReader() {{ file = f; fullPath = f.getPath(); randomFile = new RandomAccessFile(f, "r"); }};
	}

	/**
	 * Builds one big-endian tkhd box. Version 0 stores the two times and the duration in 32 bits
	 * and version 1 in 64 bits, so version 1 is 12 bytes longer.
	 */
	static byte[] tkhd(int version, int trackId, long duration, int width, int height) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// The size must equal the bytes written below (v0: 8+4+20+8+8+36+8 = 92) or the end-of-box
		// position the reader is checked against moves.
		d.writeInt(version == 0 ? 92 : 104);
		d.writeBytes("tkhd");
		d.writeInt((version << 24) | 0x000003); // enabled, in movie
		if (version == 0) { d.writeInt(11); d.writeInt(12); d.writeInt(trackId); d.writeInt(0); d.writeInt((int) duration); }
		else { d.writeLong(11); d.writeLong(12); d.writeInt(trackId); d.writeInt(0); d.writeLong(duration); }
		d.writeLong(0);
		d.writeShort(0); d.writeShort(0); d.writeShort(0x0100); d.writeShort(0); // layer, group, volume, reserved
		d.write(new byte[36]); // matrix
		// Width and height are 16.16 fixed point, so 320 is written as 320 << 16.
		d.writeInt(width << 16);
		d.writeInt(height << 16);
		return b.toByteArray();
	}

	@Test
	public void trackHeaderGivesTrackIdDurationAndSizeForBothVersions() throws Exception
	{
		byte[] v0 = tkhd(0, 1, 3000, 320, 240);
		// This duration needs more than 32 bits, so only the version 1 read can return it intact.
		byte[] v1 = tkhd(1, 2, 0x1_0000_0010L, 1920, 1080);
		byte[] file = new byte[v0.length + v1.length];
		System.arraycopy(v0, 0, file, 0, v0.length);
		System.arraycopy(v1, 0, file, v0.length, v1.length);
		IRandomAccessReader r = open(file);

		// The reader is placed just past the 8-byte box header, as if the header had just been
		// read.
		r.seek(8);
		QTAtomtkhd t = QTUtils.parseAtomtkhd(r, new QTAtom("tkhd", 0, v0.length, 8), new QTParseContext());
		assertEquals(1, t.getTrackId());
		assertEquals(3000, t.getDuration());
		assertEquals(320, t.getTrackWidth());
		assertEquals(240, t.getTrackHeight());
		assertEquals(0x0100, t.getVolume());
		assertTrue(t.isTrackEnabled());
		assertEquals("reader left at the end of the box", v0.length, r.getFilePointer());

		// The second box starts at v0.length, so its body starts 8 bytes further on.
		r.seek(v0.length + 8);
		t = QTUtils.parseAtomtkhd(r, new QTAtom("tkhd", v0.length, v1.length, 8), new QTParseContext());
		assertEquals(2, t.getTrackId());
		assertEquals(0x1_0000_0010L, t.getDuration());
		assertEquals(1920, t.getTrackWidth());
		assertEquals(1080, t.getTrackHeight());
		assertEquals(file.length, r.getFilePointer());
	}

	/**
	 * An esds body without box header: version and flags, then descriptor 3 holding descriptor 4,
	 * which holds descriptor 5 with the two config bytes.
	 */
	static byte[] esds(boolean longLengths) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(0); // version, flags
		d.write(0x03); len(d, 25, longLengths); d.writeShort(1); d.write(0); // ES_Descriptor: ES_ID, flags
		d.write(0x04); len(d, 17, longLengths);
		d.write(0x40); d.write(0x15); // MPEG-4 audio, audio stream
		// The buffer size field is 24 bits: 0x00 then 0x1800, which is 6144.
		d.write(0x00); d.writeShort(0x1800); // buffer size 6144
		d.writeInt(128000); d.writeInt(96000);
		d.write(0x05); len(d, 2, longLengths); d.write(0x12); d.write(0x10); // AAC LC, 44.1 kHz, stereo
		return b.toByteArray();
	}

	/**
	 * A one-byte length, or with longForm the same value after three 0x80 continuation bytes (0x80
	 * 0x80 0x80 0x11 is 17). The value must be below 128.
	 */
	static void len(DataOutputStream d, int len, boolean longForm) throws Exception
	{
		if (longForm) { d.write(0x80); d.write(0x80); d.write(0x80); }
		d.write(len);
	}

	@Test
	public void esdsGivesDecoderConfigAndAudioSpecificConfigWithShortAndLongLengths() throws Exception
	{
		// Both length forms must yield the same fields.
		for (boolean longLengths : new boolean[] { false, true })
		{
			ESDSData e = MP4Utils.parseESDS(open(esds(longLengths)));
			assertEquals(0x40, e.objecType);
			assertEquals(0x15, e.streamType);
			assertEquals(6144, e.bufferSize);
			assertEquals(128000, e.maxBitRate);
			assertEquals(96000, e.avgBitRate);
			assertArrayEquals(new byte[] { 0x12, 0x10 }, e.specData);
		}
	}
}
