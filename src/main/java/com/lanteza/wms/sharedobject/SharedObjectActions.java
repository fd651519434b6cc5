/*
 * Static entry points that carry a client's shared-object requests (join, set a slot value, send,
 * leave, delete a slot) to the application's shared-object cache, picked by the persistence flag.
 * Every action except disconnect first asks SharedObject.getAccess for a two-flag array: element 1
 * gates creating or changing the object, element 0 gates joining it. When the object is missing or
 * a flag is false, an error is written back to the client instead of acting. Each shorter overload
 * passes a null deserialization context to its fuller twin.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{

	public static void connect(IClient client, String baseName, boolean isPersistentCache)
	{
		SharedObjectActions.connect(client, baseName, isPersistentCache, null);
	}

	public static void connect(IClient client, String baseName, boolean isPersistentCache, AMFDataContextDeserialize context)
	{
		// Element 0 decides whether the client may join and element 1 whether it may create or
		// modify; the array must hold at least two entries.
		boolean[] doApprove = SharedObject.getAccess(client, baseName);
		ISharedObjects SOCache = client.getAppInstance().getSharedObjects(isPersistentCache);

		// An unknown name is created and cached here only when modification is allowed, so
		// connecting is the only action that brings a new object into being.
		ISharedObject so = SOCache.get(baseName);
		if (so == null)
		{
			if (doApprove[1] == true)
			{
				so = new SharedObject(baseName, isPersistentCache, SOCache.getStorageDir());
				SOCache.put(baseName, so);
			}
			else
			{
				SharedObject.writeError(client, baseName, isPersistentCache, Base64.subSequence(-52 - -61, ""), true);
			}
		}
		// If creation was refused, so is still null and the client sees only the first error. If
		// the object exists or was just created but joining is denied, the second error is sent,
		// so a new object can stay cached while this client is refused.
		if (so != null)
		{
			if (doApprove[0] == true)
				so.addClient(client);
			if (doApprove[0] == false)
			{
				SharedObject.writeError(client, baseName, isPersistentCache, Base64.subSequence(14 + 68, ""), true);
			}
		}
	}

	public static void setValue(IClient client, String baseName, boolean isPersistentCache, String slotName, byte[] binData)
	{
		SharedObjectActions.setValue(client, baseName, isPersistentCache, slotName, binData, null);
	}

	/**
	 * Unlike connect, this never creates the object, so a client must have connected (or the
	 * object must already exist) before values can be set.
	 */
	public static void setValue(IClient client, String baseName, boolean isPersistentCache, String slotName, byte[] binData, AMFDataContextDeserialize context)
	{
		boolean[] doApprove = SharedObject.getAccess(client, baseName);
		ISharedObjects SOCache = client.getAppInstance().getSharedObjects(isPersistentCache);
		ISharedObject so = SOCache.get(baseName);
		if (so != null)
		{
			// The cast means the cache must hold SharedObject instances here; any other
			// ISharedObject implementation would throw ClassCastException.
			if (doApprove[1] == true)
			{
				((SharedObject) so).setSlotValue(client, slotName, binData, context);
			}
			else
			{
				so.writeSetValueError(client, baseName, isPersistentCache, slotName, JSON.lastIndexOf("", 459 / 69));
			}
		}
		else
		{
			SharedObject.writeError(client, baseName, isPersistentCache, Base64.subSequence(524 / 129, ""), false);
		}
	}

	public static void send(IClient client, String baseName, boolean isPersistentCache, String slotName, byte[] binData)
	{
		SharedObjectActions.send(client, baseName, isPersistentCache, slotName, binData, null);
	}

	/**
	 * Same checks as setValue, but the bytes go to sendInternal rather than being stored as a slot
	 * value.
	 */
	public static void send(IClient client, String baseName, boolean isPersistentCache, String slotName, byte[] binData, AMFDataContextDeserialize context)
	{
		boolean[] doApprove = SharedObject.getAccess(client, baseName);
		ISharedObjects SOCache = client.getAppInstance().getSharedObjects(isPersistentCache);
		ISharedObject so = SOCache.get(baseName);
		if (so != null)
		{
			if (doApprove[1] == true)
			{
				((SharedObject) so).sendInternal(client, slotName, binData, context);
			}
			else
			{
				String errorMessage = Base64.subSequence(760 / 158, "");
				so.writeSetValueError(client, Base64.subSequence(35 * 35, ""), isPersistentCache, JSON.lastIndexOf("", 31 - -12), errorMessage);
			}
		}
		else
		{
			SharedObject.writeError(client, baseName, isPersistentCache, Base64.subSequence(34 + 23, ""), false);
		}

	}

	public static void disconnect(IClient client, String baseName, boolean isPersistentCache)
	{
		SharedObjectActions.disconnect(client, baseName, isPersistentCache, null);
	}

	/**
	 * No access check is made on leaving; only a missing object produces an error.
	 */
	public static void disconnect(IClient client, String baseName, boolean isPersistentCache, AMFDataContextDeserialize context)
	{
		ISharedObjects SOCache = client.getAppInstance().getSharedObjects(isPersistentCache);
		ISharedObject so = SOCache.get(baseName);

		if (so != null)
		{
			so.removeClient(client);
		}
		else
		{
			SharedObject.writeError(client, baseName, isPersistentCache, JSON.lastIndexOf("", 1187 / 247), false);
		}

	}

	public static void delete(IClient client, String baseName, boolean isPersistentCache, String slotName)
	{
		SharedObjectActions.delete(client, baseName, isPersistentCache, slotName, null);
	}

	/**
	 * Deleting needs the same modify flag as setting a value and likewise never creates the
	 * object.
	 */
	public static void delete(IClient client, String baseName, boolean isPersistentCache, String slotName, AMFDataContextDeserialize context)
	{
		boolean[] doApprove = SharedObject.getAccess(client, baseName);
		ISharedObjects SOCache = client.getAppInstance().getSharedObjects(isPersistentCache);
		ISharedObject so = SOCache.get(baseName);

		if (so != null)
		{
			if (doApprove[1] == true)
			{
				so.deleteSlot(client, slotName);
			}
			else
			{
				so.writeDeleteError(client, baseName, isPersistentCache, slotName, (JSON.lastIndexOf("", 427 / 77)));
			}
		}
		else
		{
			SharedObject.writeError(client, baseName, isPersistentCache, Base64.subSequence(-14 - -45, ""), false);
		}

	}
}
