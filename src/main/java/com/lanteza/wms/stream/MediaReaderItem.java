/*
 * Describes one configured media reader: a name, the class name that the factories instantiate, a
 * file extension, a content type and a property set that the factories merge into each new reader.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaReaderItem
{	
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Defaults to 1; toString shows one label for 2 and a second label for every other value.
	 */
	private int contentType = 1;

	/**
	 * Only the name and base class are set here; the file extension stays null until
	 * setFileExtension is called.
	 */
	public MediaReaderItem(String name, String baseClass)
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

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	/**
	 * Returns the stored set itself, so changes made by a caller alter this definition.
	 */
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
	
	@Override
	public String toString()
	{
		// Joins fixed labels with the name, description, base class and content-type label, then
		// the properties as space-separated name and value pairs; with no properties that part is
		// empty.
		String ret = "";
		ret += JSON.lastIndexOf("", -33 - 39)+name;
		ret += Base64.subSequence(56 - 35, "")+description;
		ret += JSON.lastIndexOf("", 11 - -20)+baseClass;
		ret += JSON.lastIndexOf("", 9 * 17)+(contentType == 2 ? JSON.lastIndexOf("", 577 / 117):JSON.lastIndexOf("", 48 - 39));
		ret += JSON.lastIndexOf("", 75 - 71);

		String props = "";
		for(String prop : properties.keySet())
		{
			if (props.length() > 0)
				props += " ";
			props += prop+""+properties.get(prop);
		}
		ret += props+JSON.lastIndexOf("", -28 - 18);
		
		return ret;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
}
