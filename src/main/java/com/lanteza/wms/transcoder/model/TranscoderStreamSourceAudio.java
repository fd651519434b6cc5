/*
 * Audio part of a source: it points back to its owning source and keeps a stop logging flag
 * guarded by this object's own monitor.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Audio settings of a transcoder stream source
 */
public class TranscoderStreamSourceAudio
{
	private TranscoderStreamSource source = null;
	private boolean logStop = false;

	public TranscoderStreamSourceAudio(TranscoderStreamSource source)
	{
		this.source = source;
	}

	/**
	 * Points the part at its owner again; the source calls it from its own init.
	 */
	public void init(TranscoderStreamSource source)
	{
		this.source = source;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	public String toString()
	{
		return "{TranscoderStreamSourceAudio}";
	}
}
