/*
 * One timed caption cue spanning startTime to endTime. It carries either text or a binary payload
 * tagged with a type such as BINARY_TYPE_CEA608. Only id and properties are read and written under
 * the lock object; the other fields are accessed without it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry
{
	private static final Class<TimedTextEntry> entryClass = TimedTextEntry.class;
	public static final int BINARY_TYPE_NONE = 0;
	public static final int BINARY_TYPE_CEA608 = 1;
	
	protected long startTime;
	protected long endTime = -1;
	protected String text = null;
	protected byte[] binaryData;
	protected int binaryType;
	protected String id = null;
	protected String styleRef = null;
	protected String regionRef = null;
	
	protected WMSProperties properties = new WMSProperties(); 
	protected Object lock = new Object();
	
	/**
	 * binaryType stays 0 here, which equals BINARY_TYPE_NONE.
	 */
	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}
	
	/**
	 * Leaves text null, so getSampleSize reports 0 for binary cues.
	 */
	public TimedTextEntry(long startTime, long endTime, int binaryType, byte[] binaryData)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.binaryData = binaryData;
		this.binaryType = binaryType;
	}

	public long getStartTime()
	{
		return startTime;
	}
	
	public long getEndTime()
	{
		return endTime;
	}
	
	public String getText()
	{
		return text;
	}

	public int getBinaryType()
	{
		return binaryType;
	}
	
	public byte[] getBinaryData()
	{
		return binaryData;
	}

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	public String getRegionRef()
	{
		return regionRef;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}

	/**
	 * Exposes the same monitor that guards id and properties, so callers can group several updates
	 * under one lock.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public String getId()
	{
		synchronized(lock)
		{
			return this.id;
		}
	}
	
	public void setId(String id)
	{
		synchronized(lock)
		{
			this.id = id;
		}
	}

	/**
	 * The size is the text's character count, or 0 when there is no text.
	 */
	public long getSampleSize()
	{
		if (text != null)
			return text.length();
		return 0;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.lastIndexOf("", 1223 / 187), 
				JSON.lastIndexOf("", 43 * 33), startTime, endTime, styleRef, regionRef, binaryType, text);	
	}
	
}
