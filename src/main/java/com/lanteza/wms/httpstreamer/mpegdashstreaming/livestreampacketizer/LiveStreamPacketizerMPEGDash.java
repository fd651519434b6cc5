/*
 * Packetizes one live stream for MPEG-DASH by passing packet, start and reset events to an
 * MPEGDashWriterHandler, and answers chunk, init-segment, MIME type, bitrate and codec queries
 * from that handler. init reads the settings and encryption info once. internalStartStream or
 * internalResetStream must run before any query returns real data: until initWriter builds a
 * handler, every getter returns null, 0 or -1. Each start or reset builds a new handler, so the
 * chunks of the previous handler can no longer be reached through this packetizer. The lock
 * returned by getLock guards the stream index, the stream reference and the codec fields.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;
	
	protected static final Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
	protected static final String CLASSNAME = "";
	
	protected com.lanteza.wms.application.WMSProperties props;
	protected com.lanteza.wms.application.WMSProperties appProps;
	/**
	 * Stays null until the first start or reset, and every delegating method checks for that
	 * before using it.
	 */
	private MPEGDashWriterHandler writerHandler = null;
	private Object lock = new Object();
	/**
	 * Holds -1 until initWriter records the stream's position in its MediaStreamMap.
	 */
	private long streamIndex = -1;
	private IMediaStream mediaStream = null;
	private int audioCodec = -1;
	private int videoCodec = -1;
	/**
	 * Defaults to false, and init may replace the value from properties.
	 */
	private boolean randomizeMediaName = false;
	private MPEGDashEncInfo encInfo = null;

	@Override
	public void init(String contextStr, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		super.init(contextStr, streamName, appInstance, liveStreamPacketizerItem);
		
		props = this.getProperties();
		appProps = appInstance.getProperties();
		
		// The four lookups run in order and each uses the previous result as its default, so the
		// last lookup that finds its property wins: for each name the application setting
		// overrides the packetizer's, and the second name overrides the first.
		randomizeMediaName = props.getPropertyBoolean(JSON.lastIndexOf("", 78 + 66), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(JSON.lastIndexOf("", 13 * 55), randomizeMediaName);

		randomizeMediaName = props.getPropertyBoolean(Base64.subSequence(-5 - -15, ""), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(Base64.subSequence(978 / 203, ""), randomizeMediaName);
		
		// Encryption info may be absent. It then stays null and is passed as null to every writer
		// that initWriter creates.
		encInfo = MPEGDashUtils.getEncInfo(appInstance, contextStr);
		if (encInfo != null)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 700 / 137) + this.getContextStr() + JSON.lastIndexOf("", 1255 / 238) + super.streamName + JSON.lastIndexOf("", 220 / 41) + encInfo.getEncryptionKey().substring(28) + JSON.lastIndexOf("", -52 - -27) + encInfo.getURL());
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Activity time is recorded before the handler check, so packets that arrive before a
		// writer exists still count as activity.
		this.touch(System.currentTimeMillis());
		if (writerHandler != null)
			writerHandler.handlePacket(stream, packet);
	}

	public void internalStartStream(IMediaStream stream)
	{
		// A new writer is built on every start, and this writer is the one told that the stream
		// started.
		initWriter(stream);
		if (writerHandler != null)
			writerHandler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream) 
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(20 + 51, "") + stream.getContextStr() + "");
		// A reset rebuilds the writer in the same way but does not call startStream on it.
		initWriter(stream);
	}
	
	private final void initWriter(IMediaStream stream)
	{
		// The handler is replaced outside the lock, while the index and stream below are updated
		// under it.
		writerHandler = new MPEGDashWriterHandler();
		writerHandler.init(this, encInfo);
		MediaStreamMap streamMap = stream.getStreams();
		streamMap.getAppInstance();
		synchronized(lock)
		{
			// Index and stream are set together inside the lock, so code holding the lock sees
			// them as a matching pair.
			streamIndex = streamMap.streamToIndex(stream);
			mediaStream = stream; 
		}
	}
	
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem)
	{
		if (writerHandler != null)
			writerHandler.indexStream(indexItem, 0);
	}
	
	public void setAudioCodec(int audioCodec)
	{
		// The codec values are written under the same lock as the stream fields.
		synchronized(lock)
		{
			this.audioCodec = audioCodec;
		}
	}
	
	public void setVideoCodec(int videoCodec)
	{							   
		synchronized(lock)
		{
			this.videoCodec = videoCodec;
		}
	}
	
	/**
	 * This and the following getters only forward to the current handler. With no handler they
	 * return null, or 0 for bitrates.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int traceLevel, long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getAudioChunkByTime(traceLevel, timecode);
		return null;
	}
	
	public MPEGDashDashChunk getVideoChunkByTime(int traceLevel, long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getVideoChunkByTime(traceLevel, timecode);
		return null;
	}

	public MPEGDashDashChunk getMediaChunkByTime(int traceLevel, long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getMediaChunkByTime(traceLevel, timecode);
		return null;
	}

	public MPEGDashDashChunk getAudioChunk(int traceLevel, long chunkID)
	{
		if (writerHandler != null)
			return writerHandler.getAudioChunk(traceLevel, chunkID);
		return null;
	}

	public MPEGDashDashChunk getVideoChunk(int traceLevel, long chunkID)
	{
		if (writerHandler != null)
			return writerHandler.getVideoChunk(traceLevel, chunkID);
		return null;
	}

	public MPEGDashDashChunk getMediaChunk(int traceLevel, long chunkID)
	{
		if (writerHandler != null)
			return writerHandler.getMediaChunk(traceLevel, chunkID);
		return null;
	}
	
	public MPEGDashDashChunk getAudioInit(int traceLevel)
	{
		if (writerHandler != null)
			return writerHandler.getAudioInit(traceLevel);
		return null;
	}

	public MPEGDashDashChunk getVideoInit(int traceLevel)
	{
		if (writerHandler != null)
			return writerHandler.getVideoInit(traceLevel);
		return null;
	}

	public MPEGDashDashChunk getMediaInit(int traceLevel)
	{
		if (writerHandler != null)
			return writerHandler.getMediaInit(traceLevel);
		return null;
	}

	public String getVideoMimeType(int traceLevel)
	{
		if (writerHandler != null)
			return writerHandler.getVideoMimeType(traceLevel);
		return null;
	}

	public String getAudioMimeType(int traceLevel)
	{
		if (writerHandler != null)
			return writerHandler.getAudioMimeType(traceLevel);
		return null;
	}

	public String getMediaMimeType(int traceLevel)
	{
		if (writerHandler != null)
			return writerHandler.getMediaMimeType(traceLevel);
		return null;
	}
	
	public long getBitrateAudio()
	{
		if (writerHandler != null)
			return writerHandler.getBitrateAudio();
		return 0;
	}

	public long getBitrateVideo()
	{
		if (writerHandler != null)
			return writerHandler.getBitrateVideo();
		return 0;
	}

	public long getBitrate()
	{
		if (writerHandler != null)
			return writerHandler.getBitrate();
		return 0;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoVideo();
		return null;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoAudio();
		return null;
	}

	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}

	public void setRandomizeMediaName(boolean randomizeMediaName)
	{
		this.randomizeMediaName = randomizeMediaName;
	}

	/**
	 * Unconditionally reports the playlist as ready, whatever the handler state.
	 */
	public boolean isPlaylistReady()
	{
		return true;
	}

	public int getChunkDurationTarget()
	{
		// Returns -1 when no writer has been built yet; otherwise it returns the writer's target,
		// read while holding the lock.
		int videoDuration = -1;		
		synchronized(lock)
		{
			if (writerHandler != null)
				videoDuration = writerHandler.getChunkDurationTarget();
		}
		return videoDuration;
	}
}
