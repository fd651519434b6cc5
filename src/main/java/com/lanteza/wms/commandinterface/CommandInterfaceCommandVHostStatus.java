/*
 * Builds the status document by reloading the vhost configuration and then walking the server's
 * vhost map. Each vhost is written by name with "running" or "stopped", as reported by the server.
 * A filter naming an unknown vhost yields 404, and any exception yields 500. The body is set only
 * on the success path.
 */
package com.lanteza.wms.commandinterface;

import java.util.Map;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

/**
 * Answers an XML list of the configured vhosts and whether they run (query parameter "vhost"
 * limits it to one).
 */
public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	private final void appendVHostStatus(Server server, StringBuffer sb, String vhostName) {
		sb.append("<VHost><Name>" + vhostName + "</Name>");
		sb.append("<Status>" + (server.isVHostRunning(vhostName) ? "running" : "stopped") + "</Status>");
		sb.append("</VHost>");
	}

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) {
		try {
			String vhostNameFilter = requestMessage.getQueryParam("vhost");

			Server server = Server.getInstance();
			// The map is read after the reload, so the list follows the configuration as the
			// reload leaves it.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();

			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<Server>");
			// With no filter, every key of the map is listed, in the map's own iteration order.
			if (vhostNameFilter == null) {
				for (String vhostName : vhostMap.keySet())
					appendVHostStatus(server, sb, vhostName);
			}
			else if (vhostMap.get(vhostNameFilter) != null)
				appendVHostStatus(server, sb, vhostNameFilter);
			else {
				// Returns before setBody, so a 404 carries no body and the half built XML is
				// dropped.
				responseMessage.setResponseCode(404);
				return;
			}
			sb.append("</Server>");

			// Encoded as UTF-8 to match the encoding named in the XML declaration above.
			responseMessage.setBody(sb.toString().getBytes("UTF-8"));
			responseMessage.setResponseCode(200);
		}
		catch (Exception e) {
			// Any failure, the reload or the encoding included, is logged as a warning and
			// answered with 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn("CommandInterfaceCommandVHostStatus.invoke: " + e.toString());
			responseMessage.setResponseCode(500);
		}
	}

	/**
	 * Accepts every request; no query check happens here.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) {
		return true;
	}
}
