/*
 * Registry of media writer definitions keyed by name; a lookup returns null when no definition is
 * stored under that name.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		// Returns the backing map itself, so entries put into it change this list directly.
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		return mediaWriterDefs.get(name);
	}

	public String toString()
	{
		return "MediaWriterList: " + mediaWriterDefs;
	}
}
