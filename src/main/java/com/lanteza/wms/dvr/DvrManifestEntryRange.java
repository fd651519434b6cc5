/*
 * Pairs an entry type with an IndexRange and stores them as a fixed 13-byte record: a version
 * byte, then the type, start index and end index as 4-byte ints. Queries such as isInRange and
 * isEmpty are passed through to the IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> loggerClass = DvrManifestEntryRange.class;

	/**
	 * -1 until a constructor or deserialize sets a type.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange()
	{
	}

	DvrManifestEntryRange(int type)
	{
		// Both indexes are -1 for a range that has not yet been filled.
		this(type, -1, -1);
	}

	public DvrManifestEntryRange(int type, int startTimeIndex, int endTimeIndex)
	{
		this.type = type;
		// Keeps the end no lower than the start; for example, (type, 5, 3) stores the range 5..5.
		if (endTimeIndex < startTimeIndex)
			endTimeIndex = startTimeIndex;
		this.range = new IndexRange(startTimeIndex, endTimeIndex);
	}

	public int getType()
	{
		return type;
	}

	public IndexRange getRange()
	{
		return range;
	}

	/**
	 * Replaces the range object as given, without the start/end check that the constructor
	 * applies.
	 */
	public void setRange(IndexRange range)
	{
		this.range = range;
	}

	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	public int getEndIndex()
	{
		return range.getEndIndex();
	}

	public boolean isInRange(int value)
	{
		return range.isInRange(value);
	}

	private final void serializeTo(DataOutputStream outs)
	{
		try
		{
			byte version = 1;
			outs.writeByte(version);
			outs.writeInt(this.type);
			outs.writeInt(range.getStartIndex());
			outs.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 20 - -43) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	public void deserialize(byte[] serializedBytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(serializedBytes);
		deserializeFrom(buffer);
	}

	private final void deserializeFrom(ByteBuffer bis)
	{
		try
		{
			byte version = bis.get();
			this.type = bis.getInt();
			int startIndex = bis.getInt();
			int endIndex = bis.getInt();
			// Takes the values as read, without the constructor's end-not-below-start adjustment.
			// If reading fails after the type, the type is updated but the range keeps its old
			// value.
			this.range = new IndexRange(startIndex, endIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(15 * 5, "") + bis.capacity() + "" + bis.position() + Base64.subSequence(-36 - 48, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	public String toString()
	{
		return String.format(Base64.subSequence(55 + 9, ""), Base64.subSequence(319 / 82, ""), type, range.getStartIndex(), range.getEndIndex());
	}
}
