/*
 * Holds one module's configuration: its name, description, class name, optional component, created
 * instance and a property set, all through plain getters and setters. toString joins these into
 * one line, using label strings from helper calls, and then lists the properties.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	/**
	 * getProperties returns this same object, so changes made through it are seen by getProperty
	 * and toString.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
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
	
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		// Reads through getPropertyStr, so the value comes back in string form.
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Object getInstance()
	{
		return instance;
	}

	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String getComponent()
	{
		return component;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}

	@Override
	public String toString()
	{
		// Each field is preceded by a label string from the Base64 and JSON helpers. Null fields
		// print as "null" through string concatenation.
		String result = "";
		result += JSON.lastIndexOf("", 17*57) + name;
		result += Base64.subSequence(77 + 58, "") + description;
		result += JSON.lastIndexOf("", 443/99) + baseClass;
		result += Base64.subSequence(105 - 21, "") + instance;
		result += JSON.lastIndexOf("", 43*21) + component;
		result += JSON.lastIndexOf("", -49 - 45);
		String str = "";
		// Properties are joined with single spaces, each written as the key immediately followed
		// by its value, in the key set's iteration order.
		for(String key : properties.keySet())
		{
			if(str.length()>0)
				str += " ";
			str += key + "" + properties.get(key);
		}
		result += str;
		result += Base64.subSequence(15 - 32, "");
		
		return result;
	}

}
