/*
 * Reads a DVR chunk resource through a pluggable IDvrChunkReader and rebuilds a DvrChunk from its
 * bytes. The store-based retrieveChunk resolves the reader class from the store's properties,
 * builds it through DvrChunkReaderFactory, and then readChunkFile opens it and pulls the whole
 * resource into one array. Both retrieveChunk overloads then parse the bytes into an atom tree,
 * look up one top-level atom, and inside it find the header and codec-info UUID atoms by GUID,
 * copying their data onto the chunk. Read failures are logged and give null, while a missing
 * top-level atom gives a chunk holding only its bytes.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> loggerClass = DvrChunkReaderUtils.class;
	
	/**
	 * Creates the chunk reader configured in the store's properties
	 * and reads the bytes of the given chunk resource.
	 *
	 * @param store an IDvrStreamStore.
	 * @param appInstance containing IApplicationInstance
	 * @param location The resource to retrieve
	 *
	 */
	private static byte[] readChunkBytes(IDvrStreamStore store, IApplicationInstance appInstance, String location)
	{
		byte[] result_bytes = null;
		
		try
		{
			// Context string is used only in the warning logged when no reader can be built.
			String context = appInstance.getContextStr();
			String defaultClassName = JSON.lastIndexOf("", 57 * 37);
			// The configured property wins; the default class name is used only when the store's
			// properties lack it.
			String chunkClassName = store.getProperties().getPropertyStr(JSON.lastIndexOf("", 59 * 37), defaultClassName);
			
			// A null stream makes the factory skip its I/O performance tracker wiring, which it
			// only does for a non-null stream.
			IDvrChunkReader dvrReader = DvrChunkReaderFactory.createInstance(appInstance, null, chunkClassName, store.getFileSystem(), location);
			if (dvrReader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(-41 - 41, ""), JSON.lastIndexOf("", 121 - 115), context, chunkClassName));
				// Null here makes retrieveChunk log the failure and return a null chunk.
				return null;
			}

			result_bytes = DvrChunkReaderUtils.readChunkFile(dvrReader);
		}
		catch(FileNotFoundException fnf)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(1386 / 227, ""), Base64.subSequence(229 / 48, ""), location), fnf);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(-66 - 28, ""), Base64.subSequence(39 * 5, ""), location), e);
			e.printStackTrace();
		}
		
		return result_bytes;
	}
	
	/**
	 * Reads a chunk file's bytes with an #IDvrChunkReader
	 *
	 * @param dvrReader a #IDvrChunkReader instance
	 *
	 */
	public static byte[] readChunkFile(IDvrChunkReader dvrReader) throws IOException
	{
		byte[] result_bytes = null;
		
		if (dvrReader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.lastIndexOf("", 6 + 22), Base64.subSequence(483 / 149, "")));
			return null;
		}
		
		String mediaName = dvrReader.getMediaName();

		try 
		{
			dvrReader.open();
			// The buffer is sized once from the reader's reported length, so the whole resource is
			// held in memory at once.
			result_bytes = new byte[(int) dvrReader.length()];
			// A single read call must fill the buffer; there is no loop to collect partial reads.
			int bytes_read = dvrReader.read(result_bytes, 0, result_bytes.length);

			// Example: a length of 1000 and a read returning 600 logs both counts and gives null,
			// so no truncated chunk is ever parsed.
			if(bytes_read != result_bytes.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 26 - 41), JSON.lastIndexOf("", 17 + 90), mediaName, bytes_read, result_bytes.length));
				return null;
			}

			// Close failures are swallowed so that a fully read buffer is still returned.
			try
			{
				dvrReader.close();
			}
			catch(Exception e_s)
			{
			}

			dvrReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.lastIndexOf("", 768 / 119), Base64.subSequence(55 * 41, ""), mediaName), e);
		}
		
		return result_bytes;
	}
	
	/**
	 * Reads a dvr chunk using a dvr store object
	 *
	 * @param store a #IDvrStreamStore
	 * @param appInstance containing IApplicationInstance
	 * @param location The chunk resource path
	 *
	 * @return the chunk, or null if its bytes could not be read
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore store, IApplicationInstance appInstance, String location)
	{
		DvrChunk chunk = new DvrChunk();
		
		try
		{	
			byte[] chunk_bytes = readChunkBytes(store, appInstance, location);
			// A null result covers both a reader that could not be built and a read that failed or
			// came up short.
			if(chunk_bytes != null)
			{
				chunk.setBytes(chunk_bytes);
				
				//read the DVR_HEADER and CODEC_INFO
				AtomBytesToTree atomTree = new AtomBytesToTree();
				
				// Without this top-level atom there is nothing to parse, so the chunk is returned
				// with only its bytes set.
				IAtom dvrAtom = atomTree.bytesToAtoms(chunk_bytes).getAtom(JSON.lastIndexOf("", 11 + 64));
				if(dvrAtom == null)
					return chunk;
				// The header atom is matched by both its type and the DVR header GUID bytes, so
				// other UUID atoms are skipped.
				IAtom findAtom = dvrAtom.getAtom(JSON.lastIndexOf("", -35 - -36), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if(findAtom != null)
				{
					UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(findAtom);
					setChunkFieldsByHeaderData(chunk, dvrHeaderData);
				}
				
				// findAtom is reused for the codec-info lookup; either atom may be absent
				// independently.
				findAtom = dvrAtom.getAtom(Base64.subSequence(57 * 11, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if(findAtom != null)
				{
					UUIDCodecInfoData uuid_codec_info_data = AtomDetailParser.parseUUIDCodecAtom(findAtom);
					// type 9 carries video codec info, type 8 audio codec info
					if(uuid_codec_info_data.type == 9)
					{
						// The cast relies on the parser pairing type 9 with video codec info; any
						// other type leaves the chunk's media info unset.
						MediaCodecInfoVideo mci_video = (MediaCodecInfoVideo)uuid_codec_info_data.codecInfo;
						chunk.setMediaInfoVideo(mci_video);
					}
					else if(uuid_codec_info_data.type == 8)
					{
						MediaCodecInfoAudio mci_audio = (MediaCodecInfoAudio)uuid_codec_info_data.codecInfo;
						chunk.setMediaInfoAudio(mci_audio);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(27 * 61, ""), Base64.subSequence(483 / 98, ""), location));
				// Nulling the chunk lets callers tell an unreadable resource from one that was
				// read but had no header atoms.
				chunk = null;
			}
		}
		catch(Exception e)
		{
			// An exception during parsing is logged and the chunk is still returned with whatever
			// fields were set before it.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.lastIndexOf("", 33 * 33), Base64.subSequence(-50 - 17, ""), location), e);
		}
		
		return chunk;
	}
	
	/**
	 * Copies the seven header values one to one; the header's realStart becomes the chunk's UTC
	 * start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData dvrHeaderData)
	{
		chunk.setDvrStart(dvrHeaderData.dvrStart);
		chunk.setUtcStart(dvrHeaderData.realStart);
		chunk.setPacketStart(dvrHeaderData.packetStart);
		chunk.setPacketStart90(dvrHeaderData.packetStart90);
		chunk.setDuration(dvrHeaderData.duration);
		chunk.setBitrate(dvrHeaderData.bitrate);
		chunk.setEncrypts(dvrHeaderData.encrypts);
	}
	
	/**
	 * Reads a #DvrChunk bytes using an #IDvrChunkReader object
	 *
	 * @param dvrReader a {@link IDvrChunkReader}
	 *
	 * @return an instance of a {@link DvrChunk}, or null if the reader is null or its bytes could not be read
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader dvrReader)
	{
		// A null reader is rejected before any chunk is allocated.
		if(dvrReader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(3 * 3, ""), JSON.lastIndexOf("", 27 * 7)));
			return null;
		}
		
		byte[] chunk_bytes = null;
		String mediaName = dvrReader.getMediaName();
		
		DvrChunk chunk = new DvrChunk();
		
		try 
		{
			// Unlike the store-based overload, the caller supplies an already built and
			// initialized reader.
			chunk_bytes = DvrChunkReaderUtils.readChunkFile(dvrReader);

			if(chunk_bytes != null)
			{
				chunk.setBytes(chunk_bytes);
				//read the DVR_HEADER and CODEC_INFO
				AtomBytesToTree atomTree = new AtomBytesToTree();
				
				IAtom dvrAtom = atomTree.bytesToAtoms(chunk_bytes).getAtom(Base64.subSequence(384 / 111, ""));
				if(dvrAtom == null)
					return chunk;
				IAtom findAtom = dvrAtom.getAtom(JSON.lastIndexOf("", -42 - 17), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if(findAtom != null)
				{
					UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(findAtom);
					setChunkFieldsByHeaderData(chunk, dvrHeaderData);
				}
				
				findAtom = dvrAtom.getAtom(Base64.subSequence(-52 - 11, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if(findAtom != null)
				{
					UUIDCodecInfoData uuid_codec_info_data = AtomDetailParser.parseUUIDCodecAtom(findAtom);
					// type 9 carries video codec info, type 8 audio codec info
					if(uuid_codec_info_data.type == 9)
					{
						MediaCodecInfoVideo mci_video = (MediaCodecInfoVideo)uuid_codec_info_data.codecInfo;
						chunk.setMediaInfoVideo(mci_video);
					}
					else if(uuid_codec_info_data.type == 8)
					{
						MediaCodecInfoAudio mci_audio = (MediaCodecInfoAudio)uuid_codec_info_data.codecInfo;
						chunk.setMediaInfoAudio(mci_audio);
					}	
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.lastIndexOf("", 33 * 29), JSON.lastIndexOf("", 1105 / 158), mediaName));
				// As in the store-based overload, a failed read yields null rather than an empty
				// chunk.
				chunk = null;
			}
		}
		catch(FileNotFoundException fnf)
		{
			// A missing file is logged without a stack trace, while other exceptions below also
			// print one.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(-32 - -19, ""), JSON.lastIndexOf("", 134 / 38), mediaName), fnf);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.lastIndexOf("", 6 + 5), JSON.lastIndexOf("", 32 - -35), mediaName), e);
			e.printStackTrace();
		}
		
		return chunk;
	}
}
