package com.lanteza.util;

import java.util.TreeMap;

/**
 * TreeMap helpers.
 */
public class TreeMapUtils
{
	/**
	 * The least key of map that is greater than or equal to key, null if there is none.
	 */
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		// A null map counts as empty; key must still be comparable with the map's keys.
		return map == null ? null : map.ceilingKey(key);
	}

	/**
	 * A copy (independent of map) of the entries of map from fromKey to toKey.
	 */
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		// A null map gives a new empty map, never null.
		if (map == null)
			return new TreeMap<K, V>();
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}
}
