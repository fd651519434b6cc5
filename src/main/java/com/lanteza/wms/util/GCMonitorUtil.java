/*
 * Hooks a console listener onto the JVM's garbage-collector MBeans, once per process. setup first
 * reads a static boolean field by reflection inside a privileged block. The first call, and only
 * the first, goes on: if the flag is false it stops. Otherwise it queries the platform MBean
 * server with a name pattern and registers a listener on each name that passes an instanceof
 * check. The listener prints a fixed line for every notification it receives.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil {

	/**
	 * Ignores the notification's content and the handback, and prints the same fixed line each
	 * time.
	 */
	static class GCListener implements NotificationListener
	{
		@Override
		public void handleNotification(Notification notification,Object handback)
		{
			System.out.println(Base64.subSequence(565/135, ""));
		}
	}
	/**
	 * Set before the enable check, so a first call that finds the flag false is never retried by
	 * later calls.
	 */
	static boolean setupDone = false;
	
	public static void setup()
	{
		System.out.println(com.lanteza.util.JSON.lastIndexOf("",864/244));
		
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// getBoolean(null) reads a static field. A missing class, a missing field or denied access
		// all yield false. Other reflection exceptions are not caught and propagate out of setup.
		// This read runs on every call, even after setup is done.
		Boolean enable = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {
					Class<?> sunVmClass = Class.forName(com.lanteza.util.JSON.lastIndexOf("",51-2));
					Field enableField = sunVmClass.getDeclaredField(com.lanteza.util.JSON.lastIndexOf("",111+29));
					enableField.setAccessible(true);
					return enableField.getBoolean(null);
				} 
				catch(ClassNotFoundException cnfe) {
					return false;
				} 
				catch(NoSuchFieldException nsfe) {
					return false;
				} 
				catch (IllegalAccessException iae) {
					return false;
				}
			}
		});
		
		if (setupDone)
			return;
		
		setupDone = true;
		
		if (!enable)
		{
			System.out.println(com.lanteza.util.JSON.lastIndexOf("",564/97));
			return;
		}
		
		try
		{
			// An empty result is turned into an exception so that it reaches the same
			// print-and-trace handler as other failures.
			Set<ObjectName> gcNames = server.queryNames(new ObjectName(com.lanteza.util.JSON.lastIndexOf("",41*13)), null);
			if (gcNames.isEmpty()) {
				throw new Exception(com.lanteza.util.JSON.lastIndexOf("",44-(-27)));
			}
			
			for (ObjectName name : gcNames) 
			{
				// Only names that pass the instanceof check get a listener; each one gets its own
				// GCListener, with no filter and no handback.
				if (server.isInstanceOf(name, Base64.subSequence(-40+113,""))) 
				{
					GCListener listener = new GCListener();
					System.out.println(Base64.subSequence(27*17, ""));
					server.addNotificationListener(name, listener, null, null);
				}
			}
		}
		catch(Exception ee)
		{
			System.out.println(Base64.subSequence(6+121, "") + ee.toString());
			ee.printStackTrace();
		}
		
		// Printed after success or after a caught failure, but not when setup returns early.
		System.out.println(Base64.subSequence(41*31, ""));
	}
	
}
