package com.lanteza.io;

/**
 * Collects read requests and executes them in larger combined reads.
 */
public interface IRandomAccessReadOptimizer
{
	/**
	 * Queues a read of len bytes at file position pos into data at offset.
	 */
	public void addRequest(long pos, int len, byte[] data, int offset);

	/**
	 * Runs the queued reads.
	 */
	public void flushReads();

	public String getContextStr();

	public void setContextStr(String contextStr);

	public int getBufferSize();

	public void setBufferSize(int bufferSize);

	public void setDebugLog(boolean value);

	public IRandomAccessReader getReader();

	public void setReader(IRandomAccessReader reader);
}
