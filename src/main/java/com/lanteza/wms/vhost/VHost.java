/*
 * Runs one virtual host of a streaming server. It holds that host's clients, applications, network
 * acceptors, sessions, thread pools and the counters shared by all of them. The constructor builds
 * counters and validators and loads an optional extension. setServer must come before any
 * validation, because the validators call through the server field. init then loads the
 * configuration, starts the watchdog, pools, idle workers and transport contexts, and shutdown
 * undoes these steps in reverse. clientMap and applicationMap share one reentrant read/write lock.
 * getApplication creates applications on demand, the watchdog calls doWatchdog, which unloads
 * applications that have no instances, and per-application connection and license events are added
 * into this host's counters through the notifier classes.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.SessionSupport;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements both request-validator interfaces itself. The validator fields further down start out
 * pointing at this object, so these checks apply until a setter installs another validator.
 */
public class VHost
	implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{

	/**
	 * License check used by each of the 20 license counters built in the constructor. It unmasks
	 * the check bytes in place, applies this host's own concurrent-transcode cap, and requires
	 * that the server-wide validator also accepts.
	 */
	class LicenseValidator
		implements ILicenseValidator
	{

		private VHost host = null;

		public LicenseValidator(VHost vhost)
		{
			this.host = vhost;
		}

		/**
		 * The cs array is changed in place, so the caller sees the unmasked bytes afterwards. The
		 * server-wide validator is called first and always runs, even when the local cap has
		 * already rejected. Its side effects therefore happen on every call, and the result is the
		 * AND of both answers.
		 */
		public boolean validateLicense(LicenseCounter lc, LicenseHolder lh, byte[] cs)
		{
			boolean isAccepted = true;
			// unmask the check bytes
			BigInteger sc = (BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 663 / 195));
			// The mask is the big-endian two's-complement byte form of a BigInteger held in
			// MediaStreamBase.sinfo. Mask bytes are reused in a cycle starting at offset 2. With a
			// 3-byte mask and 4 check bytes, the indexes used are 2, 0, 1, 2.
			byte[] ssc = sc.toByteArray();
			for (int i = 0; i < cs.length; i++)
				cs[i] ^= ssc[(i + 2) % ssc.length];
			int licenseType = lc.getLicenseType();

			// getLicenseCounter returns null for a type of 20 or more, so the license type must be
			// below licenseCounters.length for getCurrent to work.
			long currentLicenseCount = host.getLicenseCounter(licenseType).getCurrent();

			switch (licenseType) {
				case 1:
					int tlc = host.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					// A cap of zero or less means there is no per-host limit. With a cap of 3, a
					// current count of 3 rejects and a count of 2 accepts, because the test is
					// greater-than-or-equal.
					if (tlc > 0 && currentLicenseCount >= tlc)
						isAccepted = false;
					break;
				default:
					break;
			}

			// The cast to Server means the server set through setServer must be that concrete
			// class. If it is not set, this line fails.
			return ((Server)host.server).getLicenseValidator().validateLicense(lc, lh, cs) && isAccepted;
		}
	}

	/**
	 * Connection admission check. The server-wide validator decides first, and then this host's
	 * connectionLimit can only turn an accept into a reject, never the other way round.
	 */
	class ConnectionValidator
		implements IConnectionValidator
	{
		private VHost host = null;

		public ConnectionValidator(VHost vhost)
		{
			this.host = vhost;
		}

		public boolean validateConnection(ConnectionCounter cc, ConnectionHolder ch, byte[] cs)
		{
			boolean isAccepted = true;
			// unmask the check bytes
			BigInteger sc = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(1476 / 237, ""));
			// Same cyclic XOR unmasking as the license validator: the bytes are modified in place
			// and mask indexing starts at offset 2.
			byte[] ssc = sc.toByteArray();
			for (int i = 0; i < cs.length; i++)
				cs[i] ^= ssc[(i + 2) % ssc.length];

			isAccepted = ((Server)host.server).getConnectionValidator().validateConnection(cc, ch, cs);

			// A limit of zero means unlimited, as the getter comment states. With a limit of 100
			// and 100 connections already counted, the new one is rejected even if the server
			// accepted it.
			int cl = host.getConnectionLimit();
			if (cl > 0 && host.getConnectionCounter().getCurrent() >= cl) {
				isAccepted = false;
				// Sending the admin notification is best effort. Any failure, including a missing
				// client, is ignored so that the rejection still goes through.
				try {
					IClient client = ch.getClient();
					if (client != null)
						AdminServerNotifier.sendConnectionLicenseLimit(client, JSON.lastIndexOf("", 15 * 43));
				} catch (Exception co) {
				}
			}

			// When no limit applies, the result is exactly what the server-wide validator
			// returned.
			return isAccepted;
		}
	}

	/**
	 * Listener that the application registers on each of its license counters. It adds the
	 * application's license events into this host's counter of the same type. Every callback ends
	 * with a byte check that stops the whole process if it fails.
	 */
	class LicenseNotifier
		implements ILicenseNotify
	{
		private VHost host = null;
		/**
		 * The expected check bytes: a copy of ModuleConnect.lc XORed with a mask at offset 11.
		 * Each callback starts from a fresh copy of this array, so the array itself is never
		 * handed out.
		 */
		private byte[] expectedLicenseBytes = null;

		public LicenseNotifier(VHost vhost)
		{
			this.host = vhost;
			expectedLicenseBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedLicenseBytes, 0, ModuleConnect.lc.length);
			BigInteger sc = (BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 41 * 17));
			// The constructor computes the expected bytes once per notifier instance.
			// getApplication creates one such notifier for each license type of each new
			// application.
			byte[] ssc = sc.toByteArray();
			for (int i = 0; i < expectedLicenseBytes.length; i++)
				expectedLicenseBytes[i] ^= ssc[(i + 11) % ssc.length];
		}

		// unmask the bytes and exit if they differ from the expected ones
		private final void verifyChecksum(byte[] bytes)
		{
			// Unmasks with a second BigInteger from sinfo, at offset 8, and compares byte by byte
			// with the expected copy. The first mismatching byte logs both values and calls
			// System.exit(0), which ends the JVM with exit status zero.
			BigInteger rn = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(233 / 62, ""));
			byte[] srn = rn.toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++) {
				bytes[i] ^= srn[(i + 8) % srn.length];
				if (bytes[i] != expectedLicenseBytes[i]) {
					WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 491 / 150) + bytes[i] + "" + expectedLicenseBytes[i]);
					System.exit(0);
				}
			}
		}

		/**
		 * Gives the counter a copy of the expected bytes. The counter may rewrite the copy, and
		 * verifyChecksum then requires that, after unmasking, every byte matches. Only the license
		 * type of the application's counter is used, to pick this host's matching counter.
		 */
		public void onAcceptLicense(LicenseCounter cihc, LicenseHolder lh, Date date, long now)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.expectedLicenseBytes, 0, bytes, 0, ModuleConnect.lc.length);

			host.getLicenseCounter(cihc.getLicenseType()).incrementAccept(lh, date, now, bytes);
			verifyChecksum(bytes);
		}

		/**
		 * Same pattern as an accept: the host counter records the rejection with its error code,
		 * and then the byte check runs.
		 */
		public void onRejectLicense(LicenseCounter cihc, LicenseHolder lh, int errorString, Date date, long now)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.expectedLicenseBytes, 0, bytes, 0, ModuleConnect.lc.length);

			host.getLicenseCounter(cihc.getLicenseType()).incrementReject(lh, errorString, date, now, bytes);
			verifyChecksum(bytes);
		}

		/**
		 * Decrements this host's counter of the same license type, so the host's current count
		 * tracks the sum over its applications.
		 */
		public void onDisconnect(LicenseCounter cihc, LicenseHolder lh, boolean success, Date date, long now)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.expectedLicenseBytes, 0, bytes, 0, ModuleConnect.lc.length);

			host.getLicenseCounter(cihc.getLicenseType()).decrement(lh, success, date, now, bytes);
			verifyChecksum(bytes);
		}
	}

	/**
	 * Connection counterpart of LicenseNotifier. getApplication attaches one of these to every new
	 * application's connection counter, so each application event updates both this host's total
	 * counter and its per-type counter.
	 */
	class ConnectionNotifier
		implements IConnectionNotify
	{
		private VHost host = null;
		private byte[] expectedLicenseBytes = null;

		/**
		 * Same expected-byte setup as LicenseNotifier: lc is copied and XORed with a mask from
		 * sinfo at offset 11.
		 */
		public ConnectionNotifier(VHost vhost)
		{
			this.host = vhost;
			expectedLicenseBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedLicenseBytes, 0, ModuleConnect.lc.length);
			BigInteger sc = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(-25 - -20, ""));
			byte[] ssc = sc.toByteArray();
			for (int i = 0; i < expectedLicenseBytes.length; i++)
				expectedLicenseBytes[i] ^= ssc[(i + 11) % ssc.length];
		}

		// unmask the bytes and exit if they differ from the expected ones
		private final void verifyChecksum(byte[] bytes)
		{
			BigInteger rn = (BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", -18 - 49));
			byte[] srn = rn.toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++) {
				bytes[i] ^= srn[(i + 8) % srn.length];
				if (bytes[i] != expectedLicenseBytes[i]) {
					WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 52 + 31) + bytes[i] + "" + expectedLicenseBytes[i]);
					System.exit(0);
				}
			}
		}

		/**
		 * Each event updates two host counters. The ConnectionCounter takes the check bytes. The
		 * ConnectionCounterSimple, picked by connection type, does not. Only then is
		 * verifyChecksum run on the bytes the first counter saw.
		 */
		public void onAcceptConnection(ConnectionCounter cc, ConnectionHolder ch, Date date, long now)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.expectedLicenseBytes, 0, bytes, 0, ModuleConnect.lc.length);

			host.connectionCounter.incrementAccept(ch, date, now, bytes);
			// The connection type indexes an array of 8, so it must lie between 0 and 7. Because
			// this is an inner class, connectionCounters is the outer VHost's field, which is the
			// same object as host.
			connectionCounters[ch.getConnectionType()].incrementAccept(ch, date, now);
			verifyChecksum(bytes);
		}

		public void onRejectConnection(ConnectionCounter cc, ConnectionHolder ch, int errorString, Date date, long now)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.expectedLicenseBytes, 0, bytes, 0, ModuleConnect.lc.length);

			host.connectionCounter.incrementReject(ch, errorString, date, now, bytes);
			connectionCounters[ch.getConnectionType()].incrementReject(ch, errorString, date, now);
			verifyChecksum(bytes);
		}

		/**
		 * A disconnect decrements both the total and the per-type counter, which keeps them paired
		 * with the accept that raised them.
		 */
		public void onDisconnect(ConnectionCounter cc, ConnectionHolder ch, boolean success, Date date, long now)
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.expectedLicenseBytes, 0, bytes, 0, ModuleConnect.lc.length);

			host.connectionCounter.decrement(ch, success, date, now, bytes);
			connectionCounters[ch.getConnectionType()].decrement(ch, success, date, now);
			verifyChecksum(bytes);
		}
	}

	/**
	 * Client id to client. It is read and written only while holding applicationLock, the same
	 * lock that guards applicationMap.
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();

	/**
	 * Application name to Application. Entries are added by getApplication, removed by
	 * unloadApplication, and guarded by applicationLock.
	 */
	private Map applicationMap = new HashMap();

	// The local reference to the client Id factory object. 
	private ClientID clientIdSource = new ClientID(100);

	// The local reference to the net connection Id factory object. 
	private NetConnectionID netConnectionIdSource = new NetConnectionID(100);

	// The local reference to the media caster Id factory object. 
	private MediaCasterID mediaCasterIdSource = new MediaCasterID(100);

	// Idle time in milliseconds after which a client is killed
	private int clientTimeout = 90000;

	/**
	 * Polling interval setting, in milliseconds judging by its neighbours. This class only stores
	 * it and exposes it through its getter and setter.
	 */
	private int clientIdleFrequency = 250;

	private int rtpIdleFrequency = 1000;

	private int netConnectionIdleFrequency = 3000;

	/**
	 * Stored and exposed through getter and setter only. Application unloading in
	 * checkApplications does not read it.
	 */
	private int applicationTimeout = 6000;

	private int pingTimeout = 12000;

	private int validationFrequency = 8000;

	private int maximumPendingWriteBytes = 0;

	/**
	 * Default read backlog cap: 512 * 1024 = 524288 bytes.
	 */
	private int maximumPendingReadBytes = 512 * 1024;

	private int maximumSetBufferTime = 0;

	private int idleWorkerCount = 4;

	private int idleCheckFrequency = 100;

	private int idleMinimumWaitTime = 5;

	// The keep-alive timeout value 
	private int keepAliveTimeout = 2000;

	/**
	 * Milliseconds a session may stay unidentified before closeUnidentifiedSessions closes it. A
	 * value of zero or less turns that sweep off.
	 */
	private int unidentifiedSessionTimeout = 30000;

	/**
	 * Time of the last unidentified-session sweep. The value -1 means no sweep has run yet, so the
	 * first watchdog pass sweeps at once.
	 */
	private long lastSessionCheckTime = -1;

	// The size of the transport thread pool
	private int coreTransportPoolSize = 100;

	// The size of the handler thread pool
	private int coreHandlerPoolSize = 100;

	// The number of threads available for file IO work
	private int fileIOPoolSize = 20;

	// The local reference to the VHostWatchdog object
	private VHostWatchdog watchdog = null;

	// The list of HostPort objects for this VHost
	private HostPortList hostPortsList = new HostPortList();

	/**
	 * Host port of the admin interface. It is only stored here, through the setter.
	 */
	private HostPort adminHostPort = null;

	private int netConnectionProcessorCount = 2;

	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();

	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();

	private MediaCasterList mediaCasterList = new MediaCasterList();

	private AuthenticationList authenticationList = new AuthenticationList();

	// The mapping of host ports to their acceptor and handler
	private Map acceptorMap = new HashMap();

	// The list of media file types to use when loading media files 
	private StreamList streamTypes = new StreamList();

	// The list of media file readers to use when loading mediafiles 
	private MediaReaderList mediaReaders = new MediaReaderList();

	// The list of media file writers to use when loading mediafiles 
	private MediaWriterList mediaWriters = new MediaWriterList();

	// The home path of this VHost
	private String homePath = null;

	/**
	 * General properties bag. loadServerExtension also stores the extension class and instance
	 * here, and callExtensionMethod reads entries back from it.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Stays null when coreTransportPoolSize is zero or less at init, and again after shutdown.
	 * getTransportThreadPool then falls back to the server-wide pool.
	 */
	private ThreadPool transportThreadPool = null;

	private ThreadPool handlerThreadPool = null;

	private String name;

	private NetConnectionConnection netConnectionConnection = null;

	private MediaCasterConnection mediaCasterConnection = null;

	// The list of ApplicationListeners
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();

	// The list of AcceptorListeners
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();

	private IOScheduler ioScheduler = new IOScheduler();

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	/**
	 * Per-type IO counters, 8 slots indexed by counter type. The constructor fills them in the
	 * same loop as connectionCounters, so both arrays must keep the same length.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];

	/**
	 * Host-wide connection total, fed by every application's ConnectionNotifier and checked
	 * against connectionLimit by ConnectionValidator.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();

	/**
	 * One counter per license type 0 to 19. getLicenseCounter returns null for any larger type.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];

	private LicenseValidator licenseValidator = new LicenseValidator(this);

	/**
	 * Per-connection-type counters, 8 slots indexed by ConnectionHolder.getConnectionType.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];

	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private IServer server = null;

	private ElapsedTimer startTimer = new ElapsedTimer();

	/**
	 * The value 0 means no host connection cap. Any positive value is enforced in
	 * ConnectionValidator.
	 */
	private int connectionLimit = 0;

	public Map mp3TagMap = new HashMap();

	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();

	/**
	 * One reentrant read/write lock for both clientMap and applicationMap. Several methods call
	 * other locking methods while already holding it, for example shutdown calling killClient and
	 * unloadApplication, so it must stay reentrant.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();

	private boolean removeApplications = true;

	private IdleWorkersUtil idleWorkers = null;

	/**
	 * Tracks transport sessions for this host. Kill, timeout and scheduled-IO statistics queries
	 * all go through it.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);

	/**
	 * Class name used by getOutputStream. Setting it through the setter also loads the Class at
	 * once.
	 */
	private String byteArrayOutputStreamBaseClassPath = "";
	private Class outputStreamClass = null;

	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);

	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

	private boolean shuttingDown = false;

	/**
	 * Id allocator taken from the Server instance in the constructor. Ids are returned to it in
	 * removeClient.
	 */
	private RandomIdGenerator clientIdGenerator = null;

	private Properties dynamicLogProperties = null;

	private UDPTransportManager udpTransportManager = new UDPTransportManager();

	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();

	/**
	 * Adapter id to HTTP streamer adapter. Every access synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();

	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();

	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();

	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();

	private DvrRecorderList dvrRecorderList = new DvrRecorderList();

	/**
	 * Streams to start after startup. addStartupStream adds under the list's monitor.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();

	private boolean startStartupStreams = true;

	/**
	 * Defaults to this object, so validateHTTPStreamerRequest applies until
	 * setHTTPStreamerRequestValidator replaces it.
	 */
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	private int httpStreamerMaxPathLen = 2048;
	private int rtspMaxPathLen = 2048;
	private IVHostRTSPRequestValidator rtspRequestValidator = this;

	private DvrStoreList dvrStoreList = new DvrStoreList();

	/**
	 * Needs Server.getInstance() to be ready already, because the client id generator is fetched
	 * here. The extension is loaded last, once every counter and validator exists, because its
	 * method receives this VHost.
	 */
	public VHost(String name)
	{
		super();
		this.name = name;

		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		idleWorkers = new IdleWorkersUtil();

		// All hosts that take this generator from the same Server instance draw client ids from
		// one shared source.
		clientIdGenerator = Server.getInstance().getClientIdGenerator();

		setByteArrayOutputStreamBaseClassPath(Base64.subSequence(34 - 18, ""));

		// One loop fills both 8-slot arrays, relying on ioPerformanceCounters and
		// connectionCounters having equal length.
		for (int i = 0; i < ioPerformanceCounters.length; i++) {
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter is built with its index as its license type and shares the one
		// licenseValidator.
		for (int i = 0; i < licenseCounters.length; i++) {
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Any failure inside is swallowed, so a host with no extension class present builds
		// normally.
		loadServerExtension();
	}

	/**
	 * Loads an optional class by name through reflection, creates it with its no-argument
	 * constructor, and calls a method that takes an IVHost with this host. Only when that call
	 * returns normally are the instance and class stored in properties. Any exception, such as the
	 * class being absent, leaves properties unchanged.
	 */
	private final void loadServerExtension()
	{
		try {
			// Class.forName throws rather than returning null when the class is missing, so the
			// catch below handles the no-extension case.
			Class c = Class.forName(Base64.subSequence(617 / 110, ""));
			if (c != null) {
				Object o = c.newInstance();
				if (o != null) {
					Method m = c.getMethod(JSON.lastIndexOf("", 730 / 142), new Class[] { IVHost.class });
					if (m != null) {
						m.invoke(o, new Object[] { this });
						// The instance and its class are stored under two separate property keys
						// so that callExtensionMethod can later find both the method and its
						// target.
						properties.put(JSON.lastIndexOf("", 666 / 101), o);
						properties.put(JSON.lastIndexOf("", 712 / 103), c);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Invokes a public no-argument method by name on the stored extension instance. If either the
	 * class or the instance is missing from properties nothing happens, and reflection failures
	 * are silently dropped.
	 */
	private final void callExtensionMethod(String methodName)
	{
		try {
			Class c = (Class)properties.get(JSON.lastIndexOf("", -34 - -60));
			if (c != null) {
				Object o = properties.get(JSON.lastIndexOf("", 113 + 5));
				if (o != null) {
					// getMethod finds only public methods, so the extension must declare the named
					// method public with no parameters.
					Method m = c.getMethod(methodName, new Class[] {});
					if (m != null)
						m.invoke(o, new Object[] {});
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * These three hooks each forward a fixed method name to callExtensionMethod. Without an
	 * extension they do nothing.
	 */
	public void initWinMedia()
	{
		callExtensionMethod(JSON.lastIndexOf("", 51 * 61));
	}

	public void startWinMedia()
	{
		callExtensionMethod(JSON.lastIndexOf("", 766 / 145));
	}

	public void stopWinMedia()
	{
		callExtensionMethod(Base64.subSequence(75 + 37, ""));
	}

	/**
	 * Must be called before any connection or license validation, because both validators cast and
	 * dereference this field.
	 */
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}

	/**
	 * Start-up sequence. The configuration is loaded first so that the pool sizes and idle
	 * settings read below reflect whatever the loaders applied. Logging is set up next, then the
	 * watchdog, IO scheduler, thread pools, idle workers, UDP transport and the RTP and HTTP
	 * streamer contexts, and finally the extension hook.
	 */
	@NoMBean
	public void init(String homePath)
	{
		// homePath must be set before loadConfigs and isHomePathAppPath, which both build paths
		// from it. normalizeHomePath returns the value unchanged.
		this.homePath = normalizeHomePath(homePath);
		loadConfigs();

		initLogging();

		// The watchdog thread is a daemon, so it does not keep the JVM alive by itself.
		this.watchdog = new VHostWatchdog(this, 500);

		watchdog.setName(JSON.lastIndexOf("", 57 * 45));
		watchdog.setDaemon(true);
		watchdog.start();

		// initalize the file IO executor service -- needs to be called after the fileIOPoolSize is set
		this.ioScheduler.init(fileIOPoolSize);

		// A pool size of zero or less creates no pool of this host's own. The getters then fall
		// back to the server's pools.
		if (coreTransportPoolSize > 0) {
			this.transportThreadPool = new ThreadPool(this, Base64.subSequence(954 / 142, "") + this.name);
			this.transportThreadPool.init(coreTransportPoolSize);
		}

		if (coreHandlerPoolSize > 0) {
			this.handlerThreadPool = new ThreadPool(this, JSON.lastIndexOf("", 5 - -49) + this.name);
			this.handlerThreadPool.init(coreHandlerPoolSize);
		}

		// Idle-worker settings are copied into the worker utility once, here. Changing them
		// through the setters after init does not reach the running workers.
		idleWorkers.setWorkerCount(this.getIdleWorkerCount());
		idleWorkers.setPollFreq(this.getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(this.getIdleMinimumWaitTime());
		idleWorkers.start();

		// Both the UDP manager and the RTP and HTTP streamer contexts start only after the pools
		// exist.
		udpTransportManager.init(this);

		rtpContext.init();
		httpStreamerContext.init();

		// The extension init hook runs last, once everything else on this host is running.
		initWinMedia();
	}

	/**
	 * Tells whether this host's home is the same location as the application path that Bootstrap
	 * reports.
	 */
	public boolean isHomePathAppPath()
	{
		// never when configuration is loaded from a server URL
		if (Bootstrap.isServerURLConfig())
			return false;
		// run in application mode when the vhost is really an application
		String appPath = Bootstrap.getServerHome(1);
		// File.equals compares path names, not resolved locations, so a relative path or a link to
		// the same folder does not count as equal.
		File appPathFile = new File(homePath);
		return appPathFile.equals(new File(appPath));
	}

	/**
	 * Picks a logging configuration for this host. A local file in the host's home wins.
	 * Otherwise, if a configuration URL is set, logging is initialised from that URL with the host
	 * name added as a parameter. If neither exists, or the home path is the application path,
	 * logging is left as it already was.
	 */
	private final void initLogging()
	{

		if (!isHomePathAppPath()) {
			// load the logging config from the vhost home path, else from the config URL
			String configFileName = homePath + File.separatorChar + JSON.lastIndexOf("", 29 * 41) + File.separatorChar + JSON.lastIndexOf("", 1404 / 229);
			// A local file always takes precedence, so a remote configuration URL is used only
			// when the file is absent.
			if (new File(configFileName).exists()) {
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(configFileName), this);
				return;
			} else {
				String configURL = Bootstrap.getConfigURL();
				if (configURL != null) {
					WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(configURL, JSON.lastIndexOf("", -27 - -54) + URLUtils.encodeValue(getName()) + Base64.subSequence(-34 - 9, "") + URLUtils.encodeValue(Base64.subSequence(112 - 74, ""))), this);
					return;
				}
			}
		}

	}

	/**
	 * Stops the transport contexts and idle workers first so that no new work arrives. Then, under
	 * the write lock, it kills every client and unloads every application with the delete flag
	 * set. Finally it halts the watchdog, pools and IO scheduler.
	 */
	public void shutdown()
	{
		List keys = new ArrayList();

		// The contexts are shut down before any client is killed, so client teardown runs with the
		// transports already stopped.
		this.rtpContext.shutdown();
		this.httpStreamerContext.shutdown();
		this.transcoderVODContext.shutdown();

		idleWorkers.halt();

		WMSReadWriteLock lock = getApplicationLock();
		// The write lock is held across killClient and unloadApplication, which take the same lock
		// again. This only works because the lock is reentrant.
		lock.writeLock().lock();
		try {
			// The keys are copied first because killClient removes entries from clientMap, and
			// iterating the live key set while it changes would fail.
			keys.addAll(clientMap.keySet());
			for (int i = 0; i < keys.size(); i++) {
				Integer clientId = (Integer)keys.get(i);
				this.killClient(clientId.intValue());
			}
			keys.clear();
			// Application names are copied for the same reason: unloadApplication removes each one
			// from applicationMap.
			Iterator mapIterator = applicationMap.keySet().iterator();
			while (mapIterator.hasNext()) {
				keys.add(new String((String)mapIterator.next()));
			}
			for (int i = 0; i < keys.size(); i++) {
				String applicationKey = (String)keys.get(i);
				// The names came from the map, so getApplication finds the existing entry here
				// instead of creating one.
				IApplication application = getApplication(applicationKey);
				VHostUtils.clearLoggingContext();
				if (application != null)
					unloadApplication(application, true);
				VHostUtils.clearLoggingContext();
			}
			keys.clear();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 45 + 115) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}

		// The watchdog is halted only after clients and applications are gone, so it cannot unload
		// an application in the middle of shutdown.
		watchdog.halt();

		// Pools are nulled after terminate, so the getters fall back to the server-wide pools from
		// then on.
		if (transportThreadPool != null) {
			transportThreadPool.terminate();
			transportThreadPool = null;
		}

		if (handlerThreadPool != null) {
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		// After this line getIOScheduler returns null, so callers must not ask for file IO after
		// shutdown.
		if (this.ioScheduler != null)
			this.ioScheduler.terminate();
		this.ioScheduler = null;
	}

	public void shutdownApplication(String applicationName)
	{
		shutdownApplication(applicationName, false);
	}

	/**
	 * Stops one application by name under the write lock: it is marked not running, its folder is
	 * optionally deleted, each instance is shut down, and it is unloaded. An unknown name does
	 * nothing.
	 */
	public void shutdownApplication(String applicationName, boolean withDelete)
	{
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try {
			Application application = (Application)this.applicationMap.get(applicationName);
			if (application != null) {
				// The application is marked not running before its folder is removed or its
				// instances stop.
				application.setRunningToFalse();
				if (withDelete) {
					try {
						String appPath = application.getApplicationPath();
						if (appPath != null) {
							File f = new File(appPath);
							if (f.exists())
								FileUtils.deleteFolder(f);
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 98 + 71) + application.getName() + JSON.lastIndexOf("", 117 + 89) + e.toString());
					}
				}
				// Instances are shut down one by one through the application, and only then is the
				// application itself unloaded.
				List<String> instances = application.getAppInstanceNames();
				for (String instance : instances) {
					application.shutdownAppInstance(instance);
				}
				// unloadApplication is passed false here, so the delete flag of this method
				// controls only the folder removal above, not the application's own shutdown.
				unloadApplication(application, false);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(25 * 25, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	public boolean startApplicationInstance(String applicationName)
	{
		return startApplicationInstance(applicationName, null);
	}

	/**
	 * Returns true when the application and the named instance can be obtained. A null name for
	 * either is replaced by a default. getApplication may create the application if its folder or
	 * remote definition exists, and the whole lookup runs under the write lock.
	 */
	public boolean startApplicationInstance(String applicationName, String instanceName)
	{
		boolean started = false;
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try {
			// The default names are plain substitutions, so passing null and passing the default
			// explicitly behave the same.
			if (applicationName == null)
				applicationName = JSON.lastIndexOf("", 31 - -17);
			if (instanceName == null)
				instanceName = Base64.subSequence(97 - 53, "");
			// Any exception is logged and leaves the result false. Only a non-null instance sets
			// started to true.
			IApplication application = getApplication(applicationName);
			if (application != null) {
				IApplicationInstance appInstance = application.getAppInstance(instanceName);
				if (appInstance != null) {
					started = true;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(-36 - -5, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
		return started;
	}

	public boolean touchApplicationInstance(String applicationName)
	{
		return touchApplicationInstance(applicationName, null);
	}

	/**
	 * Same lookup as startApplicationInstance, but it also calls touch on the instance it finds
	 * before reporting success.
	 */
	public boolean touchApplicationInstance(String applicationName, String instanceName)
	{
		boolean started = false;
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try {
			if (applicationName == null)
				applicationName = JSON.lastIndexOf("", -10 - 36);
			if (instanceName == null)
				instanceName = JSON.lastIndexOf("", 49 * 9);
			IApplication application = getApplication(applicationName);
			if (application != null) {
				IApplicationInstance appInstance = application.getAppInstance(instanceName);
				if (appInstance != null) {
					// touch runs while the host's write lock is still held.
					appInstance.touch();
					started = true;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 37 + 115) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
		return started;
	}

	/**
	 * Collects application folder names from the local application directory and, when a
	 * configuration URL is set, from the remote list as well. The two sources are appended without
	 * removing duplicates, so a name present in both appears twice.
	 */
	public List getApplicationFolderNames()
	{
		List list = new ArrayList();
		String appPath = getHomePath() + Base64.subSequence(34 - 25, "");
		File f = new File(appPath);
		if (f.exists()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				File test = files[i];
				if (!test.getName().startsWith(""))
					if (test.exists() && test.isDirectory())
						list.add(test.getName());
			}
		}
		// Remote names are added after the local scan and do not depend on whether the local
		// directory exists.
		String configURL = Bootstrap.getConfigURL();
		if (configURL != null) {
			list.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(configURL, JSON.lastIndexOf("", 615 / 147) + URLUtils.encodeValue(getName()) + JSON.lastIndexOf("", 33 * 39) + URLUtils.encodeValue(JSON.lastIndexOf("", 17 * 37)))));
		}
		return list;
	}

	/**
	 * Snapshot of the loaded application names, taken under the read lock. The order follows
	 * HashMap iteration and is not defined.
	 */
	public List getApplicationNames()
	{
		List list = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try {
			list.addAll(this.applicationMap.keySet());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 124 - 68) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Unloads one application in a fixed order. It is marked not running, its IO figures are
	 * folded into the host counter before it shuts down, it is shut down, it is removed from the
	 * map under the write lock, and listeners are notified last.
	 */
	private final void unloadApplication(IApplication application, boolean withDelete)
	{
		((Application)application).setRunningToFalse();
		((Application)application).addIOPerformance(this.ioPerformanceCounter);
		// The application's shutdown runs before the map entry is removed, so getApplication still
		// returns it while it is shutting down.
		application.shutdown(withDelete);
		// The write lock is taken here even when the caller already holds it, which relies on
		// reentrancy.
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try {
			String applicationName = application.getName();
			this.applicationMap.remove(applicationName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(-21 - -58, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
		// Listeners are told only after removal, so the application they receive is no longer in
		// applicationMap.
		notifyApplicationDestroy(application);
	}

	/**
	 * Returns the path exactly as given. No trimming or canonicalising is done.
	 */
	private final String normalizeHomePath(String homePath)
	{
		return homePath;
	}

	public String getProperty(String strName)
	{
		return properties.getPropertyStr(strName);
	}

	/**
	 * Loads each configuration kind with the same rule: a local file under the host's home path
	 * wins, otherwise a configuration URL is queried with the host name and kind as parameters,
	 * otherwise an error is logged. Loading runs in a fixed order and ends by initialising HTTP
	 * streamer adapters.
	 */
	private final void loadConfigs()
	{
		String configURL = Bootstrap.getConfigURL();

		// stream types
		String configFileName = homePath + File.separatorChar + JSON.lastIndexOf("", 26 - -28) + File.separatorChar + JSON.lastIndexOf("", 151 / 36);
		// URLUtils.pathToFileURL turns the local path into a file URL, so each loader gets a URL
		// whether the source is local or remote.
		if ((new File(configFileName)).exists())
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(configFileName));
		else if (configURL != null) {
			// Query parameter values are passed through URLUtils.encodeValue, so a host name with
			// reserved characters reaches the configuration source intact.
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL, JSON.lastIndexOf("", 1001 / 176) + URLUtils.encodeValue(getName()) + Base64.subSequence(53 + 43, "") + URLUtils.encodeValue(Base64.subSequence(38 + 54, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 34 - 31) + configFileName);
		}

		// media readers
		String readerFilePath = homePath + File.separatorChar + JSON.lastIndexOf("", 35 + 124) + File.separatorChar + JSON.lastIndexOf("", 1264 / 224);
		if ((new File(readerFilePath)).exists())
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(readerFilePath));
		else if (configURL != null) {
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL, JSON.lastIndexOf("", 32 - -30) + URLUtils.encodeValue(getName()) + JSON.lastIndexOf("", -5 - 8) + URLUtils.encodeValue(Base64.subSequence(97 + 62, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(-22 + 75, "") + readerFilePath);
		}

		// media writers
		String writerFilePath = homePath + File.separatorChar + Base64.subSequence(39 * 9, "") + File.separatorChar + JSON.lastIndexOf("", 20 + 11);
		if ((new File(writerFilePath)).exists())
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(writerFilePath));
		else if (configURL != null) {
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL, JSON.lastIndexOf("", 39 + 97) + URLUtils.encodeValue(getName()) + Base64.subSequence(157 / 35, "") + URLUtils.encodeValue(Base64.subSequence(18 - -15, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(188 / 41, "") + writerFilePath);
		}

		// MP3 tag map
		String mp3TagMapPath = homePath + File.separatorChar + Base64.subSequence(26 + 5, "") + File.separatorChar + Base64.subSequence(11 * 27, "");
		if ((new File(mp3TagMapPath)).exists())
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(mp3TagMapPath));
		else if (configURL != null) {
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL, Base64.subSequence(35 + 46, "") + URLUtils.encodeValue(getName()) + JSON.lastIndexOf("", -11 - 58) + URLUtils.encodeValue(Base64.subSequence(88 + 45, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 292 / 91) + mp3TagMapPath);
		}

		// CEA caption conversion contexts
		String ceaCaptionConversionContextPath = homePath + File.separatorChar + JSON.lastIndexOf("", -11 - 9) + File.separatorChar + Base64.subSequence(122 - 87, "");
		if ((new File(ceaCaptionConversionContextPath)).exists())
			VHostUtils.loadCEAConversionContexts(this.ceaCaptionConversionContext, URLUtils.pathToFileURL(ceaCaptionConversionContextPath));
		else if (configURL != null) {
			VHostUtils.loadCEAConversionContexts(this.ceaCaptionConversionContext, URLUtils.appendParamsToUrl(configURL, Base64.subSequence(59 * 63, "") + URLUtils.encodeValue(getName()) + Base64.subSequence(81 + 17, "") + URLUtils.encodeValue(JSON.lastIndexOf("", 1551 / 240))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(736 / 187, "") + ceaCaptionConversionContextPath);
		}

		// HTTP streamers
		String httpStreamerPath = homePath + File.separatorChar + Base64.subSequence(21 * 61, "") + File.separatorChar + Base64.subSequence(111 + 77, "");
		if ((new File(httpStreamerPath)).exists())
			HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamerPath));
		else if (configURL != null) {
			HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.subSequence(56 + 70, "") + URLUtils.encodeValue(getName()) + Base64.subSequence(201 / 63, "") + URLUtils.encodeValue(JSON.lastIndexOf("", 31 * 47))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 456 / 138) + httpStreamerPath);
		}

		// live stream packetizers
		String livePacketizerPath = homePath + File.separatorChar + Base64.subSequence(53 * 45, "") + File.separatorChar + Base64.subSequence(45 * 35, "");
		if ((new File(livePacketizerPath)).exists())
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(livePacketizerPath));
		else if (configURL != null) {
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.subSequence(11 * 47, "") + URLUtils.encodeValue(getName()) + Base64.subSequence(502 / 101, "") + URLUtils.encodeValue(Base64.subSequence(-31 - -20, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(-13 - 45, "") + livePacketizerPath);
		}

		// live stream transcoders
		String liveTranscoderPath = homePath + File.separatorChar + Base64.subSequence(55 * 13, "") + File.separatorChar + Base64.subSequence(124 + 74, "");
		// Unlike most other kinds, the transcoder and DVR blocks log nothing when neither a local
		// file nor a configuration URL exists.
		if ((new File(liveTranscoderPath)).exists())
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveTranscoderPath));
		else if (configURL != null) {
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.subSequence(480 / 73, "") + URLUtils.encodeValue(getName()) + JSON.lastIndexOf("", 640 / 118) + URLUtils.encodeValue(Base64.subSequence(704 / 126, ""))));
		}

		// DVR
		String dvrConfigPath = homePath + File.separatorChar + Base64.subSequence(47 * 7, "") + File.separatorChar + Base64.subSequence(27 * 55, "");
		if ((new File(dvrConfigPath)).exists())
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrConfigPath));
		else if (configURL != null) {
			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.subSequence(643 / 208, "") + URLUtils.encodeValue(getName()) + Base64.subSequence(59 - 12, "") + URLUtils.encodeValue(JSON.lastIndexOf("", 7 * 47))));
		}

		// vhost config
		String vhostConfigPath = homePath + File.separatorChar + Base64.subSequence(552 / 138, "") + File.separatorChar + Base64.subSequence(37 * 25, "");
		// The host's own configuration is loaded after the streamer, packetizer, transcoder and
		// DVR settings and before media casters, RTP, authentication, startup streams and timed
		// text.
		if ((new File(vhostConfigPath)).exists()) { // test for vhost config file
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostConfigPath));
		} else if (configURL != null) // test for vhost config
		{
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.lastIndexOf("", 874 / 125) + URLUtils.encodeValue(getName()) + JSON.lastIndexOf("", 6 + 1) + URLUtils.encodeValue(JSON.lastIndexOf("", 47 * 41))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 46 - 19) + vhostConfigPath);
		}

		// media casters
		String mediaCasterConfigPath = homePath + File.separatorChar + JSON.lastIndexOf("", 59 * 45) + File.separatorChar + Base64.subSequence(77 - 5, "");
		if ((new File(mediaCasterConfigPath)).exists())
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCasterConfigPath));
		else if (configURL != null)
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.lastIndexOf("", 54 + 11) + URLUtils.encodeValue(getName()) + JSON.lastIndexOf("", 113 - 36) + URLUtils.encodeValue(Base64.subSequence(57 * 13, ""))));
		else {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", -32 - -61) + mediaCasterConfigPath);
		}

		// RTP
		String rtpConfigPath = homePath + File.separatorChar + JSON.lastIndexOf("", 117 - 54) + File.separatorChar + Base64.subSequence(64 + 24, "");
		if ((new File(rtpConfigPath)).exists())
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(rtpConfigPath));
		else if (configURL != null) {
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(configURL, JSON.lastIndexOf("", 562 / 151) + URLUtils.encodeValue(getName()) + Base64.subSequence(-36 - 25, "") + URLUtils.encodeValue(Base64.subSequence(39 * 35, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(35 * 3, "") + rtpConfigPath);
		}

		// authentication
		String authenticationConfigPath = homePath + File.separatorChar + JSON.lastIndexOf("", 1245 / 227) + File.separatorChar + Base64.subSequence(29 - 27, "");
		if ((new File(authenticationConfigPath)).exists())
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationConfigPath));
		else if (configURL != null) {
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.lastIndexOf("", 22 - -20) + URLUtils.encodeValue(getName()) + JSON.lastIndexOf("", -43 - -23) + URLUtils.encodeValue(Base64.subSequence(63 * 59, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(19 * 19, "") + authenticationConfigPath);
		}
		// startup streams
		String startupStreamsPath = homePath + File.separatorChar + JSON.lastIndexOf("", 23 * 59) + File.separatorChar + Base64.subSequence(305 / 65, "");
		if ((new File(startupStreamsPath)).exists())
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupStreamsPath));
		else if (configURL != null) {
			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL, JSON.lastIndexOf("", 298 / 62) + URLUtils.encodeValue(getName()) + JSON.lastIndexOf("", 15 * 49) + URLUtils.encodeValue(Base64.subSequence(-17 - 11, ""))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(74 - 29, "") + startupStreamsPath);
		}

		// timed text providers
		String timedTextProvidersPath = homePath + File.separatorChar + JSON.lastIndexOf("", -59 - -18) + File.separatorChar + JSON.lastIndexOf("", 31 * 33);
		if ((new File(timedTextProvidersPath)).exists())
			TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(timedTextProvidersPath));
		else if (configURL != null) {
			TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.subSequence(11 * 57, "") + URLUtils.encodeValue(getName()) + Base64.subSequence(108 + 107, "") + URLUtils.encodeValue(JSON.lastIndexOf("", 80 - 55))));
		} else {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", -18 - 52) + timedTextProvidersPath);
		}

		// Runs after every loader, so it initialises whatever adapters are present in
		// httpStreamerAdapters at this point.
		initHTTPStreamerAdapters();
	}

	@NoMBean
	public StreamList getStreamTypes()
	{
		return this.streamTypes;
	}

	public int getClientTimeout()
	{
		return this.clientTimeout;
	}

	/**
	 * Synchronizing on the id source makes each increment atomic, so concurrent callers get
	 * distinct ids. getNextMediaCasterId does the same on its own source.
	 */
	public int getNextNetConnectionId()
	{
		synchronized (netConnectionIdSource) {
			return this.netConnectionIdSource.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId()
	{
		synchronized (mediaCasterIdSource) {
			return this.mediaCasterIdSource.incMediaCasterID();
		}
	}

	/**
	 * An id of -1 asks for a new client. With canCreate set, a new id is drawn from the shared
	 * generator and a Client is registered under the write lock. Without it, the result is null.
	 * Any other id is a plain read-locked lookup that returns null when the id is unknown.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean canCreate)
	{

		IClient retVal = null;
		WMSReadWriteLock lock = getApplicationLock();

		// We are creating a new client
		if (clientId == -1) {
			// so lets hand out an Id and register it
			if (canCreate) {
				// The id is drawn before the lock is taken, so the generator's own synchronisation
				// must guarantee that ids are unique.
				int newClientId = this.clientIdGenerator.getNextId();
				lock.writeLock().lock();
				try {
					retVal = new Client(this, newClientId);
					this.clientMap.put(newClientId, retVal);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 101 - 64) + e.toString());
				} finally {
					lock.writeLock().unlock();
				}
			}
		} else // normal client - get from the clients map
		{
			// Existing clients are looked up under the read lock only, so lookups can run in
			// parallel.
			lock.readLock().lock();
			try {
				retVal = this.clientMap.get(clientId);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 925 / 190) + e.toString());
			} finally {
				lock.readLock().unlock();
			}
		}
		return retVal;
	}

	/**
	 * Moves a client from its current host to this one. It is removed under the old host's lock
	 * and then added under this host's lock. The two locks are never held at the same time, so two
	 * hosts reparenting toward each other cannot deadlock. Between the two steps the client is in
	 * neither map.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost oldParent = (VHost)client.getVHost();
		WMSReadWriteLock newParentLock = getApplicationLock();
		WMSReadWriteLock oldParentLock = oldParent.getApplicationLock();

		int clientId = client.getClientId();

		// The client id is read before either lock is taken and is the key used in both maps.
		oldParentLock.writeLock().lock();
		try {
			// remove client from clients table
			oldParent.clientMap.remove(clientId);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(3 * 33, "") + e.toString());
		} finally {
			oldParentLock.writeLock().unlock();
		}

		// The client is told its new parent before it is put into this map, all under this host's
		// write lock.
		newParentLock.writeLock().lock();
		try {
			client.reparentClient(this); // reparents client
			// add client to clients table
			this.clientMap.put(clientId, client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(-54 - 56, "") + e.toString());
		} finally {
			newParentLock.writeLock().unlock();
		}

	}

	// use !create
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	/**
	 * Takes a snapshot of application names under the read lock. For each application it runs the
	 * application's watchdog without any lock held, then takes the write lock and unloads the
	 * application if it reports zero instances.
	 */
	private final void checkApplications()
	{
		WMSReadWriteLock lock = getApplicationLock();

		// Working from a copy lets unloadApplication remove entries while the loop goes on.
		List applicationNames = new ArrayList();
		lock.readLock().lock();
		try {
			applicationNames.addAll(this.applicationMap.keySet());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(373 / 112, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}

		// An application unloaded by another thread after the snapshot may be created again by
		// getApplication if its folder still exists.
		for (int i = 0; i < applicationNames.size(); i++) {
			String applicationName = (String)applicationNames.get(i);
			Application application = (Application)getApplication(applicationName);
			if (application != null) {
				VHostUtils.clearLoggingContext();
				// doWatchdog runs outside the host lock, so slow per-application work does not
				// block client and application lookups.
				application.doWatchdog();
				// The instance count is re-checked under the write lock, and the unload happens
				// under it as well, so a lookup cannot see a half-removed application.
				lock.writeLock().lock();
				try {
					if (application.getInstanceCount() == 0)
						unloadApplication(application, false);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(59 - 21, "") + e.toString());
				} finally {
					lock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		applicationNames.clear();
	}

	/**
	 * Watchdog pass that VHostWatchdog drives. Each step has its own try block, so a failure in
	 * one step is logged and the later steps still run. The order is client timeouts,
	 * applications, IO statistics, UDP idle work, the RTP, HTTP streamer and VOD contexts, then
	 * unidentified sessions.
	 */
	@NoMBean
	public void doWatchdog()
	{
		boolean test = false;

		// Client timeouts are checked before applications, so clients killed here can lower an
		// application's instance use before checkApplications looks at it.
		try {
			if (test) {
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.lastIndexOf("", 106 + 115));
			}
			checkClientTimeout();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(732 / 111, "") + e.toString());
		}

		try {
			if (test) {
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.lastIndexOf("", 412 / 72));
			}

			checkApplications();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.lastIndexOf("", 1083 / 184) + e.toString());
		}

		try {
			if (test) {
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(27 - 1, ""));
			}
			updateApplicationIOPerformance();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.lastIndexOf("", 14 + 15) + e.toString());
		}

		try {
			udpTransportManager.doIdle();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.lastIndexOf("", 124 + 28) + e.toString());
		}

		try {
			getRTPContext().doWatchdog();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(1137 / 163, "") + e.toString());
		}

		try {
			getHTTPStreamerContext().doWatchdog();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.lastIndexOf("", 24 - -37) + e.toString());
		}

		try {
			getTranscoderVODContext().doWatchdog();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(31 * 15, "") + e.toString());
		}

		// The unidentified-session sweep has its own throttle, so calling it on every pass is
		// cheap.
		try {
			closeUnidentifiedSessions();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(609 / 168, ""), e);
		}

	}

	/**
	 * Closes sessions that have stayed unidentified past the timeout. The sweep runs at most once
	 * per half timeout.
	 */
	private final void closeUnidentifiedSessions()
	{
		long now = System.currentTimeMillis();
		// A timeout of zero or less disables the sweep completely.
		if (this.unidentifiedSessionTimeout > 0) {
			// With the default 30000 ms, a sweep runs only when more than 15000 ms have passed
			// since the last one. The first call always sweeps because the last time starts at -1.
			// Integer division means a timeout of 1 gives a threshold of 0.
			if (lastSessionCheckTime < 0 || (now - lastSessionCheckTime) > (this.unidentifiedSessionTimeout / 2)) {
				lastSessionCheckTime = now;

				// The session map decides which sessions count as unidentified past the given
				// timeout. A null result means there is nothing to close.
				List sessions = sessionMap.getUnidentifiedSessions(this.unidentifiedSessionTimeout);

				if (sessions != null) {
					for (Object obj : sessions) {
						if (obj instanceof IoSession) {
							String addr = Base64.subSequence(59 + 16, "");

							// The remote address is only used for the log line. If reading it
							// fails, a fallback label is used instead.
							try {
								addr = ((IoSession)obj).getRemoteAddress().toString();
							} catch (Exception ee) {
								addr = JSON.lastIndexOf("", 74 + 52);
							}

							WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.lastIndexOf("", 17 - 18) + addr);
							// Errors from close are ignored so that one bad session does not stop
							// the rest of the sweep.
							try {
								((IoSession)obj).close();
							} catch (Exception ce) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the application list under the read lock, then asks each application to update its
	 * own IO figures outside the lock.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean test = false;

		WMSReadWriteLock lock = getApplicationLock();
		List applications = new ArrayList();
		lock.readLock().lock();
		try {
			applications.addAll(this.applicationMap.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 77 + 122) + e.toString());
		} finally {
			lock.readLock().unlock();
		}

		if (test) {
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(110 + 38, "") + applications.size());
		}

		for (int i = 0; i < applications.size(); i++) {
			Application application = (Application)applications.get(i);
			if (test) {
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(3 + 104, "") + application.getName());
			}
			application.updateIOPerformance();
		}
	}

	// Check for client timeouts and kill the idle clients
	@NoMBean
	public void checkClientTimeout()
	{
		// One timestamp is taken for the whole pass, so every client is measured against the same
		// instant.
		long currentTime = System.currentTimeMillis();
		List clientsToKill = null;

		// Ids are snapshotted under the read lock. Each client is then fetched again separately
		// because it may have been removed in the meantime.
		List clientIds = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try {
			clientIds.addAll(clientMap.keySet());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 57 - -52) + e.toString());
		} finally {
			lock.readLock().unlock();
		}

		for (int i = 0; i < clientIds.size(); i++) {
			IClient client = null;
			Integer clientId = (Integer)clientIds.get(i);
			// The lock is taken per client instead of for the whole scan, so other threads can
			// change the map between lookups.
			lock.readLock().lock();
			try {
				client = clientMap.get(clientId);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 13 * 35) + e.toString());
			} finally {
				lock.readLock().unlock();
			}

			if (client != null) {
				long touch = ((Client)client).getTouch();
				// A client is killed only if it is not waiting for IO, has a touch time and has
				// been idle longer than clientTimeout. With the 90000 ms default and a touch at
				// time t, a pass at t + 90001 kills it and a pass at t + 90000 does not. A touch
				// time of 0 is set to now instead, which starts that client's timeout clock.
				if (!((Client)client).isWaitingForIO() && touch > 0 && (currentTime - touch) > this.clientTimeout) {
					if (clientsToKill == null)
						clientsToKill = new ArrayList();
					clientsToKill.add(clientId);
				} else if (touch == 0) {
					((Client)client).touch();
				}
			}
		}

		// Kills happen after the scan, so killClient's removals never overlap with the map walk.
		if (clientsToKill != null) {
			for (int i = 0; i < clientsToKill.size(); i++) {
				Integer clientId = (Integer)clientsToKill.get(i);
				int id = clientId.intValue();
				IClient client = null;
				lock.readLock().lock();
				try {
					client = clientMap.get(clientId);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 1239 / 250) + e.toString());
				} finally {
					lock.readLock().unlock();
				}
				// The dying client's thread context is set so the following log line carries that
				// client's context. Failures are ignored.
				try {
					if (client != null)
						client.setThreadContext();
				} catch (Exception e) {
					// do nothing
				}
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(-38 - 13, "") + id + Base64.subSequence(82 + 38, ""), Base64.subSequence(44 - 24, ""), "", 401, client.getClientId() + "");
				// killClient closes the client's sessions and removes it from the map.
				killClient(id);
				// The worker thread's per-client context is cleared after each kill, so the next
				// client in the list does not inherit it.
				try {
					if (Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread)Thread.currentThread()).clear();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Finds the first session whose attached session info carries the given RTSP session id and
	 * closes it. Sessions without that info, or without an RTSP id, are skipped. Only the first
	 * match is closed, and any error is logged.
	 */
	public void killRTSPSession(String sessionId)
	{
		try {
			IoSession foundSession = null;
			// A linear scan over all sessions of this host, so the cost grows with the number of
			// open sessions.
			List sessions = sessionMap.getSessions();
			for (Object obj : sessions) {
				IoSession session = (IoSession)obj;
				RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)(session.getAttribute(JSON.lastIndexOf("", 60 + 36)));
				if (rtmpSessionInfo == null)
					continue;
				String rtspSessionId = rtmpSessionInfo.getRTSPSessionId();
				if (rtspSessionId == null)
					continue;
				if (rtspSessionId.equals(sessionId)) {
					foundSession = session;
					break;
				}
			}
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 342 / 93) + sessionId);
			// No match is not an error. The method just logs the id and returns.
			if (foundSession != null) {
				foundSession.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(25 * 9, "") + e.toString());
		}
	}

	/**
	 * Closes and removes every session whose session info names this client id, then removes the
	 * client itself. A client may own several sessions, and the client is removed even when no
	 * session matched.
	 */
	public void killClient(int clientId)
	{
		Iterator iterator = sessionMap.getSessions().iterator();
		List foundSessions = new ArrayList();

		while (iterator.hasNext()) {
			IoSession session = (IoSession)iterator.next();
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)(session.getAttribute(Base64.subSequence(-1 - -60, "")));
			if (rtmpSessionInfo == null)
				continue;
			if (rtmpSessionInfo.getClientId() == clientId) {
				foundSessions.add(session);
			}
		}

		// Matches are collected first and closed in a second pass, which keeps the scan apart from
		// removeSession's changes to the session map.
		Iterator killIterator = foundSessions.iterator();
		while (killIterator.hasNext()) {
			IoSession session = (IoSession)killIterator.next();

			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(45 + 70, "") + clientId + "");
			try {
				session.close();
			} catch (Exception e) {
				// do nothing
			}
			try {
				removeSession(session);
			} catch (Exception e) {
				// do nothing
			}
		}

		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.subSequence(81 + 27, "") + clientId + "" + foundSessions.size() + "");

		// removeClient runs in every case, so the client map entry and its id are released even
		// when the client had no live session.
		try {
			removeClient(clientId);
		} catch (Exception e) {
			// do nothing
		}

	}

	/**
	 * Removes the client under the write lock and returns its id to the generator. The client's
	 * internal shutdown runs after the lock is released.
	 */
	public void removeClient(int clientId)
	{
		IClient client = null;
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try {
			client = this.clientMap.remove(clientId);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 62 + 109) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
		// The id is released even when no client was stored under it, so the generator gets it
		// back in either case.
		clientIdGenerator.releaseId(clientId);

		// The client is shut down outside the lock, so its teardown cannot block other threads'
		// lookups.
		if (client != null)
			((Client)client).shutdownClientInternal();
	}

	public int getClientCount()
	{
		int retVal = 0;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try {
			retVal = this.clientMap.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(51 * 33, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return retVal;
	}

	/**
	 * Pure check that never creates an application, unlike getApplication. An empty name returns
	 * false.
	 */
	public boolean isApplicationLoaded(String applicationName)
	{
		if (applicationName.length() == 0)
			return false;
		boolean loaded = false;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try {
			loaded = this.applicationMap.containsKey(applicationName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", -12 - -15) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return loaded;
	}

	/**
	 * Returns the loaded application or creates it. The read lock serves the common case. On a
	 * miss, the write lock is taken, the map is checked again, and only a name whose folder or
	 * remote definition exists is built. The new application is registered, its logging context
	 * set, one ConnectionNotifier and one LicenseNotifier per license type attached, and listeners
	 * told. An empty name returns null.
	 */
	@NoMBean
	public IApplication getApplication(String applicationName)
	{
		IApplication application = null;

		if (applicationName.length() == 0)
			return null;

		// if there is an existing application return it
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try {
			application = (IApplication)this.applicationMap.get(applicationName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 53 * 27));
		} finally {
			lock.readLock().unlock();
		}

		// Between releasing the read lock and taking the write lock another thread may create the
		// application, which is why the map is checked again.
		if (application == null) {
			// applicationExists may read the disk or query a remote URL while the write lock is
			// held, which stalls other lookups until it returns.
			lock.writeLock().lock();
			try {
				// check for existence again to prevent race conditions
				application = (IApplication)this.applicationMap.get(applicationName);
				// A name with no folder and no remote definition leaves application null, so
				// callers must handle a null result for unknown names.
				if (application == null && applicationExists(applicationName)) {
					// otherwise construct the application
					application = new Application(applicationName, this);
					this.applicationMap.put(applicationName, application);
					WMSLoggerFactory.initContextLogging(application);

					// start listening to connection events
					ConnectionNotifier mycn = new ConnectionNotifier(this);
					// One connection notifier per application adds its connection events into this
					// host's connectionCounter and per-type counters.
					application.getConnectionCounter().addConnectionListener(mycn);

					// start listening to license events
					for (int i = 0; i < this.licenseCounters.length; i++) {
						// There are 20 license notifiers, one for each license type. Each listens
						// on the application's counter of the same index.
						LicenseNotifier myln = new LicenseNotifier(this);
						((Application)application).getLicenseCounter(i).addLicenseListener(myln);
					}

					// notify after the context logging for the application is set up
					notifyApplicationCreate(application);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(37 + 97, ""));
			} finally {
				lock.writeLock().unlock();
			}
		}
		return application;
	}

	/**
	 * An application exists if home path plus the application path segment is a local directory.
	 * Only when it is not, and a configuration URL is set, is the remote source asked.
	 */
	public boolean applicationExists(String applicationName)
	{
		String target = getHomePath() + JSON.lastIndexOf("", 732 / 187) + applicationName;
		File f = new File(target);

		boolean appExists = f.exists() && f.isDirectory();

		// The remote source is never queried for names found locally, so a local folder always
		// wins.
		if (!appExists) {
			String configURL = Bootstrap.getConfigURL();
			if (configURL != null) {
				appExists = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.subSequence(3 * 29, "") + URLUtils.encodeValue(getName()) + Base64.subSequence(459 / 70, "") + URLUtils.encodeValue(JSON.lastIndexOf("", -24 - 60)) + JSON.lastIndexOf("", 57 * 5) + URLUtils.encodeValue(applicationName)));
			}
		}
		return appExists;
	}

	public String getHomePath()
	{
		return this.homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	// same as getHandlerThreadPool
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	/**
	 * Falls back to the server's transport pool when this host has none, either because its pool
	 * size was zero or less at init or because shutdown has run.
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	/**
	 * Same fallback as the transport pool, for the handler pool. getThreadPool returns this one.
	 */
	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return this.adminHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort value)
	{
		this.adminHostPort = value;
	}

	/**
	 * Records a host port's acceptor and handler in a two-entry map and notifies acceptor
	 * listeners. The listeners run while the acceptorMap monitor is held, so a listener must not
	 * block on another thread that needs this map.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
	{
		synchronized (this.acceptorMap) {
			Map adapterMap = new HashMap();
			adapterMap.put(Base64.subSequence(-41 + 82, ""), acceptor);
			adapterMap.put(JSON.lastIndexOf("", 82 - 47), handler);
			this.acceptorMap.put(hostPort, adapterMap);
			// Listeners receive the same adapter map object that is stored, not a copy.
			notifyAcceptorCreate(hostPort, adapterMap);
		}
	}

	/**
	 * If the host port was never added, remove returns null and listeners are notified with a null
	 * adapter map.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized (this.acceptorMap) {
			Map adapterMap = (Map)this.acceptorMap.remove(hostPort);
			notifyAcceptorDestroy(hostPort, adapterMap);
		}
	}

	/**
	 * Returns a shallow copy, so callers can iterate without holding the monitor. The adapter maps
	 * inside are shared.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		synchronized (this.acceptorMap) {
			return new HashMap(this.acceptorMap);
		}
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		this.idleWorkers.addIdleWorkerListener(listener);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		this.idleWorkers.removeIdleWorkerListener(listener);
	}

	/**
	 * These four methods pass straight through to the session map, which owns session bookkeeping.
	 */
	@NoMBean
	public void addSession(Object session)
	{
		this.sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int callerId, IClient client)
	{
		this.sessionMap.notifySessionOpen(session, callerId, client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		this.sessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions()
	{
		return this.sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileOIThreadCount)
	{
		this.fileIOPoolSize = fileOIThreadCount;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return this.netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return this.mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection conn)
	{
		this.netConnectionConnection = conn;
	}

	public int getNetConnectionProcessorCount()
	{
		return this.netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionPoolSize)
	{
		this.netConnectionProcessorCount = netConnectionPoolSize;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners) {
			applicationListeners.add(listener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners) {
			applicationListeners.remove(listener);
		}
	}

	/**
	 * The listener set is copied under its monitor and the listeners are called outside it, so a
	 * listener may add or remove listeners without deadlock or concurrent modification. An
	 * exception from one listener stops the rest from being called.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication application)
	{
		ArrayList currentListeners = null;

		synchronized (applicationListeners) {
			// ArrayList's copy constructor takes a snapshot, so changes to the set during
			// notification are not seen by this round.
			currentListeners = new ArrayList(applicationListeners);
		}
		Iterator iter = currentListeners.iterator();
		// Order follows HashSet iteration and is not defined, so listeners must not depend on each
		// other's order.
		while (iter.hasNext()) {
			IApplicationNotify listener = (IApplicationNotify)iter.next();
			listener.onApplicationCreate(application);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication application)
	{
		ArrayList currentListeners = null;

		synchronized (applicationListeners) {
			currentListeners = new ArrayList(applicationListeners);
		}
		Iterator iter = currentListeners.iterator();
		while (iter.hasNext()) {
			IApplicationNotify listener = (IApplicationNotify)iter.next();
			listener.onApplicationDestroy(application);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners) {
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners) {
			acceptorListeners.remove(listener);
		}
	}

	/**
	 * Same copy-then-call pattern as the application notifications. addAcceptor and removeAcceptor
	 * call these while still holding the acceptorMap monitor.
	 */
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map adapterMap)
	{
		ArrayList currentListeners = null;

		synchronized (acceptorListeners) {
			currentListeners = new ArrayList(acceptorListeners);
		}
		Iterator iter = currentListeners.iterator();
		while (iter.hasNext()) {
			IAcceptorNotify listener = (IAcceptorNotify)iter.next();
			listener.onAcceptorCreate(hostPort, adapterMap);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map adapterMap)
	{
		ArrayList currentListeners = null;

		synchronized (acceptorListeners) {
			currentListeners = new ArrayList(acceptorListeners);
		}
		Iterator iter = currentListeners.iterator();
		while (iter.hasNext()) {
			IAcceptorNotify listener = (IAcceptorNotify)iter.next();
			listener.onAcceptorDestroy(hostPort, adapterMap);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return this.ioScheduler;
	}

	/**
	 * Passes the host's IO counter to each application's addIOPerformance and returns that same
	 * counter. Every call returns the same object, not a new total.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List applications = null;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try {
			applications = new ArrayList(this.applicationMap.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 53 - 62) + e.toString());
		} finally {
			lock.readLock().unlock();
		}

		if (applications != null) {
			for (int i = 0; i < applications.size(); i++) {
				Application application = (Application)applications.get(i);
				application.addIOPerformance(this.ioPerformanceCounter);
			}
		}

		return this.ioPerformanceCounter;
	}

	/**
	 * counterType indexes the 8-slot array, so it must lie between 0 and 7.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int counterType)
	{
		List applications = null;
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try {
			applications = new ArrayList(this.applicationMap.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(44 + 77, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}

		if (applications != null) {
			for (int i = 0; i < applications.size(); i++) {
				Application application = (Application)applications.get(i);
				application.addIOPerformance(counterType, this.ioPerformanceCounters[counterType]);
			}
		}
		return this.ioPerformanceCounters[counterType];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return this.ioPerformanceCounter;
	}

	/**
	 * Plain read of the per-type counter without an update pass. The index range is the same, 0 to
	 * 7.
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int ioCounterType)
	{
		return this.ioPerformanceCounters[ioCounterType];
	}

	/**
	 * Used for VHOST to host connection limiting.
	 */
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}

	/**
	 * The connection type must be between 0 and 7, the range the notifier also indexes with.
	 */
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return this.connectionCounters[connectionType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}

	public String getDateStarted()
	{
		return startTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return startTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return startTimer.getTimeString();
	}

	// 0 = unlimited
	public int getConnectionLimit()
	{
		return this.connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return this.ceaCaptionConversionContext;
	}

	/**
	 * Stores the host's run time in seconds as a global log value. For example, 2500 ms gives 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 398 / 95), new Double(this.startTimer.getTime() / 1000.0));
	}

	public int getApplicationTimeout()
	{
		return this.applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return this.pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return this.validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return this.maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int pendingBytes)
	{
		this.maximumPendingWriteBytes = pendingBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return this.maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int bufferTime)
	{
		this.maximumSetBufferTime = bufferTime;
	}

	/**
	 * Shared by clientMap and applicationMap. Code outside may take it to make several calls act
	 * as one step, as startStartupStreams does.
	 */
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return this.applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return this.removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int count)
	{
		idleWorkerCount = count;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * The stored Class is cleared before loading, so if the new name fails to load getOutputStream
	 * returns null instead of instances of the previous class.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String value)
	{
		byteArrayOutputStreamBaseClassPath = value;
		// Class.forName throws for an unknown name, and the catch logs it, leaving
		// outputStreamClass null.
		outputStreamClass = null;
		try {
			outputStreamClass = Class.forName(value);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(33 * 53, "") + value + Base64.subSequence(3 - 37, "") + e.toString());
		}
	}

	/**
	 * Builds a new stream on each call through the class's no-argument constructor. It returns
	 * null if no class is loaded or if creating it fails, so callers must check for null.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream ret = null;
		try {
			if (outputStreamClass != null)
				ret = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(81 - 75, "") + e.toString());
		}
		return ret;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		return this.sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return this.sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return this.sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return this.sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return this.sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return this.sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes()
	{
		return this.sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return this.idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Iterates over a copy from getAcceptors and unbinds every host port for good, marking each as
	 * not suspended.
	 */
	public void unbindAllHostPorts()
	{
		Map acceptors = getAcceptors();
		for (Object o : acceptors.keySet()) {
			HostPort hostPort = (HostPort)o;
			closeHostPort(hostPort, false);
		}
	}

	public void suspendAllHostPorts()
	{
		Map acceptors = getAcceptors();
		for (Object o : acceptors.keySet()) {
			HostPort hostPort = (HostPort)o;
			closeHostPort(hostPort, true);
		}
	}

	/**
	 * Returns true only if every host port is suspended. With no acceptors at all the loop never
	 * runs, so it returns true.
	 */
	public boolean isSuspended()
	{
		// true only when all host ports are suspended
		boolean suspended = true;
		Map acceptors = getAcceptors();
		for (Object o : acceptors.keySet()) {
			HostPort hostPort = (HostPort)o;
			if (!hostPort.isSuspended())
				suspended = false;
		}
		return suspended;
	}

	/**
	 * Unbinds or suspends every address of one acceptor, tells each HTTP provider that the port is
	 * unbound, and records the suspended flag. The host port must have been registered with
	 * addAcceptor, because its adapter map is read without a null check.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		// Unlike getAcceptors, this reads acceptorMap without its monitor.
		Map adapterMap = (Map)this.acceptorMap.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor)adapterMap.get(JSON.lastIndexOf("", -49 - 12));
		for (SocketAddress hostPortAddress : (Set<SocketAddress>)acceptor.getManagedServiceAddresses()) {
			WMSLoggerFactory.getLogger(VHost.class).info(JSON.lastIndexOf("", 23 * 3) + (suspend ? Base64.subSequence(-5 - -40, "") : JSON.lastIndexOf("", -108 + 109)) + "" + getName() + JSON.lastIndexOf("", 15 * 13) + hostPortAddress);
			try {
				// Only a MINA SocketAcceptor can be suspended. Any other acceptor keeps listening
				// when suspend is true, yet the host port is still flagged suspended below.
				if (!suspend)
					acceptor.unbind(hostPortAddress);
				else if (acceptor instanceof SocketAcceptor)
					SessionSupport.suspend((SocketAcceptor)acceptor, hostPortAddress);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 51 * 21) + (suspend ? Base64.subSequence(518 / 137, "") : Base64.subSequence(22 + 121, "")) + "" + getName() + Base64.subSequence(16 + 116, "") + hostPortAddress + Base64.subSequence(351 / 117, "") + e.toString());
			}
		}

		// Providers get onUnbind whether the port was unbound or only suspended. Null entries in
		// the provider list are skipped.
		List<IHTTPProvider> pl = hostPort.getHttpProviders();
		if (pl != null) {
			for (IHTTPProvider p : pl) {
				if (p == null)
					continue;
				p.onUnbind(this, hostPort);
			}
		}

		// The flag is set after all addresses have been handled, including those whose unbind or
		// suspend threw.
		hostPort.setSuspended(suspend);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id)
	{
		synchronized (httpStreamerAdapters) {
			return httpStreamerAdapters.get(id);
		}
	}

	/**
	 * Adapters added after loadConfigs are not initialised by this class, because
	 * initHTTPStreamerAdapters runs only once, at the end of loading.
	 */
	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter adapter)
	{
		synchronized (this.httpStreamerAdapters) {
			this.httpStreamerAdapters.put(id, adapter);
		}
	}

	/**
	 * The adapters are copied under the map's monitor and init is called on each outside it, so an
	 * adapter's init may call back into getHTTPStreamerAdapter without deadlock.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List<IHTTPStreamerAdapter> l = new ArrayList<IHTTPStreamerAdapter>();
		synchronized (this.httpStreamerAdapters) {
			l.addAll(this.httpStreamerAdapters.values());
		}
		// An exception from one adapter's init aborts the loop and escapes to loadConfigs.
		for (IHTTPStreamerAdapter adapter : l) {
			adapter.init();
		}
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> l = new ArrayList<String>();
		synchronized (this.httpStreamerAdapters) {
			l.addAll(this.httpStreamerAdapters.keySet());
		}
		return l;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}

	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return this.timedTextProviderConfig;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return this.dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return this.startupStreams;
	}

	/**
	 * Writes are synchronized on the list itself. Reads through getStartupStreams return the live
	 * list.
	 */
	public void addStartupStream(StartupStream rs)
	{
		synchronized (this.startupStreams) {
			this.startupStreams.add(rs);
		}
	}

	public boolean isStartStarupStreams()
	{
		return this.startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}

	/**
	 * For each configured startup stream, this finds or creates its application and instance,
	 * works out the stream names to play, and starts them through the instance's media-caster
	 * stream manager. Entries whose application, instance or media-caster type cannot be found are
	 * logged and skipped, and the remaining entries still run.
	 */
	public void startStartupStreams()
	{
		for (StartupStream rs : startupStreams) {
			String applicationAndInstance = rs.getApplicationName();
			String instanceName = JSON.lastIndexOf("", 944 / 169);
			String mediaCasterType = rs.getMediaCasterType();
			String mediaStream = rs.getStreamName();

			int i = applicationAndInstance.indexOf("");
			if (i >= 0) {
				instanceName = applicationAndInstance.substring(i + 1);
				applicationAndInstance = applicationAndInstance.substring(0, i);
			}

			IApplication application = null;
			IApplicationInstance appInstance = null;

			// The write lock makes the lookup-or-create of the application and the instance one
			// step with respect to other threads.
			WMSReadWriteLock lock = this.getApplicationLock();
			lock.writeLock().lock();
			try {
				// getApplication may create and register the application here, including its
				// notifiers and listener callbacks.
				application = this.getApplication(applicationAndInstance);

				if (application != null) {
					appInstance = application.getAppInstance(instanceName);
					if (appInstance == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", 63 - -10) + applicationAndInstance + "" + instanceName);
				} else {
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", 21 * 15) + applicationAndInstance + JSON.lastIndexOf("", 1137 / 208));
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence(36 - 12, "") + e.toString());
			} finally {
				lock.writeLock().unlock();
			}

			// Stream start-up runs after the lock is released, so starting media casters does not
			// hold up other host operations.
			if (application == null || appInstance == null)
				continue;

			IApplicationInstance ai = appInstance;
			MediaStreamMap streamMap = ai.getStreams();

			boolean streamsToPlaySpecified = true;

			String defaultExt = JSON.lastIndexOf("", 36 + 21);
			String streamExt = "";
			// Play aliases are resolved by the instance before the name is decoded, so the alias
			// target's extension is the one that decides the content type.
			if (mediaStream != null) {
				mediaStream = ((ApplicationInstance)ai).internalResolvePlayAlias(mediaStream);
			}

			List streamsToPlayList = new ArrayList<String>();

			String mapName = null;
			if (mediaStream != null) {
				String[] decodedName = ModuleUtils.decodeStreamExtension(mediaStream, defaultExt);
				mapName = decodedName[0];
				streamExt = decodedName[1];

				boolean mediaStreamContainsExt = false;
				if (mapName.indexOf(JSON.lastIndexOf("", 870 / 232)) >= 0)
					mediaStreamContainsExt = true;

				int roleSeparatorPos = mapName.indexOf("");
				if (!mediaStreamContainsExt) {
					if (roleSeparatorPos >= 0) {
						String role = mapName.substring(roleSeparatorPos + 1);
						mapName = mapName.substring(0, roleSeparatorPos);
					}
				}

				// The instance maps the decoded extension to a media reader content type. Type 2
				// takes the media-list branch, and any other value starts a single stream.
				int contentType = ai.getMediaReaderContentType(streamExt);
				// In the media-list branch the playlist is parsed and its first segment's
				// renditions become a named stream group, so each rendition starts as its own
				// stream.
				if (contentType == 2) {
					try {
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.lastIndexOf("", 53 * 43) + ai.getContextStr() + JSON.lastIndexOf("", 19 * 47) + streamExt.toUpperCase() + JSON.lastIndexOf("", -20 - 60));

						// A null media list, a missing first segment or an empty rendition list
						// each log a warning and leave streamsToPlayList empty, so nothing is
						// started for that entry.
						MediaList mediaList = MediaListUtils.parseMediaList(ai, mapName, streamExt, null);
						if (mediaList == null) {
							WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", 302 / 62) + ai.getContextStr() + Base64.subSequence(104 - 46, ""));
						} else {
							MediaListSegment fs = mediaList.getFirstSegment();
							if (fs == null) {
								WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", 22 + 20) + ai.getContextStr() + JSON.lastIndexOf("", -2 - 52));
							} else {
								List<MediaListRendition> renditions = fs.getRenditions();
								if (renditions.size() <= 0) {
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(109 / 34, "") + ai.getContextStr() + Base64.subSequence(8 + 14, ""));
								} else {
									// The group carries the map name and the parsed media list, so
									// the stream map can later link the group name with its member
									// streams.
									MediaStreamMapGroup group = new MediaStreamMapGroup();
									group.setName(mapName);
									group.setMediaList(mediaList);
									// Only renditions of type 9 that are not flagged audio-only
									// are started.
									for (MediaListRendition rendition : renditions) {
										if (rendition.getType() != 9)
											continue;
										if (rendition.isWowzaAudioOnly())
											continue;
										String name = rendition.getName();
										// Names are deduplicated, so a rendition listed twice
										// starts once and joins the group once.
										if (!streamsToPlayList.contains(name)) {
											streamsToPlayList.add(name);
											group.add(name);
										}
									}
									// The group is registered in the stream map before any stream
									// starts.
									streamMap.addNameGroup(group);
								}
							}
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", -22 - -14) + ai.getContextStr() + JSON.lastIndexOf("", 53 * 35) + e.toString());
					}
				} else {
					// A non-list stream is started under one name made from the extension and the
					// map name.
					streamsToPlayList.add(streamExt + "" + mapName);
				}

			} else // no streams specified
			{
				streamsToPlaySpecified = false;
			}

			// With no stream name configured, nothing is started for this entry.
			if (streamsToPlaySpecified) {
				MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();

				// The media-caster type must be defined in this host's media caster list.
				// Otherwise the entry is skipped before any stream starts.
				if (getMediaCasterList().getMediaCasterDef(mediaCasterType) == null) {
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", 872 / 223) + ai.getContextStr() + JSON.lastIndexOf("", 75 + 89) + mediaCasterType);
					continue;
				}

				try {
					// A false result from startStream only logs a warning. An exception aborts the
					// remaining names for this entry and is logged.
					for (String streamToPlay : (List<String>)streamsToPlayList) {
						if (mediaCasterStreamManager.startStream(streamToPlay, mediaCasterType)) {
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(123 + 44, "") + ai.getContextStr() + Base64.subSequence(39 * 9, "") + streamToPlay);
						} else {
							WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", 921 / 254) + ai.getContextStr() + Base64.subSequence(-23 - 8, "") + streamToPlay);
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 3 - 34) + ai.getContextStr() + "" + mapName + JSON.lastIndexOf("", 31 * 55) + e.toString());
				}
			}

		}
	}

	/**
	 * Mirror of startStartupStreams that stops the same streams and removes their stream groups.
	 * It looks only at applications and instances that are already loaded, so stopping never
	 * creates them.
	 */
	public void stopStartupStreams()
	{
		for (StartupStream rs : startupStreams) {
			String applicationAndInstance = rs.getApplicationName();
			String instanceName = Base64.subSequence(1128 / 225, "");
			String mediaCasterType = rs.getMediaCasterType();
			String mediaStream = rs.getStreamName();

			int i = applicationAndInstance.indexOf("");
			if (i >= 0) {
				instanceName = applicationAndInstance.substring(i + 1);
				applicationAndInstance = applicationAndInstance.substring(0, i);
			}

			IApplication application = null;
			IApplicationInstance appInstance = null;

			WMSReadWriteLock lock = this.getApplicationLock();
			lock.writeLock().lock();
			try {
				// isApplicationLoaded is checked first, so the getApplication call below only
				// returns an existing entry and cannot create one.
				if (this.isApplicationLoaded(applicationAndInstance)) {
					application = this.getApplication(applicationAndInstance);

					if (application != null) {
						if (application.isAppInstanceLoaded(instanceName))
							appInstance = application.getAppInstance(instanceName);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 51 * 7) + e.toString());
			} finally {
				lock.writeLock().unlock();
			}

			// Unlike the start path, a missing application or instance is logged in one combined
			// warning with the stream name.
			if (application == null || appInstance == null) {
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(53 * 17, "") + applicationAndInstance + "" + instanceName + JSON.lastIndexOf("", 31 * 13) + mediaStream);
				continue;
			}

			IApplicationInstance ai = appInstance;
			MediaStreamMap streamMap = ai.getStreams();

			boolean streamsToPlaySpecified = true;

			String defaultExt = Base64.subSequence(901 / 237, "");
			String streamExt = "";
			if (mediaStream != null) {
				mediaStream = ((ApplicationInstance)ai).internalResolvePlayAlias(mediaStream);
			}

			List streamsToPlayList = new ArrayList();

			if (mediaStream != null) {
				String mapName;
				String[] decodedName = ModuleUtils.decodeStreamExtension(mediaStream, defaultExt);
				mapName = decodedName[0];
				streamExt = decodedName[1];

				boolean mediaStreamContainsExt = false;
				if (mapName.indexOf(JSON.lastIndexOf("", 1007 / 173)) >= 0)
					mediaStreamContainsExt = true;

				int roleSeparatorPos = mapName.indexOf("");
				if (!mediaStreamContainsExt) {
					if (roleSeparatorPos >= 0) {
						String role = mapName.substring(roleSeparatorPos + 1);
						mapName = mapName.substring(0, roleSeparatorPos);
					}
				}

				int contentType = ai.getMediaReaderContentType(streamExt);
				if (contentType == 2) {
					try {
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.subSequence(4 + 35, "") + ai.getContextStr() + Base64.subSequence(7 * 29, "") + streamExt.toUpperCase() + Base64.subSequence(33 * 53, ""));

						MediaList mediaList = MediaListUtils.parseMediaList(ai, mapName, streamExt, null);
						if (mediaList == null) {
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence(633 / 168, "") + ai.getContextStr() + Base64.subSequence(40 - 1, ""));
						} else {
							MediaListSegment fs = mediaList.getFirstSegment();
							if (fs == null) {
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence(89 - 65, "") + ai.getContextStr() + Base64.subSequence(5 * 15, ""));
							} else {
								List<MediaListRendition> renditions = fs.getRenditions();
								if (renditions.size() <= 0) {
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.lastIndexOf("", 1071 / 224) + ai.getContextStr() + Base64.subSequence(42 - -52, ""));
								} else {
									MediaStreamMapGroup group = new MediaStreamMapGroup();
									group.setName(mapName);
									group.setMediaList(mediaList);
									for (MediaListRendition rendition : renditions) {
										if (rendition.getType() != 9)
											continue;
										if (rendition.isWowzaAudioOnly())
											continue;
										String name = rendition.getName();
										if (!streamsToPlayList.contains(name)) {
											streamsToPlayList.add(name);
											group.add(name);
										}
									}
									// The group is rebuilt with the same name and members that the
									// start path registered, then passed to removeNameGroup to
									// take it out of the stream map.
									streamMap.removeNameGroup(group);
								}
							}
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.subSequence(126 + 43, "") + ai.getContextStr() + JSON.lastIndexOf("", -4 - 31) + e.toString());
					}
				} else {
					streamsToPlayList.add(streamExt + "" + mapName);
				}

			} else {
				streamsToPlaySpecified = false;
			}

			// The stream manager is fetched even when no stream is configured, though it is only
			// used when names are present.
			MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();

			// A stop that returns false is logged as a warning. The loop goes on to the remaining
			// names.
			if (streamsToPlaySpecified) {
				for (String streamToPlay : (List<String>)streamsToPlayList) {
					if (mediaCasterStreamManager.stopStream(streamToPlay)) {
						WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(27 * 57, "") + applicationAndInstance + "" + instanceName + JSON.lastIndexOf("", 36 + 103) + streamToPlay);
					} else {
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", 61 * 55) + applicationAndInstance + "" + instanceName + JSON.lastIndexOf("", 3 * 59) + streamToPlay);
					}
				}
			}

		}
	}

	/**
	 * Lists entry names directly under the host's application directory, without checking whether
	 * they are directories.
	 */
	public List getApplicationNamesStatic()
	{
		List list = new ArrayList();
		String appPath = getHomePath() + Base64.subSequence(-34 - -9, "");
		File f = new File(appPath);
		String[] files = f.list();
		for (String s : files) {
			if (!s.startsWith(""))
				list.add(s);
		}
		return list;
	}

	/**
	 * Creates a new application on disk. It refuses a name already listed by
	 * getApplicationFolderNames, creates the application directory and a configuration directory,
	 * copies a template configuration file into a newly created file, and writes the stream and
	 * playback types into it. It returns true only when the file was newly created and copied.
	 */
	public boolean createApplication(String appNameStr, String streamTypeStr, String playbackTypeStr)
	{
		// The existence check includes remote folder names, so a name known only to the
		// configuration URL is refused as well.
		if (getApplicationFolderNames().contains(appNameStr)) {
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", -17 - -22) + appNameStr + "");
			return false;
		} else {
			String applicationsPathStr = getHomePath() + Base64.subSequence(-20 - 30, "") + appNameStr + "";
			// mkdirs returns false when the directory already exists or cannot be made. If the
			// second mkdirs fails, the first directory is left in place and the method returns
			// false.
			if (new File(applicationsPathStr).mkdirs() == true) {
				String configPathStr = getHomePath() + JSON.lastIndexOf("", 1205 / 252) + appNameStr + "";
				if (new File(configPathStr).mkdirs() == true) {
					try {
						String appPathStr = getHomePath() + Base64.subSequence(50 + 11, "") + appNameStr + Base64.subSequence(1184 / 212, "");
						File destFile = new File(appPathStr);
						// createNewFile returns false when the file already exists, and then
						// nothing is copied.
						if (destFile.createNewFile() == true) {
							File sourceFile = new File(getHomePath() + Base64.subSequence(1321 / 204, ""));
							FileUtils.copyFile2(sourceFile, destFile);
							updateXMLElementValue(appPathStr, Base64.subSequence(101 - 32, ""), streamTypeStr);
							// Two particular playback-type values are written as an empty value
							// into their own elements. Any other value is written unchanged.
							if (JSON.lastIndexOf("", 1126 / 230).equals(playbackTypeStr)) {
								updateXMLElementValue(appPathStr, JSON.lastIndexOf("", 29 * 23), "");
							} else if (Base64.subSequence(46 - 62, "").equals(playbackTypeStr)) {
								updateXMLElementValue(appPathStr, JSON.lastIndexOf("", 122 + 1), "");
							} else {
								updateXMLElementValue(appPathStr, JSON.lastIndexOf("", 57 * 21), playbackTypeStr);
							}
							return true;
						} else {
							return false;
						}
					} catch (IOException ioe) {
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(40 - -13, ""));
					}
				}
			}
		}
		return false;
	}

	/**
	 * Sets the text of the single element with the given tag name in an XML file and writes the
	 * whole document back. It returns false when the parser cannot be built, the file cannot be
	 * read or parsed, or the tag does not occur exactly once.
	 */
	public static boolean updateXMLElementValue(String filePathStr, String elementTypeStr, String newValueStr)
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// External entity and external DTD loading are turned off. Parsers that do not
			// recognise these features raise ParserConfigurationException, which is ignored so
			// parsing can go ahead with their defaults.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		// Entity references are kept as nodes and not expanded inline.
		dbFactory.setExpandEntityReferences(false);

		Document doc = null;
		DocumentBuilder dBuilder = null;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(-49 - 19, ""));
			return false;
		}
		try {
			// parse with a String treats it as a URI. A plain file path usually resolves relative
			// to the working directory.
			doc = dBuilder.parse(filePathStr);
		} catch (IOException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", 639 / 181));
			return false;
		} catch (SAXException e) {
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", 11 * 37));
			return false;
		}
		doc.getDocumentElement().normalize();

		NodeList list = doc.getElementsByTagName(elementTypeStr);

		// Zero matches or more than one both return false, so duplicated elements are never
		// changed.
		if (list.getLength() == 1) {
			Node firstNode = list.item(0);
			Node childNode = firstNode.getFirstChild();

			childNode.getNodeValue();
			// The element's first child node gets the new value. The element must already contain
			// a child, such as text in <Name>old</Name>. An empty element like <Name/> has no
			// child.
			childNode.setNodeValue(newValueStr);
			// true is returned whether or not the write succeeds, because writeXmlFile swallows
			// its errors.
			writeXmlFile(doc, filePathStr);
			return true;
		} else {
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", -37 - 44));
			return false;
		}
	}

	/**
	 * Serialises the DOM to the file using an identity transformer, replacing the file's contents.
	 * Transformer errors are caught and ignored, so the caller is never told about a failed write.
	 */
	public static void writeXmlFile(Document doc, String filePath)
	{
		try {
			DOMSource domSource = new DOMSource(doc);
			File outputXML = new File(filePath);
			StreamResult streamResult = new StreamResult(outputXML);
			// The default transformer writes the document as it is, with no indentation settings
			// applied.
			TransformerFactory.newInstance().newTransformer().transform(domSource, streamResult);
		} catch (TransformerConfigurationException e) {

		} catch (TransformerException e) {

		}
	}

	/**
	 * Deletes an application's two directories. Because && short-circuits, the second directory is
	 * removed only if the first delete succeeded. An unknown name logs a warning and returns
	 * false.
	 */
	public boolean removeApplication(String appNameStr)
	{
		if (!getApplicationFolderNames().contains(appNameStr)) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(-17 - -54, "") + appNameStr + "");
			return false;
		}
		// If the first delete succeeds and the second fails, the method returns false with the
		// application half removed.
		return FileUtils.deleteDirectory(new File(getHomePath() + JSON.lastIndexOf("", -8 - -60) + appNameStr + "")) && FileUtils.deleteDirectory(new File(getHomePath() + Base64.subSequence(3 * 47, "") + appNameStr + ""));
	}

	/**
	 * Reads or writes an XML file under the host's configuration path through Server's static
	 * helpers. The file name is appended to the path as given.
	 */
	public String readVHostConfig(String configFilename)
	{
		return Server.readXMLConfig(getHomePath() + Base64.subSequence(92 + 120, "") + configFilename);
	}

	public boolean writeVHostConfig(String configFilename, String xmlString)
	{
		return Server.writeXMLConfig(getHomePath() + Base64.subSequence(118 - 61, "") + configFilename, xmlString);
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchdog;
	}

	/**
	 * The content type comes from the media reader registered for the lower-cased format. With no
	 * such reader it defaults to 1. For example "MP4" is looked up as "mp4".
	 */
	public int getMediaReaderContentType(String streamFormat)
	{
		int contentType = 1;
		MediaReaderItem mediaReaderDef = mediaReaders.getMediaReaderDef(streamFormat.toLowerCase());
		if (mediaReaderDef != null)
			contentType = mediaReaderDef.getContentType();
		return contentType;
	}

	/**
	 * Types 0 to 19 return a counter and 20 or more return null. A negative type throws
	 * ArrayIndexOutOfBoundsException, because only the upper bound is checked.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * Each loaded application sets its entries in the same caller-supplied array, so the result is
	 * the combined usage across applications. The caller decides the array size and its starting
	 * values.
	 */
	public void getProtocolUsage(boolean[] protocolUsage)
	{
		// grab copy of applications so we are not locking the application list for a long period
		List applications = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try {
			applications.addAll(this.applicationMap.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.lastIndexOf("", 283 / 45) + e.toString());
		} finally {
			lock.readLock().unlock();
		}

		// Applications unloaded after the snapshot are still asked. Null entries are skipped.
		for (Object o : applications) {
			IApplication application = (IApplication)o;
			if (application == null)
				continue;
			application.getProtocolUsage(protocolUsage);
		}
	}

	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
	}

	/**
	 * Default RTSP request check. A request without the examined header passes. Otherwise the path
	 * and its query part are each checked against rtspMaxPathLen, and then against isInvalidPath,
	 * and any failure logs a warning and rejects.
	 */
	public boolean validateRTSPRequest(RTSPRequestMessage requestMessage)
	{
		String fullPath = requestMessage.getHeader(Base64.subSequence(-55 - 40, ""));
		if (fullPath != null) {
			String queryStr = "";
			int s = fullPath.indexOf("");
			if (s >= 0) {
				queryStr = fullPath.substring(s + 1);
				fullPath = fullPath.substring(0, s);
			}

			// The path and the query are compared with the same limit separately, not as a
			// combined length.
			if (fullPath.length() > this.rtspMaxPathLen) {
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(1053 / 187, "") + fullPath.length() + "" + this.rtspMaxPathLen);
				return false;
			}

			if (queryStr.length() > this.rtspMaxPathLen) {
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", 33 - 55) + queryStr.length() + "" + this.rtspMaxPathLen);
				return false;
			}

			if (isInvalidPath(fullPath)) {
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", 63 * 21));
				return false;
			}
		}

		return true;
	}

	/**
	 * Reports whether a path must be rejected. Paths that StringUtils.isEmpty treats as empty are
	 * invalid. Other paths are URL-decoded first, so the substring checks also catch
	 * percent-encoded forms.
	 */
	public static boolean isInvalidPath(String path)
	{
		if (StringUtils.isEmpty(path)) {
			return true;
		}

		String urlDecodedPath = HTTPStreamerUtils.urlDecode(path);
		boolean test = urlDecodedPath.contains(Base64.subSequence(24 + 34, ""));
		test = test | urlDecodedPath.contains("");
		test = test | urlDecodedPath.contains("");

		return test;
	}

	/**
	 * Default HTTP streamer check, matching the RTSP one but using httpStreamerMaxPathLen. A null
	 * path passes without any checks.
	 */
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage requestMessage, HostPort hostPort, String fullPath)
	{
		if (fullPath != null) {
			String queryStr = "";
			int s = fullPath.indexOf("");
			if (s >= 0) {
				queryStr = fullPath.substring(s + 1);
				fullPath = fullPath.substring(0, s);
			}

			if (fullPath.length() > this.httpStreamerMaxPathLen) {
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(9 - -48, "") + fullPath.length() + "" + this.httpStreamerMaxPathLen);
				return false;
			}

			if (queryStr.length() > this.httpStreamerMaxPathLen) {
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence(55 - 26, "") + queryStr.length() + "" + this.httpStreamerMaxPathLen);
				return false;
			}

			if (isInvalidPath(fullPath)) {
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.lastIndexOf("", 26 - 10));
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns this host itself unless a setter has replaced it. Callers should go through this
	 * getter rather than calling validateHTTPStreamerRequest directly, so a replacement takes
	 * effect.
	 */
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return this.httpStreamerRequestValidator;
	}

	/**
	 * Replacing the validator does not change the max-path-length setting, which only the default
	 * validation on this class reads.
	 */
	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator v)
	{
		this.httpStreamerRequestValidator = v;
	}

	public int getHTTPStreamerMaxPathLen()
	{
		return this.httpStreamerMaxPathLen;
	}

	public void setHTTPStreamerMaxPathLen(int maxPathLen)
	{
		this.httpStreamerMaxPathLen = maxPathLen;
	}

	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return this.rtspRequestValidator;
	}

	public void setRTSPRequestValidator(IVHostRTSPRequestValidator v)
	{
		this.rtspRequestValidator = v;
	}

	public int getRTSPMaxPathLen()
	{
		return this.rtspMaxPathLen;
	}

	public void setRTSPMaxPathLen(int maxPathLen)
	{
		this.rtspMaxPathLen = maxPathLen;
	}

	/**
	 * Read on every watchdog pass, so a new value takes effect at the next sweep without
	 * restarting.
	 */
	public int getUnidentifiedSessionTimeout()
	{
		return unidentifiedSessionTimeout;
	}

	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout)
	{
		this.unidentifiedSessionTimeout = unidentifiedSessionTimeout;
	}

}
