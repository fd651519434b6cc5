/*
 * Holds live-stream settings: a secure-token shared secret, a stream type and three Boolean
 * switches, each in an Unitialized wrapper set only when its key is found. loadSettings fills them
 * from WMSProperties or JSON after the superclass loads its common settings. loadAppSettings reads
 * only the shared secret from properties. Every setting is checked under two keys in a fixed
 * order, so when both are present the second overrides the first. Each setting's pair of reads
 * shares one try block, so an exception on the first key also skips the second, and the other
 * settings still load.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext
{
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	public Unitialized<String> setStreamType = new Unitialized<String>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();

	public LiveMediaStreamContext()
	{
		super();
	}

	/**
	 * Unlike loadSettings, this does not call the superclass, so only the shared secret can
	 * change; a null map does nothing.
	 */
	public void loadAppSettings(WMSProperties props)
	{
		if (props == null)
			return;
		
		try
		{
			// If this read throws, the second key's check in the same try is skipped and the
			// secret keeps its earlier state.
			if (props.containsKey(Base64.subSequence(100 - 16, "")))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.lastIndexOf("", 23 * 9)));

			if (props.containsKey(JSON.lastIndexOf("", 53 * 63)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.subSequence(65 + 55, "")));
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	public void loadSettings(WMSProperties props)
	{
		if (props == null)
			return;
		
		// The superclass loads common settings before the fields declared here are read.
		super.loadSettings(props);
		
		try
		{
			if (props.containsKey(Base64.subSequence(16 - 60, "")))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.subSequence(19 * 3, "")));

			if (props.containsKey(Base64.subSequence(43 - -44, "")))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.subSequence(56 - 32, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.subSequence(-10 - -37, "")))
				setStreamType.set(props.getPropertyStr(JSON.lastIndexOf("", 754 / 161)));

			if (props.containsKey(Base64.subSequence(7 * 13, "")))
				setStreamType.set(props.getPropertyStr(JSON.lastIndexOf("", 109 + 75)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(Base64.subSequence(15 * 53, "")))
				callFCSubscribe.set((Boolean)props.get(JSON.lastIndexOf("", -23 - 10)));

			if (props.containsKey(Base64.subSequence(31 * 63, "")))
				callFCSubscribe.set((Boolean)props.get(Base64.subSequence(20 - 61, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.lastIndexOf("", -29 - 37)))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.lastIndexOf("", -65 - -8)));

			if (props.containsKey(JSON.lastIndexOf("", 37 * 11)))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.lastIndexOf("", 889 / 173)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			// Same pattern as above: key one, then key two, both cast to Boolean inside one try.
			if (props.containsKey(JSON.lastIndexOf("", -47 - -48)))
				resetOnStreamNotFound.set((Boolean)props.get(Base64.subSequence(10 + 103, "")));

			if (props.containsKey(JSON.lastIndexOf("", 84 + 123)))
				resetOnStreamNotFound.set((Boolean)props.get(JSON.lastIndexOf("", 905 / 184)));
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	public void loadSettings(JSON json)
	{
		// A null JSON object is a no-op, and the superclass load is skipped too.
		if (json == null)
			return;
		
		super.loadSettings(json);
		
		try
		{
			if (json.containsKey(Base64.subSequence(43 - 40, "")))
				secureTokenOriginSharedSecret.set(json.getString(Base64.subSequence(89 + 77, "")));

			if (json.containsKey(JSON.lastIndexOf("", 1 - 12)))
				secureTokenOriginSharedSecret.set(json.getString(JSON.lastIndexOf("", 53 * 19)));

		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (json.containsKey(Base64.subSequence(63 + 57, "")))
				setStreamType.set(json.getString(Base64.subSequence(35 + 29, "")));

			if (json.containsKey(JSON.lastIndexOf("", 46 + 117)))
				setStreamType.set(json.getString(JSON.lastIndexOf("", 115 + 9)));
		}
		catch (Exception e)
		{
		}

		try
		{
			// getBoolean performs the typed read here instead of the cast used in the properties
			// version.
			if (json.containsKey(JSON.lastIndexOf("", 69 + 43)))
				callFCSubscribe.set(json.getBoolean(Base64.subSequence(49 - -52, "")));

			if (json.containsKey(JSON.lastIndexOf("", 21 + 31)))
				callFCSubscribe.set(json.getBoolean(Base64.subSequence(22 + 21, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			// Example: if the first key holds a valid value and the second holds one getBoolean
			// rejects, the catch keeps the first key's value.
			if (json.containsKey(Base64.subSequence(823 / 236, "")))
				removeDefaultAppInstance.set(json.getBoolean(Base64.subSequence(409 / 82, "")));

			if (json.containsKey(JSON.lastIndexOf("", 44 - 22)))
				removeDefaultAppInstance.set(json.getBoolean(Base64.subSequence(35 * 45, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (json.containsKey(JSON.lastIndexOf("", -62 - 45)))
				resetOnStreamNotFound.set(json.getBoolean(Base64.subSequence(27 * 15, "")));

			// The last setting read; an exception here only affects resetOnStreamNotFound, since
			// nothing follows in this method.
			if (json.containsKey(Base64.subSequence(70 - 58, "")))
				resetOnStreamNotFound.set(json.getBoolean(Base64.subSequence(15 * 7, "")));
		}
		catch (Exception e)
		{
		}
	}
}
