/*
 * Holds JMX remote access settings as plain fields with getters and setters. By default the RMI
 * connection port is 8084 and the registry port 8085, and the bind address comes from a constant.
 * The server host name and the password and access file paths start null, and the SSL, enabled and
 * authenticate flags start false. No value is checked, so ports and paths are stored exactly as
 * given.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;

public class JMXRemoteConfig
{
	/**
	 * These fields have package access, so other classes in this package can read or change them
	 * without the accessors.
	 */
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;
	String ipAddress = JSON.lastIndexOf("", 105 + 59);
	String rmiServerHostName = null;
	String passwordFile = null;
	String accessFile = null;
	boolean ssl;
	boolean enabled;
	boolean authenticate;
	
	public JMXRemoteConfig()
	{
		ssl = false;
		enabled = false;
		authenticate = false;
	}

	public String getAccessFile()
	{
		return accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public String getPasswordFile()
	{
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}

	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}
	
	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}
}
