/*
 * Runs a streaming server as a single process-wide instance. startServer loads the server config,
 * creates the handler and transport thread pools, and starts the admin agent and the optional
 * command interface socket. It then starts each configured vhost, binding one MINA socket acceptor
 * per host port with an optional SSL filter and the RTMP codec. Acceptors are kept per vhost name:
 * that record is what isVHostRunning checks and what stopVHost and stopServer unbind. Listeners
 * hear each lifecycle step in order, and waitForShutdown blocks until stopServer clears the
 * running flag.
 */
package com.lanteza.wms.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortList;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

/**
 * The server: reads conf/Server.xml, starts the vhosts of conf/VHosts.xml and binds their host
 * ports, holds the server wide thread pools, counters and listeners.
 */
public class Server implements IServer
{
	/**
	 * Created lazily by getInstance while holding instanceLock.
	 */
	private static Server instance = null;
	private static final Object instanceLock = new Object();

	public static ILogNotify logNotifier = null;

	public boolean debugWOWZProtocol = false;

	private WMSProperties properties = new WMSProperties();
	/**
	 * Notifications iterate a copy taken under this list's lock, so a listener may add or remove
	 * listeners from inside a callback.
	 */
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();

	/**
	 * Read only when startServer creates the pools, so a change after start leaves the running
	 * pools as they are; zero or less becomes one there.
	 */
	private int coreHandlerPoolSize = 16;
	private int coreTransportPoolSize = 16;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;

	private HostPort commandInterfaceHostPort = null;
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private SocketAcceptor commandInterfaceAcceptor = null;
	private String[] userAgents = null;
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private com.lanteza.wms.transport.udp.UDPPortSharingManager udpPortSharingManager = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Filled with eight counters in the constructor and indexed directly by the int getters, so a
	 * type outside 0..7 throws ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	/**
	 * Filled on demand by getLicenseTracker, one tracker per licence type, under the Server
	 * monitor.
	 */
	private Map<Integer, LicenseSessionTracker> licenseTrackers = new HashMap<Integer, LicenseSessionTracker>();
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	private ILicenseValidator licenseValidator = new LicenseValidator();
	/**
	 * Each counter gets its own index and the shared licence validator in the constructor.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[com.lanteza.wms.application.Application.LICENSE_COUNTER_COUNT];
	/**
	 * Guarded by synchronizing on the map itself; a transcoder registered twice keeps only its
	 * latest support level.
	 */
	private Map<com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder, byte[]> liveStreamTranscoders = new HashMap<com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder, byte[]>();

	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private VHostList vhostList = new VHostList();
	/**
	 * Holds the acceptors bound for each vhost name, guarded by the Server monitor. A key alone
	 * marks the vhost as running, even when every bind failed and its list is empty.
	 */
	private Map<String, List<SocketAcceptor>> vhostAcceptors = new HashMap<String, List<SocketAcceptor>>();

	private boolean acceptWOWZConnections = true;
	private boolean initiateWOWZConnections = false;
	private String adminGUID = null;
	/**
	 * Both ids are generated when the instance is built, so they are new for each process.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private ElapsedTimer startTimer = new ElapsedTimer();
	/**
	 * Guarded by the Server monitor: it is set at the end of startServer and cleared at the end of
	 * stopServer, which then wakes waitForShutdown.
	 */
	private boolean running = false;

	/**
	 * Usage counts of one licence type since the last report: current, peak and total sessions.
	 */
	public static class LicenseSessionTracker
	{
		private long current = 0;
		private long peak = 0;
		private long total = 0;

		/**
		 * Counts a new session in current and total and raises peak when current passes it; from
		 * 2/2/7 one start gives 3/3/8.
		 */
		public synchronized void sessionStart()
		{
			current++;
			total++;
			if (current > peak)
				peak = current;
		}

		public synchronized void sessionStop()
		{
			// The guard keeps an unmatched stop from taking the open count below zero.
			if (current > 0)
				current--;
		}

		/**
		 * Returns {current, peak, total} and starts a new period; key is folded with the
		 * licence check bytes.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			// The caller's array is changed in place before the counts are read.
			foldKey(key);
			long[] ret = new long[] { current, peak, total };
			// A new period starts from the sessions still open. For example, with current 3, peak
			// 5 and total 9, the call returns {3,5,9} and leaves peak 3 and total 3.
			peak = current;
			total = current;
			return ret;
		}
	}

	/**
	 * Which protocols the vhosts used since the last report.
	 */
	public static class ProtocolUsageSessionTracker
	{
		/**
		 * Length of the usage array each vhost fills in, one slot per protocol number.
		 */
		public static final int PROTOCOL_COUNT = 64;

		/**
		 * Returns one usage array per running vhost and starts a new period; key is folded with
		 * the licence check bytes.
		 */
		public boolean[][] getAndClear(byte[] key)
		{
			foldKey(key);
			// Names come from VHostSingleton, not from the configured vhost list. A name without
			// an instance is skipped, so the result can have fewer rows than names.
			List names = VHostSingleton.getVHostNames();
			List<boolean[]> usage = new ArrayList<boolean[]>();
			for (Object name : names)
			{
				IVHost vhost = VHostSingleton.getInstance((String)name);
				if (vhost == null)
					continue;
				boolean[] protocolUsage = new boolean[PROTOCOL_COUNT];
				((VHost)vhost).getProtocolUsage(protocolUsage);
				usage.add(protocolUsage);
			}
			// Rows follow the order of the names list; none are added for skipped names.
			return usage.toArray(new boolean[usage.size()][]);
		}
	}

	/**
	 * XORs each key byte in place with a byte of a value taken from MediaStreamBase.sinfo. Byte i
	 * uses index (i + 6) mod its length, so with a 4 byte value, key bytes 0, 1 and 2 use bytes 2,
	 * 3 and 0.
	 */
	private static void foldKey(byte[] key)
	{
		// If the entry is absent, the cast yields null and toByteArray throws
		// NullPointerException.
		byte[] md5 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(45 * 23, ""))).toByteArray();
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)(key[i] ^ md5[(i + 6) % md5.length]);
	}

	/**
	 * Server wide connection check: needs the licence information to be loaded.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter cc, ConnectionHolder ch, byte[] cs)
		{
			// True as soon as the licence information map holds any entry; the counter, holder and
			// bytes passed in are not consulted.
			return !MediaStreamBase.sinfo.isEmpty();
		}
	}

	/**
	 * Server wide licence check: needs the licence information to be loaded.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter lc, LicenseHolder lh, byte[] cs)
		{
			// Like the connection check, this ignores its arguments.
			return !MediaStreamBase.sinfo.isEmpty();
		}
	}

	/**
	 * Runs the I/O work of the acceptors on the server's transport thread pool.
	 */
	static class TransportExecutor implements edu.emory.mathcs.backport.java.util.concurrent.Executor
	{
		private ThreadPool threadPool = null;

		TransportExecutor(ThreadPool threadPool)
		{
			this.threadPool = threadPool;
		}

		/**
		 * Adapts ThreadPool to the backport Executor that SocketAcceptor accepts, so acceptor I/O
		 * work runs on the shared transport pool.
		 */
		public void execute(Runnable runnable)
		{
			threadPool.execute(runnable);
		}
	}

	/**
	 * Private so instances come only from getInstance; the counter arrays are filled here so none
	 * of their slots is null.
	 */
	private Server()
	{
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		connectionCounter.setConnectionValidator(connectionValidator);
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * Server wide licence counter of a licence type (the application instances count the same types)
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Types at or past the array length give null; a negative type is not checked and throws.
		return licenseType < licenseCounters.length ? licenseCounters[licenseType] : null;
	}

	/**
	 * Keeps a running live stream transcoder with the support level it was licensed with
	 */
	public void registerLiveStreamTranscoder(com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder liveStreamTranscoder, byte[] supportLevel)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.put(liveStreamTranscoder, supportLevel);
		}
	}

	/**
	 * Registers the new instance with VHostSingleton while still holding the lock, so no caller
	 * gets the server before that registration is done.
	 */
	public static Server getInstance()
	{
		synchronized (instanceLock)
		{
			if (instance == null)
			{
				instance = new Server();
				VHostSingleton.setServer(instance);
			}
			return instance;
		}
	}

	/**
	 * Reads a text (XML) file; null when it cannot be read.
	 */
	public static String readXMLConfig(String path)
	{
		InputStream in = null;
		try
		{
			File file = new File(path);
			in = new FileInputStream(file);
			// The buffer is sized from the file length at open time; the loop is needed because
			// one read may return fewer bytes than asked.
			byte[] data = new byte[(int)file.length()];
			int pos = 0;
			while (pos < data.length)
			{
				int len = in.read(data, pos, data.length - pos);
				// If the file shrank after sizing, reading stops at end of stream and only the
				// first pos bytes are decoded; a 10 byte estimate with 7 bytes on disk decodes 7.
				if (len < 0)
					break;
				pos += len;
			}
			return new String(data, 0, pos, "UTF-8");
		}
		catch (Exception e)
		{
			// Any failure, a missing file included, is logged and ends in the null return below.
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig[" + path + "]: " + e.toString());
		}
		finally
		{
			// Close errors are ignored, so they never replace the result already chosen.
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	/**
	 * Writes a text (XML) file; false when it cannot be written.
	 */
	public static boolean writeXMLConfig(String path, String xmlString)
	{
		OutputStream out = null;
		try
		{
			// FileOutputStream replaces any existing content, and the text is written as UTF-8.
			out = new FileOutputStream(new File(path));
			out.write(xmlString.getBytes("UTF-8"));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig[" + path + "]: " + e.toString());
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	/**
	 * Decodes licence information; the licence format is not part of this source tree, so
	 * nothing is decoded (null).
	 */
	public static String fS(byte[] key, String metaStr)
	{
		return null;
	}

	public void startServer()
	{
		// Server.xml is loaded into this object before listeners hear of creation, and every step
		// below reads the settings held here afterwards.
		ServerUtils.loadConfigFile(this, Bootstrap.getServerXMLPath());
		notifyServerCreate();
		// The sharing manager exists only when the UDP port manager reports datagram port sharing;
		// otherwise its getter returns null.
		if (udpPortManager.isDatagramPortSharing())
		{
			udpPortSharingManager = new com.lanteza.wms.transport.udp.UDPPortSharingManager();
			udpPortSharingManager.init(this);
		}
		clientIdGenerator.init(properties);
		notifyServerConfigLoaded();

		handlerThreadPool = new ThreadPool(null, "Handler");
		// A configured size of zero or less is raised to one, so each pool has at least one
		// thread.
		handlerThreadPool.init(coreHandlerPoolSize > 0 ? coreHandlerPoolSize : 1);
		transportThreadPool = new ThreadPool(null, "Transport");
		transportThreadPool.init(coreTransportPoolSize > 0 ? coreTransportPoolSize : 1);
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		// Commands are registered before the command interface starts accepting, so its first
		// request finds them.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		startCommandInterface();

		vhostList.loadConfig();
		// The loop runs over a copy of the names, so changes to the vhost map while vhosts start
		// cannot break it.
		Iterator<String> iter = new ArrayList<String>(vhostList.getVHostMap().keySet()).iterator();
		while (iter.hasNext())
			startVHost(iter.next());

		// Running is set only after every vhost has started, so a stopServer call before this
		// point returns without doing anything.
		synchronized (this)
		{
			running = true;
		}
		notifyServerInit();
	}

	/**
	 * Waits on the Server monitor in one second slices, which also releases the monitor for
	 * stopServer. It returns once running is false or when the thread is interrupted.
	 */
	public synchronized void waitForShutdown()
	{
		while (running)
		{
			try
			{
				wait(1000);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	private void startCommandInterface()
	{
		// Skipped when no host port is set or its port is zero or less.
		if (commandInterfaceHostPort == null || commandInterfaceHostPort.getPort() <= 0)
			return;
		try
		{
			commandInterfaceAcceptor = new SocketAcceptor();
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(CommandInterfaceRequestEncoder.class);
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(codecFactory));
			// A failed bind is logged and the server carries on without a command interface; this
			// acceptor uses its own default executor rather than the transport pool.
			commandInterfaceAcceptor.bind(new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort()), new CommandInterface(this), config);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface: " + e.toString());
		}
	}

	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
	}

	/**
	 * Returns at once for a vhost that already has an acceptor record or that is not in the loaded
	 * config.
	 */
	public synchronized void startVHost(String vhostName)
	{
		if (isVHostRunning(vhostName))
			return;
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		if (vhostItem == null)
			return;

		// The true argument has VHostSingleton create the instance when it does not exist yet,
		// before it is initialised with the vhost's config directory.
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());
		// A limit of zero or less leaves the vhost's own connection limit unchanged.
		if (vhostItem.getConnectionLimit() > 0)
			((VHost)vhost).setConnectionLimit(vhostItem.getConnectionLimit());

		List<SocketAcceptor> acceptors = new ArrayList<SocketAcceptor>();
		HostPortList hostPorts = vhost.getHostPortsList();
		for (int i = 0; i < hostPorts.size(); i++)
		{
			HostPort hostPort = hostPorts.get(i);
			try
			{
				// Uses the host port's processor count when it is positive and otherwise the CPU
				// count plus one, so 5 processors on 4 CPUs.
				SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount() > 0 ? hostPort.getProcessorCount() : Runtime.getRuntime().availableProcessors() + 1, new TransportExecutor(transportThreadPool));
				SocketAcceptorConfig config = new SocketAcceptorConfig();
				config.setReuseAddress(true);
				hostPort.configureSocketAcceptor(config);

				HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
				// SSL is used only when the host port has an SSL config that names a keystore
				// path.
				boolean isSSL = sslConfig != null && sslConfig.getKeyStorePath() != null;
				if (isSSL)
				{
					SSLContext sslContext = WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM);
					// The SSL filter is added ahead of the codec, so incoming bytes are decrypted
					// before the RTMP codec decodes them.
					config.getFilterChain().addLast("sslFilter", new SSLFilter(sslContext));
				}
				config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

				ServerHandler serverHandler = new ServerHandler(vhost, this, hostPort, isSSL);
				// Wraps the handler so session events run on the vhost's handler pool instead of
				// the transport threads.
				IoHandlerAdapter handler = new ServerHandlerThreaded(serverHandler, vhost.getHandlerThreadPool());
				acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), handler, config);
				((VHost)vhost).addAcceptor(hostPort, acceptor, handler);
				acceptors.add(acceptor);
				WMSLoggerFactory.getLogger(Server.class).info("Bind " + vhostName + ": " + hostPort.toString());
			}
			catch (Exception e)
			{
				// A failed host port is logged and skipped; the vhost still counts as running with
				// the acceptors that did bind.
				WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost[" + vhostName + "][" + hostPort + "]: " + e.toString());
			}
		}
		vhostAcceptors.put(vhostName, acceptors);
		((VHost)vhost).startStartupStreams();
	}

	public synchronized void stopVHost(String vhostName)
	{
		// The record is removed first, so isVHostRunning is false while the acceptors are unbound
		// and the vhost shuts down.
		List<SocketAcceptor> acceptors = vhostAcceptors.remove(vhostName);
		if (acceptors != null)
		{
			for (SocketAcceptor acceptor : acceptors)
				acceptor.unbindAll();
		}
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// Shuts down only a vhost instance that exists, so the name of a vhost that was never
		// started is harmless.
		if (vhost != null)
			VHostSingleton.shutdown(vhostName);
	}

	public synchronized boolean isVHostRunning(String vhostName)
	{
		return vhostAcceptors.containsKey(vhostName);
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public void stopServer()
	{
		synchronized (this)
		{
			// Returns when the server never finished starting or has already stopped.
			if (!running)
				return;
		}
		notifyServerShutdownStart();
		List<String> names = null;
		synchronized (this)
		{
			// Names are copied under the lock because stopVHost removes entries from the same map
			// as it runs.
			names = new ArrayList<String>(vhostAcceptors.keySet());
		}
		for (String name : names)
			stopVHost(name);
		// The command interface, admin agent and UDP sharing are stopped after the vhosts, and
		// both thread pools are terminated last.
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		if (adminAgent != null)
			adminAgent.shutdown();
		if (udpPortSharingManager != null)
			udpPortSharingManager.shutdown();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		notifyServerShutdownComplete();
		// Clearing running and calling notifyAll wakes every thread in waitForShutdown.
		synchronized (this)
		{
			running = false;
			notifyAll();
		}
	}

	public void addServerListener(IServerNotify serverListener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(serverListener);
		}
	}

	public void removeServerListener(IServerNotify serverListener)
	{
		synchronized (serverListeners)
		{
			serverListeners.remove(serverListener);
		}
	}

	private List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private void notifyServerCreate()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);
	}

	private void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : getServerListeners())
		{
			// Only listeners that also implement IServerNotify2 get the config loaded event.
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}
	}

	private void notifyServerInit()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
	}

	private void notifyServerShutdownStart()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);
	}

	private void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public com.lanteza.wms.transport.udp.UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int ioCounterType)
	{
		// No bounds check: a type outside 0..7 throws.
		return ioPerformanceCounters[ioCounterType];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	/**
	 * Returns the same tracker for a type on every call and creates it on the first; it is
	 * synchronized so two threads never create two trackers for one type.
	 */
	public synchronized LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		Integer key = new Integer(licenseType);
		LicenseSessionTracker tracker = licenseTrackers.get(key);
		if (tracker == null)
		{
			tracker = new LicenseSessionTracker();
			licenseTrackers.put(key, tracker);
		}
		return tracker;
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public void updateLoggingDuration()
	{
		// The timer value is divided by 1000, so 90500 is logged as 90.5; the timer starts when
		// the instance is built, not when startServer runs.
		WMSLoggerFactory.putGlobalLogValue("server-duration", new Double(startTimer.getTime() / 1000.0));
	}
}
