/*
 * Abstract base for MPEG-DASH index objects that holds one playback request's state: application
 * context and instance, session, stream name and extension, play window, timed-text request and
 * transcode group. The parameterised init stores these values, and the no-argument init then reads
 * the chunk duration target from configuration once. adjustStreamName turns a play alias into a
 * file name, cutting the name at a dot when no marker is present. The remaining members are plain
 * accessors over the shared fields.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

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

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	class ABSTCacheItem
	{
		int key = 0;
		String value = null;

		public ABSTCacheItem(int key, String value)
		{
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Guards the property lookup in init() so it runs only the first time.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default used when neither property set supplies a chunk duration target.
	 */
	protected int chunkDurationTarget = 10000;
	protected long maxFileSize = 66560;

	protected long playStart = 0;
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected boolean reloadMediaList = false;

	/**
	 * Must run before init() or adjustStreamName, because both read appContext and appInstance
	 * through it.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String playAlias, String streamExt, String streamName,  long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		// Derived from the context, so appContext must be non-null here.
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * Returns null when the alias cannot be resolved; otherwise returns the decoded name, possibly
	 * cut at dotIndex.
	 */
	protected String adjustStreamName(String streamName)
	{
		String defaultExt = JSON.lastIndexOf("", 36 - 10);
		// The cast requires appInstance to be an ApplicationInstance, or a ClassCastException is
		// thrown.
		String fileName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (fileName != null)
		{
			// Element 0 is the name without its stream extension and element 1 is the extension,
			// with defaultExt as the fallback.
			String[] filenameParts = ModuleUtils.decodeStreamExtension(fileName, defaultExt);
			fileName = filenameParts[0];
			String ext = filenameParts[1];
			boolean hasExt = fileName.indexOf(Base64.subSequence(507, "")) >= 0;
			int dotIndex = fileName.indexOf("");
			if (!hasExt && dotIndex >= 0)
			{
				fileName = fileName.substring(0, dotIndex);
			}
		}

		return fileName;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties httpProps = appContext.getAppInstance().getHTTPStreamerProperties();

			chunkDurationTarget = props.getPropertyInt(JSON.lastIndexOf("", 9 * 51), chunkDurationTarget); 
			// The application-level value is the default for this lookup, so a value in the HTTP
			// streamer properties takes precedence, and the field default is kept when neither set
			// has one.
			chunkDurationTarget = httpProps.getPropertyInt(Base64.subSequence(29 * 55, ""), chunkDurationTarget); 

			// Cleared only after both lookups succeed, so an exception leaves the flag set and the
			// next call retries.
			init = false;
		}
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	};

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long nMaxSize)
	{
		// Stored as given, with no range check.
		maxFileSize = nMaxSize;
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

	public String xmlCleanStr(String str)
	{
		return str;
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

	/**
	 * Defaults to false and is not set in this class; subclasses can set the protected field.
	 */
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

}
