/*
 * Contract for an HDS index over a stream. init supplies the application context, session, media
 * root, stream name and extension, play range, timed text request and transcode group, and
 * indexFile, open and close manage its life. The other methods expose stream names and bitrates,
 * the playlist text, bootstrap data per bitrate string, and chunks looked up by media ID and chunk
 * ID.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String mediaRoot, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	void indexFile(IHTTPStreamerSession httpStreamerSession);
	void open();
	void close();
	boolean isReloadMediaList();

	IHTTPStreamerSession getHttpStreamerSession();
	IHTTPStreamerApplicationContext getApplicationContext();

	List<String> getStreamNamesRaw();
	List<String> getStreamNames();
	List<Long> getBitrates();
	String bitrateStrToStreamName(String bitrateStr);

	String getPlaylistStr();
	byte[] getABSTData(String bitrateStr);
	LiveStreamPacketizerSanJoseChunk getChunk(int mediaID, long chunkID);
}
