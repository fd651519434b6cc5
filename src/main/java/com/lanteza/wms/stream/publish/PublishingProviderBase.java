package com.lanteza.wms.stream.publish;

/**
 * Shared state of the publishing providers (the sources a server side Stream plays
 * its playlist items from). The live source settings are ignored by other providers.
 */
public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = true;

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	/**
	 * Defaults for providers without a live source: these setters discard their values, and the
	 * getters return false or zero.
	 */
	public boolean isStartOnPreviousKeyFrame()
	{
		return false;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
	}

	public long getStartOnPreviousBufferTime()
	{
		return 0;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
	}

	public boolean isStopIfStreamMissing()
	{
		return false;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
	}
}
