/*
 * Static helpers for HTTP work: they send a request through URLConnection and save the response
 * body to a file or a byte array, build and split query strings, split header values at commas
 * outside quotes, split cookie text into key/value pairs, build cookie header values with expiry
 * dates, and map status codes to text. Both request methods run in the same order: open the
 * connection, set the method and headers, write any body, then read the response. The only shared
 * state is the COOKIEDATEFORMAT constant, which both cookie formatters use.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * Pinned to GMT and the US locale so cookie expiry dates come out the same on every server.
	 * FastDateFormat instances can be shared across threads, unlike SimpleDateFormat. The pattern
	 * is the text that Base64.subSequence returns.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT =  FastDateFormat.getInstance(Base64.subSequence(2 - 9, ""), TimeZone.getTimeZone("GMT"), Locale.US);

	/**
	 * Returns true only when the whole response body has been copied into outFile. Any exception
	 * while connecting, sending or reading ends in the empty catch and returns false without
	 * logging. Each map in httpRequestHeaderList adds its String entries as request properties,
	 * and a later entry with the same key replaces an earlier one.
	 */
	public static boolean HTTPRequestToFile(File outFile, String urlStr, String httpMethodString, String postDataStr, List httpRequestHeaderList)
	{
		boolean rVal = false;
		try
		{
			// A failed delete is only logged; the FileOutputStream opened below with append false
			// truncates the file anyway.
			if (outFile.exists())
				outFile.delete();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(JSON.lastIndexOf("", 1182 / 243)+outFile+Base64.subSequence(39 * 5, "")+ex.toString());
		}

		URLConnection urlConnection = null;
		try
		{
			URL url = new URL(urlStr);
 		 	urlConnection = url.openConnection();

			urlConnection.setDoInput(true);
			// doOutput must be set before getOutputStream is called. On the JDK's
			// HttpURLConnection, writing a body with no method given sends the request as POST.
			urlConnection.setDoOutput(true);
			
			urlConnection.setUseCaches(false);
			
			// The method is set only for HTTP(S) connections; other URL schemes ignore it, and
			// null keeps the connection's default.
			if (httpMethodString != null && urlConnection instanceof HttpURLConnection)
				((HttpURLConnection)urlConnection).setRequestMethod(httpMethodString);

			if (httpRequestHeaderList != null)
			{
				Iterator itRequestHeader = httpRequestHeaderList.iterator();
				while(itRequestHeader.hasNext())
				{
					Map httpRequestHeaderMap = (Map)itRequestHeader.next();
					Iterator it = httpRequestHeaderMap.keySet().iterator();
					while (it.hasNext())
					{
						String k = (String)it.next();
						String v = (String)httpRequestHeaderMap.get(k);
						urlConnection.setRequestProperty(k,v);
					}
				}
			}
			
            // The body has to be written before getInputStream, because reading the response sends
            // the request. An unsupported charset name throws here, so the method returns false.
            if (postDataStr != null)
            {
            	byte data[] = postDataStr.getBytes(Base64.subSequence(35 + 123, ""));
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                out.write(data);
                out.flush();
                out.close();
                out = null;
            }

			DataInputStream dataInputStream = null;
			DataOutputStream dataOutputStream = null;
			try
			{
				dataInputStream = new DataInputStream(urlConnection.getInputStream());
				dataOutputStream = new DataOutputStream(new FileOutputStream(outFile ,false));
				int bufSize = 65536;
				byte buf[] = new byte[bufSize];
				while(true)
				{
					// read returns -1 only at end of stream; otherwise it returns a count from 0
					// to bufSize, and only that many bytes are written.
					int read = dataInputStream.read(buf,0,bufSize);
					if (read == -1)
							break;
					dataOutputStream.write(buf,0,read);
					// Pauses once per chunk, so a 1,048,576-byte body read in full 65,536-byte
					// chunks pauses at least 16 times. An interrupt here throws and the result
					// becomes false.
					Thread.sleep(1);
				}
			}
			finally
			{
				// Runs whether or not the copy finished, so both streams are closed even after a
				// read error.
				FileUtils.closeQuietly(dataInputStream);	
				dataInputStream = null;
				FileUtils.closeQuietly(dataOutputStream);	
				dataOutputStream = null;
			}
			// Reached only when no exception was thrown.
			rVal = true;
		}
		catch (Exception e)
		{
		}
		return rVal;
	}

	/**
	 * No response headers are collected, and maxBytes 0 means no size limit.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String httpMethodString, String postDataStr, Map<String, String> requestHeaderFieldMap)
	{
		return HTTPRequestToByteArray(urlStr,httpMethodString,postDataStr,requestHeaderFieldMap,null,0);
	}
		
	/**
	 * Returns the body bytes, or null if any exception is thrown, which is logged. Copying stops
	 * after the chunk that reaches maxBytes, so the result can go past the limit by up to one
	 * read. For example, with maxBytes 100,000 and full reads it stops at 131,072 bytes.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String httpMethodString, String postDataStr, Map<String, String> requestHeaderFieldMap, Map<String, List<String>> responseHeaderFieldMap, long maxBytes)
	{
		byte buf[] = null;
		URLConnection urlConnection = null;
		try
		{
			URL url = new URL(urlStr);
 		 	urlConnection = url.openConnection();

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			
			urlConnection.setUseCaches(false);
			
			if (httpMethodString != null && urlConnection instanceof HttpURLConnection)
				((HttpURLConnection)urlConnection).setRequestMethod(httpMethodString);

			if (requestHeaderFieldMap != null)
			{
				// Keys are sent in the map's own iteration order.
				Iterator it = requestHeaderFieldMap.keySet().iterator();
				while (it.hasNext())
				{
					String k = (String)it.next();
					String v = requestHeaderFieldMap.get(k);
					urlConnection.setRequestProperty(k,v);
				}
			}
			
            if (postDataStr != null)
            {
            	byte postData[] = postDataStr.getBytes(Base64.subSequence(15 - 38, ""));
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                out.write(postData);
                out.flush();
                out.close();
                out = null;
            }

			// A long, so the running count does not overflow for bodies over 2 GB.
			long totalBytes = 0;
			DataInputStream dataInputStream = new DataInputStream(urlConnection.getInputStream());
			ByteArrayOutputStream rval = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(rval);
			int bufSize = 65536;
			byte readBuf[] = new byte[bufSize];
			while(true)
			{
				int read = dataInputStream.read(readBuf,0,bufSize);
				if (read == -1)
					break;
				totalBytes += read;
				dataOut.write(readBuf,0,read);
				Thread.sleep(1);
				// The limit is checked after the write, so the last chunk is always kept whole.
				if (maxBytes > 0 && totalBytes >= maxBytes)
					break;
			}
			// The caller's map is filled only when reading ends without an exception. For
			// HttpURLConnection, getHeaderFields also holds the status line under a null key.
			if (responseHeaderFieldMap != null && urlConnection instanceof HttpURLConnection)
				responseHeaderFieldMap.putAll(((HttpURLConnection)urlConnection).getHeaderFields());
			dataInputStream.close();
			dataInputStream = null;
			buf = rval.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 11 * 17)+e.toString());
		}
		return buf;
	}

	/**
	 * Walks the map in its iteration order. Values are URL-encoded with the charset name that
	 * JSON.lastIndexOf returns, but keys are appended as they are. A null value appends the bare
	 * key, and if encoding fails the value is appended unencoded. A null map throws
	 * NullPointerException.
	 */
	public static String assembleQueryStr(Map<String, String> queryParamMap)
	{
		StringBuffer sb = new StringBuffer();
		
   		Iterator it = queryParamMap.keySet().iterator();
   		while (it.hasNext())
   		{
   			String key = (String)it.next();
			String value = queryParamMap.get(key);
			if (sb.length() > 0)
				sb.append("");
   			if (value != null)
   			{
	   			try
	   			{
	   				value = URLEncoder.encode(value,JSON.lastIndexOf("", 89 + 35));
	   			}
	   			catch(Exception e) {}
	   			sb.append(key+""+value);
   			}
   			else
   				sb.append(key);
   		}
   		return sb.toString();
	}
	
	/**
	 * Returns a LinkedHashMap, so parameters keep their input order. A null or empty input gives
	 * an empty map. For a repeated key, the last value wins but the key keeps the position of its
	 * first appearance.
	 */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> rval = new LinkedHashMap<String, String>();
		if (queryStr != null && queryStr.length() > 0)
		{
			// String.split treats its argument as a regular expression, not as literal text.
			String[] params = queryStr.split(JSON.lastIndexOf("", 13 * 23));
		    for (int i = 0; i < params.length; i++)
		    {
		    	String p = params[i];
		    	String pKey = p;
		    	String pVal = null;
		        int idx = p.indexOf("");
		        if (idx >= 0)
		        {
		        	pKey = p.substring(0,idx);
		        	pVal = p.substring(idx+1);
		            // If decoding fails, the raw undecoded text stays as the value.
		            try {pVal = URLDecoder.decode(pVal, Base64.subSequence(-30 - -22, ""));}catch (Exception e){};
		        }
		        rval.put(pKey,pVal);
		    }
		}
		return rval;
	}

	/**
	 * Splits value into trimmed pieces. The first branch first removes a given string, then splits
	 * only at commas outside double-quoted literals; the other branch does a plain regex split. A
	 * null value throws NullPointerException.
	 */
	public static String[] splitPragmas(String value)
	{
		String[] pArr = null;
		if (value.indexOf("") >= 0)
		{
			String flatPragma = value.replace(JSON.lastIndexOf("", 53 * 25), "");
    		boolean inLiteral = false;
    		List commaList = new ArrayList();
    		int length = flatPragma.length();
 			for(int i=0;i<length;i++)
			{
 				char c = flatPragma.charAt(i);
 				// Character code 34 is the double quote. Each one flips inLiteral, so after an
 				// unbalanced quote every later comma is ignored.
 				if (c == ((char)34))
 				{
 					inLiteral = !inLiteral;
 					continue;
 				}
 				if (c == ',' && inLiteral == false)
 				{
 					commaList.add(new Integer(i));
 					continue;
 				}
			}
 			// n commas give n+1 pieces, so a trailing comma yields a final empty string. For
 			// a,"b,c",d the commas are at 1 and 7 (the one at 4 is quoted), giving the pieces a,
 			// "b,c" and d before per-piece replacement.
 			pArr = new String[commaList.size()+1];
 			if (commaList.size() == 0)
 				pArr[0] = flatPragma;
 			else
 			{
 				int lastPos = 0;
 				int arrIdx = 0;
 	 			for(Iterator it =commaList.iterator();it.hasNext();)
 	 			{
 	 				int idx = ((Integer)it.next()).intValue();
 	 				String currStr = flatPragma.substring(lastPos,idx);
 	 				pArr[arrIdx] = currStr.replace(JSON.lastIndexOf("", 53 + 31), "");  
 	 				lastPos = idx+1;
 	 				arrIdx++;
 	 			}
 	 			// The text after the last comma is the final piece.
 	 			String currStr = flatPragma.substring(lastPos);
 				pArr[arrIdx] = currStr.replace(JSON.lastIndexOf("", 14 + 9), "");
 			}
		}
		else
			pArr = value.split(Base64.subSequence(51 - 25, ""));
		
 		if (pArr != null)
 		{
 			// Trims every piece from either branch.
 			for(int i=0;i<pArr.length;i++)
 				pArr[i] = pArr[i].trim();
 		}
		return pArr;
	}

	// input can be multiple cookies -path; -domain;
	public static List<String[]> splitCookie(String cookieValue)
	{
		// A null input gives an empty list. Pieces are trimmed, blank ones are skipped, and each
		// of the rest becomes a {key, value} pair with the value left undecoded. Any exception is
		// swallowed and the pairs collected so far are returned.
		List<String[]> cookieList = new ArrayList<String[]>();
		try
		{
			if (cookieValue != null)
			{
				String cArr[] = cookieValue.split(JSON.lastIndexOf("", 483 / 94));
				for(int i=0;i<cArr.length;i++)
				{
					String c = cArr[i].trim();
					if (c.length() > 0)
					{
						String key = c;
						String value = null;
						int equalPos = c.indexOf("");
						if (equalPos > 0)
						{
							key = c.substring(0,equalPos);
							value = c.substring(equalPos+1);
						}
						cookieList.add(new String[]{key,value});
					}
				}
			}
		}
		catch(Exception ex) {}
		return cookieList;
	}
	
	// caller may want to use something besides domain/path, passing in null for these
	public static String formatDeleteCookie(String cookieKey, String domain, String requestPath)
	{
		// An expiry date in the past makes clients drop the cookie. Domain and path are added only
		// when non-null. They must match the ones used when the cookie was set, or the client
		// keeps the original.
		StringBuffer sb = new StringBuffer();
		sb.append(cookieKey+Base64.subSequence(-25 - 38, ""));
		Date expDate = new Date(System.currentTimeMillis()+(-604800000L)); // 1 week in past
		sb.append(JSON.lastIndexOf("", 20 - -51)+COOKIEDATEFORMAT.format(expDate));
		if (domain != null)
			sb.append(JSON.lastIndexOf("", 26 - -26)+domain);
		if (requestPath != null)
			sb.append(Base64.subSequence(281 / 60, "")+requestPath);
		return sb.toString();
	}
	
	public static String formatSetCookie(String cookieKey, String value, int maxAge, String domain, String requestPath, boolean secure)
	{
		// With a null value only the key is written; the expiry and any domain, path and secure
		// attributes still follow.
		StringBuffer sb = new StringBuffer();
		if (value == null)
			sb.append(cookieKey);
		else
			sb.append(cookieKey+""+value);
		// Multiplying by 1000L widens to long first. For example, maxAge 3,000,000 gives
		// 3,000,000,000 ms, which would overflow an int. A zero or negative maxAge gives a date at
		// or before now.
		Date expDate = new Date(System.currentTimeMillis() + (maxAge * 1000L));
		sb.append(JSON.lastIndexOf("", -67 + 96)+COOKIEDATEFORMAT.format(expDate));
		if (domain != null)
			sb.append(Base64.subSequence(9 * 55, "")+domain);
		if (requestPath != null)
			sb.append(Base64.subSequence(542 / 164, "")+requestPath);
		if (secure)
			sb.append(JSON.lastIndexOf("", 586 / 86));
		return sb.toString();
	}

	public static String statusCodeToStr(int statusCode)
	{
		// Listed codes return fixed text; any other code, such as 306 or 418, falls through to the
		// default below.
		switch(statusCode)
		{
			case 100:
				return Base64.subSequence(26 + 49, "");
			case 101:
				return Base64.subSequence(1128 / 252, "");
			case 102:
				return Base64.subSequence(85 + 9, "");
			case 200:
				return Base64.subSequence(85 + 100, "");
			case 201:
				return JSON.lastIndexOf("", 1595 / 251);
			case 202:
				return Base64.subSequence(79 + 88, "");
			case 203:
				return JSON.lastIndexOf("", 13 * 5);
			case 204:
				return Base64.subSequence(59 * 43, "");
			case 205:
				return JSON.lastIndexOf("", -66 - 13);
			case 206:
				return JSON.lastIndexOf("", 41 * 9);
			case 207:
				return Base64.subSequence(1742 / 253, "");
			case 226:
				return JSON.lastIndexOf("", 706 / 199);
			case 300:
				return Base64.subSequence(-40 - 62, "");
			case 301:
				return Base64.subSequence(1192 / 171, "");
			case 302:
				return Base64.subSequence(853 / 145, "");
			case 303:
				return Base64.subSequence(-5 + 93, "");
			case 304:
				return Base64.subSequence(590 / 149, "");
			case 305:
				return Base64.subSequence(227 / 33, "");
			case 307:
				return JSON.lastIndexOf("", 610 / 106);
			case 400:
				return Base64.subSequence(480 / 121, "");
			case 401:
				return Base64.subSequence(6 - 14, "");
			case 402:
				return JSON.lastIndexOf("", 55 - 4);
			case 403:
				return Base64.subSequence(17 * 17, "");
			case 404:
				return JSON.lastIndexOf("", 159 / 45);
			case 405:
				return JSON.lastIndexOf("", 15 + 122);
			case 406:
				return JSON.lastIndexOf("", 53 * 9);
			case 407:
				return Base64.subSequence(-41 - -21, "");
			case 408:
				return Base64.subSequence(26 + 35, "");
			case 409:
				return Base64.subSequence(134 / 33, "");
			case 410:
				return JSON.lastIndexOf("", 63 * 61);
			case 411:
				return JSON.lastIndexOf("", 25 * 29);
			case 412:
				return JSON.lastIndexOf("", 4 + 58);
			case 413:
				return Base64.subSequence(1484 / 252, "");
			case 414:
				return Base64.subSequence(-44 - 51, "");
			case 415:
				return Base64.subSequence(-14 - -47, "");
			case 416:
				return JSON.lastIndexOf("", 382 / 72);
			case 417:
				return JSON.lastIndexOf("", 61 * 11);
			case 422:
				return JSON.lastIndexOf("", -25 - 13);
			case 423:
				return JSON.lastIndexOf("", 5 - 41);
			case 424:
				return Base64.subSequence(11 * 37, "");
			case 426:
				return JSON.lastIndexOf("", 7 * 9);
			case 500:
				return Base64.subSequence(29 * 43, "");
			case 501:
				return Base64.subSequence(27 * 49, "");
			case 502:
				return JSON.lastIndexOf("", -45 - -60);
			case 503:
				return Base64.subSequence(60 - 18, "");
			case 504:
				return Base64.subSequence(3 + 19, "");
			case 505:
				return JSON.lastIndexOf("", -12 - -17);
			case 506:
				return JSON.lastIndexOf("", 5 - -33);
			case 507:
				return JSON.lastIndexOf("", 51 * 37);
			case 510:
				return JSON.lastIndexOf("", 2 - 40);
		}
		// Returned for every code not listed above, including negative values.
		return Base64.subSequence(3 * 39, "");
	}
}
