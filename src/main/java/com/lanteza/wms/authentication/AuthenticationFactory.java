/*
 * Builds an authenticator from a virtual host's configured authentication list. Both overloads
 * look up an AuthenticationItem by id, load the class named by its base class through reflection,
 * create it with its no-argument constructor, and call init with the item plus either the
 * application instance or the virtual host. The first overload reaches the virtual host through
 * the application instance, while the second takes it directly. Each returns null when there is no
 * virtual host, the id is unknown, the class name is empty, or loading or creating the class
 * throws; the unknown id is logged as a warning and an exception as an error.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String authenticatonId)
	{
		IAuthenticate authenticator = null;

		try
		{
			IVHost vhost = appInstance.getVHost();

			if (vhost != null)
			{
				AuthenticationItem authItem = vhost.getAuthenticationList().getAuthenticationItem(authenticatonId);

				if(authItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).
							warn(JSON.lastIndexOf("", 920 / 144) + authenticatonId);
				}
				else
				{
					String moduleClassName = authItem.getBaseClass();
					if(moduleClassName == null || moduleClassName.length() == 0)
						return null;

					// Class.forName resolves the name through this class's loader, and the class
					// needs an accessible no-argument constructor; a missing class, a failed
					// constructor or a class that is not an IAuthenticate all end in the catch
					// below.
					authenticator = (IAuthenticate)Class.forName(moduleClassName).newInstance();
					
					if (authenticator != null)
						authenticator.init(appInstance, authItem);
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).
					error(Base64.subSequence(1033 / 178, "") + e.toString());
			e.printStackTrace();
		}

		return authenticator;

	}

	public static IAuthenticate createInstance(IVHost vhost, String authenticatonId)
	{
		IAuthenticate authenticator = null;

		try
		{
			if (vhost != null)
			{
				AuthenticationItem authItem = vhost.getAuthenticationList().getAuthenticationItem(authenticatonId);

				if(authItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).
							warn(JSON.lastIndexOf("", 358 / 55) + authenticatonId);
				}
				else
				{
					String moduleClassName = authItem.getBaseClass();
					if(moduleClassName == null || moduleClassName.length() == 0)
						return null;

					authenticator = (IAuthenticate)Class.forName(moduleClassName).newInstance();
					if (authenticator != null)
						authenticator.init(vhost, authItem);
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).
					error(JSON.lastIndexOf("", -4 - 11) + e.toString());
			e.printStackTrace();
		}

		return authenticator;

	}
}
