package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * What a live timed text provider knows about the application it serves captions for
 */
public class TimedTextLiveContext implements ITimedTextContext
{
	/**
	 * Public field. It can be replaced directly, and getAppInstance returns whatever it currently
	 * holds, null included.
	 */
	public IApplicationInstance appInstance = null;

	public TimedTextLiveContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
