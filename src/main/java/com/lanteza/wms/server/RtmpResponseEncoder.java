/*
 * MINA demuxing encoder for RtmpResponseMessage. It builds an HTTP-style status line and headers,
 * appends the body and writes both as one buffer, notifying the message's response listeners
 * before and after the write. outputHeader can also measure the header size without writing
 * anything when it is given a null buffer.
 */
package com.lanteza.wms.server;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

import com.lanteza.util.HTTPUtils;

public class RtmpResponseEncoder implements MessageEncoder
{
	private static final Set messageTypes;
	static
	{
		Set types = new HashSet();
		types.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(types);
	}

	private static final byte[] CRLF = { 0x0d, 0x0a };

	public Set getMessageTypes()
	{
		return messageTypes;
	}

	private static String headerString(RtmpResponseMessage msgRes)
	{
		// With headers suppressed the result is empty, so only the body is written.
		if (!msgRes.isSendHeader())
			return "";
		StringBuffer sb = new StringBuffer();
		int statusCode = msgRes.getResponseCode();
		sb.append(msgRes.getProtocolStr() + " " + statusCode + " " + HTTPUtils.statusCodeToStr(statusCode) + "\r\n");
		Map<String, String> headers = msgRes.getHeaders();
		Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, String> entry = it.next();
			sb.append(entry.getKey() + ": " + entry.getValue() + "\r\n");
		}
		// Content-Length is added only when the caller has not set it, in any case. A forced
		// length of zero or more wins over the body size: a forced 5000 with a 10-byte body sends
		// 5000.
		if (msgRes.getHeader("Content-Length") == null)
		{
			long contentLength = msgRes.getForcedContentLength() >= 0 ? msgRes.getForcedContentLength() : msgRes.getBodyLength();
			sb.append("Content-Length: " + contentLength + "\r\n");
		}
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Writes the status line and headers of msgRes to out (when out is not null).
	 * 
	 * @return the size of the status line and headers in bytes
	 */
	public static int outputHeader(RtmpResponseMessage msgRes, ByteBuffer out)
	{
		// getBytes uses the platform default charset.
		byte[] header = headerString(msgRes).getBytes();
		if (out != null)
			out.put(header);
		return header.length;
	}

	public void encode(IoSession session, Object msgObj, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage msgRes = (RtmpResponseMessage) msgObj;

		List<IResponseListener> listeners = msgRes.getResponseListeners();
		if (listeners != null)
		{
			for(int i=0;i<listeners.size();i++)
				listeners.get(i).onResponseWriteStart(msgRes);
		}

		// When the body is suppressed, no body bytes are written, yet the header's Content-Length
		// still gives the body size unless a length is forced.
		byte[] body = msgRes.isSendBody() ? msgRes.getBodyBytesArray() : null;
		// The 1024 spare bytes are room for the headers; auto-expand grows the buffer if the
		// headers are longer.
		ByteBuffer bb = ByteBuffer.allocate(1024 + (body == null ? 0 : body.length));
		bb.setAutoExpand(true);
		outputHeader(msgRes, bb);
		if (body != null)
			bb.put(body);
		// flip sets the limit to the bytes written and rewinds, so out receives exactly the header
		// plus the body.
		bb.flip();
		out.write(bb);

		if (listeners != null)
		{
			for(int i=0;i<listeners.size();i++)
				listeners.get(i).onResponseWriteStop(msgRes);
		}
	}
}
