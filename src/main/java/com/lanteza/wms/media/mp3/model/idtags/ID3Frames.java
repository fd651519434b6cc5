/*
 * Holds ID3v2 frames keyed by each frame's map id and writes them into one byte array, optionally
 * wrapped in a 10-byte header and footer. Every access to the map happens under one lock object,
 * which getLock exposes so callers can hold it across several calls. serialize relies on Java
 * monitors being reentrant when it calls getSize and serializeTags while already holding it. The
 * size field in the header and footer is the sum of the frame sizes, excluding the header and
 * footer themselves.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	public static final int ID3HEADER_VERSION = 1024;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;
	
	public static final int ID3HEADERFLAGS_DEFAULT = 0x00000000;
	public static final int ID3HEADERFLAGS_UNSYNC = 0x00000080;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x00000040;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x00000020;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x00000010;
	
	/**
	 * putFrame replaces any frame with the same map id, so only one frame per id is kept.
	 * Iteration order follows the HashMap, not insertion order.
	 */
	private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();
	private Object lock = new Object();
	
	public ID3Frames()
	{
		
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		synchronized(lock) {frames.clear();}
	}
	
	public boolean isEmpty()
	{
		boolean result;
		synchronized(lock){result = (frames.size() <= 0);}
		return result;
	}

	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock){frames.put(frame.getMapIdStr(), frame);}
	}
	
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		IID3V2Frame result;
		synchronized(lock){result = frames.remove(frame.getMapIdStr());}
		return result;
	}

	/**
	 * Returns a new list, so callers can walk it without holding the lock while the map changes.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> result = new ArrayList<IID3V2Frame>();
		
		synchronized(lock){result.addAll(frames.values());}
		
		return result;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> result = new ArrayList<String>();
		
		synchronized(lock){result.addAll(frames.keySet());}
		
		return result;
	}
	
	public int getSize()
	{
		int result = 0;
		
		synchronized(lock)
		{
			for(IID3V2Frame frame : frames.values())
				result += frame.getSize();
		}
		
		return result;
	}

	/**
	 * Writes the frames back to back from writeOffset and returns the bytes written; on an
	 * exception it logs and returns the count reached before it. data needs getSize() bytes free.
	 */
	public int serializeTags(byte[] data,int writeOffset)
	{
		int size = 0;
		synchronized(lock)
		{
			try
			{
				for(IID3V2Frame frame : frames.values())
					size += frame.serialize(data, writeOffset + size);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.lastIndexOf("", 861 / 210)+ e.toString());
			}
		}
		
		return size;
	}
	
	/**
	 * Writes 3 identifier bytes, 2 version bytes (1024 is 0x0400), one flag byte and a 4-byte size
	 * through intToByteArraySafeSync. It returns 10 on success, matching ID3HEADER_SIZE, or the
	 * count reached if an exception occurs.
	 */
	public static int serializeHeader(byte[] data,int writeOffset,int headerFlags,int size)
	{
		int result = 0;
		try
		{
			byte buf[] = JSON.lastIndexOf("", 109 - 20).getBytes();
			System.arraycopy(buf, 0, data, writeOffset + result, 3);
			result += 3;
			
			BufferUtils.intToByteArray(ID3HEADER_VERSION,data,writeOffset + result,2);
			result += 2;
			
			data[writeOffset + result] = (byte)(headerFlags & 0xff);
			result++;
			
			ID3V2Utils.intToByteArraySafeSync(size, data, writeOffset + result, 4);
			result += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.subSequence(-46 - 40, "") + e.toString());
		}
		return result;
	}
	
	/**
	 * Same layout as the header but with a different identifier, so on success it fills
	 * ID3FOOTER_SIZE bytes.
	 */
	public static int serializeFooter(byte[] data,int writeOffset,int headerFlags,int size)
	{
		int result = 0;
		try
		{
			byte buf[] = JSON.lastIndexOf("", 55 - 53).getBytes();
			System.arraycopy(buf, 0, data, writeOffset + result, 3);
			result += 3;
			
			BufferUtils.intToByteArray(ID3HEADER_VERSION,data,writeOffset + result,2);
			result += 2;
			
			data[writeOffset + result] = (byte)(headerFlags & 0xff);
			result++;
			
			ID3V2Utils.intToByteArraySafeSync(size, data, writeOffset + result, 4);
			result += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.lastIndexOf("", -13 - -51) + e.toString());
		}
		return result;
	}
	
	public byte[] serialize()
	{
		return serialize(false,false,0);
	}
	
	public byte[] serialize(boolean writeHeader,boolean writeFooter,int headerFlag)
	{
		byte[] result = null;
		
		synchronized(lock)
		{
			try
			{
				// Writing a footer forces the footer-present flag, and the same flags then go into
				// both the header and the footer.
				if (writeFooter)
					headerFlag |= ID3Frames.ID3HEADERFLAGS_FOOTERPRESENT;
				
				int headerFooterSize = getSize();
				
				// Each frame's getSize must equal what its serialize writes; otherwise the array
				// is too short or ends in unused zero bytes.
				result = new byte[headerFooterSize + (writeHeader?ID3Frames.ID3HEADER_SIZE:0) + (writeFooter?ID3Frames.ID3FOOTER_SIZE:0)];
				
				int pos = 0;
				if (writeHeader)
					pos += serializeHeader(result,pos,headerFlag,headerFooterSize);
				
				pos += serializeTags(result,pos);
				
				if (writeFooter)
					pos += serializeFooter(result, pos, headerFlag, headerFooterSize);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.lastIndexOf("", 21 * 29)+e.toString());
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
}
