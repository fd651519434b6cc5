/*
 * Drives a DvrPacketHandler with hand-made H.264 video and data packets. The chunk writer logs
 * each startChunk, addToChunk and endChunk call as a string, and the log is compared with the
 * expected sequence. The tests cover where chunks are cut, which video packets are dropped, and
 * data recording after resetStream.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

/** Live packets cut into DVR chunks at key frames, fed as LiveStreamDvrRecorder feeds them. */
public class DvrPacketHandlerTest
{
	/** Chunk writer side (the recorder's role): notes the calls it gets. */
	static class ChunkLog implements IDvrPacketWriter
	{
		/**
		 * Entries read like "start100/v7", "add600" or "end2100", so one list equality checks both
		 * the order of calls and their timecodes.
		 */
		final List<String> calls = new ArrayList<String>();
		public void addToChunk(DvrPacketHolder h) { calls.add("add" + h.getPacketTimecode()); }
		public boolean canRecordAudio() { return false; }
		public boolean canRecordData() { return false; }
		public boolean canRecordVideo() { return true; }
		public void endChunk(long tc, long src) { calls.add("end" + tc); }
		public void sendOnMetadata(long tc, AMFPacket p) { }
		public void setCodecInfoAudio(MediaCodecInfoAudio i) { }
		public void setCodecInfoVideo(MediaCodecInfoVideo i) { }
		public void startChunk(int mode, int v, int a, long tc, long src) { calls.add("start" + tc + "/v" + v); }
	}

	/**
	 * The proxy reports video codec 7 (AVC in FLV numbering) and audio codec -1. It answers every
	 * other int or boolean method with 0 or false, because returning null from a primitive method
	 * would throw when the value is unboxed.
	 */
	private static IMediaStream h264Stream()
	{
		return (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[] {IMediaStream.class},
				(p, m, a) -> m.getName().equals("getPublishVideoCodecId") ? 7
						: m.getName().equals("getPublishAudioCodecId") ? -1
						: m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null);
	}

	/**
	 * A first byte of 0x17 marks a key frame and 0x27 an inter frame, as in the FLV video tag
	 * header. Here delta is the packet's duration and abs its timecode, and the source timecode is
	 * abs offset by 1,000,000.
	 */
	private static DvrAMFPacket video(boolean key, long abs, long delta)
	{
		AMFPacket p = new AMFPacket(9, 1, 0);
		p.setDataBuffer(new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 0x65});
		p.setTimecodes(delta, abs);
		return new DvrAMFPacket(p, 1000000 + abs);
	}

	/**
	 * Capabilities are copied from the log so the handler filters packets the way the writer
	 * would. A chunk must last at least 1500 ms before a key frame may cut it.
	 */
	private static DvrPacketHandler handler(ChunkLog log)
	{
		DvrPacketHandler h = new DvrPacketHandler();
		h.setChunkWriter(log);
		h.initCapabilities(log.canRecordAudio(), log.canRecordVideo(), log.canRecordData());
		h.setChunkDurationMinimum(1500);
		h.startStream(null);
		return h;
	}

	@Test
	public void videoIsChunkedAtTheFirstKeyFrameAfterTheMinimumDuration()
	{
		ChunkLog log = new ChunkLog();
		DvrPacketHandler h = handler(log);
		IMediaStream stream = h264Stream();

		h.handlePacket(stream, video(false, 0, 0)); // before the first key frame: dropped
		// Key frames fall at 100, 1100, 2100, 3100 and 4100. The one at 1100 is only 1000 ms into
		// its chunk, so nothing is cut there, while 2100 and 4100 are each 2000 ms in and end the
		// chunk.
		for (long tc = 100; tc <= 4100; tc += 500)
			h.handlePacket(stream, video(((tc - 100) % 1000) == 0, tc, 500));

		assertEquals(List.of("start100/v7", "add100", "add600", "add1100", "add1600", "end2100",
				"start2100/v7", "add2100", "add2600", "add3100", "add3600", "end4100",
				"start4100/v7", "add4100"), log.calls);
	}

	@Test
	public void lateOrOverlongVideoPacketsAreNotChunked()
	{
		ChunkLog log = new ChunkLog();
		DvrPacketHandler h = handler(log);
		IMediaStream stream = h264Stream();

		h.handlePacket(stream, video(true, 1000, 0));
		h.handlePacket(stream, video(false, 1500, 500));
		h.handlePacket(stream, video(false, 1400, 40));   // older than the last video packet
		h.handlePacket(stream, video(false, 1600, 9000)); // longer than packetDurationMaximum (5000)
		h.handlePacket(stream, video(false, 1700, 100));

		// No endChunk appears, because no later key frame arrives to close the chunk begun at
		// 1000.
		assertEquals(List.of("start1000/v7", "add1000", "add1500", "add1700"), log.calls);
	}

	@Test
	public void dataPacketsAreRecordedAgainAfterAStreamReset()
	{
		ChunkLog log = new ChunkLog() { public boolean canRecordData() { return true; } };
		DvrPacketHandler h = handler(log);
		IMediaStream stream = h264Stream();
		AMFPacket d = new AMFPacket(18, 1, 0);
		d.setDataBuffer(new byte[] {2, 0, 1, 0x78});

		h.handlePacket(stream, video(true, 5000, 0));
		d.setTimecodes(0, 5000);
		h.handlePacket(stream, new DvrAMFPacket(d, 1005000));
		h.resetStream(stream); // timecodes restart lower, as after a republish
		h.handlePacket(stream, video(true, 100, 0));
		d.setTimecodes(0, 200);
		h.handlePacket(stream, new DvrAMFPacket(d, 1000200));

		// The data packet at 200 is earlier than the one recorded at 5000 before the reset. The
		// call list doubles as the failure message.
		assertTrue(log.calls.toString(), log.calls.contains("add200"));
	}
}
