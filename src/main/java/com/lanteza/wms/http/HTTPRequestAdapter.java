/*
 * Hands one request to the first HTTP provider on its host port that accepts it.
 */
package com.lanteza.wms.http;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(final RtmpRequestMessage request, final RtmpResponseMessage response)
	{
		HostPort hostPort = request.getHostPort();
		// A missing host port or provider list ends the call with nothing written to the response.
		List<IHTTPProvider> httpProviders = hostPort == null ? null : hostPort.getHttpProviders();
		if (httpProviders == null)
			return;

		// One request and response wrapper pair is shared by every provider tried.
		HTTPRequest req = new HTTPRequest(request);
		HTTPResponse res = new HTTPResponse(response);

		String requestPath = request.getPath();

		for (IHTTPProvider provider : httpProviders)
		{
			try
			{
				if (provider != null)
			        {
				    boolean canHandle = true;
				    // Plain providers are always taken; extended ones are asked whether they
				    // handle this path.
				    if(provider instanceof IHTTPProvider2)
				    {
					IHTTPProvider2 httpProvider2 = (IHTTPProvider2) provider;
					canHandle = httpProvider2.canHandle(requestPath);
				    }
				    
				    if(canHandle)	
				    {	
					provider.onHTTPRequest(request.getVHost(), req, res);
					break;
				    }
			        }
			}
			catch (Exception e)
			{
				// A failing provider is logged, and the loop moves on to the next one, which gets
				// the same wrappers.
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(JSON.lastIndexOf("", -35 - 34) + e.toString());
				e.printStackTrace();
			}
		}

	}
}
