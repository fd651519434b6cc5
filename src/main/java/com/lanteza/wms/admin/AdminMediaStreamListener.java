/*
 * Registers each media stream, and several objects it owns, as JMX MBeans when the stream is
 * created, and removes them when it is destroyed. buildStreamName derives the shared name prefix
 * from the vhost, application, application instance and an id built from the stream's source and,
 * when present, its client's id; each entry adds its own suffix. The entries cover the stream, its
 * media I/O performance object, its properties and its player when it has one. The enabled flag
 * set in the constructor gates both callbacks, and exceptions are logged, not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{


	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		// The listener is active only if the server's admin interface object list contains this
		// lower-cased key; this is checked once, at construction.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(37 - -13, "").toLowerCase());
	}

	private final String buildStreamName(IMediaStream stream)
	{
		// String concatenation turns the getSrc() value into text, and a stream without a client
		// keeps just this value as its id.
		String listenerId = stream.getSrc()+"";
		IClient client = stream.getClient();
		if (client != null)
		{
			// For a stream with a client, the client id is put in front of the source value before
			// the whole id is encoded.
			listenerId = client.getClientId() + "" + listenerId;
		}
		
		return Base64.subSequence(1168 / 170, "") + vhost.getName() +  
				"" + JSON.lastIndexOf("", 34 - 35) + AdminUtils.encodeValue(application.getName()) + 
				"" + Base64.subSequence(-62 - -24, "") + AdminUtils.encodeValue(applicationInstance.getName()) + 
				"" + JSON.lastIndexOf("", 25 - -3) + AdminUtils.encodeValue(listenerId);

	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStreamNotify#onMediaStreamCreate(com.lanteza.wms.stream.IMediaStream)
	 */
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				// The name is computed once and reused for every entry, so all entries of this
				// stream share one prefix.
				String streamName = buildStreamName(stream);
				//Dynamically register the stream with JMX
				Registry.getRegistry(null, null).registerComponent(stream, streamName + Base64.subSequence(91 + 80, ""), stream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), streamName + Base64.subSequence(-31 - -47, ""), stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), streamName + Base64.subSequence(41 + 28, ""), stream.getProperties().getClass().getName());
				// The player is optional; only a stream that reports one at creation gets the
				// extra entry.
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
				{
					Registry.getRegistry(null, null).registerComponent(player, streamName + Base64.subSequence(673 / 165, ""), player.getClass().getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.subSequence(273 / 63, "") + e.toString());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.stream.IMediaStreamNotify#onMediaStreamDestroy(com.lanteza.wms.stream.IMediaStream)
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				String streamName = buildStreamName(stream);
				//Dynamically unregister the stream with JMX
				Registry.getRegistry(null, null).unregisterComponent(streamName + Base64.subSequence(1076 / 214, ""));
				Registry.getRegistry(null, null).unregisterComponent(streamName + JSON.lastIndexOf("", 56 + 73));
				Registry.getRegistry(null, null).unregisterComponent(streamName + JSON.lastIndexOf("", 1230 / 180));
				// The player is checked again at destroy time, so its entry is unregistered only
				// if the stream still reports a player then.
				if (stream.getPlayer() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(streamName + JSON.lastIndexOf("", 45 - -21));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.subSequence(82 + 34, "") + e.toString());
		}
	}

}
