package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared server identity: the product name shown in version strings and the
 * licence information map (filled by the licence loader; empty means unlicensed).
 */
public class MediaStreamBase
{
	public static String p = "Lanteza Streaming Engine";
	/**
	 * Copied once at class load, so assigning p later does not change serverName.
	 */
	public static String serverName = p;
	/**
	 * A plain HashMap with no locking; the licence code reads values from it and casts them to
	 * BigInteger, so entries must be written before streams start taking licences.
	 */
	public static Map<String, Object> sinfo = new HashMap<String, Object>();
}
