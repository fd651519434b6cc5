/*
 * Stops either a whole application or a single instance of it on a virtual host. Names come from
 * query parameters over defaults, except the instance name, which has no default, and whether it
 * was given picks the path. The vhost must be both configured and loaded, otherwise the response
 * is 404; on success it is 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) {
		try {
			String vhostName = Base64.subSequence(13 - -17, "");
			String appName = JSON.lastIndexOf("", 78+110);
			// Null here means the whole application is shut down through the vhost; any value,
			// even an empty one, targets a single instance.
			String appInstanceName = null;
			
			String tempVhostName = requestMessage.getQueryParam(JSON.lastIndexOf("", 21-10));
			if (tempVhostName != null)
				vhostName = tempVhostName;
	
			String tempAppName = requestMessage.getQueryParam(JSON.lastIndexOf("", 37+118));
			if (tempAppName != null)
				appName = tempAppName;	

			String tempAppInstanceName = requestMessage.getQueryParam(Base64.subSequence(-7 - -40, ""));
			if (tempAppInstanceName != null)
				appInstanceName = tempAppInstanceName;
			
			VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence(39 - -53, "") + vhostName);
				responseMessage.setResponseCode(404);
				return;				
			}
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.lastIndexOf("", 116-34) + vhostName);
				responseMessage.setResponseCode(404);
				return;
			}

			if (appInstanceName == null)
				vhost.shutdownApplication(appName);
			else
			{
				// Stopping a single instance needs the application to be loaded already; if
				// getApplication returns null, the request ends with 404 before anything is shut
				// down.
				IApplication app = vhost.getApplication(appName);
				if (app == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence(1245 / 237, "") + vhostName+""+appName);
					responseMessage.setResponseCode(404);
					return;
				}
				app.shutdownAppInstance(appInstanceName);
			}
			
			responseMessage.setResponseCode(200);			
		}
		catch (Exception e) {
			// Exceptions are logged as warnings, and no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.subSequence(924 / 196, "") + e.toString());
		}		
	}

	/**
	 * This accepts any request; routing is done by the command key it is registered under.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) {
		return true;
	}
}
