package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

/**
 * Answers the "fcs/ident" and "fcs/ident2" requests players send before tunnelling RTMP over
 * HTTP, with the identity responses configured for the host port (404 when none is set).
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage req, RtmpResponseMessage res)
	{
		try
		{
			String path = req.getPath() == null ? "" : req.getPath().toLowerCase();
			// The path is lowercased and stripped of leading slashes, so "/FCS/ident" and
			// "fcs/ident" match alike.
			while (path.startsWith("/"))
				path = path.substring(1);

			HostPort hostPort = req.getHostPort();
			String response = null;
			if (hostPort != null)
			{
				// ident2 is tested first because "fcs/ident" is also a prefix of "fcs/ident2".
				if (path.startsWith("fcs/ident2"))
					response = hostPort.getHTTPIdent2Response();
				else if (path.startsWith("fcs/ident"))
					response = hostPort.getHTTPIdentResponse();
			}

			if (response == null)
			{
				res.setResponseCode(404);
				return;
			}
			res.setResponseCode(200);
			res.setHeader("Content-Type", "text/plain");
			res.getOutputStream().write(response.getBytes());
		}
		catch (Exception e)
		{
			// Failures are only logged, and the response code may be left unset.
			WMSLoggerFactory.getLogger(FCSRequestAdapter.class).error("FCSRequestAdapter.service: " + e.toString());
		}
	}
}
