/*
 * Feeds six RTP packets to the H.264 depacketizer, including a repeat of sequence 1 that arrives
 * after sequence 2, and records every size it sets on a proxy media stream. The expected sizes
 * show whether the late repeat split the second frame.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

/** H.264 (RFC 3984) RTP packets assembled into video frames. */
public class RTPDePacketizerRFC3984H264Test
{
	// RTP header (version 2) and a single NAL unit of 10 bytes
	private static byte[] packet(int seq, int ts, int nalHeader)
	{
		byte[] p = new byte[12 + 10];
		// Only the low byte of seq and the low 16 bits of ts are written, so seq must stay below
		// 256 and ts below 65536; byte 1 is payload type 96 with the marker bit clear.
		p[0] = (byte)0x80; p[1] = 96; p[3] = (byte)seq; p[6] = (byte)(ts >> 8); p[7] = (byte)ts; p[11] = 1;
		p[12] = (byte)nalHeader;
		for (int i = 13; i < p.length; i++) p[i] = (byte)i;
		return p;
	}

	@Test
	public void latePacketOfAnEarlierFrameDoesNotSplitTheCurrentFrame()
	{
		List<Integer> sizes = new ArrayList<Integer>();
		IMediaStream mediaStream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (p, m, a) -> {
			if (m.getName().equals("setVideoSize")) sizes.add((Integer)a[0]);
			// A proxy that returns null from a method with a primitive return type throws, so int,
			// long and boolean calls each get a zero value.
			return m.getReturnType() == int.class ? (Object)0 : m.getReturnType() == long.class ? (Object)0L : m.getReturnType() == boolean.class ? (Object)false : null;
		});
		RTPStream stream = new RTPStream(null, "s") { public IMediaStream getStream() { return mediaStream; } };
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("video");
		stream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		byte[] avcC = {1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 4, 0x68, (byte)0xce, 0x3c, (byte)0x80};
		track.setCodecConfig(avcC);

		RTPDePacketizerRFC3984H264 dePacketizer = new RTPDePacketizerRFC3984H264();
		// The expected sizes trace as 5 + 19 = 24 for the config, 5 + 14 = 19 for the first frame
		// and 5 + 28 = 33 for the second.
		byte[][] packets = {packet(1, 3000, 0x65), packet(2, 6000, 0x41), packet(1, 3000, 0x65), packet(3, 6000, 0x41), packet(4, 9000, 0x41), packet(5, 12000, 0x41)};
		for (byte[] p : packets)
			dePacketizer.handleRTPPacket(null, track, p, 0, p.length);

		// codec config, the first frame (one NAL unit), the second frame with both of its NAL units
		assertEquals(List.of(5 + avcC.length, 5 + 4 + 10, 5 + 2 * (4 + 10)), sizes);
	}
}
