/*
 * A per-vhost HTTP streaming context that owns the session collection, a random GUID and an idle
 * hook. init registers with the vhost's idle workers, and shutdown unregisters. onIdle dispatches
 * a worker on the vhost handler thread pool that times out sessions. It does so only when at least
 * minIdleInterval has passed since the last dispatch and no earlier worker is still running.
 * getEncKey derives a 16-byte key from the GUID and the application, instance and algorithm names,
 * so keys derived after regenerateGuid differ from earlier ones.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	class HTTPStreamerIdleWorker implements Runnable
	{
		/**
		 * Guarded by lock. It is set in onIdle and cleared at the end of run, even when
		 * checkTimeout throws.
		 */
		boolean running = false;
		long idleTimestamp = -1;
		
		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTimestamp);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(JSON.lastIndexOf("", 18) + e.toString());
			}
			
			synchronized(lock)
			{
				running = false;
			}
		}
		
	}
	
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	
	/**
	 * Measured in the same units as the timestamps passed to onIdle.
	 */
	private int minIdleInterval = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object lock = new Object();
	
	private String guid = null;

	@NoMBean
	public void doWatchdog()
	{
		// A local copy, so the check and the call use the same reference.
		HTTPStreamerSessions sessions = this.sessions;
		if (sessions != null)
			sessions.doWatchdog();
	}

	
	public HTTPStreamerContext(IVHost vHost)
	{
		this.vHost = vHost;
		this.sessions = new HTTPStreamerSessions(vHost);
		
		guid = UUID.randomUUID().toString();
	}
	
	public void regenerateGuid()
	{
		synchronized(this.guid)
		{
			this.guid = UUID.randomUUID().toString();
		}
	}

	public String getGuid()
	{
		synchronized(this.guid)
		{
			return this.guid;
		}
	}
	
	public byte[] getEncKey(IApplicationInstance appInstance, String encryptionAlgorithm)
	{
		byte[] resp = null;
		// The GUID, application name, instance name and algorithm are joined into the text that is
		// hashed.
		byte[] kk = MD5DigestUtils.generateHashBytes(this.getGuid()+("")+appInstance.getApplication().getName()+ ("") +appInstance.getName()+ ("") +encryptionAlgorithm);
		if (kk != null)
		{
			// Copies the first 16 bytes of the hash. A null hash makes the method return null.
			resp = new byte[16];
			System.arraycopy(kk, 0, resp, 0, resp.length);
		}
		return resp;
	}
	
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}
	public IVHost getVHost()
	{
		return this.vHost;
	}
	
	public void onIdle(long timeStamp)
	{
		// lastIdleTime changes only when a worker is actually dispatched, and the first call
		// always passes this test.
		if (lastIdleTime == -1 || timeStamp - lastIdleTime >= minIdleInterval)
		{
			boolean activeWorker = false;
			
			synchronized(lock)
			{
				if (!idleWorker.running)
				{
					idleWorker.running = true;
					idleWorker.idleTimestamp = timeStamp;
					activeWorker = true;
				}
			}
			
			// The pool is called outside the lock, and only by the caller that claimed the worker.
			if (activeWorker)
			{
				lastIdleTime = timeStamp;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
		
	}


	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}
	
	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
}
