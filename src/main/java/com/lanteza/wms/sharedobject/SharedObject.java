/*
 * Maintains a named, versioned set of slots shared by connected clients, and turns changes into
 * binary update messages for each client. Every set or delete raises the object version and stamps
 * the slot with it. Deleted slots stay as tombstones (last operation 10) beside live slots (last
 * operation 3), so getClientUpdates can send a client every slot changed since its stored version.
 * Slot data, version and flags are guarded by rwLock, while the client map and reference count are
 * guarded by clientLock, which is rwLock until setParent installs the parent's lock. When the
 * count from addClient/acquire and removeClient/release falls to zero, a persistent object is
 * written to its XML file and detached from its parent; the constructor reads that file back.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array returned by getAccess.
	 */
	public static final int READACCESS	= 0;
	public static final int WRITEACCESS = 1;
	
	/**
	 * Slot name to ISharedObjectSlot. Holds live slots (last operation 3) and deleted tombstones
	 * (last operation 10) until purge removes the tombstones.
	 */
	private Map slots = new HashMap();
	/**
	 * Rises by one for each slot set or delete, and once more at the end of clear. Clients are
	 * brought up to date by comparing their stored version with it.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Versions recorded by clear. getClientUpdates uses the last entry to make a lagging client
	 * clear its copy and resync from that point.
	 */
	private List versionHistory = new ArrayList();
	private String storageDir = null;
	/**
	 * Guards slots, version, persistent, name and storageDir. lock and unlock expose its write
	 * lock to callers.
	 */
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;
	/**
	 * Client id (as Integer) to SharedObjectClient, guarded by clientLock.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts addClient joins plus acquire calls. Reaching zero in removeClient or release flushes
	 * a persistent object and removes it from the parent.
	 */
	private int refCount = 0;
	/**
	 * Lock for clients and refCount. The constructors set it to rwLock, and setParent may replace
	 * it with the parent's lock.
	 */
	private WMSReadWriteLock clientLock = null;

	/**
	 * Creates a non-persistent object with no storage directory.
	 */
	public SharedObject(String obj) {
		initialize(obj, false, null);
		// clientLock is assigned only after initialize returns, so initialize must not touch the
		// client map.
		clientLock=rwLock;
	}
	
	/**
	 * When _persistent is true, state is loaded at once from the file under storage, if that file
	 * exists.
	 */
	public SharedObject(String obj, boolean _persistent, String storage) {
		initialize(obj, _persistent, storage);
		clientLock=rwLock;
	}
	
	private final void initialize(String obj, boolean _persistent, String storage)
	{
		// load is called while this write lock is held, and load takes the same write lock again.
		rwLock.writeLock().lock();
		try
		{
			name = obj;
			persistent = _persistent;
			storageDir = storage;

			if (persistent)
				load();
		}  
		catch (Exception ex)
		{
			// Load failures are logged and swallowed, so the object then starts with whatever was
			// read, possibly nothing, at version 0.
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(-52, "") + ex.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Counts only live slots and skips tombstones, so the result can be smaller than the map size.
	 */
	public int size()
	{
		int size = 0;
		rwLock.readLock().lock();
		try
		{
			Set propKey = slots.keySet();						
			String key = "";

			for (Iterator iter = propKey.iterator(); iter.hasNext();)
			{
				key = (String) iter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					size++;
 			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(82, "") + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return(size);		
	}

	/**
	 * Drops tombstones stamped below the given version and never removes live slots. Example: with
	 * tombstones stamped 4 and 7, purge(7) removes only the first and returns 1.
	 */
	public int purge(int version)
	{
		int count = 0;
		rwLock.writeLock().lock();
		try
		{
			// Keys are gathered first and removed in a second pass, because removing from the
			// HashMap while iterating its key set would throw ConcurrentModificationException.
			List purgeList = new ArrayList();
			Set propKey = slots.keySet();						
			String key = "";

			for (Iterator iter = propKey.iterator(); iter.hasNext();)
			{
				key = (String) iter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getSoVersion() < version)
					if (slot.getLastOperation() == 10)
						purgeList.add(key);
			}
			if (purgeList.size() > 0)
			{
				for (Iterator iter = purgeList.iterator(); iter.hasNext();)
				{
					key = (String)iter.next();					
					slots.remove(key);
					count++;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(5, "") + ex.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

		return(count);
	}

	/**
	 * Tombstones every live slot, each with its own version step, then adds one more step and
	 * records it in versionHistory. Example: version 5 with two live slots stamps them 6 and 7,
	 * ends at version 8, and appends 8 to the history.
	 */
	public void clear()
	{
		rwLock.writeLock().lock();
		try
		{
			Set propKey = slots.keySet();						
			String key = "";

			for (Iterator iter = propKey.iterator(); iter.hasNext();)
			{
				key = (String) iter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
				{
 					version++;
					slot.setLastOperation(10);
					// Client id 0 marks a change not made by a client, as in deleteSlot and
					// setSlotValue when no client is given.
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					// The data is cleared, but the entry stays in the map so clients can be told
					// of the delete.
					slot.setData((byte[])(null));

					// Listeners run while the write lock is held.
					notifySlotDelete(slot);
				}
			}	
			
			// This extra step makes the recorded history version larger than every slot stamp
			// written in the loop above.
			version++;
			versionHistory.add(new Integer(version));			
		}				
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(74, "") + ex.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}		
	}
	
	/**
	 * Returns live slots only, in a new list. The slot objects are the same ones held in the map.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List    list = new ArrayList();
		rwLock.readLock().lock();
		try
		{
			Set propKey = slots.keySet();						
			String key = "";

			for (Iterator iter = propKey.iterator(); iter.hasNext();)
			{
				key = (String) iter.next();	
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					list.add(slot);
 			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", -34) + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return(list);				
	}

	/**
	 * Same filter as getSlots, returning names instead of slot objects.
	 */
	public List<String> getSlotNames()
	{
		List    list = new ArrayList();	
		rwLock.readLock().lock();
		try
		{
			Set propKey = slots.keySet();						
			String key = "";

			for (Iterator iter = propKey.iterator(); iter.hasNext();)
			{
				key = (String) iter.next();	
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					list.add(key);
 			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(1551, "") + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return(list);				
	}

	/**
	 * Returns the raw map entry, which may be a tombstone, or null when the name is absent. Use
	 * containsSlot to test for a live value.
	 */
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot val = null;

		rwLock.readLock().lock();
		try
		{
			val = (ISharedObjectSlot) slots.get(name);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(3, "") + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return val;
	}

	/**
	 * Stores or replaces the entry without changing the version or notifying listeners.
	 */
	public void putSlot(String name, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock();
		try
		{
			slots.put(name, slot);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(3, "") + ex.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Copies the clients under clientLock, so callers can iterate the result without holding the
	 * lock.
	 */
	public List<SharedObjectClient> getClients()
	{
		List list = new ArrayList();
		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();
		try
		{
			list.addAll(clients.values());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(5, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return list;
	}

	public boolean isClient(IClient client)
	{
		boolean result = false;

		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();
		try
		{
			// Membership is decided by client id alone.
			result = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 2907) + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Adds each client id at most once. A repeat call for the same id leaves refCount unchanged
	 * and triggers no callbacks.
	 */
	public void addClient(IClient client)
	{
		boolean added = false;

		WMSReadWriteLock lock = this.clientLock;
		lock.writeLock().lock();
		try
		{
			Integer c = new Integer(client.getClientId());
			if (clients.containsKey(c) == false)
			{
				clients.put(c, new SharedObjectClient(client));
				refCount++;
				added = true;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 4) + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// Registration and the parent's connect notice run after the lock is released. The client
		// is cast to Client, so it must be one.
		if (added)
			((Client)client).registerSharedObject(this);

		if (added && parent != null)
		{
			((SharedObjects)parent).notifySharedObjectConnect(this, client);
		}
	}	

	/**
	 * Counterpart to addClient. When the count drops to zero, a persistent object is flushed and
	 * the parent drops it by name.
	 */
	public void removeClient(IClient client)
	{
		boolean removed = false;
		boolean destroyed = false;

		WMSReadWriteLock lock = this.clientLock;
		lock.writeLock().lock();
		try
		{
			Integer c = new Integer(client.getClientId());
			if (clients.containsKey(c) == true)
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				removed = true;
				// flush takes rwLock's read lock while clientLock's write lock is held. With no
				// parent set, these are the same lock.
				if(refCount == 0)
				{
					if(this.persistent)
						flush();
				}

				if (refCount == 0)
				{
					destroyed = true;

					if (parent != null)
					{
						((SharedObjects)parent).removeInternal(this.getName());
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", -12) + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// The unregister, disconnect and destroy notices run after unlocking, in that order.
		if (removed)
			((Client)client).unregisterSharedObject(this);

		if (removed && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);

		if (destroyed && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Adds a reference with no client attached. It must be balanced by release, or the count never
	 * reaches zero.
	 */
	public void acquire()
	{
		WMSReadWriteLock lock = this.clientLock;
		lock.writeLock().lock();
		try
		{
			refCount++;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(99, "") + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Applies the same zero-count handling as removeClient, without touching the client map.
	 */
	public void release()
	{
		boolean destroyed = false;

		WMSReadWriteLock lock = this.clientLock;
		lock.writeLock().lock();
		try
		{
			refCount--;
			if(refCount == 0)
			{
				if(this.persistent)
					flush();
			}			

			if (refCount == 0)
			{
				destroyed = true;

				if (parent != null)
					((SharedObjects)parent).removeInternal(this.getName());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 1197) + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (destroyed && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Read under clientLock, because refCount is changed under that lock.
	 */
	public int getRefCount()
	{
		int refcount = 0;
		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();
		try
		{
			refcount = refCount;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 4) + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return refcount;
	}

	/** @see com.lanteza.wms.sharedobject.ISharedObject#isPersistent() */
	public boolean isPersistent()
	{
		boolean result = false;
		rwLock.readLock().lock();
		try
		{
			result = persistent;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 8) + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return result;
	}

	/** @see com.lanteza.wms.sharedobject.ISharedObject#setPersistent(boolean) */
	public void setPersistent(boolean persistent)
	{
		rwLock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(1887, "") + ex.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/** @see com.lanteza.wms.sharedobject.ISharedObject#getVersion() */
	public int getVersion()
	{
		int result = 0;
		rwLock.readLock().lock();
		try
		{
			result = version;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 185) + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Sets the version directly, as load does when restoring from file. Slot stamps and
	 * versionHistory are left as they are.
	 */
	public void setVersion(int version)
	{
		rwLock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(731, "") + ex.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/** @see com.lanteza.wms.sharedobject.ISharedObject#deleteSlot(java.lang.String) */
	public void deleteSlot(String slotName)
	{
		// Deletes with no client, so the tombstone records client id 0.
		deleteSlot(null, slotName);
	}

	/**
	 * Alias of containsSlot, so it reports only live slots.
	 */
	public boolean containsProperty(String name)
	{
		return containsSlot(name);
	}

	/** @see com.lanteza.wms.sharedobject.ISharedObject#containsSlot(java.lang.String) */
	public boolean containsSlot(String slotName)
	{
		boolean result = false;
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null && slot.getLastOperation() == 3)
				result = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(-19, "") + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Marks the slot as a tombstone instead of removing it, and a missing name does nothing.
	 * Deleting a slot that is already a tombstone still raises the version and stamps it again.
	 */
	public void deleteSlot(IClient client, String slotName)
	{
		rwLock.writeLock().lock();
		try
		{
			// getSlot takes the read lock while this thread already holds the write lock.
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
			{
 				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])(null));

				notifySlotDelete(slot);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 3) + ex.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns the data of whatever entry exists, without checking its last operation.
	 */
	public AMFData getProperty(String name)
	{
		AMFData result = null;
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
				result = slot.getData();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", -27) + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return(result);
	}
	
	/**
	 * These typed overloads wrap the value in an AMFDataItem and store it as a change with client
	 * id 0.
	 */
	public void setProperty(String propertyName, boolean value)
	{
		setProperty(propertyName, new AMFDataItem(value));
	}

	public void setProperty(String propertyName, Date value)
	{
		setProperty(propertyName, new AMFDataItem(value));
	}
	
	public void setProperty(String propertyName, double value)
	{
		setProperty(propertyName, new AMFDataItem(value));
	}

	public void setProperty(String propertyName, long value)
	{
		setProperty(propertyName, new AMFDataItem(value));
	}
	
	public void setProperty(String propertyName, int value)
	{
		setProperty(propertyName, new AMFDataItem(value));
	}

	public void setProperty(String propertyName, String value)
	{
		setProperty(propertyName, new AMFDataItem(value));
	}

	public void setProperty(String propertyName, AMFData value)
	{
		setSlotValue(null, propertyName, value);
	}

	/**
	 * The short overloads all route to the five-argument form.
	 */
	public void setSlotValue(IClient client, String slotName, AMFData value)
	{
		setSlotValue(client, slotName, null, value, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] value)
	{
		setSlotValue(client, slotName, value, null, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] value, AMFDataContextDeserialize callback)
	{
		setSlotValue(client, slotName, value, null, callback);
	}
		
	public void setSlotValue(IClient client, String slotName, byte[] value, AMFData item)
	{
		setSlotValue(client, slotName, value, item, null);
	}
	
	/**
	 * Creates the slot if it is absent, then marks it live and stamps it. When value is non-null
	 * the raw bytes go to the slot with the callback, and otherwise item is stored. Example: at
	 * version 9, client 42 setting "score" makes version 10 and leaves the slot stamped 10 with
	 * last client 42.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] value, AMFData item, AMFDataContextDeserialize callback)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotName);
				putSlot(slotName, slot);
			}
			if (slot != null)
			{
 				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);				
				if (value != null)
					slot.setData(value, callback);
				else
					slot.setData(item);

				// Listeners see the updated slot while the write lock is still held.
				notifySlotSetValue(slot);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 297) + ex.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Builds a message holding only an error event (type 7) with the error code and a fixed
	 * description, with the version written as 0. It is static because it reads no object state.
	 */
	public static void writeError(IClient client, String soName, boolean persistent, String errorCode, boolean useReorder)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		String desc = Base64.subSequence(1431, "");

		int objectEncoding = client.getObjectEncoding();
		
		try
		{
			// A leading zero byte is written for clients with a nonzero object encoding, as in
			// every message builder here.
			if (objectEncoding > 0)
				dos.write(0);			
			// Write shared object name
			dos.writeUTF(soName);
			// Write version		
			dos.writeInt(0);
			// Write persist flag
			int flags = 0;
			// The flags are added as bits, 0x14 for reorder and 0x02 for persistent, so both
			// together give 0x16.
			if (useReorder)
				flags += 0x14;
			if (persistent)
				flags += 0x02;
			dos.writeInt(flags);
			// Write unknown
			dos.writeInt(0);

			// Write error 
			int stringLength = 2 + desc.length() + 2 + errorCode.length();
			dos.writeByte(7);
			dos.writeInt(stringLength);
			dos.writeUTF(errorCode);
			dos.writeUTF(desc);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.lastIndexOf("", 5) + errorCode);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(6, "") + ex.toString());
		}

		// Bytes written before a failure are still queued.
		byte[] msgBytes = baos.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(msgBytes, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}

	/**
	 * Sends a type 9 event naming the slot, followed by the error event. isDelete is not read.
	 */
	public void writeSetValueError(IClient client, String soName, boolean isDelete, String slotName, String errorCode)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		String desc = JSON.lastIndexOf("", 1159);

		int objectEncoding = client.getObjectEncoding();
	
		rwLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				dos.write(0);
		
			// Write shared object name
			dos.writeUTF(soName);
			// Write version		
			dos.writeInt(version);
			// Write persist flag
			if (persistent)
				dos.writeInt(0x02);
			else
				dos.writeInt(0x00);
			// Write reserved int
			dos.writeInt(0);

			// Write error info
			int stringLength = 2 + slotName.length();
			dos.writeByte(9);
			dos.writeInt(stringLength);
			dos.writeUTF(slotName);

			// Write error data
			stringLength = 2 + desc.length() + 2 + errorCode.length();
			dos.writeByte(7);
			dos.writeInt(stringLength);
			dos.writeUTF(errorCode);
			dos.writeUTF(desc);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.lastIndexOf("", 2501) + errorCode);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 102) + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		byte[] msgBytes = baos.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(msgBytes, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}

	/**
	 * Sends the slot's current value back as a type 4 change, then the error event. isDelete is
	 * not read.
	 */
	public void writeDeleteError(IClient client, String soName, boolean isDelete, String slotName, String errorCode)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		String desc = Base64.subSequence(3, "");

		int objectEncoding = client.getObjectEncoding();
	
		rwLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				dos.write(0);

			int changeLength = 0;
			
			// Write shared object name
			dos.writeUTF(soName);
			// Write version		
			dos.writeInt(version);
			// Write persist flag
			if (persistent)
				dos.writeInt(0x02);
			else
				dos.writeInt(0x00);
			// Write reserved int
			dos.writeInt(0);

			// Write slot value
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null)
			{
				AMFData item = null;
				byte[] itemBytes = null;
	
				item = slot.getData();
				if (item != null)
					itemBytes = serializeData(item, objectEncoding);
	
				// Example: slot "x" with 5 serialized bytes gives 2 + 1 + 5 = 8.
				changeLength = 2 + slotName.length() + (itemBytes != null ? itemBytes.length : 0);
				dos.writeByte(4);
				dos.writeInt(changeLength);
				dos.writeUTF(slotName);
				if (itemBytes != null)
					dos.write(itemBytes);
			}

			// Write error data
			int stringLength = 2 + desc.length() + 2 + errorCode.length();
			dos.writeByte(7);
			dos.writeInt(stringLength);
			dos.writeUTF(errorCode);
			dos.writeUTF(desc);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.lastIndexOf("", 3) + errorCode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 16) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		byte[] msgBytes = baos.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(msgBytes, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}

	/**
	 * Builds one update for a client, holding each slot stamped later than the client's stored
	 * version, and queues it. Afterwards it records the current version on the client. Nothing is
	 * sent when the client lacks read access or is already current.
	 */
	public void getClientUpdates(IClient client)
	{
		SharedObjectClient so = null;
		
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		boolean hasData = false;
		boolean resetChanges = false;
		int objectEncoding = client.getObjectEncoding();

		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		contextSerialize.setTargetEncoding(objectEncoding);

		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();
		try
		{		
			// The lookup is done under clientLock, which is released before rwLock is taken, so
			// this method never holds both locks at once.
			so = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(75, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		rwLock.readLock().lock();
		try
		{									
			boolean hasaccess[] = getAccess(client, name);
			if (hasaccess[SharedObject.READACCESS])
			{
				// A stored client version of -1 means the client has not yet had its first sync.
				if (version != so.getVersion())
				{
					int soClientVersion = so.getVersion();
					int soClientId = client.getClientId();

					int historyVersion = -1;
					int historySize = versionHistory.size();
					if (historySize > 0)
						historyVersion = ((Integer)versionHistory.get(historySize - 1)).intValue();

					boolean isSync = soClientVersion == -1;
					boolean historyReset = false;

					// Example: a client at version 3 with last clear version 8 gets
					// soClientVersion 8, a clear event (type 8), and then only slots stamped above
					// 8. These are the values set after the clear.
					if (!isSync)
					{
						// Check if we're out of range from the last history and if so use the history for the sync
						if (historyVersion > soClientVersion)
						{
							soClientVersion = historyVersion;
							historyReset = true;
						}
					}
					
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);

					if (hasData == false)
					{
						if (objectEncoding > 0)
							dos.write(0);
			
						// Write shared object name
						String soName = name;
						dos.writeUTF(soName);
						// Write version		
						dos.writeInt(version);

						resetChanges = true;
				
						if (isSync)
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.lastIndexOf("", -97));
							// The first-sync header uses flag 0x20, plus 0x02 when persistent,
							// followed by an empty type 11 event. Non-persistent objects also get
							// an empty type 8 clear event.
							int sharedObjectFlag = 0x0020; // initial; 
							if (persistent)
								sharedObjectFlag += 0x02;  // persistent
							dos.writeInt(sharedObjectFlag);
							dos.writeInt(0);
							dos.writeByte(11);
							dos.writeInt(0);
							if (!persistent)
							{
								dos.writeByte(8);
								dos.writeInt(0);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.lastIndexOf("", 92));
							// Write persist flag
							if (persistent)
								dos.writeInt(0x02);
							else
								dos.writeInt(0x00);
							// Write reserved int
							dos.writeInt(0);
						}
						hasData = true;
					}				
					
					if (historyReset == true)
					{
						dos.writeByte(8);
						dos.writeInt(0);
					}
					
					Set propKey = slots.keySet();						
					String key = "";

					for (Iterator iter = propKey.iterator(); iter.hasNext();)
					{
						key = (String) iter.next();
						ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
							
						// Type 4 carries the name and value, and type 5 carries only the name when
						// this same client made the last set. Type 9 marks a delete and also
						// carries only the name.
						if (slot.getSoVersion() > soClientVersion)
						{						
							int changeType = 4;
						
							// 3: value set, 10: slot removed
							switch (slot.getLastOperation())
							{
								case 3 :
									if (slot.getLastClientId() == soClientId)
										changeType = 5;							
									break;
								case 10 :								
									changeType = 9;
									break;
							}
							
							// The length starts as the 2-byte prefix plus the name length, and
							// value bytes are added only for type 4.
							int changeLength = 2 + key.length();
							AMFData item = null;
							byte[] itemBytes = null;
							
							if (changeType == 4)
							{
								item = slot.getData();
								if (item != null)
									itemBytes = serializeData(item, objectEncoding, contextSerialize);
								
								changeLength += itemBytes != null ? itemBytes.length : 0; 
							}

							// If initial join, don't write deletes
							if (isSync && changeType == 9)
								continue;
								
							dos.writeByte(changeType);
							dos.writeInt(changeLength);
							dos.writeUTF(key);
								
							if (itemBytes != null)
								dos.write(itemBytes);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(85, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		if (baos != null && hasData == true)
		{			
			// resetChanges is set whenever a header was written, so the client is marked current
			// whenever a message is queued.
			if (so != null && resetChanges == true)
			{
				rwLock.writeLock().lock();
				try
				{
					so.setVersion(version);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(29, "") + ex.toString());
				}
				finally
				{
					rwLock.writeLock().unlock();
				}
			}
		
			byte[] msgBytes = baos.toByteArray();
			
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createSOMessage(msgBytes, objectEncoding);
			((Client)client).getRespFunctions().add(respFunc);		
		}
	}			
	
	/**
	 * Disconnecting is the same as removeClient.
	 */
	public void disconnect(IClient client)
	{
		removeClient(client);
	}
	
	public String getName()
	{
		String thisName = null;
		rwLock.readLock().lock();
		try
		{
			thisName = name;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 6) + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return thisName;
	}
	
	public void setName(String name)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name =  name;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", -17) + ex.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * The arguments are converted to AMF values, serialized at the lowest object encoding among
	 * current clients, and broadcast.
	 */
	public void send(String handler, Object... arguments)
	{
		sendInternal(handler, AMFUtils.convertParams(arguments));
	}
	
	/**
	 * Broadcasts the handler name with no parameters, at encoding 0.
	 */
	public void send(String handler)
	{
		broadcastMessage(handler, null, 0);
	}

	private final void broadcastMessage(String handler, byte[] serializedParams, int objectEncoding)
	{
		broadcastMessage(handler, serializedParams, objectEncoding, null);
	}

	/**
	 * Builds one send event (type 6) and queues the same bytes to every client in the copy taken
	 * here. Clients added after the copy miss this message.
	 */
	private final void broadcastMessage(String handler, byte[] serializedParams, int objectEncoding, AMFDataContextDeserialize callback)
	{
		// The buffer starts with room for the handler and params plus 64 bytes for the header.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(64 + handler.length() + (serializedParams == null ?  0 : serializedParams.length));
		DataOutputStream dos = new DataOutputStream(baos);
		List clientList = new ArrayList();

		WMSReadWriteLock lock = this.clientLock;
		lock.readLock().lock();
		try
		{
			clientList.addAll(clients.values());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(2331, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		try
		{
			if (objectEncoding > 0)
				dos.write(0);
		
			// Write shared object name
			dos.writeUTF(name);
			// Write version
			dos.writeInt(version);
			// Write persist flag
			if (persistent)
				dos.writeInt(0x02);
			else
				dos.writeInt(0x00);
			// Write reserved int
			dos.writeInt(0);

			// Write send
			dos.writeByte(6);
			// The length is 1 type byte, a 2-byte prefix, the handler length and the params.
			// Example: handler "chat" with 10 param bytes gives 17.
			dos.writeInt(3 + handler.length() + (serializedParams == null ? 0 : serializedParams.length));
			// Handler name is written as an AMF string
			dos.writeByte(2);
			dos.writeUTF(handler);
			
			if (serializedParams != null)			
				dos.write(serializedParams);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 975) + e.toString());
		}
				
		if (clientList != null)
		{
			byte[] msgBytes = baos.toByteArray();

			for(Iterator iter = clientList.iterator(); iter.hasNext();)
			{
				SharedObjectClient soClient = (SharedObjectClient)iter.next();
				ResponseFunction respFunc = new ResponseFunction(soClient.getClient());
				respFunc.createSOMessage(msgBytes, objectEncoding);
				soClient.getClient().getRespFunctions().add(respFunc);
			}
		}
	}

	/**
	 * Picks the lowest object encoding among clients, so every client can decode a broadcast, and
	 * returns 0 when there are no clients. Example: encodings 3, 0 and 3 give 0.
	 */
	private final int getMinObjectEncoding()
	{
		int minObjectEncoding = -1;
		// Determine the lowest object encoding for this shared object based off of the clients
		// currently using the shared object
		List clients = getClients();
		for (Iterator iter = clients.iterator(); iter.hasNext();)
		{
			SharedObjectClient tClient = (SharedObjectClient)iter.next();
			int objectEncoding = tClient.getClient().getObjectEncoding();
			if (minObjectEncoding == -1)
				minObjectEncoding = objectEncoding;
			else if (objectEncoding < minObjectEncoding)
				minObjectEncoding = objectEncoding;
		}
		if (minObjectEncoding == -1)
			minObjectEncoding = 0;
		
		return minObjectEncoding;
	}
	
	private final byte[] serializeData(AMFData item, int encoding)
	{
		return serializeData(item, encoding, null);
	}
	
	/**
	 * When the target encoding is above 0 and the value triggers the switch, writes marker byte 17
	 * and serializes in encoding 3. Encoding is reset to 0 afterwards, so a shared context starts
	 * the next value at 0. Returns null on failure, which callers treat as having no value bytes.
	 */
	private final byte[] serializeData(AMFData item, int encoding, AMFDataContextSerialize contextSerialize)
	{
		byte[] serializedBytes = null;
		try
		{
			// A fresh context is made when none is passed, while getClientUpdates shares one
			// context across all slots of a message.
			if (contextSerialize == null)
			{
				contextSerialize = AMFData.createContextSerialize(0);
				contextSerialize.setTargetEncoding(encoding);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			if (contextSerialize.getTargetEncoding() > 0)
			{
				if (AMFData.triggerAMF3Switch(item))
				{ 
					// Switch marker, then serialize as AMF3
					dos.write(17);	
					contextSerialize.setObjectEncoding(3);
				}
			}
			item.serialize(dos, contextSerialize);
			contextSerialize.setObjectEncoding(0);

			serializedBytes = baos.toByteArray();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 5) + ex.toString());
		}
		return serializedBytes;
	}
	
	/**
	 * Wraps the parameters in an AMFDataList, which stays empty when parameters is null.
	 */
	public void sendInternal(String handler, AMFData[] parameters)
	{
		AMFDataList list = new AMFDataList();
		if (parameters != null)
		{
			for (int i = 0; i < parameters.length; i++)
			{
				list.add(parameters[i]);
			}
		}

		int objectEncoding = getMinObjectEncoding();
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		contextSerialize.setTargetEncoding(objectEncoding);
		byte[] serializedBytes = serializeData(list, objectEncoding, contextSerialize);

		broadcastMessage(handler, serializedBytes, objectEncoding);
	}
	
	public void sendInternal(IClient encodingClient, String handler, byte[] serializedParams)
	{
		sendInternal(encodingClient, handler, serializedParams, null);
	}
	
	/**
	 * Forwards bytes already serialized, and the given client's encoding is used in the message
	 * for every recipient.
	 */
	public void sendInternal(IClient encodingClient, String handler, byte[] serializedParams, AMFDataContextDeserialize callback)
	{
		broadcastMessage(handler, serializedParams, encodingClient.getObjectEncoding(), callback);
	}

	/**
	 * The listener list is guarded by its own monitor, separate from rwLock.
	 */
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.add(listener);
		}
	}

	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(listener);
		}		
	}

	/**
	 * Iterates a snapshot, so a listener can add or remove listeners during its callback.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList slotListenersSnapshot = null;
		synchronized(slotListeners)
		{
			slotListenersSnapshot = new ArrayList(slotListeners);
		}

		for(Iterator iter = slotListenersSnapshot.iterator(); iter.hasNext();)
		{
			ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)iter.next();
			listener.onSlotSetValue(this, slot);
		}
	}
	
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList slotListenersSnapshot = null;
		synchronized(slotListeners)
		{
			slotListenersSnapshot = new ArrayList(slotListeners);
		}

		for(Iterator iter = slotListenersSnapshot.iterator(); iter.hasNext();)
		{
			ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)iter.next();
			listener.onSlotDelete(this, slot);
		}
	}

	public String getStorageDir()
	{
		String result = null;
		rwLock.readLock().lock();
		try
		{
			result = storageDir;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 423) + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return result;
	}
	
	/**
	 * Changes where later flush and load calls read and write.
	 */
	public void setStorageDir(String dir)
	{
		rwLock.writeLock().lock();
		try
		{
			storageDir = dir;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 6) + ex.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**	 * Returns the file path of the shared object, creating missing parent folders	 */
	private final String getFilePath()
	{
		// Splits the name on the separator, and every part but the last becomes a nested folder
		// under the storage directory. The full path is rejected when it resolves outside that
		// directory.
		String separator = JSON.lastIndexOf("", 22);
		String nameAtDelim = getName().replace("", "");
		String[] pathElem = nameAtDelim.split(separator);
		String baseDir = storageDir == null ? "" : storageDir;

		String fullPath = storageDir == null ? getName() + "" + Base64.subSequence(-66, "") :
			storageDir + File.separatorChar + getName() + "" + JSON.lastIndexOf("", 3);
		// flush and load catch and log this exception, so nothing is read or written.
		if (!isWithinDir(baseDir, fullPath))
			throw new IllegalArgumentException(fullPath);
		
		if (pathElem.length > 1)
		{
			String testPath = baseDir;
			for (int i = 0; i < pathElem.length - 1; i++)
			{
				testPath += File.separatorChar + pathElem[i];
				File testPathFile = new File(testPath);
				// Each intermediate folder is checked again and skipped when it falls outside
				// baseDir. Failures from mkdir are ignored and show up only when the file is
				// opened.
				if (!isWithinDir(baseDir, testPath))
					continue;
				if (!testPathFile.exists())
				{
					try
					{
						testPathFile.mkdir();
					}
					catch (Exception ex)
					{}
				}
			}	
		}

		return fullPath;
	}

	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. The trailing separator
	 * keeps a sibling such as "/data2" from matching base "/data", and IO errors count as outside.
	 */
	private static boolean isWithinDir(String baseDir, String path)
	{
		try
		{
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException ex)
		{
			return false;
		}
	}
	
	/**	 * Writes the shared object to disk when it is persistent	 */
	public void flush()
	{
		// Only the read lock is needed, since flush reads state without changing it. Each slot
		// writes its own entry between the per-slot lines.
		rwLock.readLock().lock();
		try
		{
			if (persistent)
			{
				PrintWriter pw = new PrintWriter(getFilePath());
				pw.println(Base64.subSequence(71, ""));
				pw.println(Base64.subSequence(4, ""));
				pw.println(JSON.lastIndexOf("", 1045));
				pw.println(Base64.subSequence(11, "") + getName() + Base64.subSequence(66, ""));
				pw.println(JSON.lastIndexOf("", -10) + version + Base64.subSequence(60, ""));
				pw.println(JSON.lastIndexOf("", 14));
		
				Set propKey = slots.keySet();						
				String key = "";
				for (Iterator iter = propKey.iterator(); iter.hasNext();)
				{
					pw.println(Base64.subSequence(28, ""));
					key = (String) iter.next();
					SharedObjectSlot slot = (SharedObjectSlot)slots.get(key);
					slot.flush(pw, Base64.subSequence(141, ""));
					pw.println(Base64.subSequence(-54, ""));
				}		
		
				pw.println(JSON.lastIndexOf("", 4));
				pw.println(Base64.subSequence(111, ""));
				pw.println(Base64.subSequence(-37, ""));
				pw.close();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 5) + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();	
		}
	}
	
	/**	 * Reads the shared object from its file	 */
	public void load()
	{
		// Takes the write lock because slots, name and version are replaced. setName and
		// setVersion take this lock again from the same thread.
		rwLock.writeLock().lock();
		try
		{
			File file = new File(getFilePath());
			if (file.exists())
			{			
				DocumentBuilderFactory builderFact = DocumentBuilderFactory.newInstance();		
				try
				{
					// Turning off external entities stops the parser from reading outside
					// resources named in the file. Parsers that lack these features carry on
					// without them.
					builderFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builderFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (ParserConfigurationException ex)
				{
					// parser does not support these features
				}
				DocumentBuilder builder = builderFact.newDocumentBuilder();
				Document doc = builder.parse(file);
				XPathFactory xpfactory = XMLUtils.newXPathFactory();
				XPath xpath = xpfactory.newXPath();

				if (doc != null)
				{
					Element rootNode = doc.getDocumentElement();
					JSON.lastIndexOf("", 131);
				
					Node headerNode = XMLUtils.getNodeByTagName(rootNode, JSON.lastIndexOf("", 4));
					Node nameNode = XMLUtils.getNodeByTagName(rootNode, JSON.lastIndexOf("", 4));
					Node versionNode = XMLUtils.getNodeByTagName(rootNode, JSON.lastIndexOf("", 2499));

					if (headerNode == null || nameNode == null || versionNode == null)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.lastIndexOf("", 5) + file + JSON.lastIndexOf("", 5));
					}
					else
					{
						XMLUtils.getNodeValue(headerNode);
						String ssoName = XMLUtils.getNodeValue(nameNode);
						String ssoVersion = XMLUtils.getNodeValue(versionNode);
						
						setName(ssoName);
						// A non-numeric version throws here, which ends the load after the name is
						// set but before any slot is read.
						setVersion(Integer.parseInt(ssoVersion));
						XPathExpression expr = xpath.compile(Base64.subSequence(245, ""));
						NodeList slotNodes = (NodeList)expr.evaluate(rootNode, XPathConstants.NODESET);
						
						if (slotNodes != null)
						{
							for (int i = 0; i < slotNodes.getLength(); i++)
							{								
								// Slots go straight into the map, with no version steps or
								// listener calls. A null result is skipped, and a later slot with
								// the same name replaces an earlier one.
								SharedObjectSlot tslot = SharedObjectSlot.load((Element)slotNodes.item(i));
								if (tslot != null)
								{
									slots.put(tslot.getName(), tslot);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.lastIndexOf("", 63) + ex.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Does nothing, so writing to disk happens only through flush.
	 */
	public void close()
	{
	
	}

	/**
	 * Lets a caller hold the write lock across several calls. Each lock must be paired with unlock
	 * on the same thread.
	 */
	public void lock()
	{
		this.rwLock.writeLock().lock();
	}

	public void unlock()
	{
		this.rwLock.writeLock().unlock();
	}
	
	/**
	 * With a parent set, the client map and refCount are guarded by the parent's lock. Clearing
	 * the parent returns them to rwLock.
	 */
	public void setParent(ISharedObjects objects)
	{
		this.parent = objects;
		if(this.parent != null)
			this.clientLock=((SharedObjects)objects).getLock();
		else
			this.clientLock=rwLock;
	}

	public ISharedObjects getParent()
	{
		return this.parent;
	}
	
	/**
	 * Returns {read, write}. Each access string is split into prefixes, and access is granted when
	 * the name starts with any trimmed, nonempty prefix. Example: prefixes "chat/" and "lobby"
	 * grant "chat/room1" but not "game".
	 */
	public static boolean[] getAccess(IClient client, String soName)
	{
		boolean[] values = {false, false};
		
		String soRAccess = client.getSharedObjectReadAccess();
		String soWAccess = client.getSharedObjectWriteAccess();
		
		if (soRAccess.equals(""))
			values[SharedObject.READACCESS] = true;
		else if (soRAccess.equals(""))
			values[SharedObject.READACCESS] = false;
		else
		{
			values[SharedObject.READACCESS] = false;
			String[] soRAccesses = soRAccess.split(Base64.subSequence(961, ""));
			for (int i = 0; i < soRAccesses.length; i++)
			{
				String access = soRAccesses[i].trim();
				if ((access.length() > 0) && (soName.startsWith(access)))
				{
					values[SharedObject.READACCESS] = true;
					break;
				}
			}	
		}
			
		if (soWAccess.equals(""))
			values[SharedObject.WRITEACCESS] = true;
		else if (soWAccess.equals(""))
			values[SharedObject.WRITEACCESS] = false;
		else
		{
			values[SharedObject.WRITEACCESS] = false;
			String[] soWAccesses = soWAccess.split(Base64.subSequence(6, ""));
			for (int i = 0; i < soWAccesses.length; i++)
			{
				String access = soWAccesses[i].trim();
				if ((access.length() > 0) && (soName.startsWith(access)))
				{
					values[SharedObject.WRITEACCESS] = true;
					break;
				}
			}
		}
		return values;
	}
}
