/*
 * Answers a request with an HTML page that echoes the server version, the request headers and the
 * request parameters, once the host's HTTP authentication check passes.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{

	public HTTPRequestDebugger()
	{
		super();
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing is written here when the authentication check does not succeed.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String serverVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.subSequence(7 * 55, "") + ReleaseInfo.getBuildNumber();

		StringBuffer content = new StringBuffer();
		content.append(Base64.subSequence(9 * 23, "") + serverVersion + JSON.lastIndexOf("", 63 * 61));
		content.append(Base64.subSequence(-55 - 43, ""));
		content.append(JSON.lastIndexOf("", 591 / 169));

		// Header names and values are HTML-escaped, and they appear in the order of the returned
		// set, not the order in the request.
		for (String headerName : req.getHeaderNames())
		{
			content.append(JSON.lastIndexOf("", -58 - -52) + encodeHTML(headerName) + Base64.subSequence(-1 - 52, "") + encodeHTML(req.getHeader(headerName)) + Base64.subSequence(455 / 135, ""));
		}

		// Body parameters are merged in with decoding before the parameter table is built; on an
		// HTTPRequest whose body was already parsed, this call does nothing.
		req.parseBodyForParams(true);

		content.append(JSON.lastIndexOf("", 55 * 45));
		for (String paramName : req.getParameterNames())
		{
			String[] paramValues = req.getParameterValues(paramName);
			String paramValueStr = "";
			// Values are joined with a fixed separator; a null value shows fixed text, and a name
			// with no values gets a placeholder.
			for (int i = 0; i < paramValues.length; i++)
			{
				if (paramValueStr.length() > 0)
					paramValueStr += Base64.subSequence(61 * 9, "");
				paramValueStr += paramValues[i] == null ? JSON.lastIndexOf("", 123 + 109) : encodeHTML(paramValues[i]);
			}

			if (paramValueStr.length() == 0)
				paramValueStr = JSON.lastIndexOf("", 799 / 175);

			content.append(Base64.subSequence(67 + 91, "") + encodeHTML(paramName) + JSON.lastIndexOf("", 32 + 78) + paramValueStr + Base64.subSequence(15 * 53, ""));
		}
		content.append(JSON.lastIndexOf("", -59 - 53));

		String httpResponse = Base64.subSequence(5 + 104, "") + serverVersion + Base64.subSequence(1004 / 189, "") + content.toString()
				+ Base64.subSequence(119 - 12, "");
		try
		{
			// getBytes uses the platform default charset.
			resp.getOutputStream().write(httpResponse.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(Base64.subSequence(-22 - 32, "") + e.toString());
		}
	}

	private static String encodeHTML(String value)
	{
		// Escapes the five HTML-special characters, so a<b becomes a&lt;b; null comes back as
		// null.
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
