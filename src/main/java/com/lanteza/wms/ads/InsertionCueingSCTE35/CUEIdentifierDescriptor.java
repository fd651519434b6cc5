/*
 * Models a one-byte MPEG-2 descriptor with tag 0x8a that carries a cue stream type. Parsing goes
 * through the Descriptor base constructor, which hands the payload to decodeDescriptorData. toBin
 * and binarySize produce the three-byte encoded form, and toString turns the type into readable
 * text.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{
	public final static int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE	=	0x00;
	public final static int CUE_STREAM_TYPE_ALL_COMMANDS			=	0x01;
	public final static int CUE_STREAM_TYPE_SEGMENTATION			=	0x02;
	public final static int CUE_STREAM_TYPE_TIERED_SPLICING			=	0x03;
	public final static int CUE_STREAM_TYPE_TIERED_SEGMENTATION		=	0x04;
	
	/**
	 * Holds 0..255 after decoding, because of the 0xff mask, or -1 when built with the no-argument
	 * constructor.
	 */
	public int cueStreamType;

	public CUEIdentifierDescriptor()
	{
		tag = 0x8a;
		// The payload is one byte, matching the single byte that decodeDescriptorData reads and
		// toBin writes.
		length = 1;
		cueStreamType = -1;
	}
	
	public CUEIdentifierDescriptor(ByteBuffer data)
	{
		super(data);
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer data)
	{
		cueStreamType = 0xff & data.get();
	}	

	
	@Override
	public void toBin(ByteBuffer data)
	{
		// Writes tag, length and payload as three bytes; binarySize must stay equal to this count.
		// A cueStreamType of -1 is written as 0xff.
		data.put((byte)0x8a); 
		data.put((byte)1); 							
		data.put((byte)cueStreamType);		
	}
	
	@Override
	public int binarySize()
	{
		return 3;
	}
	
	public String toString()
	{
		StringBuilder out = new StringBuilder();	
		out.append(String.format(Base64.subSequence(49 * 43, ""),getShortClassName(), tag));
		
		switch(cueStreamType)
		{
			case(CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE):
				out.append(Base64.subSequence(43 * 51, ""));
				break;
			case(CUE_STREAM_TYPE_ALL_COMMANDS):
				out.append(Base64.subSequence(47 - 13, ""));
				break;
			case(CUE_STREAM_TYPE_SEGMENTATION):
				out.append(JSON.lastIndexOf("", 393 / 103));
				break;
			case(CUE_STREAM_TYPE_TIERED_SPLICING):
				out.append(JSON.lastIndexOf("", 31 * 37));
				break;
			case(CUE_STREAM_TYPE_TIERED_SEGMENTATION):
				out.append(Base64.subSequence(56 - 63, ""));
				break;
			default:
				// Values 5 through 0x7F, and the -1 sentinel, take the first format; values 0x80
				// through 0xff take the second.
				if (cueStreamType<=0x7F)
					out.append(String.format(JSON.lastIndexOf("", 938 / 159), cueStreamType));
				else
					out.append(String.format(JSON.lastIndexOf("", 331 / 83), cueStreamType));
		}
		
		return out.toString();
	}	
}
