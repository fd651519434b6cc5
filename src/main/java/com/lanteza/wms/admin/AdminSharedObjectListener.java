/*
 * Mirrors an application instance's shared objects into the default Commons Modeler registry so
 * they appear as managed components. The constructor decides once, from the server's admin
 * interface object list, whether the listener is active. onSharedObjectCreate registers each new
 * shared object under a name from buildObjectName plus a suffix. onSharedObjectDestroy unregisters
 * by a name built the same way. Connect and disconnect events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	/**
	 * The vhost, application and instance are kept only to build object names. enabled is fixed
	 * here, so a later change to the admin object list has no effect on an existing listener.
	 */
	public AdminSharedObjectListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(770 / 243, "").toLowerCase());
	}

	/**
	 * Joins the raw vhost name, the encoded application, instance and shared object names, and
	 * fixed segments. Persistent and non-persistent objects get different segments, so two shared
	 * objects with one name but different persistence map to different names.
	 */
	private final String buildObjectName(ISharedObject sharedObject)
	{
		return JSON.lastIndexOf("", 950 / 156) + this.vhost.getName() + "" + Base64.subSequence(23 * 39, "") + AdminUtils.encodeValue(this.application.getName()) + ""
				+ JSON.lastIndexOf("", -37 - -16) + AdminUtils.encodeValue(this.applicationInstance.getName()) + "" + (sharedObject.isPersistent() ? JSON.lastIndexOf("", 642 / 158) : Base64.subSequence(63 + 126, ""))
				+ AdminUtils.encodeValue(sharedObject.getName());
	}

	@Override
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
	}

	@Override
	public void onSharedObjectCreate(ISharedObject sharedObject)
	{
		// Failures are logged and swallowed, so a registry error never propagates back into shared
		// object creation.
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(sharedObject, buildObjectName(sharedObject) + Base64.subSequence(63 * 55, ""), sharedObject.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.subSequence(57 * 45, "") + e.toString());
		}
	}

	@Override
	public void onSharedObjectDestroy(ISharedObject sharedObject)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(sharedObject) + Base64.subSequence(15 * 55, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.subSequence(94 - 92, "") + e.toString());
		}
	}

	@Override
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
	}

}
