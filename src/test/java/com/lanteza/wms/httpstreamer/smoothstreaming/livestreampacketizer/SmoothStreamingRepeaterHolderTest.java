/*
 * Round-trips SmoothStreamingRepeaterHolder objects through serialize and deserialize to check
 * that each kind of repeater event keeps its fields: media packets with their fragment bytes,
 * fragment headers with video and audio info, end times and text messages. A second test feeds cut
 * holder bytes and a hand-built version-1 video info record to check the fallbacks.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.PacketFragment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;

/**
 * Smooth Streaming live repeater: fragment events an origin sends an edge, as header + payload in one
 * packet. (The live packetizer itself can't be built here: SmoothStreamingPacketHandler's audio factor
 * is a hidden numeric literal that BigInteger rejects.)
 */
public class SmoothStreamingRepeaterHolderTest
{
	/**
	 * serialize returns the header and the payload as separate slices; the payload is null for
	 * some events, so it is appended only when present.
	 */
	private static SmoothStreamingRepeaterHolder sendAndReceive(SmoothStreamingRepeaterHolder holder)
	{
		SmoothStreamingRepeaterHolderSerialized s = holder.serialize();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		wire.write(s.header, s.hoffset, s.hlen);
		if (s.data != null)
			wire.write(s.data, s.doffset, s.dlen);
		byte[] b = wire.toByteArray();
		return SmoothStreamingRepeaterHolder.deserialize(b, 0, b.length);
	}

	private static SmoothStreamingRepeaterHolder holder(int repeaterType)
	{
		SmoothStreamingRepeaterHolder h = new SmoothStreamingRepeaterHolder();
		// Fixed type, sequence, fragment id and start time let every case compare the same values
		// after the round trip.
		h.setType(9);
		h.setRepeaterType(repeaterType);
		h.setSequence(7);
		h.setFragmentId(3);
		h.setStartTime(20000000L); // 2 s in 100 ns units
		return h;
	}

	@Test
	public void fragmentEventsCrossTheRepeaterIntact()
	{
		SmoothStreamingRepeaterHolder h = holder(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET);
		SmoothStreamingMediaPacket media = new SmoothStreamingMediaPacket();
		media.setTimecode(2040); media.setFrameType(1); media.setType(9);
		// Two fragments are added so the check below shows they come back joined in order as one
		// payload, 1 2 3 then 4 5.
		media.getFragmentList().addPacketFragment(new PacketFragment(new byte[]{1, 2, 3}));
		media.getFragmentList().addPacketFragment(new PacketFragment(new byte[]{4, 5}));
		h.setMediaPacket(media);
		SmoothStreamingRepeaterHolder r = sendAndReceive(h);
		assertEquals(9, r.getType());
		assertEquals(7, r.getSequence());
		assertEquals(3, r.getFragmentId());
		// The start time of 20000000 in 100 ns units comes back as a timecode of 2000, which is 2
		// s in milliseconds; the media packet keeps its own 2040.
		assertEquals(2000, r.getTimecode());
		assertEquals(2040, r.getMediaPacket().getTimecode());
		assertEquals(1, r.getMediaPacket().getFrameType());
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, r.getMediaPacket().getFragmentList().toByteArray());

		h = holder(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER);
		SmoothStreamingMediaInfoVideo video = new SmoothStreamingMediaInfoVideo();
		// Display width 480 differs from frame width 640 so the two fields can be told apart after
		// the round trip.
		video.setVideoWidth(640); video.setVideoHeight(360); video.setDisplayWidth(480); video.setDisplayHeight(360);
		video.setVideoFourCC("H264"); video.setVideoCodecPrivateData(new byte[]{0x67, 0x42});
		SmoothStreamingMediaInfoAudio audio = new SmoothStreamingMediaInfoAudio();
		audio.setAudioSamplingRate(44100); audio.setAudioChannels(2);
		h.setMediaInfoVideo(video); h.setMediaInfoAudio(audio);
		SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
		header.setHeaderData(new PacketFragment(new byte[]{9, 8, 7}));
		h.setFragmentHeader(header);
		r = sendAndReceive(h);
		assertEquals(480, r.getMediaInfoVideo().getDisplayWidth());
		assertEquals(640, r.getMediaInfoVideo().getVideoWidth());
		assertEquals("H264", r.getMediaInfoVideo().getVideoFourCC());
		assertArrayEquals(new byte[]{0x67, 0x42}, r.getMediaInfoVideo().getVideoCodecPrivateData());
		assertEquals(44100, r.getMediaInfoAudio().getAudioSamplingRate());
		assertEquals(2, r.getMediaInfoAudio().getAudioChannels());
		PacketFragment got = r.getFragmentHeader().getHeaderData();
		// The header data comes back as a PacketFragment that may be a slice of a larger buffer,
		// so only offset to offset plus length is compared.
		assertArrayEquals(new byte[]{9, 8, 7}, java.util.Arrays.copyOfRange(got.getBuffer(), got.getOffset(), got.getOffset() + got.getLen()));

		h = holder(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
		h.setEndTime(40000000L);
		assertEquals(40000000L, sendAndReceive(h).getEndTime());
		assertEquals("edge reset", sendAndReceive(SmoothStreamingRepeaterHolder.createRepeaterMessage("edge reset")).getRepeaterMessage());
	}

	@Test
	public void shortOrOldFormatInputIsHandled() throws Exception
	{
		byte[] b = holder(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT).serialize().header;
		// Dropping the last byte makes the packet short, and deserialize then returns a holder
		// whose repeater type stays 0 rather than throwing; three bytes are too few as well.
		assertEquals("a cut packet yields an empty holder", 0, SmoothStreamingRepeaterHolder.deserialize(b, 0, b.length - 1).getRepeaterType());
		assertEquals(0, SmoothStreamingRepeaterHolder.deserialize(b, 0, 3).getRepeaterType());
		assertEquals(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT, SmoothStreamingRepeaterHolder.deserialize(b, 0, b.length).getRepeaterType());

		// version-1 video info has no display size: the frame size stands in for it
		ByteArrayOutputStream v1 = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(v1);
		// Field order: version byte 1, an int, width 320, height 240, a long, the FourCC written
		// with writeUTF, then a short of 0, after which the codec private data reads back as null.
		dos.writeByte(1); dos.writeInt(500000); dos.writeInt(320); dos.writeInt(240); dos.writeLong(0); dos.writeUTF("H264"); dos.writeShort(0);
		SmoothStreamingMediaInfoVideo info = SmoothStreamingMediaInfoVideo.deserialize(v1.toByteArray(), 0, v1.size());
		assertEquals(320, info.getDisplayWidth());
		assertEquals(240, info.getDisplayHeight());
		assertNull(info.getVideoCodecPrivateData());
	}
}
