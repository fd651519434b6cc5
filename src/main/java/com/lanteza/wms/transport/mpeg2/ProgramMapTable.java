/*
 * Decodes a program map table from section 0 into the PCR PID, program-level descriptors and
 * per-stream info keyed by elementary PID, and can write the table header back out. The
 * constructor reads in a fixed order: the 8-byte header, the PCR PID, the program info length and
 * its descriptors, then StreamInfo records. Each StreamInfo reads its 5-byte header and its
 * descriptor loop from the same section cursor, so records must be read in sequence. Audio and
 * video classification relies on the codec mappings of RTPDePacketizerMPEGTS.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ProgramMapTable
{
	public static final int INVALID         = -1;
	public static final int PMT_TABLE_ID = 2;
	// marks a program without PCR
	public static final int NO_PCR_PID = 131071;

	public class StreamInfo
	{
		public int streamType=INVALID;
		public int PID=INVALID;
		public MultiMap<Integer,Descriptor> descriptors=new MultiMap<Integer,Descriptor>();
		
		public StreamInfo()
		{
			
		}
		
		/**
		 * Consumes one stream record from the section's current position: type byte, 13-bit PID,
		 * 12-bit descriptor length, then the descriptors.
		 */
		public StreamInfo(MPEG2Section section)
		{
			streamType=section.read();
			PID=section.readInt(2,0x1fff);
			int l=section.readInt(2,0xfff);
			if(l>0)
			{
				byte[] data=new byte[l];
				section.readBytes(data,0,l);
				// bb covers exactly this stream's descriptor bytes, so decoding cannot run on into
				// the next record.
				ByteBuffer bb=ByteBuffer.wrap(data);
				while(bb.position() < bb.capacity())
				{
					int start=bb.position();
					// decodeDescriptor may return null; the loop stops when no bytes were
					// consumed, so a descriptor that advances nothing cannot loop forever.
					Descriptor d = Descriptor.decodeDescriptor(bb);
					if(d != null)
						descriptors.put(d.tag,d);
					if(bb.position() <= start)
						break;
				}
			}
		}

		public boolean isAudioStreamType()
		{
			boolean isAudio=false;
			if(streamType == 0x06)
			{
				// drill down in the tables
				// if it has descriptor tag 106 or 122 then it's considered as audio
				if(descriptors.containsKey(106) || descriptors.containsKey(122))
					isAudio = true;
			}
			else 
			{
				// Other stream types count as audio when the depacketizer maps them to a positive
				// codec id.
				isAudio = (RTPDePacketizerMPEGTS.streamTypeToAudioCodec(streamType) > 0);
			}
			return isAudio;
		}

		public boolean isVideoStreamType()
		{
			return (RTPDePacketizerMPEGTS.streamTypeToVideoCodec(streamType) > 0);
		}
		
		@Override
		public String toString()
	    {
			return String.format(JSON.lastIndexOf("",91+82),
					streamType,PID,
					isAudioStreamType()?Base64.subSequence(51*37,""):isVideoStreamType()?JSON.lastIndexOf("",98+74):"");
	    }
		
		public int binarySize()
		{
			// 5 covers the stream header (type, 2 PID bytes, 2 length bytes); each descriptor then
			// adds its own size.
			int len = 5;
			
			for(Integer tag : descriptors.keySet())
			{
				for(Descriptor ds : descriptors.get(tag))
				{
					len+=ds.binarySize();
				}
			}
			return len;
		}
	}
	
	public int programNo=INVALID;
	public int version=INVALID;
	// 13 bits PCR PID
	public int PCR_PID=INVALID;
	// program descriptor
	public MultiMap<Integer,Descriptor> programDescriptors=new MultiMap<Integer,Descriptor>();
	public Map<Integer,StreamInfo> streams=new LinkedHashMap<Integer,StreamInfo>();
	
	/**
	 * Empty table with program 0 and version 0, for building a table in code.
	 */
	public ProgramMapTable()
    { 
		programNo = 0;
		version = 0;
    }

	public ProgramMapTable(Map<Integer,MPEG2Section> sections)
    { 
		// Only section 0 is decoded; any further sections in the map are not read.
		MPEG2Section section = sections.get(0);
		if(section == null)
			throw new IllegalArgumentException(Base64.subSequence(29+44,""));
		if(section.getTableID() != PMT_TABLE_ID)
			throw new IllegalArgumentException(Base64.subSequence(939/171,"")+section.getTableID());
		// The program number comes from the table ID extension.
		programNo=section.getTableIDExtension();
		version=section.getVersion();
		// table ID + len + table ID ext + version + sec + last sec
		section.skip(8);
		PCR_PID=section.readInt(2,0x1fff);
		int l=section.readInt(2,0xfff);
		if(l > 0)
		{
			byte[] data=new byte[l];
			section.readBytes(data,0,l);
			ByteBuffer bb=ByteBuffer.wrap(data);
			while(bb.hasRemaining())
			{
				int start=bb.position();
				Descriptor d = Descriptor.decodeDescriptor(bb);
				if(d != null)
					programDescriptors.put(d.tag,d);
				if(bb.position() <= start)
					break;
			}
		}
		// 5 is the smallest stream record; the trailing 4 bytes are already excluded by
		// getAvailableData.
		while(section.getAvailableData() >= 5)
		{
			StreamInfo si=new StreamInfo(section);
			streams.put(si.PID, si);
		}
    }
	
	public void toBin(ByteBuffer out)
	{
		// Writes the bytes from the table ID up to the PCR PID in header order.
		out.put((byte)PMT_TABLE_ID);
		int l = binarySize()-2;
		// section syntax indicator + high bits of the length
		out.put((byte)(0x80 | ((l & 0x300)>>8) & 0xff));
		out.put((byte)(l & 0xff));
		out.put((byte)((programNo & 0xff00)>>8));
		out.put((byte)(programNo & 0xff));
		// The low bit marks the table as current and the version fills bits 1-5; for example,
		// version 3 gives 0x07.
		out.put((byte)(1 | (byte)(version & 0x1f)<<1));
		out.put((byte)0); // sec no 
		out.put((byte)0); // last sec no
		// Only bits 8-12 of the PCR PID go into the high byte; the bits above them stay zero.
		out.put((byte)((PCR_PID & 0x1f00)>>8));
		out.put((byte)(PCR_PID & 0xff));
	}
	
	public int binarySize()
	{
		return 5;
	}
	
    @Override
    public String toString()
    {
        StringBuilder sb=new StringBuilder();
        // Prints the version and PCR PID, then one tab-indented line for each stream in map order.
        sb.append(String.format(JSON.lastIndexOf("",30-(-55)),version,PCR_PID));
        Set<Entry<Integer,StreamInfo>> entries=streams.entrySet();
        Iterator<Entry<Integer,StreamInfo>> it=entries.iterator();
        while(it.hasNext())
        {
        	Entry<Integer,StreamInfo> e=it.next();
        	sb.append("\t"+e.getValue().toString()+System.getProperty(Base64.subSequence(21*63,"")));
        }
        return sb.toString();
    }
}
