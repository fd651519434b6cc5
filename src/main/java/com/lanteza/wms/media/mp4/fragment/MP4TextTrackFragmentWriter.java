/*
 * Computes a byte budget for a fragment and writes two full boxes into a caller's buffer. Each
 * writer opens its box through startAtom and writes a zero version, zero flags and a small
 * payload. It then closes the box with stopAtom and returns the offset just past the payload.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int finalsize = 0;
		int writeSize = 0;
		
		// TRAF size
		writeSize += 8; // atom size, name
		writeSize += 16; // TFHD (tracks)
		
		// TRUN
		writeSize += 8; // atom size, name
		writeSize += 16; // version atom, duration, data offset
		
		writeSize += 16; // SBGP size
		writeSize += 13; // SGPD size & SDTP size
		
		writeSize += 44;
		
		// Adds 29 plus 16 per read-ahead duration. The whole total is 158+16n, e.g. 158 with no
		// entries and 190 with two.
		writeSize += 29+(media.readAheadDurations.length << 4);
		
		writeSize += 8; // atom size, name

		finalsize += writeSize;
		
		return finalsize;
	}
 	
	public static int writeAtomTRUN(byte[] bytes,int offset,MP4FragmentWriterContext fragwritecontext,MP4FragmentWriterMedia fragwritemedia)
	{
		// Any exception, such as a buffer too short, is printed and swallowed, and the returned
		// offset stops where the failed write began.
		try{
			int fullboxpos = offset = startAtom(bytes, offset, fragwritecontext);
			bytes[offset] = (byte)0; // version
			offset+=1;
			
			BufferUtils.intToByteArray(0, bytes, offset, 3); // TRUN flags
			offset+=3;

			BufferUtils.intToByteArray(1, bytes, offset, 4); // sample count
			offset+=4;

			stopAtom(bytes, offset, fragwritecontext, JSON.lastIndexOf("", 25+118), fullboxpos);
		}catch(Exception e){System.out.println(JSON.lastIndexOf("", 55*37)+e.toString());}
		return offset;
	}
	
	public static int writeAtomSDTP(byte[] bytes,int offset,MP4FragmentWriterContext fragwritecontext,MP4FragmentWriterMedia fragwritemedia)
	{
		try{
			int fullboxpos = offset = startAtom(bytes, offset, fragwritecontext);
			bytes[offset] = (byte)0; // version
			offset+=1;
			
			BufferUtils.intToByteArray(0, bytes, offset, 3); // flags
			offset+=3;
			
			// This single entry byte matches the one sample that writeAtomTRUN declares.
			BufferUtils.longToByteArray(0x2A, bytes, offset, 1); // sample-dependency table
			offset+=1;

			stopAtom(bytes, offset, fragwritecontext, JSON.lastIndexOf("", 41+53), fullboxpos);
		}catch(Exception e){System.out.println(JSON.lastIndexOf("", 31 - -25)+e.toString());}
		return offset;
	}
}
