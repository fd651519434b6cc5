package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

/**
 * The media caster definitions of a virtual host (loaded from its configuration), by name.
 */
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// A null name never matches, even though the map itself would accept a null key.
		if (name == null)
			return null;
		return mediaCasterDefs.get(name);
	}
}
