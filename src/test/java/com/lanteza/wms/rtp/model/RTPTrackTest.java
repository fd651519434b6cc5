/*
 * Builds a track on an RTP stream whose media stream is a proxy returning 10 for the audio codec
 * id and 7 for the video one, so the assertion shows which getter the track reads.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.lanteza.wms.stream.IMediaStream;

/** An RTP track reads codec ids from the stream it publishes to. */
public class RTPTrackTest
{
	@Test
	public void audioCodecIdIsTheStreamsAudioCodecId()
	{
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (proxy, m, args) -> {
			if (m.getName().equals("getPublishAudioCodecId"))
				return 10;
			if (m.getName().equals("getPublishVideoCodecId"))
				return 7;
			// Methods returning boolean get false because null cannot be unboxed; every other call
			// gets null.
			return m.getReturnType() == boolean.class ? false : null;
		});
		RTPStream rtpStream = new RTPStream(null, "av") {
			@Override public IMediaStream getStream() { return stream; }
		};
		RTPTrack track = new RTPTrack("audio");
		rtpStream.addTrack(track);

		assertEquals(10, track.getAudioCodecId());
	}
}
