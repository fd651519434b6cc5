/*
 * Parses one splice event from a ByteBuffer positioned at its first byte and leaves the buffer
 * just past the event, with every decoded field public for the caller. The isInsert flag chooses
 * the layout: insert events carry PTS times through SpliceTime and an immediate flag, schedule
 * events carry 32 bit UTC seconds. A cancelled event stops after the cancel byte, so its other
 * fields keep their defaults. toString follows the same branches to print only fields that were
 * read.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * SCTE-35 splice event, as carried by splice_insert() (isInsert: splice times are PTS splice_time() values,
 * with a splice_immediate_flag) or by an event of splice_schedule() (splice times are 32 bit UTC seconds)
 */
public class SpliceEvent
{
	/**
	 * Per-component splice time, used only when programSpliceFlag is clear; only one of spliceTime
	 * and utcSpliceTime is filled, depending on isInsert.
	 */
	public class Component
	{
		public int componentTag = 0;
		public SpliceTime spliceTime = null;
		public long utcSpliceTime = -1;
	}

	public boolean isInsert = false;
	public long spliceEventId = 0;
	public boolean spliceEventCancelIndicator = false;
	public boolean outOfNetworkIndicator = false;
	public boolean programSpliceFlag = false;
	public boolean durationFlag = false;
	public boolean spliceImmediateFlag = false;
	public SpliceTime spliceTime = null;
	public long utcSpliceTime = -1;
	public List<Component> components = new ArrayList<Component>();
	public boolean autoReturn = false;
	public long breakDuration = -1;
	public int uniqueProgramId = 0;
	public int availNum = 0;
	public int availsExpected = 0;

	public SpliceEvent(ByteBuffer data, boolean isInsert)
	{
		this.isInsert = isInsert;

		// Masking with 0xffffffffL keeps the id unsigned, e.g. bytes ff ff ff ff give 4294967295
		// instead of -1.
		spliceEventId = 0xffffffffL & data.getInt();
		spliceEventCancelIndicator = ((0xff & data.get()) & 0x80) != 0;
		if (spliceEventCancelIndicator)
			return;

		int flags = 0xff & data.get();
		outOfNetworkIndicator = (flags & 0x80) != 0;
		programSpliceFlag = (flags & 0x40) != 0;
		durationFlag = (flags & 0x20) != 0;
		if (isInsert)
			spliceImmediateFlag = (flags & 0x10) != 0;

		if (programSpliceFlag)
		{
			if (isInsert)
			{
				if (!spliceImmediateFlag)
					spliceTime = new SpliceTime(data);
			}
			else
				utcSpliceTime = 0xffffffffL & data.getInt();
		}
		else
		{
			int componentCount = 0xff & data.get();
			for(int i = 0; i < componentCount; i++)
			{
				Component component = new Component();
				component.componentTag = 0xff & data.get();
				if (isInsert)
				{
					if (!spliceImmediateFlag)
						component.spliceTime = new SpliceTime(data);
				}
				else
					component.utcSpliceTime = 0xffffffffL & data.getInt();
				components.add(component);
			}
		}

		if (durationFlag)
		{
			int b = 0xff & data.get();
			autoReturn = (b & 0x80) != 0;
			// Only the low bit of this byte is the top bit of the 33 bit duration; four more bytes
			// are shifted in, e.g. 0x01 then 00 00 00 00 gives 4294967296.
			long duration = (b & 0x01);
			for(int i = 0; i < 4; i++)
				duration = (duration << 8) | (0xff & data.get());
			breakDuration = duration;
		}

		// Read for every non-cancelled event, after the optional duration.
		uniqueProgramId = 0xffff & data.getShort();
		availNum = 0xff & data.get();
		availsExpected = 0xff & data.get();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{SpliceEvent: id:" + spliceEventId);
		if (spliceEventCancelIndicator)
			sb.append(", cancel");
		else
		{
			sb.append(", outOfNetwork:" + outOfNetworkIndicator + ", programSplice:" + programSpliceFlag);
			if (isInsert)
				sb.append(", immediate:" + spliceImmediateFlag + (spliceTime != null ? ", " + spliceTime : ""));
			else if (programSpliceFlag)
				sb.append(", utcSpliceTime:" + utcSpliceTime);
			if (!programSpliceFlag)
				sb.append(", components:" + components.size());
			if (durationFlag)
				sb.append(", breakDuration:" + breakDuration + ", autoReturn:" + autoReturn);
			sb.append(", uniqueProgramId:" + uniqueProgramId + ", availNum:" + availNum + ", availsExpected:" + availsExpected);
		}
		sb.append("}");
		return sb.toString();
	}
}
