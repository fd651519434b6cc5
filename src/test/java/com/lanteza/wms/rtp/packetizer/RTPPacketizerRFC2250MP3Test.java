/*
 * Runs FLV MP3 audio through the RFC 2250 packetizer and straight back through the RFC 2250
 * depacketizer, then checks that each frame comes out byte for byte. The track's send hook hands
 * every RTP packet to the depacketizer. The depacketizer writes to a proxy media stream that
 * rebuilds frames from its start and data calls. The 600 byte packet limit makes the one large
 * frame travel in fragments.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

/** FLV MP3 packets sent as RTP (RFC 2250) and read back: a frame above the packet size is fragmented and joined again. */
public class RTPPacketizerRFC2250MP3Test
{
	@Test
	public void framesSplitAcrossPacketsComeBackWhole()
	{
		// Each startAudioPacket opens a new entry, and each later addAudioData appends its slice
		// (array, offset, length) to the newest entry.
		List<byte[]> received = new ArrayList<byte[]>();
		IMediaStream sink = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (proxy, m, args) -> {
			if (m.getName().equals("startAudioPacket"))
				received.add(new byte[0]);
			else if (m.getName().equals("addAudioData"))
			{
				byte[] last = received.get(received.size() - 1);
				byte[] more = Arrays.copyOf(last, last.length + (Integer)args[2]);
				System.arraycopy((byte[])args[0], (Integer)args[1], more, last.length, (Integer)args[2]);
				received.set(received.size() - 1, more);
			}
			// Boolean methods answer false and every other call gets null, so void calls on the
			// proxy pass through.
			return m.getReturnType() == boolean.class ? false : null;
		});
		RTPStream rtpStream = new RTPStream(null, "mp3") {
			@Override public IMediaStream getStream() { return sink; }
		};
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPDePacketizerRFC2250MP3 depacketizer = new RTPDePacketizerRFC2250MP3();
		RTPTrack track = new RTPTrack("audio") {
			@Override public int getTimescale() { return 44100; }
			// Loops the packetizer's output back into the depacketizer, so packing and unpacking
			// both run inside handleAMFPacket.
			@Override public void sendRTPMessage(OutputStream out, byte[] data, int offset, int size) { depacketizer.handleRTPPacket(null, this, data, offset, size); }
		};
		rtpStream.addTrack(track);

		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		// 417 byte frames fit under this limit and the 1044 byte frame does not, so only the third
		// frame is fragmented and joined again.
		packetizer.maxPacketSize = 600;
		packetizer.rtcpSender = new IRTPPacketizerRTCPSender() {
			public void init(IApplicationInstance a, RTPSession s, IRTPPacketizer z) {}
			public int sendRTCP(OutputStream o, IRTPPacketizer z, IMediaStream s, RTPTrack t, AMFPacket a, long tc) { return 0; }
		};

		// MPEG-1 Layer III, 44.1 kHz: 128 kbit/s frames of 417 bytes, one 320 kbit/s frame of 1044 bytes
		int[] bitrateIndex = {9, 9, 14, 9};
		List<byte[]> sent = new ArrayList<byte[]>();
		for (int i = 0; i < bitrateIndex.length; i++)
		{
			// Frame size is 144 × bitrate / 44100 in integer division: 144·128000/44100 = 417, and
			// 144·320000/44100 = 1044.
			int size = 144 * (bitrateIndex[i] == 9 ? 128000 : 320000) / 44100;
			byte[] flv = new byte[1 + size];
			flv[0] = 0x2F;
			flv[1] = (byte)0xFF; flv[2] = (byte)0xFB; flv[3] = (byte)(bitrateIndex[i] << 4); flv[4] = 0x44;
			for (int j = 5; j < flv.length; j++) flv[j] = (byte)(i * 31 + j);
			AMFPacket pkt = new AMFPacket(8, 0, flv.length);
			System.arraycopy(flv, 0, pkt.getData(), 0, flv.length);
			// Timecodes step by 26 ms, about one 1152 sample frame at 44.1 kHz.
			packetizer.handleAMFPacket(new ByteArrayOutputStream(), null, track, pkt, i * 26);
			sent.add(flv);
		}

		// The received frames still start with the 0x2F FLV audio byte, so that byte is rebuilt on
		// the way back.
		assertEquals(sent.size(), received.size());
		for (int i = 0; i < sent.size(); i++)
			assertArrayEquals(sent.get(i), received.get(i));
	}
}
