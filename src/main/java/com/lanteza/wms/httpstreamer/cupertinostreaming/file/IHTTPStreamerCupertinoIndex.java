/*
 * Declares the index that segmented HTTP playback of a stored file is built from and served
 * through. A media reader fills it through its setters and addIndexItem, after which items are
 * counted and fetched by position, and chunks are asked for by an index string or filled from one
 * item. The rest gives access to playlist and subtitle text, encryption details, codec and ID3
 * data, caption settings and a play window.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex 
{
	String getPlaylistStr(boolean isEnclosingFolder);
	void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamNameRaw, String titleStr, long startSec, long stopSec, TimedTextRequest captionRequest, String vodTranscodeNGRP);
	/**
	 * The MP3 reader's indexFile calls setStreamMode, setAudioCodec, setAudioBitrate and
	 * setDuration, then addIndexItem once per chunk, all on this interface.
	 */
	void indexFile(IHTTPStreamerSession httpStreamerSession);
	void close();
	void open();
	int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);
	int getIndexCount();
	IHTTPStreamerCupertinoIndexItem getIndexItem(int index);
	
	String getTitleStr();
	void setTitleStr(String titleStr);
	
	boolean isDoEncryption();

	String getEncURL();

	CupertinoEncInfo getEncInfo();

	LiveStreamPacketizerCupertinoChunk getChunk(String chunkIndexStr,boolean allowCaching,long timeOffset,boolean isEnclosingFolder);

	void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem,LiveStreamPacketizerCupertinoChunk chunk,boolean allowCaching,long timeOffset,boolean isEnclosingFolder);
	
	IHTTPStreamerApplicationContext getApplicationContext();
	/**
	 * When this returns non-null, the MP3 reader stores a file info for the stream name, holding
	 * the file length and the duration in seconds.
	 */
	IHTTPStreamerSession getHttpStreamerSession();

	String getStreamName();
	List<String> getStreamNames();
	List<Long> getStreamBitrates();
	List<String> getStreamNamesRaw();

	/**
	 * The MP3 reader sets 2, or 1 when all streams are to be packetized as TS, and writes the same
	 * value onto every chunk it fills.
	 */
	int getStreamMode();
	void setStreamMode(int streamMode);

	/**
	 * The MP3 reader stores bits per second here, worked out from stream size and duration, and
	 * only when both are above zero.
	 */
	int getAudioBitrate();
	void setAudioBitrate(int audioBitrate);

	int getVideoBitrate();
	void setVideoBitrate(int videoBitrate);

	int getAudioCodec();
	void setAudioCodec(int audioCodec);

	int getID3Bitrate(boolean avOnly);

	/**
	 * The MP3 reader puts one attached picture into the header frames if this is non-null and the
	 * picture is under 256 KiB.
	 */
	ID3Frames getID3FramesHeader();
	ID3Frames getID3FramesFooter();

	ID3Frames getID3FramesHeaderAudio();
	ID3Frames getID3FramesFooterAudio();

	MediaCodecInfoVideo getCodecInfoVideo();
	MediaCodecInfoAudio getCodecInfoAudio();
	String getCodecsStr(int changeNum);
	String getCodecsAudioStr(int changeNum);
	String getResolutionStr();

	/**
	 * The MP3 reader sets seconds: its millisecond duration divided by 1000.
	 */
	double getDuration();
	void setDuration(double duration);
	
	WMSProperties getProperties();
	
	/**
	 * Both values are in milliseconds for the MP3 reader; a start of zero or less means the file
	 * start, and a duration of zero or less means to the file end.
	 */
	long getPlayStart();
	void setPlayStart(long start);
	long getPlayDuration();
	void setPlayDuration(long duration);
	
	public String getStreamNameByBitrate(long bitrate);

	public String getVODTranscodeNGRP();
	void setVODTranscodeNGRP(String vodTranscodeNGRP);

	String getSubtitlelistStr(String streamName);
	String getSubtitleChunk(String chunkIndexStr, String streamName,boolean allowCaching);
	TimedTextRequest getCaptionRequest();
	void setCaptionRequest(TimedTextRequest captionRequest);
	
	void setWebVTTCaptionProvider(ITimedTextProviderWebVTT provider);
	ITimedTextProviderWebVTT getWebVTTCaptionProvider();
	
	boolean isUseWebVTTForCaption();
	void setUseWebVTTForCaption(boolean useWebVTTForCaption);
	
	public boolean isReloadMediaList();
}
