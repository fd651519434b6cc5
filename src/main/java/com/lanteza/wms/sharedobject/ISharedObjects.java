/*
 * Declares a collection of named shared objects with lookup and creation by name, removal, client
 * removal and updates, persistence with a storage directory, and ISharedObjectNotify listeners
 * with one notify method per event. getLock exposes a WMSReadWriteLock for callers to guard
 * access.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public interface ISharedObjects
{
	public WMSReadWriteLock getLock();

	public int size();

	public ISharedObject get(String name);

	public ISharedObject getOrCreate(String name);

	public void setPersistent(boolean isPersistent);

	public java.util.List<String> getObjectNames();

	public void put(String name, ISharedObject sharedObject);

	/**
	 * removeInternal returns the object it removes, while remove(String) returns nothing.
	 */
	public ISharedObject removeInternal(String name);

	public void remove(String name);

	public boolean exists(String name);

	public boolean exists(ISharedObject sharedObject);

	public boolean isPersistent();

	public void removeClient(IClient client);

	public void flush();

	public void getClientUpdates(IClient client);

	public void disconnect(IClient client);

	public void addSharedObjectListener(ISharedObjectNotify listener);

	public void removeSharedObjectListener(ISharedObjectNotify listener);

	public void notifySharedObjectCreate(ISharedObject so);

	public void notifySharedObjectDestroy(ISharedObject so);

	public void notifySharedObjectConnect(ISharedObject so, IClient client);

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client);

	public String getStorageDir();

	public void setStorageDir(String storageDirValue);


	public void load();
}
