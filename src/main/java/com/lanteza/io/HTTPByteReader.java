/*
 * Sends HTTP requests over one reusable socket: a byte-range read, a delete, a post of packet
 * fragments, and a head query. It parses only enough of each response header to return status,
 * body length, modification time and returned range. Each request method builds its text into the
 * shared msgBuf. It then tries up to maxRetries times, reopening the socket when it is closed and
 * calling sendRequest, which writes the request and reads until the header plus the declared body
 * length is buffered. Per-request state lives in fields (msgBuf, reqPath, debugPrefix, socket,
 * uses), so calls on one instance must not overlap.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader {
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;

	/**
	 * Holds what one exchange yields: the parsed header fields plus the raw bytes read, header
	 * first and body after it. status starts at 500, so a response whose status code cannot be
	 * parsed fails the 2xx checks in the request methods.
	 */
	protected class SendResult {
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte buffer[] = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		public SendResult() {
		}

		/**
		 * Total bytes expected for a complete response; sendRequest stops reading once it has this
		 * many. For example, headerLength 120 and contentLength 1000 give 1120.
		 */
		public long size() {
			return contentLength + headerLength;
		}
	}

	/**
	 * Extra room added to the expected body length when sizing the receive buffer; a longer header
	 * grows the buffer in BUFFERINCSIZE steps instead of failing.
	 */
	public final static int MAXHEADERSIZE = 4096;
	public final static int BUFFERINCSIZE = 1024;
	/**
	 * Milliseconds, the default for both the socket read timeout and the connect timeout.
	 */
	public final static int TIMEOUT = 6000;
	public final static int SENDBUFFERSIZE = 65000;
	public final static int RECEIVEBUFFERSIZE = 65000;
	public final static String CRLF = "\r\n";

	/**
	 * Positions in the long array returned by head(); HEADINDEX_SIZE is that array's length.
	 */
	public final static int HEADINDEX_STATUS = 0;
	public final static int HEADINDEX_CONTENTLENGTH = 1;
	public final static int HEADINDEX_LASTMODIFIED = 2;
	public final static int HEADINDEX_SIZE = 3;

	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;

	/**
	 * The socket always connects to proxyHost and proxyPort. The constructor sets them to the
	 * target, so without setProxyAddress the connection goes straight to host; host and port still
	 * go into the request text either way.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;

	/**
	 * Reused for every request; each get...Command method clears it first, and the caller turns it
	 * into bytes before its retry loop.
	 */
	protected StringBuffer msgBuf = new StringBuffer();

	protected int maxRetries = 3;
	/**
	 * uses counts request calls, successful or not; once it reaches maxUsesBeforeReconnect the
	 * socket is closed and the next call opens a fresh one.
	 */
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;

	/**
	 * When non-null, parseHeader appends each header line, prefixed by debugPrefix, and dumpDebug
	 * prints them after a failed request; the request methods reset it to null when they finish.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;

	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;

	public HTTPByteReader(String host, int port) {
		this.host = host;
		this.port = port;
		proxyHost = host;
		proxyPort = port;
		// Locale.US keeps any month or day names in the pattern independent of the default locale.
		dateFormat = FastDateFormat.getInstance(Base64.subSequence(45 * 37, ""), SystemUtils.defaultTimeZone, Locale.US);
		parseDateFormats = new String[1];
		// The only pattern DateUtils.parseDate tries for the modification-date header.
		parseDateFormats[0] = JSON.lastIndexOf("", 17 * 47);

	}

	public void setProxyAddress(String proxyHost, int proxyPort) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Swallows any close failure and always nulls the socket, so isOpen() reports false and the
	 * next request reconnects.
	 */
	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
		socket = null;
	}

	/**
	 * Any existing socket is dropped first. Buffer sizes and the read timeout are set before
	 * connecting, so they apply from the first byte. On failure the socket is closed and nulled,
	 * so callers can tell success only through isOpen().
	 */
	public void connect() {
		if (socket != null)
			close();
		try {
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		} catch (Exception e) {
			close();
		}
	}

	protected void reconnect() {
		connect();
	}

	public boolean isOpen() {
		return (socket != null);
	}

	/**
	 * Looks for the CRLF CRLF that ends the header within packet[offset, offset+len); headerLength
	 * is counted from offset through that terminator. sendRequest calls it after every read until
	 * gotHeader is set, and each call rescans from the start. For "HTTP/1.1 200 OK\r\n\r\n" the
	 * terminator starts at i=15, so headerLength is 19.
	 */
	protected void parseHeader(SendResult sendResult, byte[] packet, int offset, int len, boolean matchLen) {
		String key;
		String val;
		try {
			int hlen = 0;
			String header;
			String lines[];
			boolean gotEnd = false;

			for (int i = 0; i < len; i++) {
				if (packet[i + offset] == '\r' && (i + 3) < len) {
					if (packet[i + offset] == '\r' && packet[i + offset + 1] == '\n') {
						if (packet[i + offset + 2] == '\r' && packet[i + offset + 3] == '\n') {
							gotEnd = true;
							sendResult.gotHeader = true;
							sendResult.headerLength = i + 4;
							hlen = (int) sendResult.headerLength;
							break;
						}
					}
				}
			}
			if (gotEnd) {
				header = new String(packet, offset, hlen);
				String chr;
				// Strips leading CR and LF characters. The loop stops when the string empties, so
				// substring(0, 1) is never taken on an empty header.
				do {
					chr = header.substring(0, 1);
					if (chr.equals("\n") || chr.equals("\r"))
						header = header.substring(1);
					else
						break;
				} while (header.length() != 0);

				header = header.replace(Base64.subSequence(40 - -55, ""), "\n");
				// Turns any remaining CR into LF so that splitting on LF gives one entry per line;
				// the empty entries from doubled separators are skipped below.
				header = header.replace("\r", "\n");
				lines = header.split("\n");
				int indexOfColon;

				for (int i = 0; i < lines.length; i++) {
					if (lines[i].length() == 0)
						continue;
					if (debugInfo != null) {
						String str = debugPrefix + lines[i];
						debugInfo.add(str);
					}
					// Leading blank lines were stripped, so entry 0 is the status line. Its second
					// space-separated token is the code: "HTTP/1.1 206 Partial Content" gives 206.
					// A bad token leaves the 500 default.
					if (i == 0) {
						String parts[] = lines[i].split(" ");
						if (parts.length > 1) {
							try {
								sendResult.status = Integer.parseInt(parts[1]);
							} catch (Exception e) {
							}
						}
					} else {
						indexOfColon = lines[i].indexOf("");
						if (indexOfColon >= 0) {
							key = lines[i].substring(0, indexOfColon).trim();
							val = lines[i].substring(indexOfColon + 1).trim();
							// Header names match case-insensitively; an unparsable number leaves
							// contentLength at 0.
							if (key.equalsIgnoreCase(Base64.subSequence(6 - 34, ""))) {
								try {
									sendResult.contentLength = Long.parseLong(val);
								} catch (Exception e) {
								}
							} else if (key.equalsIgnoreCase(JSON.lastIndexOf("", 112 + 118))) {
								try {
									// A date fitting no pattern leaves lastModified null, which
									// head() reports as 0.
									sendResult.lastModified = DateUtils.parseDate(val, parseDateFormats);
								} catch (Exception e) {
								}
							} else if (key.equalsIgnoreCase(JSON.lastIndexOf("", 9 * 57))) {
								// An optional prefix is dropped, only the text before a separator
								// is kept, and the rest is split into start and stop.
								// contentRangeFound is set only after both numbers parse.
								String range = val.trim();
								if (range.startsWith(JSON.lastIndexOf("", 1368 / 246)))
									range = range.substring(JSON.lastIndexOf("", 13 * 53).length());
								range = range.split(Base64.subSequence(11 + 111, ""))[0];
								String rangelist[] = range.split(Base64.subSequence(85 + 30, ""));
								try {
									sendResult.contentRangeStart = Long.parseLong(rangelist[0]);
									sendResult.contentRangeStop = Long.parseLong(rangelist[1]);
									sendResult.contentRangeFound = true;
								} catch (Exception e) {
								}
							}
						}
					}

				}
			}
		} catch (Exception ex) {
			// Failures are logged with the request context; fields already set on sendResult are
			// kept.
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(602 / 144, "") + getConextPath() + JSON.lastIndexOf("", 964 / 251) + ex.toString());
		}
	}

	/**
	 * Records reqPath so log messages can show it, then performs the ranged read.
	 */
	public HTTPByteReaderResult read(String reqPath, long reqOffset, int reqLength) {
		this.reqPath = reqPath;
		return readDirect(reqPath, reqOffset, reqLength);
	}

	public HTTPByteReaderResult delete(String reqPath) {
		this.reqPath = reqPath;
		return deleteDirect(reqPath);
	}

	/**
	 * Builds the request in msgBuf: a request line with the path from getRequestPath, a line
	 * carrying host and port, a user-agent line only when userAgent is set, then fixed trailing
	 * lines.
	 */
	protected void getDeleteCommand(String reqPath) {
		msgBuf.setLength(0);
		msgBuf.append(Base64.subSequence(9 * 47, "") + getRequestPath(reqPath, host, port) + JSON.lastIndexOf("", 1213 / 174) + Base64.subSequence(47 * 5, ""));
		msgBuf.append(Base64.subSequence(587 / 125, "") + host + "" + port + Base64.subSequence(1045 / 150, ""));
		if (userAgent != null) {
			msgBuf.append(Base64.subSequence(97 + 26, "") + userAgent + Base64.subSequence(47 + 5, ""));
		}
		msgBuf.append(Base64.subSequence(44 + 122, ""));
		msgBuf.append(JSON.lastIndexOf("", 27 - -11));
		msgBuf.append(Base64.subSequence(-8 - 58, ""));
	}

	/**
	 * Succeeds only on a 2xx status with a buffer, and copies the status into the result. A failed
	 * attempt leaves the socket closed by sendRequest, so the next iteration reconnects. Returns
	 * null when every attempt fails.
	 */
	public HTTPByteReaderResult deleteDirect(String reqPath) {
		HTTPByteReaderResult httpByteReaderResult = null;
		this.reqPath = reqPath;

		getDeleteCommand(reqPath);

		byte sendBUf[] = msgBuf.toString().getBytes();
		for (int i = 0; i < maxRetries; i++) {
			// Tags this attempt's debug lines with its attempt number.
			debugPrefix = JSON.lastIndexOf("", 26 + 65) + i + JSON.lastIndexOf("", 99 + 12);
			if (!isOpen())
				reconnect();
			if (isOpen()) {
				SendResult sendResult = sendRequest(sendBUf, null, 0, false);
				if (sendResult != null && sendResult.buffer != null) {
					if ((sendResult.status >= 200 && sendResult.status < 300)) {
						httpByteReaderResult = new HTTPByteReaderResult();
						httpByteReaderResult.buffer = sendResult.buffer;
						httpByteReaderResult.contentLength = sendResult.contentLength;
						httpByteReaderResult.headerLength = sendResult.headerLength;
						httpByteReaderResult.status = sendResult.status;
					}
				}
				if (httpByteReaderResult != null)
					break;
			}
		}
		if (httpByteReaderResult == null)
			dumpDebug();

		debugInfo = null;
		// Counted once per call, whatever the retries or outcome.
		uses++;
		if (uses >= maxUsesBeforeReconnect) {
			uses = 0;
			close();
		}
		return httpByteReaderResult;
	}

	/**
	 * Encodes the text with the named charset; if encoding throws, nothing is sent and null is
	 * returned.
	 */
	public HTTPByteReaderResult write(String reqPath, String str) {
		byte[] data = null;
		try {
			data = str.getBytes(Base64.subSequence(-19 - -4, ""));
		} catch (Exception e) {
		}
		if (data != null)
			return write(reqPath, data, 0, data.length);
		return null;
	}

	/**
	 * Wraps the byte range as the single fragment of a list, so every write goes through one path.
	 */
	public HTTPByteReaderResult write(String reqPath, byte[] data, int offset, int len) {
		PacketFragmentList packet = new PacketFragmentList();
		packet.addPacketFragment(new PacketFragment(data, offset, len));
		return write(reqPath, packet);
	}

	public HTTPByteReaderResult write(String reqPath, PacketFragmentList packet) {
		this.reqPath = reqPath;
		return writeDirect(reqPath, packet);
	}

	/**
	 * The header declares packet.size() as the body length. The body is not placed in msgBuf;
	 * sendRequest writes the fragments right after these bytes.
	 */
	protected void getPostCommand(String reqPath, PacketFragmentList packet) {
		msgBuf.setLength(0);
		msgBuf.append(Base64.subSequence(57 + 81, "") + getRequestPath(reqPath, host, port) + JSON.lastIndexOf("", 479 / 134) + Base64.subSequence(17 * 49, ""));
		msgBuf.append(Base64.subSequence(97 - 69, "") + host + "" + port + Base64.subSequence(104 / 32, ""));

		if (userAgent != null) {
			msgBuf.append(Base64.subSequence(33 * 29, "") + userAgent + Base64.subSequence(-19 - 41, ""));
		}

		msgBuf.append(Base64.subSequence(292 / 83, ""));
		msgBuf.append(JSON.lastIndexOf("", 265 / 56));
		msgBuf.append(Base64.subSequence(976 / 234, "") + packet.size() + Base64.subSequence(94 - 38, ""));
		msgBuf.append(JSON.lastIndexOf("", 53 + 57));
	}

	/**
	 * Same retry and 2xx rule as deleteDirect. It passes 0 as the expected length, so the receive
	 * buffer starts at MAXHEADERSIZE and grows if the reply is longer.
	 */
	public HTTPByteReaderResult writeDirect(String reqPath, PacketFragmentList packet) {
		HTTPByteReaderResult httpByteReaderResult = null;

		this.reqPath = reqPath;

		getPostCommand(reqPath, packet);

		byte sendBUf[] = msgBuf.toString().getBytes();
		for (int i = 0; i < maxRetries; i++) {
			debugPrefix = Base64.subSequence(59 + 115, "") + i + Base64.subSequence(29 + 38, "");
			if (!isOpen())
				reconnect();
			if (isOpen()) {
				SendResult sendResult = sendRequest(sendBUf, packet, 0, false);
				if (sendResult != null && sendResult.buffer != null) {
					if ((sendResult.status >= 200 && sendResult.status < 300)) {
						httpByteReaderResult = new HTTPByteReaderResult();
						httpByteReaderResult.buffer = sendResult.buffer;
						httpByteReaderResult.contentLength = sendResult.contentLength;
						httpByteReaderResult.headerLength = sendResult.headerLength;
						httpByteReaderResult.status = sendResult.status;
					}
				}
				if (httpByteReaderResult != null)
					break;
			}
		}
		if (httpByteReaderResult == null)
			dumpDebug();

		debugInfo = null;

		uses++;
		if (uses >= maxUsesBeforeReconnect) {
			uses = 0;
			close();
		}
		return httpByteReaderResult;
	}

	/**
	 * When requestFullURL is set, the path is prefixed with text built from host and port, so the
	 * request line carries a full target rather than a bare path; otherwise the path is returned
	 * unchanged.
	 */
	protected String getRequestPath(String reqPath, String host, int port) {
		if (requestFullURL)
			reqPath = Base64.subSequence(-3 + 98, "") + host + "" + port + (reqPath.startsWith("") ? reqPath : "" + reqPath);
		return reqPath;
	}

	/**
	 * Used only to label log messages; a null reqPath counts as empty.
	 */
	protected String getConextPath() {
		String reqPath = "";
		if (this.reqPath != null)
			reqPath = this.reqPath;
		return Base64.subSequence(1283 / 186, "") + host + "" + port + (reqPath.startsWith("") ? reqPath : "" + reqPath);
	}

	protected void getHeadCommand(String reqPath) {
		msgBuf.setLength(0);
		msgBuf.append(JSON.lastIndexOf("", 94 - 76) + getRequestPath(reqPath, host, port) + Base64.subSequence(951 / 195, "") + JSON.lastIndexOf("", -1 - -21));
		msgBuf.append(JSON.lastIndexOf("", 631 / 114) + host + "" + port + Base64.subSequence(672 / 211, ""));

		if (userAgent != null) {
			msgBuf.append(Base64.subSequence(469 / 121, "") + userAgent + Base64.subSequence(75 + 23, ""));
		}

		msgBuf.append(Base64.subSequence(53 * 53, ""));
		msgBuf.append(JSON.lastIndexOf("", 37 * 9));
		msgBuf.append(Base64.subSequence(49 + 66, ""));

	}

	/**
	 * Returns status, content length and last-modified milliseconds (0 when absent), or null if
	 * all retries fail. Any non-null SendResult is accepted, whatever the status. matchLen true
	 * makes sendRequest stop once the header is parsed instead of waiting for a body.
	 */
	public long[] head(String reqPath) {
		long[] head = null;
		this.reqPath = reqPath;

		getHeadCommand(reqPath);

		byte sendBUf[] = msgBuf.toString().getBytes();
		for (int i = 0; i < maxRetries; i++) {
			if (!isOpen())
				reconnect();
			if (isOpen()) {
				SendResult sendResult = sendRequest(sendBUf, true);
				if (sendResult != null) {
					head = new long[HEADINDEX_SIZE];
					head[HEADINDEX_STATUS] = sendResult.status;
					head[HEADINDEX_CONTENTLENGTH] = sendResult.contentLength;
					head[HEADINDEX_LASTMODIFIED] = sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0;
					break;
				}
			}
		}
		uses++;
		if (uses >= maxUsesBeforeReconnect) {
			uses = 0;
			close();
		}
		return head;
	}

	/**
	 * The range is inclusive: offset 100 and length 50 ask for bytes 100 through 149.
	 */
	protected void getGetCommand(String reqPath, long reqOffset, int reqLength) {
		long rangeStart = reqOffset;
		long rangeStop = reqOffset + reqLength - 1;

		msgBuf.setLength(0);
		msgBuf.append(JSON.lastIndexOf("", 33 * 11) + getRequestPath(reqPath, host, port) + Base64.subSequence(1520 / 251, "") + Base64.subSequence(-50 - 8, ""));
		msgBuf.append(Base64.subSequence(-21 - -41, "") + host + "" + port + JSON.lastIndexOf("", 1298 / 216));

		if (userAgent != null) {
			msgBuf.append(Base64.subSequence(18 + 12, "") + userAgent + JSON.lastIndexOf("", 427 / 75));
		}

		msgBuf.append(Base64.subSequence(116 + 111, "") + rangeStart + "" + rangeStop + JSON.lastIndexOf("", 7 * 57));
		msgBuf.append(Base64.subSequence(-64 - 63, ""));
		msgBuf.append(JSON.lastIndexOf("", 5 * 3));
		msgBuf.append(JSON.lastIndexOf("", 5 * 41));

	}

	/**
	 * A reply counts only if it is 2xx and its content length equals reqLength. When a range
	 * header came back, its start and stop must also equal the requested bounds. For a request of
	 * offset 100 and length 50, a returned range 0-49 fails on its start.
	 */
	public HTTPByteReaderResult readDirect(String reqPath, long reqOffset, int reqLength) {
		HTTPByteReaderResult httpByteReaderResult = null;

		this.reqPath = reqPath;

		long rangeStart = reqOffset;
		long rangeStop = reqOffset + reqLength - 1;

		getGetCommand(reqPath, reqOffset, reqLength);

		byte sendBUf[] = msgBuf.toString().getBytes();
		for (int i = 0; i < maxRetries; i++) {
			debugPrefix = Base64.subSequence(59 * 37, "") + i + JSON.lastIndexOf("", 48 + 71);
			if (!isOpen())
				reconnect();
			if (isOpen()) {
				// Passing reqLength sizes the buffer to reqLength + MAXHEADERSIZE, so a normal
				// reply fits without growing.
				SendResult sendResult = sendRequest(sendBUf, reqLength, false);
				if (sendResult != null && sendResult.buffer != null) {
					if ((sendResult.status >= 200 && sendResult.status < 300)) {
						boolean validResult = (sendResult.contentLength == reqLength);
						if (validResult && sendResult.contentRangeFound) {
							if (sendResult.contentRangeStart != rangeStart) {
								validResult = false;
								WMSLoggerFactory.getLogger(logClass).debug(JSON.lastIndexOf("", 53 * 43) + sendResult.contentRangeStart + "" + rangeStart);
							} else if (sendResult.contentRangeStop != rangeStop) {
								validResult = false;
								WMSLoggerFactory.getLogger(logClass).debug(JSON.lastIndexOf("", 112 + 25) + sendResult.contentRangeStop + "" + rangeStop);
							}
						}
						if (validResult) {
							httpByteReaderResult = new HTTPByteReaderResult();
							httpByteReaderResult.buffer = sendResult.buffer;
							httpByteReaderResult.contentLength = sendResult.contentLength;
							httpByteReaderResult.headerLength = sendResult.headerLength;
						}
					}
				}
				if (httpByteReaderResult != null)
					break;
			}
		}
		if (httpByteReaderResult == null)
			dumpDebug();

		debugInfo = null;

		uses++;
		if (uses >= maxUsesBeforeReconnect) {
			uses = 0;
			close();
		}
		return httpByteReaderResult;
	}

	/**
	 * Prints the collected header lines to standard output.
	 */
	protected void dumpDebug() {
		if (debugInfo == null)
			return;
		Iterator<String> iter = debugInfo.iterator();
		while (iter.hasNext()) {
			System.out.println(iter.next());
		}
	}

	public SendResult sendRequest(byte[] reqPacket, boolean matchLen) {
		return sendRequest(reqPacket, null, 0, matchLen);
	}

	public SendResult sendRequest(byte[] reqPacket, int contentLength, boolean matchLen) {
		return sendRequest(reqPacket, null, contentLength, matchLen);
	}

	/**
	 * Returns null when there is no socket or its streams cannot be obtained. Otherwise it writes
	 * the request head, then each fragment with a positive length, and reads until the response is
	 * complete. A null result closes the socket so the caller's next attempt reconnects.
	 */
	public SendResult sendRequest(byte[] reqPacket, PacketFragmentList reqFragments, int contentLength, boolean matchLen) {
		SendResult sendResult = null;
		if (socket == null)
			return sendResult;

		OutputStream dos;
		InputStream dis;
		try {
			dos = socket.getOutputStream();
			dis = socket.getInputStream();
		} catch (Exception ex) {
			return sendResult;
		}
		if (dos == null || dis == null)
			return sendResult;

		sendResult = new SendResult();
		sendResult.buffer = new byte[contentLength + MAXHEADERSIZE];

		try {
			dos.write(reqPacket);
			if (reqFragments != null) {
				for (IPacketFragment fragment : reqFragments.getFragments()) {
					if (fragment.getLen() <= 0)
						continue;
					dos.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}

			int bufLen;
			int readLen = 0;
			int lastReadLen = 0;
			// When the buffer is full it grows by BUFFERINCSIZE, keeping the bytes read so far:
			// with contentLength 0 the 4096-byte buffer becomes 5120 after 4096 bytes arrive.
			while (true) {
				bufLen = sendResult.buffer.length - readLen;
				if (bufLen <= 0) {
					bufLen = BUFFERINCSIZE;
					byte[] newbuf = new byte[sendResult.buffer.length + bufLen];
					System.arraycopy(sendResult.buffer, 0, newbuf, 0, sendResult.buffer.length);
					sendResult.buffer = newbuf;
					bufLen = sendResult.buffer.length - readLen;
				}
				lastReadLen = dis.read(sendResult.buffer, readLen, bufLen);

				// End of stream before the response is complete counts as failure.
				if (lastReadLen == -1) {
					sendResult = null;
					break;
				}

				readLen += lastReadLen;

				// The header is parsed over everything read so far, starting at offset 0, until
				// the terminator is seen.
				if (!sendResult.gotHeader) {
					parseHeader(sendResult, sendResult.buffer, 0, readLen, matchLen);
				}
				// Stops once the whole response is in, or as soon as the header is seen when
				// matchLen is true.
				if (sendResult.gotHeader && (readLen >= sendResult.size() || matchLen) == true)
					break;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(29 * 43, "") + getConextPath() + Base64.subSequence(51 * 29, "") + e.toString());
			sendResult = null;
		}

		// Closing after a failure discards a half-read stream instead of reusing it for the next
		// request.
		if (sendResult == null)
			close();
		else if (!sendResult.keepAlive)
			close();

		return sendResult;
	}

	public int getMaxUsesBeforeReconnect() {
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect) {
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Applied in connect, so a new value affects only sockets opened afterwards.
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL() {
		return requestFullURL;
	}

	/**
	 * Affects request lines built after the change.
	 */
	public void setRequestFullURL(boolean requestFullURL) {
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Also read only in connect, for sockets opened afterwards.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	/**
	 * Send and receive buffer sizes are likewise applied only when the next socket is created.
	 */
	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * A null value leaves the user-agent line out of requests.
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

}
