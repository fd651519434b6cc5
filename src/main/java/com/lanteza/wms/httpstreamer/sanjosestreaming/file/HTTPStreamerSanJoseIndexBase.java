/*
 * Base state for a San Jose file index that belongs to one HTTP streaming request. The first init
 * call stores the request's context, session, stream name and extension, play window, caption
 * request and transcode group. The no-argument init then reads the chunk duration target from
 * server and application properties, once. It needs the context stored by the first call, so the
 * two must run in that order. Subclasses reach the shared values through the protected fields or
 * the accessors.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Pairs a cache slot number with the key stored in that slot.
	 */
	class ABSTCacheItem
	{
		int cacheIndex = 0;
		String cacheKey = null;

		public ABSTCacheItem(int cacheIndex, String cacheKey)
		{
			this.cacheIndex = cacheIndex;
			this.cacheKey = cacheKey;
		}
	}

	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;

	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk duration, 10000 by default, which the no-argument init may replace from
	 * properties.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Default limit of 65536 + 1024 = 66560, read and changed through the SMIL file size
	 * accessors.
	 */
	protected long maxFileSize = 65536 + 1024;

	protected long playStart = 0;
	/**
	 * A value of -1 is the default when no play duration is given.
	 */
	protected long playDuration = -1;

	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	/**
	 * No method in this class changes it, so isReloadMediaList reports false unless a subclass
	 * sets it.
	 */
	protected boolean reloadMediaList = false;

	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String cupertinoExt, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		// The application instance is taken from the context here, so a null context fails at this
		// line before any field after it is set.
		this.appInstance = appContext.getAppInstance();

		this.streamExt = streamExt;
		this.streamName = streamName;

		this.httpStreamerSession = httpStreamerSession;

		this.playStart = playStart;
		this.playDuration = playDuration;
		
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	protected String adjustStreamName(String streamName)
	{
		String streamNameAlias = "";
		String fileExt = JSON.lastIndexOf("",  -41 - 36);

		// The cast needs the application instance to be an ApplicationInstance, or a
		// ClassCastException is thrown. When the alias resolves to null, the method returns null.
		streamNameAlias = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamNameAlias != null)
		{
			// Splits the resolved name into a base name and an extension. The base name replaces
			// the alias.
			String[] fileParts = ModuleUtils.decodeStreamExtension(streamNameAlias, fileExt);

			streamNameAlias = fileParts[0];
			String streamNameExt = fileParts[1];

			boolean isIdOneXX = streamNameAlias.indexOf(JSON.lastIndexOf("",  1365 / 206)) >= 0;
			int offset = streamNameAlias.indexOf("");
			if (!isIdOneXX && offset >= 0)
			{
				streamNameAlias.substring(offset + 1);
				streamNameAlias = streamNameAlias.substring(0,offset);
			}
		}

		return streamNameAlias;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		// The flag makes the property reads run only on the first call. Later calls do nothing.
		if (init)
		{
			WMSProperties serverProps = appContext.getProperties();
			WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();    	

			// Each read passes the current value as its default, so a later source overrides an
			// earlier one only when it sets its key. Example: the default is 10000. If only the
			// first server key is set to 6000, the three later reads keep 6000. If the application
			// also sets the last key to 4000, the result is 4000.
			chunkDurationTarget = serverProps.getPropertyInt(JSON.lastIndexOf("",  -88 + 101), chunkDurationTarget);
			chunkDurationTarget = appProps.getPropertyInt(JSON.lastIndexOf("",  17 * 53), chunkDurationTarget);
			
			chunkDurationTarget = serverProps.getPropertyInt(Base64.subSequence(31 * 39, ""), chunkDurationTarget);
			chunkDurationTarget = appProps.getPropertyInt(JSON.lastIndexOf("",  6 + 11), chunkDurationTarget);

			init = false;
		}
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	
	public long getMaxSMILFileSize()
    {
    	return maxFileSize;
    }
    
    public void setMaxSMILFileSize(long fileSize)
    {
    	this.maxFileSize = fileSize;
    }

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Returns its argument unchanged.
	 */
	public String xmlCleanStr(String s)
	{
		return s;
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

    public String getVODTranscodeNGRP()
    {
    	return vodTranscodeNGRP;
    }
    
    public void setVODTranscodeNGRP(String vodTranscodeNGRP)
    {
    	this.vodTranscodeNGRP = vodTranscodeNGRP;
    }

    
    public boolean isReloadMediaList()
    {
    	return reloadMediaList;
    }
}
