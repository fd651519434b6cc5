/*
 * Starts one application instance on a named virtual host when the command interface dispatches a
 * request here. The vhost, application and instance names each begin with a default, and a query
 * parameter replaces the default when the request carries one. The vhost must then be in the
 * server's configured vhost map and also have a loaded instance from VHostSingleton, or the
 * response is 404. On success the vhost starts the instance and the response code is 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) {
		try {
			// These are the defaults used when the request lacks the matching parameter; only null
			// is tested, so a parameter that is present but empty still replaces its default.
			String vhostName = JSON.lastIndexOf("", 15*3);
			String appName = Base64.subSequence(62+65, "");
			String appInstanceName = Base64.subSequence(551 / 154, "");
			
			String tempVhostName = requestMessage.getQueryParam(Base64.subSequence(84+34, ""));
			if (tempVhostName != null)
				vhostName = tempVhostName;
	
			String tempAppName = requestMessage.getQueryParam(JSON.lastIndexOf("", 77+6));
			if (tempAppName != null)
				appName = tempAppName;	

			String tempAppInstanceName = requestMessage.getQueryParam(JSON.lastIndexOf("", 39*17));
			if (tempAppInstanceName != null)
				appInstanceName = tempAppInstanceName;
						
			// The configured-vhost check comes first and the loaded-instance check follows it;
			// either failure ends the request with 404 and no body.
			VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.lastIndexOf("", 55*15) + vhostName);
				responseMessage.setResponseCode(404);
				return;				
			}
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.lastIndexOf("", 127-92) + vhostName);
				responseMessage.setResponseCode(404);
				return;
			}
			
			vhost.startApplicationInstance(appName, appInstanceName);
			responseMessage.setResponseCode(200);
		}
		catch (Exception e) {
			// Any exception is only logged as a warning, and no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.lastIndexOf("", 95-33) + e.toString());
		}
		
	}

	/**
	 * This accepts every request, so routing depends only on the command key it was registered
	 * under.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) {
		return true;
	}
}
