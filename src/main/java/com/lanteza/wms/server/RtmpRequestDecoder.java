/*
 * Decodes incoming bytes into RtmpRequestMessage objects as a MINA demultiplexing decoder. The
 * first four bytes of a connection decide its protocol number, and later calls wait until a full
 * request of text headers, with an optional chunked body, has arrived. decodable runs first and
 * writes its findings into the RtmpSessionInfo kept as a session attribute: the protocol, the
 * header fields parsed by parseHttpHeaders, and the chunk progress. decode then reads those fields
 * back through decodeMessage and populateMessage, so it relies on decodable having run for the
 * same buffer.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{   
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR ='$';
	
	/**
	 * Signature ints built once in the constructor, with no duplicates; decodable matches a
	 * connection's first four bytes against them with a linear contains.
	 */
	List<Integer> methodSignatures = new ArrayList<Integer>();
	
	public RtmpRequestDecoder() 
	{  
		String[] methodSignatureStrs = {
				Base64.subSequence(-39 - -14, ""),
				JSON.lastIndexOf("", 96 + 116),
				JSON.lastIndexOf("", 51 - -18),
				JSON.lastIndexOf("", 34 - 38),
				JSON.lastIndexOf("", 32 - 24),
				Base64.subSequence(391 / 99, ""),
				Base64.subSequence(17 - -19, ""),
				Base64.subSequence(19 * 7, ""),
				Base64.subSequence(48 - 51, ""),
				Base64.subSequence(514 / 78, ""),
				JSON.lastIndexOf("", 21 * 49),
				JSON.lastIndexOf("", 15 * 21),
				JSON.lastIndexOf("", 27 * 57),
				Base64.subSequence(-19 - -3, ""),
				Base64.subSequence(27 * 33, ""),
				JSON.lastIndexOf("", 94 + 97),
				JSON.lastIndexOf("", 59 + 22),
				Base64.subSequence(991 / 218, ""),
				JSON.lastIndexOf("", 78 + 22),
				JSON.lastIndexOf("", 48 + 14),
				Base64.subSequence(29 - -15, ""),
				JSON.lastIndexOf("", 741 / 187),
				Base64.subSequence(47 - 13, ""),
				JSON.lastIndexOf("", 36 + 101),
				Base64.subSequence(31 + 106, ""),
				Base64.subSequence(49 * 15, ""),
				Base64.subSequence(32 + 111, ""),
				Base64.subSequence(47 * 47, ""),
				Base64.subSequence(42 - 43, "")
		};
		// pack the first four bytes of each method name (space padded) into an int signature
		for(int i=0; i<methodSignatureStrs.length; i++)
		{
			// A name longer than four characters is cut to four, and a shorter one is padded, so
			// every name yields a four-byte key. For example, "AB" becomes "AB  ", which packs to
			// 0x41422020.
			String methodStr = methodSignatureStrs[i];
			if(methodStr.length() > 4)
				methodStr = methodStr.substring(0, 4);
			
			while(methodStr.length() < 4)
				methodStr += " ";
				
			byte[] methodNameBytes = methodStr.getBytes();
			
			int methodSignature = 0;
			for(int b=0; b<methodNameBytes.length; b++)
			{
				methodSignature = (methodSignature << 8) | (byte)(methodNameBytes[b] & 0xff);
			}
			Integer methodSignatureInt = new Integer(methodSignature);
			if (!methodSignatures.contains(methodSignatureInt))
				methodSignatures.add(methodSignatureInt);
				
		}
	}
	
	/**
	 * Only logs when the session's decoding ends; it writes nothing to the output.
	 */
	@Override
	public void finishDecode(IoSession session,	ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.subSequence(8 - 29, ""));
	}
	
	@Override
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
    {
		try
		{
	        // Any exception here, such as a missing session attribute, is caught below and the
	        // method returns NOT_OK.
	        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 15 * 35));
	        
	        int inProtocol = sessionInfo.getProtocol();
	        // Protocol 0 means the connection is not yet classified, so this runs once per
	        // connection. The first four bytes are packed big-endian in the same way as the
	        // constructor's signatures, so "ABCD" gives 0x41424344. A match selects 32, and
	        // anything else selects 1. The choice is stored so later packets skip this step.
	        if (inProtocol == 0)
	        {
	        	if(in.limit() < 4)
	        		 return MessageDecoderResult.NEED_DATA;

	        	int methodSignature = 0;
	        	for(int i=0; i<4; i++)
	        	{
	        		methodSignature = (methodSignature << 8) | (byte)(in.get(i) & 0xff);
	        	}
	        	if (methodSignatures.contains(new Integer(methodSignature)))
	        		inProtocol = 32;
	        	else
	        		inProtocol = 1;	
	        	
	            sessionInfo.setProtocol(inProtocol);
	        }
	        
	        switch (inProtocol)
	        {
	            case 1:
	            case 4:

	            	// For these protocols the whole buffer counts as one message, so its content
	            	// length is the current limit.
	            	sessionInfo.setContentLength(in.limit());
	                return MessageDecoderResult.OK;
	            case 3:
	            case 32:
	            case 33:
	            case 37:
	            {
	            	// Continuation of a chunked body: the chunk state is advanced from offset 0.
	            	// Status 2 waits for more bytes, statuses 0 and 3 mark the chunked message
	            	// done, and every other status passes the buffer on as is.
	            	if(sessionInfo.inChunkedMessage())
	            	{
	            		RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
	            		int chunkedStatus = chunkedInfo.processBytes(in, 0);
	            		switch (chunkedStatus)
	            		{
	            		case -1:break;
	            		case 0:
	            		case 3:
	            			sessionInfo.setChunkedMsgDone(true);
	            			break;
	            		case 1:
	            			break;
	            		case 2:
	            			return MessageDecoderResult.NEED_DATA;
	            		}

		        		sessionInfo.setContentLength(in.limit());
            			return MessageDecoderResult.OK;		        	
	            	}	
	            	
		        	// Headers are parsed only once per request. Until the blank line ending them
		        	// arrives, gotHeader stays false and the method falls through to NEED_DATA.
		        	if (!sessionInfo.gotHeader())
		            {
		        		parseHttpHeaders(session, in);
		            }
		        	
		        	if(sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
		        	{
		        		int headerLen = sessionInfo.getHeaderLength();
		        		RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
		        		// The chunk parser starts after the header bytes, so the header block is
		        		// not counted as chunk data.
		        		int chunkedStatus = chunkedInfo.processBytes(in, headerLen);
	            		switch (chunkedStatus)
	            		{
	            		case -1:break;
	            		case 0:
	            		case 3:
	            			sessionInfo.setChunkedMsgDone(true);
	            			break;
	            		case 1:
	            			break;
	            		case 2:
	            			return MessageDecoderResult.NEED_DATA;
	            		}
		        	}
		        	
		        	int protocol = sessionInfo.getProtocol();
		        	// The request is complete once the buffer holds getReqSize bytes. Protocols 38
		        	// and 39, set by parseHttpHeaders, are accepted at any size.
		        	if (sessionInfo.gotHeader() && ((in.limit() >= sessionInfo.getReqSize()) || protocol==38 || protocol==39))
		        		return MessageDecoderResult.OK;
		        	
	        		return MessageDecoderResult.NEED_DATA;
	            }
	            case 34:
	            {
	            	sessionInfo.setContentLength(in.limit());
            		return MessageDecoderResult.OK;
	            }
	            case 38:
	            case 39:
	            {
	            	sessionInfo.setContentLength(in.limit());
	                return MessageDecoderResult.OK;
	            }
	            case 40:
	            {
	            	sessionInfo.setContentLength(in.limit());
	                return MessageDecoderResult.OK;
	            }
	        }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
        
		// Reached after an exception or for a protocol number the switch does not list.
		return MessageDecoderResult.NOT_OK;
    }
    
    private final void parseHttpHeaders(IoSession session,ByteBuffer byteBuf) {

    	int limit = byteBuf.limit();
    	int headerLen = 0;
    	
    	// Scans for the first CR LF CR LF. For example, a terminator starting at index 16 gives
    	// headerLen 20. With no terminator in the buffer, nothing is stored and the header stays
    	// unparsed.
    	for(int i=0; i<limit; i++)
    	{
    		// check for \r\n\r\n
    		if(byteBuf.get(i) != '\r' || 
    			!((i+3 < limit) && byteBuf.get(i) == '\r' && byteBuf.get(i+1) == '\n' && byteBuf.get(i+2) == '\r' && byteBuf.get(i+3) == '\n'))
    			continue;
    		
    		headerLen = i+4;
    		byte[] bytes = new byte[headerLen];
    		// The relative get copies headerLen bytes from the buffer's current position and
    		// advances that position.
    		byteBuf.get(bytes);
    		String headers = new String(bytes); 
    		// Strips leading CR and LF characters so that the first split line is the request
    		// line.
    		while(headers.length() > 0)
    		{
    			String firstChar = headers.substring(0, 1);
    			if(firstChar.equals("\n") || firstChar.equals("\r"))
    			{
    				headers = headers.substring(1);
    				if(headers.length() == 0)
    					break;
    			}
    			else
    				break;
    		}
    		
    		headers  = headers.replace(Base64.subSequence(23 - 16, ""), "\n");
    		headers = headers.replace("\r", "\n");
            // After CRs become newlines, a CR LF pair yields an empty entry, which the loop below
            // skips.
            String[] httpHeaders = headers.split("\n");

            int i_headerLen = headerLen;
            int contentLength = 0;
        	String path = "";
        	String method = "";
        	String inProtocolStr = Base64.subSequence(59 * 29, "");
        	String agent = null;
        	String contentType = "";
        	String accept = "";
        	int e_version = 0;

            for(int j=0; j<httpHeaders.length; j++)
            {
	        	if(httpHeaders[j].length() == 0)
	        		continue;

	        	// The first line is split on spaces into method, path and protocol string. Any
	        	// part that is missing keeps its default.
	        	if(j==0)
	        	{
		            String[] params = httpHeaders[0].split(" "); 
		            
		            if(params.length>0)
	                	method = params[0];
	                if(params.length>1)
	                {
	                	path = params[1];
	        			if(path.length() >= 1 && path.startsWith(""))
	        				path = path.substring(1);
	                }

        			if(params.length>2)
        				inProtocolStr = params[2];
	        	}
	        	else
	        	{
		            String[] httpParams = httpHeaders[j].split(JSON.lastIndexOf("", 744 / 133));
		            
		            // Only lines that split into exactly two parts are used. A value that contains
		            // the separator again is ignored.
		            if(httpParams.length == 2)
		            {
			            if (httpParams[0].equalsIgnoreCase(Base64.subSequence(390 / 58, "")))													
	    				{
	    					try
	    					{
	    						// A value that is not a number leaves contentLength at 0.
	    						contentLength = Integer.parseInt(httpParams[1].trim());
	    					}
	    					catch (Exception e)
	    					{
	    					}
	    				}
	    				else if (httpParams[0].equalsIgnoreCase(Base64.subSequence(1271 / 196, "")))
		    			{
	    					agent = httpParams[1];
		    			}
	    				else if (httpParams[0].equalsIgnoreCase(Base64.subSequence(265 / 41, "")))
	    				{
	    					contentType = httpParams[1];
	    				}
	    				else if (httpParams[0].equalsIgnoreCase(JSON.lastIndexOf("", -63 - 52)))
	    				{
	    					accept = httpParams[1];
	    				}
	    				else if (httpParams[0].equalsIgnoreCase(Base64.subSequence(1178 / 218, ""))
	    						&& httpParams[1].trim().toLowerCase().indexOf(Base64.subSequence(27 * 15, "")) >= 0)
	    				{
	    					e_version = 1;
	    				}
		            }
	        	}
            }
            // All parsed fields are stored in the session so that populateMessage can copy them
            // into the message later.
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 709 / 160));
            sessionInfo.setHeaderLength(i_headerLen);
            sessionInfo.setContentLength(contentLength);
            sessionInfo.setPath(path);
			sessionInfo.setUserAgent(agent);
            sessionInfo.setProtocolStr(inProtocolStr);
            sessionInfo.setContentType(contentType);
            sessionInfo.setAccept(accept);
            sessionInfo.setMethod(method);
            
            // A chunk tracker is attached only for this method when the flagged header was seen.
            // From then on, decodable routes bytes through RtmpChunkedInfo.
            if (method.equalsIgnoreCase(Base64.subSequence(51 * 21, "")) && e_version != 0)
            {
            	sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
            }
            
			// For this content type and method pair, the whole buffer becomes the body: header
			// length 0, content length equal to the limit. The break leaves the scan loop at once.
			if (contentType.equals(JSON.lastIndexOf("", 867 / 132)) && method.equals(JSON.lastIndexOf("", -37 - 39))){
			    sessionInfo.setProtocol(39);
				sessionInfo.setHeaderLength(0);
				sessionInfo.setContentLength(limit);
				break;
    		}
			if(accept.equals(JSON.lastIndexOf("", 114 + 64)) && method.equals(JSON.lastIndexOf("", 39 + 53))) {
			    sessionInfo.setProtocol(38);
				sessionInfo.setHeaderLength(0);
				sessionInfo.setContentLength(limit);				
			}
    		// Only the first header block in the buffer is parsed.
    		break;
    	}
	}

    /**
     * A failed population returns NEED_DATA and writes nothing. Otherwise exactly one message is
     * written per call.
     */
    public MessageDecoderResult decode(IoSession session, ByteBuffer in,  ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		
		RtmpRequestMessage requestMessage = decodeMessage(session, in);
	
		if (requestMessage == null) {
 	
			result = MessageDecoderResult.NEED_DATA;
			
		} else {
			
			out.write(requestMessage);
			
		}
		
		return result;
	}

	private final RtmpRequestMessage decodeMessage(IoSession session, ByteBuffer in) 
    {   
		RtmpRequestMessage requestMessage = new RtmpRequestMessage();
		if (populateMessage(session, in, requestMessage))
			return requestMessage;
		return null;
	}
    
    private final boolean populateMessage(IoSession session, ByteBuffer in, RtmpRequestMessage message)
    {	
        try 
        {
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(34 - 61, ""));
            int inProtocol = sessionInfo.getProtocol();
            message.setProtocol(inProtocol);
            message.setSSL(sessionInfo.isSSL());
            message.setSessionInfo(sessionInfo);
            message.setHeaderLength(sessionInfo.getHeaderLength());
            message.setContentLength(sessionInfo.getContentLength());
            message.setUserAgent(sessionInfo.getUserAgent());
            message.setProtocolStr(sessionInfo.getProtocolStr());
            message.setContentType(sessionInfo.getContentType());
            message.setAccept(sessionInfo.getAccept());
            message.setMethod(sessionInfo.getMethod());
            message.setPath(sessionInfo.getPath());
            // Acquire raises the pooled buffer's reference count, because the message keeps the
            // buffer as its body after decoding returns.
            in.acquire();
            message.setBody(in);
            
            switch(inProtocol)
            {
            	case 1:
            	case 4:
            		break;
                case 3:
                case 32:
                case 33:
                case 37:
                {
        			boolean isInChunkedMessage = sessionInfo.inChunkedMessage();
        			message.setChunkedMsg(isInChunkedMessage);
        			// Headers are decoded for a non-chunked request, or for the first part of a
        			// chunked one, whose header length is above 0. Later chunks carry only body
        			// bytes.
        			if(!isInChunkedMessage || sessionInfo.getHeaderLength() > 0)
        			{
        				message.decodeHeader(sessionInfo.getVHost(), message, sessionInfo.getUserAgent(), sessionInfo.getServer()!=null?sessionInfo.getServer().getUserAgents():null, sessionInfo.getHostPort(), sessionInfo.getPath());
        				// decodeHeader may change the protocol, so the new value is stored back
        				// for the next decodable call. Protocol 3 also records a positive client
        				// id.
        				sessionInfo.setProtocol(message.getProtocol());
					    sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
					    if(message.getProtocol() == 3)
        				{
        					int clientId = message.getClientId();
        					if(clientId > 0)
        						sessionInfo.setClientId(clientId);
        				}
        			}
    				break;
                }
                case 34:
                case 38:
                case 39:
    				message.setType(RtmpRequestMessage.TYPE_DATA);
                    break;
                case 40:
    				message.setType(RtmpRequestMessage.TYPE_DATA);
                	break;
            }

            // Marks the whole buffer as consumed so that the same bytes are not decoded again. The
            // header state is then reset, on the success path only.
            in.position(in.limit());
            sessionInfo.resetHeader();
        }
        catch (Exception e) {
            // Any failure, including a missing session attribute, makes decode return NEED_DATA
            // instead of throwing.
            return false;
        }
        return true;
    }
	
}
