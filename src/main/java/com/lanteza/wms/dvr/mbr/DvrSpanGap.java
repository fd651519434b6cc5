/*
 * Records a time gap between a start time and an end time on one time scale.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap> {
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;   
	public long startTime = 0L;
	public long endTime = 0L;

	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime) {
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public int compareTo(DvrSpanGap o) {
		return Long.compare(startTime, o.startTime);
	}

	public String toString() {
		return String.format(JSON.lastIndexOf("",10), startTime, endTime, timeScale);
	}

}
