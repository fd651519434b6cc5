/*
 * Drives LiveStreamPacketizerPacketHandler with generated live packets and records every
 * startChunk and addToChunk call on a stub writer. The tests check where chunks start, each
 * chunk's mode, and that video before the first key frame is dropped. run counts the packets fed,
 * so the first chunk start can be traced back to a packet timecode. The stub accepts only codec 7
 * (H.264) and 10 (AAC), the ids the fixture's live stream reports.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Chunking rules of the shared live packet handler (used by the MPEG-DASH writer), seen through its chunk writer. */
public class LiveStreamPacketizerPacketHandlerTest
{
	static class Recorder implements ILiveStreamPacketizerChunkWriter
	{
		List<Long> starts = new ArrayList<Long>();
		List<Integer> modes = new ArrayList<Integer>();
		List<LiveStreamPacketizerPacketHolder> added = new ArrayList<LiveStreamPacketizerPacketHolder>();
		/**
		 * fedWhenFirstStarted stays -1 until the first startChunk. It then keeps the 1-based
		 * number of the packet whose handling started that chunk.
		 */
		int fedWhenFirstStarted = -1, fed = 0;
		public void startChunk(int mode, int v, int a, long tc) { starts.add(tc); modes.add(mode); if (fedWhenFirstStarted < 0) fedWhenFirstStarted = fed; }
		public void addToChunk(LiveStreamPacketizerPacketHolder h) { added.add(h); }
		public void endChunk(long tc) {}
		public void setCodecInfoAudio(MediaCodecInfoAudio a) {}
		public void setCodecInfoVideo(MediaCodecInfoVideo v) {}
		public boolean isPacketizeAudio() { return true; }
		public boolean isPacketizeVideo() { return true; }
		public boolean isPacketizeData() { return true; }
		public boolean isValidAudioCodec(int c) { return c == 10; }
		public boolean isValidVideoCodec(int c) { return c == 7; }
	}

	private static Recorder run(IMediaStream stream, List<AMFPacket> packets)
	{
		Recorder rec = new Recorder();
		LiveStreamPacketizerPacketHandler handler = new LiveStreamPacketizerPacketHandler();
		handler.setChunkWriter(rec);
		handler.startStream(stream);
		for (AMFPacket p : packets)
		{
			// The count goes up before handlePacket, so it includes the packet being handled.
			rec.fed++;
			handler.handlePacket(stream, p);
		}
		return rec;
	}

	@Test
	public void audioVideoChunkEndsAtFirstKeyFrameAfterTargetLessTolerance()
	{
		IApplicationInstance appInstance = LiveFeedFixture.fake(IApplicationInstance.class);
		List<AMFPacket> packets = LiveFeedFixture.liveAV(40000, 3000);
		// Index 2 comes right after the two config packets and before the key frame at 0, because
		// liveAV writes the audio frame at 0 first.
		packets.add(2, LiveFeedFixture.avcFrame(0, false)); // delta frame ahead of the first key frame
		Recorder rec = run(LiveFeedFixture.liveStream(appInstance, "s"), packets);
		// stop key time = chunk's first key + 10000 - 500: keys every 3 s give chunks at 0, 12, 24, 36 s
		assertEquals(List.of(0L, 12000L, 24000L, 36000L), rec.starts);
		assertEquals(List.of(1, 1, 1, 1), rec.modes); // audio + video
		LiveStreamPacketizerPacketHolder firstVideo = null;
		for (LiveStreamPacketizerPacketHolder h : rec.added)
			if (h.getType() == 9 && !h.isCodecConfig()) { firstVideo = h; break; }
		assertTrue("video before the first key frame is dropped", firstVideo.isKey());
	}

	@Test
	public void unknownCodecsAreAwaitedThenAudioOnlyStreamIsCutByDuration()
	{
		IApplicationInstance appInstance = LiveFeedFixture.fake(IApplicationInstance.class);
		IMediaStream stream = LiveFeedFixture.fake(IMediaStream.class, "getStreams", new MediaStreamMap(appInstance)); // publisher reports no codecs
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(LiveFeedFixture.aacConfig(0));
		for (int i = 0; i < 1000; i++) // ~23.2 s of AAC
			packets.add(LiveFeedFixture.aacFrame(i * 1024L * 1000 / 44100));
		Recorder rec = run(stream, packets);
		// nothing is written until the 9 s codec wait has passed
		long tcAtFirstStart = packets.get(rec.fedWhenFirstStarted - 1).getAbsTimecode();
		assertTrue("first chunk started at packet time " + tcAtFirstStart, tcAtFirstStart > 9000 && tcAtFirstStart < 9200);
		// then every chunk is audio-only and cut once it holds 10 s
		assertEquals(0L, (long)rec.starts.get(0));
		assertEquals(3, rec.starts.size());
		for (int i = 1; i < rec.starts.size(); i++)
			assertEquals(10000, rec.starts.get(i) - rec.starts.get(i - 1), 100);
		// Mode 2 marks audio-only chunks, where mode 1 in the test above marks audio plus video.
		assertEquals(List.of(2, 2, 2), rec.modes);
	}
}
