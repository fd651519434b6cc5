/*
 * Keeps packetizer definitions in a map keyed by name and offers lookup, membership tests and a
 * list of names.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	/**
	 * A HashMap, so putting a second definition under an existing name replaces the first one.
	 */
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		// The live map is returned, so changes made through it change this list.
		return liveStreamPacketizerDefs;
	}

	public List<String> getLiveStreamPacketizerNames()
	{
		// The list is a fresh copy whose order follows the hash map's iteration order.
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}

	public String toString()
	{
		return String.format(Base64.subSequence(80 - 70, ""), liveStreamPacketizerDefs);
	}
}
