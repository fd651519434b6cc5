/*
 * Keeps one application's instances in a map keyed by instance name, creating them on demand while
 * running and shutting them down on request, at shutdown or when the watchdog finds them timed
 * out. Instance events reach this application's counters through CounterForwarder, and
 * CounterValidator lets those counters accept or refuse new connections and licences; both come
 * from package-private factory methods. Traffic totals combine the saved counters of shut-down
 * instances with the current counters of running ones. Creation and destruction listeners are
 * called outside the instance map lock.
 */
package com.lanteza.wms.application;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

/**
 * An application of a vhost (a folder under applications/ with its conf/[name]/Application.xml):
 * holds its running instances and counts their connections and traffic.
 */
public class Application implements IApplication
{
	/**
	 * getLicenseCounter gives null for types at or above this count.
	 */
	public static final int LICENSE_COUNTER_COUNT = 20;

	private String name = null;
	private IVHost vhost = null;
	private WMSProperties properties = new WMSProperties();
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private List<IApplicationInstanceNotify> appInstanceListeners = new ArrayList<IApplicationInstanceNotify>();
	private boolean running = true;
	private ElapsedTimer startTimer = new ElapsedTimer();

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Eight slots indexed directly by the connection type of a ConnectionHolder.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private LicenseCounter[] licenseCounters = new LicenseCounter[LICENSE_COUNTER_COUNT];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Traffic of shut-down instances, kept so the totals do not drop when an instance is removed;
	 * guarded by locking lastIOPerformanceCounter.
	 */
	private IOPerformanceCounter lastIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] lastIOPerformanceCounters = new IOPerformanceCounter[8];

	/**
	 * Passes the connection and licence events of a lower counter (application instance) on to
	 * the counters of this application, with the licence check bytes the counters expect.
	 */
	static class CounterForwarder implements IConnectionNotify, ILicenseNotify
	{
		private ConnectionCounter targetConnectionCounter = null;
		private ConnectionCounterSimple[] targetConnectionCounters = null;
		private LicenseCounter[] targetLicenseCounters = null;
		/**
		 * A copy of ModuleConnect.lc XORed with the bytes of a value from MediaStreamBase.sinfo;
		 * every check buffer starts as a copy of it.
		 */
		private byte[] expectedLicenseBytes = null;

		CounterForwarder(ConnectionCounter targetConnectionCounter, ConnectionCounterSimple[] targetConnectionCounters, LicenseCounter[] targetLicenseCounters)
		{
			this.targetConnectionCounter = targetConnectionCounter;
			this.targetConnectionCounters = targetConnectionCounters;
			this.targetLicenseCounters = targetLicenseCounters;
			// Copied first so the XOR below does not change the shared ModuleConnect.lc array.
			expectedLicenseBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedLicenseBytes, 0, ModuleConnect.lc.length);
			BigInteger sc = (BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 41 * 17));
			byte[] ssc = sc.toByteArray();
			// Byte i is XORed with key byte (i + 11) mod key length, so the key wraps: with a
			// 4-byte key, byte 0 uses key byte 3.
			for (int i = 0; i < expectedLicenseBytes.length; i++)
				expectedLicenseBytes[i] ^= ssc[(i + 11) % ssc.length];
		}

		/**
		 * A fresh copy per event, so the counter can change it without touching the expected
		 * bytes.
		 */
		private byte[] newCheckBytes()
		{
			byte[] bytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.expectedLicenseBytes, 0, bytes, 0, ModuleConnect.lc.length);
			return bytes;
		}

		// unmask the bytes and exit if they differ from the expected ones
		private final void verifyChecksum(byte[] bytes)
		{
			// Each byte is XORed with a second value from sinfo at (i + 8) mod its length. It must
			// then equal the expected byte, so the counter must have changed the buffer in a
			// matching way.
			BigInteger rn = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(233 / 62, ""));
			byte[] srn = rn.toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				bytes[i] ^= srn[(i + 8) % srn.length];
				if (bytes[i] != expectedLicenseBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error("Application.verifyChecksum: " + bytes[i] + " " + expectedLicenseBytes[i]);
					// Logs and ends the process at the first differing byte; later bytes are not
					// checked.
					System.exit(0);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter cc, ConnectionHolder ch, Date date, long now)
		{
			// Order per event: new check bytes, the aggregate counter (which gets the bytes), the
			// per-type counter, then the check of the bytes the counter left in the array.
			byte[] bytes = newCheckBytes();
			targetConnectionCounter.incrementAccept(ch, date, now, bytes);
			// The per-type counters get no check bytes.
			targetConnectionCounters[ch.getConnectionType()].incrementAccept(ch, date, now);
			verifyChecksum(bytes);
		}

		public void onRejectConnection(ConnectionCounter cc, ConnectionHolder ch, int reason, Date date, long now)
		{
			byte[] bytes = newCheckBytes();
			targetConnectionCounter.incrementReject(ch, reason, date, now, bytes);
			targetConnectionCounters[ch.getConnectionType()].incrementReject(ch, reason, date, now);
			verifyChecksum(bytes);
		}

		public void onDisconnect(ConnectionCounter cc, ConnectionHolder ch, boolean changed, Date date, long now)
		{
			byte[] bytes = newCheckBytes();
			targetConnectionCounter.decrement(ch, changed, date, now, bytes);
			targetConnectionCounters[ch.getConnectionType()].decrement(ch, changed, date, now);
			verifyChecksum(bytes);
		}

		public void onAcceptLicense(LicenseCounter lc, LicenseHolder lh, Date date, long now)
		{
			byte[] bytes = newCheckBytes();
			// The target slot is the source counter's licence type, used without a range check.
			targetLicenseCounters[lc.getLicenseType()].incrementAccept(lh, date, now, bytes);
			verifyChecksum(bytes);
		}

		public void onRejectLicense(LicenseCounter lc, LicenseHolder lh, int reason, Date date, long now)
		{
			byte[] bytes = newCheckBytes();
			targetLicenseCounters[lc.getLicenseType()].incrementReject(lh, reason, date, now, bytes);
			verifyChecksum(bytes);
		}

		public void onDisconnect(LicenseCounter lc, LicenseHolder lh, boolean changed, Date date, long now)
		{
			byte[] bytes = newCheckBytes();
			targetLicenseCounters[lc.getLicenseType()].decrement(lh, changed, date, now, bytes);
			verifyChecksum(bytes);
		}
	}

	/**
	 * Lets the counters of this application decide about a new connection/licence of an
	 * application instance.
	 */
	class CounterValidator implements IConnectionValidator, ILicenseValidator
	{
		public boolean validateConnection(ConnectionCounter cc, ConnectionHolder ch, byte[] cs)
		{
			// Decided by this application's aggregate counter; cs is passed through unchanged.
			return connectionCounter.validateNewConnection(ch, cs);
		}

		public boolean validateLicense(LicenseCounter lc, LicenseHolder lh, byte[] cs)
		{
			return licenseCounters[lc.getLicenseType()].validateNewConnection(lh, cs);
		}
	}

	public Application(String name, IVHost vhost)
	{
		this.name = name;
		this.vhost = vhost;

		// One loop fills all three 8-slot arrays, so they must keep the same length.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			lastIOPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// The vhost must be a VHost, or the cast throws ClassCastException.
		connectionCounter.setConnectionValidator(((VHost)vhost).getConnectionValidator());
		for (int i = 0; i < licenseCounters.length; i++)
		{
			// Each licence counter is constructed with its own array index.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(((VHost)vhost).getLicenseValidator());
		}
	}

	/**
	 * Each call builds a new forwarder, which computes its expected bytes in its constructor.
	 */
	IConnectionNotify newCounterForwarder()
	{
		return new CounterForwarder(connectionCounter, connectionCounters, licenseCounters);
	}

	CounterValidator newCounterValidator()
	{
		return new CounterValidator();
	}

	public String getName()
	{
		return name;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The application's folder: [vhost home]/applications/[name].
	 */
	public String getApplicationPath()
	{
		return vhost.getHomePath() + File.separator + "applications" + File.separator + name;
	}

	/**
	 * The application's configuration: [vhost home]/conf/[name]/Application.xml.
	 */
	public String getConfigPath()
	{
		return vhost.getHomePath() + File.separator + "conf" + File.separator + name + File.separator + "Application.xml";
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunningToFalse()
	{
		running = false;
	}

	/**
	 * The key an instance is kept under: its name, or "default" for an empty or null name.
	 */
	private static String instanceKey(String instanceName)
	{
		// null and an empty name both map to "default", so they reach the same instance.
		return (instanceName == null || instanceName.length() == 0) ? "default" : instanceName;
	}

	public IApplicationInstance getAppInstance(String instanceName)
	{
		String key = instanceKey(instanceName);
		ApplicationInstance appInstance = null;
		synchronized (appInstances)
		{
			IApplicationInstance existing = appInstances.get(key);
			// Once running is false, unknown names give null and no instance is created; existing
			// ones are still returned.
			if (existing != null || !isRunning())
				return existing;
			// Created and stored under the lock so concurrent callers for one name share a single
			// instance; startup and listener calls run after the lock is released.
			appInstance = new ApplicationInstance(this, key);
			appInstances.put(key, appInstance);
		}
		WMSLoggerFactory.initContextLogging(appInstance);
		appInstance.startup();
		notifyApplicationInstanceCreate(appInstance);
		return appInstance;
	}

	public boolean isAppInstanceLoaded(String instanceName)
	{
		String key = instanceKey(instanceName);
		synchronized (appInstances)
		{
			return appInstances.containsKey(key);
		}
	}

	public List<String> getAppInstanceNames()
	{
		synchronized (appInstances)
		{
			return new ArrayList<String>(appInstances.keySet());
		}
	}

	public int getInstanceCount()
	{
		synchronized (appInstances)
		{
			return appInstances.size();
		}
	}

	private List<IApplicationInstance> getAppInstances()
	{
		synchronized (appInstances)
		{
			return new ArrayList<IApplicationInstance>(appInstances.values());
		}
	}

	public void shutdownAppInstance(String instanceName)
	{
		IApplicationInstance appInstance = null;
		synchronized (appInstances)
		{
			// Removal under the lock means only one caller gets the instance to shut it down; the
			// rest see null and return.
			appInstance = appInstances.remove(instanceKey(instanceName));
		}
		if (appInstance == null)
			return;
		// Its traffic is saved before shutdown so the application totals keep it.
		addIOPerformance((ApplicationInstance)appInstance);
		((ApplicationInstance)appInstance).shutdown();
		notifyApplicationInstanceDestroy(appInstance);
	}

	public void shutdown(boolean withDelete)
	{
		// Set first so getAppInstance makes no new instances while the existing ones shut down.
		setRunningToFalse();
		// Loops over a copy of the names because each shutdown removes from the map.
		for (String instanceName : getAppInstanceNames())
			shutdownAppInstance(instanceName);
	}

	/**
	 * Shuts down the instances that have been idle longer than their application timeout.
	 */
	public void doWatchdog()
	{
		for (IApplicationInstance appInstance : getAppInstances())
		{
			ApplicationInstance appInst = (ApplicationInstance)appInstance;
			// The instance runs its own watchdog before its timeout is checked.
			appInst.doWatchdog();
			if (appInst.isTimedOut())
				shutdownAppInstance(appInst.getName());
		}
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (appInstanceListeners)
		{
			appInstanceListeners.add(listener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (appInstanceListeners)
		{
			appInstanceListeners.remove(listener);
		}
	}

	private List<IApplicationInstanceNotify> getAppInstanceListeners()
	{
		synchronized (appInstanceListeners)
		{
			// Copied under the lock so callbacks run without holding it.
			return new ArrayList<IApplicationInstanceNotify>(appInstanceListeners);
		}
	}

	private void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		for (IApplicationInstanceNotify listener : getAppInstanceListeners())
			listener.onApplicationInstanceCreate(appInstance);
	}

	private void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		for (IApplicationInstanceNotify listener : getAppInstanceListeners())
			listener.onApplicationInstanceDestroy(appInstance);
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int ioCounterType)
	{
		return ioPerformanceCounters[ioCounterType];
	}

	/**
	 * Adds the traffic of a shut down instance to the totals of the application.
	 */
	private void addIOPerformance(ApplicationInstance appInstance)
	{
		synchronized (lastIOPerformanceCounter)
		{
			// The instance's total counter and each of its eight per-type counters go through
			// addDifference with a new counter as second argument.
			lastIOPerformanceCounter.addDifference(appInstance.getIOPerformanceCounter(), new IOPerformanceCounter());
			for (int i = 0; i < lastIOPerformanceCounters.length; i++)
				lastIOPerformanceCounters[i].addDifference(appInstance.getIOPerformanceCounter(i), new IOPerformanceCounter());
		}
	}

	/**
	 * Recomputes the traffic totals from the running instances and the shut down ones.
	 */
	public void updateIOPerformance()
	{
		IOPerformanceCounter total = new IOPerformanceCounter();
		IOPerformanceCounter[] totals = new IOPerformanceCounter[ioPerformanceCounters.length];
		// The saved totals of shut-down instances are copied under the lock; running instances are
		// added after it is released.
		synchronized (lastIOPerformanceCounter)
		{
			total.addDifference(lastIOPerformanceCounter, new IOPerformanceCounter());
			for (int i = 0; i < totals.length; i++)
			{
				totals[i] = new IOPerformanceCounter();
				totals[i].addDifference(lastIOPerformanceCounters[i], new IOPerformanceCounter());
			}
		}
		for (IApplicationInstance appInstance : getAppInstances())
		{
			ApplicationInstance appInst = (ApplicationInstance)appInstance;
			// Each instance refreshes its own counters before they are read.
			appInst.updateIOPerformance();
			total.addDifference(appInst.getIOPerformanceCounter(), new IOPerformanceCounter());
			for (int i = 0; i < totals.length; i++)
				totals[i].addDifference(appInst.getIOPerformanceCounter(i), new IOPerformanceCounter());
		}
		// The application counters are changed only here, once all instance totals are summed.
		ioPerformanceCounter.addDifference(total, ioPerformanceCounter);
		for (int i = 0; i < totals.length; i++)
			ioPerformanceCounters[i].addDifference(totals[i], ioPerformanceCounters[i]);
	}

	public void addIOPerformance(IOPerformanceCounter counter)
	{
		// The given counter receives the call; the application's counter is passed into it.
		counter.addDifference(getIoPerformanceCounter(), new IOPerformanceCounter());
	}

	public void addIOPerformance(int counterType, IOPerformanceCounter counter)
	{
		counter.addDifference(getIoPerformanceCounter(counterType), new IOPerformanceCounter());
	}

	public double getTimeRunningSeconds()
	{
		return startTimer.getTime() / 1000.0;
	}

	public void getProtocolUsage(boolean[] protocolUsage)
	{
		// Each instance marks its protocols in the shared array, which is not cleared here.
		for (IApplicationInstance appInstance : getAppInstances())
			((ApplicationInstance)appInstance).getProtocolUsage(protocolUsage);
	}
}
