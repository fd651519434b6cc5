/*
 * Keeps JMX MBean registrations in step with media casters. On create, the caster and its stream
 * item are registered; whenever the caster's source stream changes, the old stream entry is
 * replaced by the new one; on destroy, all of them are removed. Object names come from
 * buildCasterName plus a suffix for each entry. The casterStreams map records which caster
 * currently has a registered source stream, and it links onSetSourceStream to
 * onMediaCasterDestroy. The player callbacks do nothing, and exceptions are logged instead of
 * rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{


	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	/**
	 * Raw map from caster to the source stream registered for it. An entry exists only after a
	 * successful stream registration in onSetSourceStream, and it is removed on a later source
	 * change or on destroy.
	 */
	private Map casterStreams = new HashMap();

	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		// The listener is active only if the server's admin interface object list contains this
		// lower-cased key; this is checked once, at construction.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.lastIndexOf("", 12 + 41).toLowerCase());
	}

	private final String buildCasterName(IMediaCaster caster)
	{
		// The vhost name goes in unencoded, while the application names and the caster id are
		// passed through AdminUtils.encodeValue.
		return JSON.lastIndexOf("", 5 * 3) + vhost.getName() +  
				"" + JSON.lastIndexOf("", 119 - 11) + AdminUtils.encodeValue(application.getName()) + 
				"" + Base64.subSequence(730 / 131, "") + AdminUtils.encodeValue(applicationInstance.getName()) + 
				"" + Base64.subSequence(814 / 204, "") + AdminUtils.encodeValue(caster.getMediaCasterId());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.IMediaCasterNotify#onMediaCasterCreate(com.lanteza.wms.mediacaster.IMediaCaster)
	 */
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	@Override
	public void onMediaCasterCreate(IMediaCaster caster)
	{
		try
		{
			if (enabled)
			{
				//Dynamically register the media caster with JMX
				Registry.getRegistry(null, null).registerComponent(caster, buildCasterName(caster) + JSON.lastIndexOf("", 913 / 147), caster.getClass().getName());
				// If this second registration throws, the caster itself stays registered and the
				// failure is only logged.
				Registry.getRegistry(null, null).registerComponent(caster.getMediaCasterStreamItem(), buildCasterName(caster) + JSON.lastIndexOf("", 508 / 100), caster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.subSequence(119 - 49, "") + e.toString());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.IMediaCasterNotify#onMediaCasterDestroy(com.lanteza.wms.mediacaster.IMediaCaster)
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	public void onMediaCasterDestroy(IMediaCaster caster)
	{
		try
		{
			if (enabled)
			{
				//Dynamically unregister the media caster from JMX
				Registry.getRegistry(null, null).unregisterComponent(buildCasterName(caster) + Base64.subSequence(378 / 65, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildCasterName(caster) + JSON.lastIndexOf("", -44 - -62));
				// The map entry is removed before the stream is unregistered, so even if that
				// unregister throws, this listener no longer tracks a stream for the caster.
				IMediaStream stream = (IMediaStream)casterStreams.remove(caster);
				if (stream != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildCasterName(caster) + JSON.lastIndexOf("", 55 + 61));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.lastIndexOf("", 1163 / 215) + e.toString());
		}
	}

	@Override
	public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay play)
	{
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.IMediaCasterNotify#onSetSourceStream(com.lanteza.wms.mediacaster.IMediaCaster, com.lanteza.wms.stream.IMediaStream)
	 */
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	@Override
	public void onSetSourceStream(IMediaCaster caster, IMediaStream stream)
	{
		try
		{
			// A null caster is ignored, because it is both the map key and the source of the
			// object name.
			if (enabled && caster != null)
			{
				// The previous stream's entry is removed before any new one is registered, so a
				// caster has at most one recorded stream. For example, switching from stream A to
				// B unregisters A, registers B, then maps the caster to B.
				IMediaStream oldStream = (IMediaStream)casterStreams.remove(caster);
				if (oldStream != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildCasterName(caster) + JSON.lastIndexOf("", 53 * 9));
				}
				
				// A null stream only clears the caster's previous registration and leaves no map
				// entry.
				if (stream != null)
				{
					Registry.getRegistry(null, null).registerComponent(stream, buildCasterName(caster) + Base64.subSequence(12 - -51, ""), stream.getClass().getName());
					// put follows registerComponent, so if registration throws, the map gets no
					// entry and destroy will not try to unregister a stream.
					casterStreams.put(caster, stream);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.lastIndexOf("", 7 * 31) + e.toString());
		}
	}

	@Override
	public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay play)
	{
		
	}

}
