/*
 * Holds a dense list of AMF values and converts it to and from AMF0 (marker 10, 32 bit count) or
 * AMF3 (marker 9, U29 count, key list). Deserializing registers the array in the context's object
 * table before reading elements, so nested references back to it resolve. AMF3 serialization
 * writes only a reference when the context has already seen this instance.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A strict (dense) AMF array.
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = 10;
	}

	public AMFDataArray(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		this.type = 10;
		deserialize(buffer, context);
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData data)
	{
		// Storing a null value item keeps serialize and toString from meeting null elements.
		items.add(data == null ? new AMFDataItem() : data);
	}

	public AMFData get(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.remove(index);
	}

	@Override
	public Object getValue()
	{
		return items;
	}

	@Override
	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		if (context.isAMF0())
		{
			context.addObject(this);
			int count = buffer.getInt();
			for (int i = 0; i < count; i++)
				add(AMFData.deserializeInnerObject(buffer, context));
		}
		else
		{
			// AMFData.deserializeAMF3 may have read the U29 header already to test its reference
			// bit and left it in the context; e.g. header 7 means inline with count 3.
			int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buffer);
			int count = header >> 1;
			context.addObject(this);

			// named members are not part of a strict array: read and drop them
			while (true)
			{
				String key = AMF3Utils.deserializeString(buffer, context);
				if (key.length() == 0)
					break;
				AMFData.deserializeInnerObject(buffer, context);
			}

			for (int i = 0; i < count; i++)
				add(AMFData.deserializeInnerObject(buffer, context));
		}
	}

	@Override
	public void serialize(DataOutputStream stream, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				stream.write(10);
				stream.writeInt(items.size());
				for (AMFData item : items)
					item.serialize(stream, context);
			}
			else
			{
				stream.write(9);
				// The first write of this instance returns -1 and records it; a later write in the
				// same AMF3 context emits only index << 1.
				int objectRef = context.getObjectReference(this);
				if (objectRef >= 0)
				{
					AMF3Utils.serializeInt(stream, objectRef << 1);
					return;
				}
				AMF3Utils.serializeInt(stream, (items.size() << 1) | 1);
				// AMF3 arrays carry a key list ended by an empty string; writing just the
				// terminator marks the array as having no named members.
				AMF3Utils.serializeZeroLengthString(stream);
				for (AMFData item : items)
					item.serialize(stream, context);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append("{Array[]: ");
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				str.append(", ");
			AMFData item = items.get(i);
			if (item.getType() == 2)
				str.append("\"" + item.toString() + "\"");
			else
				str.append(item.toString());
		}
		str.append("}");
		return str.toString();
	}
}
