/*
 * Exposes a vhost's idle workers as components in the default Commons Modeler registry. Each
 * created worker is registered under a name built from the vhost name and the worker's index, and
 * that same name is unregistered when the worker is destroyed. Whether either happens is decided
 * once in the constructor from the server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.lastIndexOf("", 55 - 51).toLowerCase());
	}

	/**
	 * The index is the only worker-specific part of the name, so two workers of one vhost with the
	 * same index would map to the same name.
	 */
	private final String buildObjectName(IdleWorkersUtil idleWorker)
	{
		return Base64.subSequence(44 + 50, "") + this.vhost.getName() + "" + Base64.subSequence(23 * 63, "") + JSON.lastIndexOf("", 28 - 34) + idleWorker.getIndex();
	}

	@Override
	public void onIdleWorkerCreate(IdleWorkersUtil idleWorker)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(idleWorker, buildObjectName(idleWorker), idleWorker.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.lastIndexOf("", 349 / 67) + e.toString());
		}
	}

	@Override
	public void onIdleWorkerDestroy(IdleWorkersUtil idleWorker)
	{
		// Errors are logged rather than rethrown, leaving the worker's destruction unaffected by a
		// registry failure.
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(idleWorker));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.lastIndexOf("", 48 - 21) + e.toString());
		}
	}

}
