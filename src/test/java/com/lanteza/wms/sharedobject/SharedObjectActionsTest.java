/*
 * Connects a client whose read access is set to x to the shared object so, and checks that the
 * object does not list the client afterwards.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

/** A client without read access to a shared object is not subscribed to it. */
public class SharedObjectActionsTest
{
	@Test
	public void connectWithoutReadAccessDoesNotAddClient()
	{
		SharedObjects sharedObjects = new SharedObjects(false);
		SharedObject so = new SharedObject("so", false, null);
		sharedObjects.put("so", so);
		Client client = new Client(new VHost("test"), 1);
		client.setAppInstance((IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {IApplicationInstance.class}, (proxy, m, args) -> sharedObjects));
		client.setSharedObjectReadAccess("x");

		SharedObjectActions.connect(client, "so", false);
		assertFalse(so.isClient(client));
	}
}
