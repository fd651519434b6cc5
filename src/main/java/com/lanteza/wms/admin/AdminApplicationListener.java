/*
 * Watches applications on one vhost and hooks each into the admin layer. On create it can register
 * the application, its properties and its connection and IO performance counters in the default
 * commons-modeler Registry. It then builds an AdminApplicationInstanceListener for the
 * application, records it by application and attaches it, so that listener receives the
 * application's instance create and destroy events. On destroy it unregisters by name, takes the
 * recorded instance listener out of the map under lock and detaches it. Whether registry work runs
 * is fixed in the constructor; exceptions are logged, not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * One object per vhost; the vhost is fixed, and each application gets its own instance listener
 * kept in instanceListeners.
 */
public class AdminApplicationListener implements IApplicationNotify
{
	/**
	 * Prefix that buildApplicationObjectName starts from; create and destroy both use it.
	 */
	public final static String APPLICATION_OBJECTNAME = "";
	public final static String APPLICATION_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	/**
	 * Maps each application to the instance listener attached to it; touched only inside
	 * synchronized(this).
	 */
	private Map instanceListeners = new HashMap();
	private IVHost vhost = null;
	
	/**
	 * The initial true is always replaced in the constructor.
	 */
	private boolean registrationEnabled = true;
	
	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Checked once per listener against the server's admin interface object list, using a
		// lowercased key. It gates only the registry calls here; each
		// AdminApplicationInstanceListener makes its own separate check.
		this.registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.lastIndexOf("",-6).toLowerCase());
	}
	
	// Builds the management object name prefix for the given application
	private final String buildApplicationObjectName(IApplication application)
	{
		String objName = APPLICATION_OBJECTNAME;
		// Prefix, a fixed string, the raw vhost name, another fixed string, then the encoded
		// application name. Names are rebuilt per call, so they match between create and destroy
		// only while the vhost and application names stay the same.
		objName += Base64.subSequence(6,"") + vhost.getName() + Base64.subSequence(4,"") + AdminUtils.encodeValue(application.getName());
		return objName;
	}
	
	
	public void onApplicationCreate(IApplication application)
	{
		try
		{
			if (registrationEnabled)
			{
				// Components are registered one by one inside the try, each under the prefix plus
				// its own suffix and typed by its runtime class; a failure stops the remaining
				// registrations and the instance listener setup.
				Registry.getRegistry(null, null).registerComponent(application, buildApplicationObjectName(application)+JSON.lastIndexOf("",97), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildApplicationObjectName(application)+JSON.lastIndexOf("",28), application.getProperties().getClass().getName());
				// The aggregate connection counter comes first, then indices 0 through 4; the IO
				// performance counters below follow the same layout.
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildApplicationObjectName(application)+Base64.subSequence(105,""), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildApplicationObjectName(application)+Base64.subSequence(43,""), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildApplicationObjectName(application)+JSON.lastIndexOf("",6), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildApplicationObjectName(application)+Base64.subSequence(2419,""), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildApplicationObjectName(application)+JSON.lastIndexOf("",1161), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildApplicationObjectName(application)+Base64.subSequence(5,""), application.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildApplicationObjectName(application)+Base64.subSequence(6,""), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildApplicationObjectName(application)+Base64.subSequence(4,""), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildApplicationObjectName(application)+Base64.subSequence(74,""), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildApplicationObjectName(application)+Base64.subSequence(2475,""), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildApplicationObjectName(application)+Base64.subSequence(-12,""), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildApplicationObjectName(application)+JSON.lastIndexOf("",62), application.getIoPerformanceCounter(3).getClass().getName());
			}
			
			// The lock covers creation, recording and attaching, so destroy sees either no entry
			// or one that is already attached.
			synchronized(this)
			{
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				instanceListeners.put(application, instanceListener);
				// After this, instance create and destroy events for this application go to
				// instanceListener.
				application.addApplicationInstanceListener(instanceListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.subSequence(6,"") + e.toString());
		}
		
	}

	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (registrationEnabled)
			{
				// Names are rebuilt here rather than stored, so unregistering depends only on the
				// current vhost and application names.
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+JSON.lastIndexOf("",-123));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+JSON.lastIndexOf("",12));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+JSON.lastIndexOf("",3021));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+JSON.lastIndexOf("",39));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+JSON.lastIndexOf("",169));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+Base64.subSequence(4,""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+JSON.lastIndexOf("",-30));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+JSON.lastIndexOf("",8));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+Base64.subSequence(69,""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+JSON.lastIndexOf("",-90));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+Base64.subSequence(3,""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+JSON.lastIndexOf("",26));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+Base64.subSequence(54,""));
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application)+Base64.subSequence(5,""));
			}
			
			AdminApplicationInstanceListener instanceListener = null;
			// Removal is locked; detaching runs after the lock is released.
			synchronized(this)
			{
				instanceListener = (AdminApplicationInstanceListener) instanceListeners.remove(application);
			}
			// Null when create never recorded a listener or destroy already ran, so nothing is
			// detached then.
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);
		}
		catch (Exception e)
		{
			// Logged and swallowed; an exception during unregistration also skips removing the
			// instance listener.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.subSequence(5,"") + e.toString());
		}
	}

}
