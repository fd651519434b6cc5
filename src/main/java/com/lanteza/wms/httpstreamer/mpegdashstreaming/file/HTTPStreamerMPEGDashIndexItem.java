/*
 * Holds the metadata of one MPEG-DASH stream rendition together with its list of segment index
 * items, and serves the init and media chunks for that rendition. open() resolves the stream name,
 * gets a media reader from the factory and keeps it only if it implements IMediaReaderMPEGDash.
 * indexFile() then lets that reader index this item and copies the encryption info onto every
 * child item. The chunk getters map a 1-based chunk id or a timecode to a child item and ask the
 * reader to fill a new chunk. They return null when no reader is open. All access to mediaReader
 * goes through mediaReaderLock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncryptorFactory;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{
	protected static final Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
	protected static final String CLASSNAME = "";

	/**
	 * Descriptive fields are filled by callers through the setters; the width, height and duration
	 * fields start at -1 and the rate fields at 0 until they are set.
	 */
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
	protected String mimeType = Base64.subSequence(21*33, "");
	

	/**
	 * Segment index items in the order addIndexItem received them; chunk id N maps to position
	 * N-1.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	protected HTTPStreamerMPEGDashIndex index = null;

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String vodTranscodeNGRP = null;
	
	protected String audioLang = null;
	protected MPEGDashEncInfo encInfo = null;
	
	/**
	 * Set only by open() and cleared by close(); every read and write is done while holding
	 * mediaReaderLock, and the chunk getters return null while it is null.
	 */
	protected IMediaReaderMPEGDash mediaReader = null;
	protected Object mediaReaderLock = new Object(); 
	
	/**
	 * Builds a new encryptor on every chunk request from the item's own enc info; it returns null
	 * when the item has none, and fillChunk then gets a null encryptor.
	 */
	private final IMPEGDashEncryptor getEncryptor(IHTTPStreamerMPEGDashIndexItem item)
	{
		IMPEGDashEncryptor encryptor=null;
		MPEGDashEncInfo encInfo = item.getEncInfo();
		if (encInfo !=null)
			encryptor=MPEGDashEncryptorFactory.createEncryptor(encInfo);
		
		return encryptor;
	}

	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return index;
	}

	/**
	 * The returned position is the size before the add, so the first item gets 0, the second 1,
	 * and so on.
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
	 * Returns null when the position is at or past the end of the list rather than throwing.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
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

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Span from the first item's start timecode to the last item's stop timecode, e.g. first start
	 * 2000 and last stop 62000 give 60000; with no items it falls back to the stored duration.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerMPEGDashIndexItem itemStart = items.get(0);
			IHTTPStreamerMPEGDashIndexItem itemStop = items.get(items.size()-1);
			
			return itemStop.getStopTimecode() - itemStart.getStartTimecode();
		}
		
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setEncInfo(MPEGDashEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public MPEGDashEncInfo getEncInfo()
	{
		return encInfo;
	}

	/**
	 * The reader indexes into this item only if open() has already set one; otherwise the items
	 * list is left as it is.
	 */
	public void indexFile(IHTTPStreamerSession httpSession, String mediaset)
	{
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
			{
				mediaReader.indexFile(this);
			}
		}

		String fullpath = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + mediaset;
		// encInfo is replaced even when the lookup returns null, but children are only updated on
		// a non-null result.
		encInfo = MPEGDashUtils.getEncInfo(index.appInstance, mediaset);
		if (encInfo != null)
		{
			// A log line is written only when both the encryption key and the URL are set.
			if (encInfo.getEncryptionKey() != null && encInfo.getURL() != null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(Base64.subSequence(-28+37, "")+fullpath+Base64.subSequence(881/127, "")+mediaset+JSON.lastIndexOf("", 91+2)+encInfo.getEncryptionKey().substring(28)+Base64.subSequence(70+30, "")+encInfo.getURL());
			}

			// Each child gets the same enc info object, so getEncryptor builds its encryptor from
			// it for every later chunk.
			for (int i = 0; i < items.size(); i++)
			{
				IHTTPStreamerMPEGDashIndexItem item = items.get(i);
				item.setEncInfo(encInfo);
			}
		}
	}

	/**
	 * A failure while closing the reader is logged and not rethrown.
	 */
	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.lastIndexOf("", 364/76) + e.toString());
		}
	}

	/**
	 * Any existing reader is closed first; close() takes the same lock again, which Java monitors
	 * allow because they are reentrant.
	 */
	public void open()
	{
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();

			String streamNameQS = Base64.subSequence(9+5, "");

			// Works on a local copy, so resolving a play alias never changes the stored stream
			// name.
			String streamName = this.streamName;
			if(resolvePlayAlias)
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			
			if (streamName != null)
			{
				// The decoded name yields the media set at position 0 and the media type at
				// position 1.
				String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, streamNameQS);
				String mediaset = streamNameArr[0];
				String mediatype = streamNameArr[1];
				boolean hasMarker = mediaset.indexOf(Base64.subSequence(80+51, "")) >= 0;
				int pos1 = mediaset.indexOf("");
				// The media set is cut at the separator only when the marker is absent and the
				// separator is found.
				if (!hasMarker && pos1 >= 0)
				{
					mediaset = mediaset.substring(0, pos1);
				}
				// The reader type key is the media type plus a fixed suffix, looked up among the
				// virtual host's media readers.
				String mediaTypeReader = mediatype + JSON.lastIndexOf("", 5*11);
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), mediaTypeReader);

				if (mediaReader != null)
				{
					String storageDir = appInstance.getStreamStoragePath();
					// init must run before open, and both run before the type check; if either
					// throws, the catch logs it and the field stays null.
					mediaReader.init(appInstance, index.getStream(), mediaTypeReader, storageDir, mediaset);
					mediaReader.open(storageDir, mediaset);

					// Only a reader of this type is kept; any other reader is closed at once and
					// an error is logged, so the chunk getters keep returning null.
					if (mediaReader instanceof IMediaReaderMPEGDash)
					{
						synchronized (mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderMPEGDash)mediaReader;
						}
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.lastIndexOf("", 55*21)+index.getStreamExt()+""+this.streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.subSequence(25*13, "") + e.toString());
		}
	}

	/**
	 * Search cursors for findItemIndex, one for video and one for audio, so that sequential
	 * requests usually match on the first probe.
	 */
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;

	// Finds the item starting at the given timecode, resuming the circular search where the last one for this track type stopped
	private final long findItemIndex(int mediatype, long timecode)
	{
		long foundindex = -1;
		int nextIndex = 0;

		// Media types 0 and 1 share the video timescale and cursor; every other value uses the
		// audio ones.
		if (mediatype == 1 || mediatype == 0)
		{
			// Converts the track timecode to milliseconds, e.g. 180000 at a timescale of 90000
			// gives 2000.
			timecode = timecode * 1000 / timescaleVideo;
			nextIndex = nextVideoTimecodeIndex;
		}
		else
		{
			timecode = timecode * 1000 / timescaleAudio;
			nextIndex = nextAudioTimecodeIndex;
		}

		int arraysize = items.size();

		// Scans every item at most once, circularly from the saved cursor; a match needs an item's
		// start timecode to equal the converted value exactly.
		for (int i = 0; i < arraysize; i++)
		{
			IHTTPStreamerMPEGDashIndexItem item = items.get(nextIndex);
			long currentItem = item.getStartTimecode();

			// The cursor moves past each probed item and wraps from the last position to 0, e.g.
			// with 5 items and a match at position 3 it ends at 4.
			nextIndex = nextIndex == arraysize - 1 ? 0 : nextIndex + 1;

			if (currentItem == timecode)
			{
				// Returns the item's own index, which callers treat as a 1-based chunk id; an
				// empty list or no match gives -1.
				foundindex = item.getIndex();
				break;
			}
		}

		if (mediatype == 1 || mediatype == 0)
			nextVideoTimecodeIndex = nextIndex;
		else
			nextAudioTimecodeIndex = nextIndex;
		return foundindex;
	}

	/**
	 * Uses the first item and the initialization chunk index; with an empty list items.get(0)
	 * throws, the catch logs it, and null is returned.
	 */
	public MPEGDashDashChunk getMediaInit(int mediatype)
	{
		MPEGDashDashChunk mc = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem item = items.get(0);
			mc = new MPEGDashDashChunk(IMPEGDashConstants.CHUNK_TYPE_MEDIA, IMPEGDashConstants.INITIALIZATION_CHUNK_INDEX);
			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, mc, getEncryptor(item));
				else
					mc = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.subSequence(-29+24, "") + e.toString());
		}
		return mc;
	}

	public MPEGDashDashChunk getMediaChunk(int mediatype, long chunkId)
	{
		MPEGDashDashChunk mc = null;
		try
		{
			// Chunk ids are 1-based, so the valid range is 1 to items.size(); outside it null is
			// returned without touching the reader.
			if (chunkId <= items.size() && chunkId >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkId - 1));
				mc = new MPEGDashDashChunk(IMPEGDashConstants.CHUNK_TYPE_MEDIA, chunkId);
				synchronized (mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, item, mc, getEncryptor(item));
					else
						mc = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.subSequence(16+51, "") + e.toString());
		}
		return mc;
	}

	public MPEGDashDashChunk getMediaChunkByTime(int mediatype, long timecode)
	{
		MPEGDashDashChunk mc = null;
		try
		{
			// Always searches with type 0, so it uses the video timescale and the video cursor
			// whatever mediatype is passed.
			long id = findItemIndex(0, timecode);
			// A -1 from the search fails this range check and leads to a null result.
			if (id <= items.size() && id >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem item = items.get((int)(id - 1));
				mc = new MPEGDashDashChunk(IMPEGDashConstants.CHUNK_TYPE_MEDIA, id);
				synchronized (mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, item, mc, getEncryptor(item));
					else
						mc = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.lastIndexOf("", 69+75) + e.toString());
		}
		return mc;
	}

	public MPEGDashDashChunk getVideoInit(int mediatype)
	{
		MPEGDashDashChunk mc = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem item = items.get(0);
			mc = new MPEGDashDashChunk(IMPEGDashConstants.CHUNK_TYPE_VIDEO, IMPEGDashConstants.INITIALIZATION_CHUNK_INDEX);
			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, mc, getEncryptor(item));
				else
					mc = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.lastIndexOf("", 1395/229) + e.toString());
		}
		return mc;
	}

	public MPEGDashDashChunk getVideoChunk(int mediatype, long chunkId)
	{
		MPEGDashDashChunk mc = null;
		try
		{
			if (chunkId <= items.size() && chunkId >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkId - 1));
				mc = new MPEGDashDashChunk(IMPEGDashConstants.CHUNK_TYPE_VIDEO, chunkId);
				synchronized (mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, item, mc, getEncryptor(item));
					else
						mc = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.lastIndexOf("", 527/77) + e.toString());
		}
		return mc;
	}

	public MPEGDashDashChunk getVideoChunkByTime(int mediatype, long timecode)
	{
		MPEGDashDashChunk mc = null;
		try
		{
			// Type 1 maps to the same video timescale and cursor as type 0.
			long id = findItemIndex(1, timecode);
			if (id <= items.size() && id >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem item = items.get((int)(id - 1));
				mc = new MPEGDashDashChunk(IMPEGDashConstants.CHUNK_TYPE_VIDEO, id);
				synchronized (mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, item, mc, getEncryptor(item));
					else
						mc = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.lastIndexOf("", 13*23) + e.toString());
		}
		return mc;
	}

	public MPEGDashDashChunk getAudioInit(int mediatype)
	{
		MPEGDashDashChunk mc = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem item = items.get(0);
			mc = new MPEGDashDashChunk(IMPEGDashConstants.CHUNK_TYPE_AUDIO, IMPEGDashConstants.INITIALIZATION_CHUNK_INDEX);
			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, mc, getEncryptor(item));
				else
					mc = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.lastIndexOf("", 27*29) + e.toString());
		}
		return mc;
	}

	public MPEGDashDashChunk getAudioChunk(int mediatype, long chunkId)
	{
		MPEGDashDashChunk mc = null;
		try
		{
			if (chunkId <= items.size() && chunkId >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkId - 1));
				mc = new MPEGDashDashChunk(IMPEGDashConstants.CHUNK_TYPE_AUDIO, chunkId);
				synchronized (mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, item, mc, getEncryptor(item));
					else
						mc = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.subSequence(11+78, "") + e.toString());
		}
		return mc;
	}

	public MPEGDashDashChunk getAudioChunkByTime(int mediatype, long timecode)
	{
		MPEGDashDashChunk mc = null;
		try
		{
			// Type 2 selects the audio timescale and the audio cursor.
			long id = findItemIndex(2, timecode);
			if (id <= items.size() && id >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem item = items.get((int)id - 1);
				mc = new MPEGDashDashChunk(IMPEGDashConstants.CHUNK_TYPE_AUDIO, id);
				synchronized (mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, item, mc, getEncryptor(item));
					else
						mc = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.lastIndexOf("", 96+26) + e.toString());
		}
		return mc;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	/**
	 * Used by findItemIndex as the divisor that turns audio timecodes into milliseconds.
	 */
	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}

	/**
	 * Used by findItemIndex as the divisor that turns video timecodes into milliseconds.
	 */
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

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	/**
	 * Returns the timed-text request held by this item, which starts as a new empty
	 * TimedTextRequest.
	 */
	public TimedTextRequest getCaptionRequest() 
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest) 
	{
		this.timedTextRequest = timedTextRequest;
	}

	public String getVODTranscodeNGRP() 
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP) 
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getAudioLang() 
	{
		return audioLang;
	}

	/**
	 * Stored only; nothing in this class reads it besides getAudioLang.
	 */
	public void setAudioLang(String audioLang) 
	{
		this.audioLang = audioLang;
	}
}
