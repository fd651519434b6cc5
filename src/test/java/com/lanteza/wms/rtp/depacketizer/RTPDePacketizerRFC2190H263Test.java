package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

/** H.263 (RFC 2190) RTP packets assembled into video frames, and the timecode offered to RTCP events. */
public class RTPDePacketizerRFC2190H263Test
{
	@Test
	public void adjustedTimecodeIsTheOneOfTheLastPacket()
	{
		RTPStream stream = new RTPStream(null, "s");
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("video");
		stream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);

		// RTP header (version 2, sequence 1, timestamp 180000), 2 byte payload header and picture data
		byte[] packet = new byte[12 + 2 + 20];
		packet[0] = (byte)0x80; packet[3] = 1; packet[5] = 0x02; packet[6] = (byte)0xbf; packet[7] = 0x20;
		RTPDePacketizerRFC2190H263 dePacketizer = new RTPDePacketizerRFC2190H263();
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		assertEquals(2000, dePacketizer.getAdjTimecode(track));
	}
}
