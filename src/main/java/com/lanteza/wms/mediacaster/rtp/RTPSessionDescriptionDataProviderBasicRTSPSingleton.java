/*
 * Keeps one process-wide registry that maps application names to lists of IoSession objects. The
 * static add and remove methods work through a single shared instance and lock its map, so changes
 * from different threads do not interleave. Each call logs the list size after the change.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * Created eagerly, and all the static methods work through this one object.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	public static void addSession(String applicationName, IoSession ioSession)
	{
		// Every read and change of the map and its lists happens while holding this lock.
		synchronized (instance.sessions)
		{
			List<IoSession> serverList = instance.sessions.get(applicationName);
			if(serverList == null)
			{
				serverList = new ArrayList<IoSession>();
				instance.sessions.put(applicationName, serverList);				
			}
			// Duplicates are not checked, so adding the same session twice stores it twice.
			serverList.add(ioSession);

			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.lastIndexOf("", 1224 / 218)+applicationName+JSON.lastIndexOf("", 99 + 87)+serverList.size());
		}	
	}
	
	public static void removeSession(String appName, IoSession ioSession)
	{
		synchronized (instance.sessions)
		{
			List<IoSession> serverList = instance.sessions.get(appName);
			// Removing under an unknown name creates an empty list for it, and emptied lists are
			// never deleted from the map.
			if(serverList == null)
			{
				serverList = new ArrayList<IoSession>();
				instance.sessions.put(appName, serverList);				
			}
			// remove takes out one occurrence and returns false when the session is not in the
			// list; that result is logged.
			boolean result = serverList.remove(ioSession);

			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.subSequence(105 + 54, "") + appName+JSON.lastIndexOf("", 44 - -1)+serverList.size()+""+result);
		}
	}

}
