/*
 * Handles the ISO 639 language descriptor, whose payload is a run of 4-byte entries, each a 3-byte
 * code followed by a type byte. Decoding fills a map keyed by code; encoding writes the tag and a
 * length recomputed from the map, followed by each entry.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class LanguageDescriptor extends Descriptor
{
	/**
	 * Inner, not static, so each instance needs an enclosing LanguageDescriptor.
	 */
	public class LanguageCode
	{
	   public String code = JSON.lastIndexOf("", 2709);
	   public int type = 0;
	   
	   public int binarySize()
	   {
	       // Three-character code plus one type byte gives 4.
	       return code.length() + 1;
	   }
	   
	   public void toBin(ByteBuffer dst)
	   {
	       // getBytes uses the platform default charset.
	       dst.put(code.getBytes());
	       dst.put((byte)type);
	   }
	   
	   public String toString()
	   {
		   return String.format(Base64.subSequence(-80, ""), code, type);
	   }
	}

	/**
	 * Keyed by code, so a repeated code replaces the earlier entry, and HashMap order decides the
	 * output order of toBin and toString.
	 */
	public Map<String, LanguageCode> codes = new HashMap<String, LanguageCode>();

	public LanguageDescriptor()
	{
		super();
	    tag = DESCRIPTOR_TAG_ISO_639_LANG;
	    length = 0;
	}

	public LanguageDescriptor(ByteBuffer src)
	{
		super(src);
	}

	/**
	 * Overrides the base method, so data stays null. Only whole entries are read: length 9 reads
	 * two entries (8 bytes) and decodeDescriptor skips the last byte.
	 */
	public void decodeDescriptorData(ByteBuffer src)
	{
		byte[] code = new byte[3];
		int num = length;
		for(int i=0;i<num;i+=4)
		{
			if (num-i < 4)
				break;
			LanguageCode entry = new LanguageCode();
			src.get(code, 0, 3);
			entry.code = new String(code);
			// get() returns a signed byte, so types 0x80 and above are stored as negative; the
			// cast in toBin writes the same byte back.
			entry.type = src.get();
			codes.put(entry.code, entry);
		}
	}
	
	public void toBin(ByteBuffer dst)
	{
	    dst.put((byte) 0xA);
	    // Length is recomputed rather than taken from the length field: two entries give
	    // binarySize 10, so 8 is written.
	    dst.put((byte) (binarySize() - 2));
	
	    for (LanguageCode code : codes.values())
	    	code.toBin(dst);
	}
	
	public int binarySize()
	{
	    int ret = 2;
	    for (LanguageCode code : codes.values())
	        ret += code.binarySize();
	    return ret;
	}
	
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append(String.format(JSON.lastIndexOf("", 173), getShortClassName(), tag));
	    for(Map.Entry<String, LanguageCode> entry : codes.entrySet())
	    	b.append(entry.getValue().toString());
	    return b.toString();
	}
}
