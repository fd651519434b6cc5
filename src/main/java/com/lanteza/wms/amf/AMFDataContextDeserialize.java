package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one deserialization: the encoding in use and the reference tables
 * (AMF0 objects; AMF3 strings, objects and traits). The AMF3 tables start empty
 * each time the context switches to AMF3.
 */
public class AMFDataContextDeserialize
{
	/**
	 * Class description of an AMF3 object: class name, sealed member names and whether
	 * dynamic members follow.
	 */
	public static class Traits
	{
		public String className = "";
		public List<String> sealedNames = new ArrayList<String>();
		public boolean dynamic = false;
		public boolean externalizable = false;
	}

	private int objectEncoding = 0;
	private List<AMFData> objects0 = new ArrayList<AMFData>();
	private List<AMFData> objects3 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Traits> traits = new ArrayList<Traits>();
	private boolean intData = false;
	private int intValue = 0;

	public AMFDataContextDeserialize()
	{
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
		// Tables are cleared only on the switch from AMF0 to AMF3. A change between two nonzero
		// encodings keeps them, and the AMF0 object table is never cleared here.
		if (objectEncoding != 0 && this.objectEncoding == 0)
		{
			objects3.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	/**
	 * Adds a complex value to the reference table of the current encoding.
	 */
	public void addObject(AMFData data)
	{
		if (isAMF0())
			objects0.add(data);
		else
			objects3.add(data);
	}

	public AMFData getObject(int index)
	{
		// AMF0 and AMF3 references are counted in separate tables, so the same index names a
		// different object depending on the current encoding.
		List<AMFData> objects = isAMF0() ? objects0 : objects3;
		if (index < 0 || index >= objects.size())
			throw new IllegalArgumentException("AMF object reference out of range: " + index);
		return objects.get(index);
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int index)
	{
		if (index < 0 || index >= strings.size())
			throw new IllegalArgumentException("AMF3 string reference out of range: " + index);
		return strings.get(index);
	}

	public void addTraits(Traits value)
	{
		traits.add(value);
	}

	public Traits getTraits(int index)
	{
		if (index < 0 || index >= traits.size())
			throw new IllegalArgumentException("AMF3 traits reference out of range: " + index);
		return traits.get(index);
	}

	/**
	 * Keeps the U29 header of a value that was read ahead of the value's own deserializer.
	 */
	public void setIntData(int value)
	{
		this.intValue = value;
		this.intData = true;
	}

	public boolean isIntData()
	{
		return intData;
	}

	/**
	 * Returns the kept header and marks it used, so the next AMF3 object reads its own header from
	 * the buffer again.
	 */
	public int clearIntData()
	{
		intData = false;
		return intValue;
	}
}
