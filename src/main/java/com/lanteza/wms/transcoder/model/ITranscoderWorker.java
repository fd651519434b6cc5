package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker {

	/** 
	 * Check if the worker thread is running
	 * @return true if the threads is running, false if not running
	 */
	public boolean isRunning();
	
	/** 
	 * Return the total number of frames encoded
	 */
	public long getFrameCount();
	
	public void setFrameCount(long frameCount);
	
	/**
	 * Returns true if there is an encoder in use by this worker 
	 */
	public boolean isEncoderInUse();
	
	/**
	 * Returns a text string with information about this worker 
	 */
	public String getContextStr();

	/**
	 * Stops the worker; returns true if its thread is still running and must be waited for
	 */
	public boolean deactivate();
}
