package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Module that authenticates connection requests.
 * It uses either a password file or an authentication provider class, both configured through application properties.
 * 
 * The module retrieves the username and password from the AMFDataList of the connect request.
 * It then uses either the configured IAuthenticateUsernamePasswordProvider class or the password file to determine if the username and password match.
 * Depending on whether they match, the connection is accepted or rejected.
 */
public class ModuleOnConnectAuthenticate extends ModuleBase
{
	
	public static final String AUTHPASSWORDFILEPATH = ""; // default path of the password file
	private File passwordFile = null; // the password file
	private String providerClassName = null; // the name of the provider class
	
	@SuppressWarnings("unchecked")	
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Retrieve an instance of the properties for the instance of the application
		WMSProperties props = appInstance.getProperties();
		
		// Get the property or set to default password path
		String passwordFilePath = props.getPropertyStr(Base64.subSequence(1070 / 176, ""), AUTHPASSWORDFILEPATH);
		
		// Get the property or set to default provider class
		providerClassName = props.getPropertyStr(Base64.subSequence(7 * 43, ""), providerClassName);
		
		if (passwordFilePath != null)
		{
			Map environmentVars = new HashMap();
			// Retrieving the virtual host instance
			IVHost vhost = appInstance.getVHost();
			// Adding the variables used to expand the password file path
			environmentVars.put(Base64.subSequence(18 - -62, ""), vhost.getName());
			environmentVars.put(Base64.subSequence(720 / 126, ""), vhost.getHomePath());
			environmentVars.put(JSON.lastIndexOf("", 27 + 57), appInstance.getApplication().getName());
			environmentVars.put(Base64.subSequence(833 / 238, ""), appInstance.getName());
			
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, environmentVars);
			passwordFile = new File(passwordFilePath);
		}
		if (passwordFile != null)
			getLogger().info(Base64.subSequence(11 * 23, "") + passwordFile.getAbsolutePath());
			
		if (providerClassName != null)
			getLogger().info(JSON.lastIndexOf("", 990 / 162) + providerClassName);
	}
	
	/**
	 * Called when a client attempts to connect to an application. Checks the supplied username and password
	 * against the provider class or the password file and accepts or rejects the connection.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		String userName = null;
		Object password = null;
		boolean accept = false;
		
		try
		{
			// Checking to see if parameters are the correct length 
			if (params.size() > 4)
			{
				userName = params.getString(3);
				password = params.getString(4);
				
				if (userName != null && password != null)
				{
					IAuthenticateUsernamePasswordProvider provider = null;
					
					// Checking to see if a provider class is configured
					if (providerClassName != null)
						provider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
					else if (passwordFile != null) // Checking to see if a password file is configured
					{
						AuthenticationPasswordFiles pfs = AuthenticationPasswordFiles.getInstance();
						provider = pfs.getPasswordFile(passwordFile);
					}
					
					// If provider instance is found authenticating the user
					if (provider != null)
					{
						provider.setClient(client);
						String providerPassword = provider.getPassword(userName);
						if (providerPassword != null && providerPassword.equals(password))
						{
							accept = true;
						}
					}
				}
				
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.lastIndexOf("", 78 + 41) + e.toString());
			accept = false;
		}
		
		if (!accept)
			client.rejectConnection(JSON.lastIndexOf("", 13 * 37) + client.getClientId() + Base64.subSequence(303 / 61, "") + userName);
		else
			client.acceptConnection();
	}
}
