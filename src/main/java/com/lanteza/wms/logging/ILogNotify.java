/*
 * Callback that receives a log event's level, message, stream and categorizing fields.
 */
package com.lanteza.wms.logging;

import org.apache.log4j.Level;

import com.lanteza.wms.stream.IMediaStream;

public interface ILogNotify
{
	public void onLog(Level level, String message, IMediaStream stream, String category, String type, int status, String diag);
}
