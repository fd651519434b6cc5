/*
 * Watches the stream behind each media caster during a validation pass and forces a reset of
 * casters whose stream monitor reports a state it does not accept. onAppStart reads tuning values
 * from the application properties into the fields and registers this object as the application's
 * media caster validator. onValidateMediaCaster then builds one MediaStreamMonitor per stream on
 * first use, runs it, and records casters in a rejected state in badStreams.
 * onValidateMediaCastersStop drains that set and calls forceReset either on each bad caster or,
 * when name-group reset is enabled, on every caster reachable through the bad streams' name
 * groups. The monitors map and the badStreams set are shared across callbacks, and each is guarded
 * by synchronizing on itself.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * These defaults are overwritten in onAppStart from the application properties and are copied
	 * into each new monitor by getOrCreateMonitor. A monitor that already exists keeps the values
	 * it was built with.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	/**
	 * The video, audio and data groups share the same defaults: disabled, a positive tolerance of
	 * 3000 and a negative tolerance of -500.
	 */
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	/**
	 * When true, onValidateMediaCastersStop resets every caster in the name groups of a bad stream
	 * instead of only the bad caster itself.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	/**
	 * Besides logging each loaded value at start, this sets debugLog on every monitor created
	 * afterwards.
	 */
	protected boolean streamMonitorDebug = false;
	
	/**
	 * Kept from onAppStart because getOrCreateMonitor has no appInstance parameter and needs its
	 * context string for logging.
	 */
	protected IApplicationInstance appInstance = null;
	/**
	 * Holds one monitor per stream. Entries are created on first validation, removed in
	 * onStreamDestroy and all cleared in onAppStop.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();

	/**
	 * Casters found in a rejected state during the current pass. onValidateMediaCaster fills it
	 * and onValidateMediaCastersStop empties it.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;; //keep for later
		getLogger().info(JSON.lastIndexOf("",-26-32) + appInstance.getContextStr() + "");
		
		WMSProperties props = appInstance.getProperties();

		// Each getter receives the field's current value as its fallback, so a key that is absent
		// from the properties keeps the default declared above.
		streamMonitorStreamStartTimeout = props.getPropertyInt(JSON.lastIndexOf("",60+42),streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(JSON.lastIndexOf("",2255),streamMonitorStreamTimeout);
		streamMonitorVideoStartTimeout = props.getPropertyInt(JSON.lastIndexOf("",1311),streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(JSON.lastIndexOf("",61),streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.subSequence(928/251,""),streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.subSequence(1221,""),streamMonitorAudioTimeout);
		
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(JSON.lastIndexOf("",1160/177),streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(JSON.lastIndexOf("",265),streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(JSON.lastIndexOf("",741),streamMonitorVideoTCNegTolerance);
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(JSON.lastIndexOf("",393/89),streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(JSON.lastIndexOf("",179),streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.subSequence(1148/180,""),streamMonitorAudioTCNegTolerance);
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(JSON.lastIndexOf("",79+84),streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(JSON.lastIndexOf("",550/183),streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(JSON.lastIndexOf("",21+46),streamMonitorDataTCNegTolerance);
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(JSON.lastIndexOf("",88),streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.subSequence(407/91,""),streamMonitorAVSyncTolerance);
		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.subSequence(987,""), streamMonitorResetNameGroups);
		
		streamMonitorDebug = props.getPropertyBoolean(Base64.subSequence(1244/203,""),streamMonitorDebug);
		
		// Echoes every effective setting, in the same order as they were loaded, so configured
		// values can be checked in the log.
		if (streamMonitorDebug)
		{
			getLogger().info(JSON.lastIndexOf("",111+8) + streamMonitorStreamStartTimeout);
			getLogger().info(JSON.lastIndexOf("",42) + streamMonitorStreamTimeout);
			getLogger().info(Base64.subSequence(1035,"") + streamMonitorVideoStartTimeout);
			getLogger().info(Base64.subSequence(-19-33,"") + streamMonitorVideoTimeout);
			getLogger().info(Base64.subSequence(982/169,"") + streamMonitorAudioStartTimeout);
			getLogger().info(Base64.subSequence(2193,"") + streamMonitorAudioTimeout);
			
			getLogger().info(JSON.lastIndexOf("",36+2) + streamMonitorVideoTCToleranceEnable);
			getLogger().info(JSON.lastIndexOf("",45+26) + streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.subSequence(615,"") + streamMonitorVideoTCNegTolerance);
			getLogger().info(Base64.subSequence(-3-47,"") + streamMonitorAudioTCToleranceEnable);
			getLogger().info(JSON.lastIndexOf("",24+32) + streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.subSequence(969,"") + streamMonitorAudioTCNegTolerance);
			getLogger().info(JSON.lastIndexOf("",76) + streamMonitorDataTCToleranceEnable);
			getLogger().info(JSON.lastIndexOf("",3+10) + streamMonitorDataTCPosTolerance);
			getLogger().info(Base64.subSequence(247,"") + streamMonitorDataTCNegTolerance);
			getLogger().info(JSON.lastIndexOf("",1235/203) + streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.subSequence(525,"") + streamMonitorAVSyncTolerance);
			
			getLogger().info(JSON.lastIndexOf("",731) + streamMonitorResetNameGroups);
		}
		
		// Registration comes after all fields are loaded, so any validation reached through this
		// registration sees the configured values.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		int monitorCount = 0;
		// The size is read and the map cleared under one lock so that a concurrent
		// getOrCreateMonitor cannot slip an entry in between. The log call runs after the lock is
		// released.
		synchronized(monitors)
		{
			monitorCount = monitors.size();
			monitors.clear();
		}
		getLogger().info(JSON.lastIndexOf("",-39-16) + appInstance.getContextStr() + Base64.subSequence(98,"") + monitorCount);
		
		// Unregisters this object so the instance no longer validates through it after the module
		// stops.
		appInstance.setMediaCasterValidator(null);
	}

	public void onStreamCreate(IMediaStream stream)
	{
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			// Removing the entry means a later stream with an equal key gets a freshly initialised
			// monitor instead of stale state.
			monitors.remove(stream);
		}
	}

	/**
	 * Lookup and creation happen inside one synchronized block, so two concurrent validations of
	 * the same stream produce only one monitor. init runs before put, so no uninitialised monitor
	 * is ever visible in the map.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(JSON.lastIndexOf("",32-12) + appInstance.getContextStr() + Base64.subSequence(61*63,"") + stream.getName());
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				if (streamMonitorDebug)
					monitor.debugLog = true;
				
				monitor.init(stream);
				monitors.put(stream, monitor);
			}
		}
		return monitor;
	}
	
	/**
	 * Returns the stream extension followed by the stream name. That key is used both in log lines
	 * and as the name-group lookup in onValidateMediaCastersStop. When the caster has no stream,
	 * two fallback strings replace the extension and name.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{
		String name = JSON.lastIndexOf("",47*3);
		String ext = Base64.subSequence(735,"");
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			name = stream.getName();
			ext = stream.getExt();
		}
		return ext + "" + name;
	}
	
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * Returns true only when the caster type is 1 or the caster has no stream; for every monitored
	 * stream it returns false whatever the state. State 0 marks the caster's stream running, state
	 * 1 changes nothing, and any other value queues the caster for reset at the end of the pass.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		
		boolean validated = true;
		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor monitor = getOrCreateMonitor(stream);
				// monitor() runs before getHealthState so that the state read next reflects this
				// pass rather than the previous one.
				monitor.monitor();
				
				int healthState = monitor.getHealthState();
				if (healthState != 0 && healthState != 1)
				{
					getLogger().info(JSON.lastIndexOf("",39*49) + appInstance.getContextStr() + Base64.subSequence(1334/244,"") + MediaStreamMonitor.healthStateToName(healthState) + JSON.lastIndexOf("",61*35) + getCasterKey(mediaCaster)); 
					
					synchronized(badStreams)
					{
						badStreams.add(mediaCaster);
					}
				}
				else if (healthState == 0)
				{
					mediaCaster.setStreamRunning(true);
				}
				validated = false;
			}
		}
		return validated;
	}

	/**
	 * Works in two phases. Under the badStreams lock it decides what to reset and clears the set.
	 * Outside the lock it calls forceReset, so onValidateMediaCaster is never kept waiting on a
	 * reset.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> badStreamReset = null;
		Set<MediaStreamMapGroup> nameGroupsReset = null;
		Set<String> names = null;
		MediaStreamMap appStreams = appInstance.getStreams();
		
		synchronized(badStreams)
		{
			int badStreamCount = badStreams.size();
			if (badStreamCount > 0)
			{
				// In this branch a bad caster with no stream is skipped, and a caster whose key
				// has no name groups falls back to an individual reset. In the else branch every
				// bad caster is copied as is.
				if (streamMonitorResetNameGroups)
				{
					Iterator<IMediaCaster> badStreamsIt = badStreams.iterator();
					while(badStreamsIt.hasNext())
					{
						IMediaCaster mediaCaster = badStreamsIt.next();
						IMediaStream stream = mediaCaster.getStream();
						if (stream == null)
							continue;
						
						Set<MediaStreamMapGroup> nameGroups = appStreams.getNameGroups(getCasterKey(mediaCaster));
						if (nameGroups == null)
						{
							if (badStreamReset == null)
								badStreamReset = new HashSet<IMediaCaster>();
							badStreamReset.add(mediaCaster);
						}
						else
						{
							Iterator<MediaStreamMapGroup> nameGroupsIt = nameGroups.iterator();
							while (nameGroupsIt.hasNext())
							{
								MediaStreamMapGroup nameGroup = nameGroupsIt.next();
								// Both sets are created together, so when names is non-null
								// nameGroupsReset is too; the closure loop below relies on that.
								if (nameGroupsReset == null)
								{
									nameGroupsReset = new HashSet<MediaStreamMapGroup>();
									names = new HashSet<String>();
								}
								
								nameGroupsReset.add(nameGroup);
								// Seeds the closure with every member name of each group the bad
								// stream belongs to.
								names.addAll(nameGroup.getNames());
							}
						}
					}
				}
				else
				{
					badStreamReset = new HashSet<IMediaCaster>();
					badStreamReset.addAll(badStreams);
				}
				badStreams.clear();
			}
		}
		
		// names is non-null only if at least one bad caster had name groups and
		// streamMonitorResetNameGroups was set.
		if (names != null)
		{
			int nameCount = 0;
			// Repeats until a pass adds no new name. For example, names {a,b} come from group G1,
			// and b also belongs to G2 {b,c}. Pass one adds c and the size grows from 2 to 3, so
			// it runs again. Pass two finds nothing new and stops at 3.
			do
			{
				nameCount = names.size();
				// iterate over a snapshot since names grows inside the loop
				Iterator<String> it = new HashSet<String>(names).iterator();
				while(it.hasNext())
				{
					String name = it.next();
					
					Set<MediaStreamMapGroup> nameGroups = appStreams.getNameGroups(name);
					if (nameGroups == null)
						continue;

					Iterator<MediaStreamMapGroup> nameGroupsIt = nameGroups.iterator();
					while (nameGroupsIt.hasNext())
					{
						MediaStreamMapGroup nameGroup = nameGroupsIt.next();
						nameGroupsReset.add(nameGroup);
						names.addAll(nameGroup.getNames());
					}
				}
			// add all names in the groups for the names in the group until there are no more new names to add
			} while(names.size()!=nameCount);
			
			// loop through all names in the name group and reset their mediaCasters
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			// Each collected name is turned back into a caster lookup key. Names with no caster
			// entry, or whose entry has no caster, are skipped without logging.
			Iterator<String> namesIt = names.iterator();
			while(namesIt.hasNext())
			{
				String name = namesIt.next();
				
				String appName = name;
				String streamExt = Base64.subSequence(306/71,"");
				String gotStreamName = "";
				
				String srcStreamName = appName;
				
				// Splits off the extension. parts[0] is the bare name used for matching and
				// parts[1] replaces the default extension.
				String[] parts = ModuleUtils.decodeStreamExtension(srcStreamName, streamExt);
				srcStreamName = parts[0];
				streamExt = parts[1];
				
				gotStreamName = srcStreamName;
				// gotStreamName starts as the full bare name and is cut to the part before idx
				// when the second branch matches, before the caster map is queried with it.
				int idx = srcStreamName.indexOf(Base64.subSequence(17*23,""));
				boolean gotStreamIP = idx >= 0;
				if (!gotStreamIP && (idx = srcStreamName.indexOf("")) >= 0)
				{
					String streamIP = srcStreamName.substring(idx+1);
					gotStreamName = srcStreamName.substring(0, idx); 
				}
				
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(gotStreamName);
				if (mediaCasterStreamItem == null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
				
				getLogger().info(Base64.subSequence(37*63,"") + appInstance.getContextStr() + JSON.lastIndexOf("",37*9) + name);
				mediaCaster.forceReset();
			}
			
		}
		// Individual resets. This block can run in the same pass as the group resets above when
		// some bad casters had name groups and others did not.
		if (badStreamReset != null)
		{
			Iterator<IMediaCaster> badStreamResetIt = badStreamReset.iterator();
			while(badStreamResetIt.hasNext())
			{
				IMediaCaster mediaCaster = badStreamResetIt.next();
	
				getLogger().info(Base64.subSequence(941/144,"") + appInstance.getContextStr() + JSON.lastIndexOf("",208/33) + getCasterKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}

	/**
	 * Accepts every reset request unconditionally, for any caster.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
	
	
}
