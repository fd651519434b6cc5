package com.lanteza.wms.netconnection;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.lanteza.wms.stream.MediaStreamMap;

/** RTMP messages the other side sends over an outgoing connection. */
public class NetConnectionProcessDataTest
{
	@Test
	public void pingRequestIsAnsweredWithAPingResponseCarryingItsTimestamp()
	{
		NetConnection conn = new NetConnection(null, 1)
		{
			public MediaStreamMap getStreams()
			{
				return null;
			}
		};
		// chunk stream 2, user control message (type 4): ping request (event 6), timestamp 0x1234
		byte[] ping = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, 0, 0, 0x12, 0x34};
		NetConnectionProcessData.processNextRequest(conn, ByteBuffer.wrap(ping), 0, ping.length, new ArrayList());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		conn.getRespFunctions().output(out, 128);
		byte[] pong = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 0, 0, 0x12, 0x34};
		assertArrayEquals(pong, out.toByteArray());
	}
}
