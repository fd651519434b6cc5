package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * Base of all AMF values. The type of a value is its AMF0 marker:
 * 0 number, 1 boolean, 2 string, 3 object, 5 null, 6 undefined, 8 mixed (ECMA) array,
 * 10 array, 11 date, 15 XML document, 34 AMF3 XML, 35 AMF3 byte array.
 * 
 * serialize() writes the type marker followed by the value. deserialize() of a container
 * (object, array, mixed array, byte array) expects the data that follows its marker;
 * deserializeInnerObject() reads a marker and the value behind it.
 */
public abstract class AMFData
{
	/**
	 * 6 (undefined) until a subclass sets its own type.
	 */
	protected int type = 6;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void deserialize(ByteBuffer buffer);

	public abstract void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context);

	public abstract void serialize(DataOutputStream stream, AMFDataContextSerialize context);

	public void serialize(DataOutputStream stream)
	{
		// Encoding 0 is AMF0.
		serialize(stream, createContextSerialize(0));
	}

	public void serialize(DataOutputStream stream, int objectEncoding)
	{
		serialize(stream, createContextSerialize(objectEncoding));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		serialize(dataStream, context);
		return byteStream.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True when the value is written in AMF3 when the peer speaks AMF3 (complex values
	 * and values that only AMF3 knows); simple values stay AMF0.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// A null value never switches the encoding.
		if (data == null)
			return false;
		switch (data.getType())
		{
			case 3:
			case 8:
			case 10:
			case 15:
			case 34:
			case 35:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Reads one value (marker and data) in the encoding the context is in. An AMF0
	 * switch marker (17) switches the context to AMF3 for the value that follows.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		if (!buffer.hasRemaining())
			return null;

		// A context already in AMF3 reads AMF3 markers throughout; 17 only matters in AMF0.
		if (!context.isAMF0())
			return deserializeAMF3(buffer, context);

		// The marker is only peeked. AMFDataItem reads it itself, while containers consume it here
		// before their constructor runs.
		int marker = buffer.get(buffer.position()) & 0xff;
		switch (marker)
		{
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:
			case 11:
			case 12:
			case 13:
			case 15:
				return new AMFDataItem(buffer, context);
			case 3:
			{
				buffer.get();
				return new AMFDataObj(buffer, context);
			}
			case 16:
			{
				// typed object: the class name is not kept
				buffer.get();
				// The class name is a u16 length followed by its bytes.
				int nameLen = buffer.getShort() & 0xffff;
				buffer.position(buffer.position() + nameLen);
				return new AMFDataObj(buffer, context);
			}
			case 7:
			{
				buffer.get();
				int index = buffer.getShort() & 0xffff;
				// AMF0 reference: a 16 bit index into objects added to the context so far.
				return context.getObject(index);
			}
			case 8:
			{
				buffer.get();
				return new AMFDataMixedArray(buffer, context);
			}
			case 10:
			{
				buffer.get();
				return new AMFDataArray(buffer, context);
			}
			case 17:
			{
				buffer.get();
				context.setObjectEncoding(3);
				try
				{
					return deserializeAMF3(buffer, context);
				}
				finally
				{
					// Restored in finally, so the context is back in AMF0 for the next value even
					// when decoding throws.
					context.setObjectEncoding(0);
				}
			}
			default:
				throw new IllegalArgumentException("unsupported AMF0 type: " + marker);
		}
	}

	private static AMFData deserializeAMF3(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// Also peeked here, so AMFDataItem can read the AMF3 marker itself.
		int marker = buffer.get(buffer.position()) & 0xff;
		switch (marker)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 11:
				return new AMFDataItem(buffer, context);
			case 9:
			{
				buffer.get();
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 0x01) == 0)
					return context.getObject(header >> 1);
				// The header is already consumed. setIntData hands it to the constructor so it is
				// not read twice.
				context.setIntData(header);
				// an empty first key means the array has no named members
				if (buffer.hasRemaining() && buffer.get(buffer.position()) == 0x01)
					return new AMFDataArray(buffer, context);
				return new AMFDataMixedArray(buffer, context);
			}
			case 10:
			{
				buffer.get();
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 0x01) == 0)
					return context.getObject(header >> 1);
				context.setIntData(header);
				return new AMFDataObj(buffer, context);
			}
			case 12:
			{
				buffer.get();
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 0x01) == 0)
					return context.getObject(header >> 1);
				context.setIntData(header);
				return new AMFDataByteArray(buffer, context);
			}
			default:
				throw new IllegalArgumentException("unsupported AMF3 type: " + marker);
		}
	}
}
