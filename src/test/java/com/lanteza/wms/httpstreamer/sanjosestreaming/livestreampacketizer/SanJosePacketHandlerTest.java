/*
 * Runs 32 s of fake live AAC and H.264 through a SanJosePacketHandler wired to a recording chunk
 * writer, then checks where fragments start and what each begins with. A second test expects
 * encryption with a null argument in the info to throw IllegalStateException.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.LiveFeedFixture;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * HDS fragmenting of a live stream, seen through the chunk writer the handler drives (the
 * packetizer itself can't write fragments here: its F4F box names are hidden literals).
 */
public class SanJosePacketHandlerTest
{
	static class Recorder implements ISanJoseChunkWriter
	{
		List<Long> starts = new ArrayList<Long>();
		List<List<SanJosePacketHolder>> chunks = new ArrayList<List<SanJosePacketHolder>>();
		/**
		 * Each start opens a new packet list, which addToChunk then fills. Adding before any start
		 * would fail on index -1.
		 */
		public void startChunk(int programID, int videoPID, int audioPID, long tc) { starts.add(tc); chunks.add(new ArrayList<SanJosePacketHolder>()); }
		public void endChunk(long tc) {}
		public void addToChunk(SanJosePacketHolder h) { chunks.get(chunks.size() - 1).add(h); }
		public void setMetaData(SanJosePacketHolder h) {}
		public void setCodecInfoAudio(MediaCodecInfoAudio a) {}
		public void setCodecInfoVideo(MediaCodecInfoVideo v) {}
		public boolean isPacketizeAudio() { return true; }
		public boolean isPacketizeVideo() { return true; }
		public boolean isPacketizeData() { return true; }
	}

	/**
	 * Copies the first n bytes of the packet data, padding with zeros if the data is shorter.
	 */
	private static byte[] head(SanJosePacketHolder h, int n)
	{
		return Arrays.copyOf(h.getPacket().getData(), n);
	}

	@Test
	public void everyFragmentStartsOnAKeyFrameAndCarriesBothSequenceHeaders()
	{
		IApplicationInstance appInstance = LiveFeedFixture.fake(IApplicationInstance.class);
		IMediaStream stream = LiveFeedFixture.liveStream(appInstance, "s");
		Recorder rec = new Recorder();
		SanJosePacketHandler handler = new SanJosePacketHandler();
		handler.setChunkWriter(rec);
		handler.startStream(stream);
		for (AMFPacket p : LiveFeedFixture.liveAV(32000, 2000))
			handler.handlePacket(stream, p);

		// Key frames every 2 s and 10 s fragments give cuts at 0, 10, 20 and 30 s. The last
		// fragment is started but never ended.
		assertEquals(List.of(0L, 10000L, 20000L, 30000L), rec.starts);
		AMFPacket avcConfig = LiveFeedFixture.avcConfig(0);
		for (List<SanJosePacketHolder> chunk : rec.chunks)
		{
			SanJosePacketHolder firstVideo = null, firstAudio = null, secondVideo = null;
			for (SanJosePacketHolder h : chunk)
			{
				// Type 9 is video and type 8 is audio. Only the first audio packet and the first
				// two video packets are kept.
				if (h.getType() == 9 && firstVideo == null) firstVideo = h;
				else if (h.getType() == 9 && secondVideo == null) secondVideo = h;
				if (h.getType() == 8 && firstAudio == null) firstAudio = h;
			}
			// AVC sequence header rebuilt from the codec info: 0x17 0x00, zero composition time, then the AVCC record
			assertArrayEquals(Arrays.copyOfRange(avcConfig.getData(), 0, avcConfig.getSize()), Arrays.copyOf(firstVideo.getPacket().getData(), firstVideo.getPacket().getSize()));
			assertArrayEquals(new byte[]{0x17, 1}, head(secondVideo, 2)); // then the key frame
			assertArrayEquals(new byte[]{(byte)0xaf, 0, 0x12, 0x10}, head(firstAudio, 4)); // AAC sequence header
		}
	}

	@Test(expected = IllegalStateException.class)
	public void chunkWhoseKeyIsMissingIsNotLeftInTheClear()
	{
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		chunk.addBlock(new byte[]{1, 2, 3}, 0, 3);
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("k", null, "key.bin"));
	}
}
