package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another stream, set by switchName()
 * and worked through by the play loop.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String extraPath = null;
	private int playerTransition = 0;

	// -1 until the play loop has chosen how timecodes continue across the switch
	public int switchMode = -1;
	// sequence number of the last packet of the new stream looked at, -1 when none yet
	public long lastSeq = -1;
	// sequence number of the new stream's key frame to switch on, -1 when not found yet
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	/**
	 * Only name, extraPath and playerTransition are set here. The public fields start in their
	 * not-yet-found states for the play loop to update.
	 */
	public LivePlayerSwitch(String name, String extraPath, int playerTransition)
	{
		this.name = name;
		this.extraPath = extraPath;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
