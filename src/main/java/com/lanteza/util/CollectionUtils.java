package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Null safe collection helpers.
 */
public class CollectionUtils
{
	/**
	 * Null counts as empty, so callers need no separate null check.
	 */
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	/**
	 * A null collection has size 0.
	 */
	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	/**
	 * The greatest key of map that is less than or equal to key, null if there is none.
	 */
	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		return map == null ? null : map.floorKey(key);
	}

	/**
	 * The value of the greatest key of map that is less than or equal to key, null if there is none.
	 */
	public static <K, V> V floorValue(TreeMap<K, V> map, K key)
	{
		// A null map gives null, the same result as a key with no floor entry.
		if (map == null)
			return null;
		Map.Entry<K, V> entry = map.floorEntry(key);
		return entry == null ? null : entry.getValue();
	}
}
