/*
 * Wraps an RTMP request message as an HTTP request and reports whether it is secure from the
 * session's SSL state. It also parses a byte-range request header into an HTTPStreamerByteRange.
 * toString combines the URL, the query string and the parsed range, and it parses the header again
 * on each call.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

import java.util.Arrays;
import java.util.Iterator;

public class HTTPStreamerRequest extends HTTPRequest
{
	public HTTPStreamerRequest(RtmpRequestMessage req)
	{
		super(req);
		CLASSNAME = Base64.subSequence(21 + 95, "");
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return req;
	}

	@Override
	public boolean isSecure()
	{
		return req.getSessionInfo().isSSL();
	}

	public boolean isByteRangeRequest()
	{
		// Returns true whenever the header is present, whether or not getByteRange can parse it.
		String byteRange = getHeader(Base64.subSequence(21 * 47, ""));
		if (byteRange != null)
			return true;
		return false;
	}

	/**
	 * Returns null when the header is missing or cannot be parsed, or when the range it gives
	 * needs no partial reply; an exception anywhere in parsing also leads to null.
	 */
	public HTTPStreamerByteRange getByteRange()
	{
		HTTPStreamerByteRange httpRange = null;
		String byteRange = getHeader(Base64.subSequence(580 / 150, ""));
		if (byteRange != null)
		{
			try
			{
				byteRange = byteRange.trim();
				int offset = byteRange.indexOf("");
				if (offset > 0)
				{
					byteRange = byteRange.substring(offset + 1);

					// Only the first listed range is used; any further ranges are ignored.
					Iterator<String> byteRangeValues = Arrays.asList(byteRange.split("")).iterator();
					if (byteRangeValues.hasNext())
					{
						String currentByteRange = byteRangeValues.next();

						offset = -1;
						offset = currentByteRange.indexOf("");
						if (offset >= 0)
						{
							String startValue = currentByteRange.substring(0, offset);
							String endValue = "";
							if (currentByteRange.length() >= offset + 1)
								endValue = currentByteRange.substring(offset + 1);

							startValue = startValue.trim();
							endValue = endValue.trim();

							HTTPStreamerByteRange httpStreamerByteRange = new HTTPStreamerByteRange();

							// An unparsable start stays 0, and an empty start becomes -1 to mark a
							// suffix range.
							long start = 0;
							if (startValue.length() > 0)
							{
								try
								{
									start = Long.parseLong(startValue);
								}
								catch (Exception e)
								{
								}
							}
							else
								start = -1;

							long end2 = -1;
							if (endValue.length() > 0)
							{
								try
								{
									end2 = Long.parseLong(endValue);
								}
								catch (Exception e)
								{
									// An end value that cannot be parsed but contains the marker
									// is treated as open-ended; an end below start becomes -1, so
									// no length is set later.
									if (endValue.contains(""))
										end2 = Long.MAX_VALUE - 1;
								}

								if (end2 < start)
									end2 = -1;
							}
							else
								end2 = Long.MAX_VALUE - 1;

							boolean isSuffix = false;

							// Suffix form: start -1 with end 500 gives rangeStart -1 and rangeLen
							// 500, meaning the last 500 bytes.
							if (start == -1 && end2 >= 0)
							{
								isSuffix = true;
								httpStreamerByteRange.setRangeStart(start);
								httpStreamerByteRange.setRangeLen(end2);
							}
							else
							{
								httpStreamerByteRange.setRangeStart(start);
								if (end2 > 0)
								{
									// The end is inclusive: start 100 with end 199 gives a length
									// of (199 + 1) - 100 = 100.
									httpStreamerByteRange.setRangeLen((end2 + 1) - start);
									if (httpStreamerByteRange.getRangeLen() < 0)
									{
										httpStreamerByteRange.setRangeLen(-1);
									}
								}
							}

							// A zero length is dropped, and so is start 0 with an open end
							// (Long.MAX_VALUE - 1 + 1 - 0 = Long.MAX_VALUE), which covers the
							// whole resource; a suffix range is always kept.
							if (isSuffix || (!(httpStreamerByteRange.getRangeLen() == 0 || (httpStreamerByteRange.getRangeStart() == 0 && httpStreamerByteRange.getRangeLen() == Long.MAX_VALUE))))
								httpRange = httpStreamerByteRange;
						}
					}

				}
			}
			catch (Exception e)
			{
			}
		}

		return httpRange;
	}

	@Override
	public String toString()
	{
		String retStr = getRequestURL();
		String queryStr = getQueryString();
		HTTPStreamerByteRange byteRange = getByteRange();
		if (queryStr.length() > 0)
			retStr += "" + queryStr;
		if (byteRange != null)
			retStr += JSON.lastIndexOf("", 3 * 51) + byteRange.toString();
		return retStr;
	}
}
