/*
 * Fetches one content key from a key service with a single HTTP GET and parses the answer.
 * keyRequest adds the account name and password to the URL, reads up to about 64 KiB of the body,
 * then uses findValue to pull each field from either an XML element or an attribute. It returns
 * null when the status is not 200 or when anything fails, so a non-null response always carries
 * code 200.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Key request to the key service: an HTTP GET of the service URL with the account name and password; the answer
 * carries the values as XML elements or attributes named ContentKey, KeyID, KeyChecksum (or Checksum) and LicenseURL (or LA_URL)
 */
public class EZDRMUtils
{
	public static final String PARAM_USERNAME = "U";
	public static final String PARAM_PASSWORD = "P";
	public static final long MAXRESPONSESIZE = 64 * 1024;

	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int timeout)
	{
		HttpURLConnection conn = null;
		try
		{
			// A service URL that already has a query string gets "&U=..&P=.."; otherwise
			// "?U=..&P=..". A null URL, name or password throws here and ends in the catch below.
			String url = serviceUrl + (serviceUrl.indexOf('?') >= 0 ? "&" : "?") +
				PARAM_USERNAME + "=" + URLEncoder.encode(username, "UTF-8") + "&" + PARAM_PASSWORD + "=" + URLEncoder.encode(password, "UTF-8");

			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setUseCaches(false);

			EZDRMKeyResponse response = new EZDRMKeyResponse();
			response.code = conn.getResponseCode();
			if (response.code != HttpURLConnection.HTTP_OK)
			{
				WMSLoggerFactory.getLogger(EZDRMUtils.class).warn("EZDRMUtils.keyRequest: " + serviceUrl + ": HTTP " + response.code);
				return null;
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[4096];
			int len;
			// The size check runs after each read, so data stops being kept once 65536 bytes are
			// held; a read that returns 0 also ends the loop.
			while ((len = in.read(buffer)) > 0 && bos.size() < MAXRESPONSESIZE)
				bos.write(buffer, 0, len);
			in.close();

			String body = new String(bos.toByteArray(), "UTF-8");
			response.contentKey = findValue(body, "ContentKey");
			response.keyId = findValue(body, "KeyID");
			response.keyChecksum = findValue(body, "KeyChecksum");
			// Checksum and LA_URL are asked for only when the first name is absent.
			if (response.keyChecksum == null)
				response.keyChecksum = findValue(body, "Checksum");
			response.licenseURL = findValue(body, "LicenseURL");
			if (response.licenseURL == null)
				response.licenseURL = findValue(body, "LA_URL");
			return response;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error("EZDRMUtils.keyRequest: " + serviceUrl + ": " + e.toString());
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}

	// value of <name>value</name> or name="value"
	private static String findValue(String body, String name)
	{
		// The element form is tried first and wins over the attribute form. Both forms are
		// case-insensitive and take the first match. A CDATA wrapper is stripped, so
		// <KeyID><![CDATA[ab]]></KeyID> gives "ab", and KeyID="ab" gives "ab" as well.
		Matcher m = Pattern.compile("<" + name + "[^>]*>\\s*(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?\\s*</" + name + ">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(body);
		if (m.find())
			return m.group(1).trim();
		m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(body);
		if (m.find())
			return m.group(1).trim();
		return null;
	}
}
