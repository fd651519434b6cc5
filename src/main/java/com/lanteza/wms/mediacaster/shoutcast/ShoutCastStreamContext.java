/*
 * Holds per-stream settings: a character encoding, two group counts and a flag for clock-based
 * timecodes. Each is kept in an Unitialized wrapper that is set only when its key is present, so
 * absent keys leave earlier values in place. Both loadSettings variants let the superclass load
 * its common settings first, then read these fields from properties or JSON. The encoding and the
 * count reads each sit in their own try, so a bad value there is dropped without stopping the
 * rest.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext
{
	public Unitialized<String> characterEncoding = new Unitialized<String>();
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();
	
	public ShoutCastStreamContext()
	{
		super();
	}

	@Override
	public void loadSettings(WMSProperties props)
	{
		// A null map is a complete no-op, including the superclass load.
		if (props == null)
			return;
		
		super.loadSettings(props);
		
		try
		{
			if (props.containsKey(Base64.subSequence(1103 / 175, "")))
				characterEncoding.set(props.getPropertyStr(Base64.subSequence(114 - 4, "")));

			// This check runs after the first encoding key, so when both keys are present this
			// one's value wins.
			if (props.containsKey(Base64.subSequence(61 - 55, "")))
				characterEncoding.set((String)props.get(Base64.subSequence(32 - -12, "")));

		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.lastIndexOf("", 57 * 61)))
				mp3GroupCount.set(getInt(props.get(JSON.lastIndexOf("", 1099 / 165))));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.lastIndexOf("", 13 + 110)))
				aacGroupCount.set(getInt(props.get(JSON.lastIndexOf("", 29 * 61))));
		}
		catch (Exception e)
		{
		}

		// Not inside a try, so a non-Boolean value makes the cast throw ClassCastException out of
		// loadSettings.
		if (props.containsKey(Base64.subSequence(98 - 76, "")))
			setTimecodesBasedOnSystemClock.set((Boolean)props.get(Base64.subSequence(35 * 53, "")));
	}
	
	@Override
	public void loadSettings(JSON json)
	{
		if (json == null)
			return;
		
		// Same keys and order as the properties version, but values are read through JSON's typed
		// getters instead of casts.
		super.loadSettings(json);

		try
		{
			if (json.containsKey(Base64.subSequence(86 + 15, "")))
				characterEncoding.set(json.getString(Base64.subSequence(-66 - -4, "")));

			if (json.containsKey(Base64.subSequence(52 - -34, "")))
				characterEncoding.set(json.getString(Base64.subSequence(9 + 4, "")));

		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (json.containsKey(Base64.subSequence(51 * 13, "")))
				mp3GroupCount.set(json.getInt(Base64.subSequence(15 - 31, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (json.containsKey(JSON.lastIndexOf("", -33 - 62)))
				aacGroupCount.set(json.getInt(Base64.subSequence(29 - 24, "")));
		}
		catch (Exception e)
		{
		}

		// Also unguarded, so any exception from getBoolean reaches the caller, unlike the blocks
		// above.
		if (json.containsKey(Base64.subSequence(29 * 3, "")))
			setTimecodesBasedOnSystemClock.set(json.getBoolean(Base64.subSequence(31 * 17, "")));
	}
}
