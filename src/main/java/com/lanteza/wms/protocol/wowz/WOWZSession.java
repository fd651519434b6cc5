/*
 * Frames payloads onto an output stream, parses incoming frame headers, and keeps running message
 * and byte totals for each direction. Outgoing data goes through writeData or wrapWrite. wrapWrite
 * brackets each message with sendStart and sendStop, which emit a one-time start message and, once
 * a time or count threshold is crossed, a statistics report sent as a framed protocol message.
 * Incoming headers come from parseHeader, whose length check relies on getHeaderSize. Bodies can
 * go to handleMessage, which updates receive totals, or to handleProtocolMessage, which stores the
 * peer's settings and reported counters.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

public class WOWZSession
{
    public int version = 0;
    public int type = 0;
    public long startTime = -1L;
    
    /**
     * Filled from the peer's start message in parseProtocolMsg; each stays at minus one until one
     * arrives.
     */
    public int otherSideSendMsgInterval = -1;
    public int otherSideSendTimeInterval = -1;
    public int otherSideRecvMsgInterval = -1;
    public int otherSideRecvTimeInterval = -1;
    
    public int sendMsgInterval = 250;
    public int sendTimeInterval = 2500;
    /**
     * Minus one means the report timer has not started: the first sendStop only records the clock,
     * and reports can begin from the next call.
     */
    public long sendLastSentTime = -1;
    /**
     * Holds sendTotalCount as of the last send report, so the count threshold measures only
     * messages sent since then.
     */
    public long sendLastSentCount = 0;
    /**
     * The four sendLastProtocol fields take the index, time, count and bytes of a peer's
     * direction-1 report; the matching recv fields below take direction-2 reports.
     */
    public long sendLastProtocolIndex = -1;
    public long sendLastProtocolTime = -1;
    public long sendLastProtocolCount = -1;
    public long sendLastProtocolBytes = -1;
    
    /**
     * The send totals grow only for non-protocol frames in writeData and writeHeader;
     * sendTotalIndex numbers the send reports.
     */
    public long sendTotalIndex = 0;
    public long sendTotalCount = 0;
    public long sendTotalBytes = 0;
    
    public int recvMsgInterval = 250;
    public int recvTimeInterval = 2500;
    public long recvLastSentTime = -1;
    public long recvLastSentCount = 0;
    public long recvLastProtocolIndex = -1;
    public long recvLastProtocolTime = -1;
    public long recvLastProtocolCount = -1;
    public long recvLastProtocolBytes = -1;
    
    /**
     * recvTotalCount and recvTotalBytes grow in handleMessage; recvTotalIndex numbers the receive
     * reports.
     */
    public long recvTotalIndex = 0;
    public long recvTotalCount = 0;
    public long recvTotalBytes = 0;
    
    /**
     * Cleared by the first sendStart, so the start message goes out only on that call unless the
     * field is set again.
     */
    public boolean sendStartMessage = true;
    
    public WOWZSession(int version, int type)
    {
    	this.type = type;
    	this.version = version;
    	startTime = System.currentTimeMillis();
    }

    /**
     * Returns null when fewer bytes from offset remain than the header needs; otherwise returns a
     * header whose field widths follow its flags byte. The count of bytes consumed is not
     * returned, so a caller gets it from getHeaderSize for the same flags.
     */
    public  WOWZHeader parseHeader(byte[] buf, int offset, int length)
    {
    	WOWZHeader header = null;
        int idx = 0;
        if (idx + 1 <= length)
        {
        	int flags = buf[offset + idx];
        	// The first byte alone fixes the whole header length, so this check keeps every later
        	// read inside length.
        	if (idx + getHeaderSize(flags) <= length)
        	{
    			header = new WOWZHeader();
    			header.flags = (byte)flags;
            	idx++;
            	header.type = buf[offset + idx];
            	idx++;
            	// Bit 1 widens cid to three bytes; otherwise the single byte is masked to 0..255.
            	if (((flags) & 1) == 1)
            	{
                	header.cid = BufferUtils.byteArrayToInt(buf, offset + idx, 3);
                	idx+=3;
            	}
            	else
            	{
                	header.cid = ((int)buf[offset + idx]) & 0xFF;
                	idx++;
            	}
            	// Bit 2 selects a three-byte size instead of two bytes.
            	if (((flags>>1) & 1) == 1)
            	{
                	header.size = BufferUtils.byteArrayToInt(buf, offset + idx, 3);
                	idx+=3;
            	}
            	else
            	{
                	header.size = BufferUtils.byteArrayToInt(buf, offset + idx, 2);
                	idx+=2;
            	}
            	
            	// Bits 4 and 8 act as a two-bit code: 0 and 1 are relative timecodes of one and
            	// three bytes, 2 and 3 are absolute ones of four and eight bytes. For example,
            	// flags 0x08 gives code 2.
            	switch((flags>>2) & 0x03)
            	{
	            	case 0:
	                	header.isTimecodeAbs = false;
	                	header.timecode = (buf[offset + idx] & 255);
	                	idx += 1;
	                	break;
	            	case 1:
	                	header.isTimecodeAbs = false;
	                	header.timecode = BufferUtils.byteArrayToLong(buf, offset + idx, 3);
	                	idx += 3;
	                	break;
	            	case 2:
	            		header.isTimecodeAbs = true;
	            		header.timecode = BufferUtils.byteArrayToLong(buf, offset + idx, 4);
	            		idx += 4;
	            		break;
	            	case 3:
	            		header.isTimecodeAbs = true;
	            		header.timecode = BufferUtils.byteArrayToLong(buf, offset + idx, 8);
	            		idx += 8;
	            		break;
            	}

            	// Bit 16 selects a four-byte src; otherwise src is one unsigned byte.
            	if (((flags>>4) & 1) == 1)
            	{
                	header.src = BufferUtils.byteArrayToInt(buf, offset + idx, 4);
                	idx+=4;
            	}
            	else
            	{
                	header.src = ((int)buf[offset + idx]) & 0xFF;
                	idx++;
            	}
            	
            	// Bit 32 marks a protocol message and adds no bytes to the header.
            	if (((flags>>5) & 1) == 1)
            	{
            		header.isProtocol = true;
            	}
        	}
        }
    	return header;
    }
    
    /**
     * Starts from the seven-byte minimum, one byte per field and two for size, and adds the extra
     * width of each widened field. For example, flags 0x0B (wide cid, wide size, timecode code 2)
     * gives 7 + 2 + 1 + 3 = 13.
     */
    public  int getHeaderSize(int flags)
    {
        // flags, type, cid, size (2), timecode, src
        int size = 1 + 1 + 1 + 2 + 1 + 1;
        if ((flags & 1) == 1)
        {
        	size+=2;
        }
    	if (((flags>>1) & 1) == 1)
    	{
    		size++;
    	}
    	
        switch((flags>>2) & 0x03)
        {
	        case 0:
	         	// nothing
	            break;
	        case 1:
	            size+=2;
	         	break;
	        case 2:
	            size+=3;
	            break;
	        case 3:
	            size+=7;
	            break;
        }

    	if (((flags>>4) & 1) == 1)
    	{
    		size+=3;
    	}
        return size;
    }
    
    /**
     * Writes the serialized header and then size bytes of buf, and returns the total bytes
     * written. The send totals add header.size, not the size argument, and skip protocol frames,
     * so start messages and reports never add to the counts they report.
     */
    public int writeData(OutputStream os, WOWZHeader header, byte[] buf, int offset, int size) throws IOException
    {
    	// Twenty bytes fit the widest possible header: 1 + 1 + 3 + 3 + 8 + 4.
    	byte serializeBuf[] = new byte[20];
    	if (!header.isProtocol)
    	{
    		sendTotalCount++;
	    	sendTotalBytes += header.size;
    	}
    	int headerSize = serializeHeader(header, serializeBuf, 0);
    	os.write(serializeBuf, 0, headerSize);
    	os.write(buf, offset, size);
    	
    	return headerSize + size;
    }

    /**
     * Same accounting as writeData, but writes only the header; the header.size body bytes have to
     * be written after it.
     */
    public int writeHeader(OutputStream os, WOWZHeader header) throws IOException
    {
    	byte serializeBuf[] = new byte[20];
    	if (!header.isProtocol)
    	{
    		sendTotalCount++;
	    	sendTotalBytes += header.size;
    	}
    	int headerSize = serializeHeader(header, serializeBuf, 0);
    	os.write(serializeBuf, 0, headerSize);
    	
    	return headerSize;
    }

    /**
     * Reads buf as records, each a 12-byte descriptor followed by its payload, and sends every
     * record as its own frame between sendStart and sendStop. Returns all bytes written, the
     * control frames included. A record whose payload would run past size ends the loop unsent.
     */
    public int wrapWrite(OutputStream outputStream, byte[] buf, int offset, int size) throws IOException
    {
    	int totalSize = 0;
        int idx = 0;
        // The descriptor holds 1 byte of cid (low six bits kept), 3 of timecode, 3 of size, 1 of
        // type and 4 of src.
        while (idx+12 <= size)
        {
        	WOWZHeader header = new WOWZHeader();
        	header.cid = (int)buf[offset + idx] & 0x3F;
        	idx+=1;
        	header.timecode = BufferUtils.byteArrayToLong(buf, offset + idx, 3);
        	// A three-byte timecode stays under 4294967295, so updateFlags gives it the four-byte
        	// absolute form.
        	header.isTimecodeAbs = true;
        	idx+=3;
        	header.size = BufferUtils.byteArrayToInt(buf, offset + idx, 3);
        	idx+=3;
        	header.type = buf[offset + idx]&0xFF;
        	idx+=1;
        	header.src = BufferUtils.byteArrayToInt(buf, offset + idx, 4);
        	idx+=4;
        	if ((idx + header.size) > size)
        		break;
        	
        	// Flags are derived only after every field is set, because serializeHeader takes each
        	// width from flags alone.
        	header.updateFlags();
        	
        	totalSize+=sendStart(outputStream);
        	totalSize+=writeData(outputStream, header, buf, offset+idx, header.size);
        	totalSize+=sendStop(outputStream);

        	// With size 30 and a first payload of 10, idx becomes 22, and the next check 22 + 12
        	// <= 30 fails, ending the loop.
        	idx+=header.size;

        	if (idx >= size)
        		break;
        }
    	return totalSize;
    }

    /**
     * Mirrors parseHeader: every field width comes only from header.flags, so flags are set with
     * updateFlags first. Returns the header length, which equals getHeaderSize for the same flags.
     */
    private final int serializeHeader(WOWZHeader header, byte[] buf, int offset)
    {
    	int idx = 0;
    	
        buf[offset + idx] = (byte)(header.flags &  0xFF);
        idx+=1;
        buf[offset + idx] = (byte)(header.type &  0xFF);
        idx+=1;
        
        if (((header.flags) & 1) == 1)
        {
        	BufferUtils.intToByteArray(header.cid, buf, offset + idx, 3);
            idx+=3;
        }
        else
        {
        	buf[offset + idx] = (byte)(header.cid & 0xFF);
            idx+=1;
        }

    	if (((header.flags>>1) & 1) == 1)
    	{
        	BufferUtils.intToByteArray(header.size, buf, offset + idx, 3);
            idx+=3;
    	}
    	else
    	{
        	BufferUtils.intToByteArray(header.size, buf, offset + idx, 2);
            idx+=2;
    	}

    	
        switch ((header.flags>>2) & 0x03)
        {
	        case 0:
	        	buf[offset + idx] = (byte)(header.timecode & 0xFF);
	        	idx += 1;
	                 break;
	        case 1:
	            BufferUtils.longToByteArray(header.timecode, buf, offset + idx, 3);
	            idx += 3;
	            break;
	        case 2:
	            BufferUtils.longToByteArray(header.timecode, buf, offset + idx, 4);
	            idx += 4;
	            break;
	        case 3:
	            BufferUtils.longToByteArray(header.timecode, buf, offset + idx, 8);
	            idx += 8;
	            break;
        }

    	if (((header.flags>>4) & 1) == 1)
    	{
        	BufferUtils.intToByteArray(header.src, buf, offset + idx, 4);
            idx+=4;
    	}
    	else
    	{
        	buf[offset + idx] = (byte)(header.src&0xFF);
            idx+=1;
    	}
    	return idx;
    }
    
    /**
     * Peeks at the six-byte prefix for the id, then reparses the same bytes as the full message:
     * id 1 stores the peer's four intervals, and id 2 stores the report values by direction. Short
     * buffers, unknown ids and other directions change nothing, and the response returned is a new
     * object in every case.
     */
    public WOWZProtocolMsgResponse parseProtocolMsg(byte[] buf, int offset, int size)
    {
        WOWZProtocolMsgResponse responseMsg = new WOWZProtocolMsgResponse();
        WOWZProtocolMsgBase msg = WOWZProtocolMsgBase.parse(buf,offset,size);
        if (msg != null)
        {
            switch(msg.msgId)
            {
	            case 1:
	            {
	                WOWZProtocolMsgStart startMsg = WOWZProtocolMsgStart.parse(buf,offset,size);
	                if (startMsg != null)
	                {
	                	otherSideSendMsgInterval = startMsg.sendMsgInterval;
	                	otherSideSendTimeInterval = startMsg.sendTimeInterval;
	                	otherSideRecvMsgInterval = startMsg.recvMsgInterval;
	                	otherSideRecvTimeInterval = startMsg.recvTimeInterval;
	                }
	                break;
	            }   
	            case 2:
	            {
	                WOWZProtocolMsgInfo infoMsg = WOWZProtocolMsgInfo.parse(buf,offset,size);
	                if (infoMsg != null)
	                {
	                    if (infoMsg.direction == 1)
	                    {
		                	sendLastProtocolIndex = infoMsg.index;
		                	sendLastProtocolTime = infoMsg.time;
		                	sendLastProtocolCount = infoMsg.count;
		                	sendLastProtocolBytes = infoMsg.bytes;
	                    }
	                    else if (infoMsg.direction == 2)
	                    {
	                    	recvLastProtocolIndex = infoMsg.index;
	                    	recvLastProtocolTime = infoMsg.time;
	                    	recvLastProtocolCount = infoMsg.count;
	                    	recvLastProtocolBytes = infoMsg.bytes;
	                    }
	                }
	                break;
	            }
            }
        }
        return responseMsg;
    }

    /**
     * Counts one received data message and adds header.size to the received bytes; the body is not
     * read.
     */
    public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] buf, int offset, int size)
    {
        WOWZProtocolMsgResponse responseMsg = new WOWZProtocolMsgResponse();

    	recvTotalCount ++;
        recvTotalBytes += header.size;
        
        return responseMsg;
    }

    /**
     * Protocol frames change only the stored peer values, never the receive totals.
     */
    public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] buf, int offset, int size)
    {
        return parseProtocolMsg(buf, offset, size);
    }

    /**
     * Runs before each wrapped message: sends the start message on the first call, then checks
     * whether a receive-side report is due. Returns the bytes written, not a message count. Errors
     * are logged and swallowed, so state changes made before a failing write remain.
     */
    public int sendStart(OutputStream outputStream)
    {
        long now = System.currentTimeMillis();
        int messagesCount = 0;
        
        if (sendStartMessage)
        {
        	// Cleared before writing, so a start message whose write fails is not retried.
        	sendStartMessage = false;
        	
            try
            {
	    		WOWZProtocolMsgStart sendMsgStart = new WOWZProtocolMsgStart();
	    		sendMsgStart.sendMsgInterval = sendMsgInterval;
	    		sendMsgStart.sendTimeInterval = sendTimeInterval;
	    		sendMsgStart.recvMsgInterval = recvMsgInterval;
	    		sendMsgStart.recvTimeInterval = recvTimeInterval;
	        	byte[] buf = new byte[22];
	        	sendMsgStart.serialize(buf, 0);
	        	
	        	WOWZHeader header = new WOWZHeader();
	        	header.cid = 0;
	        	header.timecode = 0;
	        	header.isTimecodeAbs = true;
	        	header.size = buf.length;
	        	header.type = 0;
	        	header.src = 0;
	        	header.isProtocol = true;
	        	header.updateFlags();
	        	
	        	messagesCount += writeData(outputStream, header, buf, 0, buf.length);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.subSequence(30 - -1, "") + e.toString());
            }

        }
        
        try
        {
            if (recvLastSentTime >= 0)
            {
                // A report is due once recvTimeInterval milliseconds have passed or
                // recvMsgInterval messages have arrived since the last one. With the defaults,
                // that is 2500 ms or 250 messages, whichever comes first.
                if ((now - recvLastSentTime >= recvTimeInterval) || (recvTotalCount - recvLastSentCount >= recvMsgInterval))
                {
                	// The timer and count baseline reset before the write, so after a failed write
                	// the next try still waits a full interval.
                	recvLastSentTime = now;
                	recvLastSentCount = recvTotalCount;
                	
                	WOWZProtocolMsgInfo infoMsg = new WOWZProtocolMsgInfo();
                	
                	infoMsg.direction = 2;
                	// Pre-incremented, so the first receive report carries index 1.
                	infoMsg.index = ++recvTotalIndex;
                	infoMsg.time = now;
                	infoMsg.bytes = recvTotalBytes;
                	infoMsg.count = recvTotalCount;
                	
                	byte[] infoMsgBytes = new byte[39];
                	infoMsg.serialize(infoMsgBytes, 0);
                	
                	WOWZHeader header = new WOWZHeader();
                	header.cid = 0;
                	header.timecode = 0;
                	header.isTimecodeAbs = true;
                	header.size = infoMsgBytes.length;
                	header.type = 0;
                	header.src = 0;
                	header.isProtocol = true;
                	header.updateFlags();
                	
                	messagesCount += writeData(outputStream, header, infoMsgBytes, 0, infoMsgBytes.length);
                }
            }
            else
            {
            	// The first call only starts the timer, so no receive report goes out until a
            	// later call.
            	recvLastSentTime = now;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(WOWZSession.class).error(JSON.lastIndexOf("", 113 + 48) + e.toString());
        }
        
        return messagesCount;
    }

    /**
     * Counterpart of sendStart, run after each wrapped message: sends a direction-1 report of the
     * send totals under the same time-or-count rule. Returns the bytes written, and the first call
     * only starts the timer.
     */
    public int sendStop(OutputStream outputStream)
    {
        long now = System.currentTimeMillis();
        int messagesCount = 0;
        
        try
        {
            if (sendLastSentTime >= 0)
            {
                if ((now - sendLastSentTime >= sendTimeInterval) || (sendTotalCount - sendLastSentCount >= sendMsgInterval))
                {
                	sendLastSentTime = now;
                	sendLastSentCount = sendTotalCount;
                	
                	WOWZProtocolMsgInfo infoMsg = new WOWZProtocolMsgInfo();
                	
                	infoMsg.direction = 1;
                	infoMsg.index = ++sendTotalIndex;
                	infoMsg.time = now;
                	infoMsg.bytes = sendTotalBytes;
                	infoMsg.count = sendTotalCount;
                	
                	byte[] infoMsgBytes = new byte[39];
                	infoMsg.serialize(infoMsgBytes, 0);
                	
                	WOWZHeader header = new WOWZHeader();
                	header.cid = 0;
                	header.timecode = 0;
                	header.isTimecodeAbs = true;
                	header.size = infoMsgBytes.length;
                	header.type = 0;
                	header.src = 0;
                	header.isProtocol = true;
                	header.updateFlags();
                	
                	messagesCount += writeData(outputStream, header, infoMsgBytes, 0, infoMsgBytes.length);
                }
            }
            else
            {
            	sendLastSentTime = now;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.subSequence(44 - -64, "") + e.toString());
        }
        
        return messagesCount;
    }
}
