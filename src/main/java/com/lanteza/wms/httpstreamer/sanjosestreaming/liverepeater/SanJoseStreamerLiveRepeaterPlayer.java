/*
 * Forwards the items of a San Jose live stream packetizer on this server to a client, framing each
 * item as a message on the client's output stream. The first play call may lock the repeater
 * streams, and close unlocks them. Each play call looks up the packetizer and asks it for items
 * from lastSequence on. sendRepeaterItems serializes each item, and packetOutput writes it either
 * through a WOWZ session or as a chunk header plus payload chunks of at most sendChunkSize bytes.
 * lastSequence, packetizerId and the grow-only workBuffer carry state from one play call to the
 * next.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private final static Class<SanJoseStreamerLiveRepeaterPlayer> CLASS = SanJoseStreamerLiveRepeaterPlayer.class;

	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	
	/**
	 * Next sequence to request from the packetizer: -1 before the first item and after a
	 * packetizer change, otherwise the last sent item's sequence plus one.
	 */
	private long lastSequence = -1;
	
	/**
	 * Scratch space for chunk headers, sized by checkWorkBuffer to at least sendChunkSize and
	 * reused by every packetOutput call.
	 */
	private byte[] workBuffer = null;
	
	private int sendChunkSize = 0;
	
	/**
	 * Id of the packetizer last read from; it starts at -1, so the first packetizer seen always
	 * counts as a change.
	 */
	private int packetizerId = -1;
	private boolean packetizerActive = true;

	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasPacketizer = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Cleared after the first play call, so the repeater streams are locked at most once.
	 */
	private boolean firstPlay = true;
	
	private String contextStr = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
		// The check uses repeaterName, not packetizerName, and its result decides whether play
		// locks the repeater streams.
		hasPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
		contextStr = buildContextStr();
	}
	
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	
	/**
	 * Grows the buffer only when it is missing or shorter than len, and never shrinks it; for
	 * example, a 4096-byte buffer stays at 4096 when len drops to 128.
	 */
	protected void checkWorkBuffer(int len)
	{
		boolean create = false;
		if(workBuffer == null)
			create = true;
		else if(workBuffer.length < len)
			create = true;
		if(create)
			workBuffer = new byte[len];
	}
	
	/**
	 * Ignores its arguments and writes nothing; the overload without the stream argument does the
	 * work.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj amfTrack, AMFObj amfData, AMFObj amfDataState, long[] repeaterMessageTO)
	{
		return 0;
	}

	public int play(OutputStream outStream, AMFObj amfTrack, AMFObj amfData, AMFObj amfDataState, long[] repeaterMessageTO)
	{
		int numWritten = 0;
		
		// Locking happens once, on the first call, and only when the application has a packetizer
		// under the repeater name.
		if(firstPlay)
		{
			if(hasPacketizer)
			{
				String streamName = mediaStream.getName();
				String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String lockName = JSON.lastIndexOf("", 30 - 16);
				streamLock.lockRepeaterStreams(mediaCasterStreamName, appInstance, packetizerName, repeaterName, lockName);
			}
			firstPlay = false;
		}
		
		
		Client client = (Client)mediaStream.getClient();
		// The chunk size is re-read on every call, and the work buffer is grown to match before
		// any item is framed.
		sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			
			String streamName = mediaStream.getName();
			MediaStreamMap streams = mediaStream.getStreams();
			ILiveStreamPacketizer lsp = streams.getLiveStreamPacketizer(streamName, packetizerName, false);
			
			// With no packetizer, nothing is written and lastSequence is kept, so reading resumes
			// at the same point if a packetizer with the same id returns.
			if(lsp == null)
			{
				if(packetizerActive)
				{
					packetizerActive = false;
				}
			}
			else if(lsp instanceof LiveStreamPacketizerSanJose)
			{
				packetizerActive = true;

				List<SanJoseRepeaterHolder> outList = new ArrayList<>();
				
				int nextPacketizerId = lsp.getLiveStreamPacketizerId();
				// A different id means reading from a new packetizer, so lastSequence goes back to
				// -1 and a reset repeater message is queued ahead of its items. The message chosen
				// depends on whether a packetizer was seen before (packetizerId > 0).
				if(packetizerId != nextPacketizerId)
				{
					lastSequence = -1;

					String resetMessage;
					if(packetizerId > 0)
						resetMessage = Base64.subSequence(-21 - -55, "");
					else
						resetMessage = Base64.subSequence(858 / 132, "");

					SanJoseRepeaterHolder repeaterHolder = SanJoseRepeaterHolder.createRepeaterMessage(resetMessage);
					outList.add(repeaterHolder);
				}
				packetizerId = nextPacketizerId;

				LiveStreamPacketizerSanJose lspSanJose = (LiveStreamPacketizerSanJose)lsp;
				// The packetizer appends its items after the queued reset message, if any, using
				// lastSequence as the starting point.
				lspSanJose.getRepeaterItemsSanJose(outList, lastSequence);
				
				int outListSize = outList.size();
				if(outListSize > 0)
				{
					numWritten += sendRepeaterItems(outList, outStream, amfTrack, amfData, amfDataState, repeaterMessageTO);
					// The next pull begins one past the last item sent; for example, items 40 to
					// 44 leave lastSequence at 45.
					lastSequence = outList.get(outListSize-1).getSequence()+1;
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged with the stream context, and the bytes written so far are
			// still returned.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.lastIndexOf("", 31 * 19)+getContextStr()+JSON.lastIndexOf("", -4 - 42)+e.toString());
		}
		return numWritten;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each holder in list order and frames it with packetOutput. Holders that serialize
	 * to null are skipped, and an exception ends the loop and returns the running byte count.
	 */
	private final int sendRepeaterItems(List<SanJoseRepeaterHolder> outList, OutputStream outStream, AMFObj amfTrack, AMFObj amfData, AMFObj amfDataState, long[] repeaterMessageTO)
	{
		SanJoseRepeaterHolderSerialized serRepeaterHolder = null;
		int numWritten = 0;
		try
		{
			for(SanJoseRepeaterHolder repeaterHolder: outList)
			{
				serRepeaterHolder = repeaterHolder.serialize();
				if(serRepeaterHolder == null)
					continue;
				
				numWritten += packetOutput(outStream, serRepeaterHolder.getHeader(), serRepeaterHolder.getHoffset(), serRepeaterHolder.getHlen(), serRepeaterHolder.getData(), serRepeaterHolder.getDoffset(), serRepeaterHolder.getDlen(), serRepeaterHolder.getTimecode(), serRepeaterHolder.getType(), amfTrack, workBuffer, sendChunkSize);
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.lastIndexOf("", 293 / 92)+getContextStr()+Base64.subSequence(556 / 135, "")+e.toString());
		}
		return numWritten;
	}
	
	/**
	 * Frames one message of hlen header bytes followed by dlen data bytes on amfTrack's channel
	 * and returns the bytes counted. The timecode is sent as an absolute value when the track is
	 * new or time went backwards, otherwise as a delta from the track's last absolute timecode.
	 * amfTrack is then updated so the next call can compute its delta.
	 */
	public int packetOutput(OutputStream outStream, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj amfTrack, byte[] workBuffer, int sendChunkSize)
	{
		int numWritten = 0;
		try
        {

			final int PROT_WOWZ = 4;

			// Protocol 4 (PROT_WOWZ) takes the WOWZ session path; every other value takes the
			// chunked byte path.
			int prot = IFasterByteArrayOutputStream.getProtocol(outStream);
			
			int cid = amfTrack.getId();
			// src is always 1; it is written into the chunk header only when the timecode is
			// absolute or the track's previous src differs.
			int src = 1;
			int size = hlen+dlen;
			boolean isNew = amfTrack.isNew();
			
			IFasterByteArrayWriteReference out = null;
			
			if(outStream instanceof IFasterByteArrayWriteReference)
				out = (IFasterByteArrayWriteReference)outStream;
			
			// Example: with a last absolute timecode of 1000, a timecode of 1040 gives an offset
			// of 40, while 900 is earlier, so that message becomes absolute with offset 900.
			if(!isNew && timecode < amfTrack.getAbsTimecode())
			{
				isNew = true;
			}
        	
            long timeCodeOffset = isNew ? timecode : (timecode-amfTrack.getAbsTimecode());
        	
            amfTrack.setAbsTimecodeLong(timecode);
			amfTrack.setNew(false);

			
			boolean isRelatedData = isNew;	// related to other data packets
			boolean isTimecodeExt = false;
            
            // Only the low 24 bits of the offset fit in the header field, and the value 0xffffff
            // is written as 0.
            long timCodeInt = (timeCodeOffset & 0xffffffL);
 			if (timCodeInt == 0xffffffL)
 			{
 				timCodeInt = 0;
 			}
   
            
            // The WOWZ session writes its own framing around one WOWZHeader and the whole payload,
            // with no splitting into chunks.
            if(prot == PROT_WOWZ)
            {

				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);
                WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timeCodeOffset;
				wowzHeader.isTimecodeAbs = isRelatedData;
				wowzHeader.size = size;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();
				
	    		amfTrack.setSize(size);
	            amfTrack.setType(type);
	            amfTrack.setTimecode(isRelatedData ? 0 : timeCodeOffset);
	            amfTrack.setLastSentAbsTimecode(isRelatedData);
	            amfTrack.setSrc(src);

	            numWritten += wowzSession.sendStart(outStream);
	
        		numWritten += wowzSession.writeHeader(outStream, wowzHeader);
        		
        		// The reference writer takes the header and data slices directly; otherwise they
        		// go through the plain OutputStream.
        		if(size > 0)
        		{
	        		if(out != null)
	        		{
	        			if(hlen > 0)
	        				out.write(header, hoffset, hlen, true);
	        			if(dlen > 0)
	        				out.write(data, doffset, dlen, true);
	        		}
					else
					{
					    if(hlen > 0)
					    outStream.write(header, hoffset, hlen);
					    if(dlen > 0)
					    outStream.write(data, doffset, dlen);
					}
        			numWritten += size;
        		}
        		numWritten += wowzSession.sendStop(outStream);
            } 
            else
            {
                int writeCount = 0;
                
    			// Chunk header layout in workBuffer: byte 0 is the channel id, bytes 1-3 are the
    			// timecode and bytes 4-6 the size, both 24-bit big-endian, and byte 7 is the type.
    			// For example, a size of 70000 is written as 0x01 0x11 0x70.
    			workBuffer[0] = (byte)(cid&0xff);
    			if (timCodeInt < 0xffffffL)
    			{
    				workBuffer[1] = (byte)((timCodeInt >> 16) & 0xffL);
    				workBuffer[2] = (byte)((timCodeInt >> 8) & 0xffL);
    				workBuffer[3] = (byte)((timCodeInt >> 0) & 0xffL);
    			}
    			
    			else
    			{
    				workBuffer[1] = (byte)0xff;
    				workBuffer[2] = (byte)0xff;
    				workBuffer[3] = (byte)0xff;
    				isTimecodeExt = true;
    			}
    			
    			workBuffer[4] = (byte)(0xff & size >> 16);
    			workBuffer[5] = (byte)(0xff & size >>  8);
    			workBuffer[6] = (byte)(0xff & size >>  0);
    			workBuffer[7] = (byte)type;
    			writeCount += 8;

    			amfTrack.setSize(size);
                amfTrack.setType(type);
                amfTrack.setTimecode(isRelatedData ? 0 : timeCodeOffset);
                
				// Bytes 8-11 carry src in little-endian order and raise writeCount from 8 to 12.
				if(isRelatedData || (amfTrack.getSrc() != src))
				{
	    			workBuffer[8] = (byte)(0xFFFFFFFF & src >> 0);
	    			workBuffer[9] = (byte)(0xFFFFFFFF & src >> 8);
	    			workBuffer[10] = (byte)(0xFFFFFFFF & src >> 16);
	    			workBuffer[11] = (byte)(0xFFFFFFFF & src >> 24);
	    			writeCount += 4;
	
	                amfTrack.setSrc(src);
				}
				
                amfTrack.setLastSentAbsTimecode(isRelatedData);
                
				// Channel ids of 64 and above use an extended id. idmod = cid - 64 takes one byte
				// when it is at most 255, otherwise low byte then high byte; for example, cid 400
				// gives idmod 336, written 0x50 0x01. The header then continues from
				// workBuffer[1], skipping the one-byte id.
				if (cid >= 64 )
				{
					int idmod = cid - 64;
					int extended_id = (idmod > 0xff) ? 3 : 2;
					byte[] idset = new byte[extended_id];
	
					// Without src (writeCount 8), the first id byte is 0x40 plus the extended-id
					// size minus two, so a two-byte id starts with 0x40.
					if (writeCount < 12)
					{
						idset[0] = (byte)(0x40 + (extended_id - 2));
					}
	
					idset[1] = (byte)(0xff & idmod);
	
					if (extended_id == 3)
					{
						idset[2] = (byte)(0xff & (idmod >> 8));
					}

					if(out != null)
					{
						out.write(idset, 0, extended_id, true);

						// The header is copied into a new array of exactly its length before it
						// goes to the reference writer, because workBuffer is refilled for the
						// next header.
						byte[] bdata = new byte[writeCount-1]; 
						System.arraycopy(workBuffer, 1, bdata, 0, writeCount-1);
						out.write(bdata, 0, bdata.length, true);
					}
					else
					{
						outStream.write(idset, 0, extended_id);
						outStream.write(workBuffer,1,writeCount-1);
					}
					// The count is the header without its first byte plus the extended id; for
					// example, writeCount 8 with a two-byte id counts 9.
					numWritten += writeCount + (extended_id - 1);
				} 
				else
				{
					// With src absent, 0x40 is set on the single id byte; for example, cid 5
					// becomes 0x45.
					if (writeCount < 12)
					{
						workBuffer[0] |= 0x40;
					}
					
					if(out != null)
					{
						byte[] bdata = new byte[writeCount]; 
						System.arraycopy(workBuffer, 0, bdata, 0, writeCount);
						out.write(bdata, 0, bdata.length, true);
					}
					else
					{
						outStream.write(workBuffer,0, writeCount);
					}
					numWritten += writeCount;
				}
				
				if(isTimecodeExt)
				{
					workBuffer[0] = (byte)(0xff & (timeCodeOffset >> 24));
					workBuffer[1] = (byte)(0xff & (timeCodeOffset >> 16));
					workBuffer[2] = (byte)(0xff & (timeCodeOffset >> 8));
					workBuffer[3] = (byte)(0xff & timeCodeOffset);
					
					if(out != null)
					{
						byte[] bdata = new byte[4]; 
						System.arraycopy(workBuffer, 0, bdata, 0, 4);
						out.write(bdata, 0, bdata.length, true);
					}
					else
					{
						outStream.write(workBuffer,0,4);
					}
					numWritten = 4;
				}
				
				// Each chunk carries at most sendChunkSize bytes, header bytes before data bytes.
				// Example: hlen 100, dlen 300 and sendChunkSize 128 give chunks of 100+28, 128,
				// 128 and 16 bytes, with a continuation header before each of the last three.
				if(size > 0)
				{
					int writeFrameSize = size;

					int hMsgSent = 0;
					int dMsgSent = 0;
				    
				    do
					{
						// every chunk after the first gets a continuation header
						if (hMsgSent + dMsgSent > 0)
						{
							// The continuation id is 0xc0 plus the extended-id size minus two,
							// followed by the idmod bytes, for cid 64 and above, or the single
							// byte 0xc0 | cid below 64.
							if (cid >= 64)
							{
								int idmod = cid - 64;
								int extended_id = (idmod > 0xff) ? 3 : 2;
	
								workBuffer[0] = (byte)(0xc0 + (extended_id - 2));
								workBuffer[1] = (byte)(0xff & idmod);
	
								if (extended_id == 3)
								{
									workBuffer[2] = (byte)(0xff & (idmod >> 8));
								}
	
								if(out != null)
								{
									byte[] bdata = new byte[extended_id]; 
									System.arraycopy(workBuffer, 0, bdata, 0, extended_id);
									out.write(bdata, 0, bdata.length, true);
								}
								else
								{
									outStream.write(workBuffer,0,extended_id);
								}
								numWritten += extended_id;
							}
							else
							{
								workBuffer[0] = (byte)(0xc0 | (0xff & cid));
	
								if(out != null)
								{
									byte[] bdata = new byte[1]; 
									System.arraycopy(workBuffer, 0, bdata, 0, 1);
									out.write(bdata, 0, bdata.length, true);
								}
								else
								{
									outStream.write(workBuffer,0,1);
								}
								numWritten += 1;
							}
						    
						    if(isTimecodeExt)
							{
								workBuffer[0] = (byte)(0xff & (timeCodeOffset >> 24));
								workBuffer[1] = (byte)(0xff & (timeCodeOffset >> 16));
								workBuffer[2] = (byte)(0xff & (timeCodeOffset >> 8));
								workBuffer[3] = (byte)(0xff & timeCodeOffset);
	
								if(out != null)
								{
									byte[] bdata = new byte[4]; 
									System.arraycopy(workBuffer, 0, bdata, 0, 4);
									out.write(bdata, 0, bdata.length, true);
								}
								else
								{
									outStream.write(workBuffer,0,4);
								}
								numWritten = 4;
							}
						}

						// sendSize is the chunk size capped to what is left of the message; it is
						// spent first on any remaining header bytes and the rest on data bytes.
						int sendSize = sendChunkSize;
						if(sendSize > writeFrameSize-(hMsgSent+dMsgSent))
							sendSize = writeFrameSize-(hMsgSent+dMsgSent);
						
						if(sendSize > 0 && hMsgSent < hlen)
						{
							int partSize = sendSize;
							if(partSize > hlen-hMsgSent)
								partSize = hlen-hMsgSent;
							
							if(out != null)
								out.write(header, hoffset+hMsgSent, partSize, true);
							else
								outStream.write(header, hoffset+hMsgSent, partSize);
							
							hMsgSent += partSize;
							numWritten += partSize;
							sendSize -= partSize;
						}
						if(sendSize > 0 && dMsgSent < dlen)
						{
							int partSize = sendSize;
							if(partSize > dlen-dMsgSent)
								partSize = dlen-dMsgSent;
							
							if(out != null)
								out.write(data, doffset+dMsgSent, partSize, true);
							else
								outStream.write(data, doffset+dMsgSent, partSize);
							
							dMsgSent += partSize;
							numWritten += partSize;
						}
					} while (hMsgSent + dMsgSent < writeFrameSize);
				}
            }
        }
        catch(Exception eException)
        {
			// The failure is logged and its stack trace printed; the bytes counted before it are
			// still returned.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(3 + 36, "")+getContextStr()+JSON.lastIndexOf("", 47 - 3)+eException.toString());
			eException.printStackTrace();
        }
		
    	return numWritten;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	/**
	 * Joins the application name, instance name and stream name for log lines. Each lookup is
	 * guarded on its own, so a failure keeps the parts already built and nothing is thrown.
	 */
	private final String buildContextStr()
	{
		String cStr = "";
		try
		{
    		if(appInstance != null)
    			cStr = appInstance.getApplication().getName() + "" + appInstance.getName(); 
		}
		catch (Exception e)
		{}

		try
		{	
    		if(mediaStream != null)
    			cStr += "" + mediaStream.getName();
		}
		catch (Exception e)
		{}
		return cStr;
	}
}
