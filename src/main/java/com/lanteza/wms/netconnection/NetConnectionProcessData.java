/*
 * Reassembles the bytes arriving on one connection into whole messages and dispatches them. Bytes
 * saved on the connection by the previous call are put in front of the new bytes. The data is then
 * walked chunk by chunk, using either the session's WOWZ header parser or a chunk header whose
 * length comes from the first byte. Each chunk is appended to a per-channel AMFObj kept in the
 * connection's reqAMFObjs list. A full object is routed by type: media goes to a stream, control
 * types are handled inline, and command and data types become RequestFunction objects for
 * NetConnectionProcessFunctions. Incomplete bytes are stored back with setLeftOverData, so calls
 * for one connection must follow arrival order.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

/**
 * Holds no parsing state of its own; everything that must survive between calls (leftover bytes,
 * partial functions, per-channel objects, chunk size) is read from and written back to the
 * INetConnection.
 */
public class NetConnectionProcessData
{
	/**
	 * Logs the client id, then closes the connection. A failure from close is logged instead of
	 * thrown, so the caller can still break out of its parse loop normally.
	 */
	private static void closeConnection(INetConnection conn)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.subSequence(13 * 13, "")+conn.getClientId());
		if(conn != null)
		{
			try 
			{
				conn.close();
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence(116 + 52, "")+e.toString());
			}
		}
	}
	
	/**
	 * The new data is the last remote bytes before buffer's limit. The cid argument is overwritten
	 * from each header before it is used. On return, newRequestFunctions holds only functions that
	 * are not partial. The buffer is released in the finally block, so callers must not touch it
	 * afterwards.
	 */
	public static void processNextRequest(INetConnection conn, ByteBuffer buffer, int cid, int remote, List newRequestFunctions)
	{
		try
		{
				// Parsing runs over dataBTA from index start up to, but not including, kt.
				byte[] dataBTA = null;
				byte[] leftOverData = null;
				int start = 0;
				int kt = remote;
				int leftOverCID = conn.getLeftOverCID();
	
				leftOverData = conn.getLeftOverData();
				conn.clearLeftOverData();
				
				if(leftOverData != null)
				{
					// Leftover bytes are copied first and the new bytes after them, so a header
					// split across two reads becomes contiguous. Example: 10 leftover bytes and
					// remote 100 give kt 110, with the new bytes at indexes 10 to 109.
					kt = leftOverData.length +remote;
					dataBTA = new byte[kt];
					System.arraycopy(leftOverData, 0, dataBTA, 0, leftOverData.length);
					 
					buffer.position(buffer.limit()-remote);
					buffer.get(dataBTA, leftOverData.length, remote);
				}
				else
				{
					try 
					{
						// Where possible the buffer's backing array is read in place. Example:
						// limit 300 and remote 100 give start 200 and kt 300.
						dataBTA = buffer.array();
						start = buffer.limit()-remote;
						kt+=start;
					} 
					catch(Exception e)
					{
					}
					// When no backing array was obtained, because array() threw, the new bytes are
					// copied into a fresh array indexed from 0.
					if(dataBTA == null)
					{
						dataBTA = new byte[remote];
						buffer.position(buffer.limit()-remote);
						buffer.get(dataBTA);
					}
				}
				
				// functions still pending from the previous call are carried over
				Map partialFunctions = new HashMap();
				// Functions left unfinished by the previous call are keyed by channel id, so
				// continuation data can find them. They are also put into the caller's list and
				// cleared from the connection; any still partial are re-added at the end.
				Map connPartialFunctions = conn.getPartialFunctions();
				for (Integer key : (Set<Integer>)connPartialFunctions.keySet())
				{
					partialFunctions.put(key, connPartialFunctions.get(key));
					newRequestFunctions.add(connPartialFunctions.get(key));
				}
				conn.clearPartialFunctions();
				
				List reqAMFObjs = conn.getReqAMFObjs();
				MediaStreamMap streams = conn.getStreams();
				// Local copy of the negotiated chunk size; a type 1 message updates it for the
				// rest of this call and on the connection.
				int receiveChunkSize = conn.getReceiveChunkSize();
				IMediaStream stream = null;
				int lastSrc = -1;
				AMFObj amfObj = null;
				int lastCid = -1;
				// The first protocol error in a call closes the connection and ends the loop; this
				// flag keeps closeConnection from running twice.
				boolean errorReported = false;
				int protocol = conn.getProtocol();
				WOWZSession ss = conn.getWowzSession();
				
				int i = start;
	
				int ckSize = 0;
				
				while(true)
				{
					// Whenever a header or payload is incomplete, i is reset to here, so the whole
					// partial unit is saved as leftover and parsed again next time.
					int lastStartPos = i;
					
					int type;
					int src;
					int chunkSize;
									
					if(protocol == WOWZTCP)
					{
						// Parse header
						
						WOWZHeader hdr = null;
						
						// A saved channel id means the previous call stopped inside a payload, so
						// the bytes continue that object without a new header.
						if(leftOverCID >= 0)
						{
							cid = leftOverCID;
							leftOverCID = -1;
						}
						else
						{
							hdr = ss.parseHeader(dataBTA, i, kt-i);
							
							if(hdr != null)
							{
								int msgHdrSize = ss.getHeaderSize(hdr.flags);							
								// Parsing waits until the header and up to 512 payload bytes are
								// present; otherwise everything from lastStartPos is kept for the
								// next call.
								if(i+msgHdrSize+Math.min(hdr.size, 512) > kt)
								{
									i = lastStartPos;
									break;
								}
								i += msgHdrSize;
							}
							else
							{
								break;
							}
	
							WOWZProtocolMsgResponse message = ss.handleMessage(hdr, dataBTA, i, Math.min(hdr.size, 512));
							
							if(message.action == WOWZProtocolMsgResponse.ACTION_CLOSE)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.subSequence(-21 - 26, "")+message.description);
								closeConnection(conn);
							}

							// Protocol messages use their payload, at most 512 bytes, inside the
							// session and never reach AMF assembly.
							if(hdr.isProtocol)
							{
								WOWZProtocolMsgResponse protocolMessage = ss.handleProtocolMessage(hdr, dataBTA, i, Math.min(hdr.size, 512));
								
								if(protocolMessage.action == WOWZProtocolMsgResponse.ACTION_CLOSE)
								{
									WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.lastIndexOf("", 19 * 33)+message.description);
									closeConnection(conn);
								}
								
								i += Math.min(hdr.size, 512);
								continue;
							}
							else
							{
								cid = hdr.cid;
							}
						}
						
						if(lastCid != cid)
						{
							// reqAMFObjs is indexed by channel id and padded with nulls as needed.
							// Example: cid 5 with a list of size 2 adds nulls at 2 to 5, then
							// stores the new object at 5.
							amfObj = (cid < reqAMFObjs.size())?(AMFObj)reqAMFObjs.get(cid):null;
							if(amfObj == null)
							{
								amfObj = new AMFObj(cid, conn.getObjectEncoding());
								while(reqAMFObjs.size() <= cid)
								{
									reqAMFObjs.add(null);
								}
								reqAMFObjs.set(cid, amfObj);
							}
							
							lastCid = cid;
						}
	
						// Only a fresh header resets size, type, source and timecode and empties
						// the container. A continuation keeps what has already been gathered.
						if(hdr != null)
						{
							amfObj.setSize(hdr.size);
							amfObj.setType(hdr.type);
							amfObj.setSrc(hdr.src);
							
							if(hdr.isTimecodeAbs)
								amfObj.setAbsTimecodeLong(hdr.timecode);
							else
								amfObj.incAbsTimecode(hdr.timecode);
							
							amfObj.clearByteContainer();
						}
						
						src = amfObj.getSrc();
						type = amfObj.getType();

						// Bytes still missing from the current object.
						chunkSize = amfObj.getSize() - amfObj.getByteContainerLevel();
	
						if(chunkSize < 0)
						{
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.lastIndexOf("", -62 - 37)+chunkSize);
							if (!errorReported) {
								errorReported = true;
								closeConnection(conn);
								break;
							}
							else 
                            {
								chunkSize = 0;
							}
						}
						
						// If the object runs past the data, whatever is there is taken and the
						// channel id is kept, so the next call continues without a header.
						if(chunkSize > (kt-i))
						{
							chunkSize = kt-i;
							leftOverCID = cid;
						}
					}
					else
					{

						// Get chunk header size & cid
						
					    int chunkHdrSize = 1;
					    
					    // The top two bits of the first byte give the header length: 0 gives 12
					    // bytes, 64 gives 8, 128 gives 4 and 192 gives 1.
					    switch (dataBTA[i] & 192)
					    {
					      case 192:
					        chunkHdrSize = 1;
					        break;
					      case 128:
					        chunkHdrSize = 4;
					        break;
					      case 64:
					        chunkHdrSize = 8;
					        break;
					      case 0:
					        chunkHdrSize = 12;
					        break;
					      default:
					        {
					        String hs = Integer.toHexString(0xFF&dataBTA[i]);
					        WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.subSequence(7 * 63, "")+hs+Base64.subSequence(1269 / 213, "")+i);
					        if(!errorReported)
					        {
					        	errorReported = true;
					        	closeConnection(conn);
					        }
					        }
					        break;
					     }
	
					     int cidBytes = 0;
					     // The low six bits are the channel id. The values 0 and 1 mean that one
					     // or two more bytes follow, and the id is 64 plus the integer read from
					     // them.
					     cid = dataBTA[i] & 63;
					     if (cid <= 1)
					     {
					    	 i += 1;
						     cidBytes = 1 + cid;
						     if (i + cidBytes > kt)
						     {
						    	 i = lastStartPos;
						    	 break; 
						     }
					    
						     cid = 64 + BufferUtils.byteArrayToInt(dataBTA, i, cidBytes, true);
						     // i stops one short here because the i++ below steps over the last
						     // header byte, leaving i just past the id bytes in both cases.
						     i += cidBytes - 1;
					     }
	
					     if(lastCid != cid)
					     {
							amfObj = (cid < reqAMFObjs.size())?(AMFObj)reqAMFObjs.get(cid):null;
							if(amfObj == null)
							{
								amfObj = new AMFObj(cid, conn.getObjectEncoding());
								while(reqAMFObjs.size() <= cid)
								{
									reqAMFObjs.add(null);
								}
								reqAMFObjs.set(cid, amfObj);
							}
							lastCid = cid;
					     }
						
	
					     if (i + chunkHdrSize + cidBytes > kt)
					     {
					    	 i = lastStartPos;
					    	 break;
					     }
						
						i++;
						
						long curo = -1L;
						
					     if (chunkHdrSize >= 4)
					     {
					    	 // A 3-byte timestamp. The value 0xFFFFFF flags that an extended
					    	 // 4-byte timestamp follows the rest of the header.
					    	 curo = BufferUtils.byteArrayToInt(dataBTA, i, 3, false);
						     amfObj.setLongTimecode(curo == 0xFFFFFF);
						     i += 3;
					     }
					     
					     if (chunkHdrSize >= 8)
					     {
					    	 // Headers of 8 or 12 bytes add a 3-byte message length and a 1-byte
					    	 // type; a 12-byte header adds a 4-byte source after that.
					    	 int chunkReqSize = BufferUtils.byteArrayToInt(dataBTA, i, 3, false);
					    	 
					    	 i += 3;
						     amfObj.setSize(chunkReqSize);
						     
						     amfObj.setType(dataBTA[i] & 255);
						     i++;
					     }
	
	
					     if (chunkHdrSize == 12)
					     {
					    	 amfObj.setSrc(BufferUtils.byteArrayToInt(dataBTA, i, 4, true));
						     i += 4;
					     }
					     
					     // The extended-timestamp flag is stored on the object, so a 1-byte header
					     // on that channel also reads the 4 extra bytes. It is cleared when the
					     // object completes.
					     if (amfObj.isLongTimecode())
					     {
					    	 if (i + 4 > kt)
					    	 {
					    		 i = lastStartPos;
					    		 break;
					    	 }
					    
					    	 curo = BufferUtils.byteArrayToLong(dataBTA, i, 4, false);
					    	 amfObj.setTimecode(curo);
					    	 i += 4;
					     }			
	
						src = amfObj.getSrc();
	
						type = amfObj.getType();
						
						// Each chunk carries the smaller of the negotiated chunk size and the
						// bytes still missing. Example: chunk size 128 and an object of 300 with
						// 256 already received give a 44-byte chunk.
						chunkSize = receiveChunkSize;
						
						// Headers of 4 or more bytes start a new message, so anything gathered
						// before on this channel is dropped.
						if (chunkHdrSize >= 4)
						{
							amfObj.clearByteContainer();
						}
	
						int objSize;
					    if ((objSize = amfObj.getSize() - amfObj.getByteContainerLevel()) < 0)
					    {
					    	WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.lastIndexOf("", 27 + 22)+objSize);
					    	if (!errorReported) {
					    		errorReported = true;
					    		closeConnection(conn);
					    		break;
					    	}else {
					    		objSize = 0;
					    	}
					    }
					    
					    if (chunkSize > objSize)
						{
					    	chunkSize = objSize;
						}
					    
					     // A chunk's payload is only used once all of it has arrived; otherwise
					     // the header is rewound and kept too.
					     if (i + chunkSize > kt)
					     {
					    	 i = lastStartPos;
					    	 break;
					     }
	
					     // curo stays -1 only for 1-byte headers, which reuse the channel's stored
					     // timecode. Other non-extended headers shorter than 12 bytes store theirs
					     // as the new timecode.
					     if(curo == -1)
					    	 curo = amfObj.getTimecode();
					     else if (chunkHdrSize < 12 && !amfObj.isLongTimecode())
					    	 amfObj.setTimecode(curo);
	
					     // The absolute timecode is only updated on a message's first chunk. An
					     // extended timestamp sets it directly, a 12-byte header sets it as a
					     // short value, and shorter headers add their value as a delta.
					     if (amfObj.isByteContainerEmpty())
					     {
					    	 long time5 = amfObj.getAbsTimecode();
					    	 if(amfObj.isLongTimecode())
					    	 {
					    		 amfObj.setAbsTimecodeLong(curo);
						    	 Base64.subSequence(55 - -36, "");
					    	 }
					    	 else if (chunkHdrSize == 12)
					    	 {
					    		 long col = amfObj.getAbsTimecode() & 0xFF000000;
					    		 long time6 = amfObj.getAbsTimecode() & 0xFFFFFF;
					    		 // short timecode just below the 24-bit wrap while the absolute timecode has already wrapped
					    		 if((col > 0) && (time6 <= 250) && (curo >= 16776966L))
					    		 {
					    			 long fixAbsoluteTimecode = (col - 0X1000000) + curo;
					    			 amfObj.setAbsTimecodeLong(fixAbsoluteTimecode);
					    			 Base64.subSequence(79 + 32, "");
					    			 WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.subSequence(1271 / 186, "")+col+Base64.subSequence(25 * 35, "")+time6+Base64.subSequence(45 * 31, "")+curo+JSON.lastIndexOf("", 47 + 93)+fixAbsoluteTimecode);
					    		 }
					    		 else
					    		 {
					    			 amfObj.setAbsTimecodeShort(curo);
					    			 // time5 is the absolute timecode before this update; when it
					    			 // was 0, the stored delta timecode also takes the short
					    			 // value.
					    			 if(time5 == 0)
					    				 amfObj.setTimecode(curo);
					    			 Base64.subSequence(15 - -49, "");
					    		 }
					    	 }
					    	 else
					    	 {
					    		 amfObj.incAbsTimecode(curo);
					    		 JSON.lastIndexOf("", 93 - 70);
					    	 }
						    
					     }
					}
	
				     ckSize = chunkSize;		       
				     List chunks = null;
				     AMFObjChunk firstChunk = null;
	
				     amfObj.addChunk(dataBTA, i, ckSize);
				     amfObj.incByteContainerLevel(ckSize);
				     			     
				     // The object is full once its container level reaches its declared size,
				     // after this chunk is added.
				     boolean hasObjData = amfObj.isByteContainerFull();
	
				     if(hasObjData)
				     {
				    	 // The chunk list and first chunk are read before clearByteContainer,
				    	 // which readies the channel for its next message.
				    	 chunks = amfObj.getChunks();
				    	 
				    	 if(chunks.size() > 0)
				    	 {
				    		 firstChunk = (AMFObjChunk)chunks.get(0);	    		 
				    	 }
				    	 
					     amfObj.clearByteContainer();
					     amfObj.setLongTimecode(false);
				     }
	
				     if (hasObjData)
				     {
				      // Types 8, 9, 18 and 15 with a positive source go to a media stream as
				      // audio, video or data.
				      if (((type == 8) || (type == 9) || (type == 18) || (type == 15)) && 
				        (src > 0))
				      {
				        // The stream is looked up again only when the source changes. A target
				        // stream set on the connection wins over the map, and this path needs conn
				        // to be a NetConnection.
				        if (src != lastSrc) {			      	
				      		NetConnection netConnection = (NetConnection)conn;
				      		IMediaStream netStream = netConnection.getTargetStream();
				      			
				      		if (netStream != null)
				      			stream = netStream;
				      		else
				      			stream = streams.getStream(conn, src);
				      	}
				        
						if (stream != null)
						{
							lastSrc = src;
				        
					        if (type == 8)
					        {
					          stream.setAudioSize(amfObj.getSize());
					          stream.setAudioTC(amfObj.getAbsTimecode());
					          stream.startAudioPacket();
					          for (AMFObjChunk amfObjChunkT : (List<AMFObjChunk>)chunks) {
					            stream.addAudioData(amfObjChunkT.buffer, amfObjChunkT.offset, amfObjChunkT.len);
					            ((NetConnection)conn).incrementMediaInBytes(amfObjChunkT.len);
					          }
					        }
					        else if (type == 9)
					        {
					          stream.setVideoSize(amfObj.getSize());
					          stream.setVideoTC(amfObj.getAbsTimecode());
					          stream.startVideoPacket();
					          for (AMFObjChunk amfObjChunkT : (List<AMFObjChunk>)chunks) {
					            stream.addVideoData(amfObjChunkT.buffer, amfObjChunkT.offset, amfObjChunkT.len);
					            ((NetConnection)conn).incrementMediaInBytes(amfObjChunkT.len);
					          }
					        }
					        else if ((type == 18) || (type == 15))
					        {
					          stream.setDataType(type);
					          stream.setDataSize(amfObj.getSize());
					          stream.setDataTC(amfObj.getAbsTimecode());
					          stream.startDataPacket();
					          for (AMFObjChunk amfObjChunkT : (List<AMFObjChunk>)chunks) {
					            stream.addDataData(amfObjChunkT.buffer, amfObjChunkT.offset, amfObjChunkT.len);
					            ((NetConnection)conn).incrementMediaInBytes(amfObjChunkT.len);
					          }
					        }
						}
						else
						{
							// Clearing lastSrc makes the next media message on the same source
							// look the stream up again.
							lastSrc = -1;
						}
				      }
	
				      if (type == 1)
				      {
				    	 if(firstChunk != null)
				    	 {
				    		 // The first four bytes give the new chunk size. Zero or negative
				    		 // values are ignored, but the current size is still written back to
				    		 // the connection.
				    		 int newChunkSize =  BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset);
				    		 if(newChunkSize > 0)
				    			 receiveChunkSize = newChunkSize;
				    	 }
				    	 
				    	 conn.setReceiveChunkSize(receiveChunkSize);
	
				         WMSLoggerFactory.getLogger(RequestProcessData.class).debug(JSON.lastIndexOf("", 414 / 106)+receiveChunkSize);
				      }
				      else if (type == 3)
				      {
				    	  // the acknowledgement value is read but not used
				    	  if(firstChunk != null)
				    		  BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset);
				      }
				      else if (type == 4)
				      {
				    	  int eventType = 0;
				    	  if(firstChunk != null)
				    		  eventType = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset, 2);
				    	 
				    	  if (eventType == 3)
				    	  {
				        	int streamId = 0;
				        	int bufferLength = 0;
					    	
					    	if(firstChunk != null)
					    	{
					    		// Event 3 carries a 4-byte stream id and a 4-byte buffer length.
					    		// They become a four-item type 20 function that is dispatched at
					    		// once instead of being queued.
					    		streamId = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+2, 4);
					    		bufferLength = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+6, 4);
					    	}
					    					    	
					    	AMFDataList reply = new AMFDataList();
					    	reply.add(new AMFDataItem(JSON.lastIndexOf("", 51 * 61)));
					    	reply.add(new AMFDataItem(0.0));
					    	reply.add(new AMFDataItem());
					    	reply.add(new AMFDataItem((double)bufferLength));
					    	byte[] replyData = reply.serialize();
	
					    	RequestFunction function = new RequestFunction();
					    	function.setSize(replyData.length);
					    	function.setSrc(streamId);
					    	function.setType(20);							    
					    	function.setTimecode(amfObj.getAbsTimecode());
					    	function.setWmsNumber(cid);
					    	function.addData(replyData, 0, replyData.length);
	
					    	List funcs = new ArrayList();
					    	funcs.add(function);
					    	NetConnectionProcessFunctions.processFunctions(conn, funcs);
				    	  }
				    	  else if (eventType == 6)
				    	  {
					    	int pingTimestamp = 0;
					    	
					    	if(firstChunk != null)
					    		pingTimestamp = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+2, 4);
					    	
		                	// Event 6 is answered with an event 7 message that echoes the 4-byte
		                	// value at offset 2, queued on the connection's response list.
		                	byte[] replyData = new byte[]{0, 7, 0, 0, 0, 0};
		                	BufferUtils.intToByteArray(pingTimestamp, replyData, 2, 4);
		                	
		                	ResponseFunction function = new ResponseFunction(conn);
		                	function.createBroadcastMessage(ByteBuffer.wrap(replyData));
		                	function.setRetAMFNumber(2);
		                	function.setType(4);
		                	conn.getRespFunctions().add(function);
				    	  }
				    	  else if (eventType == 7)
				    	  {
					    	int pingId = 0;
					    	
					    	if(firstChunk != null)
					    		pingId = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset+2, 4);
					    	
		                	// Event 7 passes its 4-byte id to the connection's ping handling.
		                	conn.handlePingResult(pingId, true);
				    	  }
				      }
				      else if ((type == 20) || (type == 17) || (type == 18) || (type == 15) || (type == 19) || (type == 16))
				      {
				        // Types 18 and 15 reach this branch as well, even after going to a media
				        // stream above.
				        RequestFunction function = (RequestFunction)partialFunctions.get(new Integer(cid));
				        // An empty or negative size is an error. The first one in a call closes
				        // the connection and stops parsing.
				        if(amfObj.getSize() <= 0)
				        {
				        	WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.lastIndexOf("", 961 / 197)+type+Base64.subSequence(738 / 120, "")+amfObj.getSize());
				        	
				        	if (!errorReported) 
				        	{
				        		errorReported = true;
				        		closeConnection(conn);
				        		break;
				        	}
				        }
	
				        boolean newreq = function == null;
				        {		        	
				        	// a pending function is always replaced by a new one
				        	if(!newreq)
				        		newreq = true;
					        if(newreq)
					        {
					        	function = new RequestFunction();
						        function.setSize(amfObj.getSize());
						        function.setSrc(amfObj.getSrc());
						        function.setType(type);
						        function.setTimecode(amfObj.getAbsTimecode());
						        function.setWmsNumber(cid);
						        // The function is registered under its channel id, and it is added
						        // to the caller's list only when it has a positive size.
						        partialFunctions.put(new Integer(cid), function);
	
						          if (amfObj.getSize() > 0) {
						            newRequestFunctions.add(function);
						          }
					        }
					      }
	
				        if (function != null) {
				          for (AMFObjChunk amfObjChunkT : (List<AMFObjChunk>)chunks) {
				            function.addData(amfObjChunkT.buffer, amfObjChunkT.offset, amfObjChunkT.len);
				          }
				          if (hasObjData) {
				            List oneFunctions = new ArrayList();
				            oneFunctions.add(function);
				            // A completed function is dispatched on its own straight away, then
				            // dropped from both the caller's list and the pending map so it is not
				            // handled twice.
				            NetConnectionProcessFunctions.processFunctions(conn, oneFunctions);
				            
				            newRequestFunctions.remove(function);
				            partialFunctions.remove(new Integer(cid));
				          }
				        } else {
				          WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.lastIndexOf("", 1450 / 230));
				        }
				      }
				     }
				     i += ckSize;
				     
				     if(i >= kt)
				    	 break;
				}
		
			// Unread bytes are saved with the channel id for the next call. If everything was read
			// but a WOWZ payload is still open, only the channel id is saved.
			if (i < kt)
			{
				conn.setLeftOverData(dataBTA, i, kt-i, leftOverCID);
			}
			else if(leftOverCID >= 0)
			{
				conn.setLeftOverData(null, 0, 0, leftOverCID);
			}
		  
		  // Functions that are still partial move onto the connection, keyed by their channel
		  // number, and leave the caller's list, so the caller gets only complete functions.
		  Iterator iterator = newRequestFunctions.iterator();
		  while(iterator.hasNext())
		  {
			  RequestFunction reqFunction = (RequestFunction)iterator.next();
			  if(reqFunction.isPartial())
			  {
				conn.addPartialFunction(new Integer(reqFunction.getWmsNumber()), reqFunction);
				iterator.remove();
			  }
		  }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.lastIndexOf("", 3 * 19)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Runs on success and failure alike, since the buffer belongs to this method once it
			// is called.
			buffer.release();
		}
	}
	
	/**
	 * Protocol value that selects the WOWZ header path; every other value uses the chunk-header
	 * path.
	 */
	private static int WOWZTCP = 4;
}
