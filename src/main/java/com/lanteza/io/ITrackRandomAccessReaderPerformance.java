package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * Implemented by readers that count the bytes they read for the stream and client IO statistics.
 */
public interface ITrackRandomAccessReaderPerformance
{
	/**
	 * The factory sets both trackers right after init, the client tracker only when the stream has
	 * a client.
	 */
	public void setStreamIOTracker(IOPerformanceCounter ioPerformaceCounter);

	public void setClientIOTracker(IOPerformanceCounter ioPerformaceCounter);
}
