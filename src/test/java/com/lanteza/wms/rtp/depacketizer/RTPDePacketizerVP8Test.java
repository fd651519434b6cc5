/*
 * Drives the VP8 depacketizer with hand-built RTP packets and rebuilds each published frame
 * through a proxy media stream, so the tests can compare exact frame bytes. JUnit builds a new
 * instance for each test, so each test starts with an empty received list and sequence 100.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

/** VP8 RTP packets (RFC 7741) turned into published video frames. */
public class RTPDePacketizerVP8Test
{
	/**
	 * Holds one entry per startVideoPacket call, and addVideoData grows the last entry, so
	 * addVideoData needs a startVideoPacket before it or get(-1) throws.
	 */
	private final List<byte[]> received = new ArrayList<byte[]>();
	private final RTPDePacketizerVP8 depacketizer = new RTPDePacketizerVP8();
	/**
	 * The timescale comes only from this override, since the track is never given one through a
	 * setter.
	 */
	private final RTPTrack track = new RTPTrack("video") { @Override public int getTimescale() { return 90000; } };
	private int seq = 100;

	public RTPDePacketizerVP8Test()
	{
		IMediaStream sink = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (proxy, m, args) -> {
			if (m.getName().equals("startVideoPacket"))
				received.add(new byte[0]);
			else if (m.getName().equals("addVideoData"))
			{
				byte[] last = received.get(received.size() - 1);
				byte[] more = Arrays.copyOf(last, last.length + (Integer)args[2]);
				System.arraycopy((byte[])args[0], (Integer)args[1], more, last.length, (Integer)args[2]);
				received.set(received.size() - 1, more);
			}
			return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
		});
		RTPStream rtpStream = new RTPStream(null, "vp8") {
			@Override public IMediaStream getStream() { return sink; }
		};
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		rtpStream.addTrack(track);
	}

	private void send(boolean marker, long timestamp, int... payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		// Byte 1 carries the marker bit in its top bit and payload type 96 below it; sequence and
		// timestamp follow big-endian, and the SSRC bytes stay zero.
		packet[1] = (byte)((marker ? 0x80 : 0) | 96);
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq++;
		packet[4] = (byte)(timestamp >> 24); packet[5] = (byte)(timestamp >> 16); packet[6] = (byte)(timestamp >> 8); packet[7] = (byte)timestamp;
		for (int i = 0; i < payload.length; i++)
			packet[12 + i] = (byte)payload[i];
		depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	@Test
	public void keyFrameIsToldByFrameHeaderOfFirstPacket()
	{
		// keyframe (frame header bit 0 clear) in two packets, then an inter frame (bit 0 set)
		send(false, 3000, 0x10, 0x50, 0x01, 0x00, 0x9d, 0x01, 0x2a);
		send(true, 3000, 0x00, 0x11, 0x12);
		send(true, 6000, 0x10, 0x31, 0x02, 0x00, 0x13);

		assertEquals(2, received.size());
		// Each frame starts with 0x18 for the key frame or 0x28 for the inter frame, then the
		// packets' payloads without their one-byte descriptors, 0x10 and 0x00 here.
		assertArrayEquals(new byte[] {0x18, 0x50, 0x01, 0x00, (byte)0x9d, 0x01, 0x2a, 0x11, 0x12}, received.get(0));
		assertArrayEquals(new byte[] {0x28, 0x31, 0x02, 0x00, 0x13}, received.get(1));
	}

	@Test
	public void extendedDescriptorIsNotPartOfFrame()
	{
		// inter frame; X and S set; extension with I: 15-bit picture id (M set), then TL0PICIDX (L)
		send(true, 3000, 0x90, 0xc0, 0x81, 0x23, 0x07, 0x51, 0x01, 0x00, 0x9d);

		assertEquals(1, received.size());
		assertArrayEquals(new byte[] {0x28, 0x51, 0x01, 0x00, (byte)0x9d}, received.get(0));
	}
}
