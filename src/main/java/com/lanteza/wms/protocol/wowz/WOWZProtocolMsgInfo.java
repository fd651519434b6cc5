/*
 * Adds a statistics report to the common prefix: a direction code, a running report index, a clock
 * time, and byte and message totals, each of the last four written as eight bytes. The session
 * fills one from its send or receive counters. It copies a peer's report back into its
 * last-reported fields.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgInfo extends WOWZProtocolMsgBase
{
    /**
     * Thirty-nine bytes are six for the prefix, one for direction and four eight-byte values: 6 +
     * 1 + 32.
     */
    public static final int SIZE = 39;
    public int direction;
    public long index;
    public long time;
    public long bytes;
    public long count;
    
    public WOWZProtocolMsgInfo()
    {
        // In the session, direction 1 carries send-side totals and direction 2 receive-side
        // totals; time stays at minus one until a report sets it.
        this.direction = 1;
        this.index = 0L;
        this.time = -1L;
        this.bytes = 0L;
        this.count = 0L;
        this.msgId = 2;
    }
    
    @Override
    public String toString()
    {
        return Base64.subSequence(55 * 39, "") + this.direction + Base64.subSequence(862 / 231, "") + this.index + JSON.lastIndexOf("", -63 - -42) + this.time + Base64.subSequence(108 + 96, "") + this.bytes + JSON.lastIndexOf("", 13 + 61) + this.count + "";
    }
    
    @Override
	public int serialize(byte[] data, int offset)
    {
    	offset = super.serialize(data, offset);
    	BufferUtils.intToByteArray(this.direction, data, offset, 1);
    	offset += 1;
    	BufferUtils.longToByteArray(this.index, data, offset, 8);
    	offset += 8;
    	BufferUtils.longToByteArray(this.time, data, offset, 8);
    	offset += 8;
    	BufferUtils.longToByteArray(this.bytes, data, offset, 8);
    	offset += 8;
    	BufferUtils.longToByteArray(this.count, data, offset, 8);
    	offset += 8;
    	return offset;
    }
    
    @Override
	public int deserialize(byte[] data, int offset)
    {
    	offset = super.deserialize(data, offset);
    	this.direction = BufferUtils.byteArrayToInt(data, offset, 1);
    	offset += 1;
        this.index = BufferUtils.byteArrayToLong(data,offset, 8);
        offset += 8;
        this.time = BufferUtils.byteArrayToLong(data, offset, 8);
        offset += 8;
        this.bytes = BufferUtils.byteArrayToLong(data, offset, 8);
        offset += 8;
        this.count = BufferUtils.byteArrayToLong(data, offset, 8);
        offset += 8;
    	return offset;
    }
    
    /**
     * Checks the whole 39-byte length up front, so deserialize never reads past the reported size.
     */
    public static WOWZProtocolMsgInfo parse(final byte[] data, final int offset, final int size)
    {
        if (size < 39)
        {
            return null;
        }
        final WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
        msg.deserialize(data, offset);
        return msg;
    }
}
