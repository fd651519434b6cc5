package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

/** MPEG-4 LATM (RFC 3016) RTP packets written as AAC frames. */
public class RTPDePacketizerMPEG4LATMTest
{
	@Test
	public void trackWithoutConfigGetsTheDefaultAACConfig()
	{
		RTPStream stream = new RTPStream(null, "s");
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("audio");
		stream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(32000);

		// RTP header (version 2, sequence 1), then one 4 byte access unit behind its length byte
		byte[] packet = {(byte)0x80, 0, 0, 1, 0, 0, 0x10, 0, 0, 0, 0, 1, 4, 0x21, 0x10, 0x05, 0x00};
		new RTPDePacketizerMPEG4LATM().handleRTPPacket(null, track, packet, 0, packet.length);

		// AAC LC, 32 kHz, 2 channels
		assertArrayEquals(new byte[] {0x12, (byte)0x90}, track.getCodecConfig());
	}
}
