/*
 * Plays on-demand files for a stream: setName builds a playlist of PlaylistNode items and a
 * PlaylistPlayer over it, and every playback call is passed to that player. When there is no
 * player yet, those calls do nothing or return 0, false or 0.0. The player reference is read and
 * replaced under this object's monitor, while calls on it and the shutdown of a replaced player
 * run outside it. A buffer time set before a player exists is kept and applied when setName
 * creates one.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * Player of a stream that plays media files (video on demand): keeps the playlist
 * built from the play requests and hands the work to a PlaylistPlayer.
 */
public class MediaStreamFilePlay extends MediaStreamPlay
{
	private Playlist playlist = new Playlist();
	private PlaylistPlayer playlistPlayer = null;
	private boolean throttled = true;
	/**
	 * -1 means no buffer time has been set; setName passes only values of 0 or more to a new
	 * player.
	 */
	private int bufferTime = -1;

	public boolean isThrottled()
	{
		return throttled;
	}

	/**
	 * Callers keep the returned player in a local variable, so if close runs at the same time they
	 * may call a player that is already shut down.
	 */
	private final synchronized PlaylistPlayer getPlaylistPlayer()
	{
		return playlistPlayer;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] byteCnt)
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player == null)
			return 0;
		return player.play(parent, out, audioObj, videoObj, dataObj, byteCnt);
	}

	public boolean play()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		return player == null ? false : player.play();
	}

	public void startPlay()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.startPlay();
	}

	public void switchPlay()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.switchPlay();
	}

	public void interruptPlay()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.interruptPlay();
	}

	/**
	 * Player and playlist are swapped out together under the lock, and the old player is shut down
	 * outside it; until setName runs again, every playback call finds no player.
	 */
	public void close()
	{
		PlaylistPlayer player = null;
		synchronized(this)
		{
			player = playlistPlayer;
			playlistPlayer = null;
			playlist = new Playlist();
		}
		if (player != null)
			player.shutdown();
	}

	/**
	 * With clearName the whole player is discarded through close; without it the existing player
	 * and its playlist are kept and only the player's reset(true) is called.
	 */
	public void reset(boolean clearName)
	{
		if (clearName)
		{
			close();
			return;
		}

		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.reset(true);
	}

	public void resetNoLookup()
	{
		reset(false);
	}

	public void seek(int timecode)
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.seek(timecode);
	}

	public void pause(int p, long timecode)
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.pause(p, timecode);
	}

	public void pauseRaw(int p, long timecode)
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.pauseRaw(p, timecode);
	}

	public void shutdown()
	{
		close();
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	/**
	 * Adds a play request: a reset request (playTransition > 0) starts a new playlist,
	 * otherwise the item is appended to the current one.
	 */
	public void setName(String name, String streamFolder, String extension, String queryStr, double playStart, double playLen, int playTransition)
	{
		PlaylistNode node = new PlaylistNode(name, extension, queryStr, playStart, playLen, playTransition);

		PlaylistPlayer oldPlayer = null;
		synchronized(this)
		{
			// A new player is made for a reset request or when none exists, so the first request
			// always starts a playlist even with playTransition 0; after that, playTransition 0
			// appends to the current playlist.
			if (playTransition > 0 || playlistPlayer == null)
			{
				oldPlayer = playlistPlayer;
				playlist = new Playlist();
				playlist.add(node);
				playlistPlayer = new PlaylistPlayer(playlist, parent);
				if (bufferTime >= 0)
					playlistPlayer.setBufferTime(bufferTime);
			}
			else
				playlist.add(node);
		}

		// The replaced player is shut down after the lock is released, and the new one is already
		// in place.
		if (oldPlayer != null)
			oldPlayer.shutdown();
	}

	public void switchName(String name, String streamFolder, String extension, String queryStr, double playStart, double playLen, int playTransition)
	{
		PlaylistPlayer player = getPlaylistPlayer();
		// With no player yet, a switch becomes a fresh play with transition 1, which takes the
		// reset branch of setName.
		if (player == null)
			setName(name, streamFolder, extension, queryStr, playStart, playLen, 1);
		else
			player.switchName(name, streamFolder, extension, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Stops playback if the named item is part of the current playlist.
	 */
	public void stopName(String name, String streamFolder, String extension, String queryStr, double playStart, double playLen, int playTransition)
	{
		boolean found = false;
		synchronized(this)
		{
			for(int i = 0; i < playlist.size(); i++)
			{
				PlaylistNode node = playlist.get(i);
				// Only the name is compared; extension, query and range are ignored, and a match
				// closes the whole playlist, not just that item.
				if (node != null && name != null && name.equals(node.getName()))
				{
					found = true;
					break;
				}
			}
		}
		if (found)
			close();
	}

	public double length()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		return player == null ? 0.0 : player.length();
	}

	public long size()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		return player == null ? 0 : player.size();
	}

	public void updateLoggingValues()
	{
		PlaylistPlayer player = getPlaylistPlayer();
		if (player != null)
			player.updateLoggingValues();
	}
}
