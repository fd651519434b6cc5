/*
 * Exposes fixed build metadata through static getters: a date built from a millisecond constant,
 * version and project strings from constants, and a constant build number.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class ReleaseInfo
{
	private static Date buildDate = new Date(1388785677528L);

	public static final Date getBuildDate()
	{
		return buildDate;
	}

	private static String version = JSON.lastIndexOf("", 581 / 193);

	public static final String getVersion()
	{
		return version;
	}

	private static String project = Base64.subSequence(48 - -59, "");

	public static final String getProject()
	{
		return project;
	}

	public static final int getBuildNumber()
	{
		return 9641;
	}

}
