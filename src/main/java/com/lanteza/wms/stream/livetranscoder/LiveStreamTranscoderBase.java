/*
 * An abstract transcoder base that stores the init arguments in protected fields for subclasses
 * and fills its own property set from the transcoder definition. The media-handling methods of the
 * interface are left to subclasses.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of the live stream transcoders: keeps what init() is given and the
 * transcoder's properties (those of its transcoder definition).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Created empty for each instance; the definition's properties are added only in init.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.stream = stream;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		// A null definition or null definition properties leave the property set as it was instead
		// of failing.
		if (liveStreamTranscoderItem != null && liveStreamTranscoderItem.getProperties() != null)
			properties.putAll(liveStreamTranscoderItem.getProperties());
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
