package com.lanteza.wms.stream.file;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.ClientlessAppFixture;
import com.lanteza.wms.stream.IMediaStream;

/**
 * A file stream's playlist: items played one after the other, each with its own start/length.
 * Item ranges are given resolved (start/stop timecodes set), as the player stores them once a
 * reader has resolved them; no media reader is registered, so nothing is opened.
 */
public class PlaylistPlayerTest
{
	private final List<String> pauseNotices = new ArrayList<String>();

	private IMediaStream stream()
	{
		final ClientlessAppFixture app = new ClientlessAppFixture("unused", null);
		final WMSProperties props = new WMSProperties();
		return (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getProperties": return props;
				case "getStreams": return app.streams;
				case "sendPauseNotify": pauseNotices.add(a[1] + "@" + a[0]); return 0;
			}
			Class<?> t = m.getReturnType();
			return t == int.class ? 0 : t == long.class ? 0L : t == boolean.class ? false : t == double.class ? 0d : null;
		});
	}

	private static PlaylistNode node(String name, double start, double len, long startTC, long stopTC)
	{
		PlaylistNode n = new PlaylistNode(name, "mp4", null, start, len, 1);
		n.setStartTC(startTC);
		n.setStopTC(stopTC);
		return n;
	}

	@Test
	public void itemsFollowEachOtherOnOneTimelineAndSeekLandsInTheRightItem()
	{
		Playlist playlist = new Playlist();
		playlist.add(node("intro", 0, -1, 0, 10000));        // whole 10 s file
		playlist.add(node("clip", 5000, 4000, 5000, 9000));  // 4 s from 5 s into the file
		playlist.add(node("outro", 0, -1, 0, 6000));
		PlaylistPlayer player = new PlaylistPlayer(playlist, stream());
		assertTrue(player.play());

		// offset added to an item's own timecodes to place it on the stream timeline
		assertEquals(0, player.getNodeOffset(playlist, 0));
		assertEquals(10000 - 5000, player.getNodeOffset(playlist, 1));
		assertEquals(14000, player.getNodeOffset(playlist, 2));

		player.seek(12000);
		player.pause(1, 12000);
		player.seek(10000);                                   // an item's end still belongs to it
		player.pause(1, 10000);
		player.seek(99000);                                   // past the end: last item
		player.pause(1, 99000);
		player.seek(14001);
		player.pause(1, 14001);
		assertEquals(List.of("clip@12000", "intro@10000", "outro@99000", "outro@14001"), pauseNotices);
	}

	@Test
	public void emptyPlaylistDoesNotPlay()
	{
		PlaylistPlayer player = new PlaylistPlayer(new Playlist(), stream());
		assertFalse(player.play());
		player.seek(1000);
		assertEquals(0.0, player.length(), 0.0);
	}
}
