/*
 * Contract for a Smooth Streaming index. init supplies the session, context, stream, play range
 * and transcode group, and indexFile, open and close manage its life. It exposes stream names, the
 * playlist text, and fragment bytes looked up by track type, track index and timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, String vodTranscodeNGRP);
	public void indexFile();
	public void open();
	public void close();
	public boolean isReloadMediaList();
	public List<String> getStreamNames();
	public String getPlaylistStr();
	public PacketFragmentList getFragment(int trackType, int trackIndex, long getTimecode, boolean isAudio);
}
