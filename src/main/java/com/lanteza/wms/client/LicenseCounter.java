/*
 * Counts licensed connections with the same statistics as a plain connection counter, and adds a
 * byte check and listener callbacks around each change. acceptConnection and rejectConnection
 * first ask the LicenseHolder to grab a slot, and only on success move on to incrementAccept or
 * incrementReject. Those methods, like disconnect and decrement, first call verifyLicenseBytes,
 * then XOR the caller's array in place with key bytes taken from MediaStreamBase.sinfo, and then
 * record the change. Counters change under the instance monitor, while listeners are notified
 * afterwards from a copy of the list, which is guarded by its own monitor.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{

	private int licenseType = 0;
	
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Two slots, so reason must be 0 or 1 in rejectConnection, incrementReject and the per-reason
	 * getters.
	 */
	private long[] rejectCountsByReason = new long[2];
	private long current = 0;

	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] lastConnectRejectedByReasonTime = new Date[2];
	private long[] lastConnectRejectedByReasonStamp = new long[2];

	private ILicenseValidator validator = null;
	private List<ILicenseNotify> listeners = new ArrayList<ILicenseNotify>();
	/**
	 * Built once, on first use, by verifyLicenseBytes: a copy of ModuleConnect.lc with each byte
	 * XORed with key bytes.
	 */
	private byte[] cachedKey = null;
	/**
	 * The write lock guards building cachedKey, and the read lock guards each comparison against
	 * it.
	 */
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		reset();
	}

	private final void reset()
	{
		for (int i = 0; i < rejectCountsByReason.length; i++)
		{
			rejectCountsByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}

	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator validator)
	{
		this.validator = validator;
	}

	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] xor)
	{
		// With no validator set, every new connection is allowed.
		if (validator == null)
			return true;

		return validator.validateLicense(this, licenseHolder, xor);
	}

	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] xor)
	{
		// When the grab fails, nothing is counted and no listener is called, but the caller's
		// array is still XORed in place.
		if (licenseHolder.grabConnection(true))
		{
			incrementAccept(licenseHolder, new Date(), System.currentTimeMillis(), xor);
		}
		else
		{

			byte[] kk = ((BigInteger) MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 5))).toByteArray();
			for (int ii = 0; ii < xor.length; ii++)
			{
				// Key bytes are read from offset 8 and wrap around: with a 20-byte key, index 0
				// uses kk[8] and index 12 uses kk[0].
				xor[ii] ^= kk[(ii + 8) % kk.length];
			}

		}
	}

	// Compares the caller's bytes with the lazily derived key and exits the process on a mismatch.
	private final void verifyLicenseBytes(byte[] xor)
	{

		// The outer check skips the write lock once the key exists, and the inner check, made
		// under the lock, makes sure only the first thread to get there builds it.
		if (cachedKey == null)
		{
			lock.writeLock().lock();
			try
			{
				if (cachedKey == null)
				{

					// Works on a copy, so ModuleConnect.lc itself is not changed by the XOR.
					cachedKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, cachedKey, 0, ModuleConnect.lc.length);

					byte[] kk = ((BigInteger) MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 61))).toByteArray();
					for (int ii = 0; ii < (cachedKey.length); ii++)
					{
						// This key is read from offset 11: with a 16-byte key, index 0 uses kk[11]
						// and index 5 uses kk[0].
						cachedKey[ii] ^= (kk[(7 + ii + 4) % kk.length]);
					}
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}

		lock.readLock().lock();
		try
		{
			// Compares the first lc.length bytes; on the first byte that differs, it logs both
			// values and ends the JVM with status 1.
			for (int ii = 0; ii < ModuleConnect.lc.length; ii++)
			{
				if (xor[ii] != cachedKey[ii])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", -14) + xor[ii] + "" + cachedKey[ii]);
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(LicenseHolder licenseHolder, Date acceptDate, long acceptStamp, byte[] xor)
	{
		// The check runs on the bytes as passed in, before the XOR below changes them in the
		// caller's array.
		verifyLicenseBytes(xor);

		byte[] kk = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(181, ""))).toByteArray();
		for (int ii = 0; ii < xor.length; ii++)
		{
			xor[ii] ^= kk[(ii + 8) % kk.length];
		}

		// Counting happens only after the check passes, because a mismatch ends the process inside
		// verifyLicenseBytes.
		recordAccept(licenseHolder, acceptDate, acceptStamp);
	}

	@NoMBean
	private final void recordAccept(LicenseHolder licenseHolder, Date acceptDate, long acceptStamp)
	{
		synchronized (this)
		{
			this.lastConnectAcceptedTime = acceptDate;
			this.lastConnectAcceptedStamp = acceptStamp;
			total++;
			totalAccepted++;
			current++;
		}

		// Listeners are called after the monitor is released, so a callback never runs while
		// holding this counter's lock.
		notifyAccept(licenseHolder, acceptDate, acceptStamp);
	}

	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int reason, byte[] xor)
	{
		// Same as acceptConnection: on a failed grab the reject is not counted and the array is
		// only XORed.
		if (licenseHolder.grabConnection(false))
		{
			incrementReject(licenseHolder, reason, new Date(), System.currentTimeMillis(), xor);
		}
		else
		{

			byte[] kk = ((BigInteger) MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 105))).toByteArray();
			for (int ii = 0; ii < xor.length; ii++)
			{
				xor[ii] ^= kk[(ii + 8) % kk.length];
			}

		}
	}

	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int reason, Date rejectDate, long rejectStamp, byte[] xor)
	{
		verifyLicenseBytes(xor);

		byte[] kk = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(1025, ""))).toByteArray();
		for (int ii = 0; ii < xor.length; ii++)
		{
			xor[ii] ^= kk[(ii + 8) % kk.length];
		}

		recordReject(licenseHolder, reason, rejectDate, rejectStamp);
	}

	@NoMBean
	private final void recordReject(LicenseHolder licenseHolder, int reason, Date rejectDate, long rejectStamp)
	{
		synchronized (this)
		{
			this.lastConnectRejectedTime = rejectDate;
			this.lastConnectRejectedStamp = rejectStamp;
			lastConnectRejectedByReasonTime[reason] = rejectDate;
			lastConnectRejectedByReasonStamp[reason] = rejectStamp;
			// reason is used as an index before total changes, so a bad index throws before any
			// counter moves.
			rejectCountsByReason[reason]++;
			total++;
			totalRejected++;
		}

		notifyReject(licenseHolder, reason, rejectDate, rejectStamp);
	}

	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] xor)
	{
		verifyLicenseBytes(xor);

		byte[] kk = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(45, ""))).toByteArray();
		for (int ii = 0; ii < xor.length; ii++)
		{
			xor[ii] ^= kk[(ii + 8) % kk.length];
		}

		// Element 0 decides whether a disconnect is recorded at all, and element 1 becomes
		// updateCurrent, which decides whether current goes down.
		boolean releaseConnection[] = licenseHolder.releaseConnection();
		if (releaseConnection[0])
		{
			Date disconnectDate = new Date();
			long disconnectStamp = System.currentTimeMillis();
			recordDisconnect(licenseHolder, releaseConnection[1], disconnectDate, disconnectStamp);
		}
	}

	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean updateCurrent, Date disconnectDate, long disconnectStamp, byte[] xor)
	{
		verifyLicenseBytes(xor);

		byte[] kk = ((BigInteger) MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 1827))).toByteArray();
		for (int ii = 0; ii < xor.length; ii++)
		{
			xor[ii] ^= kk[(ii + 8) % kk.length];
		}

		recordDisconnect(licenseHolder, updateCurrent, disconnectDate, disconnectStamp);
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseHolder, boolean updateCurrent, Date disconnectDate, long disconnectStamp)
	{
		synchronized (this)
		{
			this.lastDisconnectTime = disconnectDate;
			this.lastDisconnectStamp = disconnectStamp;

			if (updateCurrent)
				current--;
		}

		// Listeners receive the same updateCurrent flag, so they can tell whether current was
		// lowered.
		notifyDisconnect(licenseHolder, updateCurrent, disconnectDate, disconnectStamp);
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatTime(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatTime(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamp[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatTime(lastConnectRejectedByReasonTime[reason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatTime(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatTime(Date date)
	{
		if (date == null)
			return JSON.lastIndexOf("", 6);

		return FastDateFormat.getInstance(JSON.lastIndexOf("", 6), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return Base64.subSequence(989, "");

		// Formats elapsed time: a stamp taken 3000 ms ago is passed as 3000.
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		// The listener list uses its own monitor rather than the instance monitor, so adding or
		// removing a listener does not wait on counter updates.
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private final void notifyAccept(LicenseHolder licenseHolder, Date acceptDate, long acceptStamp)
	{
		ArrayList<ILicenseNotify> tmpListeners = null;
		synchronized (listeners)
		{
			// Callbacks run on a copy, so a listener may add or remove listeners during
			// notification without a ConcurrentModificationException, and the list's lock is not
			// held while callbacks run.
			tmpListeners = new ArrayList<ILicenseNotify>(listeners);
		}

		for (ILicenseNotify listener : tmpListeners)
		{
			listener.onAcceptLicense(this, licenseHolder, acceptDate, acceptStamp);
		}
	}

	private final void notifyReject(LicenseHolder licenseHolder, int reason, Date rejectDate, long rejectStamp)
	{
		ArrayList<ILicenseNotify> tmpListeners = null;
		synchronized (listeners)
		{
			tmpListeners = new ArrayList<ILicenseNotify>(listeners);
		}

		for (ILicenseNotify listener : tmpListeners)
		{
			listener.onRejectLicense(this, licenseHolder, reason, rejectDate, rejectStamp);
		}
	}

	private final void notifyDisconnect(LicenseHolder licenseHolder, boolean updatedCurrent, Date disconnectDate, long disconnectStamp)
	{
		ArrayList<ILicenseNotify> tmpListeners = null;
		synchronized (listeners)
		{
			tmpListeners = new ArrayList<ILicenseNotify>(listeners);
		}

		for (ILicenseNotify listener : tmpListeners)
		{
			listener.onDisconnect(this, licenseHolder, updatedCurrent, disconnectDate, disconnectStamp);
		}
	}

}
