/*
 * Drives the RTMP request decoder with a handshake that arrives first in part and then in full. A
 * proxy session returns the shared RtmpSessionInfo, in which decodable records the protocol and
 * content length. decode then passes the whole buffer on as one message.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

/** First bytes of a connection: an RTMP handshake is told apart and passed on once 4 bytes are there. */
public class RtmpRequestDecoderTest
{
	private static IoSession session(final RtmpSessionInfo info)
	{
		// Every getAttribute call returns the same info, so state set in decodable is visible to
		// decode.
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[] { IoSession.class },
			(p, m, a) -> m.getName().equals("getAttribute") ? info : null);
	}

	@Test
	public void rtmpHandshakeIsTakenAsRtmp() throws Exception
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, null);
		RtmpRequestDecoder decoder = new RtmpRequestDecoder();
		// Three bytes are too few to decide, and the protocol stays 0.
		assertSame(MessageDecoderResult.NEED_DATA, decoder.decodable(session(info), ByteBuffer.wrap(new byte[] { 3, 0, 0 })));
		assertEquals(0, info.getProtocol());

		byte[] c0c1 = new byte[1 + 1536];
		c0c1[0] = 3;
		assertSame(MessageDecoderResult.OK, decoder.decodable(session(info), ByteBuffer.wrap(c0c1)));
		// 1 + 1536 bytes starting with version 3 set protocol 1 and a content length of 1537.
		assertEquals(1, info.getProtocol());
		assertEquals(c0c1.length, info.getContentLength());

		// decode hands the whole buffer on as one RTMP request message
		final Object[] out = new Object[1];
		ProtocolDecoderOutput output = (ProtocolDecoderOutput)Proxy.newProxyInstance(ProtocolDecoderOutput.class.getClassLoader(),
			new Class<?>[] { ProtocolDecoderOutput.class }, (p, m, a) -> { if (m.getName().equals("write")) out[0] = a[0]; return null; });
		ByteBuffer in = ByteBuffer.wrap(c0c1);
		assertSame(MessageDecoderResult.OK, decoder.decode(session(info), in, output));
		RtmpRequestMessage msg = (RtmpRequestMessage)out[0];
		assertEquals(1, msg.getProtocol());
		assertEquals(c0c1.length, msg.getContentLength());
		// The message body is the input buffer itself, and decode leaves it fully read.
		assertSame(in, msg.getBody());
		assertFalse(in.hasRemaining());
	}
}
