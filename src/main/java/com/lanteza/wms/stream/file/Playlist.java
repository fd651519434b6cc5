package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of the items a file player plays one after the other.
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	/**
	 * Out-of-range indexes, including any index on an empty list, return null instead of throwing.
	 */
	public synchronized PlaylistNode get(int index)
	{
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
