package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

/** G.711 A-law RTP packets written as audio frames, and the timecode offered to RTCP events. */
public class RTPDePacketizerG711ALawTest
{
	@Test
	public void adjustedTimecodeIsTheOneOfTheLastWrittenPacket()
	{
		RTPStream stream = new RTPStream(null, "s");
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("audio");
		stream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(8000);

		// RTP header (version 2, sequence 1, timestamp 16000) and 160 samples
		byte[] packet = new byte[12 + 160];
		packet[0] = (byte)0x80; packet[3] = 1; packet[6] = 0x3e; packet[7] = (byte)0x80;
		RTPDePacketizerG711ALaw dePacketizer = new RTPDePacketizerG711ALaw();
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		assertEquals(2000, dePacketizer.getAdjTimecode(track));
	}
}
