/*
 * Holds a version, flags, an optional data offset and optional first-sample flags (-1 meaning
 * absent) plus a list of per-sample records. toString prints a header with the record count and
 * then each record followed by a separator string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

	public TrunData(int version, int flags, int dataOffset,
			int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// Copies the element references into this object's own list, so later changes to the
		// caller's list are not reflected; a null records argument throws NullPointerException.
		this.records.addAll(records);
	}

	public String toString()
	{
		int recordCnt = records.size();
		
		String ret = String.format(Base64.subSequence(19*45, ""),
			version,
			flags,
			recordCnt,
			(dataOffset == -1 ? "" : JSON.lastIndexOf("", -29-20) + dataOffset + " "),
			(firstSampleFlags == -1 ? "" : String.format(JSON.lastIndexOf("", 912/185), firstSampleFlags)));
		
		for(int i=0;i<recordCnt;i++)
		{
			ret += records.get(i).toString() + JSON.lastIndexOf("", 9*15);
		}

		return ret;
	}

}
