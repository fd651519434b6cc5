/*
 * Plain holder for an application name, a media caster type and a stream name, each with a getter
 * and setter. The first two default to fixed texts and the stream name to empty.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class StartupStream
{
    private String applicationName = Base64.subSequence(22 - -16, "");
    private String mediaCasterType = JSON.lastIndexOf("", 47 * 41);
    private String streamName = "";

    public StartupStream()
    {
    }
	
    public String getApplicationName()
	{
		return applicationName;
	}
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	public String getMediaCasterType()
	{
		return mediaCasterType;
	}
	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
