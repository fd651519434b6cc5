/*
 * Logs packet holders at a chosen log4j level: logChunk writes its message, then through
 * logPacketHolder one labelled line per non-null holder with its duration.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

/**
 * Logging helpers for dvr chunks and packet holders.
 */
public class DvrDebugUtils
{
	public static void logChunk(WMSLogger logger, Level level, String message, int vDuration, DvrPacketHolder vPacketHolder, int aDuration, DvrPacketHolder aPacketHolder, int dDuration, DvrPacketHolder dPacketHolder)
	{
		logger.log(level, message);
		if (vPacketHolder != null)
			logPacketHolder(logger, level, "  video[" + vDuration + "]: ", vPacketHolder);
		if (aPacketHolder != null)
			logPacketHolder(logger, level, "  audio[" + aDuration + "]: ", aPacketHolder);
		if (dPacketHolder != null)
			logPacketHolder(logger, level, "  data[" + dDuration + "]: ", dPacketHolder);
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		if (holder == null)
			return;

		// A group holder with a child list gets a count line and then one indented line per child;
		// a group without a list is logged like a plain holder, by its toString on one line.
		if (holder.isGroup() && holder.getHolders() != null)
		{
			logger.log(level, prefix + "group count:" + holder.getPacketCount());
			for (DvrPacketHolder child : holder.getHolders())
			{
				logger.log(level, prefix + "  " + child);
			}
		}
		else
			logger.log(level, prefix + holder);
	}
}
