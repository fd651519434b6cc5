package com.lanteza.wms.server;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.admin.AdminVHostListener;
import com.lanteza.wms.vhost.VHostSingleton;

/** The start joins the command interface commands and the JMX agent; the stop notifies the shutdown. */
public class ServerStartStopTest
{
	@Test
	public void startLoadsCommandsAndAdminAgentAndStopNotifiesShutdown() throws Exception
	{
		final List<String> events = new ArrayList<String>();
		Server server = Server.getInstance();
		server.addServerListener(new IServerNotify()
		{
			public void onServerCreate(IServer s) { events.add("create"); }
			public void onServerInit(IServer s) { events.add("init"); }
			public void onServerShutdownStart(IServer s) { events.add("shutdownStart"); }
			public void onServerShutdownComplete(IServer s) { events.add("shutdownComplete"); }
		});
		server.startServer();
		try
		{
			assertFalse(server.getCommandInterfaceCommandHandler().getCommandNames().isEmpty());
			Field listeners = VHostSingleton.class.getDeclaredField("notifyListeners");
			listeners.setAccessible(true);
			boolean adminListener = false;
			for (Object listener : (List<?>)listeners.get(null))
				adminListener |= listener instanceof AdminVHostListener;
			assertTrue(adminListener);
		}
		finally
		{
			server.stopServer();
		}
		server.stopServer();
		assertEquals(Arrays.asList("create", "init", "shutdownStart", "shutdownComplete"), events);
	}
}
