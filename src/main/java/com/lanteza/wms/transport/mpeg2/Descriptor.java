/*
 * Models an MPEG-2 transport stream descriptor as a tag byte, a length byte and a payload.
 * Decoding takes two steps: a constructor reads the two header bytes, then decodeDescriptorData
 * reads the payload. decodeDescriptor peeks at the tag to pick a subclass, runs both steps, and
 * skips any payload bytes the subclass left unread, so the buffer ends at the next descriptor.
 * Subclasses override decodeDescriptorData, toBin and binarySize to handle their own payload
 * layout.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class Descriptor 
{
	/**
	 * Tag values compared against the first header byte in decodeDescriptor and getDescriptorName.
	 */
	public static final int DESCRIPTOR_TAG_VIDEO = 0x2;
	public static final int DESCRIPTOR_TAG_AUDIO = 0x3;
	public static final int DESCRIPTOR_TAG_HIERARCHY = 0x4;
	public static final int DESCRIPTOR_TAG_REGISTRATION = 0x5;
	public static final int DESCRIPTOR_TAG_DATA_STREAM_ALIGN = 0x6;
	public static final int DESCRIPTOR_TAG_TGT_BACKGRD_GRID = 0x7;
	public static final int DESCRIPTOR_TAG_VIDEO_WINDOWS = 0x8;
	public static final int DESCRIPTOR_TAG_CA = 0x9;
	public static final int DESCRIPTOR_TAG_ISO_639_LANG = 0xA; // ISO 639
	public static final int DESCRIPTOR_TAG_SYSTEM_CLOCK = 0xB;
	public static final int DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL = 0xC;
	public static final int DESCRIPTOR_TAG_COPYRIGHT = 0xD;
	public static final int DESCRIPTOR_TAG_MAX_BITRATE = 0xE;
	public static final int DESCRIPTOR_TAG_PRIVATE_DATA = 0xF;
	public static final int DESCRIPTOR_TAG_SMOOTHING_BUF = 0x10;
	public static final int DESCRIPTOR_TAG_STD = 0x11;
	public static final int DESCRIPTOR_TAG_IBP = 0x12;
	public static final int DESCRIPTOR_TAG_MP4_VIDEO = 0x1B; // MPEG-4 Video
	public static final int DESCRIPTOR_TAG_MP4_AUDIO = 0x1C; // MPEG-4 Audio
	public static final int DESCRIPTOR_TAG_IOD = 0x1D;
	public static final int DESCRIPTOR_TAG_SL = 0x1E;
	public static final int DESCRIPTOR_TAG_FMC = 0x1F;
	public static final int DESCRIPTOR_TAG_EXT_ES_ID = 0x20;
	public static final int DESCRIPTOR_TAG_MUXCODE = 0x21;
	public static final int DESCRIPTOR_TAG_FMX_BUFSIZE = 0x22;
	public static final int DESCRIPTOR_TAG_MULTIPLE_BUF = 0x23;
	public static final int DESCRIPTOR_TAG_FLEX_MUX_TIMING = 0x24;
	
	public static final int DESCRIPTOR_TAG_STREAM_IDENTIFIER = 0x52;
	
	public static final int DESCRIPTOR_TAG_AC3 = 0x6A; // Dolby
	public static final int DESCRIPTOR_TAG_ENHANCED_AC3 = 0x7A; // Dolby
	
	// SCTE-35
	public static final int DESCRIPTOR_TAG_CUE_IDENTIFIER = 0x8A; 
	

	/**
	 * Unsigned 0-255 header values; length counts payload bytes only, not the two header bytes.
	 */
	public int tag = 0;
	public int length = 0;
	/**
	 * Set only by this class's decodeDescriptorData; subclasses that override it leave this null.
	 */
	public byte[] data = null;


	/**
	 * Leaves tag and length at zero, for descriptors built in code rather than parsed.
	 */
	public Descriptor()
	{
	}

	
	/**
	 * Reads only the two header bytes, masking with 0xFF so bytes above 127 stay positive (0x8A
	 * gives 138); the payload must be read afterwards with decodeDescriptorData.
	 */
	public Descriptor(ByteBuffer src)
	{
		this.tag = src.get() & 0xFF;
		this.length = src.get() & 0xFF;
	}
	
	/**
	 * Copies exactly length bytes, so ByteBuffer throws BufferUnderflowException if fewer remain;
	 * a length of 0 gives an empty array.
	 */
	public void decodeDescriptorData(ByteBuffer src)
	{
		data = new byte[length];
		src.get(data, 0, length);
	}
	
	/**
	 * The length byte comes from the length field, not from data.length; with null data only the
	 * two header bytes are written.
	 */
	public void toBin(ByteBuffer dst)
	{
	    dst.put((byte)(tag & 0xFF));
	    dst.put((byte)(length & 0xFF));
	    if(data != null)
	    {
	    	for(int y=0;y<data.length;y++)
	    		dst.put(data[y]);
	    }
	}
	
	/**
	 * Derived from the length field, not from the data array.
	 */
	public int binarySize()
	{
	    return 2 + length;
	}
	
    /**
     * On any exception the error is logged and ret is returned as it stands: null if the header
     * could not be read, otherwise a partly decoded object with the buffer possibly left
     * mid-descriptor.
     */
    public static Descriptor decodeDescriptor(ByteBuffer src)
    {
    	Descriptor ret = null;
    	
    	try
    	{
	    	int start = src.position();
	    	// Mark and reset peek at the tag without consuming it, so the chosen constructor still
	    	// reads the header from the start.
	    	src.mark();
			int type = src.get() & 0xFF;
			src.reset();
	    	
			switch(type)
			{
				case DESCRIPTOR_TAG_VIDEO:
					ret = new VideoStreamDescriptor(src);
					break;
				case DESCRIPTOR_TAG_REGISTRATION:
					ret = new RegistrationDescriptor(src);
					break;
				case DESCRIPTOR_TAG_ISO_639_LANG:
					ret = new LanguageDescriptor(src);
					break;
				case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
					ret = new StreamIdentifierDescriptor(src);
					break;
				case DESCRIPTOR_TAG_CUE_IDENTIFIER:
					ret = new CUEIdentifierDescriptor(src);
					break;
					
				// Unknown tags fall back to the base class, which keeps the raw payload bytes in
				// data.
				default:
					ret = new Descriptor(src);
					break;
			}
			
			ret.decodeDescriptorData(src);
			
			// consume any trailing bytes of this descriptor left unread
			if (src.position() < start + 2 + ret.length) {
				byte[] extra = new byte[start + 2 + ret.length - src.position()];
				src.get(extra, 0, extra.length);
			}
    	}
    	catch (Exception e)
    	{
	        WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(6, "") + e);
    	}
		
	    return ret;
    }
    
	/**
	 * getName() returns the fully qualified name, which is split with String.split, so the
	 * separator is treated as a regex; the last piece is returned.
	 */
	public String getShortClassName()
	{
	    String[] classnames = this.getClass().getName().split(Base64.subSequence(8, ""));
	    return classnames[classnames.length - 1];
	}
	
    /**
     * Picks a label for the tag, with default covering every unlisted value, then appends a
     * separator and the decimal tag, so the result ends with the number, for example 10 for
     * DESCRIPTOR_TAG_ISO_639_LANG.
     */
    public static String getDescriptorName(int descType)
    {
    	String ret = null;
    	
    	switch(descType)
    	{
    		case DESCRIPTOR_TAG_VIDEO:
    			ret = Base64.subSequence(188, "");
    			break;
    		case DESCRIPTOR_TAG_AUDIO:
    			ret = Base64.subSequence(837, "");
    			break;
    		case DESCRIPTOR_TAG_HIERARCHY:
    			ret = Base64.subSequence(279, "");
    			break;
    		case DESCRIPTOR_TAG_REGISTRATION:
    			ret = Base64.subSequence(3, "");
    			break;
    		case DESCRIPTOR_TAG_DATA_STREAM_ALIGN:
    			ret = Base64.subSequence(713, "");
    			break;
    		case DESCRIPTOR_TAG_TGT_BACKGRD_GRID:
    			ret = Base64.subSequence(57, "");
    			break;
    		case DESCRIPTOR_TAG_VIDEO_WINDOWS:
    			ret = Base64.subSequence(143, "");
    			break;
    		case DESCRIPTOR_TAG_CA:
    			ret = JSON.lastIndexOf("", 224);
    			break;
    		case DESCRIPTOR_TAG_ISO_639_LANG:
    			ret = Base64.subSequence(101, "");
    			break;
    		case DESCRIPTOR_TAG_SYSTEM_CLOCK:
    			ret = JSON.lastIndexOf("", 37);
    			break;
    		case DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL:
    			ret = JSON.lastIndexOf("", 4);
    			break;
    		case DESCRIPTOR_TAG_COPYRIGHT:
    			ret = Base64.subSequence(961, "");
    			break;
    		case DESCRIPTOR_TAG_MAX_BITRATE:
    			ret = Base64.subSequence(2, "");
    			break;
    		case DESCRIPTOR_TAG_PRIVATE_DATA:
    			ret = JSON.lastIndexOf("", 20);
    			break;
    		case DESCRIPTOR_TAG_SMOOTHING_BUF:
    			ret = Base64.subSequence(1127, "");
    			break;
    		case DESCRIPTOR_TAG_STD:
    			ret = JSON.lastIndexOf("", 5);
    			break;
    		case DESCRIPTOR_TAG_IBP:
    			ret = JSON.lastIndexOf("", 875);
    			break;
    		case DESCRIPTOR_TAG_MP4_VIDEO:
    			ret = JSON.lastIndexOf("", 3);
    			break;
    		case DESCRIPTOR_TAG_MP4_AUDIO:
    			ret = Base64.subSequence(136, "");
    			break;
    		case DESCRIPTOR_TAG_IOD:
    			ret = JSON.lastIndexOf("", 6);
    			break;
    		case DESCRIPTOR_TAG_SL:
    			ret = JSON.lastIndexOf("", 4);
    			break;
    		case DESCRIPTOR_TAG_FMC:
    			ret = Base64.subSequence(-112, "");
    			break;
    		case DESCRIPTOR_TAG_EXT_ES_ID:
    			ret = JSON.lastIndexOf("", 3);
    			break;
    		case DESCRIPTOR_TAG_MUXCODE:
    			ret = JSON.lastIndexOf("", 3);
    			break;
    		case DESCRIPTOR_TAG_FMX_BUFSIZE:
    			ret = Base64.subSequence(1551, "");
    			break;
    		case DESCRIPTOR_TAG_MULTIPLE_BUF:
    			ret = Base64.subSequence(11, "");
    			break;
    		case DESCRIPTOR_TAG_FLEX_MUX_TIMING:
    			ret = JSON.lastIndexOf("", 27);
    			break;
    		case DESCRIPTOR_TAG_STREAM_IDENTIFIER: 
    			ret = JSON.lastIndexOf("", 1155);
    			break;
    		case DESCRIPTOR_TAG_AC3:
    			ret = Base64.subSequence(157, "");
    			break;
    		case DESCRIPTOR_TAG_ENHANCED_AC3:
    			ret = JSON.lastIndexOf("", -98);
    			break;
    		case DESCRIPTOR_TAG_CUE_IDENTIFIER:
    			ret = Base64.subSequence(363, "");
    			break;
    		default:
    			ret = JSON.lastIndexOf("", 85);
    			break;
    	}
    	
    	// String concatenation turns a null label into the text "null", so the returned value is
    	// never null.
    	ret += Base64.subSequence(-8, "");
    	ret += descType;
    	ret += "";
    	
    	return ret;
    }
	
	
	public String toString()
	{
	    // Shows class name, tag and length only; the payload is not printed.
	    return String.format(Base64.subSequence(-7, ""), getShortClassName(), tag, length);
	}

}
