package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.stream.ClientlessAppFixture;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;

/**
 * A viewer's stream of type "media caster": its player plays the stream the media caster
 * publishes, found in the stream map under the caster's id (name|packetizer|repeater).
 */
public class MediaStreamMediaCasterPlayTest
{
	public static class PlainStream extends MediaStream
	{
		public void publish() { }
		public void trim() { }
	}

	@Test
	public void playerPlaysOnlyOnceTheCasterStreamForItsIdIsPublished()
	{
		ClientlessAppFixture app = new ClientlessAppFixture(PlainStream.class.getName(), MediaStreamMediaCasterPlay.class.getName());
		app.vhost.getStreamTypes().getStreamDefs().put("caster", new StreamItem("caster", PlainStream.class.getName(), null));
		IMediaStream viewer = app.streams.getStreamClientless(1, "");
		MediaStreamMediaCasterPlay player = (MediaStreamMediaCasterPlay)viewer.getPlayer();
		viewer.setPlay(true);                  // a viewer: its name is not published in the map
		viewer.setName("cam1");
		viewer.setOpen(true);

		assertFalse(player.play());             // no caster stream yet

		Publisher caster = Publisher.createInstance(app.appInstance);
		caster.setStreamType("caster");
		caster.publish("cam1");
		assertTrue(player.play());

		// a viewer asking for the packetized variant needs the caster stream of that id
		viewer.setLiveStreamPacketizer("cupertinostreamingpacketizer");
		assertFalse(player.play());
		Publisher packetized = Publisher.createInstance(app.appInstance);
		packetized.setStreamType("caster");
		packetized.publish(MediaCasterItem.getIdString("cam1", "cupertinostreamingpacketizer", null));
		assertTrue(player.play());

		// a closed viewer stream does not play
		viewer.setOpen(false);
		assertFalse(player.play());

		caster.unpublish();
		packetized.unpublish();
		viewer.setOpen(true);
		assertFalse(player.play());
	}
}
