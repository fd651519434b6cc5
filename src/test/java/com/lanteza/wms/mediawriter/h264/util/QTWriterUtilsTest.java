package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The MP4 writer (012). MediaWriterH264.writePackets opens its output with a hidden (empty) file
 * mode, so it can't write in this build; these tests make the calls it makes, in its order, on
 * files the test opens: codec config from the FLV sequence header, file header, samples (FLV
 * header bytes cut off), flush. The box writer can't close a box either: stopAtom copies the
 * hidden (empty) box type name, fails after seeking back to the box start, and the next box
 * overwrites it, so the moov written by writeMOOVAtom is not checked here.
 */
public class QTWriterUtilsTest
{
	// Baseline 3.1, 80x45 macroblocks: 1280x720
	static final byte[] AVCC = bytes(0x01, 0x42, 0xC0, 0x1F, 0xFF, 0xE1, 0x00, 0x09, 0x67, 0x42, 0xC0, 0x1F, 0xDA, 0x01, 0x40, 0x16, 0xE4, 0x01, 0x00, 0x04, 0x68, 0xCE, 0x3C, 0x80);

	static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	/**
	 * Prefixes the FLV header bytes to the body. Type 8 is audio and 9 is video.
	 */
	static AMFPacket packet(int type, byte[] header, byte[] body)
	{
		byte[] d = new byte[header.length + body.length];
		System.arraycopy(header, 0, d, 0, header.length);
		System.arraycopy(body, 0, d, header.length, body.length);
		AMFPacket p = new AMFPacket();
		p.setType(type);
		p.setDataBuffer(ByteBuffer.wrap(d));
		return p;
	}

	/**
	 * Index of the first match at or after from, or -1.
	 */
	static int indexOf(byte[] hay, byte[] needle, int from)
	{
		outer: for (int i = from; i <= hay.length - needle.length; i++)
		{
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	@Test
	public void h264RecordingPutsSamplesInMdatAndBuildsTheSampleTables() throws Exception
	{
		File mp4 = File.createTempFile("qtwriter", ".mp4");
		File tmp = File.createTempFile("qtwriter", ".tmp");
		mp4.deleteOnExit();
		tmp.deleteOnExit();
		QTWriterContext context = new QTWriterContext();
		context.setOutPath(mp4.getPath());
		try (RandomAccessFile out = new RandomAccessFile(mp4, "rw"); RandomAccessFile tmpOut = new RandomAccessFile(tmp, "rw"))
		{
			context.setTmpOut(tmpOut);
			QTWriterContextTrack video = context.getVideoTrack();
			// An AVC sequence header: key frame byte, packet type 0, zero composition time, then
			// the avcC record as body.
			QTWriterCodecConfigH264.extractH264CodecInfoFromStream(null, video, 0, packet(9, bytes(0x17, 0, 0, 0, 0), AVCC));
			assertEquals(1280, video.getWidth());
			assertEquals(720, video.getHeight());
			assertArrayEquals(AVCC, ((QTWriterCodecConfigH264) video.getCodecConfigs().get(0)).getH264CodecConfig());

			QTWriterUtils.writeNewFileHeader(out, context);
			// The samples are written from the media data start that the header records.
			long mdat = context.getMdatLocation();
			// key frame @0, frame @40 ms shown 40 ms later, frame @80 ms; FLV video header is 5 bytes
			int[][] frames = { { 0x17, 0, 0, 0x41 }, { 0x27, 40, 40, 0x42 }, { 0x27, 80, 0, 0x43 } };
			for (int[] f : frames)
			{
				// Body: a 4-byte NAL length of 2, then header 0x65 and the marker byte, 6 bytes
				// per sample. The composition offset goes in the lowest header byte.
				byte[] d = packet(9, bytes(f[0], 1, 0, 0, f[2]), bytes(0, 0, 0, 2, 0x65, f[3])).getData();
				// Offset 5 skips the FLV header. Only 0x17 frames are key frames.
				video.addPacket(out, d, 5, d.length - 5, f[0] == 0x17, video.millisToTimecode(f[1]), video.millisToTimecode(f[2]));
			}
			QTWriterUtils.flush(out, tmpOut, context);

			// the samples, without their FLV headers, one chunk at the start of the media data
			byte[] file = Files.readAllBytes(mp4.toPath());
			// One chunk, whose offset is read as 8 bytes and is the media data start.
			assertEquals(mdat, ByteBuffer.wrap(video.getSTCO().getBlock(0)).getLong());
			assertArrayEquals(bytes(0, 0, 0, 2, 0x65, 0x41, 0, 0, 0, 2, 0x65, 0x42, 0, 0, 0, 2, 0x65, 0x43), Arrays.copyOfRange(file, (int) mdat, (int) mdat + 18));
			// One entry: first chunk 1, 3 samples per chunk, sample description 1.
			assertArrayEquals(bytes(0, 0, 0, 1, 0, 0, 0, 3, 0, 0, 0, 1), video.getSTSC().getBlock(0));
			assertArrayEquals(bytes(0, 0, 0, 6, 0, 0, 0, 6, 0, 0, 0, 6), video.getSTSZ().getBlock(0));
			// 40 ms at 90000 per second is 3600 (0x0E10) ticks.
			assertArrayEquals("3 samples of 40 ms at 90 kHz", bytes(0, 0, 0, 3, 0, 0, 0x0E, 0x10), video.getSTTS().getBlock(0));
			assertArrayEquals("key frames", bytes(0, 0, 0, 1), video.getSTSS().getBlock(0));
			// Runs of (count, offset): 1 x 0, 1 x 3600, 1 x 0.
			assertArrayEquals("composition offsets", bytes(0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0x0E, 0x10, 0, 0, 0, 1, 0, 0, 0, 0), video.getCTTS().getBlock(0));
			// 3 samples of 3600 ticks.
			assertEquals(3 * 3600, video.getDuration());
			// the avc1 sample entry carries the frame size
			assertTrue(indexOf(video.getCodecConfigs().get(0).getBytes(), bytes(0x05, 0x00, 0x02, 0xD0), 0) > 0);
		}
	}

	@Test
	public void aacConfigBecomesEsdsAndDurationsAreRunLengthCoded() throws Exception
	{
		QTWriterContext context = new QTWriterContext();
		QTWriterContextTrack audio = context.getAudioTrack();
		// 0xAF then 0 is an AAC sequence header. 0x12 0x10 is the config, with channel config 2.
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(null, audio, 0, packet(8, bytes(0xAF, 0), bytes(0x12, 0x10)));
		assertEquals(QTWriterContextTrack.SAMPLE_AAC, audio.getSampleType());
		QTWriterCodecConfigAAC aac = (QTWriterCodecConfigAAC) audio.getCodecConfigs().get(0);
		assertEquals(2, aac.getAudioChannelCount());
		// Descriptor 3 length 25 = 3 + (2 + 17) + (2 + 1). ES_ID is 1. Buffer size and bitrates
		// are zero. Descriptor 6 carries the single byte 2.
		assertArrayEquals(bytes(0, 0, 0, 0, 0x03, 0x19, 0, 1, 0, 0x04, 0x11, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x05, 0x02, 0x12, 0x10, 0x06, 0x01, 0x02),
				aac.getESDSData(1));

		// a second, equal config is not added again
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(null, audio, 0, packet(8, bytes(0xAF, 0), bytes(0x12, 0x10)));
		assertEquals(1, audio.getCodecConfigs().size());

		// 10, 10, 10, 20 ms apart: (3 x 10) then the last step repeated for the last sample (2 x 20)
		audio.setTimescale(1000);
		File f = File.createTempFile("qtwriter", ".mdat");
		f.deleteOnExit();
		try (RandomAccessFile out = new RandomAccessFile(f, "rw"))
		{
			for (long tc : new long[] { 0, 10, 20, 30, 50 })
				audio.addPacket(out, new byte[8], 0, (int) (tc / 10 + 1), false, tc);
			audio.flush(out, true);
		}
		assertArrayEquals(bytes(0, 0, 0, 3, 0, 0, 0, 10, 0, 0, 0, 2, 0, 0, 0, 20), audio.getSTTS().getBlock(0));
		// The last sample starts at 50 and is given 20: 50 + 20 = 70.
		assertEquals(70, audio.getDuration());
		assertEquals(5, audio.getSTSZ().getItemCount());
		assertFalse(audio.getSTSZ().isAllSameSize());
		assertEquals("no key frames listed for audio", 0, audio.getSTSS().getItemCount());
	}
}
