/*
 * Runs a generated live H.264 and AAC stream through LiveStreamPacketizerMPEGDash. It checks the
 * codec information the packetizer collects and its chunk duration target in ms. init gets the
 * stream name, the packetizer name, the application instance and a matching
 * LiveStreamPacketizerItem. internalStartStream is called before any internalHandlePacket.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.LiveFeedFixture;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.List;
import org.junit.Test;

public class LiveStreamPacketizerMPEGDashTest
{
	@Test
	public void liveStreamIsSortedAndItsCodecsReachTheDashPacketizer() throws Exception
	{
		IApplicationInstance appInstance = LiveFeedFixture.fake(IApplicationInstance.class);
		IMediaStream stream = LiveFeedFixture.liveStream(appInstance, "myStream");
		LiveStreamPacketizerMPEGDash packetizer = new LiveStreamPacketizerMPEGDash();
		packetizer.init("myStream", "mpegdashstreamingpacketizer", appInstance, new LiveStreamPacketizerItem("mpegdashstreamingpacketizer", ""));
		packetizer.internalStartStream(stream);
		// 12 s of packets with a key frame every 2 s.
		List<AMFPacket> packets = LiveFeedFixture.liveAV(12000, 2000);
		for (AMFPacket p : packets.subList(0, packets.size() - 1))
			packetizer.internalHandlePacket(stream, p);
		Thread.sleep(650); // the DASH packet handler holds packets in a 600 ms sort window
		// The final packet, sent after the wait, gives the handler a call in which the held
		// packets are older than the window.
		packetizer.internalHandlePacket(stream, packets.get(packets.size() - 1));

		// what the MPD representations are described from (segments themselves need the MP4 box names, which are hidden)
		MediaCodecInfoVideo video = packetizer.getCodecInfoVideo();
		// These match the fixture's SPS: profile 66, level 30, and 20x15 macroblocks, which is
		// 320x240.
		assertEquals(7, video.getCodecId());
		assertEquals(320, video.getVideoWidth());
		assertEquals(240, video.getVideoHeight());
		assertEquals(66, video.getVideoProfile());
		assertEquals(30, video.getVideoLevel());
		MediaCodecInfoAudio audio = packetizer.getCodecInfoAudio();
		assertEquals(10, audio.getCodecId());
		// Object type 2 (AAC LC) and 2 channels come from the AAC config packet.
		assertEquals(2, audio.getAudioObjectType());
		assertEquals(2, audio.getAudioChannels());
		// 10000 ms is the same 10 s target behind the chunk breaks in the handler tests.
		assertEquals(10000, packetizer.getChunkDurationTarget());
	}
}
