/*
 * The time scales a playlist request may use; DvrTimeScaleUtils converts the other two to
 * DVR_TIME.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		DVR_TIME,
		PACKET_TIME,
		UTC_TIME
	}
}
