/*
 * Starts a virtual host named by a query parameter. A missing parameter gives 400, and a vhost
 * that is already running gets 200 with no further action. Otherwise the config is reloaded, the
 * vhost must exist in the reloaded map or the response is 404, and then the vhost is started. Any
 * exception gives 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) {
		try {		
			Server server = Server.getInstance();
			String vhostName = requestMessage.getQueryParam(Base64.subSequence(78 + 95, ""));
			if (vhostName == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence(50 - -55, ""));
				responseMessage.setResponseCode(400);
				return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.subSequence(23*45, "") + vhostName);
			
			// Starting a vhost that is already running is skipped and still answered with 200, so
			// repeated calls all return 200.
			if (!server.isVHostRunning(vhostName)) {
				// The lookup below reads the map after this reload, so it sees the reloaded
				// config.
				server.reloadVHostConfig();
				
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
				if (vhostItem == null) {
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence(5+42, "") + vhostName);
					responseMessage.setResponseCode(404);
					return;
				}
				server.startVHost(vhostName);
			}			
			responseMessage.setResponseCode(200);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence(-55-(-19), "") + e.toString());
			responseMessage.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) {
		return true;
	}
}
