/*
 * Public accumulator for MP4 media packets waiting to form a fragment, with their total size,
 * start time (-1 until set) and duration.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerPendingFragment
{
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public int size = 0;
	public long startTime = -1;
	public long duration = 0;
}
