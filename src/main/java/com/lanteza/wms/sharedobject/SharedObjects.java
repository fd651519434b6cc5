/*
 * Name-keyed registry of shared objects for one persistence mode, guarded by a read-write lock,
 * with a separately synchronized listener list. Lookups take the read lock; getOrCreate, put and
 * removeInternal take the write lock. Bulk operations (removeClient, flush, getClientUpdates,
 * disconnect) snapshot the values under the read lock and call each object outside it, so entries
 * may be added or removed while they run. put and remove notify listeners after the lock is
 * released, whereas getOrCreate adds without notifying. load rebuilds entries from files in the
 * storage directory, only when the registry is persistent.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Raw map from name to ISharedObject; every read and write in this class goes through lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	private List listeners = new ArrayList();
	private String storageDir = null;

	/**
	 * Exposed through getLock so callers can hold it across several calls, since each method here
	 * locks only for its own step.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects()
	{
	}

	public SharedObjects(boolean isPersistent)
	{
		persistent = isPersistent;

	}

	@Override
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	@Override
	public int size()
	{
		// The 0 after the block is returned only if reading the size throws.
		lock.readLock().lock();
		try
		{
			return objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.subSequence(20 + 14, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return 0;
	}

	@Override
	public ISharedObject get(String name)
	{
		lock.readLock().lock();
		try
		{
			return (ISharedObject) objects.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.lastIndexOf("", (17 * 13)) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return null;
	}

	/**
	 * The check and the insert happen under one write lock, so two callers asking for the same
	 * name get the same object. Unlike put, no create notification is sent.
	 */
	@Override
	public ISharedObject getOrCreate(String name)
	{
		ISharedObject so = null;
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject) objects.get(name);
			if (so == null)
			{
				so = new SharedObject(name, persistent, storageDir);
				objects.put(name, so);
				((SharedObject) so).setParent(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.lastIndexOf("", (23 * 23)) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return so;
	}

	@Override
	public List<String> getObjectNames()
	{
		List<String> list = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			list.addAll(objects.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.lastIndexOf("", 118 - 20) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Replaces any entry already under this name without a destroy notification for the old one.
	 * setParent and the create notification run after the write lock is released, so listener
	 * callbacks do not run under it; the cast throws ClassCastException for non-SharedObject
	 * values after the map has already been updated.
	 */
	@Override
	public void put(String name, ISharedObject sharedObject)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(name, sharedObject);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.lastIndexOf("", (29 * 59)) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		((SharedObject) sharedObject).setParent(this);
		this.notifySharedObjectCreate(sharedObject);
	}

	/**
	 * Removes without notifying and returns the removed object, or null when the name was absent.
	 */
	@Override
	public ISharedObject removeInternal(String name)
	{
		ISharedObject so = null;
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject) objects.get(name);
			objects.remove(name);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.subSequence(44 - 14, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return so;
	}

	@Override
	public void remove(String name)
	{
		ISharedObject so = this.removeInternal(name);
		if (so != null)
		{
			// Listeners hear of a destroy only when an entry was actually removed.
			this.notifySharedObjectDestroy(so);
		}
	}

	@Override
	public boolean exists(String name)
	{
		lock.readLock().lock();
		try
		{
			return objects.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.subSequence(122 - 21, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return false;
	}

	@Override
	public boolean exists(ISharedObject sharedObject)
	{
		lock.readLock().lock();
		try
		{
			// containsValue compares every stored object, so this check takes time in proportion
			// to the registry size.
			return objects.containsValue(sharedObject);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.subSequence(1 + 17, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return false;
	}

	@Override
	public boolean isPersistent()
	{
		return persistent;
	}

	@Override
	public void setPersistent(boolean isPersistent)
	{
		persistent = isPersistent;
	}

	/**
	 * Snapshot of the current values, letting the bulk operations call into each object without
	 * holding the read lock.
	 */
	private final List<ISharedObject> getObjectList()
	{
		List<ISharedObject> list = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			list.addAll(objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.lastIndexOf("", (254 / 54)) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return list;
	}

	@Override
	public void removeClient(IClient client)
	{
		List<ISharedObject> objectlist = getObjectList();
		Iterator<ISharedObject> soIter = objectlist.iterator();
		while (soIter.hasNext())
		{
			ISharedObject so = soIter.next();
			so.removeClient(client);
		}
	}

	@Override
	public void flush()
	{
		List<ISharedObject> objectlist = getObjectList();
		Iterator<ISharedObject> soIter = objectlist.iterator();
		while (soIter.hasNext())
		{
			ISharedObject so = soIter.next();
			so.flush();
		}
	}

	@Override
	public void getClientUpdates(IClient client)
	{
		// The unchecked cast assumes every entry is a SharedObject; any other implementation fails
		// with ClassCastException when the iterator hands it out.
		List<SharedObject> objectlist = (List<SharedObject>) (List) getObjectList();
		Iterator<SharedObject> soIter = objectlist.iterator();
		while (soIter.hasNext())
		{
			SharedObject so = soIter.next();
			so.getClientUpdates(client);
		}
	}

	@Override
	public void disconnect(IClient client)
	{
		List<ISharedObject> objectlist = getObjectList();
		Iterator<ISharedObject> soIter = objectlist.iterator();
		while (soIter.hasNext())
		{
			ISharedObject so = soIter.next();
			so.disconnect(client);
		}
	}

	@Override
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	@Override
	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	@Override
	public void notifySharedObjectCreate(ISharedObject so)
	{
		// The listener list is copied under its monitor so handlers may add or remove listeners
		// during a callback; a handler that throws stops the remaining handlers and the exception
		// reaches the caller.
		ArrayList<ISharedObjectNotify> listenersCopy = null;
		synchronized (listeners)
		{
			listenersCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> hIterator = listenersCopy.iterator();
		while (hIterator.hasNext())
		{
			ISharedObjectNotify handler = hIterator.next();
			handler.onSharedObjectCreate(so);
		}
	}

	@Override
	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> listenersCopy = null;
		synchronized (listeners)
		{
			listenersCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> hIterator = listenersCopy.iterator();
		while (hIterator.hasNext())
		{
			ISharedObjectNotify handler = hIterator.next();
			handler.onSharedObjectDestroy(so);
		}
	}

	@Override
	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listenersCopy = null;
		synchronized (listeners)
		{
			listenersCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> hIterator = listenersCopy.iterator();
		while (hIterator.hasNext())
		{
			ISharedObjectNotify handler = hIterator.next();
			handler.onSharedObjectConnect(so, client);
		}
	}

	@Override
	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listenersCopy = null;
		synchronized (listeners)
		{
			listenersCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> hIterator = listenersCopy.iterator();
		while (hIterator.hasNext())
		{
			ISharedObjectNotify handler = hIterator.next();
			handler.onSharedObjectDisconnect(so, client);
		}
	}

	@Override
	public String getStorageDir()
	{
		return storageDir;
	}

	@Override
	public void setStorageDir(String storageDirValue)
	{
		this.storageDir = storageDirValue;
	}

	/**
	 * Visits files under the storage directory and registers a shared object for each matching
	 * file whose name is not yet known.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String rootPath = "";
		int rootPathLength = 0;

		public FileProcessor(SharedObjects parent)
		{
			super();
			owner = parent;
			// Normalized through File.getPath so its length matches the prefix of the paths
			// reported during traversal; a null storage directory makes new File throw
			// NullPointerException.
			rootPath = new File(owner.getStorageDir()).getPath();
			rootPathLength = rootPath.length();
		}

		@Override
		public void onFile(File f)
		{
			if (f.isFile())
			{
				String strPath = f.getPath();
				if (strPath.endsWith((Base64.subSequence(49 * 49, ""))))
				{
					try
					{
						// Drops the root and one separator character. For root "/data/so" (length
						// 8) and a file "/data/so/lobby" plus its extension, substring(9) starts
						// at "lobby", and removing the last 4 characters on the next line leaves
						// the name "lobby".
						String pathRelative = strPath.substring(rootPathLength + 1).replace("", "");
						// strip the 4-character file extension
						String name = pathRelative.substring(0, pathRelative.length() - 4);
						// Names already registered are left as they are; put sends the create
						// notification for each new one.
						if (!owner.exists(name))
						{
							try
							{
								ISharedObject sharedObject = new SharedObject(name, owner.persistent, owner.getStorageDir());
								owner.put(name, sharedObject);
								((SharedObject) sharedObject).setParent(owner);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", (911 / 135)) + e.toString());
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence((37 * 47), "") + e.toString());
					}
				}
			}
		}

	}

	@Override
	public void load()
	{
		// Returns at once for a non-persistent registry; otherwise storageDir must be set before
		// this call, because new File(null) throws NullPointerException.
		if (persistent == false)
		{
			return;
		}
		FileProcessor fp = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), fp);
	}

}
