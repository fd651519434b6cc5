/*
 * Holds the settings of one transcoder: its name, a description, a property set and the fully
 * qualified name of the class that the factory loads reflectively to build it. Every field has a
 * setter, so the item can be changed after construction.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty property set rather than null, so callers can read properties without a
	 * null check unless setProperties(null) is called.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Must hold a class name that Class.forName can resolve, or creation in the factory fails and
	 * returns null.
	 */
	private String baseClass = "";
	
	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	/**
	 * Joins the name, description and base class, each placed between fixed text pieces, into one
	 * line.
	 */
	public String toString()
	{
	    StringBuffer sb=new StringBuffer();
	    
	    sb.append(JSON.lastIndexOf("", 59 - 12));
	    sb.append(JSON.lastIndexOf("", 25 * 45)+name+Base64.subSequence(41 - 21, ""));
	    sb.append(Base64.subSequence(98 - 62, "")+description+JSON.lastIndexOf("", 43 + 48));
	    sb.append(JSON.lastIndexOf("", 10 - -34)+baseClass+"");
	    sb.append("");
	    
	    return sb.toString();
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
    
}
