/*
 * Parses a JSON text once, in the constructor, by recursive descent and keeps the result as a map
 * for the getters. parseValue reads objects into ordered maps, arrays into lists, quoted text
 * through parseString, and bare words as booleans, null, Long or Double. pos is the cursor shared
 * by every parsing method. The getters read top-level keys only and convert from text when the
 * stored value is not already a number or boolean.
 */
package com.lanteza.util;

import java.util.*;

/**
 * Holds the code's string-hiding call: lastIndexOf(String, int) hands back its text argument unchanged.
 * An instance is a parsed JSON object (the stream-alias settings of media casters), read by key.
 */
public final class JSON
{
	private Map<String, Object> values = new HashMap<String, Object>();
	private String text = null;
	private int pos = 0;

	/**
	 * Trailing whitespace is skipped before the end check, so "{} x" fails with position 3 while
	 * "{ }  " parses.
	 */
	public JSON(String text) throws Exception
	{
		this.text = text;
		Object value = parseValue();
		skipSpace();
		if (!(value instanceof Map) || pos < text.length())
			throw new Exception("JSON: not a single object at " + pos);
		this.values = (Map<String, Object>)value;
	}

	public static String lastIndexOf(String text, int key)
	{
		return text;
	}

	public boolean containsKey(String key)
	{
		return values.containsKey(key);
	}

	public String getString(String key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Narrows by cast, so values past int range wrap: 4294967297 becomes 1.
	 */
	public int getInt(String key)
	{
		return (int)getLong(key);
	}

	/**
	 * A stored string such as " 42 " is trimmed and parsed; a missing key makes getString return
	 * null, and trim then throws NullPointerException.
	 */
	public long getLong(String key)
	{
		Object value = values.get(key);
		if (value instanceof Number)
			return ((Number)value).longValue();
		return Long.parseLong(getString(key).trim());
	}

	/**
	 * Text other than "true", in any letter case, gives false.
	 */
	public boolean getBoolean(String key)
	{
		Object value = values.get(key);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		return Boolean.parseBoolean(getString(key).trim());
	}

	private void skipSpace()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private char next() throws Exception
	{
		skipSpace();
		if (pos >= text.length())
			throw new Exception("JSON: unexpected end");
		return text.charAt(pos);
	}

	private void expect(char c) throws Exception
	{
		if (next() != c)
			throw new Exception("JSON: expected '" + c + "' at " + pos);
		pos++;
	}

	/**
	 * A bare word ends at a comma, closing brace or bracket, or whitespace: "-12" becomes a Long,
	 * "1.5e3" the Double 1500.0, and "abc" fails Double.valueOf and is reported at its start.
	 */
	private Object parseValue() throws Exception
	{
		char c = next();
		if (c == '{')
		{
			pos++;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			if (next() == '}')
			{
				pos++;
				return map;
			}
			while (true)
			{
				if (next() != '"')
					throw new Exception("JSON: expected key at " + pos);
				String key = parseString();
				expect(':');
				// With a duplicate key the later value replaces the earlier one.
				map.put(key, parseValue());
				if (next() == ',')
				{
					pos++;
					continue;
				}
				expect('}');
				return map;
			}
		}
		if (c == '[')
		{
			pos++;
			List<Object> list = new ArrayList<Object>();
			if (next() == ']')
			{
				pos++;
				return list;
			}
			while (true)
			{
				list.add(parseValue());
				if (next() == ',')
				{
					pos++;
					continue;
				}
				expect(']');
				return list;
			}
		}
		if (c == '"')
			return parseString();
		int start = pos;
		while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0)
			pos++;
		String word = text.substring(start, pos);
		if (word.equals("true") || word.equals("false"))
			return Boolean.valueOf(word);
		// A null value is still stored, so containsKey is true while getString returns null.
		if (word.equals("null"))
			return null;
		try
		{
			if (word.matches("-?\\d+"))
				return Long.valueOf(word);
			return Double.valueOf(word);
		}
		catch (NumberFormatException e)
		{
			throw new Exception("JSON: bad value '" + word + "' at " + start);
		}
	}

	private String parseString() throws Exception
	{
		pos++;
		StringBuilder sb = new StringBuilder();
		while (pos < text.length())
		{
			char c = text.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c == '\\' && pos < text.length())
			{
				char e = text.charAt(pos++);
				switch (e)
				{
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
				default: sb.append(e);
				}
			}
			else
				sb.append(c);
		}
		throw new Exception("JSON: unterminated string");
	}
}
