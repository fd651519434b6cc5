/*
 * Holds an ordered sequence of AMF values and converts it to and from bytes with no count or
 * terminator. Deserialization reads values until the buffer is exhausted, and serialization writes
 * each item back to back. Typed add, set and get helpers wrap or unwrap primitives through
 * AMFDataItem. Getters given an index past the end return null, -1 or a zero value rather than
 * throwing. Both directions share a context whose object encoding is reset to 0 after every item,
 * so each item starts from the base encoding and switches only when it needs to.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData 
{
	/**
	 * Backing list; getValue returns this same list, so changes made through it show up in later
	 * serialization and toString.
	 */
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataList() 
	{
		// 10 is the code this class reports as its type; every constructor sets it before any
		// deserialization runs.
		this.type = 10;
	}
	
	public AMFDataList(byte[] data) 
	{
		this.type = 10;
		// Every remaining byte of the array is consumed, each further value becoming one more
		// item.
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataList(byte[] buffer, int position, int length)
	{
		this.type = 10;
		deserialize(ByteBuffer.wrap(buffer,position,length));
	}

	public AMFDataList(ByteBuffer buffer) 
	{
		this.type = 10;
		deserialize(buffer);
	}
	
	public AMFDataList(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		this.type = 10;
		deserialize(buffer,context);
	}

	public AMFData remove(int index)
	{
		// An index at or past the end yields null instead of an exception; a negative index still
		// reaches List.remove and throws.
		if (index < items.size())
			return items.remove(index);
		return null;
	}
	
	public int size()
	{
		return items.size();
	}
	
	public void add(AMFData data)
	{
		items.add(data);
	}

	public void add(String str)
	{
		items.add(new AMFDataItem(str));
	}
	
	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(int value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(long value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(Date date)
	{
		items.add(new AMFDataItem(date));
	}
	
	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}

	/**
	 * offset may equal size() to append; a larger or negative offset throws from List.add.
	 */
	public void add(int offset, AMFData data)
	{
		items.add(offset,data);
	}

	public void add(int offset, String str)
	{
		items.add(offset,new AMFDataItem(str));
	}
	
	public void add(int offset, double value)
	{
		items.add(offset, new AMFDataItem(value));
	}
	
	public void add(int offset, int value)
	{
		items.add(offset, new AMFDataItem(value));
	}
	
	public void add(int offset, long value)
	{
		items.add(offset, new AMFDataItem(value));
	}
	
	public void add(int offset, Date date)
	{
		items.add(offset,new AMFDataItem(date));
	}
	
	public void add(int offset, boolean value)
	{
		items.add(offset,new AMFDataItem(value));
	}

	/**
	 * Unlike get, set replaces in place and throws for any offset outside 0..size()-1.
	 */
	public void set(int offset, AMFData data)
	{
		items.set(offset,data);
	}

	public void set(int offset, String str)
	{
		items.set(offset,new AMFDataItem(str));
	}
	
	public void set(int offset, double value)
	{
		items.set(offset,new AMFDataItem(value));
	}
	
	public void set(int offset, int value)
	{
		items.set(offset,new AMFDataItem(value));
	}
	
	public void set(int offset, long value)
	{
		items.set(offset,new AMFDataItem(value));
	}

	public void set(int offset, Date date)
	{
		items.set(offset,new AMFDataItem(date));
	}
	
	public void set(int offset, boolean value)
	{
		items.set(offset,new AMFDataItem(value));
	}
	
	public int getType(int offset)
	{
		try
		{
			// A missing position and a null entry both map to -1, so the return value cannot tell
			// them apart.
			if (offset >= items.size()) 
				return -1;
			AMFData data = items.get(offset);
			if (data == null)
				return -1;
			return data.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.lastIndexOf("",73+100)+e.toString());
			e.printStackTrace();
			return -1;
		}
	}
	
	public AMFData get(int offset) 
	{
		// A negative offset throws inside the try and is logged, then reported as null like an
		// index past the end.
		try
		{
			if (offset >= items.size()) 
				return null;
			return items.get(offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.subSequence(107+126, "")+e.toString());
			e.printStackTrace();
			return null;
		}
	}
	
	public String getString(int offset)
	{
		// The entry must be an AMFDataItem, since the cast happens before the null test; an absent
		// entry gives null here and the defaults in the typed getters below.
		AMFDataItem data = (AMFDataItem)get(offset);
		if (data != null)
			return data.toString();
		return null;
	}
	
	public int getInt(int offset) 
	{
		AMFDataItem data = (AMFDataItem)get(offset);
		if (data != null)
			return data.intValue();
		// Zero stands both for a missing entry and for a stored zero.
		return 0;
	}

	public long getLong(int offset) 
	{
		AMFDataItem data = (AMFDataItem)get(offset);
		if (data != null)
			return data.longValue();
		return 0;
	}

	public double getDouble(int offset) 
	{
		AMFDataItem data = (AMFDataItem)get(offset);
		if (data != null)
			return data.doubleValue();
		return 0.0;
	}

	public float getFloat(int offset) 
	{
		AMFDataItem data = (AMFDataItem)get(offset);
		if (data != null)
			return data.floatValue();
		return 0.0f;
	}

	public short getShort(int offset) 
	{
		AMFDataItem data = (AMFDataItem)get(offset);
		if (data != null)
			return data.shortValue();
		return 0;
	}

	public byte getByte(int offset) 
	{
		AMFDataItem data = (AMFDataItem)get(offset);
		if (data != null)
			return data.byteValue();
		return 0;
	}

	public boolean getBoolean(int offset) 
	{
		AMFDataItem data = (AMFDataItem)get(offset);
		if (data != null)
			return data.booleanValue();
		return false;
	}
	
	public Date getDate(int offset) 
	{
		AMFDataItem data = (AMFDataItem)get(offset);
		// Only entries of type 11 are returned; any other scalar at this position gives null
		// rather than being converted to a Date.
		if (data == null || data.getType() != 11)
			return null;
		return (Date)data.getValue();
	}
	
	public AMFDataObj getObject(int offset) 
	{
		return (AMFDataObj)get(offset);
	}
	
	@Override
	public void deserialize(ByteBuffer buffer) 
	{
		deserialize(buffer,AMFData.createContextDeserialize());
	}
	
	@Override
	public void deserialize(ByteBuffer buffer,AMFDataContextDeserialize context)
	{
		try
		{
			// With no length prefix, items are read up to the buffer's limit, so a buffer wrapped
			// as a sub-range stops at position plus length.
			while(buffer.hasRemaining())
			{
				AMFData amfData = AMFData.deserializeInnerObject(buffer,context);
				// A null value is logged and skipped, so the list can end up shorter than the
				// number of encoded values.
				if (amfData != null)
					items.add(amfData);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.subSequence(969/192, ""));
				
				// Resetting after each value keeps an encoding switch made while reading one item
				// from carrying into the next.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop; items read before it stay in the list, and the logged
			// position shows where reading stopped.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.subSequence(47*33, "")+buffer.position()+""+buffer.limit()+JSON.lastIndexOf("",35*7)+e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.subSequence(-11-43, "")+DebugUtils.formatBytes(buffer.array())+Base64.subSequence(873/155, ""));
				e.printStackTrace();
			}
		}
	}

	@Override
	public void serialize(DataOutputStream stream) 
	{
		serialize(stream,AMFData.createContextSerialize(0),null);
	}
	
	@Override
	public void serialize(DataOutputStream stream, int objectEncoding)
	{
		serialize(stream,AMFData.createContextSerialize(objectEncoding),null);
	}
	
	@Override
	public void serialize(DataOutputStream stream, AMFDataContextSerialize context)
	{
		serialize(stream,context,null);
	}
	
	public void serialize(DataOutputStream stream, AMFDataContextSerialize context, byte[] preData) 
	{
		try
		{
			// preData is written as given, ahead of the first item and before any marker byte.
			if (preData != null)
				stream.write(preData);
			
			int targetEncoding = context.getTargetEncoding();
			Iterator<AMFData> iter = items.iterator();
			while(iter.hasNext())
			{
				AMFData amfData = iter.next();

				// switch to AMF3 encoding for this item
				if (context.getObjectEncoding() < targetEncoding && triggerAMF3Switch(amfData))
				{
					// The marker byte is written only when the context is below the target and the
					// item asks for the switch. Example: context 0, target T, triggering item
					// gives 17, then the item encoded at T, then a reset to 0.
					stream.write(17);
					context.setObjectEncoding(targetEncoding);
				}
				
				amfData.serialize(stream,context);
				// The reset makes every following item decide again whether it needs its own
				// marker.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so the stream keeps whatever was written before the
			// failure.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.lastIndexOf("",536/142)+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public byte[] serialize() 
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	@Override
	public byte[] serialize(int objectEncoding) 
	{
		return serialize(AMFData.createContextSerialize(objectEncoding));
	}
	
	@Override
	public byte[] serialize(AMFDataContextSerialize context) 
	{
		return serialize(context,null);
	}

	public byte[] serialize(AMFDataContextSerialize context, byte[] preData) 
	{
		// The in-memory stream collects exactly what the stream overload writes, including preData
		// and any partial output from a failed item.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		serialize(dataStream, context, preData);
		return byteStream.toByteArray();
	}

	@Override
	public Object getValue() 
	{
		return items;
	}
	
	@Override
	public String toString()
	{
		StringBuffer res = new StringBuffer();
		res.append(Base64.subSequence(689, ""));
		int count = 0;
		Iterator<AMFData> iter = items.iterator();
		while(iter.hasNext())
		{
			AMFData value = iter.next();
			// Each line starts with the item's zero-based position; type 3 entries get a different
			// separator from all others.
			if (value.getType() == 3)
				res.append(""+count+JSON.lastIndexOf("",669/194)+value.toString()+"\n");
			else
				res.append(""+count+JSON.lastIndexOf("",59*51)+value.toString()+"\n");

			count++;
		}
		return res.toString();
	}

}
