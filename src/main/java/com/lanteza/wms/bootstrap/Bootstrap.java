package com.lanteza.wms.bootstrap;

import java.io.File;

import com.lanteza.wms.server.Server;

public class Bootstrap
{
	/**
	 * URL the server configuration is served from (system property "com.lanteza.wms.ConfigURL"), null when it is read from files
	 */
	public static String getConfigURL()
	{
		String url = System.getProperty("com.lanteza.wms.ConfigURL");
		// A blank property counts as unset, and a set value is trimmed.
		return (url == null || url.trim().length() == 0) ? null : url.trim();
	}

	/**
	 * name of the native platform folder: "linux-x64", "linux-x86", "win64", "win32" or "macos"
	 */
	public static String getNativeOS()
	{
		String os = System.getProperty("os.name", "").toLowerCase();
		// Any arch containing "64" counts as 64-bit: amd64, x86_64 and also aarch64, which
		// therefore maps to linux-x64.
		boolean is64 = System.getProperty("os.arch", "").indexOf("64") >= 0;
		if (os.startsWith("windows"))
			return is64 ? "win64" : "win32";
		if (os.startsWith("mac"))
			return "macos";
		// Every OS other than Windows or Mac is treated as Linux.
		return is64 ? "linux-x64" : "linux-x86";
	}

	/**
	 * folder of the native libraries: system property "com.lanteza.wms.native.base" or [install dir]/lib-native/[native OS]
	 */
	public static String getNativeLibPath()
	{
		String path = System.getProperty("com.lanteza.wms.native.base");
		if (path == null)
			path = System.getProperty("user.dir") + "/lib-native/" + getNativeOS();
		return path;
	}

	/**
	 * Server folders: 0 = install folder (system property "com.lanteza.wms.AppHome", else the
	 * working folder), 1 = application folder (property "com.lanteza.wms.AppHomePath", else the
	 * install folder), 2 = configuration home (property "com.lanteza.wms.ConfigHome", else the
	 * install folder).
	 */
	public static String getServerHome(int homeType)
	{
		String installHome = System.getProperty("com.lanteza.wms.AppHome");
		if (installHome == null || installHome.trim().length() == 0)
			installHome = System.getProperty("user.dir");
		String home = null;
		// Any other homeType, including 0, yields the install folder.
		switch (homeType)
		{
			case 1:
				home = System.getProperty("com.lanteza.wms.AppHomePath");
				break;
			case 2:
				home = System.getProperty("com.lanteza.wms.ConfigHome");
				break;
			default:
				break;
		}
		if (home == null || home.trim().length() == 0)
			home = installHome;
		return home.trim();
	}

	/**
	 * true when the configuration is served from getConfigURL() instead of files
	 */
	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	/**
	 * Where the vhost list is read from: [config home]/conf/VHosts.xml when it exists, else the
	 * configuration URL, else null.
	 */
	public static String getVHostsXMLURL()
	{
		File file = new File(getServerHome(2) + File.separator + "conf" + File.separator + "VHosts.xml");
		// A local file takes precedence over the configuration URL.
		if (file.exists())
			return file.toURI().toString();
		String configURL = getConfigURL();
		if (configURL != null)
			return configURL + (configURL.indexOf('?') >= 0 ? "&" : "?") + "file=VHosts.xml";
		return null;
	}

	/**
	 * [config home]/conf/Server.xml
	 */
	public static String getServerXMLPath()
	{
		// Always a file path, even when isServerURLConfig is true.
		return getServerHome(2) + File.separator + "conf" + File.separator + "Server.xml";
	}

	/**
	 * Starts the server: loads conf/Server.xml and conf/VHosts.xml, starts the vhosts and
	 * their listening ports; returns when the server was stopped. Ctrl-C or SIGTERM stops the
	 * server before the process ends.
	 */
	public static void main(String[] args)
	{
		Server server = Server.getInstance();
		// The hook is registered before startup, so a stop signal during startup still runs
		// stopServer.
		Runtime.getRuntime().addShutdownHook(new Thread(server::stopServer));
		server.startServer();
		server.waitForShutdown();
	}
}
