/*
 * Stores one scalar AMF value as a type code plus a Java object and converts it to and from AMF0
 * and AMF3 bytes, choosing the form from the context's current encoding. Reading always consumes
 * the marker byte itself; AMF3 XML and dates may be references into the context's object table, in
 * which case type and value are copied from that entry. Writing maps the type back to a marker,
 * and the accessors coerce the stored value with zero or false as fallback.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A simple AMF value: number (Double), boolean (Boolean), string (String), date (Date),
 * XML (String), null or undefined.
 */
public class AMFDataItem extends AMFData
{
	/**
	 * Kept in step with type: Double for 0, Boolean for 1, String for 2, 15 and 34, Date for 11,
	 * null for 5 and 6; serialization casts by type and relies on this.
	 */
	private Object value = null;

	public AMFDataItem()
	{
		this.type = 5;
	}

	public AMFDataItem(String value)
	{
		if (value == null)
			this.type = 5;
		else
		{
			this.type = 2;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		this.type = 0;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		this.type = 0;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(long value)
	{
		this.type = 0;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = 1;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			this.type = 5;
		else
		{
			this.type = 11;
			this.value = value;
		}
	}

	/**
	 * Reads a serialized AMF0 value (marker and data).
	 */
	public AMFDataItem(byte[] data)
	{
		// A fresh context starts in AMF0, so data must begin with an AMF0 scalar marker.
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataItem(ByteBuffer buffer)
	{
		deserialize(buffer);
	}

	public AMFDataItem(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		deserialize(buffer, context);
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	@Override
	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		int marker = buffer.get() & 0xff;
		if (context.isAMF0())
			deserializeAMF0(marker, buffer);
		else
			deserializeAMF3(marker, buffer, context);
	}

	private final void deserializeAMF0(int marker, ByteBuffer buffer)
	{
		switch (marker)
		{
			case 0:
				type = 0;
				value = Double.valueOf(buffer.getDouble());
				break;
			case 1:
				type = 1;
				value = Boolean.valueOf(buffer.get() != 0);
				break;
			case 2:
			{
				// Short strings carry an unsigned 16 bit length; marker 12 below uses a 32 bit
				// length but yields the same type 2.
				int len = buffer.getShort() & 0xffff;
				type = 2;
				value = readUTF8(buffer, len);
				break;
			}
			case 12:
			{
				int len = buffer.getInt();
				type = 2;
				value = readUTF8(buffer, len);
				break;
			}
			case 15:
			{
				int len = buffer.getInt();
				type = 15;
				value = readUTF8(buffer, len);
				break;
			}
			case 11:
			{
				double millis = buffer.getDouble();
				buffer.getShort(); // time zone, not used
				type = 11;
				value = new Date((long)millis);
				break;
			}
			case 5:
				type = 5;
				value = null;
				break;
			case 6:
			case 13:
				type = 6;
				value = null;
				break;
			default:
				throw new IllegalArgumentException("not a simple AMF0 value: " + marker);
		}
	}

	private final void deserializeAMF3(int marker, ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		switch (marker)
		{
			// AMF3 markers differ from AMF0: 0 is undefined and 1 null, and booleans carry no
			// payload because the marker (2 or 3) is the value.
			case 0:
				type = 6;
				value = null;
				break;
			case 1:
				type = 5;
				value = null;
				break;
			case 2:
				type = 1;
				value = Boolean.FALSE;
				break;
			case 3:
				type = 1;
				value = Boolean.TRUE;
				break;
			case 4:
			{
				int intValue = AMF3Utils.deserializeInt(buffer);
				// sign extend the 29 bit value
				intValue = (intValue << 3) >> 3;
				// E.g. a U29 of 0x1fffffff becomes 0xfffffff8 after << 3 and -1 after the
				// arithmetic >> 3.
				type = 0;
				value = Double.valueOf(intValue);
				break;
			}
			case 5:
				type = 0;
				value = Double.valueOf(buffer.getDouble());
				break;
			case 6:
				type = 2;
				value = AMF3Utils.deserializeString(buffer, context);
				break;
			case 7:
			case 11:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				// An even header is a reference: header 6 copies type and value from object index
				// 3; only inline values are added to the table.
				if ((header & 0x01) == 0)
				{
					copyFrom(context.getObject(header >> 1));
				}
				else
				{
					// Marker 7 becomes type 15 and marker 11 type 34, the types serializeAMF3 maps
					// back to these markers.
					type = marker == 7 ? 15 : 34;
					value = AMF3Utils.deserializeObjectString(buffer, header);
					context.addObject(this);
				}
				break;
			}
			case 8:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 0x01) == 0)
				{
					copyFrom(context.getObject(header >> 1));
				}
				else
				{
					type = 11;
					value = new Date((long)buffer.getDouble());
					context.addObject(this);
				}
				break;
			}
			default:
				throw new IllegalArgumentException("not a simple AMF3 value: " + marker);
		}
	}

	private final void copyFrom(AMFData data)
	{
		this.type = data.getType();
		this.value = data.getValue();
	}

	private static String readUTF8(ByteBuffer buffer, int len)
	{
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public void serialize(DataOutputStream stream, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(stream);
			else
				serializeAMF3(stream, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private final void serializeAMF0(DataOutputStream stream) throws IOException
	{
		switch (type)
		{
			case 0:
				stream.write(0);
				stream.writeDouble(((Double)value).doubleValue());
				break;
			case 1:
				stream.write(1);
				stream.write(((Boolean)value).booleanValue() ? 1 : 0);
				break;
			case 2:
			{
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				// A UTF-8 length above 65535 bytes needs the long string marker 12 with a 32 bit
				// length, e.g. a 70000-byte string.
				if (bytes.length > 0xffff)
				{
					stream.write(12);
					stream.writeInt(bytes.length);
				}
				else
				{
					stream.write(2);
					stream.writeShort(bytes.length);
				}
				stream.write(bytes);
				break;
			}
			// Both XML types are written as AMF0 marker 15, so type 34 reads back as type 15 from
			// AMF0.
			case 15:
			case 34:
			{
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				stream.write(15);
				stream.writeInt(bytes.length);
				stream.write(bytes);
				break;
			}
			case 11:
				stream.write(11);
				stream.writeDouble(((Date)value).getTime());
				stream.writeShort(0);
				break;
			case 6:
				stream.write(6);
				break;
			default:
				stream.write(5);
				break;
		}
	}

	private final void serializeAMF3(DataOutputStream stream, AMFDataContextSerialize context) throws IOException
	{
		switch (type)
		{
			case 0:
			{
				double d = ((Double)value).doubleValue();
				// Whole numbers within the signed 29 bit range -2^28 to 2^28-1 use the compact U29
				// form; fractions, larger values and negative zero stay doubles. E.g. 5.0 writes
				// 04 05, while -0.0 writes marker 5 and eight bytes.
				if (d == Math.rint(d) && d >= -0x10000000 && d <= 0x0fffffff && !(d == 0.0 && 1.0 / d < 0))
				{
					stream.write(4);
					AMF3Utils.serializeInt(stream, (int)d);
				}
				else
				{
					stream.write(5);
					stream.writeDouble(d);
				}
				break;
			}
			case 1:
				stream.write(((Boolean)value).booleanValue() ? 3 : 2);
				break;
			case 2:
				stream.write(6);
				context.writeString(stream, (String)value);
				break;
			case 15:
			case 34:
			{
				stream.write(type == 15 ? 7 : 11);
				// A repeated instance in the same AMF3 context writes only its index shifted left,
				// an even header.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
					AMF3Utils.serializeInt(stream, ref << 1);
				else
					AMF3Utils.serializeInlineString(stream, (String)value);
				break;
			}
			case 11:
			{
				stream.write(8);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
					AMF3Utils.serializeInt(stream, ref << 1);
				else
				{
					AMF3Utils.serializeInt(stream, 1);
					stream.writeDouble(((Date)value).getTime());
				}
				break;
			}
			case 6:
				stream.write(0);
				break;
			default:
				stream.write(1);
				break;
		}
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Double)
			return ((Double)value).doubleValue() != 0.0;
		// A string counts as true only for "true" in any case, after trimming spaces.
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return false;
	}

	public double doubleValue()
	{
		if (value instanceof Double)
			return ((Double)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1.0 : 0.0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
				return 0.0;
			}
		}
		return 0.0;
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	/**
	 * These casts truncate toward zero; long and int saturate at their limits and NaN gives 0,
	 * while short and byte narrow through int and wrap, e.g. 40000.7 as short is -25536.
	 */
	public long longValue()
	{
		return (long)doubleValue();
	}

	public int intValue()
	{
		return (int)doubleValue();
	}

	public short shortValue()
	{
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	@Override
	public String toString()
	{
		switch (type)
		{
			case 0:
			{
				double d = ((Double)value).doubleValue();
				// Whole numbers below 10^15 print without a decimal point, e.g. 3.0 prints 3 while
				// 2.5 and 1e20 use Double.toString.
				if (d == Math.rint(d) && Math.abs(d) < 1.0e15)
					return Long.toString((long)d);
				return Double.toString(d);
			}
			case 5:
				return "null";
			case 6:
				return "undefined";
			default:
				return String.valueOf(value);
		}
	}
}
