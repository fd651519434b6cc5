package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * A configured performance test: the stream and application it plays and its settings.
 */
public class PerformanceTest
{
	private String streamName = null;
	private String appName = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * Each test starts with its own empty WMSProperties. getProperties returns that same object,
	 * so settings are changed through it.
	 */
	public PerformanceTest(String streamName, String appName)
	{
		this.streamName = streamName;
		this.appName = appName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
