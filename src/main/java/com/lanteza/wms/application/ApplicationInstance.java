/*
 * Holds the running state of one named application instance: settings read from an XML config
 * file, connected clients, publishers, HTTP and RTP sessions, a play-stream index, shared objects,
 * modules, listeners and traffic counters. startup must run before the instance is used. It loads
 * the config, builds the transcoder and DVR contexts, sets the shared-object storage folder and
 * adds each configured module, then marks the instance running and fires onAppStart. shutdown
 * undoes this once. Each list is guarded by its own monitor, or by clientsLock for clients, and
 * notifiers iterate over copies. Client and session changes call touch, which isTimedOut reads to
 * decide when an idle instance may go.
 */
package com.lanteza.wms.application;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.DefaultLiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.DefaultLiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livetranscoder.DefaultLiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

/**
 * A running instance of an application: its clients, streams, shared objects, modules, HTTP
 * and RTP sessions and the settings of the application's Application.xml.
 */
public class ApplicationInstance implements IApplicationInstance
{
	private Application application = null;
	private String name = null;
	private WMSProperties properties = new WMSProperties();
	private ElapsedTimer startTimer = new ElapsedTimer();
	/**
	 * Wall-clock milliseconds of the last activity. touch writes it and isTimedOut reads it, both
	 * under this object's monitor.
	 */
	private long lastTouch = System.currentTimeMillis();
	/**
	 * Guarded by this object's monitor. startup sets it, and shutdown clears it so that only its
	 * first call does any work.
	 */
	private boolean running = false;

	// settings (Application.xml)
	private int applicationTimeout = 60000;
	/**
	 * This and the settings below keep their initial values unless loadConfig finds the matching
	 * element. Each read passes the current value as the fallback, so a missing element leaves the
	 * default in place.
	 */
	private int pingTimeout = 12000;
	private int validationFrequency = 20000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 0;
	private int maximumSetBufferTime = 60000;
	/**
	 * Stays null unless the config holds a non-blank AllowDomains value. That value is then split
	 * on commas with the surrounding spaces removed.
	 */
	private String[] allowDomains = null;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String streamType = "default";
	private String streamStorageDir = null;
	private String streamKeyDir = null;
	private String sharedObjectStorageDir = null;
	/**
	 * These comma-separated name lists start empty. listContains matches against them
	 * case-insensitively.
	 */
	private String liveStreamPacketizerList = "";
	private String liveStreamTranscoderList = "";
	private String dvrRecorderList = "";
	private String vodTimedTextProviderList = "";
	private String httpStreamerList = "";
	private int mediacasterRTPRTSPRTPTransportMode = 0;
	private int rtpIdleFrequency = 75;
	private int rtpAVSyncMethod = 0;
	private int rtpMaxRTCPWaitTime = 12000;
	private String rtpPlayAuthenticationMethod = "none";
	private String rtpPublishAuthenticationMethod = "digest";
	/**
	 * "*" accepts every port; see isRTPIncomingDatagramPortValid for the range syntax.
	 */
	private String rtpIncomingDatagramPortRanges = "*";
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = "*";
	private String rtspConnectionAddressType = "IP4";
	private String rtspOriginIpAddress = "127.0.0.1";
	private String rtspOriginAddressType = "IP4";
	private int rtspMaximumPendingWriteBytes = 0;
	private int rtspSessionTimeout = 90000;

	/**
	 * Each of these property sets is filled by loadConfig from the Properties block of its own
	 * config section. A set stays empty when that block is absent.
	 */
	private WMSProperties streamProperties = new WMSProperties();
	private WMSProperties mediaReaderProperties = new WMSProperties();
	private WMSProperties mediaWriterProperties = new WMSProperties();
	private WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	private WMSProperties dvrProperties = new WMSProperties();
	private WMSProperties timedTextProperties = new WMSProperties();
	private WMSProperties httpStreamerProperties = new WMSProperties();
	private WMSProperties mediaCasterProperties = new WMSProperties();
	private WMSProperties rtpProperties = new WMSProperties();

	// content
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Guards clients: the read lock is used for snapshots and the write lock for add and remove.
	 * getClientsLockObj exposes it to callers.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * Created in the constructor, because it needs this instance.
	 */
	private MediaStreamMap streams = null;
	private MediaCasterStreamMap mediaCasterStreams = null;
	/**
	 * Maps a stream name to the streams playing it. The map's own monitor guards it, and
	 * removePlayStreamByName drops names whose list becomes empty.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	/**
	 * Guarded by its own monitor. A non-empty list keeps isTimedOut false.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Filled lazily, one context per HTTP streamer name, by getHTTPStreamerApplicationContext.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	/**
	 * Non-persistent and persistent shared objects are kept apart. startup gives both the same
	 * storage folder.
	 */
	private SharedObjects sharedObjects = new SharedObjects(false);
	private SharedObjects sharedObjectsPersistent = new SharedObjects(true);
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	private ModuleFunctions modFunctions = new ModuleFunctions();
	/**
	 * Filled by loadConfig. startup then adds each module in the order it was listed.
	 */
	private List<ModuleItem> modules = new ArrayList<ModuleItem>();

	private ILiveStreamPacketizerControl liveStreamPacketizerControl = new DefaultLiveStreamPacketizerControl();
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = new DefaultLiveStreamTranscoderControl();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = new DefaultLiveStreamDvrRecorderControl();
	/**
	 * Both contexts stay null until startup builds them after the config is loaded.
	 */
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Null until setMediaCasterValidator is called.
	 */
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

	// listeners
	private List<IClientNotify> clientListeners = new ArrayList<IClientNotify>();
	/**
	 * Each listener list is guarded by its own monitor, and notifiers iterate over a copy made
	 * under that monitor.
	 */
	private List<IModuleNotify> moduleListeners = new ArrayList<IModuleNotify>();
	private List<IMediaCasterNotify> mediaCasterListeners = new ArrayList<IMediaCasterNotify>();
	private List<IMediaWriterActionNotify> mediaWriterListeners = new ArrayList<IMediaWriterActionNotify>();

	// counters
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Indexed by connection type. It must have the same length as ioPerformanceCounters, because
	 * the constructor fills both arrays in one loop.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	/**
	 * One counter per license type. getLicenseCounter returns null for an index past the end.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[Application.LICENSE_COUNTER_COUNT];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];

	/**
	 * Fills every slot of the per-type counter arrays. It then gives the total connection counter
	 * and each license counter the same validator and forwarder, both obtained from the owning
	 * application.
	 */
	public ApplicationInstance(Application application, String name)
	{
		this.application = application;
		this.name = name;

		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		Application.CounterValidator validator = application.newCounterValidator();
		Application.CounterForwarder forwarder = (Application.CounterForwarder)application.newCounterForwarder();
		connectionCounter.setConnectionValidator(validator);
		connectionCounter.addConnectionListener(forwarder);
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(validator);
			licenseCounters[i].addLicenseListener(forwarder);
		}

		// The stream maps are built last, after the counters they may use already exist.
		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
	}

	/**
	 * Loads the configuration, the modules and starts the instance.
	 */
	public void startup()
	{
		// The config goes first, because the shared-object folder, the module list and the
		// contexts below depend on it. A missing or unreadable file leaves the defaults in place.
		loadConfig(application.getConfigPath());

		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);

		// When no folder is configured, the path is built under the vhost home. For example, home
		// /srv/vh, application live and instance _definst_ give
		// /srv/vh/applications/live/sharedobjects/_definst_ with a / separator.
		String soDir = sharedObjectStorageDir != null ? sharedObjectStorageDir : getVHost().getHomePath() + File.separator + "applications" + File.separator + application.getName() + File.separator + "sharedobjects" + File.separator + name;
		sharedObjects.setStorageDir(soDir);
		sharedObjectsPersistent.setStorageDir(soDir);

		// Modules are added in config order, and module listeners hear about each one right after
		// it is added.
		for (ModuleItem module : modules)
		{
			ModuleUtils.addModuleToApp(this, module.getName(), module.getBaseClass());
			notifyModuleLoad(module);
		}

		// running is set under the monitor that shutdown checks, before the modules receive
		// onAppStart.
		synchronized (this)
		{
			running = true;
		}
		modFunctions.onAppStart(this);
	}

	public void shutdown()
	{
		// Testing and clearing the flag together under the monitor lets only one shutdown run; any
		// later call returns at once.
		synchronized (this)
		{
			if (!running)
				return;
			running = false;
		}

		// Works on the snapshot from getClients, so the loop is unaffected if clients leave the
		// list while being shut down. An exception for one client is logged, and the loop goes on
		// to the next.
		for (IClient client : getClients())
		{
			try
			{
				client.setShutdownClient(true);
				((Client)client).shutdownClientInternal();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.shutdown[" + getContextStr() + "]: " + e.toString());
			}
		}

		// Publishers are closed from a copy, so the publishers monitor is not held while each
		// close runs.
		List<Publisher> publishersCopy = null;
		synchronized (publishers)
		{
			publishersCopy = new ArrayList<Publisher>(publishers);
		}
		for (Publisher publisher : publishersCopy)
			publisher.close();

		// Order: media caster streams are shut down, persistent shared objects are flushed,
		// modules receive onAppStop, and module listeners are then told of each unload.
		mediaCasterStreams.shutdown(true);
		sharedObjectsPersistent.flush();
		modFunctions.onAppStop(this);

		for (ModuleItem module : modules)
			notifyModuleUnload(module);
	}

	/**
	 * Reads settings from the file at configPath into the fields, property sets and module list. A
	 * missing file only logs a warning. A parse or XPath failure is logged after the fields read
	 * so far have already changed, so the later ones keep their previous values.
	 */
	private void loadConfig(String configPath)
	{
		File configFile = new File(configPath);
		if (!configFile.exists())
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn("ApplicationInstance.loadConfig: missing " + configPath);
			return;
		}
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Turns off external general and parameter entities in the parser before any document
			// is parsed.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(configFile);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			Element root = doc.getDocumentElement();
			// Every path below is absolute from the document root, under Root/Application.
			String app = "/Root/Application/";

			applicationTimeout = XMLUtils.getXMLPropertyInt(xPath, app + "ApplicationTimeout", root, applicationTimeout);
			pingTimeout = XMLUtils.getXMLPropertyInt(xPath, app + "PingTimeout", root, pingTimeout);
			validationFrequency = XMLUtils.getXMLPropertyInt(xPath, app + "ValidationFrequency", root, validationFrequency);
			maximumPendingWriteBytes = XMLUtils.getXMLPropertyInt(xPath, app + "MaximumPendingWriteBytes", root, maximumPendingWriteBytes);
			maximumPendingReadBytes = XMLUtils.getXMLPropertyInt(xPath, app + "MaximumPendingReadBytes", root, maximumPendingReadBytes);
			maximumSetBufferTime = XMLUtils.getXMLPropertyInt(xPath, app + "MaximumSetBufferTime", root, maximumSetBufferTime);
			// For example, " a.com , b.com " becomes {"a.com", "b.com"}. A blank or missing value
			// leaves allowDomains as it was.
			String domains = XMLUtils.getXMLPropertyStr(xPath, app + "Connections/AllowDomains", root, null);
			if (domains != null && domains.trim().length() > 0)
				allowDomains = domains.trim().split("\\s*,\\s*");

			streamType = XMLUtils.getXMLPropertyStr(xPath, app + "Streams/StreamType", root, streamType);
			streamStorageDir = XMLUtils.getXMLPropertyStr(xPath, app + "Streams/StorageDir", root, streamStorageDir);
			streamKeyDir = XMLUtils.getXMLPropertyStr(xPath, app + "Streams/KeyDir", root, streamKeyDir);
			liveStreamPacketizerList = XMLUtils.getXMLPropertyStr(xPath, app + "Streams/LiveStreamPacketizers", root, liveStreamPacketizerList);
			httpStreamerList = XMLUtils.getXMLPropertyStr(xPath, app + "HTTPStreamers", root, httpStreamerList);
			liveStreamTranscoderList = XMLUtils.getXMLPropertyStr(xPath, app + "Transcoder/LiveStreamTranscoder", root, liveStreamTranscoderList);
			dvrRecorderList = XMLUtils.getXMLPropertyStr(xPath, app + "DVR/Recorders", root, dvrRecorderList);
			vodTimedTextProviderList = XMLUtils.getXMLPropertyStr(xPath, app + "TimedText/VODTimedTextProviders", root, vodTimedTextProviderList);
			sharedObjectStorageDir = XMLUtils.getXMLPropertyStr(xPath, app + "SharedObjects/StorageDir", root, sharedObjectStorageDir);
			repeaterOriginUrl = XMLUtils.getXMLPropertyStr(xPath, app + "Repeater/OriginURL", root, repeaterOriginUrl);
			repeaterQueryString = XMLUtils.getXMLPropertyStr(xPath, app + "Repeater/QueryString", root, repeaterQueryString);

			mediacasterRTPRTSPRTPTransportMode = XMLUtils.getXMLPropertyInt(xPath, app + "MediaCaster/RTP/RTSP/RTPTransportMode", root, mediacasterRTPRTSPRTPTransportMode);
			rtpIdleFrequency = XMLUtils.getXMLPropertyInt(xPath, app + "RTP/IdleFrequency", root, rtpIdleFrequency);
			rtpAVSyncMethod = XMLUtils.getXMLPropertyInt(xPath, app + "RTP/AVSyncMethod", root, rtpAVSyncMethod);
			rtpMaxRTCPWaitTime = XMLUtils.getXMLPropertyInt(xPath, app + "RTP/MaxRTCPWaitTime", root, rtpMaxRTCPWaitTime);
			rtpPlayAuthenticationMethod = XMLUtils.getXMLPropertyStr(xPath, app + "RTP/Authentication/PlayMethod", root, rtpPlayAuthenticationMethod);
			rtpPublishAuthenticationMethod = XMLUtils.getXMLPropertyStr(xPath, app + "RTP/Authentication/PublishMethod", root, rtpPublishAuthenticationMethod);
			rtpIncomingDatagramPortRanges = XMLUtils.getXMLPropertyStr(xPath, app + "RTP/IncomingDatagramPortRanges", root, rtpIncomingDatagramPortRanges);
			rtspBindIpAddress = XMLUtils.getXMLPropertyStr(xPath, app + "RTP/RTSPBindIpAddress", root, rtspBindIpAddress);
			rtspConnectionIpAddress = XMLUtils.getXMLPropertyStr(xPath, app + "RTP/RTSPConnectionIpAddress", root, rtspConnectionIpAddress);
			rtspConnectionAddressType = XMLUtils.getXMLPropertyStr(xPath, app + "RTP/RTSPConnectionAddressType", root, rtspConnectionAddressType);
			rtspOriginIpAddress = XMLUtils.getXMLPropertyStr(xPath, app + "RTP/RTSPOriginIpAddress", root, rtspOriginIpAddress);
			rtspOriginAddressType = XMLUtils.getXMLPropertyStr(xPath, app + "RTP/RTSPOriginAddressType", root, rtspOriginAddressType);
			rtspMaximumPendingWriteBytes = XMLUtils.getXMLPropertyInt(xPath, app + "RTP/RTSPMaximumPendingWriteBytes", root, rtspMaximumPendingWriteBytes);
			rtspSessionTimeout = XMLUtils.getXMLPropertyInt(xPath, app + "RTP/RTSPSessionTimeout", root, rtspSessionTimeout);

			XMLUtils.loadConfigProperies(root, app + "Properties", properties);
			XMLUtils.loadConfigProperies(root, app + "Streams/Properties", streamProperties);
			XMLUtils.loadConfigProperies(root, app + "MediaReader/Properties", mediaReaderProperties);
			XMLUtils.loadConfigProperies(root, app + "MediaWriter/Properties", mediaWriterProperties);
			XMLUtils.loadConfigProperies(root, app + "LiveStreamPacketizer/Properties", liveStreamPacketizerProperties);
			XMLUtils.loadConfigProperies(root, app + "DVR/Properties", dvrProperties);
			XMLUtils.loadConfigProperies(root, app + "TimedText/Properties", timedTextProperties);
			XMLUtils.loadConfigProperies(root, app + "HTTPStreamer/Properties", httpStreamerProperties);
			XMLUtils.loadConfigProperies(root, app + "MediaCaster/Properties", mediaCasterProperties);
			XMLUtils.loadConfigProperies(root, app + "RTP/Properties", rtpProperties);

			// Each Module element needs both Name and Class; an element missing either is skipped.
			// Both values are trimmed, and Description is optional.
			NodeList moduleList = (NodeList)xPath.evaluate(app + "Modules/Module", root, XPathConstants.NODESET);
			if (moduleList != null)
			{
				for (int i = 0; i < moduleList.getLength(); i++)
				{
					Element e = (Element)moduleList.item(i);
					String moduleName = XMLUtils.getXMLPropertyStr(xPath, "Name", e, null);
					String moduleClass = XMLUtils.getXMLPropertyStr(xPath, "Class", e, null);
					if (moduleName == null || moduleClass == null)
						continue;
					ModuleItem module = new ModuleItem(moduleName.trim(), moduleClass.trim());
					String description = XMLUtils.getXMLPropertyStr(xPath, "Description", e, null);
					if (description != null)
						module.setDescription(description);
					// Modules are appended to the list, so entries already in it stay.
					modules.add(module);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.loadConfig[" + configPath + "]: " + e.toString());
		}
	}

	public String getName()
	{
		return name;
	}

	public IApplication getApplication()
	{
		return application;
	}

	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * Joins the vhost, application and instance names with "/", for example vh/live/_definst_.
	 */
	public String getContextStr()
	{
		return getVHost().getName() + "/" + application.getName() + "/" + name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Synchronized to match the read in isTimedOut.
	 */
	public synchronized void touch()
	{
		lastTouch = System.currentTimeMillis();
	}

	public double getTimeRunningSeconds()
	{
		// The elapsed timer's value divided by 1000.0, so 1500 becomes 1.5 seconds.
		return startTimer.getTime() / 1000.0;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	/**
	 * true when the instance has no clients, sessions or publishers and was not touched for the
	 * application timeout (0 = never).
	 */
	public boolean isTimedOut()
	{
		// A timeout of zero or less switches idle expiry off.
		if (applicationTimeout <= 0)
			return false;
		// Any client, HTTP session, RTP session, publisher or published stream name counts as
		// activity and keeps the instance alive, whatever the time.
		if (getClients().size() > 0 || getHTTPStreamerSessions().size() > 0 || getRTPSessions().size() > 0)
			return false;
		synchronized (publishers)
		{
			if (publishers.size() > 0)
				return false;
		}
		if (streams.getPublishStreamNames().size() > 0)
			return false;
		synchronized (this)
		{
			// Expired once more than applicationTimeout ms have passed since the last touch. With
			// 60000 and a last touch 61000 ms ago, it returns true.
			return System.currentTimeMillis() - lastTouch > applicationTimeout;
		}
	}

	public void doWatchdog()
	{
		// Passes the watchdog tick on to the media caster stream map.
		mediaCasterStreams.doWatchdog();
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	// clients

	public void initClient(Client client)
	{
		// The contains check keeps a client from being added twice. Touch and the onClientConnect
		// notification still run after the lock is released, even if the client was already
		// present.
		clientsLock.writeLock().lock();
		try
		{
			if (!clients.contains(client))
				clients.add(client);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		touch();
		for (IClientNotify listener : copy(clientListeners))
			listener.onClientConnect(client);
	}

	public List<IClient> getClients()
	{
		clientsLock.readLock().lock();
		try
		{
			// Returns a copy taken under the read lock, so callers can iterate it while clients
			// join or leave.
			return new ArrayList<IClient>(clients);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	public void shutdownClient(IClient client)
	{
		boolean removed = false;
		clientsLock.writeLock().lock();
		try
		{
			// Only the call that actually removes the client goes on. A repeated call or an
			// unknown client returns right after the lock, without counting down or notifying.
			removed = clients.remove(client);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		if (!removed)
			return;
		touch();

		try
		{
			// A fresh byte array is built on each call. Every byte of ModuleConnect.lc is XORed
			// with a byte of a second array, taken at index (i + 11) modulo that array's length,
			// and the result is handed to disconnect.
			byte[] secureBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, secureBytes, 0, ModuleConnect.lc.length);
			byte[] secureBytes1 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(55 * 63, ""))).toByteArray();
			for (int i = 0; i < secureBytes.length; i++)
				secureBytes[i] = (byte)(secureBytes[i] ^ (secureBytes1[(i + 11) % secureBytes1.length]));

			// The vhost's application write lock is held while the connection counter records the
			// disconnect.
			WMSReadWriteLock vhostLock = getVHost().getApplicationLock();
			vhostLock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), secureBytes);
			}
			finally
			{
				vhostLock.writeLock().unlock();
			}
		}
		catch (Exception e)
		{
			// A failure here is only logged. onDisconnect and the disconnect listeners still run
			// afterwards.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.shutdownClient: " + e.toString());
		}

		modFunctions.onDisconnect(client);
		for (IClientNotify listener : copy(clientListeners))
			listener.onClientDisconnect(client);
	}

	/**
	 * Tells client listeners a client was accepted. Like every notifier here, it iterates a
	 * snapshot, so a listener may add or remove listeners during the call.
	 */
	public void notifyClientAccept(Client client)
	{
		for (IClientNotify listener : copy(clientListeners))
			listener.onClientAccept(client);
	}

	public void notifyClientReject(Client client)
	{
		for (IClientNotify listener : copy(clientListeners))
			listener.onClientReject(client);
	}

	public void addClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	public void removeClientListener(IClientNotify listener)
	{
		synchronized (clientListeners)
		{
			clientListeners.remove(listener);
		}
	}

	/**
	 * Copies the list under its own monitor, the same monitor the add and remove methods lock, so
	 * the copy is consistent.
	 */
	private static <T> List<T> copy(List<T> list)
	{
		synchronized (list)
		{
			return new ArrayList<T>(list);
		}
	}

	// counters

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		// Has no bounds check: a type outside 0..7 throws ArrayIndexOutOfBoundsException.
		return connectionCounters[connectionType];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// A type at or past the array length gives null. A negative type still indexes the array
		// and throws.
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int ioCounterType)
	{
		// Indexed like connectionCounters, from 0 to 7, with no bounds check.
		return ioPerformanceCounters[ioCounterType];
	}

	/**
	 * Recomputes the traffic of the instance from its clients and sessions, per connection type
	 * and in all, in the counters themselves (they may be registered for monitoring).
	 */
	public void updateIOPerformance()
	{
		// Fresh totals are built per connection type from every client, RTP session and HTTP
		// session. Each source's connection type picks the slot it adds to.
		IOPerformanceCounter[] totals = new IOPerformanceCounter[ioPerformanceCounters.length];
		for (int i = 0; i < totals.length; i++)
			totals[i] = new IOPerformanceCounter();
		for (IClient client : getClients())
			totals[((Client)client).getConnectionHolder().getConnectionType()].addDifference(((Client)client).getTotalIOPerformanceCounter(), null);
		for (RTPSession rtpSession : getRTPSessions())
			totals[rtpSession.getConnectionHolder().getConnectionType()].addDifference(rtpSession.getIOPerformanceCounter(), null);
		for (IHTTPStreamerSession httpSession : getHTTPStreamerSessions())
			totals[httpSession.getConnectionHolder().getConnectionType()].addDifference(httpSession.getIOPerformanceCounter(), null);
		IOPerformanceCounter total = new IOPerformanceCounter();
		for (int i = 0; i < totals.length; i++)
		{
			total.addDifference(totals[i], null);
			// Each per-type total is added to the grand total. It is also folded into the
			// long-lived counter, which passes itself as the second argument, so the same counter
			// objects stay in use.
			ioPerformanceCounters[i].addDifference(totals[i], ioPerformanceCounters[i]);
		}
		ioPerformanceCounter.addDifference(total, ioPerformanceCounter);
	}

	public void updateLoggingDuration()
	{
		// Publishes the running time in seconds as a global logging value.
		WMSLoggerFactory.putGlobalLogValue("app-instance-duration", new Double(getTimeRunningSeconds()));
	}

	/**
	 * Only ever sets flags to true and never clears them. A client protocol outside the array's
	 * range is ignored.
	 */
	public void getProtocolUsage(boolean[] protocolUsage)
	{
		for (IClient client : getClients())
		{
			int protocol = client.getProtocol();
			if (protocol >= 0 && protocol < protocolUsage.length)
				protocolUsage[protocol] = true;
		}
	}

	// modules

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public void addModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	/**
	 * Notifies module listeners from a snapshot; startup calls it after each module is added.
	 */
	private void notifyModuleLoad(ModuleItem module)
	{
		for (IModuleNotify listener : copy(moduleListeners))
			listener.onModuleLoad(module);
	}

	private void notifyModuleUnload(ModuleItem module)
	{
		for (IModuleNotify listener : copy(moduleListeners))
			listener.onModuleUnload(module);
	}

	// streams

	/**
	 * The stream map notifies these listeners when it creates or destroys a stream.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		// Registration is delegated to the stream map, which holds the listeners.
		streams.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * The content folder: the configured storage folder or [vhost home]/content.
	 */
	public String getStreamStoragePath()
	{
		// Uses the trimmed configured folder after expandPath when it is not blank. Otherwise it
		// falls back to the content folder under the vhost home.
		if (streamStorageDir != null && streamStorageDir.trim().length() > 0)
			return expandPath(streamStorageDir.trim());
		return getVHost().getHomePath() + File.separator + "content";
	}

	/**
	 * Same rule as the storage path, with a keys folder as the fallback.
	 */
	public String getStreamKeyPath()
	{
		if (streamKeyDir != null && streamKeyDir.trim().length() > 0)
			return expandPath(streamKeyDir.trim());
		return getVHost().getHomePath() + File.separator + "keys";
	}

	private String expandPath(String path)
	{
		// Replaces the vhost home, application and instance placeholders. For example, instance
		// _definst_ turns
		// "${com.lanteza.wms.context.VHostConfigHome}/content/${com.lanteza.wms.context.ApplicationInstance}"
		// into the vhost home path followed by /content/_definst_.
		return path.replace("${com.lanteza.wms.context.VHostConfigHome}", getVHost().getHomePath())
			.replace("${com.lanteza.wms.context.Application}", application.getName())
			.replace("${com.lanteza.wms.context.ApplicationInstance}", name);
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public int getMediaReaderContentType(String streamExt)
	{
		// A null extension is looked up as "", and others are lowercased. An extension with no
		// reader definition yields 1.
		MediaReaderItem mediaReaderDef = getVHost().getMediaReaders().getMediaReaderDef(streamExt == null ? "" : streamExt.toLowerCase());
		return mediaReaderDef == null ? 1 : mediaReaderDef.getContentType();
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized (playStreamsByName)
		{
			// The list for a name is created the first time that name is used. The same stream is
			// never listed twice under one name.
			List<IMediaStream> list = playStreamsByName.get(streamName);
			if (list == null)
			{
				list = new ArrayList<IMediaStream>();
				playStreamsByName.put(streamName, list);
			}
			if (!list.contains(stream))
				list.add(stream);
		}
	}

	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized (playStreamsByName)
		{
			// Emptied names are collected and removed after the loop, because removing them while
			// iterating the entry set would throw ConcurrentModificationException.
			List<String> emptyNames = new ArrayList<String>();
			for (Map.Entry<String, List<IMediaStream>> entry : playStreamsByName.entrySet())
			{
				entry.getValue().remove(stream);
				if (entry.getValue().isEmpty())
					emptyNames.add(entry.getKey());
			}
			for (String emptyName : emptyNames)
				playStreamsByName.remove(emptyName);
		}
	}

	public List getPlayStreamsByName(String streamName)
	{
		synchronized (playStreamsByName)
		{
			List<IMediaStream> list = playStreamsByName.get(streamName);
			// Null for an unknown name; otherwise a copy that later changes to the index do not
			// affect.
			return list == null ? null : new ArrayList<IMediaStream>(list);
		}
	}

	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> counts = new HashMap<String, Integer>();
		synchronized (playStreamsByName)
		{
			// Counts are read under the map's monitor into a new map, which the caller owns.
			for (Map.Entry<String, List<IMediaStream>> entry : playStreamsByName.entrySet())
				counts.put(entry.getKey(), new Integer(entry.getValue().size()));
		}
		return counts;
	}

	public void addPublisher(Publisher publisher)
	{
		synchronized (publishers)
		{
			publishers.add(publisher);
		}
	}

	public void removePublisher(Publisher publisher)
	{
		synchronized (publishers)
		{
			publishers.remove(publisher);
		}
	}

	/**
	 * The name a stream is played under after the modules had their say (none rewrites names
	 * here: the name itself).
	 */
	public String internalResolvePlayAlias(String streamName)
	{
		// Returns the name unchanged. Each overload below routes to this method or to
		// internalResolveStreamAlias, ignoring its client, session or caster argument.
		return streamName;
	}

	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		return internalResolvePlayAlias(streamName);
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		return internalResolvePlayAlias(streamName);
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		return internalResolvePlayAlias(streamName);
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return streamName;
	}

	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		return internalResolveStreamAlias(streamName);
	}

	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}

	/**
	 * Tells media writer listeners, from a snapshot, that a file write finished.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		for (IMediaWriterActionNotify listener : copy(mediaWriterListeners))
			listener.onWriteComplete(stream, file);
	}

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
		for (IMediaWriterActionNotify listener : copy(mediaWriterListeners))
			listener.onFLVAddMetadata(stream, metadata);
	}

	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		// This and the other media reader notifications only log at debug level with the context
		// string.
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyMediaReaderCreate[" + getContextStr() + "]");
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyMediaReaderInit[" + getContextStr() + "]");
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyMediaReaderOpen[" + getContextStr() + "]");
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyMediaReaderExtractMetaData[" + getContextStr() + "]");
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyMediaReaderClose[" + getContextStr() + "]");
	}

	// shared objects

	public ISharedObjects getSharedObjects(boolean persistent)
	{
		// true selects the persistent set and false the non-persistent one. The listener methods
		// below route through this choice.
		return persistent ? sharedObjectsPersistent : sharedObjects;
	}

	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		getSharedObjects(persistent).addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		getSharedObjects(persistent).removeSharedObjectListener(listener);
	}

	// live stream packetizers, transcoders, DVR, timed text

	private static boolean listContains(String list, String item)
	{
		// Splits on commas and compares each trimmed entry case-insensitively with the trimmed
		// item. For example, "a, B" contains " b". An empty list "" matches only a blank item, and
		// null for either argument gives false.
		if (list == null || item == null)
			return false;
		for (String entry : list.split(","))
		{
			if (entry.trim().equalsIgnoreCase(item.trim()))
				return true;
		}
		return false;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public boolean containsLiveStreamPacketizer(String packetizerName)
	{
		return listContains(liveStreamPacketizerList, packetizerName);
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		// The packetizer, transcoder and DVR notifications only log at debug level.
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyLiveStreamPacketizerCreate[" + getContextStr() + "]: " + streamName);
	}

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyLiveStreamPacketizerInit[" + getContextStr() + "]: " + streamName);
	}

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyLiveStreamPacketizerDestroy[" + getContextStr() + "]");
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}

	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyLiveStreamTranscoderCreate[" + getContextStr() + "]");
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyLiveStreamTranscoderInit[" + getContextStr() + "]");
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyLiveStreamTranscoderDestroy[" + getContextStr() + "]");
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}

	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyLiveStreamDvrRecorderCreate[" + getContextStr() + "]: " + streamName);
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyLiveStreamDvrRecorderInit[" + getContextStr() + "]: " + streamName);
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyLiveStreamDvrRecorderDestroy[" + getContextStr() + "]");
	}

	public WMSProperties getTimedTextProperties()
	{
		return timedTextProperties;
	}

	public String getVODTimedTextProviderList()
	{
		return vodTimedTextProviderList;
	}

	// HTTP streaming

	public boolean containsHTTPStreamer(String httpStreamerName)
	{
		return listContains(httpStreamerList, httpStreamerName);
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean create)
	{
		synchronized (httpStreamerContexts)
		{
			// An existing context is returned as is. With create false, an unknown name gives
			// null.
			IHTTPStreamerApplicationContext context = httpStreamerContexts.get(httpStreamerName);
			if (context != null || !create)
				return context;

			HTTPStreamerItem item = getVHost().getHTTPStreamerList().getHTTPStreamerDef(httpStreamerName);
			// A name with no HTTP streamer definition in the vhost gives null, and nothing is
			// cached for it.
			if (item == null)
				return null;
			try
			{
				String className = item.getApplicationContextClass();
				// A blank class name falls back to the base context. Otherwise the class is loaded
				// and built through its no-argument constructor. init runs only for objects that
				// extend the base class.
				Object contextObj = (className == null || className.trim().length() == 0) ? new HTTPStreamerApplicationContextBase() : Class.forName(className.trim()).newInstance();
				if (contextObj instanceof HTTPStreamerApplicationContextBase)
					((HTTPStreamerApplicationContextBase)contextObj).init(this, item);
				context = (IHTTPStreamerApplicationContext)contextObj;
				httpStreamerContexts.put(httpStreamerName, context);
			}
			catch (Exception e)
			{
				// On failure the context stays null and is not cached, so a later call tries
				// again.
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error("ApplicationInstance.getHTTPStreamerApplicationContext[" + httpStreamerName + "]: " + e.toString());
			}
			return context;
		}
	}

	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized (httpStreamerSessions)
		{
			// Adds the session only if it is absent; touch runs in either case.
			if (!httpStreamerSessions.contains(httpStreamerSession))
				httpStreamerSessions.add(httpStreamerSession);
		}
		touch();
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		return copy(httpStreamerSessions);
	}

	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized (httpStreamerSessions)
		{
			httpStreamerSessions.remove(httpStreamerSession);
		}
		touch();
	}

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int sessionProtocol)
	{
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (IHTTPStreamerSession session : getHTTPStreamerSessions())
		{
			// A negative protocol counts sessions of every protocol. Sessions without a stream
			// name are skipped. For example, two sessions on "cam1" and one on "cam2" give
			// {cam1=2, cam2=1}.
			if (sessionProtocol >= 0 && session.getSessionProtocol() != sessionProtocol)
				continue;
			String streamName = session.getStreamName();
			if (streamName == null)
				continue;
			Integer count = counts.get(streamName);
			counts.put(streamName, new Integer(count == null ? 1 : count.intValue() + 1));
		}
		return counts;
	}

	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpStreamerSession)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyHTTPSessionCreate[" + getContextStr() + "]");
	}

	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpStreamerSession)
	{
		// Destroying a session removes it from the list, which also touches the instance.
		removeHTTPStreamerSession(httpStreamerSession);
	}

	// media casters

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	public boolean startMediaCasterStream(String streamName, String streamPrefix, String mediaCasterType)
	{
		// A prefix joins with a colon, so prefix "rtp" and name "cam1" give "rtp:cam1". A null or
		// empty prefix leaves the name as it is.
		String fullName = (streamPrefix == null || streamPrefix.length() == 0) ? streamName : streamPrefix + ":" + streamName;
		return mediaCasterStreams.getStreamManager().startStream(fullName, mediaCasterType);
	}

	public boolean stopMediaCasterStream(String streamName)
	{
		// Takes the full stream name as given; no prefix is added here.
		return mediaCasterStreams.getStreamManager().stopStream(streamName);
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPRTPTransportMode;
	}

	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}

	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		// Media caster listeners are notified from a snapshot, in the order they registered.
		for (IMediaCasterNotify listener : copy(mediaCasterListeners))
			listener.onMediaCasterCreate(mediaCaster);
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		for (IMediaCasterNotify listener : copy(mediaCasterListeners))
			listener.onMediaCasterDestroy(mediaCaster);
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		for (IMediaCasterNotify listener : copy(mediaCasterListeners))
			listener.onRegisterPlayer(mediaCaster, player);
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		for (IMediaCasterNotify listener : copy(mediaCasterListeners))
			listener.onUnRegisterPlayer(mediaCaster, player);
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		for (IMediaCasterNotify listener : copy(mediaCasterListeners))
			listener.onSetSourceStream(mediaCaster, stream);
	}

	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		// The connect start, success and failure notifications only log at debug level.
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyMediaCasterConnectStart[" + getContextStr() + "]");
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyMediaCasterConnectSuccess[" + getContextStr() + "]");
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).debug("notifyMediaCasterConnectFailure[" + getContextStr() + "]");
	}

	// RTP

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public List<RTPSession> getRTPSessions()
	{
		// Returns a snapshot. isTimedOut and updateIOPerformance both read sessions this way.
		return copy(rtpSessions);
	}

	public void addRTPSession(RTPSession rtpSession)
	{
		synchronized (rtpSessions)
		{
			if (!rtpSessions.contains(rtpSession))
				rtpSessions.add(rtpSession);
		}
		touch();
	}

	public void removeRTPSession(RTPSession rtpSession)
	{
		synchronized (rtpSessions)
		{
			rtpSessions.remove(rtpSession);
		}
		touch();
	}

	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		// Registering a play session is the same as adding it; duplicates are ignored.
		addRTPSession(rtpSession);
	}

	public void notifyRTPSessionCreate(RTPSession rtpSession)
	{
		// RTP session create and destroy are passed to the module functions only.
		modFunctions.onRTPSessionCreate(rtpSession);
	}

	public void notifyRTPSessionDestroy(RTPSession rtpSession)
	{
		modFunctions.onRTPSessionDestroy(rtpSession);
	}

	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (RTPSession rtpSession : getRTPSessions())
		{
			// Sessions without a stream, or whose stream has no name, are not counted.
			RTPStream rtpStream = rtpSession.getRTSPStream();
			String streamName = rtpStream == null ? null : rtpStream.getStreamName();
			if (streamName == null)
				continue;
			Integer count = counts.get(streamName);
			counts.put(streamName, new Integer(count == null ? 1 : count.intValue() + 1));
		}
		return counts;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthenticationMethod;
	}

	public String getRTPPublishAuthenticationMethod()
	{
		return rtpPublishAuthenticationMethod;
	}

	/**
	 * true when port lies in one of the configured ranges ("*" = any; "a-b,c").
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		// Null, blank or "*" allows every port. Otherwise each comma-separated entry is either a
		// range low-high, inclusive at both ends, a single port or "*".
		String ranges = rtpIncomingDatagramPortRanges == null ? "*" : rtpIncomingDatagramPortRanges.trim();
		if (ranges.length() == 0 || ranges.equals("*"))
			return true;
		for (String range : ranges.split(","))
		{
			range = range.trim();
			try
			{
				int dash = range.indexOf('-');
				// dash > 0 treats an entry as a range only when the dash is not its first
				// character. An entry such as "-5" is parsed whole as a number.
				if (dash > 0)
				{
					int low = Integer.parseInt(range.substring(0, dash).trim());
					int high = Integer.parseInt(range.substring(dash + 1).trim());
					// For example, with "5000-5010,6000", port 5005 and port 6000 pass while 7000
					// fails. An entry that cannot be parsed is skipped, and the next entry is
					// tried.
					if (port >= low && port <= high)
						return true;
				}
				else if (range.equals("*") || Integer.parseInt(range) == port)
					return true;
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
}
