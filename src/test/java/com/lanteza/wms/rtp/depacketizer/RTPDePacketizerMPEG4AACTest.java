package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

/** MPEG-4 AAC (RFC 3640) RTP packets split into their access units and written as audio frames. */
public class RTPDePacketizerMPEG4AACTest
{
	@Test
	public void accessUnitWithTimeOffsetIsWrittenAtPacketTimestampPlusOffset()
	{
		List<Long> timecodes = new ArrayList<Long>();
		long[] tc = new long[1];
		IMediaStream mediaStream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (p, m, a) -> {
			if (m.getName().equals("setAudioTC")) tc[0] = (Long)a[0];
			if (m.getName().equals("startAudioPacket")) timecodes.add(tc[0]);
			return m.getReturnType() == int.class ? (Object)0 : m.getReturnType() == long.class ? (Object)0L : m.getReturnType() == boolean.class ? (Object)false : null;
		});
		RTPStream stream = new RTPStream(null, "s") { public IMediaStream getStream() { return mediaStream; } };
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("audio");
		stream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(1000);
		track.addTrackInfo("", "8");	// the one track info value every AU header field length is read from

		// RTP header (version 2, sequence 1, timestamp 5000); AU headers length 62 bits;
		// AU 1: size 4, no offsets; AU 2: size 4, time offset flag set, offset 100;
		// then 3 bytes the depacketizer skips and the two 4 byte access units
		byte[] packet = {(byte)0x80, (byte)0xe0, 0, 1, 0, 0, 0x13, (byte)0x88, 0, 0, 0, 1,
				0, 62, 0x04, 0, 0, 0, (byte)0x80, 0x16, 0x40, 0,
				0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8};
		new RTPDePacketizerMPEG4AAC().handleRTPPacket(null, track, packet, 0, packet.length);

		assertEquals(List.of(5000L, 5100L), timecodes);
	}
}
