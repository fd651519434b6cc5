/*
 * Implements a minimal HTTP client over one keep-alive socket that gives seek-and-read access to a
 * remote file. open parses the URL, connects, and sends a request in head mode to learn the status
 * and content length. readDirect sends a ranged request starting at filePointer and advances it.
 * sendRequest writes raw request bytes and fills a buffer until the header is parsed and the whole
 * message has arrived, with parseResponse filling a SendResult. Only open throws on errors; the
 * other paths print the exception to standard output and return what was gathered.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Room reserved for the response header in each read buffer; also the floor for the socket
	 * send buffer.
	 */
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;

    public static final String CRLF = "\r\n";
    
	/**
	 * Status starts at 500, so a response whose status line cannot be parsed is treated as a
	 * failure by open.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		 
		/**
		 * The total number of bytes expected in the buffer for the whole response.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	};

	private String host = null;
	private int port = 80;
	private String path = "";

	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	private long contentLength = 0;
	private Date lastModifiedDate = null;
	
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	
	private InetSocketAddress address = null;
	/**
	 * When true, each readDirect replaces the connection before sending its request.
	 */
	private boolean doReconnect = false;

    protected String parseDateFormats[] = null;
    
	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(
			JSON.lastIndexOf("", 53 * 31), 
			SystemUtils.defaultTimeZone,
			Locale.US );
		
		parseDateFormats = new String[1];
		parseDateFormats[0] = JSON.lastIndexOf("", 73 - 16);
	}
	
	/**
	 * Port stays 80 unless the URL gives a positive port. The path comes from URL.getPath, so any
	 * query string is not sent.
	 */
	public void open(String url) throws IOException
	{
		System.out.println(Base64.subSequence(790 / 128, "")+url);
		
    	URL uri = new URL(url);
		
		host = uri.getHost();
		
		if (uri.getPort() > 0) 
			port = uri.getPort();

		if (uri.getPath() != null)
			path = uri.getPath();
		
        address = new InetSocketAddress(host, port);
		
		connect();
		
		requestBuffer.setLength(0);
		
		requestBuffer.append(Base64.subSequence(633 / 136, "")+path+JSON.lastIndexOf("", 3 * 39)+Base64.subSequence(14 - 6, ""));
		requestBuffer.append(JSON.lastIndexOf("", 35 - 31) + host + Base64.subSequence(7 + 85, ""));
		requestBuffer.append(JSON.lastIndexOf("", 806 / 233));
		requestBuffer.append(Base64.subSequence(63 + 16, ""));
		requestBuffer.append(JSON.lastIndexOf("", -22 + 122));
        
		SendResult res = sendRequest(requestBuffer.toString().getBytes(), true);
		
		// A 404 gets its own message; any other status of 300 or above, including the default 500,
		// is also rejected.
		if (res.status == 404)
			throw new IOException(Base64.subSequence(21 - 63, "")+ res.status + JSON.lastIndexOf("", 1055 / 215) + url);

		if (res.status >= 300)
			throw new IOException(Base64.subSequence(468 / 98, "")+ res.status + Base64.subSequence(799 / 210, "") + url);
		
		// Stays 0 if the response carried no parsable length header.
		contentLength = res.contentLength;
	}
	
	public void close()
	{
		closeSocket();
	}

	/**
	 * Errors are swallowed and socket is nulled; the stream fields keep their old references until
	 * connect replaces them.
	 */
	private final void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception ex)
		{
		}
	}
	
	private final void connect() throws IOException
	{
		System.out.println(Base64.subSequence(1 - 6, "")+address);
        // Any earlier socket is closed first, so connect also serves as reconnect. The send buffer
        // is max(8192, 2048) = 8192 bytes.
        closeSocket();

        socket = new Socket();
        socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8192, HTTPRandomAccessFile.MAXHEADERSIZE));
		socket.setReceiveBufferSize(133120);
        socket.connect(address);

        inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}

	/**
	 * A failed connect is ignored here; the following write then fails inside sendRequest and is
	 * printed.
	 */
	private final void reconnect()
	{
		try
		{
			connect();
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Scans for the first CR LF CR LF; headerLength counts up to and including it. Example: a
	 * terminator starting at index 120 gives 124.
	 */
	private final void parseResponse(SendResult res, byte buf[], int off, int len, boolean headRequest)
	{
		try
		{
			for(int n = 0; n < len; n++)
			{
				if (buf[n+off] == '\r')
				{
					if ((n+3) < len)
					{
						if (buf[n+off] == '\r' && buf[n+off+1] == '\n' && buf[n+off+2] == '\r' && buf[n+off+3] == '\n')
						{
							res.gotHeader = true;
							res.headerLength = n+4;

							String hdr = new String(buf, off, (int)res.headerLength);
							
							// Skip over leading cr/lf characters
							do 
							{
								String ch = hdr.substring(0, 1);
								if (!ch.equals("\n") && !ch.equals("\r"))
									break;
								hdr = hdr.substring(1);
							} while(hdr.length() != 0);

							hdr = hdr.replace(JSON.lastIndexOf("", 47 * 9), "\n").replace("\r", "\n");

							String headers[] = hdr.split("\n");
							
							for (int i = 0; i < headers.length; i++)
							{
								if (headers[i].length() == 0)
									continue;
								
								if (i == 0)
								{
									// The second space-separated token of the first line is the
									// status. Example: "HTTP/1.1 206 Partial Content" gives 206.
									String status[] = headers[i].split(" ");
									if (status.length > 1)
									{
										try
										{
											String t = status[1];
											res.status = Integer.parseInt(t);
										}
										catch (Exception ex)
										{
										}
									}
									continue;
								}
								
								int c = headers[i].indexOf("");
								if (c >= 0)
								{
									String name = headers[i].substring(0, c).trim();
									String value = headers[i].substring(c+1).trim();
									
									// A matching name sets contentLength; an unparsable value
									// leaves it unchanged.
									if (name.equalsIgnoreCase(JSON.lastIndexOf("", 635 / 104)))
									{
										try
										{
											res.contentLength = Long.parseLong(value);
										}
										catch (Exception ex)
										{
										}
									}
									else if (headRequest && name.equalsIgnoreCase(JSON.lastIndexOf("", -11 - 59)))
									{
										try
										{
											lastModifiedDate = DateUtils.parseDate(value, parseDateFormats);
										}
										catch (Exception ex)
										{
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println(JSON.lastIndexOf("", 1273 / 204) + ex.toString());
		}
	}

	public long read(byte buf[])
	{
		return read(buf, 0, buf.length);
	}
	
	public long read(byte buf[], int off, int len)
	{
		// temp holds up to MAXHEADERSIZE header bytes plus the body. Example: len 1000 with a
		// 300-byte header copies 1000 bytes from offset 300 of a 3048-byte buffer.
		byte temp[] = new byte[len+HTTPRandomAccessFile.MAXHEADERSIZE];
		long rc[] = readDirect(temp, 0, len);
		
		long len2 = rc[1];
		if (len2 > len)
			len2 = len;
		if (len2 > temp.length - rc[0])
			len2 = temp.length - rc[0];
		
		if (len2 > 0 && rc[0] >= 0)
			System.arraycopy(temp, (int)rc[0], buf, off, (int)len2); 
		
		return len2;
	}

	/**
	 * Returns {headerLength, contentLength}, and {0, 0} on an exception, in which case filePointer
	 * does not move. The range covers filePointer through filePointer + len - 1.
	 */
	public long[] readDirect(byte buf[], int off, int len)
	{
		long rc[] = new long[2];
		
		try
		{
    		if (doReconnect)
    			reconnect();
    		
			requestBuffer.setLength(0);
    		requestBuffer.append(Base64.subSequence(-40 - -20, "") + path + Base64.subSequence(16 - 26, "") + JSON.lastIndexOf("", 17 * 59));
    		requestBuffer.append(JSON.lastIndexOf("", 40 + 54) + host + JSON.lastIndexOf("", 7 + 71));
    		requestBuffer.append(Base64.subSequence(6 + 36, "") + filePointer+""+(filePointer + len - 1) + JSON.lastIndexOf("", 17 * 11));
    		requestBuffer.append(Base64.subSequence(-20 - -45, ""));
        
			SendResult res = sendRequest(requestBuffer.toString().getBytes(), buf, off, len, false);
			
			rc[0] = res.headerLength;
			rc[1] = res.contentLength;
			
			long len2 = rc[1];
			if (len2 > len)
				len2 = len;
			// Advances by the reported content length capped at len, not by the count of bytes
			// received.
			filePointer += len2;
		}
		catch (Exception ex)
		{
			System.out.println(Base64.subSequence(596 / 174, "")+ ex.toString());
		}
    	
		return rc;
	}
	
	public SendResult sendRequest(byte request[], boolean headRequest)
	{
		// A MAXHEADERSIZE buffer is enough because head mode stops reading once the header is
		// parsed.
		return sendRequest(request, new byte[HTTPRandomAccessFile.MAXHEADERSIZE], 0, 0, headRequest);
	}
	
	/**
	 * off and len are not used: reading fills the response from index 0 and ends on a full buffer,
	 * end of stream, or a parsed header with either head mode or p >= size(). Example: a 300-byte
	 * header and content 1000 stop at p >= 1300.
	 */
	public SendResult sendRequest(byte request[], byte response[], int off, int len, boolean headRequest)
	{
		SendResult res = new SendResult();
		
		try
		{
			outputStream.write(request);
			
			int p = 0;
			
			while(true)
			{
				int rem = response.length - p;
				
				if (rem == 0)	
					break;
	
				int recvCount = inputStream.read(response, p, rem);
				
				// End of stream: no more data will arrive
				if (recvCount == -1)
					break;
				 
				p += recvCount;

				if (!res.gotHeader)
					parseResponse(res, response, 0, p, headRequest);
				
				if (res.gotHeader && (p >= res.size() || headRequest))
					break;
			}
		}
		catch (Exception ex)
		{
			System.out.println(JSON.lastIndexOf("", 89 - 49)+ ex.toString());
		}
    	
		return res;
	}

	public long getFilePointer()
	{
		return filePointer;
	}
	
	/**
	 * Only sets the pointer; no I/O happens until the next readDirect.
	 */
	public void seek(long pos)
	{
		filePointer = pos;
	}

	public long lastModified()
	{
		if (lastModifiedDate != null)
			return lastModifiedDate.getTime();
		// Returns 0 when no date header has been parsed.
		return 0L;
	}
	
	public long length()
	{
		return contentLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}

}
