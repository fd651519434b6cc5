/*
 * Log4j logger factory that creates WMSLogger instances, plus static helpers that look up loggers
 * by class and manage MDC values. initializeLogging configures log4j from a properties URL when
 * one is given. It then stores the context's string form under WMSLoggerIDs.FD_x_ctx. Values set
 * through the global helpers are seen only by the thread that set them.
 */
package com.lanteza.wms.logging;

import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Hands out the server's WMSLogger instances over log4j, and keeps the per-thread log values
 * (log4j's MDC) that the logging layouts read.
 */
public class WMSLoggerFactory implements LoggerFactory
{
	/**
	 * A single instance, created eagerly and shared by all callers of getInstance.
	 */
	private static final WMSLoggerFactory instance = new WMSLoggerFactory();

	public static WMSLoggerFactory getInstance()
	{
		return instance;
	}

	public Logger makeNewLoggerInstance(String name)
	{
		return new WMSLogger(name);
	}

	public WMSLogger forceNewLoggerInstance(String name, Logger delegate)
	{
		return new WMSLogger(name, delegate);
	}

	public static WMSLogger getLogger(Class<?> logClass)
	{
		// A null class falls back to the root logger's name.
		return WMSLogger.getLogger(logClass == null ? Logger.getRootLogger().getName() : logClass.getName());
	}

	/**
	 * The logger of a vhost, application or application instance: named after the context's class.
	 */
	public static WMSLogger getLoggerObj(Object context)
	{
		// A null context goes through getLogger(null) and so resolves to the root logger's name.
		return getLogger(context == null ? null : context.getClass());
	}

	public static void initContextLogging(Object context)
	{
		// A null context leaves any existing context value in place.
		if (context != null)
			putGlobalLogValue(WMSLoggerIDs.FD_x_ctx, context.toString());
	}

	public static void initializeLogging(URL configURL, Object context)
	{
		// A null URL skips configuration, but the context value is still stored.
		if (configURL != null)
			PropertyConfigurator.configure(configURL);
		initContextLogging(context);
	}

	/**
	 * A malformed URL is logged and treated as null. log4j keeps its current configuration and the
	 * context value is still stored.
	 */
	public static void initializeLogging(String configURL, Object context)
	{
		URL url = null;
		try
		{
			if (configURL != null)
				url = new URL(configURL);
		}
		catch (Exception e)
		{
			getLogger(WMSLoggerFactory.class).error("WMSLoggerFactory.initializeLogging[" + configURL + "]: " + e.toString());
		}
		initializeLogging(url, context);
	}

	/**
	 * Clears every MDC value of the calling thread, including the context value.
	 */
	public static void resetMDC()
	{
		MDC.clear();
	}

	public static void putGlobalLogValue(String key, Object value)
	{
		MDC.put(key, value);
	}

	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}

	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}

	public static boolean isGlobalLogValueSet(String key)
	{
		// True only when the calling thread holds a non-null value for the key.
		return MDC.get(key) != null;
	}
}
