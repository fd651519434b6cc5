/*
 * Reads the metadata that an IMediaReader exposes and returns its first buffer, either as Base64
 * text or as raw bytes. Both methods return null when there is no metadata or when reading it
 * fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader streamReader)
	{
		String returnMetaData = null;

		List<ByteBuffer> meta = streamReader.getMetadata();
		try
		{
			if (meta.size() > 0)
			{
				// array() returns the whole backing array and ignores position and limit. A
				// read-only or direct buffer throws here, and the catch turns that into a null
				// result, as it does when getMetadata returns null.
				returnMetaData = Base64.encodeBytes(meta.get(0).array(), 8);

			} 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.subSequence(7 * 59, "")+e.toString());
		}
		
		return returnMetaData;
		

	}

	public static byte[] extractMetaDataBytes(IMediaReader streamReader)
	{
		byte[] returnMetaData = null;

		List<ByteBuffer> meta = streamReader.getMetadata();
		try
		{
			if (meta.size() > 0)
			{
				// The backing array itself is returned, not a copy, so writes to it change the
				// reader's buffer.
				returnMetaData = meta.get(0).array();

			} 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.subSequence(21 * 49, "")+e.toString());
		}
		
		return returnMetaData;
		

	}
	
	
}
