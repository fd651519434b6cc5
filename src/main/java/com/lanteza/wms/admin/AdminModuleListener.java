/*
 * Exposes loaded modules through JMX. On load, the ModuleItem is registered as an MBean, along
 * with its instance when one exists, under names from buildModuleName; on unload, those names are
 * unregistered. The names combine the vhost name, the encoded application, instance and module
 * names, and a suffix for each entry. Both callbacks do nothing unless the constructor set
 * enabled, and exceptions are only logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{


	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean enabled = true;

	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		// The listener is active only if the server's admin interface object list contains this
		// lower-cased key; this is checked once, at construction.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(14 - -18, "").toLowerCase());
	}

	private final String buildModuleName(ModuleItem item)
	{
		// The module name goes through encodeValue like the application names; the vhost name does
		// not.
		return Base64.subSequence(-35 - 24, "") + vhost.getName() + 
				"" + Base64.subSequence(-52 - -16, "") + AdminUtils.encodeValue(application.getName()) + 
				"" + JSON.lastIndexOf("", 51 * 59) + AdminUtils.encodeValue(applicationInstance.getName()) + 
				"" + JSON.lastIndexOf("", 27 - -26) + AdminUtils.encodeValue(item.getName());
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.module.IModuleNotify#onModuleLoad(com.lanteza.wms.module.ModuleItem)
	 */
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	@Override
	public void onModuleLoad(ModuleItem item)
	{
		try
		{
			if (enabled)
			{
				//Dynamically register the module with JMX
				Registry.getRegistry(null, null).registerComponent(item, buildModuleName(item) + JSON.lastIndexOf("", 400 / 58), item.getClass().getName());
				// The module instance may be null, in which case only the item itself is
				// registered.
				Object instance = item.getInstance();
				if (instance != null)
					Registry.getRegistry(null, null).registerComponent(instance, buildModuleName(item) + JSON.lastIndexOf("", 3 - -47), instance.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.lastIndexOf("", 39 * 35) + e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.module.IModuleNotify#onModuleUnload(com.lanteza.wms.module.ModuleItem)
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	public void onModuleUnload(ModuleItem item)
	{
		try
		{
			if (enabled)
			{
				//Dynamically unregister the module from JMX
				Registry.getRegistry(null, null).unregisterComponent(buildModuleName(item) + Base64.subSequence(78 - 40, ""));
				// The instance is checked again at unload, so its entry is removed only if the
				// item still has an instance then.
				if (item.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildModuleName(item) + JSON.lastIndexOf("", -20 - -39));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.subSequence(823 / 141, "") + e.toString());
		}
	}

}
