/*
 * Holds an AMF object as a map from member name to value plus a list of names in insertion order.
 * Lookups go through the map, while index access, serialization and toString follow the list.
 * Reading follows the context: AMF0 reads length-prefixed names until an empty name and marker 9.
 * AMF3 resolves object and traits references through the shared deserialize context. Writing
 * mirrors this: AMF0 marker 3 with the same name layout, or AMF3 marker 10 with either a
 * back-reference or inline anonymous dynamic traits.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members kept in the order they were added.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * members and order must hold the same keys; put and remove keep them in step, and because put
	 * never stores null, a null from members means the key is absent.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		this.type = 3;
	}

	public AMFDataObj(byte[] data)
	{
		this.type = 3;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataObj(ByteBuffer buffer)
	{
		this.type = 3;
		deserialize(buffer);
	}

	public AMFDataObj(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		this.type = 3;
		deserialize(buffer, context);
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		// An out-of-range index gives null instead of throwing, and get(int) relies on that.
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public void put(String key, AMFData data)
	{
		// A null value is stored as an empty AMFDataItem so members never maps a key to null.
		if (data == null)
			data = new AMFDataItem();
		// Replacing an existing key keeps its first position: put a, put b, put a again leaves
		// order as [a, b].
		if (members.put(key, data) == null)
			order.add(key);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, long value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData remove(String key)
	{
		AMFData data = members.remove(key);
		// Only keys that were present are removed from the list, which is a linear scan by value.
		if (data != null)
			order.remove(key);
		return data;
	}

	private final AMFDataItem getItem(String key)
	{
		AMFData data = members.get(key);
		if (data instanceof AMFDataItem)
			return (AMFDataItem)data;
		return null;
	}

	public String getString(String key)
	{
		AMFDataItem item = getItem(key);
		// Items of type 5 or 6 give null instead of their text.
		if (item == null || item.getType() == 5 || item.getType() == 6)
			return null;
		return item.toString();
	}

	public int getInt(String key)
	{
		AMFDataItem item = getItem(key);
		// A missing key or a member that is not an item (such as a nested object) gives 0.
		return item == null ? 0 : item.intValue();
	}

	public long getLong(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0L : item.longValue();
	}

	public double getDouble(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0.0 : item.doubleValue();
	}

	public boolean getBoolean(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? false : item.booleanValue();
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = members.get(key);
		if (data instanceof AMFDataObj)
			return (AMFDataObj)data;
		return null;
	}

	@Override
	public Object getValue()
	{
		// Returns the member map itself, which has no order; use getKeys for the insertion order.
		return members;
	}

	/**
	 * Called after an empty key: the object ends when the end marker (9) follows.
	 */
	protected boolean isObjEnd(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// Peeks with an absolute get so the position only moves when the marker is there;
		// otherwise the caller goes on to read a zero-length name.
		if (buffer.hasRemaining() && buffer.get(buffer.position()) == 9)
		{
			buffer.get();
			return true;
		}
		return false;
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
			deserializeAMF0(buffer, context);
		else
			deserializeAMF3(buffer, context);
	}

	private final void deserializeAMF0(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// Registered before any member is read so nested references back to this object resolve to
		// it.
		context.addObject(this);
		// Needs two bytes for a name length; a shorter tail ends the object without error.
		while (buffer.remaining() >= 2)
		{
			// Masked so the 16-bit length reads unsigned, 0 to 65535.
			int keyLen = buffer.getShort() & 0xffff;
			if (keyLen == 0 && isObjEnd(buffer, context))
				break;

			byte[] keyBytes = new byte[keyLen];
			buffer.get(keyBytes);
			String key = new String(keyBytes, StandardCharsets.UTF_8);

			AMFData amfData = AMFData.deserializeInnerObject(buffer, context);
			// A null value stops reading and keeps the members read so far.
			if (amfData == null)
				break;
			put(key, amfData);
		}
	}

	private final void deserializeAMF3(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// The header may already have been read by the caller and held in the context.
		int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buffer);
		// Low bit 0 means a reference: header 4 gives object index 2, whose members are copied
		// into this object; a reference to anything else leaves it empty.
		if ((header & 0x01) == 0)
		{
			AMFData ref = context.getObject(header >> 1);
			if (ref instanceof AMFDataObj)
			{
				AMFDataObj refObj = (AMFDataObj)ref;
				for (String key : refObj.order)
					put(key, refObj.members.get(key));
			}
			return;
		}

		AMFDataContextDeserialize.Traits traits;
		// Bit 1 clear means a traits reference: header 0x05 has bit 0 set and bit 1 clear, so
		// traits index 1 is reused.
		if ((header & 0x02) == 0)
		{
			traits = context.getTraits(header >> 2);
		}
		else
		{
			traits = new AMFDataContextDeserialize.Traits();
			traits.externalizable = (header & 0x04) != 0;
			traits.dynamic = (header & 0x08) != 0;
			// For inline traits, bit 2 is externalizable, bit 3 dynamic and the rest the sealed
			// count: 0x0b gives dynamic, not externalizable, 0 sealed names.
			int sealedCount = header >> 4;
			traits.className = AMF3Utils.deserializeString(buffer, context);
			for (int i = 0; i < sealedCount; i++)
				traits.sealedNames.add(AMF3Utils.deserializeString(buffer, context));
			context.addTraits(traits);
		}

		if (traits.externalizable)
			throw new IllegalArgumentException("externalizable AMF3 object not supported: " + traits.className);

		// Added after the traits are read but before the members, so nested references to this
		// object find it.
		context.addObject(this);

		for (String name : traits.sealedNames)
			put(name, AMFData.deserializeInnerObject(buffer, context));

		if (traits.dynamic)
		{
			while (true)
			{
				String key = AMF3Utils.deserializeString(buffer, context);
				// An empty name ends the dynamic members.
				if (key.length() == 0)
					break;
				put(key, AMFData.deserializeInnerObject(buffer, context));
			}
		}
	}

	@Override
	public void serialize(DataOutputStream stream, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				// Marker 3, then each member as a 16-bit byte length, UTF-8 name and value.
				stream.write(3);
				Iterator<String> iter = order.iterator();
				while (iter.hasNext())
				{
					String key = iter.next();
					byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
					stream.writeShort(keyBytes.length);
					stream.write(keyBytes);
					members.get(key).serialize(stream, context);
				}
				// Empty name plus 9 ends the object, which is what isObjEnd looks for.
				stream.writeShort(0);
				stream.write(9);
			}
			else
			{
				stream.write(10);
				// A known object is written as its index shifted left with low bit 0, matching the
				// reference test when reading: index 3 is written as 6.
				int objectRef = context.getObjectReference(this);
				if (objectRef >= 0)
				{
					AMF3Utils.serializeInt(stream, objectRef << 1);
					return;
				}

				// inline traits, anonymous, dynamic, no sealed members
				AMF3Utils.serializeInt(stream, 0x0b);
				AMF3Utils.serializeZeroLengthString(stream);
				Iterator<String> iter = order.iterator();
				while (iter.hasNext())
				{
					String key = iter.next();
					// Empty names are skipped because an empty name ends the dynamic member list.
					if (key.length() == 0)
						continue;
					context.writeString(stream, key);
					members.get(key).serialize(stream, context);
				}
				AMF3Utils.serializeZeroLengthString(stream);
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown, so the stream may hold a partial object.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append("{Obj[]: ");
		int count = 0;
		for (String key : order)
		{
			if (count > 0)
				str.append(", ");
			AMFData obj = members.get(key);
			// Values of the types listed here are shown in quotes.
			switch (obj.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					str.append(key + ": \"" + obj.toString() + "\"");
					break;
				default:
					str.append(key + ": " + obj.toString());
			}
			count++;
		}
		str.append("}");
		return str.toString();
	}
}
