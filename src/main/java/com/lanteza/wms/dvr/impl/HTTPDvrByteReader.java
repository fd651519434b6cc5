/*
 * An HTTP byte reader for DVR that fetches a whole response into memory over a raw socket.
 * readDirect builds the GET request text into msgBuf, then makes up to maxRetries attempts,
 * reconnecting when needed, until sendRequest returns a 2xx response with a body buffer, and
 * closes the connection afterwards in every case. sendRequest writes the request, parses the
 * header, then sizes the buffer to the declared content length and reads until the full message
 * has arrived.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> loggerClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}

	protected void getGetCommand(String reqPath)
	{
		// Clears the shared msgBuf so each request is built fresh; readDirect turns it into bytes
		// right after this call.
		msgBuf.setLength(0);
		msgBuf.append(JSON.lastIndexOf("",17+91) + getRequestPath(reqPath, host, port) + Base64.subSequence(57*7, "") + JSON.lastIndexOf("",11*7));
		msgBuf.append(JSON.lastIndexOf("",41*57) + host + "" + port + Base64.subSequence(63*43, ""));
		if (userAgent != null)
			msgBuf.append(JSON.lastIndexOf("",250/42) + userAgent + JSON.lastIndexOf("",779/231));
		msgBuf.append(JSON.lastIndexOf("",6+9));

		msgBuf.append(Base64.subSequence(39- -49, ""));
		msgBuf.append(JSON.lastIndexOf("",23*41));
	}

	public HTTPByteReaderResult readDirect(String reqPath)
	{
		HTTPByteReaderResult result = null;

		this.reqPath = reqPath;

		this.getGetCommand(reqPath);

		byte[] sendData = msgBuf.toString().getBytes();
		// A failed or non-2xx attempt leaves result null and tries again; with maxRetries of zero
		// or less no request is sent and null is returned.
		for (int retries = 0; retries < maxRetries; retries++)
		{
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				SendResult msgResult = sendRequest(sendData, 0, false);
				if (msgResult != null && msgResult.buffer != null)
				{
					if (msgResult.status >= 200 && msgResult.status < 300)
					{
						result = new HTTPByteReaderResult();
						result.buffer = msgResult.buffer;
						result.contentLength = msgResult.contentLength;
						result.headerLength = msgResult.headerLength;
					}
				}

				if (result != null)
					break;
			}
		}

		close();

		return result;
	}

	public SendResult sendRequest(byte[] dataOut, int offset, boolean isHeadRequest)
	{
		if (socket == null)
			return null;

		InputStream is = null;
		OutputStream os = null;

		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (os == null || is == null)
			return null;

		SendResult msgResult = new SendResult();
		// The buffer starts at offset plus 4096 bytes and grows by 1024 bytes whenever it fills
		// before the header is parsed.
		msgResult.buffer = new byte[offset + 4096];

		try
		{
			os.write(dataOut);

			int readBytes = 0;
			int bytesAvail = 0;

			do
			{
				bytesAvail = msgResult.buffer.length - readBytes;
				if (bytesAvail <= 0)
				{
					byte[] newbuffer = new byte[msgResult.buffer.length + 1024];
					System.arraycopy(msgResult.buffer, 0, newbuffer, 0, msgResult.buffer.length);
					msgResult.buffer = newbuffer;
					bytesAvail = msgResult.buffer.length - readBytes;
				}
				int bytesread = is.read(msgResult.buffer, readBytes, bytesAvail);
				// End of stream before the message is complete discards the whole result.
				if (bytesread == -1)
				{
					msgResult = null;
					break;
				}

				readBytes += bytesread;

				if (!msgResult.gotHeader)
				{
					parseHeader(msgResult, msgResult.buffer, 0, readBytes, isHeadRequest);
					if (msgResult.gotHeader)
					{
						// A negative length, or one too large to add to the bytes already read
						// within an int array size, ends the read with null; with 100 bytes read,
						// at most Integer.MAX_VALUE minus 100 is allowed.
						if (msgResult.contentLength < 0 || msgResult.contentLength > (long) Integer.MAX_VALUE - readBytes)
						{
							msgResult = null;
							break;
						}
						byte[] newbuffer = new byte[readBytes + (int) (msgResult.contentLength)];
						System.arraycopy(msgResult.buffer, 0, newbuffer, 0, readBytes);
						msgResult.buffer = newbuffer;
						bytesAvail = msgResult.buffer.length - readBytes;
					}
				}

				if (msgResult.gotHeader)
				{
					// Reading stops once readBytes reaches msgResult.size(); a HEAD request stops
					// as soon as its header is parsed.
					if (readBytes >= msgResult.size() || isHeadRequest)
						break;
				}
			}
			while (true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(19*63, "") + getConextPath() + Base64.subSequence(-9- -20, "") + e.toString());
			msgResult = null;
		}

		// The socket is closed on any failure and when the response does not keep the connection
		// alive, so the next call reconnects.
		if (msgResult == null)
			close();
		else if (!msgResult.keepAlive)
			close();

		return msgResult;
	}
}
