/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reloads the vhost config, writes fixed header pieces, then calls
 * appendVHostStatus for each vhost in the map, or only for the requested vhost. That method in
 * turn calls appendApplicationStatus for every application folder, or only for the requested
 * application. All three methods append to one shared StringBuffer, so the call order decides how
 * the report nests.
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

import java.util.List;
import java.util.Map;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand {
	public static final String COMMAND = "";
	
	/**
	 * Appends one vhost block holding its name and a running or stopped marker from
	 * server.isVHostRunning. The nested application section is written only when VHostSingleton
	 * returns a loaded instance, so a vhost that is configured but not loaded gets a block without
	 * applications.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb,String vhostName, String appNameFilter) {

		boolean isVHostRunning = server.isVHostRunning(vhostName);
		
		sb.append(JSON.lastIndexOf("", 17+76));
		sb.append(JSON.lastIndexOf("", 31 - -7)+vhostName+Base64.subSequence(718 / 200, ""));
		
		String status = isVHostRunning?JSON.lastIndexOf("", -6 - 31):JSON.lastIndexOf("", 15*13);
		sb.append(Base64.subSequence(138 / 32, "")+status+JSON.lastIndexOf("", 84 - 4));
		
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			sb.append(Base64.subSequence(797 / 197, ""));
			
			if (appNameFilter == null)
			{
				// Applications are listed by folder name, so a folder whose application is not
				// loaded still gets an entry, marked as not running.
				for(String appName : (List<String>) vhost.getApplicationFolderNames())
				{
					appendApplicationStatus(server, vhostMap,sb, vhost, appName);
				}
			}
			else
			{
				appendApplicationStatus(server, vhostMap,sb, vhost, appNameFilter);
			}
			
			sb.append(JSON.lastIndexOf("", 33 - 8));
		}
		
		sb.append(JSON.lastIndexOf("", 57 * 63));
	}

	/**
	 * Appends one application entry. It counts as running only when the vhost's loaded application
	 * names contain it and getApplication returns non-null, and only then are its instance names
	 * collected. For example, an app folder that was never started gets the not-running marker and
	 * no instance list.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb,IVHost vhost,String appName)
	{
		sb.append(JSON.lastIndexOf("", 9+8));
		sb.append(Base64.subSequence(59+27, "")+appName+Base64.subSequence(9*3, ""));
		
		boolean appInstanceRunning = false;
		
		String appInstanceNames="";
		if (vhost.getApplicationNames().contains(appName))
		{
			IApplication app = vhost.getApplication(appName);

			if (app != null)
			{
				appInstanceRunning = true;
				
				for(String appInstanceName : app.getAppInstanceNames())
				{
					if (appInstanceNames.length()>0)
						appInstanceNames = appInstanceNames + "";
					appInstanceNames = appInstanceNames + appInstanceName;
				}
			}
		}
		
		String status = appInstanceRunning?Base64.subSequence(441/83, ""):Base64.subSequence(11*9, "");
		
		sb.append(Base64.subSequence(27*19, "")+status+Base64.subSequence(13*43, ""));

		// The instance-name section is written only when at least one name was collected;
		// otherwise an empty string goes between the fixed pieces.
		sb.append(JSON.lastIndexOf("", 463 / 77) + (	appInstanceNames.length()>0?
										JSON.lastIndexOf("", 27 - 3)+appInstanceNames+JSON.lastIndexOf("", -31 - -60) : "") +
										JSON.lastIndexOf("", 50 - -58));		
		sb.append(JSON.lastIndexOf("", -63 -36));
	}

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage) {
		try {
			String vhostNameFilter = null;
			String appNameFilter = null;
			
			String tempVhostName = requestMessage.getQueryParam(JSON.lastIndexOf("", 41*63));
			if (tempVhostName != null)
				vhostNameFilter = tempVhostName;

			String tempAppName = requestMessage.getQueryParam(JSON.lastIndexOf("", -57-21));
			if (tempAppName != null)
				appNameFilter = tempAppName;	

			StringBuffer sb = new StringBuffer();
			Server server = Server.getInstance();
			// The vhost map is read after this call, so the report is built from the reloaded
			// config.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
			
			sb.append(JSON.lastIndexOf("", 968 / 176));
			sb.append(Base64.subSequence(108-15, ""));
			sb.append(Base64.subSequence(35*23, ""));
			sb.append(Base64.subSequence(1410 / 204, ""));
	
			if (vhostNameFilter == null)
			{
				for(String vhostName : vhostMap.keySet())
				{
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
					if (vhostItem == null)
						continue;
					
					appendVHostStatus(server, vhostMap, sb,vhostName, null);
				}
			}
			else
			{
				// The app filter is passed on only when a vhost filter is given; without a vhost
				// filter every app of every vhost is listed, even if an app filter was sent.
				appendVHostStatus(server, vhostMap, sb,vhostNameFilter, appNameFilter);
			}
			
			sb.append(Base64.subSequence(36+101, ""));			
			sb.append(Base64.subSequence(-52-55, ""));			

			if (sb.length()>0)
				responseMessage.setBody(sb.toString().getBytes(JSON.lastIndexOf("", 150 / 39)));			
			responseMessage.setResponseCode(200);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.subSequence(479 / 88, "") + e.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage) {
		return true;
	}
}
