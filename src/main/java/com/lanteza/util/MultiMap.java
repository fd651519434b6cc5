package com.lanteza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that holds a list of values per key, in the order they were put. get returns an empty
 * list for a key that holds no values.
 */
public class MultiMap<K, V>
{
	private Map<K, ArrayList<V>> map = new LinkedHashMap<K, ArrayList<V>>();

	public void put(K key, V value)
	{
		ArrayList<V> values = map.get(key);
		if (values == null)
		{
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	public ArrayList<V> get(K key)
	{
		ArrayList<V> values = map.get(key);
		// This empty list is new and not stored, so adding to it does not change the map, and
		// containsKey stays false.
		if (values == null)
			return new ArrayList<V>();
		// This is the stored list itself, so changes to it change the map.
		return values;
	}

	public boolean containsKey(K key)
	{
		return map.containsKey(key);
	}

	public Set<K> keySet()
	{
		return map.keySet();
	}

	public int size()
	{
		return map.size();
	}
}
