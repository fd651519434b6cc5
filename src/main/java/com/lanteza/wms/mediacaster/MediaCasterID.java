package com.lanteza.wms.mediacaster;

/**
 * Source of the numeric ids handed to new media casters of a virtual host.
 * Callers synchronize on the instance.
 */
public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int start)
	{
		this.mediaCasterID = start;
	}

	/**
	 * Pre-increment, so the first id handed out is start + 1.
	 */
	public int incMediaCasterID()
	{
		return ++mediaCasterID;
	}
}
