/*
 * Pushes 32 s of fake live AAC and H.264 through the HLS packetizer, then parses each closed chunk
 * as an MPEG-2 transport stream and reads the playlist lines. A second test expects
 * IllegalStateException when a chunk is encrypted with encryption info built with a null argument.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.LiveFeedFixture;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class LiveStreamPacketizerCupertinoTest
{
	@Test
	public void liveAacH264StreamBecomesMpegTsChunksAndPlaylist() throws Exception
	{
		IApplicationInstance appInstance = LiveFeedFixture.fake(IApplicationInstance.class,
				"getHTTPStreamerApplicationContext", new HTTPStreamerApplicationContextCupertinoStreamer());
		IMediaStream stream = LiveFeedFixture.liveStream(appInstance, "myStream");
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", "cupertinostreamingpacketizer", appInstance, new LiveStreamPacketizerItem("cupertinostreamingpacketizer", ""));
		packetizer.internalStartStream(stream);
		for (AMFPacket p : LiveFeedFixture.liveAV(32000, 2000)) // 10 s target, key frame every 2 s
			packetizer.internalHandlePacket(stream, p);

		// three closed chunks of 10 s, each starting on a key frame; the fourth is still open
		assertEquals(3, packetizer.getChunkCount());
		for (int id = packetizer.getFirstChunkId(); id <= packetizer.getLastChunkId(); id++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkById(id);
			assertEquals(10000, chunk.getDuration());
			// With key frames every 2 s, each 10 s chunk holds five of them, at 0, 2, 4, 6 and 8 s
			// into the chunk.
			assertEquals(5, chunk.getVideoKeyCount());
			byte[] ts = bytesOf(chunk);
			assertEquals(chunk.getSize(), ts.length);
			// Transport stream packets are 188 bytes each, so a chunk must be a whole number of
			// them.
			assertEquals(0, ts.length % 188);
			int pmtPid = -1;
			boolean video = false, audio = false;
			for (int off = 0; off < ts.length; off += 188)
			{
				assertEquals("sync byte at " + off, 0x47, ts[off] & 0xff);
				// The PID is 13 bits: the low five bits of byte 1 followed by all of byte 2.
				int pid = ((ts[off + 1] & 0x1f) << 8) | (ts[off + 2] & 0xff);
				// Bit 0x40 of byte 1 is the payload-unit-start flag, which is set where a new PES
				// packet or table section begins.
				boolean start = (ts[off + 1] & 0x40) != 0;
				if (off == 0)
				{
					assertEquals("chunk opens with the PAT", 0, pid);
					int sec = off + 5 + (ts[off + 4] & 0xff); // after pointer field
					assertEquals(0x00, ts[sec] & 0xff); // table id: PAT
					// Eight bytes of PAT section header and a two-byte program number come first,
					// so the first program's 13-bit PMT PID sits at sec + 10.
					pmtPid = ((ts[sec + 10] & 0x1f) << 8) | (ts[sec + 11] & 0xff);
				}
				else if (off == 188)
					assertEquals("PMT follows the PAT", pmtPid, pid);
				else if (start)
				{
					// When bit 0x20 of byte 3 flags an adaptation field, the payload starts after
					// that field's length byte plus the number of bytes it gives.
					int p = off + 4 + ((ts[off + 3] & 0x20) != 0 ? 1 + (ts[off + 4] & 0xff) : 0);
					assertArrayEquals(new byte[]{0, 0, 1}, Arrays.copyOfRange(ts, p, p + 3));
					// Stream id 0xE0 is the first MPEG video stream and 0xC0 the first audio
					// stream.
					video |= (ts[p + 3] & 0xff) == 0xe0;
					audio |= (ts[p + 3] & 0xff) == 0xc0;
				}
			}
			assertTrue("video and audio PES in chunk " + id, video && audio);
		}

		// playlist (its tag text is hidden): target duration, media sequence, then duration + URI per chunk
		List<String> lines = Arrays.asList(packetizer.getPlaylistStr().split("\n", -1));
		assertEquals(Arrays.asList("10", "1", "10.0", "1", "10.0", "2", "10.0", "3"), lines.subList(2, 10));
		assertFalse(packetizer.isEmptyPlaylist());
	}

	private static byte[] bytesOf(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock b : chunk.getBlockList())
			out.write(b.getBuffer(), b.getOffset(), b.getLen());
		return out.toByteArray();
	}

	@Test(expected = IllegalStateException.class)
	public void chunkWhoseKeyIsMissingIsNotLeftInTheClear()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(new byte[]{1, 2, 3}, 0, 3);
		LiveStreamPacketizerCupertinoUtils.encryptChunk2(chunk, new CupertinoEncInfo("k", null, "key.bin"));
	}
}
