package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample description of a data track: one entry (with no further fields) per data type.
 */
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	/**
	 * Insertion order is kept, and addDataType drops duplicates.
	 */
	private List<String> dataTypes = new ArrayList<String>();

	public QTWriterTrackCodecConfigData()
	{
		super();
	}

	public void addDataType(String dataType)
	{
		if (!dataTypes.contains(dataType))
			dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	/**
	 * One entry per data type, so no types means no entries.
	 */
	public int getItemCount()
	{
		return dataTypes.size();
	}

	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof QTWriterTrackCodecConfigData)
		{
			QTWriterTrackCodecConfigData container = (QTWriterTrackCodecConfigData) obj;
			// List equality is order-sensitive: the same types added in another order are not
			// equal.
			if (this.dataTypes.equals(container.dataTypes))
				result = super.equals(obj);
		}
		return result;
	}

	/**
	 * A data entry holds only the entry header.
	 */
	public int parse(byte[] buf)
	{
		if (buf == null || buf.length < ENTRYHEADER_SIZE)
			return 0;
		return ENTRYHEADER_SIZE;
	}
}
