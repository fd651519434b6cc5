/*
 * Listener for shared object creation and destruction and for clients connecting or disconnecting;
 * ISharedObjects declares a notify method for each event.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject sharedObject);

	public void onSharedObjectDestroy(ISharedObject sharedObject);

	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client);

	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client);
}
