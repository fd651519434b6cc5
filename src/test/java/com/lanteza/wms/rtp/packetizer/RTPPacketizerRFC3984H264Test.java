/*
 * Feeds FLV AVC packets to the RFC 3984 H.264 packetizer and parses the RTP packets it sends. A
 * capturing track records every packet. The tests check the RTP header fields, FU-A fragmentation
 * of one large NAL unit with its reassembly, STAP-A aggregation of two small ones, and that a lone
 * small NAL unit is sent unwrapped.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

/** H.264 FLV video packets cut into RTP packets (RFC 3984): FU-A for NAL units above the MTU, STAP-A for small ones. */
public class RTPPacketizerRFC3984H264Test
{
	static class Track extends RTPTrack
	{
		List<byte[]> sent = new ArrayList<byte[]>();
		/**
		 * A fixed SSRC and a 90 kHz timescale make the header bytes checked below predictable.
		 */
		Track() { super("video"); setSSRC(0x11223344L); }
		@Override public int getTimescale() { return 90000; }
		@Override public void sendRTPMessage(OutputStream out, byte[] data, int offset, int size) { sent.add(Arrays.copyOfRange(data, offset, offset + size)); }
	}

	/**
	 * The RTCP sender is a no-op returning 0, so only RTP packets reach the track.
	 */
	private static RTPPacketizerRFC3984H264 packetizer()
	{
		RTPPacketizerRFC3984H264 p = new RTPPacketizerRFC3984H264();
		p.rtcpSender = new IRTPPacketizerRTCPSender() {
			public void init(IApplicationInstance a, RTPSession s, IRTPPacketizer z) {}
			public int sendRTCP(OutputStream o, IRTPPacketizer z, IMediaStream s, RTPTrack t, AMFPacket a, long tc) { return 0; }
		};
		return p;
	}

	// FLV AVC NALU packet: 0x17 (key frame, codec 7), 0x01 (NAL units), 3 bytes composition time, then 4 byte length + NAL
	private static AMFPacket videoPacket(byte[]... nals)
	{
		int size = 5;
		for (byte[] n : nals) size += 4 + n.length;
		AMFPacket pkt = new AMFPacket(9, 0, size);
		byte[] d = pkt.getData();
		d[0] = 0x17; d[1] = 0x01;
		int off = 5;
		for (byte[] n : nals)
		{
			// NAL lengths are written as 4 byte big-endian prefixes, as in FLV AVC NALU packets.
			d[off] = (byte)(n.length >> 24); d[off + 1] = (byte)(n.length >> 16); d[off + 2] = (byte)(n.length >> 8); d[off + 3] = (byte)n.length;
			System.arraycopy(n, 0, d, off + 4, n.length);
			off += 4 + n.length;
		}
		return pkt;
	}

	private static byte[] nal(int header, int len)
	{
		byte[] n = new byte[len];
		n[0] = (byte)header;
		// Byte 0 holds the NAL header and the rest a position-based pattern, so misplaced fragment
		// bytes break the comparison.
		for (int i = 1; i < len; i++) n[i] = (byte)(i * 7);
		return n;
	}

	@Test
	public void largeNalUnitIsSplitIntoFUAFragments()
	{
		Track track = new Track();
		byte[] idr = nal(0x65, 3000);
		// At 1000 ms the timestamp works out to 1000 × 90 = 90000 ticks.
		int written = packetizer().handleAMFPacket(new ByteArrayOutputStream(), null, track, videoPacket(idr), 1000);

		// 2999 payload bytes after the NAL header, at most 1360-2 per fragment
		assertEquals(3, track.sent.size());
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(idr[0]);
		int total = 0;
		for (int i = 0; i < 3; i++)
		{
			byte[] p = track.sent.get(i);
			total += p.length;
			// With 1360 bytes after the RTP header and 2 of them taken by the FU indicator and FU
			// header, each fragment carries at most 1358 bytes. The 2999 bytes therefore split as
			// 1358 + 1358 + 283.
			assertTrue(p.length <= 12 + 1360);
			assertEquals((byte)0x80, p[0]);
			assertEquals((i == 2 ? 0x80 : 0) | 97, p[1] & 0xff);          // marker on the last fragment only
			assertEquals(i + 1, ((p[2] & 0xff) << 8) | (p[3] & 0xff));       // sequence numbers
			// Every fragment carries the same timestamp, 90000.
			assertEquals(90000, ((p[4] & 0xff) << 24) | ((p[5] & 0xff) << 16) | ((p[6] & 0xff) << 8) | (p[7] & 0xff));
			assertEquals(0x11223344, ((p[8] & 0xff) << 24) | ((p[9] & 0xff) << 16) | ((p[10] & 0xff) << 8) | (p[11] & 0xff));
			// Header 0x65 yields NRI 0x60 and type 5, so the FU indicator is 0x7C and the FU
			// header keeps type 5.
			assertEquals(0x60 | 28, p[12] & 0xff);                             // FU indicator: NRI of the NAL, type 28
			int startEnd = i == 0 ? 0x80 : (i == 2 ? 0x40 : 0);
			assertEquals(startEnd | 5, p[13] & 0xff);                          // FU header: S/E bits and NAL type
			payload.write(p, 14, p.length - 14);
		}
		// Reassembly puts back the original NAL header first, then the fragment payloads after
		// byte 14.
		assertArrayEquals(idr, payload.toByteArray());
		// The packetizer's return value equals the bytes sent, headers included.
		assertEquals(total, written);
	}

	@Test
	public void smallNalUnitsAreAggregatedIntoOneSTAPA()
	{
		Track track = new Track();
		byte[] sei = nal(0x06, 10);
		byte[] slice = nal(0x41, 20);
		packetizer().handleAMFPacket(new ByteArrayOutputStream(), null, track, videoPacket(sei, slice), 0);

		assertEquals(1, track.sent.size());
		byte[] p = track.sent.get(0);
		// 47 bytes: 12 RTP header, 1 STAP-A header, then for each NAL a 2 byte size and its bytes.
		assertEquals(12 + 1 + 2 + 10 + 2 + 20, p.length);
		assertEquals(0x80 | 97, p[1] & 0xff);
		assertEquals(24, p[12]);
		assertEquals(10, ((p[13] & 0xff) << 8) | (p[14] & 0xff));
		assertArrayEquals(sei, Arrays.copyOfRange(p, 15, 25));
		assertEquals(20, ((p[25] & 0xff) << 8) | (p[26] & 0xff));
		assertArrayEquals(slice, Arrays.copyOfRange(p, 27, 47));

		// a single small NAL unit goes out as is, without aggregation header
		track.sent.clear();
		packetizer().handleAMFPacket(new ByteArrayOutputStream(), null, track, videoPacket(slice), 0);
		assertEquals(1, track.sent.size());
		// The NAL unit follows the 12 byte RTP header directly, in single NAL unit mode.
		assertArrayEquals(slice, Arrays.copyOfRange(track.sent.get(0), 12, 32));
	}
}
