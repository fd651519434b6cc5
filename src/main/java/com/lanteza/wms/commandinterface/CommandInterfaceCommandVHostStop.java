/*
 * Stops a vhost by name. A missing name yields 400, a vhost the server does not report as running
 * yields 404, a completed stop yields 200, and any exception yields 500. Each outcome sets only a
 * response code; no body is written.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

/**
 * Stops a running vhost (query parameter "vhost").
 */
public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) {
		try {
			Server server = Server.getInstance();
			String vhostName = requestMessage.getQueryParam("vhost");
			// Checked before any logging or server call, so a request without the parameter never
			// reaches isVHostRunning.
			if (vhostName == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn("CommandInterfaceCommandVHostStop.invoke: vhost parameter missing");
				responseMessage.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info("CommandInterfaceCommandVHostStop.invoke: " + vhostName);

			// An unknown name and a stopped vhost both give 404, and stopVHost is then never
			// called.
			if (!server.isVHostRunning(vhostName)) {
				responseMessage.setResponseCode(404);
				return;
			}
			server.stopVHost(vhostName);
			// 200 is set only after stopVHost returns; an exception from it goes to the 500 branch
			// instead.
			responseMessage.setResponseCode(200);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn("CommandInterfaceCommandVHostStop.invoke: " + e.toString());
			responseMessage.setResponseCode(500);
		}
	}

	/**
	 * Accepts every request; the vhost parameter is checked in invoke.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) {
		return true;
	}
}
