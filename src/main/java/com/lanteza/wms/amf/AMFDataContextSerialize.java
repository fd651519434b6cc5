package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one serialization: the encoding in use, the encoding the peer accepts
 * (target encoding; values are switched to AMF3 when it is above 0) and the AMF3
 * reference tables, which start empty each time the context switches to AMF3.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * This is an identity map: two equal but distinct values get separate entries, and only the
	 * same instance is written as a reference.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		if (objectEncoding != 0 && this.objectEncoding == 0)
		{
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * Index of a complex value written before in AMF3, or -1 (and the value is
	 * remembered) when it is written for the first time.
	 */
	public int getObjectReference(AMFData data)
	{
		Integer index = objects.get(data);
		if (index != null)
			return index.intValue();
		objects.put(data, Integer.valueOf(objects.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string: a reference when it was written before, else inline.
	 */
	public void writeString(DataOutputStream stream, String value) throws IOException
	{
		// An empty or null string is always written inline and never enters the table, because
		// AMF3 never sends the empty string by reference.
		if (value == null || value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(stream);
			return;
		}

		Integer index = strings.get(value);
		if (index != null)
		{
			// A reference header has low bit 0 and the index above it. For example, index 3 is
			// written as 6.
			AMF3Utils.serializeInt(stream, index.intValue() << 1);
			return;
		}

		strings.put(value, Integer.valueOf(strings.size()));
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// An inline header has low bit 1 and the UTF-8 byte length above it. For example, 5 bytes
		// give 11. The length is in bytes, not chars.
		AMF3Utils.serializeInt(stream, (bytes.length << 1) | 1);
		stream.write(bytes);
	}
}
