/*
 * Reassembles the bytes received from one client into complete messages and dispatches them. Media
 * packets go to the client's streams, control messages change client settings or queue replies,
 * and command or data messages become RequestFunction objects run through RequestProcessFunctions.
 * processNextRequest first joins any bytes kept on the client from the previous call with the new
 * buffer. It then walks them header by header, using the chunked framing with 1, 4, 8 or 12 byte
 * headers, or the WOWZSession parser when the client protocol is 4. Per-stream assembly state
 * lives in the AMFObj entries of the client's reqAMFObjs list, indexed by stream id, so partly
 * read packets survive between calls. Leftover bytes and still-partial functions are stored back
 * on the client at the end so the next call can resume.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * One region for the parse loop to walk. myData is the byte array, index is the start
	 * position, and myDataLen is the end position within the array, not a byte count, because the
	 * loop compares index against it as its bound.
	 */
	static public class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;

	}

	/**
	 * Logs the client id, closes the client's IoSession while ignoring any exception from close,
	 * and then removes the client from the vhost by its id. The close and removal are skipped when
	 * vhost or client is null.
	 */
	protected static void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.lastIndexOf("", 571 / 172)+client.getClientId());

		if (vhost!=null && client!=null)
		{
			IoSession session = client.getIoSession();

			if (session!=null)
			{
				try
				{
					session.close();
				}
				catch(Exception e2)
				{
				}
			}

			vhost.removeClient(client.getClientId());
		}
	}

	/**
	 * Runs a function only once it is no longer partial, passing it to RequestProcessFunctions in
	 * a one-element list. It is then removed from functionList so the end-of-call sweep in
	 * processNextRequest does not see it again, and touch marks the client active. Partial
	 * functions stay in the list untouched.
	 */
	public static void flushFunction(IVHost vhost, Client client, List<RequestFunction> functionList, RequestFunction fn)
	{
    	// process the function when complete
    	if(!fn.isPartial())
    	{
    		List<RequestFunction> unknownFunctions = new ArrayList<RequestFunction>();
    		unknownFunctions.add(fn);
    		RequestProcessFunctions.processFunctions(vhost,client,unknownFunctions);		// process it now
    		functionList.remove(fn);
    		client.touch();
    	}
	}

	/**
	 * Width of the window used for the 24-bit timecode rollover correction in processNextRequest:
	 * 16777216 minus 250 gives the 16776966 threshold used there.
	 */
	public final static long TIMEROLLOVERSLOP = 250L;

	/**
	 * Parses the bytes of in from offset up to offset plus bytesRemaining, prefixed by any
	 * leftover bytes stored on the client. Complete messages are dispatched as they are found.
	 * Incomplete trailing bytes, the id of an aggregate still open, and partial functions are
	 * stored on the client for the next call, so calls for one client must come in arrival order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer in, int offset, int bytesRemaining, List<RequestFunction> functionList)
	{
    	boolean doPacketDump = false;
	    
		try
		{
	        // The leftover state is read and then cleared at once, so only what this call leaves
	        // unparsed is stored again at the end. leftOverMissing is the number of bytes the
	        // stored chunk still lacked, or zero when that was not known.
	        byte[] leftOverData = client.getLeftOverData();
	        int    leftOverMissing = client.getLeftOverMissing();
	        int    leftOverCID = client.getLeftOverCID();	// id of active aggregate if any
	        
	        client.clearLeftOverData();

        	// Parsing reads the backing array with explicit indexes, so the buffer position is not
        	// used to track progress.
        	in.position(0);		// reset buffer for reading
	        
	        int    index = offset;

	        ContentChunk contentChunks[] = null;

	        byte[] buff = in.array();

        	// handle data left over from the previous call
        	if(leftOverData!=null)
        	{
        		// If the missing count is known and fits in the new data, the stored bytes plus
        		// exactly the missing bytes are copied into one new array. Any rest of the new
        		// buffer is parsed in place as a second region. Example: 50 stored bytes missing
        		// 20, and 100 new bytes, give region 0 as a 70-byte copy, and region 1 starting at
        		// index+20 in buff and ending at offset+bytesRemaining. If exactly 20 bytes
        		// arrived, only one region exists.
        		if(leftOverMissing>0 && leftOverMissing <= bytesRemaining)
        		{
        			// package is complete including remainder
        			contentChunks = new ContentChunk[leftOverMissing<bytesRemaining?2:1];
        			contentChunks[0] = new ContentChunk();

        			contentChunks[0].myDataLen = leftOverData.length + leftOverMissing;
        			contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
			        System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
			        System.arraycopy(buff, index, contentChunks[0].myData, leftOverData.length, leftOverMissing);

			        if(contentChunks.length>1)
			        {
	        			contentChunks[1] = new ContentChunk();
	        			contentChunks[1].myDataLen = offset + bytesRemaining;
	        			contentChunks[1].myData = buff;
				        contentChunks[1].index = index + leftOverMissing;
			        }
        		}
	        	else
	        	{
	        		// append entire buffer to left over data
        			contentChunks = new ContentChunk[1];
        			// When the missing count is zero or larger than the new data, everything is
        			// appended into a single copy starting at index 0. If it is still incomplete,
        			// the loop stores it again as leftover.
        			contentChunks[0] = new ContentChunk();

        			contentChunks[0].myDataLen = leftOverData.length + bytesRemaining;
        			contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
			        System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
			        System.arraycopy(buff, index, contentChunks[0].myData, leftOverData.length, bytesRemaining);
	        	}
        	}
        	else
        	{
        		// process entire buffer
    			contentChunks = new ContentChunk[1];
    			contentChunks[0] = new ContentChunk();
    			// Without leftover data the buffer is parsed in place; the end position is offset
    			// plus bytesRemaining.
    			contentChunks[0].myDataLen = offset + bytesRemaining;
    			contentChunks[0].myData = buff;
    	        contentChunks[0].index = index;
        	}
        	
        	// Maps each stream id to the function being assembled for it. The restored functions
        	// are also put back into functionList, so the final sweep stores them again if they
        	// are still partial.
        	Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();

	        // restore partial functions for this client
	        Map<Integer, RequestFunction> clientPartialFunctions = client.getPartialFunctions();

	        for (Integer key : clientPartialFunctions.keySet())
	        {
	        	partialFunctions.put(key,  clientPartialFunctions.get(key));
	        	functionList.add(clientPartialFunctions.get(key));
	        }

	        // Cleared so that only functions still partial after this call are re-added by the
	        // final sweep.
	        client.clearPartialFunctions();

	        List<AMFObj> reqAMFObjs = client.getReqAMFObjs();
	        IApplicationInstance appInstance = client.getAppInstance();
	        MediaStreamMap streams = null;
	        if (appInstance != null)
	        	streams = appInstance.getStreams();

	        // Kept in a local because a type 1 message can change it partway through the buffer;
	        // the new value is used for the following chunks and is also written back to the
	        // client.
	        int receiveChunkSize = client.getReceiveChunkSize();
	        IMediaStream mediaStream = null;
	    	// lastSrc and mediaStream cache the stream lookup across consecutive media packets
	    	// with the same src.
	    	int lastSrc = -1;
	        AMFObj amfobj = null;
	        // Caches the current amfobj, so consecutive chunks on the same stream id skip the list
	        // lookup.
	        int lastWMSHeaderNumber = -1;
	        int objContainerBytesRemaining = 0;
	        
	        // Protocol value 4 selects the WOWZ framing; any other value uses the chunked framing
	        // whose header type is held in the top two bits.
	        boolean isWowza = client.getProtocol() == 4;

	        WOWZSession wowzSession = client.getWowzSession();

	        for(int j=0;j<contentChunks.length;j++)
	        {
	        	// From here, bytesRemaining holds the region's end position, not a count, and
	        	// every bound check below compares index against it.
	        	buff = contentChunks[j].myData;
	        	index = contentChunks[j].index;
	        	bytesRemaining = contentChunks[j].myDataLen;

	        	int missingBytes = 0;

		        while (true)
		        {
		            // Start of this header, so an incomplete header or chunk can be rewound and
		            // kept as leftover data.
		            int saveIndex = index;

		            missingBytes = 0;

		            int headerSize = 0;
		            int type;
		            int src;
		            int wmsHeaderNumber = -1;
		            
		            if (isWowza)		// handle aggregation of packets
		            {
		            	WOWZHeader header = null;

		                // A stream id left from the previous call means its aggregate continues at
		                // the start of this region without a new header. header stays null, so the
		                // size, type, src and timecode already held by the AMFObj are kept.
		                if (leftOverCID >= 0)
		                {
		                	wmsHeaderNumber = leftOverCID;
		                	leftOverCID = -1;
		                }
		                else
		                {
		                	// parseHeader receives the number of bytes available after index; a
		                	// null result ends this region's loop.
		                	header = wowzSession.parseHeader(buff, index, bytesRemaining-index);
		                	
		                	if (header == null)
		                		break;
		                	
		                	headerSize = wowzSession.getHeaderSize(header.flags);

				            // The header plus up to 512 payload bytes must be present before the
				            // message is handled. Otherwise the loop stops with index unchanged
				            // and the tail is kept, so the header is parsed again once more data
				            // arrives.
				            if (index+headerSize+Math.min(header.size, 512) > bytesRemaining)
				                break;

		                	index+=headerSize;
		                	
		                	// handleMessage and handleProtocolMessage both see at most the first
		                	// 512 payload bytes. A close action kills the connection, and the loop
		                	// then goes on with the buffer.
		                	WOWZProtocolMsgResponse response = wowzSession.handleMessage(header, buff, index, Math.min(header.size, 512));

			                if(response.action == WOWZProtocolMsgResponse.ACTION_CLOSE)
			                {
				                WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.lastIndexOf("", 26 + 54)+response.description);
			                    killConnection(vhost, client);
			                }
			                	
		                	// Protocol messages are consumed here and never reach the AMF objects;
		                	// index moves past the bytes handed to the session.
		                	if(header.isProtocol)
		                	{
		                		if(wowzSession.handleProtocolMessage(header, buff, index, Math.min(header.size, 512)).action == WOWZProtocolMsgResponse.ACTION_CLOSE)
				                {
					                WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(17 * 61, "")+response.description);
				                    killConnection(vhost, client);
				                }
		                		
		                		index+=Math.min(header.size, 512);
		                		continue;
		                	}

		                	wmsHeaderNumber = header.cid;
		                }
		                
		            	// look up the AMF object of this chunk stream
		                if(lastWMSHeaderNumber != wmsHeaderNumber)
		                {
		    	        	// When the id is new, reqAMFObjs is padded with nulls up to the id so
		    	        	// it can be indexed directly. Example: id 5 with a 3-element list adds
		    	        	// three nulls and then sets index 5.
		    	        	amfobj = wmsHeaderNumber < reqAMFObjs.size() ? reqAMFObjs.get(wmsHeaderNumber) : null;

		    	            if (amfobj == null)
		    	            {
		    	                amfobj = new AMFObj(wmsHeaderNumber, client.getObjectEncoding());
		    	                
		    	                while (reqAMFObjs.size() <= wmsHeaderNumber)
		    	                	reqAMFObjs.add(null);

		    	                reqAMFObjs.set(wmsHeaderNumber, amfobj);
		    	            }
		    	            
		    	            lastWMSHeaderNumber = wmsHeaderNumber;
		    	        }

		                // A fresh header resets size, type and src. An absolute timecode replaces
		                // the stored one, while a relative one is added to it.
		                if (header != null)
		                {
		                	amfobj.setSize(header.size);
		                	amfobj.setType(header.type);
		                	amfobj.setSrc(header.src);
		                	if (header.isTimecodeAbs)
		                		amfobj.setAbsTimecodeLong(header.timecode);
		                	else
		                		amfobj.incAbsTimecode(header.timecode);
		                }

		                src = amfobj.getSrc();
		                type = amfobj.getType();

		                // Bytes still needed to fill the object's container. A negative value
		                // means more bytes were stored than the size allows. It is logged with up
		                // to 128 hex bytes from saveIndex, the connection is killed, and the value
		                // is forced to zero so index never moves backward.
		                objContainerBytesRemaining = amfobj.getSize() - amfobj.getByteContainerLevel();
			            if (objContainerBytesRemaining < 0)
			            {
			            	String flashVer = client.getFlashVer();
			            	if (flashVer == null)
			            		flashVer = JSON.lastIndexOf("", 552 / 79);

		                    String packetDump1 = "";
		                    if (saveIndex>=0)
		                    {
			                    int baseOffset = saveIndex;
			                    int dumpLength = 128;
			                    if (dumpLength > bytesRemaining - baseOffset)
			                    	dumpLength = bytesRemaining - baseOffset;
			                    if (dumpLength > 0)
			                        packetDump1 = BufferUtils.encodeHexString(buff, baseOffset, dumpLength);
	                		}

			            	WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.lastIndexOf("", 94 - 31)+client.getClientId()+""+flashVer+Base64.subSequence(37 * 5, "")+headerSize+""+amfobj.getByteContainerLevel()+""+packetDump1);

		                    // general server side packet dump 
	                        if(!doPacketDump)
	                        {
	                        	doPacketDump = true;
	                        }
		            		
				            killConnection(vhost, client);
				            
				            objContainerBytesRemaining = 0;
			            }

			            // take what is available and continue the aggregate with the next buffer
			            if (objContainerBytesRemaining > bytesRemaining - index)
			            {
			            	objContainerBytesRemaining = bytesRemaining - index;
			            	leftOverCID = wmsHeaderNumber;
			            }
		            }
		            else		// handle chunked packets
		            {
		            	headerSize = 1;
			        	// The top two bits choose the header length: 0x00 gives 12, 0x40 gives 8,
			        	// 0x80 gives 4, and 0xC0 gives 1.
			        	int chunkHeaderSize = (buff[index] & 0xC0);

			            switch(chunkHeaderSize)
			            {
							case 0: headerSize = 12; break;
							case 64: headerSize = 8; break;
							case 128: headerSize = 4; break;
							case 192: headerSize = 1; break;
							default:
							{
			            		String flashVer = client.getFlashVer();
			            		if (flashVer == null)
			            			flashVer = Base64.subSequence(-20 - -50, "");

			                    String packetDump1 = "";
			                    if (saveIndex>=0)
			                    {
				                    int baseOffset = saveIndex;
				                    int dumpLength = 128;
				                    if (dumpLength > bytesRemaining - baseOffset)
				                    	dumpLength = bytesRemaining - baseOffset;
				                    if (dumpLength > 0)
				                        packetDump1 = BufferUtils.encodeHexString(buff, baseOffset, dumpLength);
	                    		}

			            		WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.lastIndexOf("", -12 - 1)+client.getClientId()+""+flashVer+JSON.lastIndexOf("", 4 + 45)+chunkHeaderSize+JSON.lastIndexOf("", 78 + 30)+packetDump1);

			                    // general server side packet dump 
		                        if(!doPacketDump)
		                        {
		                        	doPacketDump = true;
		                        }
	            			    		
			            		killConnection(vhost, client);
			            		break;
			            	}
			            }

			            int count = 0;	// number of extended chunk stream id bytes

			        	// Example: a first byte of 0x43 gives header size 8 and stream id 3.
			        	wmsHeaderNumber = buff[index] & 0x3f;		// low 6 bits hold the chunk stream id
		
			            // Ids 0 and 1 mean the real id follows in one or two bytes and is offset
			            // by 64. For example, low bits 0 followed by a byte of 10 give id 74.
			            // index steps past the flag byte and then by count-1, so the index++ below
			            // lands just after the id bytes.
			            if(wmsHeaderNumber<=1)
			            {
			            	index++;		// skip cid flags

			            	count += wmsHeaderNumber + 1;
				            // If the extended id bytes are not all present, the loop rewinds to
				            // saveIndex and the header is kept as leftover for the next call.
				            if (index+count > bytesRemaining)
				            {
				            	index = saveIndex;
				            	break;
				            }
			            	wmsHeaderNumber = 64 + BufferUtils.byteArrayToInt(buff, index, count, true);

		            		index+=count-1;	// add extended byte-count -1 for the following index++
			            }
			            
		            	// look up the AMF object of this chunk stream
		                if(lastWMSHeaderNumber != wmsHeaderNumber)
		                {
		    	        	amfobj = wmsHeaderNumber < reqAMFObjs.size() ? reqAMFObjs.get(wmsHeaderNumber) : null;

		    	            if (amfobj == null)
		    	            {
		    	                amfobj = new AMFObj(wmsHeaderNumber, client.getObjectEncoding());
		    	                
		    	                while (reqAMFObjs.size() <= wmsHeaderNumber)
		    	                	reqAMFObjs.add(null);

		    	                reqAMFObjs.set(wmsHeaderNumber, amfobj);
		    	            }
		    	            
		    	            lastWMSHeaderNumber = wmsHeaderNumber;
		    	        }

			            // The remaining header bytes must all be present before any field is read;
			            // otherwise the loop rewinds to saveIndex and the header is retried later.
			            if (index+headerSize+count > bytesRemaining)
			            {
			            	index = saveIndex;
			            	break;
			            }

			        	index++;

			            long timecode = -1;
			            if(headerSize>=4)
			            {
			            	// A 3-byte timecode of 0x00FFFFFF marks that a 4-byte extended
			            	// timecode follows the header; the flag is stored on the AMFObj.
			            	timecode = BufferUtils.byteArrayToInt(buff, index, 3, false);
			            	
			            	amfobj.setLongTimecode(timecode==0x00FFFFFF);
			            	
			            	index+=3;
			            }
			            
			            // Headers of 8 and 12 bytes carry a 3-byte packet size and a 1-byte type,
			            // and a 12-byte header adds a 4-byte src.
			            if (headerSize >= 8)
			            {
			            	int packetSize = BufferUtils.byteArrayToInt(buff, index, 3, false);
			            	index+=3;

			            	amfobj.setSize(packetSize);
			            	amfobj.setType(buff[index] & 0xFF);
			            	index++;
			            }

			            if (headerSize == 12)
			            {
			                amfobj.setSrc(BufferUtils.byteArrayToInt(buff, index, 4, true));
			                index+=4;
			            }
			            
			            // The flag can come from an earlier header on this stream. A 1-byte
			            // continuation header of a packet that used an extended timecode therefore
			            // still reads 4 extra bytes. The flag is cleared when the packet
			            // completes.
			            if(amfobj.isLongTimecode())
			            {
				            if (index+4 > bytesRemaining)
				            {
				            	index = saveIndex;
				            	break;
				            }			            	
			            	timecode = BufferUtils.byteArrayToLong(buff, index, 4, false);
			            	index+=4;
			            }

			            src = amfobj.getSrc();
				        type = amfobj.getType();

				        // A chunk body holds at most receiveChunkSize bytes, or fewer when the
				        // packet needs less. Example: chunk size 128 and packet size 300 with 256
				        // bytes stored takes 44 bytes.
				        objContainerBytesRemaining = receiveChunkSize;

				        // A header of 4 bytes or more starts a new packet, so any bytes still held
				        // for this stream are discarded.
				        if(headerSize>=4)
				        {
					        amfobj.clearByteContainer();
				        }
				        
				        int containerBytesLeft = amfobj.getSize() - amfobj.getByteContainerLevel();
			            if (containerBytesLeft < 0)
			            {
			            	String flashVer = client.getFlashVer();
			            	if (flashVer == null)
			            		flashVer = JSON.lastIndexOf("", 21 + 50);

		                    String packetDump1 = "";
		                    if (saveIndex>=0)
		                    {
			                    int baseOffset = saveIndex;
			                    int dumpLength = 128;
			                    if (dumpLength > bytesRemaining - baseOffset)
			                    	dumpLength = bytesRemaining - baseOffset;
			                    if (dumpLength > 0)
			                        packetDump1 = BufferUtils.encodeHexString(buff, baseOffset, dumpLength);
	                		}

			            	WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.lastIndexOf("", 1199 / 190)+client.getClientId()+""+flashVer+JSON.lastIndexOf("", 89 + 60)+headerSize+""+amfobj.getByteContainerLevel()+""+packetDump1);

		                    // general server side packet dump 
	                        if(!doPacketDump)
	                        {
	                        	doPacketDump = true;
	                        }
		            		
				            killConnection(vhost, client);
				            
				            containerBytesLeft = 0;
			            }

			            if (objContainerBytesRemaining > containerBytesLeft)
			            	objContainerBytesRemaining = containerBytesLeft;

			            // If the chunk body is not all here, missingBytes records how many more
			            // are needed, and the whole chunk including its header is kept. Example:
			            // 128 needed with 50 present gives missingBytes 78. The next call then
			            // copies the stored bytes plus exactly 78 new ones into one array.
			            if (index + objContainerBytesRemaining > bytesRemaining)
			            {
		                	missingBytes = objContainerBytesRemaining - (bytesRemaining - index);
			            	index = saveIndex;
			                break;
			            }

			            // With a 1-byte header no timecode was read, so the stored one is reused.
			            // A value read from a 4 or 8 byte header without an extended timecode is
			            // stored for later 1-byte headers.
			            if (timecode == -1L)
			            	timecode = amfobj.getTimecode();
			            else if (headerSize < 12 && !amfobj.isLongTimecode())
			            	amfobj.setTimecode(timecode);

			            // the absolute timecode is updated on the first chunk of a packet
			            if (amfobj.isByteContainerEmpty())
			            {
			            	// The value before this packet's update; zero marks the first packet
			            	// seen on this stream.
			            	long absTimecode = amfobj.getAbsTimecode();

			            	// An extended timecode is taken as absolute.
			            	if (amfobj.isLongTimecode())
			            	{
			            		amfobj.setAbsTimecodeLong(timecode);
			            		Base64.subSequence(180 / 53, "");
			            	}
			            	else if (headerSize == 12)
			            	{
			            		// Example: a stored absolute of 16777232 has high bits 16777216
			            		// and low bits 16. A new timecode of 16777000 is at least
			            		// 16776966, so the adjusted value is 16777216 - 16777216 +
			            		// 16777000 = 16777000 rather than a jump forward.
			            		long currentTimecode = amfobj.getAbsTimecode();
			            		long highBits = currentTimecode & ~0xffffffL;
			            		long lowBits = currentTimecode & 0xffffffL;

			            		// a short timecode just below the 24 bit limit right after a rollover belongs to the previous cycle
			            		if (highBits > 0L && (lowBits <= TIMEROLLOVERSLOP && timecode >= 16776966L))
			            		{
			            			long adjustedTimecode = highBits - 16777216L + timecode;
			            			amfobj.setAbsTimecodeLong(adjustedTimecode);
			            			JSON.lastIndexOf("", 82 - 65);
			            			WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.lastIndexOf("", 76 - 14)+highBits+Base64.subSequence(819 / 177, "")+lowBits+Base64.subSequence(113 - 45, "")+timecode+Base64.subSequence(5 * 27, "")+adjustedTimecode);
			            		}
			            		else
			            		{
			            			// A 12-byte header carries an absolute 24-bit value. On the
			            			// first packet it also becomes the relative timecode reused by
			            			// later 1-byte headers.
			            			amfobj.setAbsTimecodeShort(timecode);
			            			if (absTimecode == 0L)
			            				amfobj.setTimecode(timecode);
			            			JSON.lastIndexOf("", 76 + 12);
			            		}
			            	}
			            	else
			            	{
			            		// Headers of 4 and 8 bytes carry a delta that is added to the
			            		// absolute timecode.
			            		amfobj.incAbsTimecode(timecode);
			            		Base64.subSequence(2 + 102, "");
			            	}
			            }
		            }

		            boolean packetcomplete = false;
		            
		            List<AMFObjChunk> chunks = null;
		            // Each chunk gets a rising counter that is stored on its AMFObj; the
		            // stuck-packet check compares these counters.
		            long reqChunkCounter = client.incAndGetLastReqChunkCounter();
		            AMFObjChunk chunk = null;

		            // The chunk records this span of buff, and the container level grows by the
		            // same count; the packet is complete once the level reaches its size.
		            amfobj.addChunk(buff, index, objContainerBytesRemaining);
		            amfobj.incByteContainerLevel(objContainerBytesRemaining);

		    		amfobj.setChunkCounter(reqChunkCounter);

		    		packetcomplete = amfobj.isByteContainerFull();

		    		if(packetcomplete)
		    		{
		    			chunks = amfobj.getChunks();		// when complete
		            	if(chunks.size()>0)
		            		chunk = chunks.get(0);
	
		    			// Resets the level and the extended-timecode flag so the stream's next
		    			// packet starts clean; chunk and chunks were taken first.
		    			amfobj.clearByteContainer();
		    			
		    			amfobj.setLongTimecode(false);
					}

		    		// detect stuck partial packets
	                if((reqChunkCounter % 100) == 0L)
	                {
				        long chunkBytes = 0L;
			    		long requestedBytes = 0L;
			    		long chunkAge = 0L;

			    		for(AMFObj amfobj2 : reqAMFObjs)
				        {
				        	if(amfobj2==null)
				        		continue;
				        	
				        	long containerBytesRemaining = amfobj2.getByteContainerLevel();

				        	if(containerBytesRemaining<=0L)
				        		continue;

				        	// sum the total requested bytes
				        	chunkBytes += containerBytesRemaining;
				        	
				        	if(amfobj2.getChunkCounter()!=reqChunkCounter && amfobj2.getId() > 63)	// filter out active chunk
				        	{
				        		long tmpChunkAge = reqChunkCounter - amfobj2.getChunkCounter();

				        		if(tmpChunkAge > chunkAge)
				        			chunkAge = tmpChunkAge;		// adopt the oldest pending chunk age

				        		requestedBytes += containerBytesRemaining;
				        	}
				        }
			            
			            // kill the connection when too many bytes are pending
			    		long maximumPendingReadBytes = client.getMaximumPendingReadBytes();

			        	if(maximumPendingReadBytes>0L && requestedBytes>maximumPendingReadBytes)
			        	{
		            		String flashVer = client.getFlashVer();
		            		if (flashVer == null)
		            			flashVer = Base64.subSequence(27 * 3, "");
		            		
			            	WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(615 / 132, "")+client.getClientId()+""+flashVer+Base64.subSequence(51 * 13, "")+type+JSON.lastIndexOf("", 15 - 46)+amfobj.getSize()+JSON.lastIndexOf("", 224 / 48)+requestedBytes+""+maximumPendingReadBytes);

						    killConnection(vhost, client);
			        	}
	                }

		            if(packetcomplete)
		            {
			            java.util.Iterator<AMFObjChunk> chunkIterator;
						
		            	//processing the data results
			            if((type == 8 || type == 9 || type == 18 || type == 15) && src > 0)
			            {
	                        if (src != lastSrc)
	                        	mediaStream = streams.getStream(client, src);

	                        if (mediaStream != null)
	                        {
	                        	IClient mediaStreamClient = mediaStream.getClient();
	                        	if (mediaStreamClient != null && mediaStreamClient.getClientId() != client.getClientId())
	                        		mediaStream = null;
	                        }
	                        
	                        if (mediaStream != null)
	                        {
	                        	lastSrc = src;
		                        int size = amfobj.getSize();

	                            if (type == 8)
	                            {
	                                mediaStream.setAudioSize(size);
	                                mediaStream.setAudioTC(amfobj.getAbsTimecode());
	                                mediaStream.setHeaderSize(headerSize);

	                                mediaStream.startAudioPacket();
	                                
									chunkIterator = chunks.iterator();
									while(chunkIterator.hasNext())
									{
										AMFObjChunk chunk2 = chunkIterator.next();
				                        mediaStream.addAudioData(chunk2.buffer,chunk2.offset, chunk2.len);
									}
	                            }
	                            else if (type == 9)
	                            {
	                                mediaStream.setVideoSize(size);
	                                mediaStream.setVideoTC(amfobj.getAbsTimecode());
	                                mediaStream.setHeaderSize(headerSize);

	                                mediaStream.startVideoPacket();

									chunkIterator = chunks.iterator();
									while(chunkIterator.hasNext())
									{
										AMFObjChunk chunk2 = chunkIterator.next();
				                        mediaStream.addVideoData(chunk2.buffer, chunk2.offset, chunk2.len);
									}
	                            }
	                            else if (type == 18 || type == 15)
	                            {
	                                mediaStream.setDataType(type);
	                                mediaStream.setDataSize(size);
	                                mediaStream.setDataTC(amfobj.getAbsTimecode());
	                                mediaStream.setHeaderSize(headerSize);

	                                mediaStream.startDataPacket();

									chunkIterator = chunks.iterator();
									while(chunkIterator.hasNext())
									{
										AMFObjChunk chunk2 = chunkIterator.next();
			                            mediaStream.addDataData(chunk2.buffer, chunk2.offset, chunk2.len);
									}
	                            }

	                            // record total bytes including decoding overhead
	                            int totalBytes = size+headerSize+(size/receiveChunkSize);		// header + (data bytes + dechunking flags bytes)

	                            client.incrementMediaInBytes(totalBytes);
	                        	mediaStream.incrementMediaInBytes(totalBytes);		// stream level byte counter
	                        }
	                        else
	                        {
	                        	lastSrc = -1;
	                        }
			            }
			            
			            if (type == 8 || type == 9)
			            {
			            	// audio and video packets were handled above
				        }
				        else if (type == 1)
				        {
				            // A type 1 message replaces the chunk size read from its first chunk.
				            // This affects the remaining chunks of this buffer as well as later
				            // calls.
				            if (chunk!=null)
				            	receiveChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);

				            client.setReceiveChunkSize(receiveChunkSize);
				        }
				        else if (type == 3)
				        {
				            // the value is read but not used
				            if (chunk!=null)
				            	BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
				        }
				        else if (type == 4)
				        {
				            // The first two bytes hold an event code. Event 3 then carries two
				            // 4-byte values, at offsets 2 and 6.
				            int eventCode = 0;
				            if (chunk!=null)
				            	eventCode = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);

				            if (eventCode == 3)
				            {
				                int specialCode = 0;
				                int bufferTime = 0;
				                if (chunk!=null)
				                {
				                	specialCode = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
				                	bufferTime = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+6, 4);
				            	}

				                // A zero value sets the client's buffer time. Any other value
				                // builds a four-item AMF list as a type 20 function with src set
				                // to that value, and runs it at once through flushFunction.
				                if (specialCode == 0)
				                {
			                    	client.setBufferTime(bufferTime);
				                }
				                else
				                {
									AMFDataList sendList = new AMFDataList();

									sendList.add(new AMFDataItem(Base64.subSequence(1221 / 214, "")));
				                	sendList.add(new AMFDataItem(0.0));
									sendList.add(new AMFDataItem());
									sendList.add(new AMFDataItem((double)bufferTime));

									byte[] sendData = sendList.serialize();
				                	
									RequestFunction f = new RequestFunction();

									f.setSize(sendData.length);
									f.setSrc(specialCode);
									f.setType(20);
									f.setTimecode(amfobj.getAbsTimecode());
									f.setWmsNumber(wmsHeaderNumber);

									f.addData(sendData, 0, sendData.length);
									functionList.add(f);

									flushFunction(vhost, client, functionList, f);
				                }
			                }
			                else if (eventCode == 6)
			                {
							    int flushedMS = 0;
							    if (chunk!=null)
							    	flushedMS = BufferUtils.byteArrayToInt(chunk.buffer,chunk.offset+2, 4);

							    // The four bytes read from offset 2 are written into bytes 2 to 5
							    // of this six-byte reply. The reply is queued on the client's
							    // response list with type 4 and return number 2.
							    byte[] flushedData = new byte[]{0, 7, 0, 0, 0, 0};
							    BufferUtils.intToByteArray(flushedMS, flushedData, 2, 4);
							    ResponseFunction f = new ResponseFunction(client);
							    f.createBroadcastMessage(ByteBuffer.wrap(flushedData));
							    f.setRetAMFNumber(2);
							    f.setType(4);
							    client.getRespFunctions().add(f);
			                }
			                else if(eventCode == 7)
			                {
							    int returnedMS = 0;
							    if (chunk!=null)
							    	returnedMS = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);

							    // The value from offset 2 is passed to handlePingResult.
							    client.handlePingResult(returnedMS, true);
			                }
			            }
				        else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
				        {	
				            // Command, data and shared types are collected into a RequestFunction
				            // keyed by stream id.
				            Integer wmsKey = new Integer(wmsHeaderNumber);
				            RequestFunction sobj = partialFunctions.get(wmsKey);
				        
				        	// A size of zero or less is logged with a hex dump of the first chunk
				        	// and kills the connection. A function is still created below but is
				        	// not added to functionList.
				        	if(amfobj.getSize()<=0)
				        	{
			            		String flashVer = client.getFlashVer();
			            		if (flashVer == null)
			            			flashVer = Base64.subSequence(429 / 89, "");
			            		
			            		String packetDump1 = "";				                    
			                    if (saveIndex>=0 && chunk!=null)
			                        packetDump1 = BufferUtils.encodeHexString(chunk.buffer, chunk.offset, chunk.len);
			            		
			            		WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.lastIndexOf("", 216 / 59)+client.getClientId()+""+flashVer+JSON.lastIndexOf("", 53 * 27)+type+Base64.subSequence(34 + 51, "")+amfobj.getSize()+""+packetDump1);

			                    // general server side packet dump 
		                        if(!doPacketDump)
		                        {
		                        	doPacketDump = true;
		                        }

			            		killConnection(vhost, client);
				        	}
				        	
				        	boolean notInSobj = sobj==null?true:false;

				        	// a new function is always created for a completed packet
				        	if(!notInSobj)
				        		notInSobj = true;

				        	if(notInSobj)
				        	{
		    					// Any function stored under this key is replaced by the new one,
		    					// which takes size, src, type, absolute timecode and header size
		    					// from the AMFObj.
		    					sobj = new RequestFunction();

		    					sobj.setSize(amfobj.getSize());		// full packet size
		    					sobj.setSrc(amfobj.getSrc());
		    					sobj.setType(type);
		    					sobj.setTimecode(amfobj.getAbsTimecode());
		    					sobj.setWmsNumber(wmsHeaderNumber);
		    					sobj.setHeaderSize(headerSize);
		    					
		    					partialFunctions.put(wmsKey, sobj);

			            		if(amfobj.getSize() > 0)
			            			functionList.add(sobj);
				        	}

				            if(sobj!=null)
				            {
								// Copies every chunk of the completed packet. The key is then
								// removed from partialFunctions, and flushFunction runs the
								// function if it reports itself no longer partial.
								chunkIterator = chunks.iterator();
									
								while(chunkIterator.hasNext())
								{
				                	chunk = chunkIterator.next();
				                	sobj.addData(chunk.buffer, chunk.offset, chunk.len);
				                }
				                
				            	if(packetcomplete)				// packet is complete, no longer partial
				            		partialFunctions.remove(wmsKey);

	                            flushFunction(vhost, client, functionList, sobj);
				            }
				            else
				            {
				                WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(41 * 33, ""));
				                if(!doPacketDump)
				                    doPacketDump = true;
				            }
			            }
		            }	// if(packetcomplete)

		            // Moves past the chunk body; the loop ends once index reaches the region's
		            // end.
		            index+=objContainerBytesRemaining;

		            if(index>=bytesRemaining)
		            	break;
		            
	            }	// while loop
		        
		        if(index<bytesRemaining)
		        {
		        	// The unparsed tail is stored together with missingBytes and any open
		        	// aggregate id. When everything was consumed but an aggregate continues, only
		        	// the id is kept.
		        	client.setLeftOverData(buff, index, bytesRemaining-index, missingBytes, leftOverCID);
		        }
		        else if(leftOverCID>=0)
		        {
		        	client.setLeftOverData(null, 0, 0, 0, leftOverCID);
		        }
	        }	// for loop ends here
	        
	        // Functions still partial move from functionList into the client's store, keyed by
	        // stream id. The start of the next call restores them into both maps.
	        Iterator<RequestFunction> iterator = functionList.iterator();
			while (iterator.hasNext())
			{
				RequestFunction f = iterator.next();
				if (f.isPartial())
				{
					client.addPartialFunction(new Integer(f.getWmsNumber()), f);
					iterator.remove();
				}
			}
		}
        catch (Exception e)
        {
        	// Any exception is logged with its text and stack trace and the method returns; the
        	// finally block still runs.
        	WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.lastIndexOf("", 41 * 45)+e.toString());
            e.printStackTrace();
            return;
        }
		finally
		{
			// The input buffer is released on every path, including the early return.
			in.release();
		}
	}
}
