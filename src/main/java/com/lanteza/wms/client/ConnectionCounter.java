/*
 * Counts accepted, rejected and closed connections, keeping totals, a current count, and the last
 * time and stamp for each event and each rejection reason. Listeners are notified after every
 * record. The increment, decrement and disconnect paths first check the byte array cv against a
 * key built once from ModuleConnect.lc and a value from MediaStreamBase.sinfo, ending the process
 * on a mismatch, then alter cv in place with another sinfo value. acceptConnection and
 * rejectConnection count only when the holder grants the connection. Counters are guarded by this
 * object's lock, and listeners by the list's own lock.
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
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long totalConnections = 0;
	private long acceptedCount = 0;
	private long rejectedCount = 0;
	/**
	 * Each per-reason array has two slots, so reason must be 0 or 1; any other value throws
	 * ArrayIndexOutOfBoundsException in recordReject and in the by-reason getters.
	 */
	private long[] rejectedByReasonCount = new long[2];
	private long currentConnections = 0;
	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date[] lastRejectedByReasonTime = new Date[2];
	private long[] lastRejectedByReasonStamp = new long[2];
	
	private List listeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;

	/**
	 * Built lazily on the first verifyKey call; keyLock lets many readers compare against it once
	 * it exists.
	 */
	private byte key[] = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
	{
		super();
		resetRejectedByReason();
	}

	private final void resetRejectedByReason()
	{
		for(int i = 0;i < rejectedByReasonCount.length;i++)
		{
			rejectedByReasonCount[i] = 0;
			lastRejectedByReasonTime[i] = null;
			lastRejectedByReasonStamp[i] = 0;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private final void notifyAccept(ConnectionHolder holder, Date date, long stamp)
	{
		ArrayList tmp = null;

		// Listeners are copied under the lock and called outside it, so a listener can add or
		// remove itself during a callback without disturbing the iteration, and a slow listener
		// does not block registration.
		synchronized (listeners)
		{
			tmp = new ArrayList(listeners);
		}

		Iterator iter = tmp.iterator();
		while (iter.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify) iter.next();
			listener.onAcceptConnection(this, holder, date, stamp);
		}
	}

	private final void notifyReject(ConnectionHolder holder, int reason, Date date, long stamp)
	{
		ArrayList tmp = null;

		synchronized (listeners)
		{
			tmp = new ArrayList(listeners);
		}

		Iterator iter = tmp.iterator();
		while (iter.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify) iter.next();
			listener.onRejectConnection(this, holder, reason, date, stamp);
		}
	}

	private final void notifyDisconnect(ConnectionHolder holder, boolean changed, Date date, long stamp)
	{
		ArrayList tmp = null;

		synchronized (listeners)
		{
			tmp = new ArrayList(listeners);
		}

		Iterator iter = tmp.iterator();
		while (iter.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify) iter.next();
			listener.onDisconnect(this, holder, changed, date, stamp);
		}
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}
	
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] cv)
	{
		// With no validator set, every new connection counts as valid.
		return connectionValidator == null ? true : connectionValidator.validateConnection(this, holder, cv);
	}
	
	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] cv)
	{
		// count the connection if the holder can be grabbed
		if (holder.grabConnection(true))
			incrementAccept(holder, new Date(), System.currentTimeMillis(), cv);
		else
		{
			// change check value after we know it's invalid
			byte[] sv = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(-55 - -21, ""))).toByteArray();
			for(int i=0;i<cv.length;i++)
			{
				cv[i] ^= sv[(i+8)%sv.length];
			}
		}
	}

	private final void verifyKey(byte[] cv) 
	{
		// The first, unlocked test skips the write lock once the key exists; the second test,
		// inside the lock, stops two threads that both saw null from building it twice.
		if(key == null)
		{
			keyLock.writeLock().lock();
			try
			{
				if(key == null)
				{
					// create key from ModuleConnect.lc and xor it with the stored value
					key = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
					
					byte[] kv = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(29 + 78, ""))).toByteArray();
					for(int i=0;i<key.length;i++)
					{
						key[i] = (byte) (key[i] ^ kv[(i+11)%kv.length]);
					}
				}
			}
			catch(Exception e)
			{
			}
			finally
			{
				keyLock.writeLock().unlock();
			}		
		}

		keyLock.readLock().lock();
		try
		{
			// Only the first ModuleConnect.lc.length bytes of cv are compared; the first byte that
			// differs is logged with both values, and the process exits with status 1.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if(cv[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(438 / 66, "") + cv[i] + "" + key[i]);
					System.exit(1);
				}
			}
		}
		catch(Exception e)
		{			
		}
		finally
		{
			keyLock.readLock().unlock();
		}
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date date, long stamp, byte[] cv)
	{
		// verify key
		verifyKey(cv);

		// change check value after we know it's valid
		byte[] sv = ((BigInteger) MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 41 * 45))).toByteArray();
		for(int i=0;i<cv.length;i++)
		{
			cv[i] ^= sv[(i+8)%sv.length];
		}

		recordAccept(holder, date, stamp);
	}
	
	@NoMBean
	private final void recordAccept(ConnectionHolder holder, Date date, long stamp)
	{
		synchronized (this)
		{
			lastAcceptedTime = date;
			lastAcceptedStamp = stamp;
			// totalConnections counts both accepted and rejected attempts, while
			// currentConnections rises only on accept and falls only on a changed disconnect.
			totalConnections++;
			acceptedCount++;
			currentConnections++;
		}
		notifyAccept(holder, date, stamp);
	}
	
	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte[] cv)
	{
		// count the rejection if the holder can be grabbed
		if (holder.grabConnection(false))
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), cv);
		else
		{
			// change check value after we know it's invalid
			byte[] sv = ((BigInteger) MediaStreamBase.sinfo.get(JSON.lastIndexOf("", -43 - -11))).toByteArray();
			for(int i=0;i<cv.length;i++)
			{
				cv[i] ^= sv[(i+8)%sv.length];
			}
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date date, long stamp, byte[] cv)
	{
		// verify key
		verifyKey(cv);
		
		// change check value after we know it's valid
		byte[] sv = ((BigInteger) MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 37 * 5))).toByteArray();
		for(int i=0;i<cv.length;i++)
		{
			cv[i] ^= sv[(i+8)%sv.length];
		}
		recordReject(holder, reason, date, stamp);
	}
	
	@NoMBean
	private final void recordReject(ConnectionHolder holder, int reason, Date date, long stamp)
	{
		synchronized (this)
		{
			lastRejectedTime = date;
			lastRejectedStamp = stamp;
			lastRejectedByReasonTime[reason] = date;
			lastRejectedByReasonStamp[reason] = stamp;
			rejectedByReasonCount[reason]++;
			totalConnections++;
			rejectedCount++;
		}
		notifyReject(holder, reason, date, stamp);
	}

	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] cv)
	{
		// verify key
		verifyKey(cv);

		// change check value after we know it's valid
		byte[] sv = ((BigInteger) MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 63 + 68))).toByteArray();
		for(int i=0;i<cv.length;i++)
		{
			cv[i] ^= sv[(i+8)%sv.length];
		}

		// releaseConnection returns two flags. The first decides whether anything is recorded at
		// all, and the second is passed on as changed, which decides whether the current count
		// drops.
		boolean[] changed = holder.releaseConnection();
		if (changed[0])
		{
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(holder, changed[1], date, stamp);
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean changed, Date date, long stamp, byte[] cv)
	{
		// verify key
		verifyKey(cv);

		// change check value after we know it's valid
		byte[] sv = ((BigInteger) MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 559 / 113))).toByteArray();
		for(int i=0;i<cv.length;i++)
		{
			cv[i] ^= sv[(i+8)%sv.length];
		}
		// Unlike disconnect, this records unconditionally, without asking the holder, using the
		// caller's changed flag, date and stamp.
		recordDisconnect(holder, changed, date, stamp);
	}
	
	@NoMBean
	private final void recordDisconnect(ConnectionHolder holder, boolean changed, Date date, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;

			// A disconnect with changed false still updates the last-disconnect time and notifies
			// listeners, but leaves the current count unchanged.
			if (changed)
			{
				currentConnections--;
			}
		}
		notifyDisconnect(holder, changed, date, stamp);
	}

	public synchronized long getCurrent()
	{
		return currentConnections;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastRejectedByReasonStamp[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastRejectedByReasonStamp[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastRejectedByReasonTime[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastRejectedByReasonTime[reason]);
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
		return formatDate(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return totalConnections;
	}

	public synchronized long getTotalAccepted()
	{
		return acceptedCount;
	}

	public synchronized long getTotalRejected()
	{
		return rejectedCount;
	}

	private final String formatDate(Date date)
	{
		if (date == null)
			return Base64.subSequence(-65 - 61, "");
		else
		{
			// FastDateFormat.getInstance returns a shared, thread-safe formatter for the same
			// pattern, zone and locale, so fetching it on each call is cheap.
			FastDateFormat sdf = FastDateFormat.getInstance(Base64.subSequence(22 + 125, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			return sdf.format(date);
		}
	}

	private final String formatStamp(long stamp)
	{
		// A zero stamp means the event never happened and yields a fixed text. Otherwise the
		// elapsed time is formatted; for example, an event 5000 ms ago passes 5000 to
		// stampToString.
		return stamp == 0 ? JSON.lastIndexOf("", 27 * 37) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
