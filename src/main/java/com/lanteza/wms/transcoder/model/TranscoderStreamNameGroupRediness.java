package com.lanteza.wms.transcoder.model;

/**
 * Collects whether the members of a name group are ready to be published (their codecs are known)
 */
public class TranscoderStreamNameGroupRediness
{
	private int memberCount = 0;
	private int readyCount = 0;

	public TranscoderStreamNameGroupRediness()
	{
	}

	public void addMember(boolean isReady)
	{
		memberCount++;
		if (isReady)
			readyCount++;
	}

	public int getMemberCount()
	{
		return memberCount;
	}

	public boolean isReady()
	{
		// An empty group is never ready. Example: 3 members with 2 ready gives false.
		return memberCount > 0 && readyCount == memberCount;
	}
}
