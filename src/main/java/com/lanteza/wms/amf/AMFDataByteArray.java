/*
 * Wraps raw bytes read from or written as AMF3 marker 12 with a U29 length header. Serialization
 * from an AMF0 context writes switch marker 17 and moves the context to AMF3 for this value only,
 * then back to 0.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * An AMF3 ByteArray. In AMF0 it is written as an AMF3 value behind the switch marker.
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] data = new byte[0];

	public AMFDataByteArray()
	{
		this.type = 35;
	}

	public AMFDataByteArray(byte[] data)
	{
		this.type = 35;
		this.data = data == null ? new byte[0] : data;
	}

	public AMFDataByteArray(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		this.type = 35;
		deserialize(buffer, context);
	}

	@Override
	public Object getValue()
	{
		return data;
	}

	@Override
	public void deserialize(ByteBuffer buffer)
	{
		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		context.setObjectEncoding(3);
		deserialize(buffer, context);
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// The header may already sit in the context when AMFData.deserializeAMF3 read it to test
		// the reference bit; an even header such as 4 points to object index 2.
		int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buffer);
		if ((header & 0x01) == 0)
		{
			AMFData ref = context.getObject(header >> 1);
			// A reference to anything other than a byte array leaves data unchanged.
			if (ref instanceof AMFDataByteArray)
				this.data = ((AMFDataByteArray)ref).data;
			return;
		}
		this.data = new byte[header >> 1];
		buffer.get(this.data);
		context.addObject(this);
	}

	@Override
	public void serialize(DataOutputStream stream, AMFDataContextSerialize context)
	{
		try
		{
			boolean switched = false;
			if (context.isAMF0())
			{
				stream.write(17);
				// Going from 0 to 3 clears the context's AMF3 reference tables, so references
				// written inside start again at index 0.
				context.setObjectEncoding(3);
				switched = true;
			}

			stream.write(12);
			int objectRef = context.getObjectReference(this);
			if (objectRef >= 0)
				AMF3Utils.serializeInt(stream, objectRef << 1);
			else
			{
				AMF3Utils.serializeInt(stream, (data.length << 1) | 1);
				stream.write(data);
			}

			if (switched)
				context.setObjectEncoding(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return "{ByteArray[" + data.length + "]}";
	}
}
