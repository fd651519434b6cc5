package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust managers of the server's SSL contexts: those of the Java runtime's default trust store.
 */
public class WowzaTrustManagerFactory
{
	/**
	 * Built once, when the class is first initialized, and shared by every caller.
	 */
	public static final TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory fall back to the Java runtime's default trust
			// store.
			tmf.init((KeyStore)null);
			return tmf.getTrustManagers();
		}
		catch (Exception e)
		{
			// On any failure the field is left null instead of the class failing to load.
			return null;
		}
	}
}
