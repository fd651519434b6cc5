package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;

/**
 * Settings of a media caster stream that can be overridden per stream, either from
 * properties or from the JSON configuration a stream alias resolves to.
 */
public class MediaCasterStreamContext
{
	public static final String PROP_STREAMTIMEOUT = "streamTimeout";
	public static final String PROP_RECONNECTWAITTIME = "reconnectWaitTime";
	public static final String PROP_URI = "uri";

	/**
	 * Unset until a valid value is loaded, so callers can tell a per-stream override from no
	 * value.
	 */
	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();

	public MediaCasterStreamContext()
	{
	}

	/**
	 * Integer value of a property value (Integer, other Number or String).
	 */
	public static int getInt(Object value)
	{
		// Other Number types are truncated, so 2.9 gives 2. Strings are trimmed before parsing. A
		// null value or a non-numeric string throws.
		if (value instanceof Integer)
			return ((Integer)value).intValue();
		if (value instanceof Number)
			return ((Number)value).intValue();
		return Integer.parseInt(value.toString().trim());
	}

	/**
	 * The stream uri of a JSON stream configuration (null if not set).
	 */
	public static String getURI(JSON json)
	{
		if (json == null)
			return null;
		if (!json.containsKey(PROP_URI))
			return null;
		return json.getString(PROP_URI);
	}

	public void loadSettings(WMSProperties props)
	{
		if (props == null)
			return;

		// Each setting is parsed on its own. A bad value is ignored and leaves that setting as it
		// was, without stopping the other one.
		try
		{
			if (props.containsKey(PROP_STREAMTIMEOUT))
				streamTimeout.set(getInt(props.get(PROP_STREAMTIMEOUT)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(PROP_RECONNECTWAITTIME))
				reconectWaitTime.set(getInt(props.get(PROP_RECONNECTWAITTIME)));
		}
		catch (Exception e)
		{
		}
	}

	public void loadSettings(JSON json)
	{
		if (json == null)
			return;

		try
		{
			if (json.containsKey(PROP_STREAMTIMEOUT))
				streamTimeout.set(json.getInt(PROP_STREAMTIMEOUT));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (json.containsKey(PROP_RECONNECTWAITTIME))
				reconectWaitTime.set(json.getInt(PROP_RECONNECTWAITTIME));
		}
		catch (Exception e)
		{
		}
	}
}
