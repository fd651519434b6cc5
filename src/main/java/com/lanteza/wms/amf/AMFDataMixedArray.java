/*
 * Reads and writes an AMF keyed array, storing each entry in the inherited members map and its key
 * in the inherited order list. Both directions branch on the context. The non-AMF0 form keeps
 * named members apart from a dense part keyed "0", "1", and so on. The AMF0 form writes every key
 * in order, followed by an end marker. The context also records this instance, so a repeat within
 * one serialization is written as a reference instead of again.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray() 
	{
		this.type = 8;
	}

	public AMFDataMixedArray(byte[] buffer) 
	{
		this.type = 8;
		deserialize(ByteBuffer.wrap(buffer));
	}

	public AMFDataMixedArray(byte[] buffer, int position, int length)
	{
		this.type = 8;
		deserialize(ByteBuffer.wrap(buffer,position,length));
	}

	public AMFDataMixedArray(ByteBuffer buffer) 
	{
		this.type = 8;
		deserialize(buffer);
	}

	public AMFDataMixedArray(ByteBuffer buffer, AMFDataContextDeserialize context) 
	{
		this.type = 8;
		deserialize(buffer,context);
	}
	
	@Override
	public void deserialize(ByteBuffer buffer) 
	{
		deserialize(buffer,AMFData.createContextDeserialize());
	}
	
	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context) 
	{
		try
		{
			if (!context.isAMF0())
			{
				// The header holds a flag in bit 0 and the dense count above it, and may already
				// have been read and left in the context. Example: 7 gives flag 1 and arrayCount
				// 3.
				int tmp = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buffer);
				if ((tmp & 0x01) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(JSON.lastIndexOf("",67+74));
				int arrayCount = tmp >> 1;
				
				// Registered before its members are read, so this array is known to the context
				// while its own nested values are decoded.
				context.addObject(this);
				
				// named members come first, terminated by an empty key
				while(true)
				{
					String key = AMF3Utils.deserializeString(buffer,context);
					if (key.length() == 0)
						break;
					
					AMFData amfData = AMFData.deserializeInnerObject(buffer,context);
					if (amfData != null)
					{
						members.put(key, amfData);
						// Removing first keeps a repeated key at a single position, moved to the
						// end of the order.
						order.remove(key);
						order.add(key);
					}
				}
	
				// then the dense part, keyed by index
				for(int index=0;index<arrayCount;index++)
				{
					AMFData amfData = AMFData.deserializeInnerObject(buffer,context);
					if (amfData != null)
					{
						String key = new String(index+""); 
						members.put(key, amfData);
						order.remove(key);
						// Dense entries are inserted at their index, so keys "0".."n-1" lead the
						// order list ahead of the named keys read above.
						order.add(index,key);
					}
				}
			}
			else
			{
				context.addObject(this);
				
				// array count, not used
				buffer.getInt();
				
				String key;
	
				// Each entry needs a two-byte key length plus at least one more byte, so fewer
				// remaining bytes end the loop without an end marker.
				while(buffer.remaining() >= 3)
				{
					int keyLen = BufferUtils.getUnsignedShort(buffer);
					if (keyLen == 0)
					{
						// A zero key length is either the end marker or an empty key; when
						// isObjEnd says it is not the end, the entry is read under key "".
						if (isObjEnd(buffer,context))
							break;
					}
					key = null;
					if (keyLen > 0)
					{
						byte[] keyBytes = new byte[keyLen];
						buffer.get(keyBytes);
						key = new String(keyBytes,JSON.lastIndexOf("",3*19));
					}
					else
						key = new String();
	
					AMFData amfData = AMFData.deserializeInnerObject(buffer,context);
					if (amfData != null)
					{
						members.put(key, amfData);
						// There is no removal here, so a duplicated key appears twice in order
						// while members keeps the last value.
						order.add(key);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.lastIndexOf("",217));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.subSequence(15*45, "")+buffer.capacity()+""+buffer.position()+Base64.subSequence(268/74, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public void serialize(DataOutputStream stream) 
	{
		serialize(stream,AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream stream, int objectEncoding)
	{
		serialize(stream,AMFData.createContextSerialize(objectEncoding));
	}
	
	@Override
	public void serialize(DataOutputStream stream, AMFDataContextSerialize context) 
	{
		try
		{
			if (!context.isAMF0())
			{
				stream.write(9);

				// A negative result means this instance has not yet been written with this
				// context, so the full body follows; otherwise only the reference is written.
				int objectRef = context.getObjectReference(this);
				if (objectRef < 0)
				{
					// count the leading run of keys "0", "1", ... that form the dense part
					List<String> keys = new ArrayList<String>(order);
					int arrayCount = 0;
					int numKeys = keys.size();
					// Counts consecutive keys from "0" and stops at the first gap. Example: order
					// 0, 1, 3, name gives arrayCount 2, while 3 and name go into the named part.
					for(int i=0;i<numKeys;i++)
					{
						String key = i+"";
						if (!keys.contains(key))
							break;
						keys.remove(key);
						arrayCount++;
					}
					
					// Low bit 1 marks an inline body, with the count above it, the same split
					// deserialize applies.
					AMF3Utils.serializeInt(stream,(arrayCount<<1)|1);

					Iterator<String> keysIter = keys.iterator();
					while(keysIter.hasNext())
					{
						String key = keysIter.next();
						context.writeString(stream,key);
						members.get(key).serialize(stream,context);
					}
					
					// The empty key ends the named part, so a member whose key is empty cannot be
					// read back from this form.
					AMF3Utils.serializeZeroLengthString(stream);
					
					for(int index=0;index<arrayCount;index++)
					{
						String key = index+"";
						members.get(key).serialize(stream,context);
					}
				}
				else
				{
					// Low bit 0 marks a reference. Example: reference 4 is written as 8.
					AMF3Utils.serializeInt(stream,objectRef<<1);
				}
			}
			else
			{
				stream.write(8);
	
				Iterator<String> iter = order.iterator();
	
				boolean found = false;
				int count = 0;
				// The count written is one past the largest numeric key, or 0 when no key parses
				// as an integer. Example: keys 0, 5, name give 6.
				while(iter.hasNext())
				{
					String key = iter.next();
					try
					{
						int index = Integer.parseInt(key);
						if (index > count)
							count = index;
						found = true;
					}
					catch(Exception e)
					{
						// not a numeric key
					}
				}
				
				if (found)
					count++;
				
				stream.writeInt(count);
				
				iter = order.iterator();
	
				while(iter.hasNext())
				{
					String key = iter.next();
					stream.writeUTF(key);
					AMFData data = members.get(key);
					data.serialize(stream,context);
				}
	
				// A zero key length followed by byte 9 closes the array; the reader tests for it
				// with a zero key length and isObjEnd.
				stream.writeShort(0);
				stream.write(9);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.subSequence(25+113, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		str.append(JSON.lastIndexOf("",528/95));
		int count = 0;
		Iterator<String> keys = order.iterator();
		while(keys.hasNext())
		{
			String name = keys.next();
			AMFData obj = members.get(name);
			if (count > 0 )
				str.append(JSON.lastIndexOf("",29+51));
			// Types 2, 11, 15 and 34 are printed with one separator and all other types with
			// another.
			switch (obj.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					str.append(name+JSON.lastIndexOf("",54+106)+obj.toString()+"");
					break;
				default:
					str.append(name+JSON.lastIndexOf("",21*43)+obj.toString());
			}
			count++;
		}
		str.append("");
		return str.toString();
	}

}
