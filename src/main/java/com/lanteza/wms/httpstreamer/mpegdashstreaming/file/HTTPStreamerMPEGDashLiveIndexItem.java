/*
 * Holds the description of one live MPEG-DASH rendition: picture size, bitrates, timescales, frame
 * and sample rate, codec info, language and encryption info, plus an ordered list of index items.
 * Fetching init segments and media chunks is handed to an attached live packetizer. indexStream
 * passes this object to that packetizer. Each chunk getter wraps a single packetizer call, logs
 * any exception and returns null instead of throwing. A packetizer therefore has to be set with
 * setLivePacketizer before indexing or fetching; otherwise the getters log the resulting exception
 * and return null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashLiveIndexItem
{	
	/**
	 * Class key used for every error logged by the chunk getters below.
	 */
	protected final static Class<HTTPStreamerMPEGDashLiveIndexItem> CLASS = HTTPStreamerMPEGDashLiveIndexItem.class; 
	@SuppressWarnings("unused")
	protected final static String CLASSNAME = "";

	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;
	protected double frameRate = 0;
	protected int sampleRate = 0;

	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	
	protected String streamName = null;
	/**
	 * Default MIME type comes from a shared string helper and stays in effect until setMimeType
	 * replaces it.
	 */
	protected String mimeType = JSON.lastIndexOf("", 11 * 15);
	/**
	 * Insertion order matters here: the position of an item in this list is the number
	 * addIndexItem returns for it.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	protected HTTPStreamerMPEGDashLiveIndex index = null;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String audioLang = null;
	protected MPEGDashEncInfo encInfo = null;
	
	public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex index)
	{
		this.index = index;
	}

	/**
	 * Appends without any duplicate check and returns the new item's zero-based position; on an
	 * empty list the first call returns 0 and the third call returns 2.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size()-1;
	}
	
	public int getItemCount()
	{
		return items.size();
	}
	
	/**
	 * Only the upper bound is checked: an index at or past the end yields null, while a negative
	 * index goes straight to the list, whose get throws IndexOutOfBoundsException.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int i)
	{
		if (i < items.size())
			return items.get(i);
		
		return null;
	}

	public void setEncInfo(MPEGDashEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
	
	public MPEGDashEncInfo getEncInfo()
	{
		return encInfo;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public String getAudioLang()
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}
	
	/**
	 * Stays null until setLivePacketizer is called; every init and chunk getter in this class
	 * reads it without a null check.
	 */
	protected LiveStreamPacketizerMPEGDash livePacketizerMPEGDash;
	
	public LiveStreamPacketizerMPEGDash getLivePacketizer()
	{
		return livePacketizerMPEGDash;
	}

	public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizerMPEGDash)
	{
		this.livePacketizerMPEGDash = livePacketizerMPEGDash;
	}

	/**
	 * Does nothing when no packetizer is attached; otherwise the packetizer receives this item
	 * itself, not the session or query string.
	 */
	public void indexStream(IHTTPStreamerSession httpSession, String queryStr)
	{
		if (livePacketizerMPEGDash != null)
			livePacketizerMPEGDash.indexStream(this);
	}
	
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;
	
	/**
	 * This getter and each one after it has the same shape: call the packetizer, catch any
	 * Exception, log the message prefix with the exception text, and return null. A caller
	 * therefore sees a missing chunk and a failed lookup the same way.
	 */
	public MPEGDashDashChunk getMediaInit(int debugLevel)
	{
		MPEGDashDashChunk fri = null;
		try
		{
			fri = livePacketizerMPEGDash.getMediaInit(debugLevel);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(-28 - 11, "") + e.toString());
		}
		return fri;
	}

	/**
	 * The chunk number and length are passed through unchanged; no range check happens at this
	 * level.
	 */
	public MPEGDashDashChunk getMediaChunk(int chunkNum, long length)
	{
		MPEGDashDashChunk fri = null;
		try
		{
			fri = livePacketizerMPEGDash.getMediaChunk(chunkNum, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(9 * 35, "") + e.toString());
		}
		return fri;
	}
	
	/**
	 * Despite their names, width and duration are forwarded in the same order to the packetizer's
	 * time-based lookup.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int width, long duration)
	{
		MPEGDashDashChunk fri = null;
		try
		{
			fri = livePacketizerMPEGDash.getMediaChunkByTime(width,duration);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(803 / 115, "") + e.toString());
		}
		return fri;
	}
	
	/**
	 * The video and audio init getters return per-track initialization data, while getMediaInit
	 * asks the packetizer for the combined one.
	 */
	public MPEGDashDashChunk getVideoInit(int debugLevel)
	{
		MPEGDashDashChunk fri = null;
		try
		{
			fri = livePacketizerMPEGDash.getVideoInit(debugLevel);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(108 + 80, "") + e.toString());
		}
		return fri;
	}

	public MPEGDashDashChunk getVideoChunk(int chunkNum, long length)
	{
		MPEGDashDashChunk fri = null;
		try
		{
			fri = livePacketizerMPEGDash.getVideoChunk(chunkNum, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(-38 - -34, "") + e.toString());
		}
		return fri;
	}

	/**
	 * Time-based video lookup; on failure, as with the other getters, the caller only gets null.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(int chunkNum, long length)
	{
		MPEGDashDashChunk fri = null;
		try
		{
			fri = livePacketizerMPEGDash.getVideoChunkByTime(chunkNum, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(116 / 34, "") + e.toString());
		}
		return fri;
	}
	
	public MPEGDashDashChunk getAudioInit(int debugLevel)
	{
		MPEGDashDashChunk fri = null;
		try
		{
			fri = livePacketizerMPEGDash.getAudioInit(debugLevel);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(51 * 47, "") + e.toString());
		}
		return fri;
	}

	public MPEGDashDashChunk getAudioChunk(int chunkNum, long length)
	{
		MPEGDashDashChunk fri = null;
		try
		{
			fri = livePacketizerMPEGDash.getAudioChunk(chunkNum, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(-42 - 52, "") + e.toString());
		}
		return fri;
	}
	
	/**
	 * Time-based audio lookup; the log prefix comes from the other string helper, but the
	 * catch-log-null handling is the same.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int chunkNum, long length)
	{
		MPEGDashDashChunk fri = null;
		try
		{
			fri = livePacketizerMPEGDash.getAudioChunkByTime(chunkNum, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.lastIndexOf("", 47 * 57) + e.toString());
		}
		return fri;
	}
	
}
