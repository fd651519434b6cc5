package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.LiveFeedFixture;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.ClientlessAppFixture;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;

/**
 * A published stream's LiveReceiver starts the stream's live packetizers, which the default
 * packetizer control lets run. The licence check refuses here (LiveReceiverLicenceTest), so the
 * test begins behind it, where the receiver hands its packets on (newPacket).
 * The stream's packetizer list is split on a hidden string (""), so the packetizer is named "p".
 */
public class LiveReceiverPacketizerTest
{
	@Test(timeout = 20000)
	public void packetsOfAPublishedStreamStartItsLivePacketizer() throws Exception
	{
		ClientlessAppFixture app = new ClientlessAppFixture(MediaStreamLiveRecord.class.getName(), MediaStreamLivePlay.class.getName());
		Server.getInstance().getClientIdGenerator().init(app.properties); // as the server start does
		app.httpStreamerContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		app.vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("p",
				new LiveStreamPacketizerItem("p", LiveStreamPacketizerCupertino.class.getName()));
		Publisher publisher = Publisher.createInstance(app.appInstance);
		publisher.publish("live1");
		MediaStreamLiveRecord stream = (MediaStreamLiveRecord)publisher.getStream();
		stream.setLiveStreamPacketizerList("p");
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);

		for (AMFPacket p : LiveFeedFixture.liveAV(32000, 2000))
			stream.liveReceiver.newPacket(p);

		LiveStreamPacketizerCupertino packetizer = null;
		while (packetizer == null || packetizer.getChunkCount() < 3)
		{
			Thread.sleep(20);
			packetizer = (LiveStreamPacketizerCupertino)app.streams.getLiveStreamPacketizer("live1", "p", false);
		}
		assertEquals(10000, packetizer.getChunkById(packetizer.getFirstChunkId()).getDuration());
	}
}
