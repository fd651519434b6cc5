package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * Settings of the server debugger (loaded from its configuration file).
 */
public class DebugServer
{
	/**
	 * Starts empty and is filled from the server debugger configuration file.
	 */
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
