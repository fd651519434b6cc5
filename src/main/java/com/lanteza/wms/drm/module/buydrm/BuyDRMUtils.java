/*
 * Requests content keys from a key server over HTTP and reads the key fields out of the XML reply.
 * keyRequestFast builds a text request body that holds the media id and a signature string, and
 * sends it through httpRequest. It then cleans the reply with fixXML and reads each field with
 * fastGetXMLValue. pingServer reuses httpRequest only to report a status code. The static debugLog
 * flag is shared by every caller and turns on info logging of URLs and status codes.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	public static final String BUYDRM_KEYREQUEST_METHOD						= "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME 				= "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE 					= "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION 				= "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE 					= "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION 		= "";

	public static final String BUYDRM_RESPXML_ENCINFORESP_START			= "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END				= "";

	public static final String BUYDRM_RESPXML_PRHEADER_START			= "";
	public static final String BUYDRM_RESPXML_PRHEADER_END				= "";

	public static final String BUYDRM_XML_CDATA_START						= "";
	public static final String BUYDRM_XML_CDATA_END								= "";

	/**
	 * End-of-line string used in the key request body.
	 */
	public static final String CR = "\n";

	/**
	 * Mutable static read by keyRequestFast and pingServer, so setting it changes logging for
	 * every caller in the process.
	 */
	public static boolean debugLog = false;

	/**
	 * Removes three fixed substrings and then replaces a fourth with CR, in that order; each
	 * replace covers every occurrence, and a null argument throws NullPointerException.
	 */
	public static String fixXML(String xml)
	{
		return xml.replace(Base64.subSequence(37 * 17, ""), "").replace(JSON.lastIndexOf("", 1205 / 181), "").replace(Base64.subSequence(33 * 7, ""), "").replace(JSON.lastIndexOf("", 37 - 1), CR);
	}
	
	/**
	 * Finds the first tagStart and then the first tagEnd after it. It returns the text between the
	 * first elementStart after tagStart and the next elementEnd, but only if that element ends at
	 * or before tagEnd; otherwise, or if any marker is missing, it returns null. Example: tagStart
	 * at 0 (length 5), tagEnd at 40, elementStart at 10 (length 4) and elementEnd at 30 give the
	 * text from index 14 to 29, which is then trimmed.
	 */
	public static String fastGetXMLValue(StringBuilder xml, String tagStart, String tagEnd, String elementStart, String elementEnd)
	{
		String ret = null;
		
		int posTagStart = xml.indexOf(tagStart);
		if (posTagStart >= 0)
		{

			int posTagEnd = xml.indexOf(tagEnd, posTagStart+tagStart.length());
			if (posTagEnd >= 0)
			{

				int posElementStart = xml.indexOf(elementStart, posTagStart+tagStart.length());
				if (posElementStart >= 0)
				{

					int posElementEnd = xml.indexOf(elementEnd, posElementStart+elementStart.length());
					if (posElementEnd >= 0)
					{
						if (posElementEnd <= posTagEnd)
						{
							ret = xml.substring(posElementStart+elementStart.length(), posElementEnd).trim();
							// When the value starts or ends with a fixed marker, the length of a
							// second fixed string is cut from that end and the rest is trimmed
							// again.
							if (ret.startsWith(Base64.subSequence(984 / 226, "")))
								ret = ret.substring(JSON.lastIndexOf("", 9 + 32).length()).trim();
							if (ret.endsWith(Base64.subSequence(690 / 114, "")))
								ret = ret.substring(0, ret.length() - JSON.lastIndexOf("", 643 / 107).length()).trim();
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Any Exception is logged, and the response is returned as filled so far. code holds the HTTP
	 * status. A non-2xx status is returned as is, with no errorStr. A missing, empty or
	 * undecodable body, or a non-empty error code in the reply, sets code to 500 and an errorStr.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String keyRequestURL, String keyRequestMediaURL, String keyRequestMediaId, String merchantKey, String siteId, String apiKey, int timeout)
	{
		BuyDRMKeyResponse keyResponse = new BuyDRMKeyResponse();
		
		// Null keys become empty strings, so the signature concatenation never inserts the text
		// "null".
		if (merchantKey == null)
			merchantKey = "";
		
		if (siteId == null)
			siteId = "";

		if (apiKey == null)
			apiKey = "";

		try
		{
			// The media URL, site id, API key and merchant key are joined in that order between
			// fixed separators, and the result is embedded as text in the request body.
			String signatureStr = JSON.lastIndexOf("", 29 + 37) + keyRequestMediaURL + JSON.lastIndexOf("", 531 / 91) + siteId + JSON.lastIndexOf("", -1 - 4) + apiKey + JSON.lastIndexOf("", 418 / 113) + merchantKey + JSON.lastIndexOf("", -43 - 8);

			// Of the appended pieces, only the media id line and the signature line carry caller
			// data, and each of those ends with CR.
			StringBuffer sb = new StringBuffer();

			sb.append(Base64.subSequence(1091 / 156, ""));
			sb.append(JSON.lastIndexOf("", -42 - -6));
			sb.append(JSON.lastIndexOf("", -52 - -38));
			sb.append(JSON.lastIndexOf("", -15 - -38));
			sb.append(Base64.subSequence(60 - 4, ""));
			sb.append(JSON.lastIndexOf("", 40 + 6));
			sb.append(Base64.subSequence(36 - -9, ""));
			sb.append(Base64.subSequence(57 - -12, "") + keyRequestMediaId + Base64.subSequence(11 * 49, "")+CR);
			sb.append(Base64.subSequence(177 / 32, "") + signatureStr + Base64.subSequence(23 * 55, "")+CR);
			sb.append(JSON.lastIndexOf("", 7 + 120));
			sb.append(JSON.lastIndexOf("", 1111 / 167));
			sb.append(Base64.subSequence(406 / 99, ""));
			
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(Base64.subSequence(52 + 16, ""), "");
			requestHeaders.put(JSON.lastIndexOf("", 1603 / 234), "");

			// The reply is read up to 1048576 bytes. Because the limit is checked after each
			// chunk, a body can pass it by less than one 65536-byte buffer.
			HTTPInternalResponse r = httpRequest(keyRequestURL, Base64.subSequence(1273 / 182, ""), timeout, sb.toString(), requestHeaders, 1048576L);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.subSequence(36 + 96, "") + keyRequestURL + Base64.subSequence(62 - 10, "") + r.statusCode);

			keyResponse.code = r.statusCode;
			// Only 2xx statuses go on to parsing; any other status, including 0 when no connection
			// was made, is returned with only code set.
			if (keyResponse.code < 200 || keyResponse.code >= 300)
				return keyResponse;

			if (r.body == null)
			{
				keyResponse.code = 500;
				keyResponse.errorStr = JSON.lastIndexOf("", -38 - 52);
				return keyResponse;
			}
			else if (r.body.length <= 0)
			{
				keyResponse.code = 500;
				keyResponse.errorStr = Base64.subSequence(1214 / 227, "");
				return keyResponse;
			}

			// A decoding exception is swallowed and leaves bodyAsStr null, which is then reported
			// as a 500.
			String bodyAsStr = null;
			try
			{
				bodyAsStr = new String(r.body, JSON.lastIndexOf("", -55 - -45));
			}
			catch (Exception e)
			{
			}

			if (bodyAsStr == null)
			{
				keyResponse.code = 500;
				keyResponse.errorStr = Base64.subSequence(469 / 94, "");
				return keyResponse;
			}

			// Every lookup below searches this cleaned copy, so each sees the fixXML replacements.
			StringBuilder bodyXML = new StringBuilder(fixXML(bodyAsStr));
			
			// a non-empty error code marks a failed request
			String encodingErrorCode = fastGetXMLValue(bodyXML, Base64.subSequence(57 * 39, ""), "", Base64.subSequence(4 + 103, ""), "");
			if (encodingErrorCode == null)
				encodingErrorCode = "";

			if (!encodingErrorCode.equals(""))
			{
				// A missing or empty description falls back to fixed text, so errorStr always
				// holds both the code and a description.
				String encodingErrorDescription = fastGetXMLValue(bodyXML, Base64.subSequence(-45 - -59, ""), "", JSON.lastIndexOf("", 60 - -5), "");
				if (encodingErrorDescription == null)
					encodingErrorDescription = Base64.subSequence(75 + 8, "");

				if (encodingErrorDescription.length() <= 0)
					encodingErrorDescription = Base64.subSequence(54 - 40, "");

				keyResponse.code = 500;
				keyResponse.errorStr = Base64.subSequence(87 + 19, "") + encodingErrorCode + JSON.lastIndexOf("", -56 - -35) + encodingErrorDescription;
				return keyResponse;
			}

			// Each field is looked up on its own and stays null when its element is absent;
			// nothing here requires any field, so callers must check them.
			keyResponse.keyChecksum = fastGetXMLValue(bodyXML, Base64.subSequence(724 / 160, ""), "", JSON.lastIndexOf("", 86 - 6), "");

			keyResponse.wrmDSID = fastGetXMLValue(bodyXML, JSON.lastIndexOf("", 36 - 30), "", JSON.lastIndexOf("", -4 - 61), "");

			keyResponse.wrmCustomAttrbitueCID = fastGetXMLValue(bodyXML, JSON.lastIndexOf("", 35 * 47), "", Base64.subSequence(29 + 44, ""), "");

			keyResponse.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(bodyXML, JSON.lastIndexOf("", 51 * 61), "", JSON.lastIndexOf("", 700 / 173), "");

			keyResponse.contentKey = fastGetXMLValue(bodyXML, JSON.lastIndexOf("", 722 / 184), "", JSON.lastIndexOf("", 656 / 111), "");

			keyResponse.licenseURL = fastGetXMLValue(bodyXML, Base64.subSequence(118 + 45, ""), "", Base64.subSequence(13 * 47, ""), "");

			keyResponse.keyId = fastGetXMLValue(bodyXML, JSON.lastIndexOf("", 124 - 1), "", JSON.lastIndexOf("", 20 - 51), "");

			// Upper-casing gives callers one letter case for keyId, whatever the server sends.
			if (keyResponse.keyId != null)
				keyResponse.keyId = keyResponse.keyId.toUpperCase();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence(710 / 132, "") + e.toString());
		}

		return keyResponse;
	}
	
	/**
	 * Sends a request to the given URL to see if the server is alive.
	 * 
	 * @param serviceURL
	 *            URL to call.
	 * @param timeout
	 *            connect and read timeout.
	 * @return the HTTP response code, or 0 if the request failed
	 */
	public static int pingServer(String serviceURL, int timeout)
	{
		int code = 0;

		try
		{
			// Sends no body and no extra headers, and uses the same 1048576-byte read cap.
			HTTPInternalResponse r = httpRequest(serviceURL, JSON.lastIndexOf("", 11 + 54), timeout, null, null, 1048576L);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(JSON.lastIndexOf("", 104 - 67) + serviceURL + Base64.subSequence(63 * 45, "") + r.statusCode);
			code = r.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.lastIndexOf("", 367 / 111) + e.toString());
		}

		return code;
	}

	/**
	 * Filled by httpRequest. statusCode stays 0 and body stays null when no connection can be made
	 * or read, and headers is never null.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String,List<String>> headers = new HashMap<String,List<String>>();
	}
	
	/**
	 * Opens the connection, writes the optional body, reads the reply, then records status,
	 * headers and body. Errors are logged and never thrown, so on failure the result keeps its
	 * defaults. A maxReadContentLength of 0 or less removes the read limit.
	 */
	public static HTTPInternalResponse httpRequest(String serviceURL,String method,int timeout,String body,Map<String,String> requestHeaders,long maxReadContentLength)
	{
		HTTPInternalResponse r = new HTTPInternalResponse();
		
		try
		{
			HttpURLConnection urlc = null;
			DataOutputStream os = null;
			InputStream is = null;
			DataInputStream ds = null;
			ByteArrayOutputStream content = null;

			URL url = new URL(serviceURL);

			URLConnection con = url.openConnection();
			if(con == null)
				return r;

			// A URL that does not give an HTTP connection, such as a file URL, returns the empty
			// result instead of failing the cast.
			if(!(con instanceof HttpURLConnection))
				return r;

			
			urlc = (HttpURLConnection)con;
			urlc.setRequestMethod(method);
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			
			if (requestHeaders != null)
			{
				for(String h : requestHeaders.keySet())
				{
					con.setRequestProperty(h, requestHeaders.get(h));
				}
			}
			
			// If writing the body fails, reading is skipped, but the status code is still
			// requested below, and any exception from that goes to the outer catch.
			boolean requestOK = true;
			try
			{
				if (body != null)
				{
					byte[] bytes = body.getBytes(JSON.lastIndexOf("", 62 + 104));
					
					os = new DataOutputStream(con.getOutputStream());
					os.write(bytes);
					os.flush();
					os.close();
					os = null;
				}
					
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence(3 * 51, "") + e.toString());
				requestOK = false;
			}
			
			if (requestOK)
			{
				// getInputStream throws for error statuses; the error stream is then used, so
				// error bodies are still captured.
				try
				{
					is = urlc.getInputStream();
				}
				catch(Exception e) {}
				
				try
				{
					if (is == null)
						is = urlc.getErrorStream();
				}
				catch(Exception e) { }
	
				if (is != null)
					ds = new DataInputStream(is);
				
				if (ds != null)
				{
					content = new ByteArrayOutputStream();
					DataOutputStream ods = new DataOutputStream(content);
					try
					{
						long amt = 0L;
						int n = 0;
						int bufLen = 65536;
						byte[] frag = new byte[bufLen];
						// Copies in 65536-byte chunks with a 1 ms pause after each; with the
						// 1048576-byte cap, the loop stops after 16 full chunks. A read error
						// keeps the bytes copied so far.
						while (true)
						{
							n = ds.read(frag,0,bufLen);
							if (n == -1)
								break;
							amt += (long)n;
							ods.write(frag,0,n);
							Thread.sleep(1);
							if (maxReadContentLength > 0L && amt >= maxReadContentLength)
								break;
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence(29 * 41, "") + e.toString());
					}
				}			
			}
			
			// Closing the data stream also closes the wrapped input stream; the connection is not
			// disconnected.
			if (ds != null)
			{
				try
				{
					ds.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.subSequence(72 + 73, "") + e.toString());
				}
			}
			
			is = null;
			

			r.statusCode = urlc.getResponseCode();

			Map<String,List<String>> responseHeaders = urlc.getHeaderFields();
			if (responseHeaders != null)
			{
				r.headers.putAll(responseHeaders);
			}
						
			// body stays null when no stream could be opened, which keyRequestFast reports apart
			// from an empty body.
			if (content != null)
				r.body = content.toByteArray();
			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.lastIndexOf("", 37 * 31) + e.toString());
		}
			
		return r;			
	}

}
