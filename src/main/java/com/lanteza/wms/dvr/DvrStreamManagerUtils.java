/*
 * getDvrStore strips the version to find the manager, then asks that manager for the store under
 * the full versioned name. A manager is the application's live stream packetizer of the given
 * name, kept only when it is also a dvr stream manager. Only the text after the last separator is
 * taken as a version.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Finds dvr stream managers and stores, and splits versioned stream names (base name, separator, version number).
 */
public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;

	/**
	 * Splitting happens at the last dot, so "a.b.3" has base "a.b" and version 3.
	 */
	public static final String VERSION_SEPARATOR = ".";

	/**
	 * Returns null when any argument is null, when the packetizer is not a dvr manager, or when
	 * the lookup throws; the exception is logged, not passed on.
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String dvrManagerName, String streamName, boolean create)
	{
		if (appInstance == null || dvrManagerName == null || streamName == null)
			return null;

		IDvrStreamManager dvrStreamManager = null;
		try
		{
			MediaStreamMap streams = appInstance.getStreams();
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, dvrManagerName, create);
			if (packetizer instanceof IDvrStreamManager)
				dvrStreamManager = (IDvrStreamManager)packetizer;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrStreamManagerUtils.getStreamManager: " + e.toString());
		}
		return dvrStreamManager;
	}

	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String dvrManagerName, String versionedStreamName)
	{
		if (versionedStreamName == null)
			return null;

		IDvrStreamManager dvrStreamManager = getStreamManager(appInstance, dvrManagerName, parseVersionedStreamForBase(versionedStreamName), false);
		if (dvrStreamManager == null)
			return null;

		return dvrStreamManager.getStreamStore(versionedStreamName);
	}

	/**
	 * Returns the version of a versioned stream name, or -1 when it has none.
	 */
	public static int parseVersionedStreamForVersion(String versionedStreamName)
	{
		if (versionedStreamName == null)
			return -1;

		int pos = versionedStreamName.lastIndexOf(VERSION_SEPARATOR);
		if (pos < 0)
			return -1;

		try
		{
			// The suffix must parse as an int: "live.7" gives 7, while "live.hd" and "live." give
			// -1; "live.-2" parses to -2, which callers test as below zero.
			return Integer.parseInt(versionedStreamName.substring(pos + VERSION_SEPARATOR.length()));
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * Returns the base stream name of a versioned stream name (the name itself when it has no version).
	 */
	public static String parseVersionedStreamForBase(String versionedStreamName)
	{
		if (versionedStreamName == null)
			return null;

		// A name whose suffix is not a version stays whole, so "live.hd" is its own base.
		if (parseVersionedStreamForVersion(versionedStreamName) < 0)
			return versionedStreamName;

		return versionedStreamName.substring(0, versionedStreamName.lastIndexOf(VERSION_SEPARATOR));
	}
}
