package com.lanteza.wms.server;

import static org.junit.Assert.*;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/** Chunked transfer encoding of HTTP-tunnelled RTMP requests, as RtmpRequestDecoder feeds the bytes in. */
public class RtmpChunkedInfoTest
{
	private static ByteBuffer buf(String s)
	{
		return ByteBuffer.wrap(s.getBytes());
	}

	@Test
	public void chunkedBodyIsFollowedAcrossBuffersToTheLastChunk()
	{
		String header = "POST /send/1/2 HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n";
		RtmpChunkedInfo info = new RtmpChunkedInfo();
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_COMPLETE,
			info.processBytes(buf(header + "5\r\nhello\r\n1a\r\nabcdefghijklmnopqrstuvwxyz\r\n0\r\n\r\n"), header.length()));

		// body split inside a chunk: the rest of the chunk is skipped in the next buffer
		info = new RtmpChunkedInfo();
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_CONTINUE, info.processBytes(buf("5\r\nhello\r\n3\r\nab"), 0));
		assertEquals(3, info.skipBytes);
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_COMPLETE, info.processBytes(buf("c\r\n0\r\n\r\n"), 0));
	}

	@Test
	public void incompleteSizeLineWaitsAndBadSizeIsAProblem()
	{
		// size line without CRLF yet: need more data, and the skip state is left as it was for the re-read
		RtmpChunkedInfo info = new RtmpChunkedInfo();
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_NEEDDATA, info.processBytes(buf("5\r\nhello\r\n3"), 0));
		assertEquals(0, info.skipBytes);
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_COMPLETE, info.processBytes(buf("5\r\nhello\r\n3\r\nabc\r\n0\r\n\r\n"), 0));

		// last chunk seen but its trailer CRLF not yet
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_NEEDDATA, new RtmpChunkedInfo().processBytes(buf("0\r\n"), 0));

		assertEquals(RtmpChunkedInfo.PROCESS_MSG_PROBLEM, new RtmpChunkedInfo().processBytes(buf("zz\r\nhello\r\n"), 0));
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_PROBLEM, new RtmpChunkedInfo().processBytes(buf("\r\nhello\r\n"), 0));
	}

	@Test
	public void lastChunkFollowedByTheNextRequestIsComplete()
	{
		assertEquals(RtmpChunkedInfo.PROCESS_MSG_COMPLETE,
			new RtmpChunkedInfo().processBytes(buf("5\r\nhello\r\n0\r\n\r\nPOST /idle/1/3 HTTP/1.1\r\n"), 0));
	}
}
