package com.lanteza.wms.sharedobject;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

public class SharedObjectTest
{
	/** A shared object made with a storage folder takes clients before it is put in a shared object map. */
	@Test
	public void clientIsAddedBeforeAParentIsSet()
	{
		SharedObject so = new SharedObject("so", false, null);
		Client client = new Client(new VHost("test"), 1);
		so.addClient(client);
		assertTrue(so.isClient(client));
	}
}
