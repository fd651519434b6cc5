package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.LiveFeedFixture;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Chunk-break rules of the HLS packet handler, seen through the chunk writer it drives. */
public class CupertinoPacketHandlerTest
{
	static class Recorder implements ICupertinoChunkWriter
	{
		List<Long> starts = new ArrayList<Long>();
		List<Integer> modes = new ArrayList<Integer>();
		int ends = 0;
		Boolean firstFrameKey = null;
		public void startChunk(int mode, int vCodec, MediaCodecInfoVideo v, int aCodec, MediaCodecInfoAudio a, long tc, long tc90) { starts.add(tc); modes.add(mode); }
		public void endChunk(long tc) { ends++; }
		/**
		 * Only the first non-config video frame is recorded, to check that the chunk does not open
		 * on a delta frame.
		 */
		public void addToChunk(CupertinoPacketHolder h) { if (h.getType() == 9 && !h.isCodecConfig() && firstFrameKey == null) firstFrameKey = h.isKey(); }
		public void setCodecInfoAudio(MediaCodecInfoAudio a) {}
		public void setCodecInfoVideo(MediaCodecInfoVideo v) {}
		public boolean isPacketizeAudio() { return true; }
		public boolean isPacketizeVideo() { return true; }
		public boolean isPacketizeData() { return true; }
	}

	private final IApplicationInstance appInstance = LiveFeedFixture.fake(IApplicationInstance.class);

	private Recorder run(IMediaStream stream, List<AMFPacket> packets, int maxKeys)
	{
		Recorder rec = new Recorder();
		CupertinoPacketHandler handler = new CupertinoPacketHandler();
		handler.setChunkWriter(rec);
		// Caps the number of key frames in one chunk, whatever its duration.
		handler.setMaxChunkKeyCount(maxKeys);
		handler.startStream(stream);
		for (AMFPacket p : packets)
			handler.handlePacket(stream, p);
		return rec;
	}

	@Test
	public void chunksBreakOnFirstKeyFramePastTargetBoundaryOrKeyLimit()
	{
		IMediaStream stream = LiveFeedFixture.liveStream(appInstance, "s");
		List<AMFPacket> packets = LiveFeedFixture.liveAV(44000, 3000);
		packets.add(2, LiveFeedFixture.avcFrame(0, false)); // delta frame ahead of the first key frame
		Recorder rec = run(stream, packets, 50);
		// a chunk ends at the first key frame on or past the next multiple of the 10 s target after its own first key frame
		assertEquals(List.of(0L, 12000L, 21000L, 30000L, 42000L), rec.starts);
		// The chunk opened at 42000 is never closed, so ends is one less than starts.
		assertEquals(4, rec.ends);
		assertEquals(List.of(1, 1, 1, 1, 1), rec.modes); // MPEG-TS
		assertEquals("frames before the first key frame are dropped", Boolean.TRUE, rec.firstFrameKey);

		// a chunk holds at most maxChunkKeyCount key frames, even before the duration target
		rec = run(LiveFeedFixture.liveStream(appInstance, "s"), LiveFeedFixture.liveAV(9500, 1000), 2);
		// With key frames every 1000 and a cap of 2, each chunk spans 2000. The chunk opened at
		// 8000 is still open.
		assertEquals(List.of(0L, 2000L, 4000L, 6000L, 8000L), rec.starts);
	}

	@Test
	public void audioOnlyStreamIsChunkedAsAacByAudioDuration()
	{
		// Audio codec 10 is AAC in FLV terms. With no video codec, the stream is audio-only.
		IMediaStream stream = LiveFeedFixture.fake(IMediaStream.class, "getStreams", new com.lanteza.wms.stream.MediaStreamMap(appInstance),
				"getPublishAudioCodecId", 10);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(LiveFeedFixture.aacConfig(0));
		// Each AAC frame is 1024 samples at 44.1 kHz, so frame i sits at i × 1024000 / 44100 ms.
		for (int i = 0; i < 1000; i++) // ~23.2 s
			packets.add(LiveFeedFixture.aacFrame(i * 1024L * 1000 / 44100));
		Recorder rec = run(stream, packets, 50);
		// no video: AAC-only chunks (mode 3), cut once the audio in the chunk reaches the 10 s target
		assertEquals(List.of(0L, 10031L, 20062L), rec.starts);
		assertEquals(List.of(3, 3, 3), rec.modes);
		assertEquals(2, rec.ends);
	}
}
