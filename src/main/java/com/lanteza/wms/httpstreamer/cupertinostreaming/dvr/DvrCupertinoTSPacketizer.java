/*
 * Turns DVR packet holders into MPEG-TS byte blocks, or into audio-only blocks behind an ID3
 * header, and appends them to one HTTP streaming chunk. init records the track settings, builds
 * the opening header block and stages it. addToChunk converts audio groups or single video packets
 * through the shared CupertinoTSPacketizer and passes each result to swapHolder. swapHolder holds
 * one block back: the staged block is chunk-encrypted if needed and written only when the next one
 * arrives, and passing null flushes it as the final block. setEncryptor must run before init,
 * because the header build reads the encryptor field.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> loggerClass = DvrCupertinoTSPacketizer.class;
	private static final Object logFormat = Base64.subSequence(30 + 123, "");
	
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
				
	private CupertinoTSHolder currentHolder = null;
	private ICupertinoEncryptor encryptor;
	private LiveStreamPacketizerCupertinoChunk chunk;
	private DvrPlayerAdapterContextCupertino playerContext;
	private int packetType;
	private int trackIndex;
	private MediaCodecInfoVideo videoInfo;
	private int frameRate;
	private MediaCodecInfoAudio audioInfo;
	
	/**
	 * The timecode is used only for the header holder, whose 90 kHz value is timecode*90: for
	 * example, 2000 becomes 180000.
	 */
	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino playerContext, int packetType, int trackIndex, MediaCodecInfoVideo videoInfo, int frameRate, MediaCodecInfoAudio audioInfo, long timecode)
	{
		this.chunk = chunk;
		this.playerContext = playerContext;
		this.packetType = packetType;
		this.trackIndex = trackIndex;
		this.videoInfo = videoInfo;
		this.frameRate = frameRate;
		this.audioInfo = audioInfo;
		
		byte[] buff = buildHeaderBytes(playerContext, packetType, trackIndex, videoInfo, frameRate, audioInfo, timecode);
		// Types 1 to 4 give a header. Any other packet type gives null, and nothing is staged.
		if (buff != null)
			swapHolder(new CupertinoTSHolder(18, -1, buff, 0, buff.length, timecode, timecode*90), false);
	}
	
	/**
	 * Sample encryptors are passed into the packetizer so samples are encrypted as they are
	 * packetized. Chunk encryptors are kept here and applied in swapHolder instead.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
		
		if (encryptor.isSampleEncryptor())
			packetizer.setEncryptor(encryptor);
		else
			packetizer.setEncryptor(null);
	}
	
	public void addToChunk(CupertinoPacketHolder holder, int packetID3Type)
	{
		if (holder == null || packetizer == null)
			return;
		
		// 8: audio, 9: video, 18: data
		if (holder.getType() == 8)
		{
			byte[] audioBuffer = null;
			// Types 2, 3 and 4 write raw MP3, AAC or AC-3 audio for the audio-only header that
			// buildHeaderBytes chooses. Any other value wraps the audio in TS packets.
			if (packetID3Type == 2)
				audioBuffer = packetizer.audioPacketsToMP3(holder.getHolders());
			else if (packetID3Type == 3)
				audioBuffer = packetizer.audioPacketsToAAC(holder.getHolders());
			else if (packetID3Type == 4)
				audioBuffer = packetizer.audioPacketsToAC3(holder.getHolders());
			else
			{
        		List<CupertinoPacketHolder> holders = holder.getHolders();
        		audioBuffer = packetizer.audioPacketsToTS(holders);                                                    		
			}
			
			CupertinoTSHolder tsHolder = null;
			if (audioBuffer != null)
			{
	            tsHolder = new CupertinoTSHolder(8, holder.getCodec(), audioBuffer, 0, audioBuffer.length, holder.getTimecode(), holder.getTimecode90());
	            // The data length is copied from the source holder, so the chunk's data size
	            // counts payload bytes rather than the size of the TS-wrapped block.
	            tsHolder.setDataLen(holder.getDataLen());
			}
			
			// A null buffer still calls swapHolder, which flushes the staged block with the final
			// flag set and stages nothing.
			swapHolder(tsHolder, false);
		}
		else if (holder.getType() == 9)
		{
			if (holder.isCodecConfig())
			{
				// Codec config packets only update the packetizer's state. No block is staged and
				// the current one is not flushed.
				packetizer.videoCodecConfigIngest(holder.getPacket());
			}
			else
			{
				byte[] videoBuffer = packetizer.videoPacketToTS(holder);
				
				CupertinoTSHolder tsHolder = null;
				if (videoBuffer != null)
				{
					tsHolder =  new CupertinoTSHolder(9, holder.getCodec(), videoBuffer, 0, videoBuffer.length, holder.getTimecode(), holder.getTimecode90());
					tsHolder.setDataLen(holder.getDataLen());
					tsHolder.setKey(holder.isKey());
				}
				
				swapHolder(tsHolder, false);
			}
		}
		else if (holder.getType() == 18)
		{
		}
	}
	
	private final byte[] buildHeaderBytes(DvrPlayerAdapterContextCupertino playerContext, int packetType, int trackIndex, MediaCodecInfoVideo videoInfo, int frameRate, MediaCodecInfoAudio audioInfo, long timecode)
	{
		byte[] headerBytes = null;
		
		boolean bSampleEncryption = encryptor != null && encryptor.isSampleEncryptor();
		
		// 1: TS header, 2/3/4: audio-only ID3 header
    	if (packetType == 1)
        {
    		// Counters are reset only for TS headers and only when the player context asks for it.
    		// ID3 audio headers never reset them.
    		if (playerContext != null && playerContext.onChunkStartResetCounter)
	        	packetizer.resetCounters();
    		
   			headerBytes = packetizer.getTSHeader(trackIndex, videoInfo, frameRate, audioInfo, bSampleEncryption);
        }
        else if (packetType == 3 || packetType == 2 || packetType == 4)
        {
        	headerBytes = CupertinoTSPacketizer.getAudioID3TagHeader(timecode*90, frameRate, audioInfo, bSampleEncryption);
        }
    	
    	return headerBytes;
	}
	
	/**
	 * Static, so the cap of 8 logged encryption errors is shared by every instance, not counted
	 * per packetizer.
	 */
	private static int errorLogCount = 0;
	
	final void swapHolder(CupertinoTSHolder holder, boolean bOrdered)
	{
		if (currentHolder != null)
		{
			if (encryptor != null && encryptor.isChunkEncryptor())
			{
				byte[] data = currentHolder.getBlock();
				int offset = currentHolder.getOffset();
				int len = currentHolder.getLen();
				try
				{
					// The last argument is true when no block follows, so the encryptor can finish
					// its output on this block.
					byte[] buff = encryptor.encryptChunk(data, offset, len, holder == null);
					if (buff != null)
					{
						currentHolder.setBlock(buff);
						currentHolder.setOffset(0);
						currentHolder.setLen(buff.length);
					}
				}
				catch (Exception e)
				{
					if (errorLogCount < 8)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.lastIndexOf("", 49 * 23), logFormat, offset, len, e.getMessage()), e);
						errorLogCount++;
						
						e.printStackTrace();
					}
					// The failure is rethrown after logging, so currentHolder is neither appended
					// nor cleared.
					throw new IllegalStateException(e);
				}
			}

			// The block always goes into the chunk once the encryption step is done, whether it
			// was encrypted or not.
			appendHolderToChunk(currentHolder);
			
			currentHolder = null;
		}

		currentHolder = holder;
	}
	
	private final void appendHolderToChunk(CupertinoTSHolder holder)
	{
		if (chunk == null || holder == null)
			return;
		
		byte[] data = holder.getBlock();
		
		switch (holder.getType())
		{
			case 9:
				chunk.incVideoCount();
				if (holder.isKey())
				{
					chunk.incVideoKeyCount();
				}
				break;
			case 8:
				chunk.incAudioCount();
				break;
		}
		
		// Every type, including type 18 headers, falls through to the same append. The first
		// switch only counts audio and video blocks and video key frames.
		switch (holder.getType())
		{
			case 9:
			case 8:
			default:
				int offset = holder.getOffset();
				int len = holder.getLen();
				chunk.addBlock(data, offset, len);
				chunk.incDataSize(holder.getDataLen());
				break;
		}	
	}
}
