/*
 * Bundles what a VOD timed text provider needs to find and read captions for one media item into
 * one ITimedTextContext: the media reader, the application instance, the file location split into
 * base path, name and extension, the stream and the caption request. The constructor fills every
 * field, and the fields stay public. getAppInstance exposes the application instance, and toString
 * prints only the location parts.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/**
 * What a VOD timed text provider knows about the media it serves captions for
 */
public class TimedTextMediaReaderContext implements ITimedTextContext
{
	public IMediaReader mediaReader = null;
	/**
	 * Held as a class name string; nothing in this class loads or checks it.
	 */
	public String randomAccessReaderClass = null;
	public IApplicationInstance appInstance = null;
	public String basePath = null;
	public String mediaName = null;
	public String mediaExtension = null;
	public IMediaStream stream = null;
	public TimedTextRequest captionRequest = null;

	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension, IMediaStream stream, TimedTextRequest captionRequest)
	{
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
		this.captionRequest = captionRequest;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String toString()
	{
		// Leaves out the reader, stream, request and application instance, so a log line shows
		// only where the media lives.
		return "{TimedTextMediaReaderContext: basePath:" + basePath + ", mediaName:" + mediaName + ", mediaExtension:" + mediaExtension + "}";
	}
}
