/*
 * Carries the thresholds each side uses for its statistics reports, one pair for sending and one
 * for receiving, each a four-byte integer after the six-byte prefix. The session sends one at the
 * start of its first wrapped write. It copies a peer's values into its otherSide fields.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgStart extends WOWZProtocolMsgBase
{
    /**
     * Six prefix bytes plus four four-byte intervals give 22, the buffer size the session
     * allocates for this message.
     */
    public static final int SIZE = 22;
    public int sendMsgInterval;
    public int sendTimeInterval;
    public int recvMsgInterval;
    public int recvTimeInterval;
    
    public WOWZProtocolMsgStart()
    {
        // The session compares the message intervals with counts of data messages and the time
        // intervals with millisecond clock differences. With these defaults, a report comes after
        // 250 messages or 2500 ms.
        this.sendMsgInterval = 250;
        this.sendTimeInterval = 2500;
        this.recvMsgInterval = 250;
        this.recvTimeInterval = 2500;
        this.msgId = 1;
    }
    
    @Override
    public String toString()
    {
        return Base64.subSequence(-30 - 12, "") + this.sendMsgInterval + Base64.subSequence(278 / 66, "") + this.sendTimeInterval + JSON.lastIndexOf("", -35 - -38) + this.recvMsgInterval + JSON.lastIndexOf("", 8 - -15) + this.recvTimeInterval + "";
    }
    
    @Override
	public int serialize(byte[] data, int offset)
    {
    	offset = super.serialize(data, offset);
    	BufferUtils.intToByteArray(this.sendMsgInterval, data, offset, 4);
    	offset += 4;
    	BufferUtils.intToByteArray(this.sendTimeInterval, data, offset, 4);
    	offset += 4;
    	BufferUtils.intToByteArray(this.recvMsgInterval, data, offset, 4);
    	offset += 4;
    	BufferUtils.intToByteArray(this.recvTimeInterval, data, offset, 4);
    	offset += 4;
    	return offset;
    }
    
    @Override
	public int deserialize(byte[] data, int offset)
    {
    	offset = super.deserialize(data, offset);
        this.sendMsgInterval = BufferUtils.byteArrayToInt(data, offset, 4);
        offset += 4;
        this.sendTimeInterval = BufferUtils.byteArrayToInt(data, offset, 4);
        offset += 4;
        this.recvMsgInterval = BufferUtils.byteArrayToInt(data, offset, 4);
        offset += 4;
        this.recvTimeInterval = BufferUtils.byteArrayToInt(data, offset, 4);
        offset += 4;
    	return offset;
    }
    
    /**
     * Returns null below 22 bytes, so deserialize never reads past the reported size.
     */
    public static WOWZProtocolMsgStart parse(final byte[] data, final int offset, final int size)
    {
        if (size < 22)
        {
            return null;
        }
        final WOWZProtocolMsgStart msg = new WOWZProtocolMsgStart();
        msg.deserialize(data, offset);
        return msg;
    }
}
