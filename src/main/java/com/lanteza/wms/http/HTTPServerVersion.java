/*
 * Answers an HTTP request with a version text built from a stream class constant, the release
 * version and the build number, written twice between fixed text pieces once the base class's
 * authentication check passes; write errors are logged, not thrown.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		// A false result ends the request before any body is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String version = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.subSequence(53 + 88, "") + ReleaseInfo.getBuildNumber();
		StringBuilder out = new StringBuilder();
		out.append(Base64.subSequence(55 * 55, ""));
		out.append(version);
		out.append(Base64.subSequence(25 * 51, ""));
		out.append(version);
		out.append(Base64.subSequence(89 - 39, ""));
		try
		{
			resp.getOutputStream().write(out.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.subSequence(17 * 17, "") + e.toString());
		}
	}
}
