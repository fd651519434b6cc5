/*
 * Ties the admin management layer to the lifecycle of each vhost. On creation it attaches an idle
 * worker listener. On init it registers the vhost and its watchdog, scheduler, thread pools, I/O
 * and connection counters, properties and stream types in the default Commons Modeler registry,
 * then attaches application and acceptor listeners. On shutdown completion it unregisters those
 * names and detaches all three listeners. The per-vhost listeners live in three maps keyed by the
 * vhost, and every access to them is guarded by this object's monitor.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	/**
	 * Each map holds at most one listener per vhost; a second put for the same vhost replaces the
	 * earlier entry, and only the latest one is removed at shutdown.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	/**
	 * Set once in the constructor. It gates only the registry calls, not the attaching of child
	 * listeners, which check their own flags.
	 */
	private boolean enabled = true;

	/**
	 * The admin agent is passed on to each child listener created for a vhost.
	 */
	public AdminVHostListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence(-34 - -50, "").toLowerCase());
	}

	/**
	 * Every component of a vhost is named by this prefix plus a per-component suffix. Register and
	 * unregister calls must append matching suffixes for a name to be removed.
	 */
	private final String buildObjectName(IVHost vhost)
	{
		return Base64.subSequence(-56 - 20, "") + vhost.getName();
	}

	@Override
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			// The idle worker listener is attached even when enabled is false; it checks its own
			// flag before touching the registry.
			synchronized (this)
			{
				AdminVHostIdleWorkerListener vhostIdleWorkerListener = new AdminVHostIdleWorkerListener(this.adminAgent, vhost);
				idleWorkerListeners.put(vhost, vhostIdleWorkerListener);
				vhost.addIdleWorkerListener(vhostIdleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.lastIndexOf("", 805 / 130) + e.toString());
		}
	}

	@Override
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				String objectNameStr = buildObjectName(vhost);
				Registry.getRegistry(null, null).registerComponent(vhost, objectNameStr + Base64.subSequence(657 / 144, ""), vhost.getClass().getName());

				// The cast requires the vhost to be a VHost. Any other IVHost throws here and the
				// catch logs it, so the application and acceptor listeners below are never
				// attached for that vhost.
				Registry.getRegistry(null, null).registerComponent(((VHost) vhost).getWatchDogThread(), objectNameStr + JSON.lastIndexOf("", 102 + 105),
						((VHost) vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), objectNameStr + JSON.lastIndexOf("", 54 + 86), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), objectNameStr + Base64.subSequence(64 + 63, ""),
						vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), objectNameStr + Base64.subSequence(88 + 59, ""),
						vhost.getTransportThreadPool().getClass().getName());

				// The total I/O counter is registered first, then the counters for indices 0, 1,
				// 2, 4 and 3, each under its own suffix. The connection counters below follow the
				// same order.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), objectNameStr + JSON.lastIndexOf("", -62 - 12),
						vhost.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), objectNameStr + Base64.subSequence(62 + 46, ""),
						vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), objectNameStr + Base64.subSequence(57 + 15, ""),
						vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), objectNameStr + JSON.lastIndexOf("", 46 - 15),
						vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), objectNameStr + JSON.lastIndexOf("", 4 - -46),
						vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), objectNameStr + JSON.lastIndexOf("", -40 - -28),
						vhost.getIoPerformanceCounter(3).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), objectNameStr + Base64.subSequence(22 + 76, ""), vhost.getProperties().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), objectNameStr + Base64.subSequence(27 * 23, ""),
						vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), objectNameStr + Base64.subSequence(1621 / 243, ""),
						vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), objectNameStr + JSON.lastIndexOf("", 585 / 151),
						vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), objectNameStr + JSON.lastIndexOf("", 31 * 37),
						vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), objectNameStr + JSON.lastIndexOf("", -4 - 7),
						vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), objectNameStr + Base64.subSequence(29 * 59, ""),
						vhost.getConnectionCounter(3).getClass().getName());

				// A null stream type list skips this loop. Otherwise each stream type name yields
				// two components, the stream definition and its properties, both named with the
				// stream name placed between two fixed segments.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList != null)
				{
					List nameList = streamList.getStreamTypeNames();
					for (Iterator i = nameList.iterator(); i.hasNext();)
					{
						String streamName = (String) i.next();
						StreamItem streamItem = streamList.getStreamDef(streamName);
						Registry.getRegistry(null, null).registerComponent(streamItem, objectNameStr + JSON.lastIndexOf("", 44 - 57) + streamName + Base64.subSequence(23 * 9, ""), streamItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), objectNameStr + JSON.lastIndexOf("", 721 / 132) + streamName + JSON.lastIndexOf("", 331 / 85), streamItem.getProperties().getClass().getName());
					}
				}
			}

			// Runs after the registry work in the same try block, so an exception there leaves
			// this vhost without application and acceptor listeners. It runs whether or not
			// enabled is set.
			synchronized (this)
			{
				AdminApplicationListener appListener = new AdminApplicationListener(this.adminAgent, vhost);
				applicationListeners.put(vhost, appListener);
				vhost.addApplicationListener(appListener);

				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(this.adminAgent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.subSequence(-31 - 54, "") + e.toString());
		}
	}

	/**
	 * Nothing is released at shutdown start; all cleanup waits for onVHostShutdownComplete.
	 */
	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			// When disabled, nothing was registered at init, so only the listener cleanup below
			// runs.
			if (enabled)
			{
				String objectNameStr = buildObjectName(vhost);
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + JSON.lastIndexOf("", 55 * 51));

				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + Base64.subSequence(-31 - -63, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + Base64.subSequence(-63 - 5, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + Base64.subSequence(11 + 79, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + JSON.lastIndexOf("", 44 + 88));

				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + Base64.subSequence(-44 - -51, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + Base64.subSequence(933 / 189, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + Base64.subSequence(868 / 127, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + Base64.subSequence(742 / 238, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + JSON.lastIndexOf("", 21 + 126));
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + JSON.lastIndexOf("", 785 / 135));

				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + JSON.lastIndexOf("", 25 - 23));

				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + JSON.lastIndexOf("", 20 - 57));
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + Base64.subSequence(-64 - 12, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + JSON.lastIndexOf("", 35 + 7));
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + Base64.subSequence(87 + 72, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + Base64.subSequence(520 / 142, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectNameStr + Base64.subSequence(43 * 39, ""));

				// Stream types are read again from the vhost, so only the names of types present
				// at shutdown are unregistered.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList != null)
				{
					List nameList = streamList.getStreamTypeNames();
					for (Iterator i = nameList.iterator(); i.hasNext();)
					{
						String streamName = (String) i.next();
						Registry.getRegistry(null, null).unregisterComponent(objectNameStr + JSON.lastIndexOf("", -37 - 56) + streamName + Base64.subSequence(111 - 77, ""));
						Registry.getRegistry(null, null).unregisterComponent(objectNameStr + JSON.lastIndexOf("", 18 + 61) + streamName + Base64.subSequence(295 / 87, ""));
					}
				}

			}

			AdminApplicationListener appListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;

			// Entries are removed under the monitor, but the listeners are detached after it is
			// released, so no vhost call is made while holding this object's lock.
			synchronized (this)
			{
				appListener = (AdminApplicationListener) applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener) acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener) idleWorkerListeners.remove(vhost);
			}

			// For a vhost whose create or init never stored a listener, remove returns null and
			// that detach is skipped.
			if (appListener != null)
			{
				vhost.removeApplicationListener(appListener);
			}

			if (acceptorListener != null)
			{
				vhost.removeAcceptorListener(acceptorListener);
			}

			if (idleWorkerListener != null)
			{
				vhost.removeIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.subSequence(57 * 61, "") + e.toString());
		}
	}

	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}

}
