/*
 * Holds MediaReaderItem definitions keyed by name in a HashMap.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	/**
	 * This returns the live map, so callers add or remove definitions through it.
	 */
	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	/**
	 * Returns null when no definition has that exact, case-sensitive name.
	 */
	public MediaReaderItem getMediaReaderDef(String name)
	{
		return mediaReaderDefs.get(name);
	}

	public String toString()
	{
		return "MediaReaderList: " + mediaReaderDefs;
	}
}
