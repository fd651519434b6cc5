package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	private static void writeChunk(IDvrStreamStore store, IApplicationInstance appInstance, String location, DvrChunk chunk)
	{
		try
		{
			String context = appInstance.getContextStr();
			String defaultClassName = JSON.lastIndexOf("", 49 - -20);
			String chunkClassName = store.getProperties().getPropertyStr(JSON.lastIndexOf("", 105 + 54), defaultClassName);
			
			IDvrChunkWriter dvrWriter = DvrChunkWriterFactory.createInstance(appInstance, null, chunkClassName, store.getFileSystem(), location);
			if (dvrWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(JSON.lastIndexOf("", -36 - 60), JSON.lastIndexOf("", 11 + 58), context, chunkClassName));
				return;
			}

			dvrWriter.open();

			byte[] chunk_bytes = chunk.getBytes();
			dvrWriter.write(chunk_bytes, 0, chunk_bytes.length);

			try
			{
				dvrWriter.close();
			}
			catch(Exception e_s)
			{
			}

			dvrWriter = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.subSequence(51 * 53, ""), JSON.lastIndexOf("", -13 - -54), location), e);
			e.printStackTrace();
		}
	}
	

	/**
	 * Persists a chunk with the chunk writer configured in the store's properties
	 *
	 * @param store an IDvrStreamStore
	 * @param appInstance containing IApplicationInstance
	 * @param location Chunk file name and/or path in the storage system
	 * @param chunk The #DvrChunk to persist
	 * @return the given chunk
	 */
	public static DvrChunk persistChunk(IDvrStreamStore store, IApplicationInstance appInstance, String location, DvrChunk chunk)
	{
		try
		{
			writeChunk(store, appInstance, location, chunk);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.subSequence(733 / 229, ""), Base64.subSequence(545 / 110, ""), location), e);
			e.printStackTrace();
		}
		
		return chunk;
	}
}
