/*
 * Declares one named shared object with property slots, the clients connected to it, handler
 * messages sent to those clients, persistence to a storage directory, and listeners for slot
 * changes. An object is linked to the ISharedObjects collection that holds it through setParent
 * and getParent. Locking is declared twice, as acquire and release and as lock and unlock.
 */
package com.lanteza.wms.sharedobject;

import java.util.Date;
import java.util.List;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public interface ISharedObject
{
	public int size();

	public void clear();

	/**
	 * Each entry pairs a connected client with the object version it was last sent, which
	 * SharedObjectClient starts at -1.
	 */
	public List<SharedObjectClient> getClients();

	public void addClient(IClient client);

	public void removeClient(IClient client);

	public void acquire();

	public void release();

	public boolean isPersistent();

	public int getVersion();

	public void setVersion(int version);

	public void deleteSlot(String slotName);

	/**
	 * This overload takes the client whose request deletes the slot; deleteSlot(String) takes no
	 * client.
	 */
	public void deleteSlot(IClient client, String slotName);

	public AMFData getProperty(String name);

	public void setProperty(String propertyName, boolean value);

	public void setProperty(String propertyName, Date value);

	public void setProperty(String propertyName, double value);

	public void setProperty(String propertyName, long value);

	public void setProperty(String propertyName, int value);

	public void setProperty(String propertyName, String value);

	public void setProperty(String propertyName, AMFData value);

	/**
	 * The byte[] overloads take a serialized value, and some also take the
	 * AMFDataContextDeserialize argument that ISharedObjectSlot.setData accepts with raw bytes.
	 */
	public void setSlotValue(IClient client, String slotName, AMFData value);

	public void setSlotValue(IClient client, String slotName, byte[] value);

	public void setSlotValue(IClient client, String slotName, byte[] value, AMFDataContextDeserialize callback);

	public void setSlotValue(IClient client, String slotName, byte[] value, AMFData item);

	public void setSlotValue(IClient client, String slotName, byte[] value, AMFData item, AMFDataContextDeserialize callback);

	/**
	 * Both error writers take the same arguments, the shared object name and an isDelete flag
	 * among them, so set and delete failures share one call shape.
	 */
	public void writeSetValueError(IClient client, String soName, boolean isDelete, String slotName, String errorCode);

	public void writeDeleteError(IClient client, String soName, boolean isDelete, String slotName, String errorCode);

	public void getClientUpdates(IClient client);

	public void disconnect(IClient client);

	public String getName();

	public void setName(String name);

	/**
	 * This is the varargs form; send(String) covers a handler with no arguments.
	 */
	public void send(String handler, Object... arguments);

	public void send(String handler);

	/**
	 * sendInternal takes either AMFData parameters or already serialized parameter bytes together
	 * with the client given as encodingClient.
	 */
	public void sendInternal(String handler, AMFData[] parameters);

	public void sendInternal(IClient encodingClient, String handler, byte[] serializedParams);

	public void sendInternal(IClient encodingClient, String handler, byte[] serializedParams, AMFDataContextDeserialize callback);

	public String getStorageDir();

	public void flush();

	public void load();

	public void close();

	public void lock();

	public void unlock();

	public void setParent(ISharedObjects objects);

	public ISharedObjects getParent();

	public void addSlotListener(ISharedObjectSlotNotify listener);

	public void removeSlotListener(ISharedObjectSlotNotify listener);
}
