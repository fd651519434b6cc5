/*
 * Contract for an MPEG-DASH index over a stream. init receives the application context, session,
 * play alias, extension, stream name, play start and duration, a timed text request and a
 * transcode string; open and close bracket use, and indexFile indexes a stream for a session. The
 * index also reports stream names and bitrates (as numbers or strings), builds a manifest for a
 * profile and representation type, and returns a chunk for a chunk id.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerMPEGDashIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String playAlias, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public void open();
	public void close();
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String streamName);
	public String getStreamName();
	public List<String> getStreamNames();
	public List<Long> getBitratesLongs();
	public List<String> getBitratesStrings();
	public MPEGDashProfileManifest getManifest(int profile, int representationType);
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId);
	public IHTTPStreamerSession getHttpStreamerSession();
}
