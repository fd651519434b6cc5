/*
 * Round-trips RTMP command bodies through AMFDataList. Each test builds a list, serializes it and
 * checks chosen bytes of the encoding. It then reads the bytes back with the byte-array
 * constructor and compares the typed values. The second and third tests cover switching from AMF0
 * to AMF3 partway through a message. In one the serialize context targets encoding 3; in the other
 * a byte-array member sits inside an AMF0 object.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import org.junit.Test;

/** RTMP command bodies: AMFDataList serialized and read back as the RTMP request/response code does. */
public class AMFDataListTest
{
	@Test
	public void connectCommandRoundTripsInAMF0()
	{
		AMFDataList cmd = new AMFDataList();
		cmd.add("connect");
		cmd.add(1.0);
		AMFDataObj props = new AMFDataObj();
		props.put("app", "live");
		props.put("fpad", false);
		cmd.add(props);
		// An empty AMFDataItem reads back with type 5, the AMF0 null marker.
		cmd.add(new AMFDataItem());

		byte[] bytes = cmd.serialize();
		// AMF0 string marker, 16 bit length, text; then number marker and 8 byte double
		assertEquals(2, bytes[0]);
		// Bytes 1 and 2 hold the big-endian length, so bytes[1] is 0 and bytes[2] is 7. The text
		// fills bytes 3 to 9, and the number marker 0 sits at byte 10.
		assertEquals(7, bytes[2]);
		assertEquals("connect", new String(bytes, 3, 7));
		assertEquals(0, bytes[10]);
		assertEquals(1.0, java.nio.ByteBuffer.wrap(bytes, 11, 8).getDouble(), 0);

		AMFDataList back = new AMFDataList(bytes);
		assertEquals(4, back.size());
		assertEquals("connect", back.getString(0));
		// The number is stored as the double 1.0 and is read back here as the int 1.
		assertEquals(1, back.getInt(1));
		AMFDataObj obj = back.getObject(2);
		assertEquals("live", obj.getString("app"));
		assertFalse(obj.getBoolean("fpad"));
		assertEquals(5, back.getType(3));
		// Index 4 is past the four items, and getType returns -1 there rather than throwing.
		assertEquals(-1, back.getType(4));
	}

	@Test
	public void mixedArraySwitchesToAMF3ForAnAMF3Peer()
	{
		AMFDataMixedArray arr = new AMFDataMixedArray();
		arr.put("0", "first");
		arr.put("1", "second");
		arr.put("code", "NetStream.Play.Start");
		AMFDataList msg = new AMFDataList();
		msg.add("onStatus");
		msg.add(arr);

		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		ctx.setTargetEncoding(3);
		byte[] bytes = msg.serialize(ctx);
		// the name stays AMF0, the array is preceded by the AMF3 switch marker and written as AMF3 array (9)
		int arrayStart = 3 + "onStatus".length();
		// 17 is the AMF0 marker that switches to AMF3, and 9 is the AMF3 array marker.
		assertEquals(17, bytes[arrayStart]);
		assertEquals(9, bytes[arrayStart + 1]);
		// The U29 value (2 << 1) | 1 = 5 has its low bit set, meaning inline, and a dense count of
		// 2 for keys "0" and "1"; "code" goes to the associative part.
		assertEquals((2 << 1) | 1, bytes[arrayStart + 2]);

		AMFDataList back = new AMFDataList(bytes);
		assertEquals(2, back.size());
		assertEquals("onStatus", back.getString(0));
		AMFDataMixedArray got = (AMFDataMixedArray)back.get(1);
		assertEquals("first", got.getString("0"));
		assertEquals("second", got.getString("1"));
		assertEquals("NetStream.Play.Start", got.getString("code"));
	}

	@Test
	public void byteArrayMemberSwitchesToAMF3ForItsOwnValueOnly()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("data", new AMFDataByteArray(new byte[]{1, 2, 3}));
		obj.put("code", "NetStream.Data.Start");
		AMFDataList msg = new AMFDataList();
		msg.add("onData");
		msg.add(obj);
		msg.add("done");

		// Plain serialize(), with no context. The "code" member after the byte array and the
		// trailing "done" argument both read back correctly, so the switch ends with the array
		// value.
		AMFDataList back = new AMFDataList(msg.serialize());
		assertEquals(3, back.size());
		AMFDataObj got = back.getObject(1);
		assertArrayEquals(new byte[]{1, 2, 3}, (byte[])got.get("data").getValue());
		assertEquals("NetStream.Data.Start", got.getString("code"));
		assertEquals("done", back.getString(2));
	}
}
