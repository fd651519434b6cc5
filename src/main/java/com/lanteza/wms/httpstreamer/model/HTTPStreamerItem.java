/*
 * A configuration record for one HTTP streamer. It holds the streamer's name, description, base
 * class and application context class. It also holds a request filter, the live packetizer and
 * repeater names, an idle frequency and a property set. The name and base class come from the
 * constructor. The other strings default to empty, and the idle frequency defaults to 250.
 * HTTPStreamerApplicationContextBase.init merges this item's properties into its own set before
 * reading its settings. toString lists every field followed by the properties.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = ("");
	/**
	 * getProperties returns this live object, so changes by callers show up here. setProperties
	 * swaps the reference rather than copying.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = ("");
	private String applicationContextClass = ("");
	private String requestFilter = ("");
	private String liveStreamPacketizer = ("");
	private String liveStreamRepeater = ("");
	/**
	 * The unit of this value is not set here.
	 */
	private int idleFrequency = 250;
	
	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public WMSProperties getProperties()
	{
		return properties;
	}
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	public String getBaseClass()
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	public String getRequestFilter()
	{
		return requestFilter;
	}
	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	public int getIdleFrequency()
	{
		return idleFrequency;
	}
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	public String getApplicationContextClass()
	{
		return this.applicationContextClass;
	}
	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}
	public String toString()
	{
		String out = ""+(Base64.subSequence(59, ""))+name;
		out += (Base64.subSequence(6, ""))+description;
		out += (Base64.subSequence(3, ""))+this.baseClass;
		out += (Base64.subSequence(5, ""))+this.applicationContextClass;
		out += (Base64.subSequence(3, ""))+idleFrequency;
		out += (Base64.subSequence(627, ""))+requestFilter;
		out += (JSON.lastIndexOf("", 3))+liveStreamPacketizer;
		out += (JSON.lastIndexOf("", 75))+liveStreamRepeater;
		out += (JSON.lastIndexOf("", -92));
		// Entries are separated by single spaces, with none before the first.
		String p = "";
		for(String key: properties.keySet())
		{
			if (p.length() > 0)
				p += " ";
			p += key+("")+properties.get(key);
		}
		out += p;
		// The closing label is appended even when there are no properties.
		out += (Base64.subSequence(6, ""));
		return out;
	}
}
