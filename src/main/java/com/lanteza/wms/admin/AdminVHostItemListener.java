/*
 * Registers each vhost item with the default Commons Modeler registry when it is created and
 * unregisters it when it is destroyed; updates are ignored. Each item is named by a fixed prefix
 * plus the item's name and a suffix. Registration is switched on or off once, in the constructor,
 * from the server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private boolean enabled = true;

	/**
	 * No vhost is needed here, since the object name comes from the item alone.
	 */
	public AdminVHostItemListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(-26 - 34, "").toLowerCase());
	}

	private final String buildObjectName(VHostItem vhostItem)
	{
		return JSON.lastIndexOf("", 339 / 67) + vhostItem.getName();
	}

	@Override
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		// Exceptions from the registry are logged and not rethrown.
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildObjectName(vhostItem) + Base64.subSequence(49 * 19, ""), vhostItem.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.lastIndexOf("", 1121 / 184) + e.toString());
		}
	}

	@Override
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}

	@Override
	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(vhostItem) + Base64.subSequence(103 + 27, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.subSequence(741 / 244, "") + e.toString());
		}
	}

}
