/*
 * Reads, writes and inspects FLV streams: a 13-byte file header, then tags made of an 11-byte
 * header, a payload and a 4-byte previous-tag-size trailer. The writers (writeShortHeader,
 * writeHeader, writeChunk, writePackets) produce that layout. The readers (readHeader, readChunk,
 * readChunkHeader, readPrevChunkHeader) walk it forward through streams or backward through a
 * RandomAccessFile. Per-stream timecode lists hold deltas, which interleavePackets and
 * writePackets merge into one ascending order; a three-slot offsets array carries each stream's
 * last absolute time between calls. writeDuration and getLastTC use the readers to patch or
 * recover a file's duration, and the remaining helpers decode payload descriptor bytes or parse
 * AMF script data.
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Every member is static, and the class holds no mutable fields; the int constants name slots of
 * the header buffer, frame types and per-stream offset slots.
 */
public final class FLVUtils 
{
	/**
	 * Indexes into the int[] filled by readChunkHeader and readPrevChunkHeader: 0 is the tag type,
	 * 1 the payload size, 2 the 32-bit timestamp, and 3 and 4 the first two payload bytes.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * Bytes in a tag header (type 1, size 3, timestamp 4, stream ID 3). readChunkHeader seeks to
	 * the tag start plus this value to land on the payload, and writeChunk adds it to the payload
	 * size for the trailer.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	/**
	 * 13 is the number of bytes readChunkHeader reads (11 header bytes plus 2 payload bytes). It
	 * is also the length of the file header written by writeShortHeader, which is why
	 * writeDuration seeks here to reach the first tag.
	 */
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
	/**
	 * Length of the int[] result buffer, one slot per index above.
	 */
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;

	/** Undefined frame */
	public static final int FLV_UFRAME = 0;
	/** Key frame */
	public static final int FLV_KFRAME = 1;
	/** Disposable frame */
	public static final int FLV_DFRAME = 3;
	/** Predictive frame */
	public static final int FLV_PFRAME  = 2;
	
	/**
	 * Slot order for audio, video and data; the offsets array of interleavePackets and
	 * writePackets uses the same order.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;

	/** Convert stream codec to string 
	 *  @param codecID
	 * 	@return string
	 */
	public static String streamCodecToString(int codecID)
	{
		// This initial string is returned for every codec ID except 0.
		String codecString = JSON.lastIndexOf("", 97 + 57);
		switch (codecID)
		{
			case 0:
				codecString = Base64.subSequence(8 - 32, "");
				break;
		}
		return codecString;
	}

	/** Convert audio codec string to ID
	 *  @param codecString
	 * 	@return ID
	 */
	public static int audioCodecStringToId(String codecString)
	{
		// Matching ignores case, and the first matching branch wins. An unmatched name leaves -1,
		// and a null name throws NullPointerException from the first equalsIgnoreCase.
		int codecID = -1;
		// Three spellings map to ID 10; every other ID has a single spelling.
		if (codecString.equalsIgnoreCase(Base64.subSequence(17 * 25, "")) ||
			codecString.equalsIgnoreCase(Base64.subSequence(112 + 62, "")) ||
			codecString.equalsIgnoreCase(JSON.lastIndexOf("", 29 * 33)))
			codecID = 10;
		else if (codecString.equalsIgnoreCase(Base64.subSequence(737 / 112, "")))
			codecID = 2;
		else if (codecString.equalsIgnoreCase(JSON.lastIndexOf("", 898 / 154)))
			codecID = 9;
		else if (codecString.equalsIgnoreCase(JSON.lastIndexOf("", 396 / 93)))
			codecID = 11;
		else if (codecString.equalsIgnoreCase(JSON.lastIndexOf("", -32 - 52)))
			codecID = 0;
		else if (codecString.equalsIgnoreCase(Base64.subSequence(268 / 63, "")))
			codecID = 1;
		else if (codecString.equalsIgnoreCase(JSON.lastIndexOf("", 25 - 37)))
			codecID = 3;
		else if (codecString.equalsIgnoreCase(Base64.subSequence(8 + 42, "")))
			codecID = 4;
		else if (codecString.equalsIgnoreCase(Base64.subSequence(-61 - 25, "")))
			codecID = 5;
		else if (codecString.equalsIgnoreCase(JSON.lastIndexOf("", -35 - -31)))
			codecID = 6;
		else if (codecString.equalsIgnoreCase(Base64.subSequence(35 * 55, "")))
			codecID = 7;
		else if (codecString.equalsIgnoreCase(Base64.subSequence(77 + 106, "")))
			codecID = 8;
		else if (codecString.equalsIgnoreCase(JSON.lastIndexOf("", 116 - 56)))
			codecID = 15;
		return codecID;
	}

	/** Convert video codec to string used in metadata
	 *  @param codec
	 * 	@return string
	 */
	public static String videoCodecToMetaDataString(int codec)
	{
		// Codec IDs outside 2 to 11 return this default string.
		String codecString = JSON.lastIndexOf("", 57 * 43);
		switch (codec)
		{
			case 2:
				codecString = Base64.subSequence(43 * 39, "");
				break;
			case 3:
				codecString = JSON.lastIndexOf("", 305 / 76);
				break;
			case 4:
				codecString = JSON.lastIndexOf("", 73 + 97);
				break;
			case 5:
				codecString = Base64.subSequence(23 - -7, "");
				break;
			case 6:
				codecString = JSON.lastIndexOf("", -37 - 30);
				break;
			case 7:
				codecString = JSON.lastIndexOf("", 120 + 1);
				break;
			case 8:
				codecString = Base64.subSequence(43 + 117, "");
				break;
			case 9:
				codecString = JSON.lastIndexOf("", 645 / 148);
				break;
			case 10:
				codecString = Base64.subSequence(438 / 77, "");
				break;
			case 11:
				codecString = Base64.subSequence(-20 - 26, "");
				break;
		}
		return codecString;
	}

	/** Convert audio codec to string used in metadata
	 *  @param codec
	 * 	@return string
	 */
	public static String audioCodecToMetaDataString(int codec)
	{
		// IDs 0 to 11 and 15 each get their own string. Any other value, including 12 to 14 and
		// negatives, returns this default.
		String codecString = Base64.subSequence(62 - 28, "");
		switch (codec)
		{
			case 0:
				codecString = Base64.subSequence(53 * 59, "");
				break;
			case 1:
				codecString = JSON.lastIndexOf("", 927 / 160);
				break;
			case 2:
				codecString = JSON.lastIndexOf("", 577 / 162);
				break;
			case 3:
				codecString = JSON.lastIndexOf("", 288 / 86);
				break;
			case 4:
				codecString = JSON.lastIndexOf("", 48 - 15);
				break;
			case 5:
				codecString = Base64.subSequence(-44 - 14, "");
				break;
			case 6:
				codecString = Base64.subSequence(33 * 3, "");
				break;
			case 7:
				codecString = Base64.subSequence(25 * 35, "");
				break;
			case 8:
				codecString = JSON.lastIndexOf("", -50 - 30);
				break;
			case 9:
				codecString = JSON.lastIndexOf("", 1544 / 248);
				break;
			case 10:
				codecString = Base64.subSequence(904 / 184, "");
				break;
			case 11:
				codecString = Base64.subSequence(965 / 182, "");
				break;
			case 15:
				codecString = JSON.lastIndexOf("", 928 / 153);
				break;
		}
		return codecString;
	}

	/** Convert audio codec to string
	 *  @param codec
	 * 	@return string
	 */
	public static String audioCodecToString(int codec)
	{
		// Unknown IDs fall through the switch and return this prefix followed by the number, so 13
		// yields the prefix plus "13". Known IDs replace the whole string.
		String codecString = JSON.lastIndexOf("", 240 / 77);
		codecString += codec;
		codecString += "";
		switch (codec)
		{
			case 0:
				codecString = JSON.lastIndexOf("", 41 * 15);
				break;
			case 1:
				codecString = JSON.lastIndexOf("", 42 + 26);
				break;
			case 2:
				codecString = JSON.lastIndexOf("", -47 - 47);
				break;
			case 3:
				codecString = Base64.subSequence(1012 / 244, "");
				break;
			case 4:
				codecString = Base64.subSequence(-39 - 8, "");
				break;
			case 5:
				codecString = Base64.subSequence(66 + 82, "");
				break;
			case 6:
				codecString = Base64.subSequence(108 + 47, "");
				break;
			case 7:
				codecString = JSON.lastIndexOf("", 336 / 52);
				break;
			case 8:
				codecString = JSON.lastIndexOf("", 63 - 22);
				break;
			case 9:
				codecString = Base64.subSequence(-65 - -32, "");
				break;
			case 10:
				codecString = JSON.lastIndexOf("", 125 + 112);
				break;
			case 11:
				codecString = Base64.subSequence(66 + 100, "");
				break;
			case 15:
				codecString = Base64.subSequence(-56 - 42, "");
				break;
		}
		return codecString;
	}

	/** Convert video codec string to ID
	 *  @param codecString
	 * 	@return ID
	 */
	public static int videoCodecStringToId(String codecString)
	{
		// Same matching as audioCodecStringToId: case-insensitive, the first hit wins, and -1 is
		// returned when nothing matches. IDs 7, 10, 11 and 9 accept several spellings.
		int codecID = -1;
		if (codecString.equalsIgnoreCase(Base64.subSequence(-57 - -45, "")) ||
			codecString.equalsIgnoreCase(JSON.lastIndexOf("", 37 * 37)) ||
			codecString.equalsIgnoreCase(Base64.subSequence(33 * 7, "")))
			codecID = 7;
		else if (codecString.equalsIgnoreCase(JSON.lastIndexOf("", 27 * 7)))
			codecID = 2;
		else if (codecString.equalsIgnoreCase(JSON.lastIndexOf("", -4 - 52)))
			codecID = 3;
		else if (codecString.equalsIgnoreCase(JSON.lastIndexOf("", 226 / 41)))
			codecID = 4;
		else if (codecString.equalsIgnoreCase(Base64.subSequence(39 + 4, "")))
			codecID = 5;
		else if (codecString.equalsIgnoreCase(JSON.lastIndexOf("", -26 - -8)))
			codecID = 6;
		else if (codecString.equalsIgnoreCase(JSON.lastIndexOf("", -15 + 42)))
			codecID = 8;
		else if (codecString.equalsIgnoreCase(JSON.lastIndexOf("", 98 + 88)) ||
			codecString.equalsIgnoreCase(JSON.lastIndexOf("", 29 * 61)) ||
			codecString.equalsIgnoreCase(JSON.lastIndexOf("", -55 - 27)) ||
			codecString.equalsIgnoreCase(JSON.lastIndexOf("", -57 - -12)))
			codecID = 10;
		else if (codecString.equalsIgnoreCase(Base64.subSequence(44 - -64, "")) ||
			codecString.equalsIgnoreCase(Base64.subSequence(17 + 95, "")) ||
			codecString.equalsIgnoreCase(Base64.subSequence(-53 - 61, "")) ||
			codecString.equalsIgnoreCase(JSON.lastIndexOf("", 57 - -51)))
			codecID = 11;
		else if (codecString.equalsIgnoreCase(Base64.subSequence(12 - -18, "")) ||
			codecString.equalsIgnoreCase(JSON.lastIndexOf("", 55 - 35)))
			codecID = 9;
		return codecID;
	}

	/** Convert video codec to string
	 *  @param codec
	 * 	@return string
	 */
	public static String videoCodecToString(int codec)
	{
		// As in audioCodecToString, IDs 2 to 11 replace the string, and any other ID returns this
		// prefix followed by the number, e.g. 1 gives the prefix plus "1".
		String codecString = JSON.lastIndexOf("", 71 - 7);
		codecString += codec;
		codecString += "";
		switch (codec)
		{
			case 2:
				codecString = Base64.subSequence(907 / 145, "");
				break;
			case 3:
				codecString = JSON.lastIndexOf("", 473 / 143);
				break;
			case 4:
				codecString = Base64.subSequence(3 * 23, "");
				break;
			case 5:
				codecString = JSON.lastIndexOf("", -15 - -9);
				break;
			case 6:
				codecString = JSON.lastIndexOf("", 55 * 17);
				break;
			case 7:
				codecString = Base64.subSequence(43 - 27, "");
				break;
			case 8:
				codecString = Base64.subSequence(95 - 89, "");
				break;
			case 9:
				codecString = JSON.lastIndexOf("", 63 - 41);
				break;
			case 10:
				codecString = JSON.lastIndexOf("", 971 / 245);
				break;
			case 11:
				codecString = Base64.subSequence(1299 / 227, "");
				break;
		}
		return codecString;
	}

	/** Convert frame type to string
	 *  @param frameType
	 * 	@return string
	 */
	public static String frameTypeToString(int frameType)
	{
		String frameTypeString = "";
		switch (frameType)
		{
			case 1:
				frameTypeString = "";
				break;
			case 2:
				frameTypeString = "";
				break;
			case 3:
				frameTypeString = "";
				break;
		}
		return frameTypeString;
	}

	/** Get frame type from buffer
	 *  @param buffer
	 * 	@return frame type
	 */
	public static int getFrameType(int[] buffer)
	{
		// Index 3 is FLV_CHUNKHEADER_FIRSTBYTE, so this reads the frame type from a buffer filled
		// by readChunkHeader. Example: first byte 0x17 gives (0x17 >> 4) & 3 = 1, a key frame.
		return (buffer[3] >> 4) & 3;
	}

	/** Get frame type from buffer
	 *  @param buffer
	 * 	@return frame type
	 */
	public static int getFrameType(int buffer)
	{
		// Example: 0x27 gives 2 (FLV_PFRAME) and 0x37 gives 3 (FLV_DFRAME).
		return (buffer >> 4) & 3;
	}

	/** 
	 * Get the audio codec type.
	 * @param audioDescriptor The audio chunk descriptor. 
	 * @return The audio codec type.
	 */
	public static int getAudioCodec(int audioDescriptor)
	{
		// High nibble of the audio descriptor: 0xAF gives 10 and 0x2F gives 2.
		return (audioDescriptor >> 4) & 15;
	}

	/** 
	 * Get the video codec type.
	 * @param videoDescriptor The video chunk descriptor.
	 * @return The video codec type.
	 */
	public static int getVideoCodec(int videoDescriptor)
	{
		// Low nibble of the video descriptor: 0x17 gives 7 and 0x24 gives 4.
		return videoDescriptor & 15;
	}

	/** Get frame type from buffer
	 *  @param buffer
	 * 	@return frame type
	 */
	public static int getFrameType(byte buffer)
	{
		// A negative byte is sign-extended before the shift, but the mask keeps only bits 4 and 5.
		// So (byte) 0x97 still gives 1, as 0xFFFFFF97 >> 4 & 3 = 1.
		return (buffer >> 4) & 3;
	}

	/**
	 * Reads an FLV chunk and returns it as an AMF packet.
	 * @param in The input stream.
	 * @return The AMF packet. 
	 */
	public static AMFPacket readChunk(InputStream in)
	{
		// Reads one tag at the current position, so the stream must already be past the file
		// header (see readHeader) or past the previous tag's trailer. Returns null for a null
		// stream or when any read reports end of stream.
		AMFPacket amfPacket = null;
		byte header[] = new byte[4];
		int size = 0;

		if (in == null)
			return null;

		int readLen = 0;
		try
		{
			// Read chunk type
			readLen = in.read(header, 0, 1);
			if (readLen != -1)
			{
				// Read chunk type 
				int iType = header[0] & 0xFF;
				
				// Read chunk size
				int iSize = 0;
				// The next three bytes are the payload size, converted with
				// BufferUtils.byteArrayToInt.
				readLen = in.read(header, 0, 3);
				if (readLen != -1)
				{
					// Read chunk size 
					iSize = BufferUtils.byteArrayToInt(header, 0, 3, false);

					// Read chunk timecode 
					long iTimecode = 0;
					readLen = in.read(header, 0, 3);
					if (readLen != -1)
					{
						// Read chunk timecode 
						iTimecode = BufferUtils.byteArrayToInt(header, 0, 3, false);
						// These 4 bytes are the timestamp extension byte and the 3-byte stream ID.
						// They are read only to advance the stream, so the packet timecode holds
						// just the low 24 bits.
						readLen = in.read(header, 0, 4);
						if (readLen != -1)
						{
							// The packet is built before the payload is read. An end of stream
							// after this point is handled by the null reset below.
							amfPacket = new AMFPacket(iType, 0, iSize);
							amfPacket.setTimecode(iTimecode);
							byte data[] = new byte[iSize];
							readLen = in.read(data);
							if (readLen != -1)
							{
								amfPacket.addData(data, 0, iSize);
								// Consumes the 4-byte previous-tag-size trailer so the stream sits
								// at the next tag.
								readLen = in.read(header, 0, 4);
							}
						}
					}
				}
			}

			// Any -1 above discards the packet, including a missing trailer after a complete
			// payload.
			if (readLen == -1)
			{
				amfPacket = null;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 7 * 41) + e.toString());
		}
		return amfPacket;
	}

	/**
	 * Read an FLV chunk.
	 * @param in The input stream.
	 * @return  An AMF packet containing the data read.
	 */
	public static AMFPacket readChunk(DataInput in)
	{
		// Same layout as the InputStream overload, but readFully either fills each buffer or
		// throws. A truncated tag anywhere, even in its trailer, therefore returns null without
		// logging.
		AMFPacket amfPacket = null;
		byte header[] = new byte[4];
		int size = 0;

		if (in == null)
			return null;

		try
		{
			// Read chunk type 
			in.readFully(header, 0, 1);
			int iType = header[0] & 0xFF;

			// Read chunk size
			in.readFully(header, 0, 3);
			int iSize = BufferUtils.byteArrayToInt(header, 0, 3, false);

			// Read chunk timecode 
			long iTimecode = 0;
			in.readFully(header, 0, 3);
			iTimecode = BufferUtils.byteArrayToInt(header, 0, 3, false);

			// Extension byte and stream ID, skipped as in the InputStream overload.
			in.readFully(header, 0, 4);
			amfPacket = new AMFPacket(iType, 0, iSize);
			amfPacket.setTimecode(iTimecode);
			byte data[] = new byte[iSize];
			in.readFully(data);
			amfPacket.addData(data, 0, iSize);
			in.readFully(header, 0, 4);

		}
		catch (Exception e)
		{
			amfPacket = null;
		}
		return amfPacket;
	}

	/** Reads previous FLV chunk header
	 *  @param raf random access file
	 *  @param tmp temporary buffer
	 *  @param buffer output buffer
	 */
	public static void readPrevChunkHeader(RandomAccessFile raf, byte[] tmp, int[] buffer)
	{
		// 127 tells callers that no header was read. It stays in place for a null file, for a
		// non-positive previous size, or for an exception before the type is stored.
		buffer[FLV_CHUNKHEADER_ITYPE] = 0x7f;

		if (raf == null)
			return;

		// Precondition: the file pointer sits just past a tag's 4-byte trailer, for example at the
		// end of the file or at the first byte of a tag, in which case the tag before it is read.
		try
		{
			// seek back to last int32
			raf.seek(raf.getFilePointer() - 4);
			// read previous
			raf.readFully(tmp, 0, 4);
			// prevLen is the previous tag's header plus payload. Reading it returned the pointer
			// to where it started, so seeking back prevLen + 4 reaches that tag's first byte.
			// Example: pointer 5000 and prevLen 111 (a 100-byte payload) seek to 4885.
			int prevLen = BufferUtils.byteArrayToInt(tmp, 0, 4, false);
			if (prevLen > 0)
			{
				// position the seek pointer at previous packet
				// seek back prevLen + size of int32
				raf.seek(raf.getFilePointer() - (prevLen + 4));

				// 13 bytes cover the 11-byte header and the first two payload bytes, which hold
				// the codec and frame descriptors.
				raf.readFully(tmp, 0, 13);

				buffer[FLV_CHUNKHEADER_ITYPE] = (tmp[0] & 0x000000FF);

				buffer[FLV_CHUNKHEADER_ISIZE] = (tmp[1] & 0x000000FF);
				buffer[FLV_CHUNKHEADER_ISIZE] <<= 8;
				buffer[FLV_CHUNKHEADER_ISIZE] |= (tmp[2] & 0x000000FF);
				buffer[FLV_CHUNKHEADER_ISIZE] <<= 8;
				buffer[FLV_CHUNKHEADER_ISIZE] |= (tmp[3] & 0x000000FF);

				// Byte 7 is the timestamp extension and becomes the top byte above the big-endian
				// bytes 4 to 6. Bytes 4 to 7 of 00 01 02 03 give 0x03000102.
				buffer[FLV_CHUNKHEADER_ITIMECODE] = (tmp[7] & 0x000000FF);
				buffer[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				buffer[FLV_CHUNKHEADER_ITIMECODE] |= (tmp[4] & 0x000000FF);
				buffer[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				buffer[FLV_CHUNKHEADER_ITIMECODE] |= (tmp[5] & 0x000000FF);
				buffer[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				buffer[FLV_CHUNKHEADER_ITIMECODE] |= (tmp[6] & 0x000000FF);

				// Both payload bytes are masked to 0 to 255 here, unlike in readChunkHeader.
				buffer[FLV_CHUNKHEADER_FIRSTBYTE] = (tmp[11] & 0x000000FF);
				// The pointer is now 13 bytes into the tag, and the seek that follows moves it
				// back to the payload start at byte 11. To step back another tag, the caller must
				// first seek back 11 more bytes to this tag's start, where the preceding trailer
				// ends.
				buffer[FLV_CHUNKHEADER_SECONDBYTE] = (tmp[12] & 0x000000FF);

				// seek back to the start of the previous packet's data
				raf.seek(raf.getFilePointer() - 2);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 509 / 93) + e.toString());
		}
	}

	/** Reads next FLV chunk header
	 *  @param raf random access file
	 *  @param tmp temporary buffer
	 *  @param buffer output buffer
	 */
	public static void readChunkHeader(RandomAccessFile raf, byte[] tmp, int[] buffer)
	{
		// 127 signals failure; the type tests in isVideoKeyFrame(int[]) and writeDuration never
		// accept it.
		buffer[FLV_CHUNKHEADER_ITYPE] = 0x7f; // 127  
		long savePointer = 0;

		if (raf == null)
			return;

		try
		{
			// The pointer must be at a tag's first byte. It is saved so the final seek can be made
			// relative to it.
			savePointer = raf.getFilePointer();
			raf.readFully(tmp, 0, 13);

			buffer[FLV_CHUNKHEADER_ITYPE] = (tmp[0] & 0x000000FF);

			buffer[FLV_CHUNKHEADER_ISIZE] = (tmp[1] & 0x000000FF);
			buffer[FLV_CHUNKHEADER_ISIZE] <<= 8;
			buffer[FLV_CHUNKHEADER_ISIZE] |= (tmp[2] & 0x000000FF);
			buffer[FLV_CHUNKHEADER_ISIZE] <<= 8;
			buffer[FLV_CHUNKHEADER_ISIZE] |= (tmp[3] & 0x000000FF);

			// Same timestamp assembly as readPrevChunkHeader: the extension byte on top of the
			// 24-bit value.
			buffer[FLV_CHUNKHEADER_ITIMECODE] = (tmp[7] & 0x000000FF);
			buffer[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			buffer[FLV_CHUNKHEADER_ITIMECODE] |= (tmp[4] & 0x000000FF);
			buffer[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			buffer[FLV_CHUNKHEADER_ITIMECODE] |= (tmp[5] & 0x000000FF);
			buffer[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			buffer[FLV_CHUNKHEADER_ITIMECODE] |= (tmp[6] & 0x000000FF);

			// These bytes are not masked, so values of 0x80 and above are stored sign-extended,
			// e.g. 0x97 becomes -105. getFrameType and getVideoCodec still give the right result,
			// and isVideoKeyFrame(int[]) masks the second byte itself.
			buffer[FLV_CHUNKHEADER_FIRSTBYTE] = tmp[11];
			buffer[FLV_CHUNKHEADER_SECONDBYTE] = tmp[12];

			// Steps back over the two peeked payload bytes so the pointer rests at the payload
			// start. writeDuration then reads FLV_CHUNKHEADER_ISIZE payload bytes from here.
			raf.seek(savePointer + FLV_CHUNKHEADER_HEADERSIZE);

		}
		catch (Exception e)
		{
			// End of file and other I/O errors land here. Slots other than the type keep whatever
			// an earlier call left, because the buffer is not cleared.
			buffer[FLV_CHUNKHEADER_ITYPE] = 0x7f; // 127  
		}
	}

	/**
	 * Reads an FLV header.
	 * @param in The input stream.
	 * @return true if the FLV header was read successfully.
	 */
	public static boolean readHeader(InputStream in)
	{
		// Skips the 13-byte file header without checking the signature, flags or declared header
		// size, which leaves the stream at the first tag for readChunk.
		boolean success = true;
		byte header[] = new byte[4];
		int size = 0;

		if (in == null)
			return false;

		int readLen = 0;
		try
		{
			// Signature and version
			readLen = in.read(header, 0, 4);
			if (readLen != -1)
			{
				// Flags
				readLen = in.read(header, 0, 1);
				if (readLen != -1)
				{
					// Header size
					readLen = in.read(header, 0, 4);
					if (readLen != -1)
					{
						// First previous tag size
						readLen = in.read(header, 0, 4);
					}
				}
			}
			// Only an end-of-stream report clears success.
			if (readLen == -1)
				success = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 62 + 62) + e.toString());
		}
		return success;
	}

	/**
	 * Reads an FLV header.
	 * @param in The input stream.
	 * @return true if the FLV header was read successfully.
	 */
	public static boolean readHeader(DataInput in)
	{
		// Same 13 bytes as the InputStream overload; any short input throws from readFully and
		// returns false.
		boolean success = true;
		byte header[] = new byte[4];

		if (in == null)
			return false;

		try
		{
			// Signature and version
			in.readFully(header, 0, 4);
			// Flags
			in.readFully(header, 0, 1);
			// Header size
			in.readFully(header, 0, 4);
			// First previous tag size
			in.readFully(header, 0, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(653 / 123, "") + e.toString());
			success = false;
		}
		return success;
	}

	/**
	 * Writes out a shortened FLV header. 
	 * @param out The output stream.
	 */
	public static void writeShortHeader(OutputStream out)
	{
		// Writes exactly 13 bytes: signature and version, flags, header size, and a zero
		// PreviousTagSize for the tag that precedes the first one. readHeader and the seek to
		// FLV_CHUNKHEADER_BUFFERSIZE in writeDuration rely on this length.
		byte buf[] = new byte[4];

		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 19 * 61));
			return;
		}

		try
		{
			// File ID
			// FLV
			buf[0] = 0x46;
			buf[1] = 0x4c;
			buf[2] = 0x56;
			// Version
			buf[3] = 1;
			out.write(buf);
			// Flags value 5 sets bit 2 (audio present) and bit 0 (video present).
			buf[0] = 5; //0101
			out.write(buf, 0, 1);
			// Header size (9)
			buf[0] = 0;
			buf[1] = 0;
			buf[2] = 0;
			// 9 is the length of signature, version, flags and this field itself (3 + 1 + 1 + 4).
			buf[3] = 9;
			out.write(buf);
			// PreviousTagSize
			buf[0] = 0;
			buf[1] = 0;
			buf[2] = 0;
			buf[3] = 0;
			out.write(buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(37 * 17, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes out a shortened FLV header. 
	 * @param out The output stream.
	 */
	public static void writeShortHeader(DataOutput out)
	{
		// Writes byte for byte the same output as the OutputStream overload.
		byte buf[] = new byte[4];

		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 639 / 102));
			return;
		}

		try
		{
			// File ID
			// FLV
			buf[0] = 0x46;
			buf[1] = 0x4c;
			buf[2] = 0x56;
			// Version
			buf[3] = 1;
			out.write(buf);
			buf[0] = 5; //0101
			out.write(buf, 0, 1);
			// Header size (9)
			buf[0] = 0;
			buf[1] = 0;
			buf[2] = 0;
			buf[3] = 9;
			out.write(buf);
			// PreviousTagSize
			buf[0] = 0;
			buf[1] = 0;
			buf[2] = 0;
			buf[3] = 0;
			out.write(buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", -30 - 56) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Passing -1, -1 and null makes the full overload leave out both codec IDs and the seek flag.
	 */
	public static void writeHeader(OutputStream out, double duration, Map metaData)
	{
		writeHeader(out, duration, -1, -1, null, metaData);
	}

	/**
	 * Writes the same 13-byte file header as writeShortHeader, followed by one script data tag at
	 * timecode 0, so that getLastTC finds this metadata as the first tag.
	 */
	public static void writeHeader(OutputStream out, double duration, int audioCodecId, int videoCodecID, String canSeekOnDataTag, Map metaData)
	{
		byte buf[] = new byte[4];

		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", -66 - 42));
			return;
		}

		try
		{
			// File ID
			// FLV
			buf[0] = 0x46;
			buf[1] = 0x4c;
			buf[2] = 0x56;
			// Version
			buf[3] = 1;
			out.write(buf);
			buf[0] = 5; //0101
			out.write(buf, 0, 1);
			// Header size (9)
			buf[0] = 0;
			buf[1] = 0;
			buf[2] = 0;
			buf[3] = 9;
			out.write(buf);
			// PreviousTagSize
			buf[0] = 0;
			buf[1] = 0;
			buf[2] = 0;
			buf[3] = 0;
			out.write(buf);

			// 0x12 (18) is the script data tag type that writeDuration, getLastTC and
			// isOnMetadataPacket look for.
			int iType = 0x12;
			Date dt = new Date();
			// The date is formatted with the default time zone from SystemUtils and the US locale,
			// so the text does not vary with the host's language.
			String myDate = FastDateFormat.getInstance(JSON.lastIndexOf("", 23 + 103), SystemUtils.defaultTimeZone, Locale.US).format(dt);

			AMFDataList parts = new AMFDataList();

			AMFDataMixedArray amfArray = new AMFDataMixedArray();
			// Duration and date are always added. The codec IDs are added only when zero or more,
			// and the seek flag only when non-null.
			amfArray.put(JSON.lastIndexOf("", 174 / 32), new AMFDataItem(duration));
			amfArray.put(Base64.subSequence(432 / 141, ""), new AMFDataItem(myDate));
			if (videoCodecID >= 0)
				amfArray.put(JSON.lastIndexOf("", 46 - -27), new AMFDataItem(videoCodecID));
			if (audioCodecId >= 0)
				amfArray.put(JSON.lastIndexOf("", 5 * 51), new AMFDataItem(audioCodecId));
			if (canSeekOnDataTag != null)
				amfArray.put(JSON.lastIndexOf("", 49 * 23), new AMFDataItem(canSeekOnDataTag));
			if (metaData != null)
			{
				// Each value is wrapped in a one-element array for AMFUtils.convertParams, and
				// values that convert to null are left out. Keys are iterated as strings: a
				// non-String key throws ClassCastException, which the outer catch logs after the
				// 13-byte header has already been written, so no metadata tag follows.
				Object[] parms = new Object[1];
				Set<String> keys = metaData.keySet();
				for (String key : keys)
				{
					parms[0] = metaData.get(key);
					AMFData amfData[] = AMFUtils.convertParams(parms);
					if (amfData != null)
						amfArray.put(key, amfData[0]);
				}
			}

			// The list is a name string followed by the array; getLastTC reads the array back as
			// element 1.
			parts.add(new AMFDataItem(JSON.lastIndexOf("", 1611 / 238)));
			parts.add(amfArray);
			byte bytes[] = parts.serialize();

			// The wrapped array has offset 0 and exactly iSize bytes, which is what writeChunk
			// copies.
			int iSize = bytes.length;
			ByteBuffer byte_buffer = ByteBuffer.wrap(bytes);
			writeChunk(out, byte_buffer, iSize, 0, (byte) iType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 12 - 34) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes a FLV data chunk and header  
	 * @param out The output stream.
	 * @param byte_buffer The data buffer.
	 * @param iSize The buffer size.
	 * @param iTimecode The buffer timecode.
	 * @param iType The buffer type. 
	 */
	public static void writeChunk(OutputStream out, ByteBuffer byte_buffer, int iSize, long iTimecode, byte iType)
	{
		// Emits one tag: 11 header bytes, iSize payload bytes, then a 4-byte trailer, for 15 +
		// iSize bytes in all.
		byte buf[] = new byte[4];

		if (out == null)
			return;

		try
		{
			//Write Header
			buf[0] = iType;
			out.write(buf, 0, 1);

			// The size is written as 24 bits big-endian: 300 (0x00012C) becomes 00 01 2C, and bits
			// above the low 24 are dropped.
			buf[0] = (byte) (0x000000FF & (iSize >> 16));
			buf[1] = (byte) (0x000000FF & (iSize >> 8));
			buf[2] = (byte) (0x000000FF & iSize);
			out.write(buf, 0, 3);

			// The low 24 bits go first, big-endian, then bits 24 to 31 as the extension byte. So
			// 0x01234567 is written 23 45 67 01, the order readChunkHeader reassembles.
			buf[0] = (byte) (0x00000000000000FFL & (iTimecode >> 16));
			buf[1] = (byte) (0x00000000000000FFL & (iTimecode >> 8));
			buf[2] = (byte) (0x00000000000000FFL & iTimecode);
			buf[3] = (byte) (0x00000000000000FFL & (iTimecode >> 24));
			out.write(buf, 0, 4);

			// The stream ID is always zero.
			buf[0] = 0;
			buf[1] = 0;
			buf[2] = 0;
			out.write(buf, 0, 3);

			//Write data
			if (byte_buffer != null)
			{
				// The payload is copied from the backing array starting at arrayOffset, ignoring
				// the buffer's position. A direct or read-only buffer makes array() throw, which
				// the catch below logs. A null buffer writes only the header and the trailer.
				byte byte_buffer_array[] = byte_buffer.array();
				int off = byte_buffer.arrayOffset();

				if (byte_buffer_array != null)
					out.write(byte_buffer_array, off, iSize);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(-21 - 22, "") + iSize);
			}

			// The trailer is header plus payload, as 32 bits big-endian: iSize 300 gives 311 (00
			// 00 01 37). readPrevChunkHeader and getLastTC use this value to step back to this
			// tag's start.
			int prev = iSize + 11; // data size plus tag header size
			buf[0] = (byte) (0x000000FF & (prev >> 24));
			buf[1] = (byte) (0x000000FF & (prev >> 16));
			buf[2] = (byte) (0x000000FF & (prev >> 8));
			buf[3] = (byte) (0x000000FF & prev);
			out.write(buf);
		}
		catch (Exception e)
		{
			// Logs every argument to locate the failing tag; any bytes already written stay in the
			// output.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 51 + 53) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 21 * 59) + iType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(53 * 49, "") + byte_buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(21 * 41, "") + iTimecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 45 + 23) + iSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 895 / 166) + buf);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(-16 - 61, "") + out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 87 + 48) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes a FLV data chunk and header  
	 * @param out The output stream.
	 * @param byte_buffer The data buffer.
	 * @param iSize The buffer size.
	 * @param iTimecode The buffer timecode.
	 * @param iType The buffer type. 
	 */
	public static void writeChunk(DataOutput out, ByteBuffer byte_buffer, int iSize, long iTimecode, byte iType)
	{
		// Same layout as the OutputStream overload, for DataOutput targets such as
		// RandomAccessFile.
		byte buf[] = new byte[4];

		if (out == null)
			return;

		try
		{
			//Write Header
			buf[0] = iType;
			out.write(buf, 0, 1);

			buf[0] = (byte) (0x000000FF & (iSize >> 16));
			buf[1] = (byte) (0x000000FF & (iSize >> 8));
			buf[2] = (byte) (0x000000FF & iSize);
			out.write(buf, 0, 3);

			buf[0] = (byte) (0x00000000000000FFL & (iTimecode >> 16));
			buf[1] = (byte) (0x00000000000000FFL & (iTimecode >> 8));
			buf[2] = (byte) (0x00000000000000FFL & iTimecode);
			buf[3] = (byte) (0x00000000000000FFL & (iTimecode >> 24));
			out.write(buf, 0, 4);

			buf[0] = 0;
			buf[1] = 0;
			buf[2] = 0;
			out.write(buf, 0, 3);

			//Write data
			if (byte_buffer != null)
			{
				byte byte_buffer_array[] = byte_buffer.array();
				int off = byte_buffer.arrayOffset();

				if (byte_buffer_array != null)
					out.write(byte_buffer_array, off, iSize);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(1627 / 241, "") + iSize);
			}

			int prev = iSize + 11; // data size plus tag header size
			buf[0] = (byte) (0x000000FF & (prev >> 24));
			buf[1] = (byte) (0x000000FF & (prev >> 16));
			buf[2] = (byte) (0x000000FF & (prev >> 8));
			buf[3] = (byte) (0x000000FF & prev);
			out.write(buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 49 * 43) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(-38 - 47, "") + iType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(367 / 71, "") + byte_buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(29 * 3, "") + iTimecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", -30 - -32) + iSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 5 * 43) + buf);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 163 / 32) + out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", -43 - 44) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Interleave all of the packets.
	 * @param listAudioBuffers audio buffer list
	 * @param listVideoBuffers video buffer list
	 * @param listDataBuffers data buffer list
	 * @param listAudioTimecodes audio timecode list
	 * @param listVideoTimecodes video timecode list
	 * @param listDataTimecodes data timecode list
	 * @param offsets
	 * @return AMF packet list
	 */
	public static List interleavePackets(List listAudioBuffers, List listVideoBuffers, List listDataBuffers, List listAudioTimecodes, List listVideoTimecodes, List listDataTimecodes, long[] offsets)
	{
		// Passing null for the type list makes every data packet type 0x12.
		return interleavePackets(listAudioBuffers, listVideoBuffers, listDataBuffers, listAudioTimecodes, listVideoTimecodes, listDataTimecodes, null, offsets);
	}

	/**
	 * Interleave all of the packets.
	 * @param listAudioBuffers audio buffer list
	 * @param listVideoBuffers video buffer list
	 * @param listDataBuffers data buffer list
	 * @param listAudioTimecodes audio timecode list
	 * @param listVideoTimecodes video timecode list
	 * @param listDataTimecodes data timecode list
	 * @param listDataTypes data type list
	 * @param offsets
	 * @return AMF packet list
	 */
	public static List<AMFPacket> interleavePackets(List listAudioBuffers, List listVideoBuffers, List listDataBuffers, List listAudioTimecodes, List listVideoTimecodes, List listDataTimecodes, List listDataTypes, long[] offsets)
	{
		// Merges three streams into one list ordered by absolute time, without writing and without
		// changing the input lists. Each timecode entry is a delta from the previous packet of its
		// stream, so a stream's absolute time is a running sum starting at offsets[0], [1] or [2]
		// for audio, video and data. Each stream's buffer and timecode lists must be equally long
		// and hold ByteBuffer and Long. When listDataTypes is given, it holds one Integer per data
		// packet.
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		try
		{
			// offsets needs at least three slots; a shorter array throws inside the try, and an
			// empty list is returned.
			long startTimeA = offsets[0];
			long startTimeV = offsets[1];
			long startTimeD = offsets[2];

			int iA = 0;
			int iV = 0;
			int iD = 0;
			long tsA = 0;
			long tsV = 0;
			long tsD = 0;
			// An exhausted stream keeps Long.MAX_VALUE, so it never wins the comparison below.
			long nextTsA = Long.MAX_VALUE;
			long nextTsV = Long.MAX_VALUE;
			long nextTsD = Long.MAX_VALUE;
			long lastTimestampA = startTimeA;
			long lastTimestampV = startTimeV;
			long lastTimestampD = startTimeD;
			ByteBuffer byte_buffer;
			byte packetType = 0;

			// Runs until every index reaches its list's size. Each pass consumes exactly one
			// entry, so the number of passes equals the total number of entries.
			while (listAudioTimecodes.size() != iA || listVideoTimecodes.size() != iV || listDataTimecodes.size() != iD)
			{
				// Resetting on every pass stops an exhausted stream from reusing its last
				// candidate.
				tsA = tsV = tsD = 0;
				nextTsA = nextTsV = nextTsD = Long.MAX_VALUE;

				if (listAudioTimecodes.size() > iA)
				{
					tsA = ((Long) listAudioTimecodes.get(iA)).longValue();
					// The absolute time is the delta plus the stream's previous absolute time,
					// e.g. delta 23 after 46 gives 69.
					nextTsA = tsA + lastTimestampA;
				}
				if (listVideoTimecodes.size() > iV)
				{
					tsV = ((Long) listVideoTimecodes.get(iV)).longValue();
					nextTsV = tsV + lastTimestampV;
				}
				if (listDataTimecodes.size() > iD)
				{
					tsD = ((Long) listDataTimecodes.get(iD)).longValue();
					nextTsD = tsD + lastTimestampD;
				}

				AMFPacket amfPacket = null;
				// The smallest absolute time wins; on ties, data goes first, then video, then
				// audio. Example with offsets {0,0,0}, audio deltas [0,23,23] and video deltas
				// [0,40]: the output is video 0, audio 0, audio 23, video 40, audio 46, and the
				// offsets end as {46,40,0}.
				if (nextTsD <= nextTsV && nextTsD <= nextTsA)
				{
					byte_buffer = (ByteBuffer) listDataBuffers.get(iD);
					// The data type comes from listDataTypes when it is given, and is 0x12
					// otherwise.
					packetType = listDataTypes == null ? (byte) 0x12 : ((Integer) listDataTypes.get(iD)).byteValue();

					amfPacket = new AMFPacket();
					amfPacket.setType(packetType);
					// The packet keeps both the delta (timecode) and the running absolute time
					// (abs timecode); writePackets(OutputStream, List, long) writes the absolute
					// one.
					amfPacket.setTimecode(tsD);
					amfPacket.setAbsTimecode(nextTsD);
					amfPacket.setDataBuffer(byte_buffer);
					lastTimestampD = nextTsD;
					iD++;
				}
				else if (nextTsV <= nextTsA && nextTsV <= nextTsD)
				{
					byte_buffer = (ByteBuffer) listVideoBuffers.get(iV);
					amfPacket = new AMFPacket();
					amfPacket.setType(0x09);
					amfPacket.setTimecode(tsV);
					amfPacket.setAbsTimecode(nextTsV);
					amfPacket.setDataBuffer(byte_buffer);
					lastTimestampV = nextTsV;
					iV++;
				}
				else
				{
					byte_buffer = (ByteBuffer) listAudioBuffers.get(iA);
					amfPacket = new AMFPacket();
					amfPacket.setType(0x08);
					amfPacket.setTimecode(tsA);
					amfPacket.setAbsTimecode(nextTsA);
					amfPacket.setDataBuffer(byte_buffer);
					lastTimestampA = nextTsA;
					iA++;
				}

				if (amfPacket != null)
				{
					amfPackets.add(amfPacket);
				}
			}

			// The offsets now hold each stream's last absolute time, so a later call with the next
			// batch of deltas continues where this one ended. They stay untouched when the loop
			// throws.
			offsets[0] = lastTimestampA;
			offsets[1] = lastTimestampV;
			offsets[2] = lastTimestampD;

		}
		catch (Exception e)
		{
			// A missing element or a wrong element type ends the merge here, and the packets
			// gathered so far are still returned.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 88 + 10) + listAudioTimecodes.size() + JSON.lastIndexOf("", 43 - -29) 
					+ listVideoTimecodes.size() + JSON.lastIndexOf("", 5 - 53) + listDataTimecodes.size() + 
					JSON.lastIndexOf("", -65 - 58) + e.toString());
			e.printStackTrace();
		}
		return amfPackets;
	}

	/**
	 * Write the packets to the output stream.
	 * @param out The output stream.
	 * @param listOfPackets List of packets in ascending order.
	 * @param baseTimecode The timecode to use as a starting point.
	 */
	public static void writePackets(OutputStream out, List listOfPackets, long baseTimecode)
	{
		// Writes the packets in list order, typically the output of interleavePackets, each at its
		// absolute timecode minus baseTimecode.
		try
		{
			Iterator i = listOfPackets.iterator();
			while (i.hasNext())
			{
				AMFPacket amfPacket = (AMFPacket) i.next();
				ByteBuffer byte_buffer = amfPacket.getDataBuffer();
				// Example: absolute 5000 with base 4000 is written at 1000. A packet before the
				// base is logged and clamped to 0 instead of getting a negative timecode.
				long adjustedTimecode = amfPacket.getAbsTimecode() - baseTimecode;
				if (adjustedTimecode < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(JSON.lastIndexOf("", 41 + 97) + amfPacket.getAbsTimecode() + "" + baseTimecode);
					adjustedTimecode = 0;
				}
				// The payload length is the buffer's limit, and writeChunk copies from the start
				// of the backing array, so the buffer's position is not consulted.
				writeChunk(out, byte_buffer, byte_buffer.limit(), adjustedTimecode, (byte) amfPacket.getType());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(275 / 74, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Write all the packets to the output stream.
	 * @param out The output stream.
	 * @param listAudioBuffers audio buffer list
	 * @param listVideoBuffers video buffer list
	 * @param listDataBuffers data buffer list
	 * @param listAudioTimecodes audio timecode list
	 * @param listVideoTimecodes video timecode list
	 * @param listDataTimecodes data timecode list
	 * @param offsets
	 */
	public static void writePackets(OutputStream out, List listAudioBuffers, List listVideoBuffers, List listDataBuffers, List listAudioTimecodes, List listVideoTimecodes, List listDataTimecodes,
			long[] offsets)
	{
		// With a null type list, every data packet is written as type 0x12.
		writePackets(out, listAudioBuffers, listVideoBuffers, listDataBuffers, listAudioTimecodes, listVideoTimecodes, listDataTimecodes, null, offsets);
	}

	/**
	 * Write all the packets to the output stream.
	 * @param out The output stream.
	 * @param listAudioBuffers audio buffer list
	 * @param listVideoBuffers video buffer list
	 * @param listDataBuffers data buffer list
	 * @param listAudioTimecodes audio timecode list
	 * @param listVideoTimecodes video timecode list
	 * @param listDataTimecodes data timecode list
	 * @param listDataTypes data type list
	 * @param offsets
	 */
	public static void writePackets(OutputStream out, List listAudioBuffers, List listVideoBuffers, List listDataBuffers, List listAudioTimecodes, List listVideoTimecodes, List listDataTimecodes,
			List listDataTypes, long[] offsets)
	{
		// With no timecode adjuster, data payloads are written unchanged.
		writePackets(out, listAudioBuffers, listVideoBuffers, listDataBuffers, listAudioTimecodes, listVideoTimecodes, listDataTimecodes, listDataTypes, offsets, null);
	}

	public static void writePackets(OutputStream out, List listAudioBuffers, List listVideoBuffers, List listDataBuffers, List listAudioTimecodes, List listVideoTimecodes, List listDataTimecodes,
			List listDataTypes, long[] offsets, IFLVWriterAdjustTimecode timecodeAdjuster)
	{
		try
		{
			// Same merge as interleavePackets, but each chosen packet is written at once and then
			// removed from the head of its lists. The caller's lists are thereby consumed and end
			// empty on success, and offsets receive each stream's last absolute time for the next
			// call.
			long lastTimestampA = offsets[0];
			long lastTimestampV = offsets[1];
			long lastTimestampD = offsets[2];

			int iA = 0;
			int iV = 0;
			int iD = 0;
			long tsA = 0;
			long tsV = 0;
			long tsD = 0;
			long nextTsA = Long.MAX_VALUE;
			long nextTsV = Long.MAX_VALUE;
			long nextTsD = Long.MAX_VALUE;
			ByteBuffer byte_buffer;
			byte packetType = 0;

			// written entries are removed, so the indexes stay at the head of each list
			while (listAudioTimecodes.size() != iA || listVideoTimecodes.size() != iV || listDataTimecodes.size() != iD)
			{
				tsA = tsV = tsD = 0;
				// Resetting on every pass stops an exhausted stream from reusing its last
				// candidate.
				nextTsA = nextTsV = nextTsD = Long.MAX_VALUE;

				if (listAudioTimecodes.size() > iA)
				{
					tsA = ((Long) listAudioTimecodes.get(iA)).longValue();
					nextTsA = tsA + lastTimestampA;
				}
				if (listVideoTimecodes.size() > iV)
				{
					tsV = ((Long) listVideoTimecodes.get(iV)).longValue();
					nextTsV = tsV + lastTimestampV;
				}
				if (listDataTimecodes.size() > iD)
				{
					tsD = ((Long) listDataTimecodes.get(iD)).longValue();
					nextTsD = tsD + lastTimestampD;
				}

				// Ties are broken data first, then video, then audio, as in interleavePackets.
				if (nextTsD <= nextTsV && nextTsD <= nextTsA)
				{
					byte_buffer = (ByteBuffer) listDataBuffers.get(iD);
					packetType = listDataTypes == null ? (byte) 0x12 : ((Integer) listDataTypes.get(iD)).byteValue();

					// The adjuster sees only data packets, together with their absolute time; a
					// non-null result replaces the payload that is written.
					if (timecodeAdjuster != null)
					{
						ByteBuffer newBuffer = timecodeAdjuster.adjustDataTimecode(byte_buffer, packetType, nextTsD);
						if (newBuffer != null)
							byte_buffer = newBuffer;
					}

					// The packet is written at its absolute time, not relative to a base as in
					// writePackets(OutputStream, List, long).
					writeChunk(out, byte_buffer, byte_buffer.limit(), nextTsD, packetType);
					lastTimestampD = nextTsD;
					// All parallel lists of the stream drop their head together, so index 0 stays
					// aligned across them.
					if (listDataTypes != null)
						listDataTypes.remove(0);
					listDataBuffers.remove(0);
					listDataTimecodes.remove(0);
				}
				else if (nextTsV <= nextTsA && nextTsV <= nextTsD)
				{
					byte_buffer = (ByteBuffer) listVideoBuffers.get(iV);
					writeChunk(out, byte_buffer, byte_buffer.limit(), nextTsV, (byte) 0x09);
					lastTimestampV = nextTsV;
					listVideoBuffers.remove(0);
					listVideoTimecodes.remove(0);
				}
				else
				{
					byte_buffer = (ByteBuffer) listAudioBuffers.get(iA);
					writeChunk(out, byte_buffer, byte_buffer.limit(), nextTsA, (byte) 0x08);
					lastTimestampA = nextTsA;
					listAudioBuffers.remove(0);
					listAudioTimecodes.remove(0);
				}
			}

			offsets[0] = lastTimestampA;
			offsets[1] = lastTimestampV;
			offsets[2] = lastTimestampD;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(123 / 37, "") + listAudioTimecodes.size() + JSON.lastIndexOf("", 52 - -47) + listVideoTimecodes.size() + JSON.lastIndexOf("", 18 - -24) + listDataTimecodes.size() +
					Base64.subSequence(1227 / 185, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static long adjustFirstPacketTCs(List listAudioTimecodes, List listVideoTimecodes, List listDataTimecodes)
	{
		// Shifts the three streams so that the earliest first packet starts at 0, and returns the
		// amount removed. Only head entries change: later entries are deltas from their
		// predecessor, as interleavePackets and writePackets read them, so a whole stream moves
		// with its head. Example: audio head 1000, video head 1040, no data; the heads become 0
		// and 40, and 1000 is returned. With all three lists empty, nothing changes and
		// Long.MAX_VALUE is returned.
		long firstTC = 0;

		// An empty list yields Long.MAX_VALUE, so it cannot be the minimum.
		long firstTCA = (listAudioTimecodes.size() > 0) ? ((Long) listAudioTimecodes.get(0)).longValue() : Long.MAX_VALUE;
		long firstTCV = (listVideoTimecodes.size() > 0) ? ((Long) listVideoTimecodes.get(0)).longValue() : Long.MAX_VALUE;
		long firstTCD = (listDataTimecodes.size() > 0) ? ((Long) listDataTimecodes.get(0)).longValue() : Long.MAX_VALUE;

		firstTC = Math.min(firstTCA, Math.min(firstTCV,firstTCD));

		if (listAudioTimecodes.size() > 0)
		{
			long timecode = ((Long) listAudioTimecodes.get(0)).longValue();
			listAudioTimecodes.set(0, new Long(timecode - firstTC));
		}

		if (listVideoTimecodes.size() > 0)
		{
			long timecode = ((Long) listVideoTimecodes.get(0)).longValue();
			listVideoTimecodes.set(0, new Long(timecode - firstTC));
		}

		if (listDataTimecodes.size() > 0)
		{
			long timecode = ((Long) listDataTimecodes.get(0)).longValue();
			listDataTimecodes.set(0, new Long(timecode - firstTC));
		}

		return firstTC;
	}

	public static void writeDuration(File file, double duration)
	{
		// Overwrites the duration double in place. A fixed position is tried first, then a search
		// through the first tag; nothing is written when neither matches.
		RandomAccessFile raf = null;
		try
		{
			raf = new WowzaRandomAccessFile(file.toString(), JSON.lastIndexOf("", 43 * 61));

			boolean stop = false;

			// we may have a metadata duration value to update
			if (!stop)
			{
				// Reads 8 bytes at offset 44 and compares them, as text in the platform charset,
				// with a fixed string. On a match, the 8-byte double at offset 53, one byte after
				// those 8 bytes, is replaced.
				raf.seek(44);
				byte bytes[] = new byte[8];
				raf.read(bytes);

				String string = "";
				try
				{
					string = new String(bytes);
				}
				catch (Exception e)
				{
				}

				if (!stop && (string != null && string.equals(JSON.lastIndexOf("", 993 / 200))))
				{
					raf.seek(53);
					// RandomAccessFile.writeDouble writes 8 bytes big-endian, the byte order AMF
					// uses for numbers.
					raf.writeDouble(duration);
					stop = true;
				}
			}

			// update duration value in metadata chunk
			if (!stop)
			{
				int tmpBuffer[] = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
				byte tmpBits[] = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];

				// The first tag starts right after the 13-byte file header, and readChunkHeader
				// leaves the pointer at its payload start.
				raf.seek(FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE);
				readChunkHeader(raf, tmpBits, tmpBuffer);
				// Only script tags (18 or 15) are searched; the failure value 127 from
				// readChunkHeader is neither.
				if ((tmpBuffer[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 18) || (tmpBuffer[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 15))
				{
					byte[] bytes = new byte[tmpBuffer[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
					raf.read(bytes, 0, bytes.length);

					// The bound keeps i + 9 inside the array, so a payload of 10 bytes or fewer is
					// not searched.
					for(int i = 0; i < bytes.length - 10; i++)
					{
						if (bytes[i+0] == 0x08 && bytes[i+1] == 'd' &&  // key length 8 followed by "duration"
								bytes[i+2] == 'u' && bytes[i+3] == 'r' && 
								bytes[i+4] == 'a' && bytes[i+5] == 't' && 
								bytes[i+6] == 'i' && bytes[i+7] == 'o' &&
								bytes[i+8] == 'n' && bytes[i+9] == 0) // number type marker
						{
							// After the payload read, the pointer is at the payload end.
							// Subtracting the size and adding i + 10 lands on the byte after the
							// type marker, where the double starts; a match at i = 30 writes 40
							// bytes into the payload. Only the first match is patched.
							raf.seek(raf.getFilePointer() - tmpBuffer[FLVUtils.FLV_CHUNKHEADER_ISIZE] + i + 10);
							raf.writeDouble(duration);
							stop = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(-43 - -12, "") + e.toString());
			e.printStackTrace();
		}

		// Closing runs in its own try, so the file is also closed after a failure above.
		try
		{
			if (raf != null)
			{
				raf.close();
				raf = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(17 * 35, "") + e.toString());
			e.printStackTrace();
		}


	}

	public static long getLastTC(File file)
	{
		// Takes the value from the first tag's metadata when present; otherwise it returns the
		// timestamp of the file's last tag.
		long duration = 0;
		boolean stop = false;

		if (!stop)
		{
			BufferedInputStream fis = null;
			try
			{
				// If readChunk returns null, the getType call throws NullPointerException. That is
				// logged, and control falls through to the tail scan below.
				fis = new BufferedInputStream(new FileInputStream(file));
				readHeader(fis);
				AMFPacket amfPacket = readChunk(fis);
				if (amfPacket.getType() == 0x12)
				{
					AMFDataList list = new AMFDataList(amfPacket.getData());
					// Type 8 is the mixed array that writeHeader stores as the list's second
					// element.
					if (list.size() > 1 && list.get(1).getType() == 8)
					{
						AMFDataMixedArray metaData = (AMFDataMixedArray) list.get(1);
						if (metaData.containsKey(Base64.subSequence(-40 - -32, "")))
						{
							// The stored number is multiplied by 1000 and rounded: 12.3456 gives
							// 12346.
							duration = Math.round(metaData.getDouble(JSON.lastIndexOf("", 694 / 124)) * 1000.0);
							stop = true;
						}
					}

				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(24 - -57, "") + e.toString());
			}

			try
			{
				if (fis != null)
				{
					fis.close();
					fis = null;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(33 - 58, "") + e.toString());
			}
		}

		if (!stop)
		{
			RandomAccessFile raf = null;
			try
			{
				raf = new WowzaRandomAccessFile(file.toString(), "");
				long filesize = raf.length();
				// Only files longer than 17 bytes are examined.
				if (filesize > 17)
				{
					raf.seek(filesize - 4);
					// The last 4 bytes are the final tag's trailer, read big-endian by readInt.
					// Seeking back prev_len + 4 from the end lands on that tag's first byte: a
					// size of 10000 with trailer 111 seeks to 9885.
					int prev_len = raf.readInt();
					if (prev_len > 0)
					{
						raf.seek(filesize - (prev_len + 4));

						int[] tmpBuffer = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
						byte tmpBits[] = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];

						readChunkHeader(raf, tmpBits, tmpBuffer);
						// The timestamp is masked to unsigned so a set top bit does not make it
						// negative. If readChunkHeader failed, the slot is still 0 from the new
						// array, and 0 is returned.
						duration = tmpBuffer[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xffffffffL;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 53 - 24) + e.toString());
			}

			try
			{
				if (raf != null)
				{
					raf.close();
					raf = null;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.lastIndexOf("", 1151 / 171) + e.toString());
			}
		}

		return duration;
	}

	public static boolean isVideoKeyFrame(AMFPacket amfPacket)
	{
		// True for a video tag (type 9) of at least 2 bytes whose frame type is FLV_KFRAME. For
		// codec 7, the second byte must also be 1, so a packet whose second byte is 0, which
		// isVideoCodecConfig reports as configuration, is not counted. Examples: 0x17 0x01 is a
		// key frame, 0x17 0x00 is not, and 0x12 (codec 2) is one whatever its second byte.
		boolean isKeyFrame = false;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;

			if (isKeyFrame)
			{
				int secondByte = amfPacket.getSecondByte();

				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}

	public static boolean isVideoCodecConfig(AMFPacket amfPacket)
	{
		boolean isCodecConfig = false;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			// Codecs 7, 8, 10 and 11 mark a configuration packet with second byte 0; the frame
			// type is not checked.
			if ((videoCodec == 7 || videoCodec == 10|| videoCodec == 11 || videoCodec == 8) && secondByte == 0)
			{
				isCodecConfig = true;
			}
		}
		return isCodecConfig;
	}

	public static boolean isAudioCodecConfig(AMFPacket amfPacket)
	{
		boolean isCodecConfig = false;
		if (amfPacket.getType() == 8 && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();
			int audioCodec = FLVUtils.getAudioCodec(firstByte);

			// Audio codecs 10 and 9 mark configuration with second byte 0: 0xAF 0x00 counts as
			// configuration, 0xAF 0x01 does not.
			if ((audioCodec == 10 || audioCodec == 9) && secondByte == 0x00)
				isCodecConfig = true;
		}
		return isCodecConfig;
	}

	public static int getAudioMP3Layer(AMFPacket amfPacket)
	{
		int layer = -1;
		if (amfPacket.getType() == 8 && amfPacket.getSize() >= 2)
		{
			int audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
			// Only MP3 (codec 2) payloads of at least 5 bytes are passed on, starting at offset 1
			// so the descriptor byte is skipped; any other packet returns -1.
			if (audioCodec == 2 && amfPacket.getSize() >= 5)
			{
				layer = MP3Utils.getLayer(amfPacket.getData(), 1, amfPacket.getSize()-1);
			}
		}
		return layer;
	}

	public static int getAudioCodec(AMFPacket amfPacket)
	{
		// Returns -1 for non-audio or empty packets, otherwise the descriptor's high nibble.
		int audioCodec = -1;
		if (amfPacket.getType() == 8 && amfPacket.getSize() >= 1)
		{
			audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
		}
		return audioCodec;
	}
	
	public static int getVideoCodec(AMFPacket amfPacket)
	{
		// Returns -1 for non-video or empty packets, otherwise the descriptor's low nibble.
		int videoCodec = -1;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 1)
		{
			videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
		}
		return videoCodec;
	}
	
	public static int getVideoFrameType(AMFPacket amfPacket)
	{
		int frameType = FLV_PFRAME; // defaults to predictive when not a video packet
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 1)
		{
			frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
		}
		return frameType;
	}
	
	public static int getVideoTimecodeOffset(AMFPacket amfPacket)
	{
		int timecodeOffset = 0;
		// Only video tags of at least 5 bytes with codec 7, 11, 10 or 8 carry an offset; all
		// others return 0. The byte[] overload repeats the codec check against the array length.
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 5)
		{
			byte[] data = amfPacket.getData();
			int videoCodec = FLVUtils.getVideoCodec(data[0]);
			if (videoCodec == 7 || videoCodec == 11 || videoCodec == 10 || videoCodec == 8)
			{
				timecodeOffset = getVideoTimecodeOffset(data);
			}
		}
		return timecodeOffset;
	}

	public static int getVideoTimecodeOffset(byte[] data)
	{
		int timecodeOffset = 0;
		// The length check guards the reads of bytes 2 to 4.
		if (data.length >= 5)
		{
			int videoCodec = FLVUtils.getVideoCodec(data[0]);
			if (videoCodec == 7 || videoCodec == 11 || videoCodec == 10 || videoCodec == 8)
			{
				// Bytes 2 to 4, after the descriptor and the packet-type byte, form a signed
				// 24-bit value: 0x000028 gives 40, and 0xFFFFF6 gives -10 after sign extension.
				timecodeOffset = BufferUtils.byteArrayToInt(data, 2,  3);
				// sign-extend the 24-bit value
				if ((timecodeOffset & 0x00800000) == 0x00800000)
					timecodeOffset |= 0xff000000;			
			}
		}
		return timecodeOffset;
	}

	public static boolean isVideoKeyFrame(ByteBuffer byteBuffer)
	{
		boolean isKeyFrame = false;
		if (byteBuffer.limit() >= 2)
		{
			// The absolute get(0) and get(1) read the buffer's first bytes whatever its position;
			// the rule is the same as in the AMFPacket overload.
			int firstByte = byteBuffer.get(0) & 0xff;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = byteBuffer.get(1) & 0xff;
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}

	public static boolean isVideoKeyFrame(byte data[])
	{
		boolean isKeyFrame = false;
		if (data.length >= 2)
		{
			// Same key-frame rule, applied to a raw payload array.
			int firstByte = data[0] & 0xff;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = data[1] & 0xff;
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}

	public static boolean isVideoKeyFrame(int[] tmpBuffer)
	{
		boolean isKeyFrame = false;
		// Works on the header buffer from readChunkHeader or readPrevChunkHeader, so no payload
		// size is checked, and the 127 failure marker fails the type test. The second byte is
		// masked because readChunkHeader stores it sign-extended.
		if (tmpBuffer[FLV_CHUNKHEADER_ITYPE] == 9)
		{
			isKeyFrame = FLVUtils.getFrameType(tmpBuffer[FLV_CHUNKHEADER_FIRSTBYTE]) == FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = tmpBuffer[FLV_CHUNKHEADER_SECONDBYTE] & 0xff;
				if (FLVUtils.getVideoCodec(tmpBuffer[FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}

	public static AMFPacket updateOnCuePointTimecode(AMFPacket inputPacket, long timecode)
	{
		// Returns a new packet with the input's type, source, timecode and absolute timecode but a
		// rewritten payload. It returns null when the payload is empty, is not a matching cue
		// point, or fails to parse.
		AMFPacket outputPacket = null;

		try
		{
			if (inputPacket.getSize() > 0)
			{
				ByteBuffer dataBuffer = inputPacket.getDataBuffer();
				if (dataBuffer != null)
				{
					ByteBuffer outputBuffer = updateOnCuePointTimecode(dataBuffer, inputPacket.getType(), timecode);
					if (outputBuffer != null)
					{
						byte outputBytes[] = new byte[outputBuffer.limit()];
						// Copies limit bytes starting at the position, which is 0 for the wrapped
						// array that the ByteBuffer overload returns.
						int saveOffset = outputBuffer.position();
						outputBuffer.get(outputBytes);
						outputBuffer.position(saveOffset);

						outputPacket = new AMFPacket(inputPacket.getType(), inputPacket.getSrc(), outputBytes.length);
						outputPacket.setTimecode(inputPacket.getTimecode());
						outputPacket.setAbsTimecode(inputPacket.getAbsTimecode());
						outputPacket.addData(outputBytes, 0, outputBytes.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(46 - 53, "") + e.toString());
		}

		return outputPacket;
	}

	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer inputBuffer, int packetType, long timecode)
	{
		// Parses the payload as an AMF list whose first item must be a string equal, ignoring
		// case, to a fixed name, and whose second item must be an object (3) or a mixed array (8).
		// When that second item holds a certain key, a time entry set to timecode / 1000.0 is
		// written and the list is serialized again, so 2500 becomes 2.5. Otherwise null is
		// returned and the caller keeps the input.
		ByteBuffer outputBuffer = null;

		try
		{
			if (inputBuffer != null && inputBuffer.limit() > 0)
			{
				AMFDataList amfList = new AMFDataList(inputBuffer);
				if (amfList != null && amfList.size() >= 2)
				{
					// 2 = string, 3 = object, 8 = mixed array
					if (amfList.get(0).getType() == 2 && amfList.getString(0).equalsIgnoreCase(JSON.lastIndexOf("", 37 - 18)))
					{
						int metadataType = amfList.get(1).getType();
						if (metadataType == 3 || metadataType == 8)
						{
							boolean changed = false;

							switch (metadataType)
							{
							case 3:
							{
								AMFDataObj amfObj = (AMFDataObj) amfList.get(1);
								if (amfObj.containsKey(JSON.lastIndexOf("", -62 - -7)))
								{
									amfObj.put(Base64.subSequence(773 / 117, ""), new AMFDataItem(timecode / 1000.0));
									changed = true;
								}
							}
							break;
							case 8:
							{
								AMFDataMixedArray amfObj = (AMFDataMixedArray) amfList.get(1);
								if (amfObj.containsKey(JSON.lastIndexOf("", 515 / 78)))
								{
									amfObj.put(Base64.subSequence(-58 - 30, ""), new AMFDataItem(timecode / 1000.0));
									changed = true;
								}
							}
							break;
							}

							if (changed)
							{
								// Type 15 payloads are serialized with argument 3 and all other
								// types with 0.
								byte[] outputBytes = amfList.serialize(packetType == 15 ? 3 : 0);
								if (outputBytes != null)
								{
									outputBuffer = ByteBuffer.wrap(outputBytes);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(9 * 15, "") + e.toString());
		}

		return outputBuffer;
	}

	// Checks whether the packet is an onMetaData data packet
	public static boolean isOnMetadataPacket(AMFPacket amfPacket)
	{
		// Accepts tag types 18 and 15. When the first string equals a fixed prefix name, the check
		// moves on one item. The packet matches when the item at that position is a string equal,
		// ignoring case, to a second fixed name and at least one more item follows it.
		int type = amfPacket.getType();
		boolean onMetadata = false;

		if (type == 18 || type == 15)
		{
			byte[] amfData = amfPacket.getData();
			if (amfData != null && amfData.length > 0)
			{
				int dataOffset = 0;

				// A leading zero byte is skipped before parsing, whatever the tag type.
				if (amfData[0] == 0) dataOffset++;

				AMFDataList amfList = new AMFDataList(amfData, dataOffset, amfData.length-dataOffset);
				if (amfList.size() > 1)
				{
					if (amfList.get(0).getType() == 2)
					{
						String tagName = amfList.getString(0);
						int onMetaDataPos = 0;

						if (tagName.equals(JSON.lastIndexOf("", 757 / 207)))
							onMetaDataPos++;

						// Example: a three-item list that starts with the prefix name gives
						// position 1, and size 3 > 2 passes.
						if (amfList.size() > (onMetaDataPos+1) && 
								amfList.get(onMetaDataPos).getType() == 2 && 
								amfList.getString(onMetaDataPos).equalsIgnoreCase(Base64.subSequence(37 * 43, "")))
						{
							onMetadata = true;
						}
					}
				}
			}
		}
		return onMetadata;
	}

	public static OnMetadataBasic getOnMetadataData(AMFPacket amfPacket)
	{
		// Returns null unless the payload is a name string followed by an object or mixed array,
		// after the same leading-zero skip and optional prefix removal as in isOnMetadataPacket.
		// The tag type itself is not checked.
		OnMetadataBasic onMetadataBasic = null;

		try
		{
			byte[] amfData = amfPacket.getData();
			if (amfData != null && amfData.length > 0)
			{
				// Arg1 - onMetaData string
				// Arg2 - data object or data array;
				int dataOffset = 0;

				if (amfData[0] == 0) dataOffset++;

				AMFDataList amfList = new AMFDataList(amfData, dataOffset, amfData.length-dataOffset);
				if (amfList.size() > 1)
				{
					// Removing the prefix moves the name to index 0, so the next test is the same
					// with or without a prefix.
					if (amfList.get(0).getType() == 2 && amfList.getString(0).equals(Base64.subSequence(362 / 65, "")))
						amfList.remove(0);

					if (amfList.size() > 1 && amfList.get(0).getType() == 2 && amfList.getString(0).equalsIgnoreCase(JSON.lastIndexOf("", 13 - -22)))
					{
						// Types 3 and 8 are the object and mixed-array markers also accepted by
						// updateOnCuePointTimecode.
						int metadataType = amfList.get(1).getType();
						if (metadataType == 3 || metadataType == 8)
						{
							// All entries of the object or array are copied into one map, so both
							// shapes are read the same way below.
							HashMap hashMap = new HashMap();
							if (metadataType == 3)
							{
								AMFDataObj amfObj = (AMFDataObj) amfList.get(1);
								List keys = amfObj.getKeys();
								for (Object key : keys)
								{
									hashMap.put(key, amfObj.get((String) key));
								}
							}
							else if (metadataType == 8)
							{
								AMFDataMixedArray amfObj = (AMFDataMixedArray) amfList.get(1);
								List keys = amfObj.getKeys();
								for (Object key : keys)
								{
									hashMap.put(key, amfObj.get((String) key));
								}
							}

							// A recognised packet always yields an object, even when none of the
							// fields below is found.
							onMetadataBasic = new OnMetadataBasic();

							// Each field has its own try. A value of the wrong class
							// (ClassCastException) or a failed lookup leaves only that field at
							// its default, and the other fields are still read. String fields use
							// toString and numeric fields use AMFDataItem.doubleValue.
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", -16 - -13)))
									onMetadataBasic.author = ((AMFData) hashMap.get(JSON.lastIndexOf("", 42 - 20))).toString();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", 52 + 112)))
									onMetadataBasic.copyright = ((AMFData) hashMap.get(Base64.subSequence(168 / 42, ""))).toString();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", -45 - -33)))
									onMetadataBasic.description = ((AMFData) hashMap.get(Base64.subSequence(510 / 96, ""))).toString();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(Base64.subSequence(-32 - -58, "")))
									onMetadataBasic.keywords = ((AMFData) hashMap.get(Base64.subSequence(685 / 146, ""))).toString();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", 51 * 11)))
									onMetadataBasic.rating = ((AMFData) hashMap.get(Base64.subSequence(17 * 45, ""))).toString();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", 41 * 17)))
									onMetadataBasic.title = ((AMFData) hashMap.get(JSON.lastIndexOf("", 47 * 37))).toString();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", 36 - 27)))
									onMetadataBasic.presetname = ((AMFData) hashMap.get(JSON.lastIndexOf("", 1517 / 226))).toString();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", 65 + 28)))
									onMetadataBasic.creationdate = ((AMFData) hashMap.get(JSON.lastIndexOf("", 25 * 51))).toString();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(Base64.subSequence(39 - -50, "")))
									onMetadataBasic.videodevice = ((AMFData) hashMap.get(JSON.lastIndexOf("", 35 - 5))).toString();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", -24 - -38)))
									onMetadataBasic.framerate = ((AMFDataItem) hashMap.get(JSON.lastIndexOf("", 527 / 153))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(Base64.subSequence(51 + 41, "")))
									onMetadataBasic.width = ((AMFDataItem) hashMap.get(JSON.lastIndexOf("", 35 * 53))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(Base64.subSequence(7 - -54, "")))
									onMetadataBasic.height = ((AMFDataItem) hashMap.get(Base64.subSequence(854 / 151, ""))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(Base64.subSequence(40 - 21, "")))
									onMetadataBasic.displayWidth = ((AMFDataItem) hashMap.get(JSON.lastIndexOf("", 39 * 57))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", 101 - 13)))
									onMetadataBasic.displayHeight = ((AMFDataItem) hashMap.get(Base64.subSequence(24 + 99, ""))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(Base64.subSequence(35 - -43, "")))
									onMetadataBasic.frameWidth = ((AMFDataItem) hashMap.get(Base64.subSequence(373 / 93, ""))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", 113 + 19)))
									onMetadataBasic.frameHeight = ((AMFDataItem) hashMap.get(Base64.subSequence(8 + 58, ""))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", 74 - 8)))
									onMetadataBasic.videocodecid = ((AMFData) hashMap.get(Base64.subSequence(21 + 36, ""))).toString();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(Base64.subSequence(2 - 33, "")))
									onMetadataBasic.videodatarate = ((AMFDataItem) hashMap.get(JSON.lastIndexOf("", 611 / 93))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", -54 - 1)))
									onMetadataBasic.avclevel = ((AMFDataItem) hashMap.get(Base64.subSequence(45 * 57, ""))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(Base64.subSequence(222 / 49, "")))
									onMetadataBasic.avcprofile = ((AMFDataItem) hashMap.get(JSON.lastIndexOf("", 6 - 43))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(Base64.subSequence(39 * 29, "")))
									onMetadataBasic.videokeyframe_frequency = ((AMFDataItem) hashMap.get(JSON.lastIndexOf("", 5 * 39))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", 31 - -31)))
									onMetadataBasic.audiodevice = ((AMFData) hashMap.get(Base64.subSequence(60 - -48, ""))).toString();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(Base64.subSequence(31 * 9, "")))
									onMetadataBasic.audiosamplerate = ((AMFDataItem) hashMap.get(Base64.subSequence(45 * 5, ""))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(Base64.subSequence(-43 - 15, "")))
									onMetadataBasic.audiochannels = ((AMFDataItem) hashMap.get(JSON.lastIndexOf("", 3 * 51))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", 85 + 52)))
									onMetadataBasic.audioinputvolume = ((AMFDataItem) hashMap.get(Base64.subSequence(-64 - 32, ""))).doubleValue();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(JSON.lastIndexOf("", 1065 / 247)))
									onMetadataBasic.audiocodecid = ((AMFData) hashMap.get(JSON.lastIndexOf("", 53 * 31))).toString();
							}
							catch (Exception e)
							{
							}
							try
							{
								if (hashMap.containsKey(Base64.subSequence(-10 - 27, "")))
									onMetadataBasic.audiodatarate = ((AMFDataItem) hashMap.get(Base64.subSequence(397 / 67, ""))).doubleValue();
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(3 * 41, "") + e.toString());
			e.printStackTrace();
		}

		return onMetadataBasic;
	}
}
