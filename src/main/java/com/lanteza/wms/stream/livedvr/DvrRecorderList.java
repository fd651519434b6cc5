/*
 * Holds DVR recorder definitions by name. getDvrRecorderDefs returns the map itself, so entries
 * are added and removed there, and an unknown name yields null.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.get(name);
	}

	public String toString()
	{
		return "DvrRecorderList: " + dvrRecorderDefs;
	}
}
