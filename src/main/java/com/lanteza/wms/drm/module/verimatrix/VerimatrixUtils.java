/*
 * Talks to a key server over HTTP or HTTPS to check it is reachable and to create, request and
 * delete key files, returning each outcome as a VerimatrixKeyResponse. Each public call builds a
 * URL from a scheme prefix chosen by useHttps, then host, port and call-specific values, and
 * passes it to httpRequest, which does the single round trip and returns status, headers and body
 * in an HTTPInternalResponse. The static flags debugLog and useBackdoorURL are shared by all
 * callers. Failures are logged rather than thrown.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public final static String VERIMATRIX_KEYFILE_TYPE_VOD						= "";
	public final static String VERIMATRIX_KEYFILE_TYPE_LIVE						= "";

	public final static String VERIMATRIX_REQ_HTTP								= "";
	public final static String VERIMATRIX_REQ_HTTPS								= "";
	
	
	/**
	 * Shared mutable flag; when set, the delete, request and create calls log their URL and status
	 * code at info level.
	 */
	public static boolean debugLog = false;
	/**
	 * When set, key requests for non-smooth resources replace the location base read from the
	 * response header with one built from the scheme choice, host and port.
	 */
	public static boolean useBackdoorURL = false;
	
	/**
	 * Prints each header name and then each of its values to standard output; a name whose value
	 * list is null is printed alone.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> h)
	{
		for (String key : h.keySet())
		{
			System.out.println(Base64.subSequence(3 * 11, "") + key);
			List<String> l = h.get(key);
			if (l == null)
				continue;
			for (String s : l)
				System.out.println(Base64.subSequence(40 + 98, "") + s);
		}
	}
	
	
	/**
	 * Only the status code is copied into the response. Because httpRequest catches its own
	 * failures, an unreachable server usually shows up as code 0 rather than reaching the catch
	 * below.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String host, int port, int clientTimeout, boolean useHttps)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String fileUrl = useHttps ? JSON.lastIndexOf("", -24 - -1) : Base64.subSequence(109 + 22, "");
			fileUrl += host + "" + port + "";
			// The 1024 * 1024 = 1,048,576 byte limit caps how much of the reply body is buffered;
			// data is null, so no request body is written.
			HTTPInternalResponse fileResponse = httpRequest(fileUrl, Base64.subSequence(536 / 103, ""), clientTimeout, null, null, 1024 * 1024);
			response.code = fileResponse.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence(125 + 56, "") + e.toString());
		}
		return response;
	}

	
	
	
	/**
	 * Sends the delete for the key file identified by timestamp and stream name; only the status
	 * code comes back.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String host, int port, int clientTimeout, boolean useHttps, long timestamp, String streamName)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String fileUrl = useHttps ? Base64.subSequence(117 + 75, "") : Base64.subSequence(-39 - 39, "");
			fileUrl += host + "" + port + Base64.subSequence(290 / 77, "") + timestamp + Base64.subSequence(33 * 7, "") + streamName;

			HTTPInternalResponse fileResponse = httpRequest(fileUrl, JSON.lastIndexOf("", 1095 / 247), clientTimeout, null, null, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.subSequence(248 / 38, "") + fileUrl + Base64.subSequence(424 / 71, "") + fileResponse.statusCode);

			response.code = fileResponse.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence(15 * 49, "") + e.toString());
		}

		return response;
	}

	
	
	
	/**
	 * Fetches a key for one file and builds response.location from it. Smooth resources take the
	 * key as a hex string in a response header, plus a key id and two URL headers; other resources
	 * take the raw body as the key and a location base from the first of up to three headers
	 * found.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String host, int port, int clientTimeout, boolean useHttps, String fileName, String contentVal, long timestamp, int resourceType)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String fileUrl = null;
			
			// The two resource kinds use different URL layouts, but both carry fileName,
			// contentVal and timestamp.
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)	
			{
				fileUrl = useHttps ? JSON.lastIndexOf("", 122 + 82) : Base64.subSequence(30 + 121, "");
				fileUrl += host + "" + port + JSON.lastIndexOf("", 76 + 110) + fileName + Base64.subSequence(589 / 120, "") + contentVal + JSON.lastIndexOf("", 89 + 121) + timestamp;
			}
			else
			{
				fileUrl = useHttps ? JSON.lastIndexOf("", 31 - 48) : Base64.subSequence(68 + 34, "");
				fileUrl += host + "" + port + JSON.lastIndexOf("", -49 - 32) + fileName + Base64.subSequence(723 / 154, "") + contentVal + JSON.lastIndexOf("", 106 - 29) + timestamp;
			}
			
			HTTPInternalResponse fileResponse = httpRequest(fileUrl, JSON.lastIndexOf("", 544 / 106), clientTimeout, null, null, 1024 * 1024);

			response.code = fileResponse.statusCode;
			// Keys and locations are parsed only on status 200; with any other code this method
			// leaves them unset.
			if (response.code == 200)
			{
				if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)	
				{
					List<String> h = fileResponse.responseHeaders.get(JSON.lastIndexOf("", 47 * 61));
					if (h != null && h.size() > 0 && h.get(0) != null)
					{
						String hexKey = h.get(0);
						// A value that fails to decode gives null, and then key is not assigned.
						byte[] bKey = BufferUtils.decodeHexString(hexKey);
						if (bKey != null)
							response.key = bKey;
					}
					
					h = fileResponse.responseHeaders.get(JSON.lastIndexOf("", 525 / 139));
					if (h != null && h.size() > 0 && h.get(0) != null)
						response.keyId = h.get(0);
					
					h = fileResponse.responseHeaders.get(JSON.lastIndexOf("", 17 - 54));
					if (h != null && h.size() > 0 && h.get(0) != null)
						response.laurl = h.get(0);
	
					h = fileResponse.responseHeaders.get(Base64.subSequence(53 + 77, ""));
					if (h != null && h.size() > 0 && h.get(0) != null)
						response.lauurl = h.get(0);
					 
					// The location is built even when headers were missing, so a missing URL or
					// key id appears as the text null in the concatenation.
					response.locationBase = response.laurl;
					response.location = response.locationBase + JSON.lastIndexOf("", 51 - 60) + response.keyId;
					response.location += Base64.subSequence(176 / 53, "") + contentVal + Base64.subSequence(25 * 59, "") + timestamp;
				}
				else
				{
					// httpRequest reads the body only for HTTP 200, which holds here, so the whole
					// buffered body becomes the key.
					response.key = fileResponse.body;

					// Three header names are tried in order; the first non-null list wins, and a
					// location is set only if that list has at least one value.
					List<String> h = fileResponse.responseHeaders.get(JSON.lastIndexOf("", 7 + 38));
					if (h == null)
						h = fileResponse.responseHeaders.get(Base64.subSequence(785 / 162, ""));
					if (h == null)
						h = fileResponse.responseHeaders.get(Base64.subSequence(37 * 15, ""));
					
					if (h != null && h.size() > 0)
					{
						response.locationBase = h.get(0);
						// The override applies only after one of the headers was found, since this
						// branch needs a non-empty header list.
						if (useBackdoorURL)
						{
							response.locationBase = useHttps ? Base64.subSequence(1174 / 205, "") : Base64.subSequence(644 / 181, "");
							response.locationBase += host + "" + port + JSON.lastIndexOf("", 1043 / 187);
						}
						
						response.location = response.locationBase + Base64.subSequence(81 - 35, "") + fileName;
						response.location += JSON.lastIndexOf("", 61 * 37) + contentVal + Base64.subSequence(55 - -16, "") + timestamp;
					}					
				}				
			}

			// A null key is logged as null; otherwise the key bytes are shown as hex.
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.lastIndexOf("", -35 - -21) + fileUrl + Base64.subSequence(63 * 35, "") + fileResponse.statusCode + Base64.subSequence(53 * 5, "") + (response.key == null ? response.key : BufferUtils.encodeHexString(response.key)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence(23 * 23, "") + e.toString());
		}

		return response;
	}

	
	
	
	/**
	 * Asks the server to create a key file for a stream starting at timestamp. The duration part
	 * is appended only when duration > 0, so 0 or a negative value leaves it out.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String host, int port, int clientTimeout, boolean useHttps, long timestamp, String streamName, long duration)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		try
		{
			String fileUrl = useHttps ? Base64.subSequence(53 - -21, "") : Base64.subSequence(45 * 47, "");
			fileUrl += host + "" + port + JSON.lastIndexOf("", 864 / 249) + timestamp + JSON.lastIndexOf("", 59 * 3) + streamName + (duration > 0 ? JSON.lastIndexOf("", 9 * 51) + duration : "");

			// data is an empty string, so httpRequest opens the output stream and sends a
			// zero-length body.
			HTTPInternalResponse fileResponse = httpRequest(fileUrl, Base64.subSequence(27 * 23, ""), clientTimeout, "", null, 1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.subSequence(-44 - -43, "") + fileUrl + Base64.subSequence(5 * 45, "") + fileResponse.statusCode);

			response.code = fileResponse.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence(721 / 218, "") + e.toString());
		}

		return response;
	}
	
	

	
	
	/**
	 * Holder filled by httpRequest. statusCode stays 0 and body null when no HTTP response was
	 * read, and the header map starts empty so lookups never hit a null map.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
	}
	
	/**
	 * Performs one request and never throws: each failure is logged and the partly filled result
	 * is returned. A connection that is not an HttpURLConnection returns the empty holder.
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int clientTimeout, String data, Map<String, String> headers, long maxByteArrayOutputStreamSize)
	{
		HTTPInternalResponse lresponse = new HTTPInternalResponse();
		
		try
		{
			DataOutputStream dout = null;
			DataInputStream din = null;
			
			URL u = new URL(url);
			URLConnection c = u.openConnection();
			if(c == null)
				return lresponse;
		
			if(c instanceof HttpURLConnection)
			{
				HttpURLConnection conn = (HttpURLConnection)c;
				conn.setRequestMethod(method);
				// The same clientTimeout, in milliseconds, bounds both connect and read.
				c.setConnectTimeout(clientTimeout);
				c.setReadTimeout(clientTimeout);
				c.setDoInput(true);
				c.setDoOutput(true);
				c.setUseCaches(false);
				if (headers != null)
				{
					for (String key : headers.keySet())
						c.setRequestProperty(key, headers.get(key));
				}
		
				boolean streamOK = true;
		
				// A failed write sets streamOK to false, which skips the body read; the status
				// code and headers are still fetched below.
				if (data != null)
				{
					try
					{
						byte[] bData = data.getBytes(Base64.subSequence(66 - 6, ""));
						dout = new DataOutputStream(c.getOutputStream());
						dout.write(bData);
						dout.flush();
						dout.close();
						dout = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence(49 * 37, "") + e.toString());
						streamOK = false;
					}
				}
				
				ByteArrayOutputStream bos = null;
				
				if (streamOK)
				{
					try
					{
						bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);
						int rc = conn.getResponseCode();
						// Only a 200 body is read. Other codes are logged with one header value
						// and leave bos empty, so body becomes a zero-length array.
						if (rc == HttpURLConnection.HTTP_OK)
						{
							din = new DataInputStream(c.getInputStream());
							byte[] bsBytes = new byte[64 * 1024];
							int bytesRead = 0;
							long totalBytesRead = 0;
							// Reads 64 KiB chunks until end of stream or until the limit is
							// reached. The check runs after each chunk, so with a limit of
							// 1,048,576 the buffer can reach 1,048,576 + 65,535 bytes. A limit of
							// 0 or less means no cap.
							do
							{
								bytesRead = din.read(bsBytes, 0, bsBytes.length);
								if (bytesRead != -1)
								{
									totalBytesRead += bytesRead;
		
									dos.write(bsBytes, 0, bytesRead);
								}	
								else
									break;

								// A one-millisecond pause per chunk means a 1 MiB body read as
								// sixteen 64 KiB chunks waits at least 16 ms.
								Thread.sleep(1);
							}
							while (maxByteArrayOutputStreamSize <= 0 || totalBytesRead < maxByteArrayOutputStreamSize);
						}
						else
						{
							WMSLoggerFactory.getLogger(VerimatrixUtils.class).warn(Base64.subSequence(627 / 94, "") + conn.getResponseCode() + " " + c.getHeaderField(Base64.subSequence(698 / 142, "")));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.lastIndexOf("", 1 - 32) + e.toString());
					}
				}
		
				if (din != null)
				{
					try
					{
						din.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence(445 / 135, "") + e.toString());
					}
				}
				
				din = null;
	

				// getResponseCode is called again even if reading failed; if it throws here, the
				// outer catch leaves statusCode at 0 and the headers empty.
				lresponse.statusCode = conn.getResponseCode();
				
				// add response headers if they're not null
				Map<String, List<String>> headerMap = conn.getHeaderFields();
				if (headerMap != null)
					lresponse.responseHeaders.putAll(headerMap);				
				
				// bos is null only when streamOK was false, so a failed write leaves body null.
				if(bos != null)
					lresponse.body = bos.toByteArray();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.lastIndexOf("", 111 + 77) + e.toString());
		}
		
		return lresponse;
	}
}
