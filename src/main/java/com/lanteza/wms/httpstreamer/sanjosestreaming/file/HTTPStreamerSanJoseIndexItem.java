/*
 * A playable item of a San Jose file index. It keeps the media's descriptive values, such as size,
 * bitrates, AVC profile and level, duration and metadata, plus a list of sub-items that mark chunk
 * boundaries. open resolves the stream name, picks a media reader by extension, and keeps the
 * reader only if it supports San Jose. indexFile lets that reader fill in the item and passes
 * codec info on to a VOD transcoder session. getChunk builds a chunk from one sub-item. close
 * releases the reader. All reader access is guarded by mediaReaderLock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected byte metaDataBytes[] = null;
	
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected int audioBitrate = -1;
	protected int videoBitrate = -1;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;

	protected String mimeType = Base64.subSequence( - 59 + 8, "");

	/**
	 * Sub-items in order. A position in this list is a chunk number minus one.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards every read and write of mediaReader, so open, close, indexFile and getChunk do not
	 * interleave on the reader.
	 */
	protected Object mediaReaderLock = new Object();

	protected HTTPStreamerSanJoseIndex index = null;

	protected boolean resolvePlayAlias = false;

	protected long playStart = 0;
	protected long playDuration = -1;

	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();


	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		// Returns the zero-based position of the item just added. For example, the third add
		// returns 2.
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}

	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		// Returns null for a position at or past the end. Only the upper bound is checked here.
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
		this.metaData=metaData;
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

	public long getTrimmedDuration()
	{
		// With sub-items present, the duration is the last item's stop timecode minus the first
		// item's start timecode. For example, 62000 - 2000 = 60000. With no sub-items it falls
		// back to the stored duration, which is -1 unless set.
		if(items.size()>0)
		{
			IHTTPStreamerSanJoseIndexItem startItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem endItem = items.get(items.size()-1);
			return (endItem.getStopTimecode()-startItem.getStartTimecode());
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

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{
			// The reader is expected to fill this item's fields and sub-items. With no open
			// reader, nothing is indexed.
			if(mediaReader!=null)
				mediaReader.indexFile(this);
		}
		TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
		if(transcoderSession!=null)
		{
			// Only positive bitrates are passed on. The -1 defaults mean "unknown" and are
			// skipped, so the transcoder does not get codec info for a track that was never
			// indexed.
			if(audioBitrate>0)
				transcoderSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if(videoBitrate>0)
				transcoderSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
	}

	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if(mediaReader!=null)
					mediaReader.close();
				mediaReader=null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.lastIndexOf("",  57*13)+e.toString());															
		}
	}

	public void open() 
	{
		//make sure we are closed first 
		synchronized(mediaReaderLock)
		{
			// close takes the same lock again. Java monitors are reentrant, so this does not
			// deadlock.
			if(mediaReader!=null) 
				close();
			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();

			String fileExt = Base64.subSequence(118 + 42, "");
			String streamName = this.streamName;
			// Alias resolution happens only when enabled. A null result ends open early and leaves
			// no reader.
			if(resolvePlayAlias)
				streamName=((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			if (streamName == null)
				return;

			String[] fileParts = ModuleUtils.decodeStreamExtension(streamName, fileExt);

			streamName = fileParts[0];
			String streamExt = fileParts[1]; 

			boolean isIdOneXX = streamName.indexOf(Base64.subSequence(327 / 107, "")) >= 0;
			int offset = streamName.indexOf("");
			if (!isIdOneXX && offset >= 0)
			{
				streamName.substring(offset + 1);
				streamName = streamName.substring(0,offset);
			}

			// A fixed suffix is appended to the extension. The reader is then looked up by this
			// combined extension, not by the raw one.
			streamExt += Base64.subSequence(22 + 100, "");

			// Looks up a reader class among the virtual host's registered media readers for the
			// combined extension. With no match, mr is null and the item stays without a reader.
			IMediaReader mr = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), streamExt);

			if(mr!=null)
			{
				String storageDir = appInstance.getStreamStoragePath();
				// The reader is initialised with the index's stream and the application's storage
				// directory before it opens the named stream from that directory.
				mr.init(appInstance, index.getStream(), streamExt, storageDir, streamName);
				
				mr.open(storageDir, streamName);
				
				// Only readers that implement the San Jose interface are kept. Any other reader is
				// closed at once and an error is logged, so mediaReader remains null.
				if(mr instanceof IMediaReaderSanJose)
				{
					synchronized(mediaReaderLock)
					{
						mediaReader = (IMediaReaderSanJose)mr;
					}
				}
				else
				{
					mr.close();
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.lastIndexOf("",  116 - 30)+index.getStreamExt()+ "" + this.streamName);															
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.subSequence(119 + 123, "")+e.toString());															
		}
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber,int flags)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			// Chunk numbers are one-based: chunk 1 reads sub-item 0. Chunk 0 gives index -1, so
			// items.get throws, the catch logs it, and the method returns null.
			int index = (int)(chunkNumber - 1);
			if (index < items.size())
			{
				IHTTPStreamerSanJoseIndexItem item = items.get(index);
				// The chunk is created before the reader is checked. It is discarded, and null is
				// returned, when no reader is open.
				chunk = new LiveStreamPacketizerSanJoseChunk(index);
				
				synchronized(mediaReaderLock)
				{
					if(mediaReader!=null)
						mediaReader.fillChunk(this,item, chunk,flags);
					else
						chunk = null;
				}
				// The MDAT header is added only after the reader has filled the chunk.
				if(chunk!=null)
					chunk.addMDATHeader();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.subSequence(60 - -15, "")+e.toString());															
		}
		
		return chunk;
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
	
	public void setCalculatedBitrate(long bitrate)
	{
		calculatedBitrate=bitrate;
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

    public TimedTextRequest getCaptionRequest()
    {
    	return timedTextRequest;
    }
    
    public void setCaptionRequest(TimedTextRequest timedTextRequest)
    {
    	this.timedTextRequest = timedTextRequest;
    }

    public int getAudioBitrate()
    {
    	return audioBitrate;
    }
    
    public void setAudioBitrate(int audioBitrate)
    {
    	this.audioBitrate = audioBitrate;
    }
        
    public int getVideoBitrate()
    {
    	return videoBitrate;
    }
    
    public void setVideoBitrate(int videoBitrate)
    {
    	this.videoBitrate = videoBitrate;
    }

    public MediaCodecInfoVideo getCodecInfoVideo()
    {
    	return codecInfoVideo;
    }

    public MediaCodecInfoAudio getCodecInfoAudio()
    {
    	return codecInfoAudio;
    }
    
    public String getVODTranscodeNGRP()
    {
    	return vodTranscodeNGRP;
    }
    
    public void setVODTranscodeNGRP(String vodTranscodeNGRP)
    {
    	this.vodTranscodeNGRP = vodTranscodeNGRP;
    }

    
    public byte[] getMetaDataBytes()
    {
    	return metaDataBytes;
    }
    
    public void setMetaDataBytes(byte[] metaDataBytes)
    {
    	this.metaDataBytes = metaDataBytes;
    }

}
