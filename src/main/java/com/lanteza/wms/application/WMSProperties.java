package com.lanteza.wms.application;

import java.util.Hashtable;
import java.util.Map;

/**
 * Map of named property values (String, Boolean, Integer, Long, Double or any other object) with typed
 * getters. A value stored as text is converted when it is read through a typed getter; a value that
 * is missing or cannot be converted yields the given default.
 */
public class WMSProperties extends Hashtable<String, Object>
{
	private static final long serialVersionUID = 1L;

	public WMSProperties()
	{
		super();
	}

	/**
	 * Copies every property of source into dest (existing names are overwritten).
	 */
	public static void cloneProperties(WMSProperties source, WMSProperties dest)
	{
		// A null side or copying a map onto itself is skipped.
		if (source == null || dest == null || source == dest)
			return;

		// Locking the source blocks its put and remove calls, so its entries cannot change while
		// they are iterated.
		synchronized (source)
		{
			for (Map.Entry<String, Object> entry : source.entrySet())
				dest.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Stores value under key; a null value removes the key, a null key is ignored.
	 */
	@Override
	public synchronized Object put(String key, Object value)
	{
		// Hashtable rejects null keys and values. A null key is dropped and a null value removes
		// the name, so neither throws.
		if (key == null)
			return null;
		if (value == null)
			return super.remove(key);
		return super.put(key, value);
	}

	@Override
	public synchronized void putAll(Map<? extends String, ? extends Object> map)
	{
		if (map == null)
			return;
		// Goes through put, so null values remove names here too.
		for (Map.Entry<? extends String, ? extends Object> entry : map.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	public synchronized void setProperty(String name, Object value)
	{
		put(name, value);
	}

	public synchronized Object getProperty(String name)
	{
		if (name == null)
			return null;
		return super.get(name);
	}

	public String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = getProperty(name);
		if (value == null)
			return defaultValue;
		if (value instanceof String)
			return (String)value;
		return value.toString();
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = getProperty(name);
		if (value == null)
			return defaultValue;
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// A number is true when its int value is nonzero; 0.5 has int value 0, so it reads as
		// false.
		if (value instanceof Number)
			return ((Number)value).intValue() != 0;

		// Accepts true/yes/1 and false/no/0, with case ignored for the words. Any other text gives
		// the default.
		String str = value.toString().trim();
		if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("yes") || str.equals("1"))
			return true;
		if (str.equalsIgnoreCase("false") || str.equalsIgnoreCase("no") || str.equals("0"))
			return false;
		return defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = getProperty(name);
		if (value == null)
			return defaultValue;
		if (value instanceof Number)
			return ((Number)value).intValue();

		try
		{
			return Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			// Text such as "3.7" fails integer parsing, so it is read as a double and truncated
			// toward zero: 3, and "-3.7" gives -3.
			Double d = parseDouble(value);
			return d == null ? defaultValue : d.intValue();
		}
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = getProperty(name);
		if (value == null)
			return defaultValue;
		if (value instanceof Number)
			return ((Number)value).longValue();

		try
		{
			return Long.parseLong(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			Double d = parseDouble(value);
			return d == null ? defaultValue : d.longValue();
		}
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		Object value = getProperty(name);
		if (value == null)
			return defaultValue;
		if (value instanceof Number)
			return ((Number)value).doubleValue();

		Double d = parseDouble(value);
		return d == null ? defaultValue : d.doubleValue();
	}

	/**
	 * Returns null for text that is not a number, so callers fall back to their default.
	 */
	private static Double parseDouble(Object value)
	{
		try
		{
			return Double.valueOf(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
