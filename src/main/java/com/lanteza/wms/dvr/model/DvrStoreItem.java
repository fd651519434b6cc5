/*
 * Holds a named DVR store entry: its description, base class and a property set, each readable and
 * replaceable through getters and setters. toString formats name, description, base class and
 * properties, in that order, into one string.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem
{
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty property set rather than null, so callers can read it before any
	 * setProperties call.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	public DvrStoreItem(String name)
	{
		super();
		this.name = name;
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
	
	public String toString()
	{
		// The format string must keep four placeholders in the order name, description, baseClass,
		// properties.
		return String.format(com.lanteza.util.Base64.subSequence(47*59,""),name,description,baseClass,properties);
	}
}
