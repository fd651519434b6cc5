/*
 * Mirrors each application instance's life into the management registry and into admin listeners
 * attached to the instance. On create it can register the instance, its properties, its connection
 * and IO performance counters and its media caster stream manager in the default commons-modeler
 * Registry, under names built from the vhost, application and instance names. It then builds
 * client, media stream, shared object, module and media caster listeners, records each in a map
 * keyed by the instance, and attaches it. On destroy it unregisters by name, takes the recorded
 * listeners out of the maps under the object's lock and detaches them. Exceptions in either
 * callback are logged, not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * One object serves one application: vhost and application are fixed at construction, while state
 * for each instance lives in the five maps, so all instances of the application share this
 * listener.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	/**
	 * Starting prefix for every object name from buildInstanceObjectName; create and destroy both
	 * derive names from it, so changing it changes registration and unregistration together.
	 */
	public final static String APPLICATIONINSTANCE_OBJECTNAME = "";
	public final static String APPLICATIONINSTANCE_FILTERNAME = "";

	/**
	 * Passed unchanged to each admin listener created for an instance.
	 */
	private AdminAgent adminAgent = null;
	/**
	 * vhost and application supply the fixed parts of the object name and are also handed to every
	 * per-instance listener.
	 */
	private IVHost vhost = null;
	private IApplication application = null;
	
	/**
	 * Each map holds, per instance, the listener attached in onApplicationInstanceCreate, so
	 * onApplicationInstanceDestroy can detach that exact object; all five are read and written
	 * only inside synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	
	/**
	 * The initial true is always overwritten by the constructor.
	 */
	private boolean registrationEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		// Decided once, so later changes to the server's admin interface object list do not affect
		// this listener. When false, only registry work is skipped and listeners are still
		// attached. The key is lowercased before the contains check.
		this.registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(64,"").toLowerCase());
	}

	// Builds the management object name prefix for the given instance
	private final String buildInstanceObjectName(IApplicationInstance instance)
	{
		String objName = APPLICATIONINSTANCE_OBJECTNAME;
		// Concatenates the prefix, a fixed string, the raw vhost name, another fixed string, the
		// encoded application name, a further fixed string and the encoded instance name; only the
		// application and instance names pass through AdminUtils.encodeValue. The name is rebuilt
		// on every call, so create and destroy produce matching names only while these three names
		// stay unchanged.
		objName += JSON.lastIndexOf("",80) + vhost.getName() + Base64.subSequence(4,"") + AdminUtils.encodeValue(application.getName());
		objName += Base64.subSequence(100,"") + AdminUtils.encodeValue(instance.getName());
		return objName;
	}
	
	public void onApplicationInstanceCreate(IApplicationInstance instance)
	{
		try
		{
			if (registrationEnabled)
			{
				// Each component gets the shared prefix plus its own suffix and is typed by its
				// runtime class name. The calls run one after another inside the try, so an
				// exception from any of them skips the rest and also the listener setup below.
				Registry.getRegistry(null, null).registerComponent(instance, buildInstanceObjectName(instance)+Base64.subSequence(4,""), instance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getProperties(), buildInstanceObjectName(instance)+JSON.lastIndexOf("",369), instance.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(), buildInstanceObjectName(instance)+Base64.subSequence(161,""), instance.getConnectionCounter().getClass().getName());
				// Per-index counters 0 through 4 follow the aggregate counter from
				// getConnectionCounter(); the IO performance counters below repeat the same
				// layout.
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(0), buildInstanceObjectName(instance)+Base64.subSequence(1961,""), instance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(1), buildInstanceObjectName(instance)+JSON.lastIndexOf("",53), instance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(2), buildInstanceObjectName(instance)+JSON.lastIndexOf("",4), instance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(4), buildInstanceObjectName(instance)+Base64.subSequence(6,""), instance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(3), buildInstanceObjectName(instance)+JSON.lastIndexOf("",55), instance.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(), buildInstanceObjectName(instance)+Base64.subSequence(47,""), instance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(0), buildInstanceObjectName(instance)+JSON.lastIndexOf("",-35), instance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(1), buildInstanceObjectName(instance)+Base64.subSequence(6,""), instance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(2), buildInstanceObjectName(instance)+JSON.lastIndexOf("",87), instance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(4), buildInstanceObjectName(instance)+JSON.lastIndexOf("",42), instance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(3), buildInstanceObjectName(instance)+Base64.subSequence(63,""), instance.getIOPerformanceCounter(3).getClass().getName());
				// The stream manager is reached through getMediaCasterStreams(); if that returns
				// null, the resulting exception is caught and logged and no listeners are
				// attached.
				Registry.getRegistry(null, null).registerComponent(instance.getMediaCasterStreams().getStreamManager(), buildInstanceObjectName(instance)+JSON.lastIndexOf("",6), instance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
	
			// This lock pairs with the one in destroy, so the five map entries for an instance are
			// added and removed as a group; the add*Listener calls also run while it is held.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, instance);
				// Entries are keyed by the instance object, so destroy finds them only through an
				// instance that matches by equals and hashCode.
				clientListeners.put(instance, clientListener);
				instance.addClientListener(clientListener);
				
		        AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, instance);
		        mediaStreamListeners.put(instance, mediaStreamListener);
		        instance.addMediaStreamListener(mediaStreamListener);
		        
		        AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, instance);
		        sharedObjectListeners.put(instance, sharedObjectListener);
		        // The same shared object listener is added twice, once with false and once with
		        // true, and destroy removes both.
		        instance.addSharedObjectListener(sharedObjectListener,false);
		        instance.addSharedObjectListener(sharedObjectListener,true);
		        
		        AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, instance);
		        moduleListeners.put(instance, moduleListener);
		        instance.addModuleListener(moduleListener);

		        AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, instance);
		        mediaCasterListeners.put(instance, mediaCasterListener);
		        instance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch (Exception e)
		{
			// Only the message prefix and e.toString() are logged, without the stack trace, and
			// the callback returns normally.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.subSequence(19,"") + e.toString());
		}

	}

	public void onApplicationInstanceDestroy(IApplicationInstance instance)
	{
		try
		{
			if (registrationEnabled)
			{
				// Unregistration needs only the name, rebuilt from the current vhost, application
				// and instance names plus a suffix.
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+Base64.subSequence(104,""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+JSON.lastIndexOf("",3));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+JSON.lastIndexOf("",2451));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+Base64.subSequence(495,""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+JSON.lastIndexOf("",137));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+JSON.lastIndexOf("",-94));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+Base64.subSequence(43,""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+Base64.subSequence(5,""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+Base64.subSequence(1053,""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+Base64.subSequence(5,""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+Base64.subSequence(-35,""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+Base64.subSequence(63,""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+Base64.subSequence(3,""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+Base64.subSequence(31,""));
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance)+Base64.subSequence(4,""));
			}
	
			// Declared outside the lock so that removal from the maps happens under it, while
			// detaching from the instance happens after it is released.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
	        AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
	        
			synchronized(this)
			{
				// remove returns null when no listener was recorded, for example when create threw
				// before reaching its synchronized block.
				clientListener = (AdminClientListener) clientListeners.remove(instance);
				mediaStreamListener = (AdminMediaStreamListener) mediaStreamListeners.remove(instance);
                sharedObjectListener = (AdminSharedObjectListener) sharedObjectListeners.remove(instance);
                moduleListener = (AdminModuleListener) moduleListeners.remove(instance);
                mediaCasterListener = (AdminMediaCasterListener) mediaCasterListeners.remove(instance);
			}
			
			// Each detach is guarded, so a destroy without a matching create, or a second destroy,
			// makes no listener calls.
			if (clientListener != null)
				instance.removeClientListener(clientListener);
			if (mediaStreamListener != null)
				instance.removeMediaStreamListener(mediaStreamListener);
            if (moduleListener != null)
                instance.removeModuleListener(moduleListener);
            if (mediaCasterListener != null)
                instance.removeMediaCasterListener(mediaCasterListener);
            // Both flag variants are removed, matching the two adds in create.
            if (sharedObjectListener != null)
            {
                instance.removeSharedObjectListener(sharedObjectListener, false);
                instance.removeSharedObjectListener(sharedObjectListener, true);
            }
		}
		catch (Exception e)
		{
			// Same handling as create: logged with e.toString() and not rethrown, so a registry
			// failure above also skips all listener removal.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.lastIndexOf("",1833) + e.toString());
		}
	}

}
