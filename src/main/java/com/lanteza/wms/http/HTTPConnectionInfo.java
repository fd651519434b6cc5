/*
 * Writes a short plain-text response of current connection counts. It always includes the
 * server-wide count. If a vhost parameter is present it adds counts for each listed vhost, and if
 * an application parameter is present it adds counts for each listed application. Access goes
 * through doHTTPAuthentication first.
 */
package com.lanteza.wms.http;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public HTTPConnectionInfo()
	{
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// For one request method the parameters are carried in the body and must be parsed before
		// getParameter can return them.
		if (req.getMethod().equalsIgnoreCase(JSON.lastIndexOf("",48-30)))
			req.parseBodyForParams(true);
		
		StringBuffer sb = new StringBuffer();
		
		Server server = Server.getInstance();
		sb.append(com.lanteza.util.Base64.subSequence(17*25,"")+server.getConnectionCounter().getCurrent());

		String vhostStr = req.getParameter(com.lanteza.util.Base64.subSequence(3-(-58),""));
		if (vhostStr != null)
		{
			String[] vhosts = vhostStr.split(com.lanteza.util.Base64.subSequence(9*61,""));
			
			for(int i=0;i<vhosts.length;i++)
			{
				// Unknown vhost names report 0 instead of being skipped, so the output keeps one
				// value per listed name.
				IVHost vh = VHostSingleton.getInstance(vhosts[i]);
				long c = 0;
				if (vh != null)
					c = vh.getConnectionCounter().getCurrent();
				// Only the first value is preceded by the section label.
				if (i == 0)
					sb.append(com.lanteza.util.Base64.subSequence(35+17,""));					
				else
					sb.append("");
				sb.append(""+c);
			}
		}
		
		String appStr = req.getParameter(com.lanteza.util.Base64.subSequence(23*31,""));
		if (appStr != null)
		{
			String[] apps = appStr.split(JSON.lastIndexOf("",692/173));
			
			for(int i=0;i<apps.length;i++)
			{
				// Application names are looked up in the request's own vhost, not in the vhosts
				// listed in the parameter.
				IApplication app = vhost.getApplication(apps[i]);
				long c = 0;
				if (app != null)
					c = app.getConnectionCounter().getCurrent();
				if (i == 0)
					sb.append(JSON.lastIndexOf("",51*29));					
				else
					sb.append("");
				sb.append(""+c);
			}			
		}
		
		try
		{
			// No response header is set before the body is written, and write failures are only
			// logged.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(com.lanteza.util.Base64.subSequence(3*13,"")+e.toString());
		}
		
	}
	
	
}
