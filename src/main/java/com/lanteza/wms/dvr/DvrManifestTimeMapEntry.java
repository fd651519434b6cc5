/*
 * Holds one manifest entry that ties a chunk index to a TimeMapRecord. It can render that entry as
 * a manifest text line or write it as a versioned binary record. The mapping and chunk index are
 * set once in the constructor and only read afterwards.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private final static java.lang.Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;

	private int chunkIndex = 0;
	private TimeMapRecord timeMapping = null;

	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStart, long packetTime, long utcTime, TimeMapRecord timeMapping)
	{
		super(998, index, dvrStart, dvrStart, packetTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapping = timeMapping;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMapping;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public String getManifestRepresentation()
	{
		String tmLine = String.format(JSON.lastIndexOf("", 6), Base64.subSequence(385, ""), chunkIndex, JSON.lastIndexOf("", 139), timeMapping.dvrTime);
		String nameStr = "";
		if (!StringUtils.isEmpty(timeMapping.name))
		{
			nameStr = String.format(Base64.subSequence(60, ""), JSON.lastIndexOf("", 767), timeMapping.name);
		}

		return getCommonInitialTextRepString() + tmLine + nameStr + JSON.lastIndexOf("", 4);
	}

	/**
	 * Writes version byte 2, then type, index, dvrStart, chunkIndex, packetTime and utcTime, then
	 * the length-prefixed mapping. Readers must keep that order, with chunkIndex between dvrStart
	 * and packetTime. Stream errors are logged and not thrown, so a record may be left half
	 * written.
	 */
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(2); // version
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeInt(chunkIndex);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			if (timeMapping == null)
				dos.writeInt(0); // no timemapping
			else
			{
				// The buffer is sized exactly from getSerializeSize, so the length prefix tells a
				// reader how many bytes to take. A length of 0 marks a missing mapping.
				int size = timeMapping.getSerializeSize();
				byte[] tmbuff = new byte[size];
				timeMapping.serialize(tmbuff, 0);
				dos.writeInt(size);
				dos.write(tmbuff);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(87, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String toString()
	{
		return String.format(JSON.lastIndexOf("", 399), Base64.subSequence(124, ""), type, index, dvrStart, chunkIndex, timeMapping);
	}
}
