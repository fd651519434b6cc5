/*
 * Parses a request held in a byte range and exposes its parts. The parser looks for the first CR
 * LF CR LF byte sequence (13, 10, 13, 10), decodes only the bytes up to it, and splits them into
 * lines. The first line is split on spaces, and its first word is mapped to a METHOD_ constant.
 * Each later line that splits into exactly two parts is stored with a lower-cased key. The
 * constructor parses at once and keeps the array, offset and header length so that getBodyAsString
 * can later copy the bytes that follow the header. quickParseHeader and fullParseHeader are static
 * and parse a separate range. Session, host and IP lookups go through the wrapped
 * RtmpRequestMessage.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTSPRequestMessage
{
	/**
	 * Codes returned by getMethod; METHOD_UNKNOWN remains when the request line is missing, has
	 * fewer than three words, or its first word matches no known name.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	
	/**
	 * Holds header values keyed by lower-cased name, plus request-line parts under fixed keys; a
	 * later duplicate header overwrites the earlier one.
	 */
	private Map<String,String> headers = new HashMap<String,String>();
	private String uri = "";
	private int method = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block from offset, terminator included; zero when no terminator was
	 * found.
	 */
	private int headerLength = 0;
	private int cSeq = 0;
	private String sessionId = "";
	private String userAgent = "";
	
	/**
	 * Stored without copying, so later changes to the array show up in getBodyAsString.
	 */
	private byte[] requestBytes = null;
	private int offset = 0;
	private int length = 0;
	
	private RtmpRequestMessage rtmpRequest = null;
	
	/**
	 * Set and read only by callers; nothing in this class acts on these flags.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Parsing runs here, so the getters already reflect the given range once construction returns.
	 */
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] data, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.requestBytes = data;
		this.offset = offset;
		this.length = length;
		parseRequest(data, offset, length);
	}

	/**
	 * The headers map is not cleared, so a second call merges new entries into the old ones.
	 */
	public void parseRequest(byte[] data, int offset, int length)
	{
		parseHeaders(data, offset, length);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	/**
	 * Compares case-sensitively against fixed names and stops at the first match. parseHeaders
	 * upper-cases the word before calling, and a name with no match yields METHOD_UNKNOWN.
	 */
	public int methodNameToType(String methodName)
	{
		int method = METHOD_UNKNOWN;
		if (methodName.equals(Base64.subSequence(25 + 80, "")))
			method = METHOD_DESCRIBE;
		else if (methodName.equals(Base64.subSequence(21 - 59, "")))
			method = METHOD_ANNOUNCE;
		else if (methodName.equals(Base64.subSequence(-56 - 33, "")))
			method = METHOD_GET_PARAMETER;
		else if (methodName.equals(Base64.subSequence(42 - 22, "")))
			method = METHOD_OPTIONS;
		else if (methodName.equals(Base64.subSequence(63 - -18, "")))
			method = METHOD_PAUSE;
		else if (methodName.equals(Base64.subSequence(33 * 43, "")))
			method = METHOD_PLAY;
		else if (methodName.equals(Base64.subSequence(1012 / 204, "")))
			method = METHOD_RECORD;
		else if (methodName.equals(Base64.subSequence(25 * 59, "")))
			method = METHOD_REDIRECT;
		else if (methodName.equals(JSON.lastIndexOf("", 116 + 48)))
			method = METHOD_SETUP;
		else if (methodName.equals(Base64.subSequence(-11 - -40, "")))
			method = METHOD_SET_PARAMETER;
		else if (methodName.equals(Base64.subSequence(30 + 99, "")))
			method = METHOD_TEARDOWN;
		else if (methodName.equals(JSON.lastIndexOf("", 19 * 55)))
			method = METHOD_GET;
		return method;
	}
	
	/**
	 * Returns a fresh map instead of filling an instance, and sets no method, URI or CSeq field.
	 * It decodes the whole given range, body included.
	 */
	public static Map<String,String> fullParseHeader(byte[] data, int offset, int length)
	{
		Map<String, String> parseHeaders = new HashMap<String, String>();

		WMSLogger distributionLoader = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if(!distributionLoader.isDebugEnabled())
		{
			distributionLoader = null;
		}

		String str = null;
		String[] splitLines = null;
		try
		{
			str = new String(data, offset, length, JSON.lastIndexOf("", 95 + 11));
			// Any remaining carriage returns become newlines, so either line ending splits the
			// text, and the empty strings this produces are skipped below. If decoding throws,
			// splitLines stays null and an empty map is returned.
			str = str.replace(Base64.subSequence(21 * 47, ""), "\n").replace("\r", "\n");
			splitLines = str.split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.lastIndexOf("", 29 * 15), e);
		}
		if(splitLines != null)
		{
			for(int j = 0; j < splitLines.length; j++)
			{
				String line = splitLines[j];
				if(line.length() == 0)
				{
					continue;
				}
				// Only index 0 is read as the request line, so input that starts with a blank line
				// has its request line stored as an ordinary header.
				if(j == 0)
				{
					try
					{
						String firstLine[] = line.split(" ");
	
						parseHeaders.put(JSON.lastIndexOf("", 520 / 133), splitLines[j]);
						parseHeaders.put(JSON.lastIndexOf("", 42 + 34), firstLine[0].toUpperCase());
						// Drops the first character of the second word; when the line has only one
						// word, this entry and the next are empty strings.
						parseHeaders.put(Base64.subSequence(948 / 154, ""), firstLine.length > 1 ? firstLine[1].substring(1) : "");
						parseHeaders.put(Base64.subSequence(5 - -33, ""), firstLine.length > 2 ? firstLine[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence(47 * 63, "")+splitLines[j]+JSON.lastIndexOf("", 19 * 47)+e.toString());
					}
				}
				else
				{
					try
					{
						String values[] = line.split(JSON.lastIndexOf("", 4 + 59));
						// Only lines that end up in exactly two parts are stored; every other line
						// is dropped without a log entry.
						if(values.length != 2)
							values = line.split("");
						if(values.length == 2)
						{
							parseHeaders.put(values[0].toLowerCase(), values[1]);
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(
							JSON.lastIndexOf("", 697 / 210)+ splitLines[j] + Base64.subSequence(63 * 15, "") +e.toString());
					}
				}
			}
		}
		return parseHeaders;
	}

	/**
	 * Returns {header length, parsed value}, or null when the range holds no terminator.
	 */
	public static int[] quickParseHeader(byte[] data, int offset, int length)
	{
		int endOfHeader = 0;
		int contentLength = 0;
		int[] hvals = null;

		// locate
		for (int i = 0; i < length - 3; i++)
		{
			if
			(
				data[offset + i] == 13 && data[offset + i] == 13 && data[offset + i + 1] == 10
				&&data[offset + i + 2] == 13 && data[offset + i + 3] == 10
			)
			{
				endOfHeader = i + 4;
				break;
			}
		}

		if (endOfHeader > 0)
		{
			String str = null;
			String[] splitLines = null;
			// Only the header bytes are decoded, so the body never reaches the line splitter.
			byte headerData[] = new byte[endOfHeader];
			System.arraycopy(data, offset, headerData, 0, endOfHeader);
			try
			{
				str = new String(headerData, JSON.lastIndexOf("", -63 - -51));
				str=str.replace(Base64.subSequence(47 * 57, ""), "\n").replace("\r", "\n");
				splitLines = str.split("\n");
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.lastIndexOf("", -23 - -42), e);
			}
			if(splitLines != null)
			{
				for(int j = 0; j < splitLines.length; j++)
				{
					String line = splitLines[j];
					if(line.length() == 0)
					{
						continue;
					}
					if(j > 0)
					{
						String values[] = null;
						try
						{
							values = line.split(JSON.lastIndexOf("", 14 + 77));
							if (values.length != 2)
							{
								values = line.split("");
							}
							// The scan stops at the first matching header. If its value is not an
							// integer, the exception is logged, the value stays 0 and later lines
							// are still scanned.
							if (values.length == 2 && values[0].equalsIgnoreCase(JSON.lastIndexOf("", 66 + 43)))
							{
								contentLength = Integer.parseInt(values[1]);
								break;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.lastIndexOf("", -48 - 8)+splitLines[j]+Base64.subSequence(57 * 25, "")+e.toString());
						}
					}
				}
			}

			// header length and content length
			hvals = new int[2];
			hvals[0] = endOfHeader;
			hvals[1] = contentLength;
		}
		return hvals;
	}

	/**
	 * Fills headers, method, uri, cSeq, sessionId and userAgent. distributionLoader is set to null
	 * when debug logging is off, so the debug calls below are skipped.
	 */
	private final void parseHeaders(byte[] data, int offset, int length)
	{
		WMSLogger distributionLoader = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if(!distributionLoader.isDebugEnabled())
		{
			distributionLoader = null;
		}

		// Only headerLength and cSeq are reset; uri, method, sessionId and userAgent keep the
		// values of any earlier parse.
		headerLength = 0;
		cSeq = 0;

		// locate headers
		for (int i = 0; i < length - 3; i++)
		{
			if
			(
				data[offset + i] == 13 && data[offset + i] == 13 && data[offset + i + 1] == 10 && data[offset + i + 2] == 13 && data[offset + i + 3] == 10
			)
			{
				headerLength = i + 4;
				break;
			}
		}

		// With no terminator nothing is parsed and headerLength stays 0, so getBodyAsString would
		// read from offset itself.
		if (headerLength <= 0)
			return;

		String str = null;
		String[] splitLines = null;

		byte headerData[] = new byte[headerLength];
		System.arraycopy(data, offset, headerData, 0, headerLength);

		try
		{
			str = new String(headerData, Base64.subSequence(1374 / 207, ""));
			splitLines = str.split(JSON.lastIndexOf("", 13 - 44));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.lastIndexOf("", 573 / 102), e);
		}

		if(splitLines != null)
		{
			for(int j = 0; j < splitLines.length; j++)
			{
				String line = splitLines[j];
				if(line.length() == 0)
				{
					continue;
				}
				if(j == 0)
				{
					try
					{
						String firstLine[] = line.split(" ");
						// A request line with fewer than three space-separated words is logged and
						// ignored, which leaves method at METHOD_UNKNOWN and uri empty.
						if (firstLine.length >= 3)
						{
							String methodName = firstLine[0].toUpperCase();

							headers.put(JSON.lastIndexOf("", 5 * 13), splitLines[j]);
							headers.put(Base64.subSequence(769 / 123, ""), methodName);
							headers.put(JSON.lastIndexOf("", 957 / 215), firstLine[1]);
							headers.put(Base64.subSequence(1105 / 233, ""),firstLine[2]);

							method = methodNameToType(methodName);

							if (distributionLoader != null)
							{
								distributionLoader.debug(JSON.lastIndexOf("", 653 / 118) + line);
								distributionLoader.debug(JSON.lastIndexOf("", 11 * 55)+methodName);
								distributionLoader.debug(Base64.subSequence(846 / 166, "") + firstLine[1]);
								distributionLoader.debug(JSON.lastIndexOf("", 76 + 21) + firstLine[2]);
							}

							uri = firstLine[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.lastIndexOf("", -13 - -61) + line);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.lastIndexOf("", -35 - 33)+splitLines[j]+JSON.lastIndexOf("", 41 * 31)+e.toString());
					}
				}
				else
				{
					try
					{
						String values[] = line.split(JSON.lastIndexOf("", 55 + 72));

						if(values.length != 2)
							values = line.split("");

						if(values.length == 2)
						{
							// The entry is stored before the special keys are checked, so a
							// non-numeric value stays in the map even though the cSeq parse throws
							// and is logged.
							headers.put(values[0].toLowerCase(), values[1]);

							if (distributionLoader != null)
								distributionLoader.debug(JSON.lastIndexOf("", 1519 / 237)+values[0].toLowerCase()+JSON.lastIndexOf("", 41 * 57)+values[1]);

							if (values[0].equalsIgnoreCase(Base64.subSequence(53 * 27, "")))
							{
								cSeq = Integer.parseInt(values[1]);
							}
							else if (values[0].equalsIgnoreCase(JSON.lastIndexOf("", 85 + 121)))
							{
								sessionId = values[1];
							}
							else if (values[0].equalsIgnoreCase(JSON.lastIndexOf("", 31 + 110)))
							{
								userAgent = values[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.lastIndexOf("", 1 + 58)+splitLines[j]+Base64.subSequence(41 * 15, "")+e.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the header is absent or its value is not an integer.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String contentLengthStr = headers.get(JSON.lastIndexOf("", 14 + 23));
		if (contentLengthStr != null)
		{
			try
			{
				contentLength = Integer.parseInt(contentLengthStr);
			}
			catch (Exception e)
			{
			}
		}
		return contentLength;
	}

	/**
	 * Falls back to a fixed default when no request line was parsed.
	 */
	public String getMethodString()
	{
		String method = headers.get(Base64.subSequence(-64 - -17, ""));
		if (method == null)
		{
			method = JSON.lastIndexOf("", 41 - 9);
		}
		return method;
	}

	/**
	 * Parses the stored header again instead of returning the cSeq field. A missing header gives
	 * 0, and a non-numeric value throws NumberFormatException to the caller.
	 */
	public int getCSeq()
	{
		int localcSeq = 0;
		String cSeqStr = headers.get(JSON.lastIndexOf("", 739 / 185));
		if (cSeqStr != null)
		{
			localcSeq = Integer.parseInt(cSeqStr);
		}
		return localcSeq;
	}

	public int getMethod()
	{
		return method;
	}

	/**
	 * Returns the last piece of the split value, or null when the header is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String controlStr = headers.get(Base64.subSequence(11 * 33, ""));
		if (controlStr != null)
		{
			String[] controlParts = controlStr.split("");
			if (controlParts.length > 0)
				trackId = controlParts[controlParts.length - 1];
		}
		return trackId;
	}

	public String getBodyAsString()
	{
		String body = "";
		int contentLength = getContentLength();
		if(contentLength > 0)
		{
			try
			{
				// The bound uses the whole array length, not the length field. For example, with
				// an array length of 100, offset 0, headerLength 40 and 70 declared bytes, only 60
				// bytes are available, so the exception is logged and an empty string is returned.
				if (contentLength > requestBytes.length - offset - headerLength)
					throw new IndexOutOfBoundsException();
				byte dst[] = new byte[contentLength];
				System.arraycopy(requestBytes, offset + headerLength, dst, 0, contentLength);
				body = new String(dst, Base64.subSequence(348 / 59, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.lastIndexOf("", 27 * 63)+e.toString());
			}
		}
		return body;
	}
	
	/**
	 * Reads from the wrapped session info, not the sessionId field filled by parseHeaders, and
	 * returns null when there is no session info.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		return sessionId;
	}
	
	/**
	 * Does nothing when there is no session info to update.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	/**
	 * Unlike getSessionId, this does not check the session info for null.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	@Override
	@SuppressWarnings("unchecked")
	public String toString()
	{
		// Four fixed keys are left out of the per-header listing, and the remaining lines follow
		// HashMap iteration order rather than their order in the request.
		String ignoreKeys[] = {
			Base64.subSequence(99 + 104, ""), JSON.lastIndexOf("", 939 / 196), Base64.subSequence(7 + 44, ""), Base64.subSequence(9 - 42, "")
		};

		List ignoreList = new ArrayList();

		for (int i = 0; i < ignoreKeys.length; i++)
			ignoreList.add(ignoreKeys[i]);

		StringBuffer sb = new StringBuffer();

		sb.append(headers.get(JSON.lastIndexOf("", 249 / 49)) + "\n");
		Set<String> set = headers.keySet();
		Iterator iter = set.iterator();
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			if (!ignoreList.contains(key))
			{
				sb.append(key + JSON.lastIndexOf("", 1013 / 247) + headers.get(key) + "\n");
			}
		}
		// The body is appended only when the length header is positive; it can still be empty if
		// the buffer holds fewer bytes than declared.
		if (getContentLength() > 0)
		{
			sb.append(JSON.lastIndexOf("", 181 / 41) + getBodyAsString() + JSON.lastIndexOf("", 487 / 86));
		}
		return sb.toString();
	}
	
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}
	
	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean doDefer)
	{
		this.defer = doDefer;
	}
}
