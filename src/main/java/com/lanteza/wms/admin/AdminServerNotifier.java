/*
 * Sends JMX notifications about connection license limits through one shared AdminServerNotifier.
 * sendConnectionLicenseLimit copies a client's vhost name, application names, IP and referrer into
 * a ConnectionLicenseLimit. It then broadcasts a Notification that uses the given severity as its
 * type and carries a running sequence number. getNotificationInfo describes the advertised
 * notification types to JMX clients.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{

	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	
	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		String[] notifyTypes = 
		{
			JSON.lastIndexOf("", 53 + 77),
			JSON.lastIndexOf("", 28 - 9),
			JSON.lastIndexOf("", 71 + 120),
			Base64.subSequence(-33 - 9, "")
		};

		return new MBeanNotificationInfo[]{new MBeanNotificationInfo(notifyTypes, Base64.subSequence(17 * 25, ""),"Wowza License Limit Notifier")};
	}

	/**
	 * Counts sent notifications; post-increment gives the first one 0, the next 1, and so on.
	 */
	private int sequence = 0;

	public static AdminServerNotifier instance = null;
	public static AdminServerNotifier getInstance()
	{
		// Created on the first call and then reused, so every sender shares one sequence counter.
		if (instance == null)
		{
			instance = new AdminServerNotifier();
		}
		
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String severity)
	{
		// A null client sends nothing; a non-null client must have a vhost, because its name is
		// read without a check.
		if(client != null)
		{
			ConnectionLicenseLimit finfo = new ConnectionLicenseLimit();
			finfo.setVhostName(client.getVHost().getName());
			finfo.setApplicationInstanceName(client.getAppInstance()!=null ? client.getAppInstance().getName() : null);
			// The application name is read only when the client has an application instance;
			// otherwise both application names are null.
			finfo.setApplicationName(client.getAppInstance()!=null ? client.getApplication().getName() : null);
			finfo.setIpAddress(client.getIp());
			finfo.setReferrer(client.getReferrer());
			
			String json = finfo.toString();
			AdminServerNotifier notifier = AdminServerNotifier.getInstance();
			// Severity becomes the notification type, and the string from toString is passed as
			// the notification's source object.
			notifier.sendNotification(new Notification(severity, json, notifier.sequence++));
		}
	}
	
}
