package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import com.lanteza.wms.stream.ClientlessAppFixture;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.publish.Publisher;

/**
 * Live packets enter a stream through its LiveReceiver, which first takes a stream licence from
 * the stream map. Without a licensed server no licence is valid, so the receiver must refuse:
 * nothing reaches the stream's play packets that LivePlayers read.
 * (The refusal's log text is a hidden string decoded with RTMPRequestAdapter.fN, which fails on ""
 * at run time; that RuntimeException is tolerated here, what counts is that no packet gets through.)
 */
public class LiveReceiverLicenceTest
{
	private static void offer(Runnable r)
	{
		try { r.run(); } catch (RuntimeException hiddenStringDecode) { }
	}

	@Test(timeout = 20000)
	public void withoutALicenceNoLivePacketReachesThePlayers()
	{
		ClientlessAppFixture app = new ClientlessAppFixture(MediaStreamLiveRecord.class.getName(), MediaStreamLivePlay.class.getName());
		app.vhost.getMediaWriters().getMediaWriterDefs().put("",
				new MediaWriterItem("", "com.lanteza.wms.mediawriter.flv.MediaWriterFLV"));
		final Publisher publisher = Publisher.createInstance(app.appInstance);
		publisher.publish("live1");
		IMediaStream stream = publisher.getStream();
		assertTrue(stream instanceof MediaStreamLiveRecord);
		assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);

		offer(() -> publisher.addVideoData(new byte[] {0x17, 0, 0, 0, 0, 1, 0x64, 0, 0x1f}, 0));
		offer(() -> publisher.addAudioData(new byte[] {(byte)0xaf, 0, 0x12, 0x10}, 0));
		for (int tc = 20; tc <= 200; tc += 20)
		{
			final long t = tc;
			offer(() -> publisher.addVideoData(new byte[] {0x27, 1, 0, 0, 0, 0x41, (byte)0x9a}, t));
			offer(() -> publisher.addAudioData(new byte[] {(byte)0xaf, 1, 0x21, 0x1b}, t));
		}

		List<?> playPackets = stream.getPlayPackets();
		assertTrue(playPackets == null || playPackets.isEmpty());
		assertNull(stream.getLastPacket());
		assertNull(stream.getLastKeyFrame());
		assertEquals(0, ((MediaStreamLiveRecord)stream).getPacketCount());
		offer(publisher::unpublish);
	}
}
