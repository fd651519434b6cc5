/*
 * Builds a repeater player on a fake stream whose stream map always returns one prepared
 * packetizer. It plays into an in-memory stream and checks that the returned count equals the
 * bytes actually written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.LiveFeedFixture;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/** HDS live repeater origin side: items sent to an edge over its RTMP connection. */
public class SanJoseStreamerLiveRepeaterPlayerTest
{
	@Test
	public void playReportsTheBytesItWrote()
	{
		IApplicationInstance appInstance = LiveFeedFixture.fake(IApplicationInstance.class);
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		packetizer.setLiveStreamPacketizerId(1);
		// Whatever stream or packetizer name is asked for, the player gets the packetizer made
		// above.
		MediaStreamMap streams = new MediaStreamMap(appInstance) {
			public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create) { return packetizer; }
		};
		// Each method name is paired with the value the fake returns for it, and the client wraps
		// a fake vhost.
		IMediaStream stream = LiveFeedFixture.fake(IMediaStream.class, "getName", "s", "getStreams", streams, "getClient", new Client(LiveFeedFixture.fake(IVHost.class), 1));
		SanJoseStreamerLiveRepeaterPlayer player = new SanJoseStreamerLiveRepeaterPlayer();
		player.init(stream, streams);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = player.play(out, new AMFObj(3, 0), null, null, new long[1]); // sends the packetizer reset message

		assertTrue(out.size() > 0);
		// Together the two checks rule out an empty write and a count that disagrees with the
		// output.
		assertEquals(out.size(), written);
	}
}
