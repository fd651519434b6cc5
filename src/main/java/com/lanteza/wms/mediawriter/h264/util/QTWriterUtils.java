/*
 * Writes QuickTime-style atom trees into a RandomAccessFile and reloads an existing file's movie
 * atom so more media can be appended to it. Each atom is written in three steps: startAtom
 * reserves an 8-byte placeholder, the payload follows, and stopAtom seeks back to fill in the size
 * and type. Containers keep their start offsets on the context's push/pop stack, so start and stop
 * calls must nest. writeNewFileHeader opens the media-data atom, the flush methods close or resize
 * it, and writeMOOVAtom writes the track tables. For append, loadForAppend copies and parses the
 * old movie atom in an open pass, and flushForAppend reparses each track in a close pass.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QTWriterUtils
{
	/**
	 * Mode passed by loadForAppend. In this pass the parse methods read the movie and media
	 * headers, the handler subtype and the track dimensions. They also read the sample
	 * descriptions, the 8-byte-row table whose counts are summed, and the 12-byte-row chunk table.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Mode passed by flushForAppend. In this pass the parse methods only register row ranges of
	 * the remaining old tables (4-byte rows, sizes, 8-byte rows, chunk offsets) as blocks on the
	 * track's table objects.
	 */
	public static final int PARSETEMP_CLOSE = 1;
	
	/**
	 * Chunk size of 49152 bytes, used by loadForAppend to copy the old movie atom into the seek
	 * file.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 48*1024;
	
	/**
	 * Closes the atom whose payload began at startAt, the value startAtom returned, and ends at
	 * the current file pointer. It rewrites the 8-byte placeholder in front of the payload as a
	 * 4-byte size (payload plus 8) and the 4-byte type, then returns the pointer to the end.
	 * Example: startAt 100 and pointer 150 give dataSize 50, so it seeks to 92, writes size 58 and
	 * the type, and seeks back to 150. Errors are logged and the stack trace printed, never
	 * thrown.
	 */
	public static void stopAtom(RandomAccessFile out, QTWriterContext context, String type, long startAt)
	{
		try
		{
			// Payload length only; the 8-byte placeholder before startAt is not part of it.
			long dataSize = out.getFilePointer()-startAt;
			
			// The context's work buffer holds the header bytes, up to 16, before they are written
			// in one call.
			byte[] buff = context.getWorkBuffer();
			
			// A size that does not fit in 32 bits needs a 16-byte header (1, type, 64-bit size),
			// but only 8 bytes were reserved. The header is therefore stretched back over the 8
			// bytes in front of the placeholder. writeNewFileHeader puts the empty 8-byte atom
			// from writeAtomWIDE in exactly that spot, right before the media-data placeholder.
			if (dataSize+8 > 4294967295L)
			{
				// 64 bit int extended size
				out.seek(out.getFilePointer()-dataSize-4-4-8+4);
				
				// read the 4 byte box type
				byte[] btype = new byte[4];
				// The seek lands at startAt minus 12, so these 4 bytes are the type field of the
				// 8-byte atom that precedes the placeholder.
				out.read(btype, 0, 4);
				// This default stays in place if decoding the 4 bytes with the named charset
				// throws.
				String strtype = Base64.subSequence(29 + 87, "");
				try
				{
					strtype = new String(btype, JSON.lastIndexOf("", 39 * 31));
				}
				catch (Exception e) {}
				
				// seek behind the 1 indicator and the box type length
				out.seek(out.getFilePointer()-8);
				
				// check to make sure we are actually rewritting the right atom
				if (strtype.equals(Base64.subSequence(30 - -55, "")) || strtype.equals(JSON.lastIndexOf("", 44 - 26)))
				{
					// write out the extended data
					BufferUtils.intToByteArray(1, buff, 0, 4);
					// After the read and the step back of 8, the pointer sits at startAt minus 16.
					// The 16-byte header therefore ends exactly where the payload starts, and the
					// preceding 8-byte atom is absorbed into it.
					System.arraycopy(type.getBytes(), 0, buff, 4, 4);
					// dataSize+20-4 equals dataSize+16, which is the payload plus this 16-byte
					// header.
					BufferUtils.longToByteArray(dataSize+20-4, buff, 4+4, 8);
					
					// write out the final atom
					out.write(buff, 0, 4+4+8);
					
					// move to the end
					out.seek(out.getFilePointer()+dataSize);
				}
				// we tried to rewrite the wrong atom size!
				else
				{
					// we cannot update the size so just skip the data
					out.seek(out.getFilePointer()+dataSize+4+4+8);
					
					// The bytes before the placeholder are not one of the accepted types, so the
					// header is not rewritten. The pointer was at startAt minus 16, and skipping
					// dataSize+16 returns it to the payload's end before the warning with the type
					// read is logged.
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(65 - 61, "") + context.getOutPath() + JSON.lastIndexOf("", 16 - 3) + strtype);
				}
			}
			else
			{
				// move to sstart of atom
				out.seek(out.getFilePointer()-dataSize-8);
				
				// write the normal atom
				BufferUtils.intToByteArray((int)(dataSize+8), buff, 0, 4);
				// The placeholder begins at startAt minus 8. Exactly 4 bytes of type are copied,
				// so type must encode to at least 4 bytes.
				System.arraycopy(type.getBytes(), 0, buff, 4, 4);
				
				// write them out
				out.write(buff, 0, 4+4);
				
				// move to end
				out.seek(out.getFilePointer()+dataSize);
			}
		}			
		catch (Exception e)
		{
			// Any I/O failure is logged with the output path and swallowed, so callers carry on
			// writing.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 563 / 124) + context.getOutPath() + Base64.subSequence(608 / 99, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reserves an 8-byte zero placeholder for an atom header and returns the file position just
	 * after it, where the payload starts. stopAtom later fills in the placeholder using that
	 * position. On an I/O error it logs and returns 0.
	 */
	public static long startAtom(RandomAccessFile out, QTWriterContext context)
	{
		long start = 0;
		try
		{
			// write a temporary size
			out.writeLong(0);
			// remember where we put it
			start = out.getFilePointer();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(53 * 15, "") + context.getOutPath() + Base64.subSequence(535 / 159, "") + e.toString());
			e.printStackTrace();
		}
		
		return start;
	}

	/**
	 * Writes the brand atom: the major brand's bytes, its version as a 4-byte int, and then each
	 * compatible brand's bytes in array order. The atom is sized by stopAtom, so any number of
	 * brands works.
	 */
	public static void writeAtomFTYP(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long startAt = startAtom(out, context);
			
			out.write(context.getMajorBrand().getBytes());
			out.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));

			String[] compatibleBrands = context.getCompatibleBrands();
			for(int i=0; i<compatibleBrands.length; i++)
			{
				out.write(compatibleBrands[i].getBytes());
			}
			
			stopAtom(out, context, JSON.lastIndexOf("", 1450 / 239), startAt);
		}		
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 42 + 124) + context.getOutPath() + JSON.lastIndexOf("", 1162 / 208) + e.toString());
		}
	}

	/**
	 * Writes an atom with no payload, exactly 8 bytes long. Placed directly before the media-data
	 * placeholder, it gives stopAtom and writeAppendMDAT room to widen that atom's header to 16
	 * bytes.
	 */
	public static void writeAtomWIDE(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long startAt = startAtom(out, context);
			stopAtom(out, context, Base64.subSequence(1098 / 227, ""), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 7 * 15) + context.getOutPath() + Base64.subSequence(1195 / 184, "") + e.toString());
		}
	}

	/**
	 * Opens the media-data atom and pushes its payload start onto the context stack. writeStopMDAT
	 * pops it later, so nothing may remain pushed above it by then.
	 */
	public static void writeStartMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long startAt = startAtom(out, context);
			context.pushStartLoc(startAt);
			
			// This is the same position as startAt, because startAtom leaves the pointer just
			// after the placeholder. It marks where media payload bytes begin.
			context.setMdatLocation(out.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(223 / 56, "") + context.getOutPath() + JSON.lastIndexOf("", -2 - -28) + e.toString());
		}
	}

	/**
	 * Resizes the media-data atom that loadForAppend found in the existing file so that it ends at
	 * the current file pointer, then seeks back to that pointer. dataSize counts the whole atom
	 * from its header start. Example: an atom with an 8-byte header at offset 48 and the pointer
	 * at 1,000,048 gets 1,000,000 in its 4-byte size field.
	 */
	public static void writeAppendMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long newMDATLoc = out.getFilePointer();
			QTAtom mdat = context.getMdatAppendAtom();
			// With no recorded atom, only the final seek happens.
			if (mdat != null)
			{
				long dataSize = newMDATLoc - mdat.getOffset();
				
				// The existing header already has the 64-bit form: 4-byte size, 4-byte type, then
				// an 8-byte size at offset+8. Only that 8-byte field is rewritten.
				if (mdat.getHeaderSize() > 8)
				{
					// write the extended size to the existing box header
					out.seek(mdat.getOffset() + 8);
					byte[] buff = new byte[8];
					BufferUtils.longToByteArray(dataSize, buff, 0, 8);
					out.write(buff);
				}
				else
				{
					
					// The size no longer fits the 4-byte field, so the header is rebuilt 8 bytes
					// earlier, over the preceding 8-byte atom, as a 16-byte extended header. The 4
					// bytes read first are that atom's type, which must be one of the accepted
					// types.
					if (dataSize > 4294967295L)
					{
						// 64 bit int extended size
						out.seek(mdat.getOffset() - 4);
						
						// read the 4 byte box type
						byte[] btype = new byte[4];
						out.read(btype, 0, 4);
						String strtype = Base64.subSequence(-3 - 34, "");
						try
						{
							strtype = new String(btype, Base64.subSequence(95 + 92, ""));
						}
						catch (Exception e) {}

						// write out the extended data
						byte[] buff = new byte[4+4+8];
						
						// seek behind the 1 indicator and the box type length
						out.seek(out.getFilePointer()-8);

						// check to make sure we are actually rewritting the right atom
						if (strtype.equals(JSON.lastIndexOf("", 138 / 35)) || strtype.equals(Base64.subSequence(39 * 29, "")))
						{
							BufferUtils.intToByteArray(1, buff, 0, 4);
							System.arraycopy(Base64.subSequence(63 * 33, "").getBytes(), 0, buff, 4, 4);
							// The atom now starts 8 bytes before its old offset, so its length
							// becomes dataSize plus 8. The 16 header bytes end exactly where the
							// old payload began.
							BufferUtils.longToByteArray(dataSize+8, buff, 4+4, 8);
							
							// write out the final atom
							out.write(buff, 0, 4+4+8);
						}
						else
						{
							// The preceding bytes are not an accepted type, so the header is left
							// as it was and only a warning with the type read is logged.
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.lastIndexOf("", 50 + 67) + context.getOutPath() + JSON.lastIndexOf("", -16 - 63) + strtype);
						}
					}
					else
					{
						// just rewrite the size
						out.seek(mdat.getOffset());
							
						// The size fits in 32 bits, so only the 4-byte size at the atom's offset
						// is overwritten.
						byte[] buff = new byte[4];
						BufferUtils.longToByteArray(dataSize,buff, 0, 4);

						out.write(buff);
					}
				}
			}
			// Returns to the end of the media data so that later writes continue from there.
			out.seek(newMDATLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(203 / 64, "") + context.getOutPath() + Base64.subSequence(829 / 181, "") + e.toString());
		}
	}

	/**
	 * Pops the start offset pushed by writeStartMDAT and closes the media-data atom at the current
	 * pointer. Its size then covers everything written since that atom was opened.
	 */
	public static void writeStopMDAT(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long startAt = context.popStartLoc();
			stopAtom(out, context, JSON.lastIndexOf("", 60 + 107), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 956 / 209) + context.getOutPath() +JSON.lastIndexOf("", 30 - 39) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the movie atom and pushes its payload start. Every track container opened after this
	 * must be closed before writeStopMOOV pops it.
	 */
	public static void writeStartMOOV(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long startAt = startAtom(out, context);
			context.pushStartLoc(startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(102 + 100, "") + context.getOutPath() +JSON.lastIndexOf("", 33 + 37) + e.toString());
		}
	}

	/**
	 * Pops the movie atom's start and sizes the atom to cover the header and all tracks written
	 * since writeStartMOOV.
	 */
	public static void writeStopMOOV(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long startAt = context.popStartLoc();
			stopAtom(out, context, Base64.subSequence(49 * 27, ""), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 507 / 158) + context.getOutPath() +JSON.lastIndexOf("", 49 * 57) + e.toString());
		}
	}

	/**
	 * Writes the movie header. It uses version 1, with 64-bit times and duration, when the movie
	 * duration reaches 2^32, and version 0 with 32-bit fields otherwise. The chosen version is
	 * reported to the context so that writeMOOVAtom can warn about it.
	 */
	public static void writeAtomMVHD(RandomAccessFile out, QTWriterContext context)
	{
		try
		{
			long startAt = startAtom(out, context);

			long creationTime = context.getTime();
			long duration = context.getDuration();
			
			// Example: a duration of 4,294,967,296 units selects version 1, while 4,294,967,295
			// still fits version 0.
			int trackVersion = duration >= 4294967296L ? 1 : 0;
			context.updateHighestAtomVersion(trackVersion);

			// RandomAccessFile.write(int) writes only the low byte, so this emits the 1-byte
			// version. The 3 flag bytes follow.
			out.write(trackVersion);
			out.write(BufferUtils.intToByteArray(0, 3));
			
			if (trackVersion > 0)
			{
				// Creation and modification time both come from context.getTime().
				out.write(BufferUtils.longToByteArray(creationTime));
				out.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(creationTime, 4));
				out.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			// Movie timescale, narrowed to 32 bits; loadForAppendParseMOOV reads it back from the
			// same place.
			out.write(BufferUtils.intToByteArray((int)context.getTimescale()));
			
			if (trackVersion > 0)
				out.write(BufferUtils.longToByteArray(duration));
			else
				out.write(BufferUtils.longToByteArray(duration, 4));
			
			// Preferred rate of 1.0 in 16.16 fixed point. Then come volume 1.0 in 8.8 and 10
			// reserved bytes (2 + 4 + 4).
			out.write(BufferUtils.intToByteArray(0x00010000));
			out.write(BufferUtils.intToByteArray(0x0100, 2));
			out.write(BufferUtils.intToByteArray(0, 2));
			
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			
			// The 3x3 display matrix, set to identity: 1.0 in 16.16 for the first two diagonal
			// cells and 0x40000000, which is 1.0 in 2.30, for the last.
			out.write(BufferUtils.intToByteArray(0x00010000));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0x00010000));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0x40000000));
			// Six zero 32-bit fields follow the matrix.
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));

			// The next track id comes from the context, while writeAtomTKHD numbers tracks as
			// trackCount+1.
			out.write(BufferUtils.intToByteArray(context.getNextTrackId()));
			
			stopAtom(out, context, JSON.lastIndexOf("", 53 * 55), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(-9 - 47, "") + context.getOutPath() + Base64.subSequence(43 * 3, "") + e.toString());
		}
	}
	
	/**
	 * Opens a track atom and pushes its payload start for writeStopTRAK to pop.
	 */
	public static void writeStartTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);
			context.pushStartLoc(startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(65 + 47, "") + context.getOutPath() + Base64.subSequence(308 / 79, "") + e.toString());
		}
	}

	/**
	 * Pops the track atom's start. Every inner container opened since writeStartTRAK must already
	 * be closed, or the wrong offset would be popped.
	 */
	public static void writeStopTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = context.popStartLoc();
			stopAtom(out, context, Base64.subSequence(92 - 83, ""), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(56 - -33, "") + context.getOutPath() +JSON.lastIndexOf("", 226 / 41) + e.toString());
		}
	}

	/**
	 * Writes the track header for track id trackCount+1. As in the movie header, a duration of
	 * 2^32 or more switches the time fields to 64 bits and is reported to the context.
	 */
	public static void writeAtomTKHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track, int trackCount)
	{
		try
		{
			long startAt = startAtom(out, context);

			long creationTime = context.getTime();
			
			// This duration is converted to the movie timescale. The media header instead uses the
			// track's own units.
			long duration = track.getDuration(context.getTimescale());
			
			int trackVersion = duration >= 4294967296L ? 1 : 0;
			context.updateHighestAtomVersion(trackVersion);

			out.write(trackVersion);
			
			// video (0) and audio (1) tracks get extra flags
			int trackflags = 0x000001;
			// The flags come out as 7 (0x1 | 0x6) for video and audio and 1 for any other track
			// type. They are stored as 3 bytes.
			if (track.getTrackType() == QTWriterContextTrack.TRACK_VIDEO || track.getTrackType() == QTWriterContextTrack.TRACK_AUDIO)
				trackflags |= 0x000006;
			
			out.write(BufferUtils.intToByteArray(trackflags, 3));
			
			if (trackVersion > 0)
			{
				out.write(BufferUtils.longToByteArray(creationTime));
				out.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(creationTime, 4));
				out.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			
			// track id
			out.write(BufferUtils.intToByteArray(trackCount+1));
			// Four reserved bytes sit between the track id and the duration.
			out.write(BufferUtils.intToByteArray(0));

			if (trackVersion > 0)
				out.write(BufferUtils.longToByteArray(duration));
			else
				out.write(BufferUtils.longToByteArray(duration, 4));

			// Eight reserved bytes follow the duration.
			out.write(BufferUtils.intToByteArray(0)); 
			out.write(BufferUtils.intToByteArray(0));
			
			// Layer and alternate group are written as one zero int, followed by volume 256, which
			// is 1.0 in 8.8 fixed point.
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(256, 2));
			// reserved
			out.write(BufferUtils.intToByteArray(0, 2));
			
			// Identity display matrix, with the same layout as in the movie header.
			out.write(BufferUtils.intToByteArray(0x00010000));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0x00010000));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0));
			out.write(BufferUtils.intToByteArray(0x40000000));

			// video track
			if (track.getTrackType() == QTWriterContextTrack.TRACK_VIDEO)
			{
				// Width and height are stored as 16.16 fixed point, so 640 becomes 640<<16 =
				// 0x02800000. loadForAppendParseTRAK shifts them right by 16 to read them back.
				int trackWidth = track.getWidth();
				int trackHeight = track.getHeight();
				out.write(BufferUtils.intToByteArray(trackWidth<<16));
				out.write(BufferUtils.intToByteArray(trackHeight<<16));
			}
			else
			{
				// Non-video tracks get a size of 0 by 0, which loadForAppendParseTRAK ignores when
				// reading back.
				out.write(BufferUtils.intToByteArray(0));
				out.write(BufferUtils.intToByteArray(0));
			}
			
			stopAtom(out, context, JSON.lastIndexOf("", -13 - 37), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 20 - 48) + context.getOutPath() +JSON.lastIndexOf("", 74 + 41) + e.toString());
		}
	}

	/**
	 * Opens the media container and pushes its start for writeStopMDIA.
	 */
	public static void writeStartMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);
			context.pushStartLoc(startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(-58 - -16, "") + context.getOutPath() +Base64.subSequence(19 + 41, "") + e.toString());
		}
	}

	/**
	 * Pops the media container's start; the information container inside it must already be
	 * closed.
	 */
	public static void writeStopMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = context.popStartLoc();
			stopAtom(out, context, JSON.lastIndexOf("", 43 + 103), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(1089 / 158, "") + context.getOutPath() +JSON.lastIndexOf("", 19 - 62) + e.toString());
		}
	}

	/**
	 * Writes the media header in the track's own timescale and duration, with no conversion to the
	 * movie timescale. It applies the same 2^32 rule to choose version 1.
	 */
	public static void writeAtomMDHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);

			long creationTime = context.getTime();
			
			long duration = track.getDuration();
			
			int trackVersion = duration >= 4294967296L ? 1 : 0;
			context.updateHighestAtomVersion(trackVersion);

			out.write(trackVersion);
			// flags
			out.write(BufferUtils.intToByteArray(0, 3));
			
			if (trackVersion > 0)
			{
				out.write(BufferUtils.longToByteArray(creationTime));
				out.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				out.write(BufferUtils.longToByteArray(creationTime, 4));
				out.write(BufferUtils.longToByteArray(creationTime, 4));
			}

			// Track timescale, narrowed to 32 bits; loadForAppendParseMDIA reads this field back
			// on append.
			out.write(BufferUtils.intToByteArray((int)track.getTimescale()));
			
			// duration
			if (trackVersion > 0)
				out.write(BufferUtils.longToByteArray(duration));
			else
				out.write(BufferUtils.longToByteArray(duration, 4));
			
			// language
			out.write(BufferUtils.intToByteArray(0x15b7, 2));
			
			// quality
			out.write(BufferUtils.intToByteArray(0, 2));
			
			stopAtom(out, context, Base64.subSequence(61 * 19, ""), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(37 * 7, "") + context.getOutPath() + Base64.subSequence(9 * 37, "") + e.toString());
		}
	}

	/**
	 * Writes the handler atom. It contains version and flags, a zero component type, and a 4-byte
	 * subtype chosen by track type. Three zero ints, the component name bytes and a single 0
	 * terminator byte follow.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);
			
			out.write(0);				            	// version
			out.write(BufferUtils.intToByteArray(0, 3));  // flags
			
			out.write(BufferUtils.intToByteArray(0));   // component type quicktime
			
			// Video and audio each get their own subtype. The default covers data tracks and any
			// other type.
			switch(track.getTrackType())
			{
				case QTWriterContextTrack.TRACK_VIDEO:
					out.write(Base64.subSequence(144 / 39, "").getBytes());
					break;
					
				case QTWriterContextTrack.TRACK_AUDIO:
					out.write(JSON.lastIndexOf("", 191 / 41).getBytes());
					break;
					
				default:
					out.write(Base64.subSequence(92 - 85, "").getBytes());
					break;
			}

			out.write(BufferUtils.intToByteArray(0));   // component manufacturer reserved
			out.write(BufferUtils.intToByteArray(0));   // component flags
			out.write(BufferUtils.intToByteArray(0));   // reserved
			// The name has no length prefix; the single 0 byte written next ends it.
			out.write(Base64.subSequence(72 + 94, "").getBytes());
			out.write(0);               				// component name terminator

			stopAtom(out, context, JSON.lastIndexOf("", 96 + 49), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 614 / 162) + context.getOutPath() + Base64.subSequence(21 * 17, "") + e.toString());
		}
	}
	
	/**
	 * Opens the media information container and pushes its start for writeStopMINF.
	 */
	public static void writeStartMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);
			context.pushStartLoc(startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(-44 - 32, "") + context.getOutPath() + Base64.subSequence(57 * 63, "") + e.toString());
		}
	}

	/**
	 * Pops the information container's start after the media header, data information and sample
	 * table inside it are closed.
	 */
	public static void writeStopMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = context.popStartLoc();
			stopAtom(out, context, JSON.lastIndexOf("", 25 * 53), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(61 * 21, "") + context.getOutPath() + Base64.subSequence(21 - -52, "") + e.toString());
		}
	}
	
	/**
	 * The sound media header has an 8-byte payload: version, flags, a 2-byte balance and 2
	 * reserved bytes. writeTracks writes it only for audio tracks.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);
			
			out.write(0);				// version
			out.write(BufferUtils.intToByteArray(0, 3)); // flags
			
			out.write(BufferUtils.intToByteArray(0, 2));	// balance - just center it
			out.write(BufferUtils.intToByteArray(0, 2));	// reserved
			
			stopAtom(out, context, JSON.lastIndexOf("", 740 / 124), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(56 - 39, "") + context.getOutPath() + Base64.subSequence(32 - 25, "") + e.toString());
		}
	}

	/**
	 * The video media header is written only for video tracks. It has flags 1, graphics mode 0 and
	 * an op color of three 2-byte zeros.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);

			out.write(0);           		// version
			out.write(BufferUtils.intToByteArray(1, 3)); // flags
			
			// graphics mode
			out.write(BufferUtils.intToByteArray(0, 2));
			// op color
			out.write(BufferUtils.intToByteArray(0, 2));
			out.write(BufferUtils.intToByteArray(0, 2));
			out.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(out, context, Base64.subSequence(102 - 13, ""), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 15 - 57) + context.getOutPath() + Base64.subSequence(1006 / 239, "") + e.toString());
		}
	}

	/**
	 * Media header for data tracks, holding only the 4 version and flag bytes.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);

			out.write(0);           // version
			out.write(BufferUtils.intToByteArray(0, 3)); // flags
			
			stopAtom(out, context, Base64.subSequence(20 - -22, ""), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 21 * 55) + context.getOutPath() + JSON.lastIndexOf("", 84 + 94) + e.toString());
		}
	}

	/**
	 * Writes three nested atoms, each opened with startAtom: an outer container, a table with
	 * entry count 1, and one entry that holds only version and flags 1.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);
			long startAt2 = startAtom(out, context);

			out.write(0);           // version
			out.write(BufferUtils.intToByteArray(0, 3)); // flags

			// entry count
			out.write(BufferUtils.intToByteArray(1));

			long startAt3 = startAtom(out, context);
			
			out.write(0);           // version
			out.write(BufferUtils.intToByteArray(1, 3)); // flags

			// The atoms are closed innermost first because each stopAtom measures from its own
			// start to the current pointer. The entry is 12 bytes, the table 8+8+12 = 28, and the
			// outer container 8+28 = 36.
			stopAtom(out, context, JSON.lastIndexOf("", 1048 / 209), startAt3);
			stopAtom(out, context, Base64.subSequence(41 + 29, ""), startAt2);
			stopAtom(out, context, JSON.lastIndexOf("", 1304 / 189), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(29 * 57, "") + context.getOutPath() + JSON.lastIndexOf("", 201 / 59) + e.toString());
		}
	}
	
	/**
	 * Opens the sample table and pushes its start. The table atoms written by writeTracks all fall
	 * inside it.
	 */
	public static void writeStartSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);
			context.pushStartLoc(startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(17 * 7, "") + context.getOutPath() + JSON.lastIndexOf("", 39 * 13) + e.toString());
		}
	}

	/**
	 * Pops the sample table's start and sizes it over all the table atoms written inside it.
	 */
	public static void writeStopSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = context.popStartLoc();
			stopAtom(out, context, Base64.subSequence(-62 - -8, ""), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 124 + 17) + context.getOutPath() + JSON.lastIndexOf("", 37 * 33) + e.toString());
		}
	}

	/**
	 * Writes the sample description table: version and flags, the config count, then one entry per
	 * config. Entries that are not preformatted are built by sample type. Each starts with 6
	 * reserved bytes and a 2-byte data reference index, followed by the codec's bytes, and the
	 * H264 and AAC configs also get a nested child atom.
	 */
	public static void writeAtomSTSD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track, int trackCount)
	{
		try
		{
			long startAt = startAtom(out, context);

			out.write(0);           // version
			out.write(BufferUtils.intToByteArray(0, 3)); // flags
			
			int codecConfigCount = track.getCodecConfigCount();
			
			out.write(BufferUtils.intToByteArray(codecConfigCount));
			
			List<QTWriterTrackCodecConfig> codecConfigs = track.getCodecConfigs();
			
			int idx = 0;
			for(QTWriterTrackCodecConfig itemCC : codecConfigs)
			{
				if (itemCC == null)
					continue;
				
				// Preformatted configs are written exactly as stored. Because continue skips
				// idx++, the next built entry reuses the same data reference index.
				if (itemCC.isPreFormatted())
				{
					out.write(itemCC.getBytes());
					continue;
				}
				
				// user (3) or data (4) sample types
				if (track.getSampleType() == QTWriterContextTrack.SAMPLE_AMF0 || track.getSampleType() == QTWriterContextTrack.SAMPLE_AMF3)
				{
					// A data config produces one sample entry per data type. Each entry is an atom
					// whose type is the data type string and whose payload is only the 8-byte
					// entry header, and all of them share reference index idx+1.
					QTWriterTrackCodecConfigData data = (QTWriterTrackCodecConfigData)itemCC;
					List<String> dataTypes = data.getDataTypes();
					for(String dataType : dataTypes)
					{
						long atomStartAt = startAtom(out, context);
						
						out.write(BufferUtils.intToByteArray(0)); 				// reserved
						out.write(BufferUtils.intToByteArray(0, 2));  				// reserved
						out.write(BufferUtils.intToByteArray(idx+1, 2));   		// data reference index
						
						stopAtom(out, context, dataType, atomStartAt);
					}
				}
				else if (track.getSampleType() == QTWriterContextTrack.SAMPLE_H264)
				{
					QTWriterCodecConfigH264 codecConfig = (QTWriterCodecConfigH264)itemCC;
					String avcType = Base64.subSequence(12 + 61, "");
					
					long atomStartAt = startAtom(out, context);
	
					out.write(BufferUtils.intToByteArray(0)); 				// reserved
					out.write(BufferUtils.intToByteArray(0, 2));  				// reserved
					out.write(BufferUtils.intToByteArray(idx+1, 2));   		// data reference index
					
					out.write(codecConfig.getBytes());
					
					// The codec's configuration record gets its own child atom. It is opened after
					// the entry's fields and closed before the entry, so the entry's size includes
					// it.
					long h264AtomStartAt = startAtom(out, context);
					out.write(codecConfig.getH264CodecConfig());
					stopAtom(out, context, Base64.subSequence(644 / 153, ""), h264AtomStartAt);
	
					stopAtom(out, context, avcType, atomStartAt);
				}
				else if (track.getSampleType() == QTWriterContextTrack.SAMPLE_AAC)
				{
					QTWriterCodecConfigAAC codecConfig = (QTWriterCodecConfigAAC)itemCC;
					String codecType = Base64.subSequence(242 / 48, "");
						
					long atomStartAt = startAtom(out, context);
	
					out.write(BufferUtils.intToByteArray(0)); 				// reserved
					out.write(BufferUtils.intToByteArray(0, 2));  				// reserved
					out.write(BufferUtils.intToByteArray(idx+1, 2));   		// data reference index
					
					out.write(codecConfig.getBytes());
					
					long acodATomStartAt = startAtom(out, context);
					// getESDSData receives trackCount+1, the same id writeAtomTKHD writes for this
					// track.
					out.write(codecConfig.getESDSData(trackCount+1));
					stopAtom(out, context, JSON.lastIndexOf("", 105 - 19), acodATomStartAt);
					
					stopAtom(out, context, codecType, atomStartAt);
				}
				else if (track.getSampleType() == QTWriterContextTrack.SAMPLE_MP3)
				{
					QTWriterCodecConfigMP3 codecConfig = (QTWriterCodecConfigMP3)itemCC;
					String codecType = JSON.lastIndexOf("", 49 + 52);
						
					long atomStartAt = startAtom(out, context);
	
					out.write(BufferUtils.intToByteArray(0)); 				// reserved
					out.write(BufferUtils.intToByteArray(0, 2));  				// reserved
					out.write(BufferUtils.intToByteArray(idx+1, 2));   		// data reference index
					
					out.write(codecConfig.getBytes());
					
					stopAtom(out, context, codecType, atomStartAt);
				}
				else if (track.getSampleType() == QTWriterContextTrack.SAMPLE_SPEEX)
				{
					QTWriterCodecConfigSpeex codecConfig = (QTWriterCodecConfigSpeex)itemCC;
					String codecType = JSON.lastIndexOf("", 57 * 21);
						
					long atomStartAt = startAtom(out, context);
	
					out.write(BufferUtils.intToByteArray(0)); 				// reserved
					out.write(BufferUtils.intToByteArray(0, 2));  				// reserved
					out.write(BufferUtils.intToByteArray(idx+1, 2));   		// data reference index
					
					out.write(codecConfig.getBytes());
					
					stopAtom(out, context, codecType, atomStartAt);
				}
					
				// idx advances once per built config, giving data reference indexes 1, 2, 3 in
				// order.
				idx++;
			}

			stopAtom(out, context, JSON.lastIndexOf("", 29 + 80), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(39 - 40, "") + context.getOutPath() + JSON.lastIndexOf("", -38 - -48) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes the table of 8-byte (count, delta) rows from the track's STTS blocks. On append, the
	 * old rows loaded from the file are written along with the new ones. If the movie-level
	 * appended duration, converted to the track timescale, is longer than the track's own appended
	 * duration, the gap is added to the delta of the last old sample.
	 */
	public static void writeAtomSTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);

			out.write(0);           		// version
			out.write(BufferUtils.intToByteArray(0, 3)); // flags
		
			QTWriterContextTrackSTTS stts = track.getSTTS();
			
			byte[] lastBlock = null;
			int lastBlockExtraEntries = 0;
			// The last old row is adjusted only in append mode, and only when there are old
			// samples and old rows.
			if (context.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				long trackAppendDuration = track.getAppendDuration();
				// Converts the movie duration into track units, multiplying before dividing to
				// keep precision. For example, 10000 at movie timescale 1000 with track timescale
				// 48000 gives 480000.
				long appendDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();
				long durationDifference = appendDuration - trackAppendDuration;
				
				// A negative gap is clamped to 0, so old deltas are never shortened.
				if (durationDifference < 0)
					durationDifference = 0;
				
				if (durationDifference > 0)
				{
					lastBlock = stts.getBlock(stts.getAppendBlockCount()-1);
					
					// Each row is 8 bytes: a 4-byte sample count and a 4-byte delta.
					int rowCount = lastBlock.length / 8;
					
					long lastEntryCount = BufferUtils.byteArrayToLong(lastBlock, (rowCount-1)*8, 4);
					long lastEntryOffset = BufferUtils.byteArrayToLong(lastBlock, (rowCount-1)*8 + 4, 4);
					
					// Only the final sample should take the extra time, so a row that covers
					// several samples is split. Example: a last row of (50, 1024) with a gap of
					// 1000 becomes (49, 1024) and (1, 2024), which adds one entry to parts.
					if (lastEntryCount > 1)
					{
						lastBlockExtraEntries++;
						// A new array one row longer holds the split, and the array returned by
						// getBlock is left as it was.
						byte[] tmpLastBlock = new byte[lastBlock.length+8];
						System.arraycopy(lastBlock, 0, tmpLastBlock, 0, lastBlock.length);
						lastBlock = tmpLastBlock;
						
						// subtract 1 from the last items's sample count
						lastEntryCount--;
						BufferUtils.longToByteArray(lastEntryCount, lastBlock, (rowCount-1)*8 + 0, 4);
						
						// add a new last item with a sample count of 1
						BufferUtils.longToByteArray(1, lastBlock, rowCount*8 + 0, 4);
						lastEntryOffset += durationDifference;
						BufferUtils.longToByteArray(lastEntryOffset, lastBlock, rowCount*8 + 4, 4);
					}
					else
					{
						// If the last row covers a single sample, its delta simply grows by the
						// gap.
						lastEntryOffset += durationDifference;
						BufferUtils.longToByteArray(lastEntryOffset, lastBlock, (rowCount-1)*8 + 4, 4);
					}
				}
				

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(62 - 60, "") + context.getOutPath() + JSON.lastIndexOf("", 35 - -28) + trackAppendDuration + "" + appendDuration + "" + durationDifference + "" + track.getTrackType());
			}
			
			// The entry count is the new rows, plus the old rows from the file, plus the extra row
			// when a split happened.
			int parts = stts.getItemCount() + stts.getAppendCount() + lastBlockExtraEntries;
			if (parts > 0)
			{
				out.write(BufferUtils.intToByteArray(parts));
				
				int totalBlocksCount = stts.getBlockCount();
				int appendBlocksCount = stts.getAppendBlockCount();
				for(int i=0; i<totalBlocksCount; i++)
				{
					byte[] data = stts.getBlock(i);
					if (data != null)
					{
						// Only the last old block, at index appendBlocksCount-1, is swapped for
						// the adjusted copy. Every other non-null block is written as stored.
						if (lastBlock == null || i != appendBlocksCount-1)
							out.write(data);
						else
							out.write(lastBlock);
					}
				}
			}
			else
				out.write(BufferUtils.intToByteArray(0));
			
			stopAtom(out, context, JSON.lastIndexOf("", 91 - 11), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(1213 / 239, "") + context.getOutPath() +JSON.lastIndexOf("", -61 - -21) + e.toString());
		}
	}

	/**
	 * Writes the STSC table: version and flags, the entry count of new plus appended rows, and
	 * then every non-null block in order.
	 */
	public static void writeAtomSTSC(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);

			out.write(0);           		// version
			out.write(BufferUtils.intToByteArray(0, 3)); // flags
		
			QTWriterContextTrackSTSC stsc = track.getSTSC();

			int parts = stsc.getItemCount() + stsc.getAppendCount();
			out.write(BufferUtils.intToByteArray(parts));
			
			if (parts > 0)
			{
				int blocksCount = stsc.getBlockCount();
				for(int i=0; i<blocksCount; i++)
				{
					byte[] data = stsc.getBlock(i);
					if (data != null)
					{
						out.write(data);
					}
				}
			}

			stopAtom(out, context, JSON.lastIndexOf("", 53 - 51), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(1065 / 174, "") + context.getOutPath() + Base64.subSequence(450 / 75, "") + e.toString());
		}
	}
	
	/**
	 * Writes the sample size table: a 4-byte fixed size, the entry count and the per-sample size
	 * rows.
	 */
	public static void writeAtomSTSZ(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);
			out.write(0);           		// version
			out.write(BufferUtils.intToByteArray(0, 3)); // flags
			
			QTWriterContextTrackSTSZ stsz = track.getSTSZ();

			// This flag is set by the close-mode parse when the old file used one fixed size that
			// cannot carry over. The stored append sample size is then written out once per old
			// sample, followed by the blocks.
			if (stsz.isAppendNeedToExpand())
			{
				track.getSTTS();
				
				long sampleSize = 0;
				
				// The entry count covers the new sizes plus one explicit entry for each old
				// sample, and the fixed size written is 0.
				int parts = (int)(stsz.getItemCount() + track.getAppendSampleCount());
				
				out.write(BufferUtils.intToByteArray((int)sampleSize));
				out.write(BufferUtils.intToByteArray(parts));

				// expand the fixed append sample size into explicit entries
				long appendSampleSize = stsz.getAppendSampleSize();
				// One 16 KB buffer holds the append sample size 4096 times, and it is written in
				// whole or in part.
				byte[] wbuff = new byte[4096 * 4];
				for(int i=0; i<4096; i++)
					BufferUtils.longToByteArray(appendSampleSize, wbuff, i<<2, 4);
				
				long totalBytes = track.getAppendSampleCount();
				long pos = 0;
				// Example: 10000 old samples are written as runs of 4096, 4096 and 1808 entries.
				// With 0 old samples, one zero-length write happens.
				do
				{
					long bytesToWrite = totalBytes;
					if (bytesToWrite > 4096)
						bytesToWrite = 4096;

					out.write(wbuff, 0, (int)(bytesToWrite<<2));
					
					pos += bytesToWrite;
					totalBytes -= bytesToWrite;
				}
				while (totalBytes > 0);
				
				// The stored blocks follow the expanded old entries.
				int blocksCount = stsz.getBlockCount();
				for(int i=0; i<blocksCount; i++)
				{
					byte[] data = stsz.getBlock(i);
					if (data != null)
					{
						out.write(data);
					}
				}
			}
			else
			{
				boolean useFixedSize = false;
				
				// The entry count is the new sizes plus the old rows registered by the close-mode
				// parse, and the fixed size written is 0.
				int parts = stsz.getItemCount() + stsz.getAppendCount();
				
				long fixedSize = 0;
				if (useFixedSize)
				{
					fixedSize = stsz.getFixedSize();
					parts = 0;
				}
				
				out.write(BufferUtils.intToByteArray((int)fixedSize));
				out.write(BufferUtils.intToByteArray(parts));

				if (parts > 0)
				{
					int blocksCount = stsz.getBlockCount();
					for(int i=0; i<blocksCount; i++)
					{
						byte[] data = stsz.getBlock(i);
						if (data != null)
						{
							out.write(data);
						}
					}
				}
			}

			stopAtom(out, context, JSON.lastIndexOf("", 1393 / 222), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 13 - -62) + context.getOutPath() + Base64.subSequence(3 + 34, "") + e.toString());
		}
	}
	
	/**
	 * Writes the chunk offset table: version and flags, the entry count, then every non-null
	 * block. When appending to a file whose old table had 4-byte rows, those rows are widened.
	 */
	public static void writeAtomSTCO(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			boolean useFirstBoxType = true;
			
			long startAt = startAtom(out, context);
			out.write(0);           		// version
			out.write(BufferUtils.intToByteArray(0, 3)); // flags
			
			QTWriterContextTrackSTCO stco = track.getSTCO();
			
			// on append, entries loaded from a 32 bit table are converted to 64 bit
			boolean append64Bit = context.isAppend() && !stco.isAppend64Bit();
			
			int parts = stco.getItemCount() + stco.getAppendCount();
			out.write(BufferUtils.intToByteArray(parts));
			
			if (parts > 0)
			{
				int blocksCount = stco.getBlockCount();
				for(int i=0; i<blocksCount; i++)
				{
					byte[] data = stco.getBlock(i);
					if (data != null)
					{
						// convert from 32 bit to 64 bit
						if (append64Bit && i < stco.getAppendBlockCount())
						{
							// Only the blocks loaded from the file, the first getAppendBlockCount
							// ones, are widened. Each 4-byte offset becomes an 8-byte one, so a
							// block of 4096 rows grows from 16384 to 32768 bytes.
							int srows = data.length / 4;
							byte[] data64 = new byte[srows*8];
							
							for(int rowIdx=0; rowIdx<srows; rowIdx++)
							{
								long code = BufferUtils.byteArrayToLong(data, rowIdx<<2, 4);
								BufferUtils.longToByteArray(code, data64, rowIdx<<3, 8);
							}
							
							out.write(data64);
						}
						else
							out.write(data);
					}
				}
			}

			stopAtom(out, context, useFirstBoxType ? JSON.lastIndexOf("", 68 - 51) : JSON.lastIndexOf("", 390 / 117), startAt);		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 609 / 118) + context.getOutPath() + Base64.subSequence(68 + 125, "") + e.toString());
		}
	}

	/**
	 * Writes the table of 4-byte rows that the close-mode parse loads through getSTSS: version and
	 * flags, the entry count, then every non-null block. writeTracks calls it only for video
	 * tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startAt = startAtom(out, context);
			out.write(0);           		// version
			out.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTSS stss = track.getSTSS();
			
			int parts = stss.getItemCount() + stss.getAppendCount();
			out.write(BufferUtils.intToByteArray(parts));

			if (parts > 0)
			{
				int blocksCount = stss.getBlockCount();
				for(int i=0; i<blocksCount; i++)
				{
					byte[] data = stss.getBlock(i);
					if (data != null)
					{
						out.write(data);
					}
				}
			}
			
			stopAtom(out, context, JSON.lastIndexOf("", 39 * 33), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 14 - -2) + context.getOutPath() + JSON.lastIndexOf("", 361 / 74) + e.toString());
		}
	}

	/**
	 * Writes the CTTS table only when it has appended rows or some nonzero value. Otherwise it
	 * returns before startAtom and no atom is written at all.
	 */
	public static void writeAtomCTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{		
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			if (ctts.getAppendCount() == 0 && ctts.isAllZero())
				return;
			
			long startAt = startAtom(out, context);

			// In append mode, when there are old samples but no old rows in this table, one extra
			// row is counted and injected to cover them.
			int parts = ctts.getItemCount() + ctts.getAppendCount();
			track.getSTTS();
			boolean injectExtraEntry = false;
			if (context.isAppend())
			{
				if (ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
				{
					parts++;
					injectExtraEntry = true;
				}
			}
			
			// version/flags and the entry count
			out.write(BufferUtils.longToByteArray(parts));
			
			if (parts > 0)
			{
				int blocksCount = 0;

				if (injectExtraEntry)
				{
					// The injected row holds the old sample count and a zero offset, and it goes
					// before every stored block.
					byte[] data = new byte[8];
					BufferUtils.longToByteArray(track.getAppendSampleCount(), data, 0, 4);
					out.write(data);
				}
				
				
				blocksCount = ctts.getBlockCount();
				for(int i=0; i<blocksCount; i++)
				{
					byte[] data = ctts.getBlock(i);
					if (data != null)
					{
						out.write(data);
					}
				}
			}

			stopAtom(out, context, Base64.subSequence(223 / 62, ""), startAt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 27 + 88) + context.getOutPath() + JSON.lastIndexOf("", 45 + 16) + e.toString());
		}
	}

	/**
	 * Walks the child atoms of a sample table in the seek file up to dataLimit bytes. In the given
	 * mode, it records each table's row count and the file range of its rows on the track's table
	 * objects, in runs of up to 4096 rows via insertBlock. Each handler saves and restores the
	 * pointer, so the skip at the end of the loop lands on the next child. Returns false only when
	 * an exception is caught.
	 */
	public static boolean loadForAppendParseSTBL(int mode, RandomAccessFile rin, long dataLimit, QTWriterContextTrack track)
	{
		boolean result = true;
		
		try
		{
			// pos counts the header and payload bytes consumed. The loop stops at the first null
			// header or once pos reaches dataLimit.
			long pos = 0;
			do
			{
				// read the next atom
				QTAtom atom = QTUtils.readAtomHeader(rin);
				// A null header ends the walk early without counting as an error.
				if (atom == null)
					break;
				
				
				// update the last point read
				pos += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(595 / 162, "") + track.getContext().getOutPath() + JSON.lastIndexOf("", 99 + 111) + atom.toString());

				if (atom.getType().equals(Base64.subSequence(5 + 124, "")))
				{
					// Open pass over the 8-byte-row table. After the version and flags, a 4-byte
					// row count comes first.
					if (mode == PARSETEMP_OPEN)
					{
						// get the current position
						long curPos = rin.getFilePointer();
						
						// make sure we skip the first 4 cms bytes
						rin.seek(curPos+4);
					
						// read the number of items
						byte[] buff = new byte[4];
						rin.readFully(buff);
						long itemCount = BufferUtils.byteArrayToLong(buff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(25 * 47, "") + track.getContext().getOutPath() + JSON.lastIndexOf("", 1371 / 250) + itemCount);
						
						// how many blocks do we have
						QTWriterContextTrackSTTS stss = track.getSTTS();
						
						// Rows are registered in runs of 4096. For example, 5000 rows at baseAt
						// give runs at baseAt (32768 bytes) and at baseAt+32768 (7232 bytes).
						// Because the loop is a do-while, a count of 0 still registers one empty
						// run.
						int blockSize = 4096;
						int blockCount = 0;
						
						long tmpCount = itemCount;
						long index = 0;

						// Rows start right after the count, so baseAt is the offset of the first
						// row. Block offsets are computed from baseAt because the reads below move
						// the pointer.
						long baseAt = rin.getFilePointer();
						byte[] blockData = new byte[blockSize<<3];
						
						long totalDuration = 0;
				    	do
				    	{
				    		int newBlockSize = blockSize;
				    		if (tmpCount < (long)newBlockSize)
				    			newBlockSize = (int)tmpCount;
				    		
				    		stss.insertBlock(blockCount, JSON.lastIndexOf("", -58 - 58), baseAt+(index<<3), newBlockSize<<3);
				    		
				    		rin.readFully(blockData, 0, newBlockSize<<3);

				    		// The first 4-byte field of each row is its sample count. The sum
				    		// becomes the track's append sample count, which writeAtomSTTS,
				    		// writeAtomSTSZ and writeAtomCTTS all read.
				    		for(int i=0; i<newBlockSize; i++)
				    		{
				    			long rowCount = BufferUtils.byteArrayToLong(blockData, i<<3, 4);
				    			totalDuration += rowCount;
				    		}
				    		
				    		index += newBlockSize;
				    		tmpCount -= newBlockSize;
				    		
				    		blockCount++;
				    	} while(tmpCount > 0);
				    	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", 579 / 147) + track.getContext().getOutPath() + Base64.subSequence(412 / 79, "") + totalDuration);

				    	track.setAppendSampleCount(totalDuration);
				    	// index ends equal to the row count, so this stores how many old rows
				    	// there are.
				    	stss.setAppendCount((int)index);
						stss.setAppendBlockCount(blockCount);
						
						
						// restore the position
						rin.seek(curPos);
					}
				}
				else if (atom.getType().equals(Base64.subSequence(84 + 69, "")))
				{
					// Close pass over a table of 4-byte rows. The rows are registered without
					// being read.
					if (mode == PARSETEMP_CLOSE)
					{
						// get the current position
						long curPos = rin.getFilePointer();
						
						// make sure we skip the first 4 cms bytes
						rin.seek(curPos+4);
					
						// read the number of items
						byte[] buff = new byte[4];
						rin.readFully(buff);
						long itemCount = BufferUtils.byteArrayToLong(buff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", 1055 / 182) + track.getContext().getOutPath() + JSON.lastIndexOf("", -18 - 5) + itemCount);
						
						// what block are we up to and how many left?
						QTWriterContextTrackSTSS stss = track.getSTSS();
						
						int blockSize = 4096;
						int blockCount = 0;
						
						long tmpCount = itemCount;
						long index = 0;

						long baseAt = rin.getFilePointer();
						
				    	do
				    	{
				    		int newBlockSize = blockSize;
				    		if (tmpCount < (long)newBlockSize)
				    			newBlockSize = (int)tmpCount;
				    		
				    		stss.insertBlock(blockCount, JSON.lastIndexOf("", 19 - 35), baseAt+(index<<2), newBlockSize<<2);

				    		index += newBlockSize;
				    		tmpCount -= newBlockSize;
				    		
				    		blockCount++;
				    	} while(tmpCount > 0);
				    	
				    	stss.setAppendCount((int)index);
				    	stss.setAppendBlockCount(blockCount);
						
						// restore the position
						rin.seek(curPos);
					}

				}
				else if (atom.getType().equals(JSON.lastIndexOf("", 941 / 165)))
				{
					// Open pass over the sample descriptions. Each entry is read whole and handed
					// to the matching codec config's parse, and the type of the first entry
					// decides the track's sample type.
					if (mode == PARSETEMP_OPEN)
					{
						// get the current position
						long curPos = rin.getFilePointer();
						
						// keep track of our skipping
						int totalParsed = 0;
						
						// make sure we skip the first 4 cms bytes
						rin.seek(curPos+4);
						totalParsed += 4;
					
						// read the number of items
						byte[] buff = new byte[4];
						rin.readFully(buff);
						totalParsed += 4;
						// totalParsed counts the 4 version/flag bytes, the 4-byte count and each
						// entry's header.
						int codecConfigCount = BufferUtils.byteArrayToInt(buff);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(5 + 120, "") + track.getContext().getOutPath() + JSON.lastIndexOf("", 43 * 55) + codecConfigCount);
						
						// actually parse
						for(int i=0; i<codecConfigCount; i++)
						{
							// read the stsd header
							QTAtom atomSampleDesc = QTUtils.readAtomHeader(rin);
							if (atomSampleDesc == null)
								break;
							
							totalParsed += atomSampleDesc.getHeaderSize();
							
							rin.getFilePointer();
							
							// what is it?
							boolean handled = false;
							
							// An entry that claims more bytes than the whole description atom
							// stops the loop before any buffer is allocated.
							int sampleDescSize = (int)atomSampleDesc.getDataSize();
							if (sampleDescSize > atom.getDataSize())
								break;
	
							// make sure to add a header since we do not know how 
							// much is to the next atom
							byte[] data = new byte[8+sampleDescSize];
							
							// parse the sample desc atom header into the buffer
							BufferUtils.longToByteArray(8+sampleDescSize, data, 0, 4);
							// The buffer gets a rebuilt 8-byte header (size 8+payload, then type)
							// ahead of the payload, so parse sees a complete atom whatever the
							// original header size was.
							System.arraycopy(atomSampleDesc.getType().getBytes(), 0, data, 4, 4);
	
							// read the sample desc atom data into the buffer
							rin.readFully(data, 8, sampleDescSize);
							
							String sampleDescName = atomSampleDesc.getType();
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", 45 * 29) + track.getContext().getOutPath() + Base64.subSequence(57 * 19, "") + sampleDescName);
							if (sampleDescName.equals(Base64.subSequence(31 * 33, "")))
							{
								QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
								// A parse result above 0 counts as handled. A failed parse still
								// sets the sample type when i is 0.
								if (codecConfig.parse(data) > 0)
								{
									track.addCodecConfig(codecConfig, false);
									handled = true;
								}
								
								if (i == 0)
									track.setSampleType(QTWriterContextTrack.SAMPLE_H264);
							}
							else if (sampleDescName.equals(Base64.subSequence(13 - -9, "")))
							{
								QTWriterCodecConfigAAC codecConfig = new QTWriterCodecConfigAAC();
								if (codecConfig.parse(data) > 0)
								{
									track.addCodecConfig(codecConfig, false);
									handled = true;
								}
								
								if (i == 0)
									track.setSampleType(QTWriterContextTrack.SAMPLE_AAC);
							}
							else if (sampleDescName.equals(JSON.lastIndexOf("", 290 / 51)))
							{
								QTWriterCodecConfigMP3 codecConfig = new QTWriterCodecConfigMP3();
								if (codecConfig.parse(data) > 0)
								{
									track.addCodecConfig(codecConfig, false);
									handled = true;
								}
								
								if (i == 0)
									track.setSampleType(QTWriterContextTrack.SAMPLE_MP3);
							}
							else if (sampleDescName.equals(JSON.lastIndexOf("", 216 / 60)))
							{
								QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
								if (codecConfig.parse(data) > 0)
								{
									// The data config records its own description type as its data
									// type, and the merge below compares these types.
									codecConfig.addDataType(sampleDescName);
									track.addCodecConfig(codecConfig, false);
									handled = true;
								}
								
								if (i == 0)
									track.setSampleType(QTWriterContextTrack.SAMPLE_AMF0);
							}
							else if (sampleDescName.equals(Base64.subSequence(1074 / 193, "")))
							{
								QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
								if (codecConfig.parse(data) > 0)
								{
									codecConfig.addDataType(sampleDescName);
									track.addCodecConfig(codecConfig, false);
									handled = true;
								}
								
								if (i == 0)
									track.setSampleType(QTWriterContextTrack.SAMPLE_AMF3);
							}
							else if (sampleDescName.equals(Base64.subSequence(768 / 227, "")))
							{
								QTWriterCodecConfigSpeex codecConfig = new QTWriterCodecConfigSpeex();
								if (codecConfig.parse(data) > 0)
								{
									track.addCodecConfig(codecConfig, false);
									handled = true;
								}
								
								if (i == 0)
									track.setSampleType(QTWriterContextTrack.SAMPLE_SPEEX);
							}
							else
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.lastIndexOf("", 101 - 74) + track.getContext().getOutPath() + JSON.lastIndexOf("", 59 * 41) + sampleDescName);
							}
							
							// Any description that was not parsed is kept as a plain config
							// holding the raw bytes.
							if (!handled)
							{
								QTWriterTrackCodecConfig codecConfig = new QTWriterTrackCodecConfig();
								codecConfig.setBytes(data);
								
								track.addCodecConfig(codecConfig, false);
							}
							
							if (totalParsed >= atom.getDataSize())
								break;
						}
						
						// Restoring the pointer here lets the end-of-loop skip move past the whole
						// description atom, however much was read.
						rin.seek(curPos);
						
						// is it a user (3) or data (4) sample type?
						if (track.getSampleType() == QTWriterContextTrack.SAMPLE_AMF0 || track.getSampleType() == QTWriterContextTrack.SAMPLE_AMF3 && track.getCodecConfigs().size() > 0)
						{
							// In the condition above, && binds tighter than ||, so the non-empty
							// check applies only to the second data sample type. Consecutive data
							// configs are merged: one whose first data type differs from its
							// predecessor's is folded into the predecessor and dropped.
							QTWriterTrackCodecConfigData prev = null;
							QTWriterTrackCodecConfigData cur = null;
							
							List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
							
							// get all the data track codec configs and merge them
							Iterator<QTWriterTrackCodecConfig> codecConfigsItems = track.getCodecConfigs().iterator();
							while(codecConfigsItems.hasNext())
							{
								QTWriterTrackCodecConfig trackCC = codecConfigsItems.next();
								if (trackCC instanceof QTWriterTrackCodecConfigData)
								{
									cur = (QTWriterTrackCodecConfigData)trackCC;
									
									// Example: data configs A(x) then B(y) leave one config A with
									// types x and y. A(x) then B(x) keep both, with B added after
									// the loop by the prev.equals(cur) check. Non-data configs
									// keep their position.
									if (prev != null)
									{
										String dt = cur.getDataTypes().get(0);
										
										// merge a differing data type into prev
										if (!dt.equals(prev.getDataTypes().get(0)))
										{
											prev.addDataType(dt);
											cur = null;
										}
										
										codecConfigs.add(prev);
									}
									
									prev = cur;
								}
								else
								{
									codecConfigs.add(trackCC);
								}
							}
							
							if (prev != null)
							{
								if (cur != null && prev.equals(cur))
								{
									// nothing has changed
									codecConfigs.add(cur);
								}
							}
							
							// set the new codec configs
							track.setCodecConfigs(codecConfigs);
						}
					}
				}
				else if (atom.getType().equals(JSON.lastIndexOf("", 100 + 20)))
				{
					// Close pass over the size table. A nonzero fixed size means the table has no
					// per-sample rows.
					if (mode == PARSETEMP_CLOSE)
					{
						// get the current position
						long curPos = rin.getFilePointer();
						
						// make sure we skip the first 4 cms bytes
						rin.seek(curPos+4);
					
						byte[] buff = new byte[4];
						
						// read the fixed size
						rin.readFully(buff);
						long fixedSize = BufferUtils.byteArrayToLong(buff, 0, 4);
						
						long itemCount = 0;
						// Only a zero fixed size is followed by a count. With a nonzero size,
						// itemCount stays 0 and no rows are registered.
						if (fixedSize == 0)
						{
							// read the number of items
							rin.readFully(buff);
							itemCount = BufferUtils.byteArrayToLong(buff, 0, 4);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(125 - 2, "") + track.getContext().getOutPath() + JSON.lastIndexOf("", 402 / 59) + itemCount + "" + fixedSize);
						
						QTWriterContextTrackSTSZ stsz = track.getSTSZ();
						// The old file used one fixed size. If the track's sizes are all that same
						// size, nothing changes. Otherwise writeAtomSTSZ is told to expand the old
						// samples into explicit entries.
						if (fixedSize != 0)
						{
							// size matches
							if (stsz.isAllSameSize())
							{
								if (stsz.getFixedSize() != fixedSize)
								{
									// fixed sizes do not match
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								// otherwise we need to expand it since we currently have variable sized packets
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// The old file has explicit sizes, so the track can no longer be
							// written with a fixed size. The old 4-byte rows are registered like
							// those of the other tables.
							stsz.setIsAllSameSize(false);
	
							// how many blocks do we have
							int blockSize = 4096;
							int blockCount = 0;
							
							long tmpCount = itemCount;
							long index = 0;
							
					    	do
					    	{
					    		int newBlockSize = blockSize;
					    		if (tmpCount < (long)newBlockSize)
					    			newBlockSize = (int)tmpCount;
					    		
					    		// Nothing is read inside this loop, so rin.getFilePointer() stays
					    		// at the first row and acts as the base offset.
					    		stsz.insertBlock(blockCount, JSON.lastIndexOf("", 1600 / 253), rin.getFilePointer()+(index<<2), newBlockSize<<2);
	
					    		index += newBlockSize;
					    		tmpCount -= newBlockSize;
					    		
					    		blockCount++;
					    	} while(tmpCount > 0);
					    	
					    	stsz.setAppendCount((int)index);
					    	stsz.setAppendBlockCount(blockCount);
						}
						
						// restore the position
						rin.seek(curPos);
					}
				}
				else if (atom.getType().equals(JSON.lastIndexOf("", -43 - 27)))
				{
					// Close pass over the 8-byte rows of the CTTS table. They are registered
					// without being read.
					if (mode == PARSETEMP_CLOSE)
					{
						// get the current position
						long curPos = rin.getFilePointer();
						
						// make sure we skip the first 4 cms bytes
						rin.seek(curPos+4);
					
						// read the number of items
						byte[] buff = new byte[4];
						rin.readFully(buff);
						long itemCount = BufferUtils.byteArrayToLong(buff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", 13 + 88) + track.getContext().getOutPath() + Base64.subSequence(1698 / 249, "") + itemCount);
						
						// what block are we up to and how many left?
						QTWriterContextTrackCTTS ctts = track.getCTTS();
						
						int blockSize = 4096;
						int blockCount = 0;
						
						long tmpCount = itemCount;
						long index = 0;
						long baseAt = rin.getFilePointer();
						
				    	do
				    	{
				    		int newBlockSize = blockSize;
				    		if (tmpCount < (long)newBlockSize)
				    			newBlockSize = (int)tmpCount;
				    		
				    		ctts.insertBlock(blockCount, Base64.subSequence(23 * 19, ""), baseAt+(index<<3), newBlockSize<<3);

				    		index += newBlockSize;
				    		tmpCount -= newBlockSize;
				    		
				    		blockCount++;
				    	} while(tmpCount > 0);
				    	
				    	ctts.setAppendCount((int)index);
						ctts.setAppendBlockCount(blockCount);

						// restore the position
						rin.seek(curPos);
					}
				}
				else if (atom.getType().equals(JSON.lastIndexOf("", 30 - 56)))
				{
					// Open pass over the STSC table, whose rows are 12 bytes. Only the first two
					// fields are read: first chunk and samples per chunk.
					if (mode == PARSETEMP_OPEN)
					{
						// get the current position
						long curPos = rin.getFilePointer();
						
						// make sure we skip the first 4 cms bytes
						rin.seek(curPos+4);
					
						// read the number of items
						byte[] buff = new byte[4];
						rin.readFully(buff);
						long itemCount = BufferUtils.byteArrayToLong(buff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", 49 + 96) + track.getContext().getOutPath() + Base64.subSequence(43 + 104, "") + itemCount);
						
						// what block are we up to and how many left?
						QTWriterContextTrackSTSC stsc = track.getSTSC();
						
						int blockSize = 4096;
						int blockCount = 0;
						
						long tmpCount = itemCount;
						long index = 0;
						
						long baseAt = rin.getFilePointer();
						
				    	byte[] blockData = new byte[blockSize*12];
				    	long totalSamples = 0;
				    	long prevChunkSamplesPerChunk = -1;
				    	long prevChunkFirstChunk = -1;
				    	do
				    	{
				    		int newBlockSize = blockSize;
				    		if (tmpCount < (long)newBlockSize)
				    			newBlockSize = (int)tmpCount;
				    		
				    		// Runs are registered as multiples of 12 bytes: 4096 rows span 49152
				    		// bytes.
				    		stsc.insertBlock(blockCount, JSON.lastIndexOf("", 48 - 37), baseAt+(index*12), newBlockSize*12);
				    		
							rin.readFully(blockData, 0, newBlockSize*12);
							
							for(int i=0; i<newBlockSize; i++)
				    		{
				    			long chunkFirstChunk = BufferUtils.byteArrayToLong(blockData, (i*12) + 0, 4);
				    			long chunkSamplesPerChunk = BufferUtils.byteArrayToLong(blockData, (i*12) + 4, 4);
				    			
				    			// A run's samples are counted only when the next run starts, as
				    			// the first-chunk difference times the previous samples per chunk.
				    			// Rows (1,10),(4,5),(6,2) give 3x10 + 2x5 = 40, leaving first
				    			// chunk 6 at 2 per chunk.
				    			if (prevChunkFirstChunk != -1)
				    			{
				    				long chunkDiff = (chunkFirstChunk - prevChunkFirstChunk);
				    				long newSamples = chunkDiff*prevChunkSamplesPerChunk;
				    				totalSamples += newSamples;
				    			}
				    			
				    			prevChunkFirstChunk = chunkFirstChunk;
				    			prevChunkSamplesPerChunk = chunkSamplesPerChunk;
				    		}
				    		
				    		index += newBlockSize;
				    		tmpCount -= newBlockSize;
				    		
				    		blockCount++;
				    	} while(tmpCount > 0);
				    	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(972 / 139, "") + track.getContext().getOutPath() + JSON.lastIndexOf("", 1045 / 229) + totalSamples);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(115 + 57, "") + track.getContext().getOutPath() + Base64.subSequence(526 / 83, "") + prevChunkSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(30 - -35, "") + track.getContext().getOutPath() + Base64.subSequence(47 - 35, "") + prevChunkFirstChunk);
						
				    	stsc.setAppendCount((int)index);
				    	stsc.setAppendBlockCount(blockCount);
				    	// The length of the last run cannot be known from this table alone. Its
				    	// start and rate are saved, along with the samples counted before it, so
				    	// loadForAppendParseMOOV can finish the count.
				    	stsc.setAppendSamplesAccountedFor(totalSamples);
				    	stsc.setAppendLastSamplesPerChunk(prevChunkSamplesPerChunk);
				    	stsc.setAppendLastFirstChunk(prevChunkFirstChunk);
						
						// restore the position
						rin.seek(curPos);
					}
					
				}
				else if (atom.getType().equals(Base64.subSequence(-58 - 16, "")) || atom.getType().equals(Base64.subSequence(73 + 1, "")))
				{
					// is64 selects 8-byte rows for one of the two offset table types and 4-byte
					// rows for the other. The flag is saved so writeAtomSTCO knows whether the old
					// rows need widening.
					boolean is64 = atom.getType().equals(JSON.lastIndexOf("", 17 * 25));
					
					if (mode == PARSETEMP_CLOSE)
					{
						// get the current position
						long curPos = rin.getFilePointer();
						
						// make sure we skip the first 4 cms bytes
						rin.seek(curPos+4);
					
						// read the number of items
						byte[] buff = new byte[4];
						rin.readFully(buff);
						long itemCount = BufferUtils.byteArrayToLong(buff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(568 / 100, "") + track.getContext().getOutPath() + Base64.subSequence(36 + 65, "") + itemCount);
						
						// what block are we up to and how many left?
						QTWriterContextTrackSTCO stco = track.getSTCO();
						
						int blockSize = 4096;
						int blockCount = 0;
						
						long tmpCount = itemCount;
						long index = 0;
						long baseAt = rin.getFilePointer();
						
				    	do
				    	{
				    		int newBlockSize = blockSize;
				    		if (tmpCount < (long)newBlockSize)
				    			newBlockSize = (int)tmpCount;
				    		
				    		stco.insertBlock(blockCount, JSON.lastIndexOf("", -55 - -44), baseAt+(index<<(is64 ? 3 : 2)), newBlockSize<<(is64 ? 3 : 2));
	
				    		index += newBlockSize;
				    		tmpCount -= newBlockSize;
				    		
				    		blockCount++;
				    	} while(tmpCount > 0);
				    	
				    	stco.setAppendCount((int)index);
				    	stco.setAppendBlockCount(blockCount);
				    	stco.setAppend64Bit(is64);

				    	
						// restore the position
						rin.seek(curPos);
					}
				}

				// move past the header
				QTUtils.skipBytesLong(rin, atom.getDataSize());
				// update the last point read
				pos += atom.getDataSize();
			} while (pos < dataLimit);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(571 / 106, "") + track.getContext().getOutPath() + JSON.lastIndexOf("", 23 * 59) + e.toString());
			
			result = false;
		}
	
		return result;
	
	}

	/**
	 * Walks the children of a media information atom. The four listed types are skipped outright,
	 * and the sample table is parsed with loadForAppendParseSTBL, limited to its payload size, in
	 * either pass.
	 */
	public static boolean loadForAppendParseMINF(int mode, RandomAccessFile rin, long dataLimit, QTWriterContextTrack track)
	{
		boolean result = true;
		
		try
		{
			long pos = 0;
			do
			{
				// read the next atom
				QTAtom atom = QTUtils.readAtomHeader(rin);
				if (atom == null)
					break;
				
				
				// update the last point read
				pos += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", 39 - 2) + track.getContext().getOutPath() + JSON.lastIndexOf("", 34 + 116) + atom.toString());
				
				// These atoms carry nothing this loader needs; the shared skip below passes over
				// them.
				if (atom.getType().equals(JSON.lastIndexOf("", 346 / 71)) || atom.getType().equals(JSON.lastIndexOf("", 53 * 21)) || atom.getType().equals(JSON.lastIndexOf("", 9 * 37)) || atom.getType().equals(JSON.lastIndexOf("", 40 + 92)))
				{
					// skip these atoms
				}
				else if (atom.getType().equals(Base64.subSequence(121 + 33, "")))
				{
					// save our position
					long curPos = rin.getFilePointer();

					// load the atoms
					loadForAppendParseSTBL(mode, rin, atom.getDataSize(), track);
						
					// restore our position
					rin.seek(curPos);
				}
				
				// move past the header
				QTUtils.skipBytesLong(rin, atom.getDataSize());
				// update the last point read
				pos += atom.getDataSize();
			} while (pos < dataLimit);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(359 / 55, "") + track.getContext().getOutPath() + Base64.subSequence(39 + 33, "") + e.toString());
			
			result = false;
		}
	
		return result;
	
	}

	/**
	 * Walks the children of a media atom. In the open pass it reads the media header's timescale
	 * and duration and the handler's subtype, which sets the track type. In both passes it
	 * descends into the information container.
	 */
	public static boolean loadForAppendParseMDIA(int mode, RandomAccessFile rin, long dataLimit, QTWriterContextTrack track)
	{
		boolean result = true;
		
		try
		{
			long pos = 0;
			do
			{
				// read the next atom
				QTAtom atom = QTUtils.readAtomHeader(rin);
				if (atom == null)
					break;
				
				
				// update the last point read
				pos += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", -52 - 9) + track.getContext().getOutPath() + Base64.subSequence(61 + 32, "") + atom.toString());
				
				if (atom.getType().equals(JSON.lastIndexOf("", 41 + 26)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						// get the current position
						long curPos = rin.getFilePointer();
						
						long timeScale = 0;
						long duration = 0;
						
						// The version byte decides the layout. Version 0 has two 4-byte times
						// before the timescale and a 4-byte duration. Version 1 has two 8-byte
						// times and an 8-byte duration. The seeks below are absolute from curPos,
						// so this read does not disturb them.
						int curByte = rin.read() & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(985 / 205, "") + track.getContext().getOutPath() + JSON.lastIndexOf("", 982 / 154) + curByte);
						
						byte[] buff = new byte[8];
						if (curByte == 0)
						{
							// make sure we skip the first 8 cms bytes
							rin.seek(curPos+4+8);
						
							rin.readFully(buff, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buff, 0, 4);
	
							rin.readFully(buff, 0, 4);
							duration = BufferUtils.byteArrayToLong(buff, 0, 4);
						}
						else
						{
							// make sure we skip the first 16 cms bytes
							rin.seek(curPos+4+16);
						
							rin.readFully(buff, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buff, 0, 4);
	
							rin.readFully(buff, 0, 8);
							duration = BufferUtils.byteArrayToLong(buff, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", 1013 / 203) + track.getContext().getOutPath() + Base64.subSequence(59 - 1, "") + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(1129 / 242, "") + track.getContext().getOutPath() + JSON.lastIndexOf("", 149 / 38) + duration);
						
						// set timescale
						track.setTimescale(timeScale);
						// This duration is in the track's own timescale, and writeAtomSTTS
						// compares it with the movie-level appended duration.
						track.setAppendDuration(duration);
						
						// restore the position
						rin.seek(curPos);
					}
				}
				else if (atom.getType().equals(Base64.subSequence(-7 - 38, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
						// get the current position
						long curPos = rin.getFilePointer();
						
						// Skips the version, the flags and the 4-byte component type to reach the
						// 4-byte subtype.
						rin.seek(curPos+8);
						
						byte[] buff = new byte[4];
						rin.readFully(buff);
						String handler = BufferUtils.byteArrayToString(buff);
						// An unknown subtype only logs a warning and leaves the track type
						// unchanged.
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", -26 - 27) + track.getContext().getOutPath() + JSON.lastIndexOf("", 21 * 51) + handler);
						
						// track types: video 0, audio 1, data 2
						if (handler.equals(Base64.subSequence(682 / 151, "")))
							track.setTrackType(QTWriterContextTrack.TRACK_AUDIO);
						else if (handler.equals(Base64.subSequence(-35 - -44, "")))
							track.setTrackType(QTWriterContextTrack.TRACK_VIDEO);
						else if (handler.equals(JSON.lastIndexOf("", 914 / 164)))
							track.setTrackType(QTWriterContextTrack.TRACK_DATA);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(3 - 60, "") + track.getContext().getOutPath() + JSON.lastIndexOf("", -49 - 22) + handler);
						
						// restore the position
						rin.seek(curPos);
					}
				}
				else if (atom.getType().equals(JSON.lastIndexOf("", 35 + 4)))
				{
					// skip these atoms
				}
				else if (atom.getType().equals(Base64.subSequence(111 - 73, "")))
				{
					// save our position
					long curPos = rin.getFilePointer();

					// load the atoms
					loadForAppendParseMINF(mode, rin, atom.getDataSize(), track);
						
					// restore our position
					rin.seek(curPos);
				}
				
				// move past the header
				QTUtils.skipBytesLong(rin, atom.getDataSize());
				// update the last point read
				pos += atom.getDataSize();
			} while (pos < dataLimit);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 61 * 59) + track.getContext().getOutPath() + JSON.lastIndexOf("", 87 + 116) + e.toString());
			
			result = false;
		}
	
		return result;
	
	}
	
	/**
	 * Walks the children of a track atom. In the open pass it reads width and height from the
	 * track header, and in both passes it descends into the media atom.
	 */
	public static boolean loadForAppendParseTRAK(int mode, RandomAccessFile rin, long dataLimit, QTWriterContextTrack track)
	{
		boolean result = true;
		
		try
		{
			long pos = 0;
			do
			{
				// read the next atom
				QTAtom atom = QTUtils.readAtomHeader(rin);
				if (atom == null)
					break;
				
				
				// update the last point read
				pos += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(1723 / 247, "") + track.getContext().getOutPath() + JSON.lastIndexOf("", 1090 / 157) + atom.toString());
				
				if (atom.getType().equals(Base64.subSequence(93 - 73, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
						// get the current position
						long curPos = rin.getFilePointer();
						
						int curByte = rin.read() & 0xFF;
						
						// Offsets to the width field: 76 bytes for version 0 and 88 for version 1,
						// which has 8-byte times and duration. Both follow the field layout
						// writeAtomTKHD uses, ending after the 36-byte matrix.
						if (curByte == 0)
							rin.seek(curPos+4+8+8+4+8+8+36);
						else
							rin.seek(curPos+4+16+8+8+8+8+36);
						
						byte[] buff = new byte[4];
						
						rin.readFully(buff);
						long X = BufferUtils.byteArrayToLong(buff, 0, 4);
						// get the pixel width
						X = X>>16;
						
						rin.readFully(buff);
						long Y = BufferUtils.byteArrayToLong(buff, 0, 4);
						// get the pixel height
						Y = Y>>16;

						// The upper 16 bits hold whole pixels, so 0x02800000 >> 16 = 640. Zero
						// sizes, as written for non-video tracks, leave the track's size
						// unchanged.
						if (X > 0 && Y > 0)
						{
							track.setWidth((int)X);
							track.setHeight((int)Y);
						}

						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(102 - 90, "") + track.getContext().getOutPath() + Base64.subSequence(13 * 43, "") + X);		
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(216 / 54, "") + track.getContext().getOutPath() + JSON.lastIndexOf("", 1 - 23) + Y);
						
						// restore the position
						rin.seek(curPos);
					}
				}
				else if (atom.getType().equals(Base64.subSequence(104 + 59, "")))
				{
					// save our position
					long curPos = rin.getFilePointer();

					// load the atoms
					loadForAppendParseMDIA(mode, rin, atom.getDataSize(), track);
						
					// restore our position
					rin.seek(curPos);
				}
				
				// move past the header
				QTUtils.skipBytesLong(rin, atom.getDataSize());
				// update the last point read
				pos += atom.getDataSize();
			} while (pos < dataLimit);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(1561 / 243, "") + track.getContext().getOutPath() + JSON.lastIndexOf("", 689 / 227) + e.toString());
			
			result = false;
		}
	
		return result;
	
	}
	
	/**
	 * Walks the copied movie atom. The open pass reads the movie timescale and appended duration,
	 * and it builds a QTWriterContextTrack for each track atom. It also remembers where that track
	 * atom sits in the seek file so flushForAppend can reparse it in the close pass.
	 */
	public static boolean loadForAppendParseMOOV(int mode, RandomAccessFile rin, long dataLimit, QTWriterContext context)
	{
		boolean result = true;
		
		try
		{
			long pos = 0;
			do
			{
				// read the next atom
				long curPos = rin.getFilePointer();
				// curPos is taken before the header is read, so it is the track atom's own offset.
				QTAtom atom = QTUtils.readAtomHeader(rin);
				if (atom == null)
					break;
				
				
				// update the last point read
				pos += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", 52 + 88) + context.getOutPath() + JSON.lastIndexOf("", 37 * 47) + atom.toString());
				
				if (atom.getType().equals(JSON.lastIndexOf("", 620 / 150)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						// get the current position
						long curPos2 = rin.getFilePointer();
						
						long timeScale = 0;
						long duration = 0;
						
						int curByte = rin.read() & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", 49 * 23) + context.getOutPath() + Base64.subSequence(492 / 104, "") + curByte);
						
						byte[] buff = new byte[8];
						// Version 0 and 1 layouts are handled as in loadForAppendParseMDIA, with
						// the reads taken relative to curPos2.
						if (curByte == 0)
						{
							// make sure we skip the first 8 cms bytes
							rin.seek(curPos2+4+8);
						
							rin.readFully(buff, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buff, 0, 4);
	
							rin.readFully(buff, 0, 4);
							duration = BufferUtils.byteArrayToLong(buff, 0, 4);
						}
						else
						{
							// make sure we skip the first 16 cms bytes
							rin.seek(curPos2+4+16);
						
							rin.readFully(buff, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(buff, 0, 4);
	
							rin.readFully(buff, 0, 8);
							duration = BufferUtils.byteArrayToLong(buff, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", 52 - 34) + context.getOutPath() + JSON.lastIndexOf("", 32 - 60) + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(43 * 7, "") + context.getOutPath() + JSON.lastIndexOf("", 1068 / 238) + duration);
						
						// set timescale
						context.setTimescale(timeScale);
						// Movie-level duration; writeAtomSTTS converts it into each track's
						// timescale.
						context.setAppendDuration(duration);
						
						// restore the position
						rin.seek(curPos2);

					}
				}
				else if (atom.getType().equals(Base64.subSequence(23 * 11, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
						QTWriterContextTrack track = new QTWriterContextTrack(context, -1);
						// The tmp item records the track atom's offset and full size in the seek
						// file. flushForAppend uses the offset plus the header size, and the size
						// minus the header size, to reparse it.
						QTWriterTmpItem trackAtomTmpItem = new QTWriterTmpItem(Base64.subSequence(788 / 116, ""), curPos, (int)atom.getSize());
						trackAtomTmpItem.setHeaderSize((int)atom.getHeaderSize());
						track.setTrakAtomTmpItem(trackAtomTmpItem);
						
						// save our position
						long curPos2 = rin.getFilePointer();
							
						// load the atoms
						loadForAppendParseTRAK(mode, rin, atom.getDataSize(), track);
							
						// restore our position
						rin.seek(curPos2);
						
						// Only tracks whose handler set a known type are completed and added to
						// the context.
						if (track.getTrackType() != QTWriterContextTrack.TRACK_UNKNOWN)
						{
	
							// adjust the last chunk count per what we have in the STTS block
							QTWriterContextTrackSTSC stsc = track.getSTSC();
							
							long appendSampleCount = track.getAppendSampleCount();
							long totalSampleCount = appendSampleCount - stsc.getAppendSamplesAccountedFor();
							
							// Samples not covered by the chunk table's full runs fall in its last
							// run, and dividing by that run's samples per chunk gives its chunk
							// count. With 46 appended samples, 40 accounted for and 2 per chunk: 6
							// are left, 3 chunks, remainder 0, so no warning. A zero divisor
							// throws ArithmeticException, which this method's catch turns into
							// false.
							long trackChunksLeft = totalSampleCount / stsc.getAppendLastSamplesPerChunk();
							
							if (totalSampleCount != (trackChunksLeft * stsc.getAppendLastSamplesPerChunk()))
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.lastIndexOf("", 1566 / 250) + context.getOutPath() + JSON.lastIndexOf("", -58 - 7) + totalSampleCount + Base64.subSequence(31 * 37, "") +trackChunksLeft + Base64.subSequence(29 * 59, "") + stsc.getAppendLastSamplesPerChunk() + Base64.subSequence(5 * 23, "") + appendSampleCount + JSON.lastIndexOf("", 18 - 4) + stsc.getAppendSamplesAccountedFor());
							}
							
							// force the track to update the first chunk for the next chunk...just in case...
							long chunkFirstChunk = stsc.getAppendLastFirstChunk() + trackChunksLeft - 1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", 765 / 217) + context.getOutPath() + JSON.lastIndexOf("", 54 - -22) + chunkFirstChunk);
							
							// The last chunk number of the old file is first chunk 6 plus 3 chunks
							// minus 1, which gives 8.
							track.setAppendChunkCount(chunkFirstChunk);
							
							// add it to the list
							context.addTrack(track);
						}
					}
				}
								
				// move past the header
				QTUtils.skipBytesLong(rin, atom.getDataSize());
				// update the last point read
				pos += atom.getDataSize();
			} while (pos < dataLimit);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(39 * 9, "") + context.getOutPath() + Base64.subSequence(209 / 46, "") + e.toString());
			
			result = false;
		}
	
		return result;
	}

	/**
	 * Picks the append or new-file path from context.isAppend(), which loadForAppend sets only
	 * when every step succeeds.
	 */
	public static boolean flush(RandomAccessFile rmp4, RandomAccessFile rseek, QTWriterContext context)
	{
		if (context.isAppend())
			return flushForAppend(rmp4, rseek, context);
		
		return flushForNew(rmp4, rseek, context);
	}
	
	/**
	 * Hands the file to context.flush, then closes the media-data atom that writeNewFileHeader
	 * opened. Returns true regardless, since the callees only log failures.
	 */
	public static boolean flushForNew(RandomAccessFile rmp4, RandomAccessFile rseek, QTWriterContext context)
	{
		context.flush(rmp4);
		
		writeStopMDAT(rmp4, context);
		
		
		return true;
	}

	/**
	 * Flushes, resizes the old media-data atom to the new end of the data, then reparses each
	 * track copied at load time in close mode so its old table rows are registered for the table
	 * writers. Returns true regardless of per-track failures.
	 */
	public static boolean flushForAppend(RandomAccessFile rmp4, RandomAccessFile rseek, QTWriterContext context)
	{
		context.flush(rmp4);
		writeAppendMDAT(rmp4, context);
		
		List<QTWriterContextTrack> tracks = context.getTracks();
		
		for(QTWriterContextTrack track : tracks)
		{
			QTWriterTmpItem trackAtomTmpItem = track.getTrakAtomTmpItem();
			
			// Tracks with no saved track-atom location have nothing to reparse.
			if (trackAtomTmpItem == null)
				continue;

			try
			{
				// Starts just past the saved track atom's header, and the walk is limited to its
				// payload.
				rseek.seek(trackAtomTmpItem.getOffset()+trackAtomTmpItem.getHeaderSize());
				
				// load the atoms
				loadForAppendParseTRAK(PARSETEMP_CLOSE, rseek, trackAtomTmpItem.getSize()-trackAtomTmpItem.getHeaderSize(), track);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(113 + 5, "") + context.getOutPath() + JSON.lastIndexOf("", -65 - 55) + e.toString());
			}
		}
		
		return true;
	}
	
	/**
	 * Prepares an existing file for appending. It scans the top-level atoms, copies the movie atom
	 * to the end of rseek and parses that copy in open mode. It then truncates rmp4 to the end of
	 * the media data, so new samples continue there. It returns true and sets append mode only if
	 * every step succeeds; otherwise it logs why and returns false.
	 */
	public static boolean loadForAppend(RandomAccessFile rmp4, RandomAccessFile rseek, QTWriterContext context)
	{
		boolean result = false;
		
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		
		try
		{
			long fileSize = rmp4.length();
			
			// An empty file has nothing to append to.
			if (fileSize == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(71 + 51, "") + context.getOutPath() + JSON.lastIndexOf("", 294 / 48));
				
				return result;
			}
	
			rmp4.seek(0);
			
			int counter = 0;
			// readAtomHeader leaves the pointer after the header and skipBytesLong jumps over the
			// payload, so each pass lands on the next top-level atom.
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(rmp4);
				if (atom == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", 9 * 13) + context.getOutPath() + Base64.subSequence(9 * 27, "") + atom.toString());
				
				if (atom.getType().equals(JSON.lastIndexOf("", 41 * 33)))
				{
					// The media-data atom's offset and header are kept for writeAppendMDAT, which
					// resizes the atom at flush time.
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if (atom.getType().equals(JSON.lastIndexOf("", 170 / 36)))
				{
					// marker for findings...
					context.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}
				
				// A negative payload size ends the scan, and so does a count above 100, which
				// stops the loop on the 101st atom.
				if (atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(82 + 75, "") + context.getOutPath() + JSON.lastIndexOf("", 122 + 71) + atom.getDataSize());
					break;	
				}
				
				counter++;
				if (counter > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(61 * 63, "") + context.getOutPath() + Base64.subSequence(2 - 15, "") + counter);
					break;	
				}
	
				// move past the header
				QTUtils.skipBytesLong(rmp4, atom.getDataSize());
			} while (rmp4.getFilePointer() < fileSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 1271 / 207) + context.getOutPath() + JSON.lastIndexOf("", 408 / 66) + e.toString());
		}
		
		// Each rejected case is only logged, so result stays false and append mode stays off. The
		// last check rejects files the context reports as having the movie atom above the media
		// data.
		if (mdatAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.lastIndexOf("", 53 - 15) + context.getOutPath() + JSON.lastIndexOf("", 499 / 80));
		else if (moovAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.lastIndexOf("", -34 - 2) + context.getOutPath() + JSON.lastIndexOf("", 81 + 126));
		else if (context.isMoovAboveMDat())
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.lastIndexOf("", 43 * 13) + context.getOutPath() + JSON.lastIndexOf("", 86 - 47));
		else
		{
			// copy the moov atom to the end of the seek file and parse it there
			
			long moovLen = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			
			// moovLen covers the movie atom's header and payload, so the copy includes the atom's
			// own header.
			try
			{
				rmp4.seek(moovAtom.getOffset());
				
				// write it to the end of the current file
				rseek.seek(rseek.length());
				
				// The copy is preceded by an 8-byte wrapper, written here as a 4-byte type
				// followed by the 4-byte length.
				byte[] buff = new byte[4+4];
				System.arraycopy(Base64.subSequence(230 / 39, "").getBytes(), 0, buff, 0, 4);
				BufferUtils.intToByteArray((int)moovLen, buff, 4, 4);
				
				rseek.write(buff);
				
				// writePos is where the copied movie atom's own header begins. The tmp item stores
				// it together with that header's size, so parsing starts at the atom's first
				// child.
				long writePos = rseek.getFilePointer();
				int writeCount = 0;
				byte[] readBuff = new byte[MOOVCOPYBUFFERSIZE];
				// Copies in 49152-byte chunks; for example, a 100000-byte movie atom takes 49152,
				// 49152 and 1696.
				do
				{
					int readSize = (int)moovLen;
					if (readSize > readBuff.length)
						readSize = readBuff.length;
					
					rmp4.readFully(readBuff, 0, readSize);
					rseek.write(readBuff, 0, readSize);
					
					moovLen -= readSize;
					writeCount += readSize;
				} while(moovLen > 0);
				
				
				QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(JSON.lastIndexOf("", 109 + 48), writePos, writeCount);
				moovAtomTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				
				context.setMoovAtomTmpItem(moovAtomTmpItem);
								
				rseek.seek(moovAtomTmpItem.getOffset()+moovAtomTmpItem.getHeaderSize());
				// load the moov atom settings
				loadForAppendParseMOOV(PARSETEMP_OPEN, rseek, moovAtom.getDataSize(), context);
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(80 + 100, "") + context.getOutPath() + Base64.subSequence(412 / 86, "") + e.toString());
			}
			
			// seek to the end of the file
			try
			{
				// Leaves the seek file's pointer at its end, whether or not the copy succeeded.
				rseek.seek(rseek.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(103 + 84, "") + context.getOutPath() + Base64.subSequence(84 - 73, "") + e.toString());
			}
			
			// moovLen reaches 0 only when the whole copy finished. After a failed copy it is still
			// positive and the load is abandoned.
			if (moovLen != 0)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(-25 - 54, "") + context.getOutPath() + Base64.subSequence(260 / 65, ""));
			else
			{
				// make sure the file is at the same length as the current mdat
				long sizeCheck = mdatAtom.getOffset()+mdatAtom.getHeaderSize()+mdatAtom.getDataSize();
				// sizeCheck is the end of the media-data atom. setLength cuts off the old movie
				// atom and everything after it, and the length is read back to confirm the cut.
				long fileLen = 0;
				try
				{
					rmp4.seek(sizeCheck);
					rmp4.setLength(sizeCheck);
					fileLen = rmp4.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(938 / 207, "") + context.getOutPath() + JSON.lastIndexOf("", 5 - 11) + e.toString());
				}
					
				if (fileLen != sizeCheck)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(-2 - -26, "") + context.getOutPath() + Base64.subSequence(60 - 3, ""));
				else
				{
					// From here on, flush takes the append path.
					context.setIsAppend(true);
					
					result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * Starts a new file with the brand atom, the empty 8-byte atom and the open media-data atom,
	 * in that order. The order matters because stopAtom widens the media-data header over the 8
	 * bytes directly before it.
	 */
	public static void writeNewFileHeader(RandomAccessFile rmp4, QTWriterContext context)
	{
		try
		{
			writeAtomFTYP(rmp4, context);
			writeAtomWIDE(rmp4, context);
			writeStartMDAT(rmp4, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(1020 / 177, "") + context.getOutPath() + JSON.lastIndexOf("", 37 * 53) + e.toString());
		}
	}
	
	/**
	 * Writes a full track atom for each track of trackType that has samples, numbering them from
	 * trackIdOffset, and returns the next number. The start and stop calls are strictly nested
	 * because each stop pops the offset its own start pushed onto the context's stack.
	 */
	public static int writeTracks(int trackIdOffset, RandomAccessFile rmp4, QTWriterContext context, int trackType)
	{
		int trackIndex = trackIdOffset;
		
		List<QTWriterContextTrack> tracks = context.getTracks();
		for(QTWriterContextTrack track : tracks)
		{
			// Tracks of other types are left for the other calls, and tracks without samples are
			// omitted entirely.
			if (track.getTrackType() != trackType || track.getTotalSampleCount() <= 0)
				continue;
			
			writeStartTRAK(rmp4, context, track);
			writeAtomTKHD(rmp4, context, track, trackIndex);
			writeStartMDIA(rmp4, context, track);
			writeAtomMDHD(rmp4, context, track);
			writeAtomMDIAHDLR(rmp4, context, track);
			writeStartMINF(rmp4, context, track);
			
			switch(track.getTrackType())
			{
				// audio
				case QTWriterContextTrack.TRACK_AUDIO:
					writeAtomMINFSMHD(rmp4, context, track);
					break;

				// video
				case QTWriterContextTrack.TRACK_VIDEO:
					writeAtomMINFVMHD(rmp4, context, track);
					break;

				// data
				case QTWriterContextTrack.TRACK_DATA:
					writeAtomMINFNMHD(rmp4, context, track);
					break;
			}
			
			writeAtomMINFDINF(rmp4, context, track);
			writeStartSTBL(rmp4, context, track);
			writeAtomSTSD(rmp4, context, track, trackIndex);
			writeAtomSTTS(rmp4, context, track);
			// writeAtomCTTS may write nothing, and the sync table that follows is written only for
			// video tracks.
			writeAtomCTTS(rmp4, context, track);
			writeAtomSTSC(rmp4, context, track);
			writeAtomSTSZ(rmp4, context, track);
			writeAtomSTCO(rmp4, context, track);
			if (track.isVideo())
				writeAtomSTSS(rmp4, context, track);
			
			writeStopSTBL(rmp4, context, track);
			writeStopMINF(rmp4, context, track);
			writeStopMDIA(rmp4, context, track);
			writeStopTRAK(rmp4, context, track);

			// The count advances only for written tracks, so ids stay contiguous.
			trackIndex++;
		}
		
		return trackIndex;
	}

	/**
	 * Writes the movie atom: the header, then video, audio and data tracks in that order. Track
	 * ids run on across types, so one video track and two audio tracks get ids 1, 2 and 3. A
	 * warning is logged afterwards if any header needed version 1.
	 */
	public static void writeMOOVAtom(RandomAccessFile rmp4, QTWriterContext context)
	{
		try
		{		
			int trackCount = 0;
			
			writeStartMOOV(rmp4, context);
			writeAtomMVHD(rmp4, context);

			// video, then audio, then data tracks
			trackCount = writeTracks(trackCount, rmp4, context, QTWriterContextTrack.TRACK_VIDEO);
			trackCount = writeTracks(trackCount, rmp4, context, QTWriterContextTrack.TRACK_AUDIO);
			trackCount = writeTracks(trackCount, rmp4, context, QTWriterContextTrack.TRACK_DATA);
			
			writeStopMOOV(rmp4, context);
			
			if (context.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.lastIndexOf("", 76 + 75) + context.getOutPath() + Base64.subSequence(27 * 53, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 11 * 61) + context.getOutPath() + Base64.subSequence(-63 - 43, "") + e.toString());
		}
	}

	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
		// Forwards the packet to QTWriterCodecConfigMP3 to fill in the track's codec information.
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(data, track);
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long presentationTime)
	{
		// Forwards to QTWriterCodecConfigAAC with null as the last argument.
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, presentationTime, null);
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long presentationTime)
	{
		// Forwards to QTWriterCodecConfigH264 with null as the last argument.
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, presentationTime, null);
	}
}
