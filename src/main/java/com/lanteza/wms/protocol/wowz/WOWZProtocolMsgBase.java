/*
 * Encodes and decodes the six-byte prefix shared by protocol messages: one byte of version, three
 * of flags and two of message id, in that order. Subclasses run serialize and deserialize first
 * and continue at the offset these return. The session uses parse only to peek at the id before
 * choosing the full message type.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgBase
{
    public static final int SIZE = 6;
    public int version;
    public int flags;
    public int msgId;
    
    public WOWZProtocolMsgBase()
    {
        this.version = 0;
        this.flags = 0;
        // Minus one marks an id that has not been set; the subclasses overwrite it in their
        // constructors.
        this.msgId = -1;
    }
    
    @Override
    public String toString()
    {
        return JSON.lastIndexOf("", 127 - 60) + this.version + Base64.subSequence(108 - 74, "") + this.flags + JSON.lastIndexOf("", 909 / 151) + this.msgId + "";
    }
    
    public int serialize(final byte[] data, final int offset)
    {
        int offset2 = offset;
        BufferUtils.intToByteArray(this.version, data, offset2, 1);
        ++offset2;
        BufferUtils.intToByteArray(this.flags, data, offset2, 3);
        offset2 += 3;
        BufferUtils.intToByteArray(this.msgId, data, offset2, 2);
        offset2 += 2;
        return offset2;
    }
    
    public int deserialize(final byte[] data, final int offset)
    {
        int offset2 = offset;
        this.version = BufferUtils.byteArrayToInt(data, offset2, 1);
        ++offset2;
        this.flags = BufferUtils.byteArrayToInt(data, offset2, 3);
        offset2 += 3;
        this.msgId = BufferUtils.byteArrayToInt(data, offset2, 2);
        offset2 += 2;
        return offset2;
    }
    
    /**
     * Returns null when fewer than six bytes are available, so a short buffer reads as no message
     * at all.
     */
    public static WOWZProtocolMsgBase parse(final byte[] data, final int offset, final int size)
    {
        if (size < 6)
        {
            return null;
        }
        final WOWZProtocolMsgBase msg = new WOWZProtocolMsgBase();
        msg.deserialize(data, offset);
        return msg;
    }
}
