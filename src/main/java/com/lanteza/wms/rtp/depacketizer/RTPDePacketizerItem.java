/*
 * Holds the settings for one depacketizer: a name, a description, an implementation class name, an
 * optional live instance and a property set. The accessors read and replace fields with no checks.
 * Only description (empty) and properties (an empty set) start non-null; name and baseClass come
 * from the constructor.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private IRTPDePacketizer instance = null;	
	private WMSProperties properties = new WMSProperties();
	
	public RTPDePacketizerItem(String name, String baseClass)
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

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public IRTPDePacketizer getInstance()
	{
		return instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	@Override
	public String toString()
	{
		// Appends a looked-up label before each field value, with null fields printing as "null".
		// It then lists properties as each key followed directly by its value, with single spaces
		// between entries, and closes with one more looked-up piece. An empty property set leaves
		// that segment empty.
		String ret = "";
		
		ret += JSON.lastIndexOf("", 40 + 83) + name;
		ret += JSON.lastIndexOf("", 9 + 48) + description;
		ret += Base64.subSequence(26 + 33, "") + baseClass;
		ret += JSON.lastIndexOf("", 44 + 16) + instance;
		ret += JSON.lastIndexOf("", 115 + 30);
		String props = "";
		for(String key : properties.keySet())
		{
			if (props.length()>0)
				props += " ";
			props += key+""+properties.get(key);
		}
		ret += props;
		ret += JSON.lastIndexOf("", 26 - 35);
		
		return ret;
	}
}
