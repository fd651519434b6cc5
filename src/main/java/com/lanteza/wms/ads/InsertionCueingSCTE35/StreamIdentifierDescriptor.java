/*
 * Models a one-byte MPEG-2 descriptor with tag 0x52 that carries a component tag, read by
 * decodeDescriptorData and written as three bytes by toBin.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
	public int componentTag;
	
	public StreamIdentifierDescriptor()
	{
		tag = 0x52;
		length = 1;
		componentTag = -1;
	}
	
	public StreamIdentifierDescriptor(ByteBuffer data)
	{
		super(data);
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer data)
	{
		// The mask gives 0..255; the no-argument constructor leaves -1, which toBin writes as
		// 0xff.
		componentTag = 0xff & data.get();
	}
	
	@Override
	public void toBin(ByteBuffer data)
	{
		// The three bytes written here (tag, length 1, value) must match the 3 returned by
		// binarySize.
		data.put((byte)0x52);
		data.put((byte)1);
		data.put((byte)componentTag);		
	}
	
	@Override
	public int binarySize()
	{
		return 3;
	}
	
	public String toString()
	{
		return String.format(Base64.subSequence(325 / 57, ""), getShortClassName(), tag, componentTag);
	}
}
