package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

/** MP3 (RFC 2250) RTP packets assembled into audio frames, and the timecode offered to RTCP events. */
public class RTPDePacketizerRFC2250MP3Test
{
	@Test
	public void adjustedTimecodeIsTheOneOfTheLastFrame()
	{
		RTPStream stream = new RTPStream(null, "s");
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("audio");
		stream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(90000);

		// RTP header (version 2, sequence 1, timestamp 180000), MBZ and fragment offset 0,
		// then a whole MPEG-1 layer III frame (128 kbit/s, 44.1 kHz: 417 bytes)
		byte[] packet = new byte[12 + 4 + 417];
		packet[0] = (byte)0x80; packet[3] = 1; packet[5] = 0x02; packet[6] = (byte)0xbf; packet[7] = 0x20;
		packet[16] = (byte)0xff; packet[17] = (byte)0xfb; packet[18] = (byte)0x90; packet[19] = 0x64;
		RTPDePacketizerRFC2250MP3 dePacketizer = new RTPDePacketizerRFC2250MP3();
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		assertEquals(2000, dePacketizer.getAdjTimecode(track));
	}
}
