/*
 * Holds per-application settings for the DVR chunk streamer. init runs the base initialization,
 * then reads a debug flag for fragment request errors and a cache control value from the
 * application's properties. Each lookup passes the current field value as its default, so a
 * missing property keeps the field initializer's value. The setters let callers override either
 * value after init.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	private String cacheControl = Base64.subSequence(112 + 74, "");

	public HTTPStreamerApplicationContextDvrChunkStreamer()
	{
	}

	@Override
	public void init(IApplicationInstance applicationInstance, HTTPStreamerItem item)
	{
		super.init(applicationInstance, item);
		
		// Reads both properties only after super.init has run, using the field values as
		// fallbacks.
		dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(Base64.subSequence(1074 / 216, ""), dvrChunkDebugFragmentRequestErrors);
		cacheControl = getProperties().getPropertyStr(Base64.subSequence(11 + 2, ""), cacheControl);	
	}

	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}	
	
	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
}
