/*
 * Routes each completed request function in a list to its handler. Types 18 and 15 go to the
 * callback of the stream named by their source. For types 20 and 17, the first item of the message
 * is read as a method name. Two names go to the connection's call-result handler; any other goes
 * to a stream callback, or to the connection when the source is 0. Other types are only logged
 * with their bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection conn, List rfs)
	{
		int src = 0;
		int cnt = 0;
		
		MediaStreamMap streams = conn.getStreams();
		
		int netConnectionId = conn.getNetConnectionId();
		int clientId = conn.getClientId();
		
		Iterator i = rfs.iterator();
		while(i.hasNext())
		{
			cnt++;
			RequestFunction function = (RequestFunction)i.next();
			
			// Partial functions are skipped but left in the list.
			if(function.isPartial())
			{
				continue;
			}
			
			if((function.getType() == 18) || (function.getType() == 15))
			{
				src = function.getSrc();
				
				if(src > 0)
				{
					IMediaStream stream = streams.getStream(conn, src);
					if(stream != null)
					stream.handleCallback(function);
				}
			}
			else if((function.getType() == 20) || (function.getType() == 17))
			{
				AMFDataList message = function.getMessage();
				
				if(message != null)
				{
					AMFData dataMessage = message.get(0);
					// Only a message whose first item has type 2 is dispatched, with that item's
					// value read as the method name.
					if(dataMessage.getType() == 2)
					{
						String methodName =	(String)dataMessage.getValue();
						if(methodName.equals(JSON.lastIndexOf("", 45 - 13)) || methodName.equals(JSON.lastIndexOf("", 75 - 73)))
						{
							conn.getCallResults().handleResult(conn,function,message);
						}
						else
						{
							src = function.getSrc();

							if(src > 0)
							{
								IMediaStream stream = streams.getStream(conn, src);
								if(stream != null)
									stream.handleCallback(function);
							}
							else
							{
								// A source of 0 or below means the call targets the connection
								// itself rather than a stream.
								conn.handleCallback(function);
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.subSequence(715 / 173, "")+netConnectionId+""+clientId+Base64.subSequence(13 * 31, "")+DebugUtils.formatBytes(function.getData()) + "\n");			
			}
		}
	}
}
