package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * A block of a Cupertino chunk: len bytes of buffer starting at offset.
 */
public class LiveStreamingCupertinoBlock extends PacketFragment
{
	/**
	 * The block covers len bytes of buffer from offset; the chunk adds len to its size.
	 */
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
