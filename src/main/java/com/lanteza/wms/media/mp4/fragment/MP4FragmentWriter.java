/*
 * Builds fragmented MP4 boxes (atoms) straight into a caller-supplied byte array, and computes
 * ahead of time how many bytes each box or group of boxes will take so the caller can size the
 * buffer and fill in offsets. Every write method takes the current offset and returns the offset
 * just past what it wrote, so calls are chained in the order the boxes must appear. A box is
 * opened by startAtom, which only skips the 8 header bytes, and closed by stopAtom, which goes
 * back and writes the size and four-character name once the payload length is known. Containers
 * that span several calls keep their payload start on a stack in MP4FragmentWriterContext, so
 * start and stop calls must nest in reverse order. Each get...Size method must stay equal, byte
 * for byte, to what the matching writer emits, because its total decides buffer sizes and offsets.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Only static members and no fields of its own; per-call state lives in the buffer, the offset and
 * the context's start-location stack.
 */
public class MP4FragmentWriter
{
	/**
	 * Identifier copied verbatim right after the header of the PlayReady uuid box by
	 * writeAtomPlayReadyTrackUUID; decoded from hex once, when the class loads.
	 */
	public static final byte PLAYREADY_GUID_BYTES[] = BufferUtils.decodeHexString(Base64.subSequence(35 * 11, ""));
	public static final String DURATION_GUID = "";
	/**
	 * Identifier for the duration uuid box. The two offsets below are measured from the end of
	 * that box's 8-byte header, as writeAtomUUIDDuration lays it out: 16 GUID bytes plus 4
	 * version/flags bytes put the start time at 20 and the 8-byte duration at 28.
	 */
	public static final byte DURATION_GUID_BYTES[] = BufferUtils.decodeHexString(Base64.subSequence(51 - 1, ""));
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	public static final String READ_AHEAD_GUID = "";
	/**
	 * Identifier copied after the header of the read-ahead uuid box by writeAtomUUIDReadAhead.
	 */
	public static final byte READ_AHEAD_GUID_BYTES[] = BufferUtils.decodeHexString(Base64.subSequence(89 - 28, ""));
	/**
	 * The 4-byte size and 4-byte name that open every box; startAtom reserves exactly this many
	 * bytes.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * One version byte plus three flag bytes, the prefix of every full box.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Length of a system ID or key ID, as counted by getPSSHSize.
	 */
	public static final int GUIDESIZE = 16;
	/**
	 * tfhd flag bits. Each set bit adds one optional field, in this order, in both getTfhdSize and
	 * writeAtomTFHD: 8 bytes for the base data offset and 4 bytes for each of the others.
	 */
	public static final int MP4_TFHD_BASE_DATA_OFFSET = 0x01;
	public static final int MP4_TFHD_SAMPLE_DESC_IDX = 0x02;
	public static final int MP4_TFHD_SAMPLE_DURATION = 0x08;
	public static final int MP4_TFHD_DFLT_SAMPLE_SIZE = 0x10;
	public static final int MP4_TFHD_DFLT_SAMPLE_FLAGS = 0x20;
	/**
	 * trun flag bits. The data-offset and first-sample-flags bits each add one 4-byte field. Each
	 * of the four per-sample bits adds 4 bytes per sample, so a 10-sample run with all four set
	 * carries 160 bytes of sample fields.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x01;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x04;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;
	
	/**
	 * Adds up getSize() of every packet in the medium; an empty packet list gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		for (IMP4MediaPacket packet : media.packets)
			size += packet.getSize();
		
		return size;
	}

	/**
	 * Same as getFragmentSize(media, true), so the mdat payload is included.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}
	
	/**
	 * Sizes the non-DASH fragment: moof, mfhd, traf, tfhd, a trun with 12 bytes per sample, an
	 * sdtp with 1 byte per sample, the optional uuid boxes, the optional PlayReady box and the
	 * mdat. With readSizes false only the 8-byte mdat header is counted. Example: 10 packets,
	 * tfhdFlags 0, no uuid, no PlayReady, readSizes false gives 8 + 16 + 8 + 16 + 136 + 22 + 8 =
	 * 214.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean readSizes)
	{
		int size = 0;
		int packetCount = media.packets.size();
		int mediaSize = 0;
		if (readSizes)
			for (IMP4MediaPacket packet : media.packets)
				mediaSize += packet.getSize();

		size += ATOMHEADERSIZE;

		// mfhd: header, version/flags and the 4-byte sequence number that writeAtomMFHD writes;
		// the line after it is the traf container header, whose children are counted separately.
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		size += ATOMHEADERSIZE;

		size += getTfhdSize(media);

		// trun
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 12 * packetCount;
		
		// sdtp
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + packetCount;

		// duration and read ahead uuids
		if (media.writeUUID)
		{
			// 44 is what writeAtomUUIDDuration emits: 8-byte header, the GUID, 4 bytes of
			// version/flags and two 8-byte times, which leaves 16 bytes for the GUID.
			size += 44;	// last fragment time uuid
			// 29 = 8 header + 16 GUID + 4 version/flags + 1 count byte, then two longs (16 bytes)
			// per entry; the shift by 4 multiplies by 16, so 3 entries give 29 + 48 = 77.
			size += 29 + (media.readAheadDurations.length << 4);  // read ahead uuid
		}

		size += getPlayReadySize(media.playReadySampleData);

		// audio and video
		size += ATOMHEADERSIZE + mediaSize;


		return size;
	}

	/**
	 * Sizes the DASH init file: ftyp, then moov holding mvhd, an optional pssh, iods, mvex with
	 * one trex per track, and one trak per track down to empty sample tables. Either argument may
	 * be null, but at least one must be present, because the movie-level boxes read from it.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int size = 0;
		boolean encrypted = false;
		// Movie-level boxes (ftyp, mvhd, pssh, iods) are sized from audio when it is present and
		// from video otherwise.
		MP4FragmentWriterMedia writerMovieMedia = audioMedia;

		if (writerMovieMedia == null)
			writerMovieMedia = videoMedia;

		// Collects the present tracks, audio first. The pssh box is counted once if either track
		// carries encryption info.
		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
		if (audioMedia != null)
		{
			mediaList.add(audioMedia);
			if (audioMedia.encInfo != null)
				encrypted = true;
		}
		if (videoMedia != null)
		{
			mediaList.add(videoMedia);
			if (videoMedia.encInfo != null)
				encrypted = true;
		}

		// ftyp
		size += getFTYPSize(writerMovieMedia);

		// moov
		size += ATOMHEADERSIZE;

		// mvhd
		size += getMVHDSize(writerMovieMedia);

		// pssh
		if (encrypted)
			size += getPSSHSize(writerMovieMedia);
		
		// iods has a fixed size whatever the tracks are.
		size += getIODSSize(writerMovieMedia);
		
		// mvex
		size += ATOMHEADERSIZE;
		// One trex per track inside mvex, each a fixed 32 bytes.
		for (MP4FragmentWriterMedia media : mediaList)
			size += getTREXSize(media);

		for (MP4FragmentWriterMedia media : mediaList)
		{
			// trak
			size += ATOMHEADERSIZE;
			
			// tkhd
			size += getTKHDSize(media);

			// mdia
			size += ATOMHEADERSIZE;

			// mdhd
			size += getMDHDSize(media);
			
			// hdlr
			size += getHDLRSize(media);
			
			// minf, vmhd/smhd
			size += ATOMHEADERSIZE;
			// Adds 8 bytes of vmhd fields for track type 9 and 4 bytes of smhd fields for type 8.
			size += getVMHDSMHDSize(media);

			// dinf, dref
			size += ATOMHEADERSIZE;
			size += getDREFSize(media);

			// stbl
			size += ATOMHEADERSIZE;

			// stsd
			size += getSTSDSize(media);
			
			// stts
			size += getSTTSEmpty(media);
			
			// stsc
			size += getSTSCEmpty(media);
			
			// stsz
			size += getSTSZEmpty(media);
			
			// stco
			size += getSTCOEmpty(media);
			
		}
		
		return size;
	}

	/**
	 * Bytes that come before the first moof of a DASH media segment: styp plus a fixed 52-byte
	 * sidx with one reference.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int size = 0;

		// styp
		size += getSTYPSize(videoMedia, audioMedia);

		//sidx
		size += getSIDXSize(videoMedia, audioMedia);

		return size;
	}

	/**
	 * Sizes one moof holding a traf for each present track, video first and then audio, plus the
	 * 8-byte mdat header; the mdat payload is not included. Tracks with encryption info also add
	 * saiz, saio and senc.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int size = 0;
		
		// moof
		size += ATOMHEADERSIZE;
		
		// mfhd
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
		// Visits video, then audio; a null medium is skipped, so a single-track fragment gets one
		// traf.
		for(int idx=0;idx<2;idx++) 
		{
			MP4FragmentWriterMedia media = null;
			
			switch(idx)
			{
				case 0:
					media = videoMedia;
					break;
				case 1:
					media = audioMedia;
					break;
			}
			
			if (media != null)
			{
				// traf
				size += (ATOMHEADERSIZE);
	
				// tfhd
				size += getTfhdSize(media);
	
				// tfdt
				size += getTFDTSize(media);
	
				// trun
				size += getTRUNSize(media);
	
				// duration and read ahead uuids
				if (media.writeUUID)
				{
					size += 44;
					size += 29 + (media.readAheadDurations.length << 4);
				}
	
				// playready uuid
				size += getPlayReadySize(media.playReadySampleData);
				
				if (media.encInfo != null)
				{
					size += getSAIZSize(media);
					size += getSAIOSize(media);
					size += getSENCSize(media);
				}
			}
		}
		
		// mdat
		size += ATOMHEADERSIZE;

		return size;
	}
	
	/**
	 * Single-track variant: moof, mfhd, one traf with tfhd, tfdt, trun, the optional uuid and
	 * PlayReady boxes, then the mdat header. Unlike getDashFragmentMOOFHeaderSize it counts no
	 * saiz, saio or senc.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int size = 0;

		// moof
		size += ATOMHEADERSIZE;
		
		// mfhd
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
		// traf
		size += ATOMHEADERSIZE;

		// tfhd
		size += getTfhdSize(media);

		// tfdt
		size += getTFDTSize(media);

		// trun
		size += getTRUNSize(media);

		// duration and read ahead uuids
		if (media.writeUUID)
		{
			size += 44;
			size += 29 + (media.readAheadDurations.length << 4);
		}

		// playready uuid
		size += getPlayReadySize(media.playReadySampleData);
		
		// mdat
		size += ATOMHEADERSIZE;

		return size;
	}
	
	/**
	 * A null sample-data object adds nothing. Otherwise: 8 header + 16 + 20 when a key id is
	 * present + 4 count bytes + psd.getSize(). Example: key id present and getSize() 100 gives 8 +
	 * 16 + 20 + 4 + 100 = 148.
	 */
	public static int getPlayReadySize(PlayReadySampleData psd)
	{
		int size = 0;
		if (psd != null)
		{
			int len = 0;
			if (psd.getKeyId() != null)
				len = 20;
				
			size += ATOMHEADERSIZE + 16 + len + 4 + psd.getSize();
		}
		
		return size;
	}
	

	// Reserves room for the atom header; the header is filled in by stopAtom
	public static int startAtom(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		// Nothing is written here; the 8 bytes keep whatever the buffer held until stopAtom fills
		// them, so a box that is never stopped has a meaningless header.
		return offset + ATOMHEADERSIZE;
	}

	/**
	 * Closes a box whose payload runs from nDataOffset up to offset. The header sits in the 8
	 * bytes just before nDataOffset, and its size includes the header. Example: nDataOffset 108
	 * and offset 120 give a 12-byte payload, a header at 100 and a size of 20.
	 */
	public static void stopAtom(byte[] buffer, int offset, MP4FragmentWriterContext context, String atomName, int nDataOffset)
	{
		int nAtomLen = offset - nDataOffset;
		int nOffsetHeaderOffset = (offset-nAtomLen) - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(nAtomLen+ATOMHEADERSIZE, buffer, nOffsetHeaderOffset, 4);
		// Copies exactly 4 bytes of the name's default-charset encoding, so a name shorter than 4
		// bytes makes arraycopy throw.
		System.arraycopy(atomName.getBytes(), 0, buffer, nOffsetHeaderOffset + 4, 4);
	}
	
	/**
	 * Variant with a size supplied by the caller: the header goes 8 bytes before offset, which
	 * must therefore be the payload start, and nDataOffset is not used. This lets a header be
	 * written before the payload is copied in. Example: offset 200 and nAtomLen 5000 put the
	 * header at 192 with a size of 5008.
	 */
	public static void stopAtom(byte[] buffer, int offset, MP4FragmentWriterContext context, String atomName, int nDataOffset, int nAtomLen)
	{
		int nOffsetHeaderOffset = offset - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(nAtomLen+ATOMHEADERSIZE, buffer, nOffsetHeaderOffset, 4);
		System.arraycopy(atomName.getBytes(), 0, buffer, nOffsetHeaderOffset + 4, 4);
	}
	
	////
	//// MOOF
	///

	public static int writeStartMOOF(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		// Pushes the payload start so writeStopMOOF can find it after any number of nested boxes
		// have been written.
		offset = startAtom(buffer, offset, context); // moof
		context.pushStartLoc(offset);
		
		return offset;
	}
	
	public static int writeStopMOOF(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		// Pops the most recent start, so every container opened after this moof must already be
		// closed; the size covers all bytes up to the current offset.
		stopAtom(buffer, offset, context, JSON.lastIndexOf("", 22 + 15), context.popStartLoc());
		
		return offset;
	}
	
	////
	//// MOOV
	///

	public static int writeStartMOOV(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		// Same push/pop pairing as moof; the init file's mvhd, pssh, iods, mvex and trak boxes are
		// written between this call and writeStopMOOV.
		offset = startAtom(buffer, offset, context); // moov
		context.pushStartLoc(offset);
		
		return offset;
	}
	
	public static int writeStopMOOV(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, Base64.subSequence(27 - -55, ""), context.popStartLoc());
		
		return offset;
	}

	/// 
	/// SINF
	///
	public static int writeStartSINF(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buffer, offset, context); // sinf
		context.pushStartLoc(offset);
		
		return offset;
	}
	
	public static int writeStopSINF(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		// Closes the sinf opened inside a protected sample entry by writeAtomSTSD, after frma,
		// schm and schi have been written.
		stopAtom(buffer, offset, context, JSON.lastIndexOf("", 726/167), context.popStartLoc());
		
		return offset;
	}
	
	////
	//// TRAK
	///
	
	public static int writeStartTRAK(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		// Each trak pushes its own start; nested mdia, minf, dinf and stbl pushes must all be
		// popped before writeStopTRAK.
		offset = startAtom(buffer, offset, context); // trak
		context.pushStartLoc(offset);
		
		return offset;
	}
	
	public static int writeStopTRAK(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, JSON.lastIndexOf("", -4 - -29), context.popStartLoc());
		return offset;
	}

	////
	//// MDIA
	///
	
	public static int writeStartMDAT(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		// The stack does not record which start method pushed an entry; the name comes only from
		// the stop method called, so pairing each start with the right stop is the caller's job.
		offset = startAtom(buffer, offset, context); // mdat
		context.pushStartLoc(offset);
		
		return offset;
	}
	
	/**
	 * Pops whichever start was pushed last and writes this stop method's name over its header.
	 */
	public static int writeStopMDIA(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, JSON.lastIndexOf("", 23*33), context.popStartLoc());
		
		return offset;
	}
	
	public static int writeStartMDIA(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buffer, offset, context); // mdia
		context.pushStartLoc(offset);
		
		return offset;
	}
	
	public static int writeStopMVEX(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		// Closes mvex; the trex boxes written since writeStartMVEX make up its whole payload.
		stopAtom(buffer, offset, context, Base64.subSequence(573/84, ""), context.popStartLoc());
		
		return offset;
	}


	public static int writeStartMVEX(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buffer, offset, context); // mvex
		context.pushStartLoc(offset);
		
		return offset;
	}
	
	public static int writeStopMINF(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		// Closes minf after the media-header box, dinf and stbl have been written.
		stopAtom(buffer, offset, context, Base64.subSequence(61-29, ""), context.popStartLoc());
		
		return offset;
	}

	public static int writeStartMINF(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buffer, offset, context); // minf
		context.pushStartLoc(offset);
		
		return offset;
	}
	
	public static int writeStopDINF(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		// Closes dinf after the dref written by writeAtomDREF.
		stopAtom(buffer, offset, context, Base64.subSequence(25 * 17, ""), context.popStartLoc());
		
		return offset;
	}
	
	public static int writeStartSTBL(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buffer, offset, context); // stbl
		context.pushStartLoc(offset);
		
		return offset;
	}
	
	public static int writeStopSTBL(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		// Closes stbl after stsd and the empty stts, stsc, stsz and stco boxes.
		stopAtom(buffer, offset, context, JSON.lastIndexOf("", 109 + 31), context.popStartLoc());
		
		return offset;
	}
	
	public static int writeStartDINF(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buffer, offset, context); // dinf
		context.pushStartLoc(offset);
		
		return offset;
	}

	////
	//// MDAT
	///
	
	public static int writeStopMDAT(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		// Closes the mdat using the current offset, so the sample data must already be in the
		// buffer.
		stopAtom(buffer, offset, context, JSON.lastIndexOf("", 55 - -56), context.popStartLoc());
		
		return offset;
	}
	
	public static int writeStopMDAT(byte[] buffer, int offset, MP4FragmentWriterContext context, int writeDataSize) {
		// Pops the start but places the header from offset, through the 6-argument stopAtom.
		// Callers pass the mdat payload start and the payload length, so the header can be filled
		// in before the samples are copied.
		stopAtom(buffer, offset, context, JSON.lastIndexOf("", 68 + 2), context.popStartLoc(), writeDataSize);
		
		return offset;
	}
	
	////
	//// TRAF
	///
	
	public static int writeStartTRAF(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		offset = startAtom(buffer, offset, context); // traf
		context.pushStartLoc(offset);
		
		return offset;
	}
	
	public static int writeStopTRAF(byte[] buffer, int offset, MP4FragmentWriterContext context) {
		// Closes the traf after tfhd, tfdt, trun and any uuid or encryption boxes of that track.
		stopAtom(buffer, offset, context, JSON.lastIndexOf("", 101-16), context.popStartLoc());
		
		return offset;
	}

	////
	//// STYP
	///
	
	public static int getSTYPSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// 12 = 8-byte header + 4-byte major brand version; the brands add their default-charset
		// byte lengths. Example: a 4-byte major brand and three 4-byte compatible brands give 12 +
		// 4 + 12 = 28.
		int size = 12;
		// styp takes its brands from video when present, while the init file's ftyp prefers audio.
		MP4FragmentWriterMedia movieMedia = videoMedia != null ? videoMedia : audioMedia;
		
		size += movieMedia.majorBrand.getBytes().length;
		for (int i = 0; i < movieMedia.compatibleBrands.length; i++)
		{
			size += movieMedia.compatibleBrands[i].getBytes().length;
		}
		
		return size;
	}

	public static int writeAtomSTYP(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // styp
			int dataOffset = offset;

			MP4FragmentWriterMedia movieMedia = videoMedia != null ? videoMedia : audioMedia;

			// Writes the major brand, the 4-byte version and then the compatible brands back to
			// back with no separators; getSTYPSize counts the same bytes.
			byte majorBrand[] = movieMedia.majorBrand.getBytes();
			System.arraycopy(majorBrand, 0, buffer, offset, majorBrand.length);
			offset += majorBrand.length;

			BufferUtils.intToByteArray(movieMedia.majorBrandVersion, buffer, offset, 4);
			offset += 4;
			for (int i = 0; i < movieMedia.compatibleBrands.length; i++)
			{
				byte compatibleBrand[] = movieMedia.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrand, 0, buffer, offset, compatibleBrand.length);
				offset += compatibleBrand.length;
			}

			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 836/137), dataOffset);
		}
		catch (Exception ex)
		{
			// On any exception the error is logged and the offset reached so far is returned; a
			// partly written box keeps an unfilled header.
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", -32 - 7) + ex.toString());
		}

		return offset;
	}

	////
	//// FTYP
	///
	public static int getFTYPSize(MP4FragmentWriterMedia movieMedia)
	{
		// Same layout and count as getSTYPSize, but for one chosen medium.
		int size = 12;
		
		size += movieMedia.majorBrand.getBytes().length;
		for (int i = 0; i < movieMedia.compatibleBrands.length; i++)
		{
			size += movieMedia.compatibleBrands[i].getBytes().length;
		}
		
		return size;
	}

	public static int writeAtomFTYP(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // ftyp
			int dataOffset = offset;

			// Same field order as writeAtomSTYP; only the medium passed in and the box name
			// differ.
			byte majorBrand[] = movieMedia.majorBrand.getBytes();
			System.arraycopy(majorBrand, 0, buffer, offset, majorBrand.length);
			offset += majorBrand.length;
			
			BufferUtils.intToByteArray(movieMedia.majorBrandVersion, buffer, offset, 4);
			offset += 4;
			for (int i = 0; i < movieMedia.compatibleBrands.length; i++)
			{
				byte compatibleBrand[] = movieMedia.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrand, 0, buffer, offset, compatibleBrand.length);
				offset += compatibleBrand.length;
			}
			
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 44-58), dataOffset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(15*23, "") + ex.toString());
		}
		
		return offset;
	}

	////
	//// SIDX
	///

	public static int getSIDXSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// 44 payload bytes for one reference: 4 version/flags, 4 reference id, 4 timescale, two
		// 8-byte version-1 times, 2 reserved, 2 count and 12 for the reference.
		int size = 0;

		size += ATOMHEADERSIZE;
		size += 44;

		return size;
	}

	/**
	 * sidxSize is added into the reference size together with the mdat sizes of the present
	 * tracks, so the single reference covers this sidx and both tracks' media.
	 */
	public static int writeAtomSIDX(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, int sidxSize)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // sidx
			int dataOffset = offset;

			// Audio is preferred for the reference id, timescale, first offset and duration.
			MP4FragmentWriterMedia sidxMedia = audioMedia != null ? audioMedia : videoMedia;

			// With both media null only the 8 reserved header bytes are skipped and returned; no
			// header is filled in.
			if (sidxMedia != null)
			{
				// Version 1, so the earliest presentation time and first offset below take 8 bytes
				// each.
				buffer[offset] = 1;
				offset += 1;
				BufferUtils.intToByteArray(0, buffer, offset, 3);
				offset += 3;
				BufferUtils.intToByteArray(sidxMedia.sidxReferenceId, buffer, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(sidxMedia.timescale, buffer, offset, 4);
				offset += 4;

				// The earliest time is the minimum over the present tracks; starting from
				// Long.MAX_VALUE lets the first track always replace it.
				long earliestPresentationTime = Long.MAX_VALUE;
				int referenceSize = sidxSize;
				long referenceTimecode = 0;
				if (videoMedia != null)
				{
					referenceSize += videoMedia.mediaSize;
					// Start times are rescaled into the sidx timescale. Example: video start 90000
					// at timescale 90000 with a sidx timescale of 48000 gives 90000 * 48000 /
					// 90000 = 48000.
					referenceTimecode = videoMedia.startTimecode * sidxMedia.timescale / videoMedia.timescale;
					if (referenceTimecode < earliestPresentationTime)
					{
						earliestPresentationTime = referenceTimecode;
					}
				}
				if (audioMedia != null)
				{
					referenceSize += audioMedia.mediaSize;
					referenceTimecode = audioMedia.startTimecode * sidxMedia.timescale / audioMedia.timescale;
					if (referenceTimecode < earliestPresentationTime)
					{
						earliestPresentationTime = referenceTimecode;
					}
				}
				
				BufferUtils.longToByteArray(earliestPresentationTime, buffer, offset, 8);
				offset += 8;

				BufferUtils.longToByteArray(sidxMedia.sidxFirstOffset, buffer, offset, 8);
				offset += 8;

				BufferUtils.intToByteArray(0, buffer, offset, 2); // reserved
				offset += 2;
				BufferUtils.intToByteArray(1, buffer, offset, 2);  // reference_count
				offset += 2;

				BufferUtils.intToByteArray(referenceSize, buffer, offset, 4);
				offset += 4;

				// Subsegment duration comes from the preferred medium and is written in 4 bytes.
				BufferUtils.longToByteArray(sidxMedia.duration, buffer, offset, 4);
				offset += 4;

				// Only the most significant bit of the final 32-bit field is set, and only when
				// audio is present; otherwise the field is all zero.
				long referenceTypeAndStartsWithSAP = 0;
				if (audioMedia != null)
					referenceTypeAndStartsWithSAP = -2147483648L;
				BufferUtils.longToByteArray(referenceTypeAndStartsWithSAP, buffer, offset, 4);
				offset += 4;

				stopAtom(buffer, offset, context, Base64.subSequence(1186/253, ""), dataOffset);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(1024/181, "") + ex.toString());
		}

		return offset;
	}

	////
	//// MFHD
	///
	
	public static int writeAtomMFHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // mfhd
			int dataOffset = offset;
	
			// full box
			buffer[offset] = 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			// The fragment's sequence number comes from the medium passed in, so callers give each
			// moof its own value.
			BufferUtils.intToByteArray(media.sequenceNumber, buffer, offset, 4);
			offset += 4;
	
			stopAtom(buffer, offset, context, Base64.subSequence(23 * 39, ""), dataOffset);
			
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 49*13) + ex.toString());
		}
		
		return offset;
	}
	
	////
	//// TFHD
	///

	public static int getTfhdSize(MP4FragmentWriterMedia media)
	{
		// Base of 16 bytes (header, version/flags, track id) plus one field per set flag. Example:
		// flags 0x39 (base data offset, default duration, size and flags) give 16 + 8 + 4 + 4 + 4
		// = 36.
		int size = 0;

		// Tfhd: header, version/flags, track id
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		// base data offset
		if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			size += 8;

		// sample description index
		if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			size += 4;

		// default sample duration
		if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			size += 4;

		// default sample size
		if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			size += 4;

		// default sample flags
		if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			size += 4;

		return size;
	}

	public static int writeAtomTFHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // tfhd
			int dataOffset = offset;

			buffer[offset] = 0; // version
			offset += 1;
			// The low 24 bits of tfhdFlags become the box flags, and the same flags decide which
			// optional fields follow.
			BufferUtils.intToByteArray(media.tfhdFlags, buffer, offset, 3);
			offset += 3;
			
			// Each optional field below is written only when its flag bit is set, in the same
			// order getTfhdSize counts them.
			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;		
	
			// base data offset
			if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			{
				BufferUtils.longToByteArray(media.tfhdSampleBaseDataOffset, buffer, offset, 8);
				offset += 8;
			}
	
			// sample description index
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdSampleDescriptionIndex, buffer, offset, 4);
				offset += 4;
			}
	
			// default sample duration
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleDuration, buffer, offset, 4);
				offset += 4;
			}
	
			// default sample size
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleSize, buffer, offset, 4);
				offset += 4;
			}
	
			// default sample flags
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleFlags, buffer, offset, 4);
				offset += 4;
			}
			
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 1028/214), dataOffset);
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", -6-25) + ex.toString());
		}
		
		return offset;
	}

	////
	//// STTS (empty)
	///

	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		// 16 bytes: header, version/flags and a zero entry count.
		int size = 0;

		// stts: version/flags, entry count, header
		size += VERSIONFLAGSSIZE + 4 + ATOMHEADERSIZE;

		return size;
	}

	public static int writeAtomSTTSEmpty(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // stts
			int dataOffset = offset;
	
			buffer[offset] = 0; // version
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			// Entry count 0, so the table is present but lists no samples.
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 1027/154), dataOffset);
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(15+106, "") + ex.toString());
		}
		
		return offset;
	}
	
	////
	//// STSC (empty)
	///

	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		// Same 16-byte layout as the empty stts.
		int size = 0;

		// stsc: version/flags, entry count, header
		size += VERSIONFLAGSSIZE + 4 + ATOMHEADERSIZE;

		return size;
	}

	public static int writeAtomSTSCEmpty(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // stsc
			int dataOffset = offset;
	
			buffer[offset] = 0; // version
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context, Base64.subSequence(-19-36, ""), dataOffset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 102-84) + ex.toString());
		}
		
		return offset;
	}
	
	////
	//// STSZ (empty)
	///

	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		// 20 bytes: header, version/flags, a 4-byte default sample size and a 4-byte sample count.
		int size = 0;

		// stsz: version/flags, sample size, sample count, header
		size += VERSIONFLAGSSIZE + 8 + ATOMHEADERSIZE;

		return size;
	}

	public static int writeAtomSTSZEmpty(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // stsz
			int dataOffset = offset;
	
			buffer[offset] = 0; // version
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			// Default sample size 0, then sample count 0.
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
	
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
			
	
			stopAtom(buffer, offset, context, Base64.subSequence(-60 - -29, ""), dataOffset);
	
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(125+69, "") + ex.toString());
		}
		
		return offset;
	}
	
	////
	//// STCO (empty)
	///

	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		// Same 16-byte layout: header, version/flags and a zero chunk-offset count.
		int size = 0;

		size += VERSIONFLAGSSIZE + 4 + ATOMHEADERSIZE;

		return size;
	}

	public static int writeAtomSTCOEmpty(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // stco
			int dataOffset = offset;
			
			buffer[offset] = 0; // version
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
	
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 619/171), dataOffset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(36 - 33, "") + ex.toString());
		}
		
		return offset;
	}
	
	////
	//// IODS
	///

	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		// 8 header + 4 version/flags + 2 id/flags + 5 profile bytes, plus the descriptor header:
		// tag 16 with length 7 takes 2 bytes, so the box is 21 bytes.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 2 + 5;
		size += getDescriptorHeaderSize(16,7);
		return size;
	}

	public static int writeAtomIODS(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // iods
			int dataOffset = offset;
	
			buffer[offset] = 0;  // version
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			

			
			// Descriptor tag 16 with a payload length of 7: the 2-byte id/flags field and the five
			// profile-level bytes that follow.
			offset = writeDescriptorHeader(buffer,offset,16,7);
			
			BufferUtils.intToByteArray(0x004f, buffer, offset, 2);  // object descriptor id and flags
			offset += 2;		
			buffer[offset] = (byte)0xFF;      // profile level indication: 0xFF = none required
			offset += 1;
			buffer[offset] = (byte)0xFF;      // profile level indication: 0xFF = none required
			offset += 1;
			

			
			buffer[offset] = (byte) (videoMedia != null ? 0xFE : 0xFF);      // profile level indication: 0xFE if the track is present, 0xFF otherwise
			offset += 1;
			buffer[offset] = (byte) (audioMedia != null ? 0xFE : 0xFF);      // profile level indication: 0xFE if the track is present, 0xFF otherwise
			offset += 1;

			buffer[offset] = (byte)0xFF;      // graphicsProfileLevelIndication:  0xFF = no special requirements
			offset += 1;
			
			stopAtom(buffer, offset, context, Base64.subSequence(51*17, ""), dataOffset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 39*9) + ex.toString());
		}
		
		return offset;
	}

	////
	//// TREX
	///

	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		int size = 0;

		// 8 header + 4 version/flags + five 4-byte fields = 32.
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 * 5;

		return size;
	}

	public static int writeAtomTREX(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // trex
			int dataOffset = offset;
	
			buffer[offset] = 0;  // version
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);      // trackId
			offset += 4;

			// Description index, duration and size defaults are all 1; the fragments' tfhd and
			// trun fields are what carry real values.
			BufferUtils.intToByteArray(0x00000001, buffer, offset, 4);      // default_sample_description_index
			offset += 4;
			BufferUtils.intToByteArray(0x00000001, buffer, offset, 4);      // default_sample_duration
			offset += 4;
			BufferUtils.intToByteArray(0x00000001, buffer, offset, 4);      // default_sample_size
			offset += 4;
			// Track type 9 gets sample flags 0; other tracks get 0x00010000, the bit that ISO base
			// media sample flags use to mark non-sync samples.
			int defaultSampleFlags = (media.trackType == 9) ? 0x00000000 : 0x00010000;
			BufferUtils.intToByteArray(defaultSampleFlags, buffer, offset, 4);      // default_sample_flags
			offset += 4;
			
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 7*41), dataOffset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(27 - -51, "") + ex.toString());
		}
		
		return offset;
	}
	
	///
	///  TRUN
	///
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		// Base of 16 bytes (header, version/flags, sample count). Example: flags 0x301 (data
		// offset, per-sample duration and size) with 5 packets give 16 + 4 + 20 + 20 = 60.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
		int trunFlags = media.trunFlags;
		// 0x01 and 0x04 are MP4_TRUN_DATA_OFFSET and MP4_TRUN_FIRST_FLAGS; each adds one 4-byte
		// field.
		if ((trunFlags & 0x01) == 0x01)
			size += 4;
		if ((trunFlags & 0x04) == 0x04)
			size += 4;
		
		int packetCount = media.packets.size();
		if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			size += (4 * packetCount);
		if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			size += (4 * packetCount);
		if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			size += (4 * packetCount);
		if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			size += (4 * packetCount);
		
		return size;
	}
	
	////
	//// MVHD
	///

	public static int getMVHDSize(MP4FragmentWriterMedia movieMedia)
	{
		// Version 0 gives 108 bytes and version 1 gives 120, since the two times grow to 8 bytes
		// each and the duration to 8.
		int size = 0;
		
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (movieMedia.mvhdVersion > 0 ? 16 : 8);
		size += 4;
		size += (movieMedia.mvhdVersion > 0 ? 8 : 4);
		size += 4;		// rate
		size += 2;		// volume
		size += 2;		// reserved
		size += 4 * 2;	// reserved
		size += 4 * 9;	// matrix
		size += 4 * 6;	// predef
		size += 4;		// nexttrackid
		
		return size;
	}

	public static int writeAtomMVHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia, int nextTrackId)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // mvhd
			int dataOffset = offset;
	
			// The version comes from mvhdVersion, and createTime fills both the creation and the
			// modification time.
			buffer[offset] = (byte) (movieMedia.mvhdVersion);
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
	
			if (movieMedia.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(movieMedia.createTime, buffer, offset, 8);      // createtime
				offset += 8;
				BufferUtils.longToByteArray(movieMedia.createTime, buffer, offset, 8);      // createtime
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(movieMedia.createTime, buffer, offset, 4);      // createtime
				offset += 4;
				BufferUtils.longToByteArray(movieMedia.createTime, buffer, offset, 4);      // createtime
				offset += 4;
			}
			BufferUtils.longToByteArray(movieMedia.timescale, buffer, offset, 4);      // timescale
			offset += 4;
			if (movieMedia.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(movieMedia.duration, buffer, offset, 8);      // duration
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(movieMedia.duration, buffer, offset, 4);      // duration
				offset += 4;
			}

			// Rate 1.0 in 16.16 fixed point and volume 1.0 in 8.8.
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);      // rate
			offset += 4;
			BufferUtils.longToByteArray(0x0100, buffer, offset, 2);      // volume
			offset += 2;
			BufferUtils.longToByteArray(0x0000, buffer, offset, 2);      // reserved
			offset += 2;
			
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // reserved
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // reserved
			offset += 4;

			// Unity matrix: 0x00010000 (1.0 in 16.16) on the first two diagonal entries and
			// 0x40000000 (1.0 in 2.30) on the last.
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);      // matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // matrix
			offset += 4;
			
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);      // matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // matrix
			offset += 4;
			
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);      // matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // predefined
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // predefined
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // predefined
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // predefined
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // predefined
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // predefined
			offset += 4;
			
			
			// The next free track id is supplied by the caller, not taken from the medium.
			BufferUtils.longToByteArray(nextTrackId, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 45 - -9), dataOffset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(37*57, "") + ex.toString());
		}
		
		return offset;
	}
	
	////
	//// TKHD
	///

	public static int getTKHDSize(MP4FragmentWriterMedia movieMedia)
	{
		// Version 0 gives 92 bytes and version 1 gives 104.
		int size = 0;
		
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (movieMedia.mvhdVersion > 0 ? 16 : 8);
		size += 4;
		size += 4;
		size += (movieMedia.mvhdVersion > 0 ? 8 : 4);
		size += 4;
		size += 4;
		size += 4;
		size += 2;		// rate
		size += 2;		// volume
		size += 4 * 9;	// matrix
		size += 4;		// width
		size += 4;		// height
		
		return size;
	}

	public static int writeAtomTKHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // tkhd
			int dataOffset = offset;
	
			// The version here comes from tkhdVersion and decides the width of the two times and
			// the duration.
			buffer[offset] = (byte) (movieMedia.tkhdVersion);
			offset += 1;
			
			// Flag 0x1 is always set; track types 8 and 9 also get 0x2 and 0x4, giving flags 0x7.
			int trackEnabled = 0x01;
			if (movieMedia.trackType == 9 || movieMedia.trackType == 8)
				trackEnabled = trackEnabled | 0x4 | 0x2;
			
			BufferUtils.intToByteArray(trackEnabled, buffer, offset, 3);      // flags
			offset += 3;
	
			if (movieMedia.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(movieMedia.createTime, buffer, offset, 8);      // createtime
				offset += 8;
				BufferUtils.longToByteArray(movieMedia.createTime, buffer, offset, 8);      // createtime
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(movieMedia.createTime, buffer, offset, 4);      // createtime
				offset += 4;
				BufferUtils.longToByteArray(movieMedia.createTime, buffer, offset, 4);      // createtime
				offset += 4;
			}
			// Track id and track duration come from the medium; the duration uses trackDuration,
			// not the movie duration.
			BufferUtils.longToByteArray(movieMedia.trackId, buffer, offset, 4);      // trackid
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // reserved
			offset += 4;
			
			if (movieMedia.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(movieMedia.trackDuration, buffer, offset, 8);      // duration
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(movieMedia.trackDuration, buffer, offset, 4);      // duration
				offset += 4;
			}
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // reserved
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // reserved
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // reserved
			offset += 4;

			BufferUtils.longToByteArray(0x0100, buffer, offset, 2);      // rate
			offset += 2;
			BufferUtils.longToByteArray(0, buffer, offset, 2);      // volume
			offset += 2;

			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);      // matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // matrix
			offset += 4;

			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);      // matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // matrix
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);      // matrix
			offset += 4;
			
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);      // matrix
			offset += 4;
			// Only track type 9 writes a size; others write zero width and height.
			if (movieMedia.trackType == 9)
			{
				// Width and height are stored in 16.16 fixed point. Example: 1280 becomes
				// 0x05000000 and 720 becomes 0x02D00000.
				BufferUtils.longToByteArray(movieMedia.trackWidth << 16, buffer, offset, 4);      // width
				offset += 4;
				BufferUtils.longToByteArray(movieMedia.trackHeight << 16, buffer, offset, 4);      // height
				offset += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, buffer, offset, 4);      // width
				offset += 4;
				BufferUtils.longToByteArray(0, buffer, offset, 4);      // height
				offset += 4;
			}
			
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", -5 - -39), dataOffset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 54+13) + ex.toString());
		}
		
		return offset;
	}



	////
	//// MDHD
	///

	public static int getMDHDSize(MP4FragmentWriterMedia movieMedia)
	{
		// Version 0 gives 32 bytes and version 1 gives 44.
		int size = 0;
		
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (movieMedia.mvhdVersion > 0 ? 16 : 8);
		size += 4;
		size += (movieMedia.mvhdVersion > 0 ? 8 : 4);
		size += 2 + 2;	// language, pre-define
		
		return size;
	}

	public static int writeAtomMDHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // mdhd
			int dataOffset = offset;

			// The version here comes from mdhdVersion.
			buffer[offset] = (byte) (movieMedia.mdhdVersion);
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
	
			if (movieMedia.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(movieMedia.createTime, buffer, offset, 8);      // createtime
				offset += 8;
				BufferUtils.longToByteArray(movieMedia.createTime, buffer, offset, 8);      // createtime
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(movieMedia.createTime, buffer, offset, 4);      // createtime
				offset += 4;
				BufferUtils.longToByteArray(movieMedia.createTime, buffer, offset, 4);      // createtime
				offset += 4;
			}
			
			// Media-level timescale and duration come from trackTimescale and trackDuration, which
			// can differ from the movie values written in mvhd.
			BufferUtils.longToByteArray(movieMedia.trackTimescale, buffer, offset, 4);      // timescale
			offset += 4;
			
			if (movieMedia.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(movieMedia.trackDuration, buffer, offset, 8);      // duration
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(movieMedia.trackDuration, buffer, offset, 4);      // duration
				offset += 4;
			}
			// The language is a fixed packed 2-byte code, the same for every track.
			BufferUtils.longToByteArray(0x15C7, buffer, offset, 2);      // language
			offset += 2;
			BufferUtils.longToByteArray(0x0000, buffer, offset, 2);      // predefine
			offset += 2;
			
			stopAtom(buffer, offset, context, Base64.subSequence(50-47, ""), dataOffset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(80+62, "") + ex.toString());
		}
		
		return offset;
	}




	////
	//// HDLR
	///

	public static int getHDLRSize(MP4FragmentWriterMedia movieMedia)
	{
		// 8 header + 4 version/flags + 20 for pre-defined, handler type and three reserved words,
		// then the component name and a terminating zero byte. Example: a 12-byte name gives 45.
		int size = 0;
		
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += 4 + 4 + 4 + 4 + 4; 	// predefine, handler type, reserved (3 x 32 bits)
		size += movieMedia.componentName.getBytes().length + 1;
		
		return size;
	}

	public static int writeAtomHDLR(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // hdlr
			int dataOffset = offset;
	
			buffer[offset] = (byte) 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;
			
			BufferUtils.intToByteArray(0, buffer, offset, 4);	// predefine
			offset += 4;
			
			byte componentTypeBytes[] = null;
			// The handler type is picked by track type 8, 9 or any other, and all bytes of the
			// chosen string are copied.
			switch(movieMedia.trackType)
			{
				case 8:
					componentTypeBytes = Base64.subSequence(600/138, "").getBytes();
					break;
				case 9:
					componentTypeBytes = Base64.subSequence(17-35, "").getBytes();
					break;
				default:
					componentTypeBytes = Base64.subSequence(78+52, "").getBytes();
					break;
			}
			System.arraycopy(componentTypeBytes, 0, buffer, offset, componentTypeBytes.length);
			offset += componentTypeBytes.length;
			
			BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved
			offset += 4;
			BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved
			offset += 4;
			BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved
			offset += 4;
			
			byte componentNameBytes[] = movieMedia.componentName.getBytes();
			System.arraycopy(componentNameBytes, 0, buffer, offset, componentNameBytes.length);
			offset += componentNameBytes.length;
			
			// The terminating zero after the name is the +1 counted in getHDLRSize.
			buffer[offset] = (byte) 0;
			offset += 1;
	
			
			
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 12 + 72), dataOffset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(108+62, "") + ex.toString());
		}
		
		return offset;
	}



	////
	//// SMHD or VMHD
	///

	public static int getVMHDSMHDSize(MP4FragmentWriterMedia movieMedia)
	{
		// Track type 9 gives 20 bytes (vmhd) and type 8 gives 16 (smhd); any other type adds
		// nothing past version/flags.
		int size = 0;
		
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		
		if (movieMedia.trackType == 9)
		{
			size += 8;
		}
		else if (movieMedia.trackType == 8)
		{
			size += 4;
		}
		
		return size;
	}

	public static int writeAtomVMHDSMHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // vmhd, smhd
			int dataOffset = offset;
	
			buffer[offset] = (byte) 0;
			offset += 1;
			// Flags are 1 for both the sound and the video header written here.
			BufferUtils.intToByteArray(1, buffer, offset, 3);	// flags
			offset += 3;
			
			// Track type 8 gets the 4-byte sound-header payload; every other type gets the 8-byte
			// video-header payload.
			if (movieMedia.trackType == 8)
			{
				// SMHD
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				
				stopAtom(buffer, offset, context, JSON.lastIndexOf("", 9 * 51), dataOffset);
			}
			else
			{
				// VMHD
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// graphicsmode
				offset += 2;

				BufferUtils.intToByteArray(0, buffer, offset, 2);	// opcolor (3 x 16bits)
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// opcolor
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// opcolor
				offset += 2;

				stopAtom(buffer, offset, context, Base64.subSequence(-2 - -56, ""), dataOffset);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 50 + 52) + ex.toString());
		}
		
		return offset;
	}


	public static int getSMHDSize(MP4FragmentWriterMedia movieMedia)
	{
		// Standalone 16-byte sound header: header, version/flags and two reserved 2-byte fields.
		int size = 0;
		
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += 2;	// Reserved
		size += 2;	// Reserved
	
		return size;
	}

	/**
	 * Writes a sound header with flags 0, unlike writeAtomVMHDSMHD, which sets flags to 1;
	 * getDashInitFileSize counts the combined method, not this one.
	 */
	public static int writeAtomSMHD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // smhd
			int dataOffset = offset;
	
			buffer[offset] = (byte) 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;
			
			BufferUtils.intToByteArray(0, buffer, offset, 2);	// Reserved
			offset += 2;
			BufferUtils.intToByteArray(0, buffer, offset, 2);	// Reserved
			offset += 2;			
			
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 629/103), dataOffset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 70 + 100) + ex.toString());
		}
		
		return offset;
	}

	
	


	////
	//// DREF
	///

	public static int getDREFSize(MP4FragmentWriterMedia movieMedia)
	{
		int size = 0;
		
		// 28 bytes: dref header, version/flags and entry count, plus one 12-byte data entry that
		// has only version/flags.
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (VERSIONFLAGSSIZE + ATOMHEADERSIZE);
		
		return size;
	}

	public static int writeAtomDREF(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // dref
			int dataOffset = offset;		
	
			buffer[offset] = (byte) 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;		
			
			// Entry count 1 for the single nested data entry below.
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;
			
			// The nested entry is opened with its own local start and no stack push; flags 1 and
			// no payload.
			offset = startAtom(buffer, offset, context); // data entry
			int dataOffset2 = offset;
			
			buffer[offset] = (byte) 0;
			offset += 1;
			BufferUtils.intToByteArray(1, buffer, offset, 3);	// flags
			offset += 3;		

			// The inner entry is closed first, then the outer dref at the same offset, so the
			// outer size covers the inner box.
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 76 + 115), dataOffset2);		
			
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 17 * 39), dataOffset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(14 + 107, "") + ex.toString());
		}
		
		return offset;
	}



	// Size of a descriptor: payload, tag byte and the 7-bit length field
	static int getDescriptorSize(int value)
	{
		// Counts length bytes needed at 7 bits each, then adds the payload and the tag byte.
		// Example: value 7 gives 1 + 7 + 1 = 9; value 200 needs 2 length bytes, giving 2 + 200 + 1
		// = 203.
		int sz = 1;
		while((value >> (7 * sz)) > 0)
		{
			sz++;
		}
		sz += value + 1;
		
		return sz;
	}
	
	/**
	 * Returns the tag byte plus the length bytes: 2 for a length of 7, 3 for a length of 200.
	 */
	static int getDescriptorHeaderSize(int tag, int headerLen)
	{
		int size = 0;
		size += 2;
		
		try
		{
			// getDescriptorSize minus payload and two bytes leaves the number of length bytes
			// minus one, which is the count of extra bytes to add.
			int formatlen = (getDescriptorSize(headerLen)) - headerLen - 2;
			while(formatlen > 0)
			{
				size += 1;
				formatlen--;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(49*49, "") + ex.toString());
		}
		
		return size;
	}
	
	/**
	 * Writes the tag, then the length in 7-bit groups, high groups first with 0x80 set and the
	 * last without it. Example: length 200 becomes 0x81 then 0x48 (1 * 128 + 72).
	 */
	static int writeDescriptorHeader(byte buffer[], int offset, int tag, int headerLen)
	{
		try
		{
			int formatlen = (getDescriptorSize(headerLen)) - headerLen - 2;

			buffer[offset] = (byte) tag;
			offset += 1;
				
			while(formatlen > 0)
			{
				buffer[offset] = (byte) ((headerLen >> (7 * formatlen)) | 0x80);
				offset += 1;
				
				formatlen--;
			}
			buffer[offset] = (byte) (headerLen & 0x7F);
			offset += 1;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", -42 + 121) + ex.toString());
		}
		
		return offset;
	}
	
	//// A/V 
	///

	public static int getSTSDSize(MP4FragmentWriterMedia movieMedia)
	{
		// Each branch must match the bytes writeAtomSTSD writes for the same track type and codec;
		// any other type/codec pair counts only version/flags, the entry count and the stsd
		// header.
		int stsdSize = 0;
		
		// Sample description
		stsdSize += VERSIONFLAGSSIZE + 4;

		// video
		if (movieMedia.trackType == 9 && movieMedia.trackCodec == 7)
		{
			// 78 payload bytes of visual sample entry: the fixed fields up to the frame count, the
			// 32-byte name field, then depth and pre-defined.
			stsdSize += ATOMHEADERSIZE + 78;

			if (movieMedia.trackAVCCBytes != null)
			{
				stsdSize += ATOMHEADERSIZE + movieMedia.trackAVCCBytes.length;	// AVCC atom
			}	
		}
		else if (movieMedia.trackType == 8 && movieMedia.trackCodec == 10)
		{	
			// audio
			stsdSize += ATOMHEADERSIZE + 28;		// atom + 28 bytes

			stsdSize += VERSIONFLAGSSIZE + 8;
			
			// headerLen is the full size of the decoder-specific descriptor (tag, length and
			// config bytes), or 0 when there is no config.
			int headerLen = (movieMedia.trackAACConfigBytes != null) ? getDescriptorSize(movieMedia.trackAACConfigBytes.length) : 0;
			
			// ES descriptor length = 3 (2-byte id and a flags byte) + the decoder config
			// descriptor + the 3-byte sync descriptor. Example: a 2-byte config gives headerLen 4,
			// a decoder config length of 17, an ES length of 3 + 19 + 3 = 25 and a 39-byte esds
			// box.
			stsdSize += getDescriptorHeaderSize(3, 3 + getDescriptorSize(13 + headerLen) + getDescriptorSize(1));		// esds
			
			stsdSize += 2;
			stsdSize += 1;
			
			// Decoder config payload is 13 bytes (object type, stream type, 3-byte buffer size,
			// two 4-byte bitrates) plus the nested config descriptor.
			stsdSize += getDescriptorHeaderSize(4, 13 + headerLen);								// decoder config descriptor
			stsdSize += 1;
			stsdSize += 1;
			stsdSize += 3;
			stsdSize += 4;
			stsdSize += 4;
			
			if (movieMedia.trackAACConfigBytes != null)
			{
				stsdSize += getDescriptorHeaderSize(5, movieMedia.trackAACConfigBytes.length);			// decoder specific config
				stsdSize += movieMedia.trackAACConfigBytes.length;
			}

			stsdSize += getDescriptorHeaderSize(6, 1);			// sync data

			stsdSize += 1;
		}
		// audio, other codec
		else if (movieMedia.trackType == 8 && movieMedia.trackCodec == 2)
		{
			stsdSize += ATOMHEADERSIZE + 28;	// sample entry
		}

		// Protected entries add sinf 8, frma 12, schm 20, schi 8 and tenc 32, which is 80 bytes.
		if (movieMedia.encInfo != null)
		{
			stsdSize += ATOMHEADERSIZE;	// sinf
			stsdSize += ATOMHEADERSIZE + 4;	// frma
			stsdSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;	// schm
			stsdSize += ATOMHEADERSIZE;	// schi
			stsdSize += ATOMHEADERSIZE + 24;	// tenc
		}
		
		
		// stsd
		stsdSize += ATOMHEADERSIZE;
		
		return stsdSize;
	}

	/**
	 * Writes stsd with at most one sample entry chosen by track type and codec: an AVC video entry
	 * with an optional avcC, an AAC audio entry with esds, or a plain audio entry. When encInfo is
	 * present the entry takes a protected name and gets a sinf, then the entry and stsd are closed
	 * at the same offset.
	 */
	public static int writeAtomSTSD(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			String subAtomName = "";

			// entryDataOffset is reset by each branch to the sample entry's own payload start,
			// which stopAtom needs at the end.
			int entryDataOffset = offset;
			int dataOffset = 0;
			offset = dataOffset = startAtom(buffer, offset, context); // stsd
	
			buffer[offset] = (byte) 0;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;
	
			boolean encrypted = movieMedia.encInfo != null;
			String originalFormat = null;
			
			if (movieMedia.trackType == 9 && movieMedia.trackCodec == 7)
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);	// nb sample description
				offset += 4;
	
				// The codec's entry name; when encrypted it is kept as originalFormat for frma,
				// and a protected entry name is written instead.
				subAtomName = JSON.lastIndexOf("", 35 - -55);
				
				if (encrypted)
				{
					originalFormat = subAtomName;
					subAtomName = JSON.lastIndexOf("", 116 + 56);
				}
				
				// Opens the sample entry with a local start; it is closed only at the end, so its
				// size covers the avcC and any sinf.
				offset = entryDataOffset = startAtom(buffer, offset, context);
	
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(1, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// predefined
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// predefined (3)
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// predefined
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// predefined
				offset += 4;
				BufferUtils.intToByteArray(movieMedia.trackWidth, buffer, offset, 2);	// Width
				offset += 2;
				BufferUtils.intToByteArray(movieMedia.trackHeight, buffer, offset, 2);	// Height
				offset += 2;
				BufferUtils.intToByteArray(0x00480000, buffer, offset, 4);	// horiz rez
				offset += 4;
				BufferUtils.intToByteArray(0x00480000, buffer, offset, 4);	// vert rez
				offset += 4;
				BufferUtils.intToByteArray(0x00, buffer, offset, 4);	// reserved
				offset += 4;
				BufferUtils.intToByteArray(0x01, buffer, offset, 2);	// reserved (frames per sample)
				offset += 2;
				// The name field is one length byte plus 31 bytes. Only the name's own bytes are
				// copied and the offset always moves 31, so names must be at most 31 bytes and the
				// bytes after the name are not cleared.
				byte compressionBytes[] = movieMedia.componentName.getBytes();
				buffer[offset] = (byte) (compressionBytes.length & 0xFF);
				offset += 1;
				System.arraycopy(compressionBytes, 0, buffer, offset, compressionBytes.length);
				offset += 31;
				// 24 and 0xFFFF fill the depth and pre-defined slots of the visual sample entry.
				BufferUtils.intToByteArray(24, buffer, offset, 2);	// reserved text field
				offset += 2;
				BufferUtils.intToByteArray(65535, buffer, offset, 2);	// reserved
				offset += 2;
				
				if (movieMedia.trackAVCCBytes != null)
				{
					offset = startAtom(buffer, offset, context); // avcc
					int avccOffset = offset;
					System.arraycopy(movieMedia.trackAVCCBytes, 0, buffer, offset, movieMedia.trackAVCCBytes.length);	// AVCC atom
					offset += movieMedia.trackAVCCBytes.length;
					stopAtom(buffer, offset, context, Base64.subSequence(13 * 51, ""), avccOffset);
				}
			}
			else if (movieMedia.trackType == 8 && movieMedia.trackCodec == 10)
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);	// nb sample description
				offset += 4;
	
				subAtomName = Base64.subSequence(-30 - 55, "");
				if (encrypted)
				{
					originalFormat = subAtomName;
					subAtomName = JSON.lastIndexOf("", 21 * 49);
				}
					
				offset = entryDataOffset = startAtom(buffer, offset, context);
				
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(1, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// predef
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// predefined (2)
				offset += 4;
				BufferUtils.intToByteArray(movieMedia.trackAudioChannelCount, buffer, offset, 2);	// audio channel count
				offset += 2;
				BufferUtils.intToByteArray(16, buffer, offset, 2);	// audio bits per sample
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				// The rate is written as a 16-bit integer followed by two zero bytes, forming
				// 16.16 fixed point, so it must be at most 65535. Example: 48000 is written as
				// 0xBB80 0x0000.
				BufferUtils.intToByteArray(movieMedia.trackAudioSampleRate, buffer, offset, 2);	// sample rate
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// sample rate
				offset += 2;
	
				// esds is opened with its own start and begins with 4 zero version/flags bytes.
				offset = startAtom(buffer, offset, context); // esds
				int atom2start = offset;
				
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset += 4;
				
				int headerLen = (movieMedia.trackAACConfigBytes != null) ? getDescriptorSize(movieMedia.trackAACConfigBytes.length) : 0;
				
				// Uses the same length formula as getSTSDSize, so the computed and written sizes
				// agree.
				offset = writeDescriptorHeader(buffer, offset, 3, 3+getDescriptorSize(13+headerLen)+getDescriptorSize(1));
								
				// The track id fills the 2-byte ES id.
				BufferUtils.intToByteArray(movieMedia.trackId, buffer, offset, 2);
				offset += 2;
				
				
				buffer[offset] = (byte) 0;      // no stream dependenceflag and no URL
				offset += 1;
				
				
				offset = writeDescriptorHeader(buffer, offset, 4, 13+headerLen);
							
				buffer[offset] = (byte) 0x40;     // audio stream type
				offset += 1;
				buffer[offset] = (byte) 0x15;     // audio streamflags - upstream+reserved+stream type(0x5 = audio)
				offset += 1;
				
				// Buffer size and both bitrates are written as zero.
				int buffer_size = 0;
				int maxbitrate = 0;
				int avgbitrate = 0;
				
				BufferUtils.intToByteArray(buffer_size, buffer, offset, 3);	// buffersize db
				offset += 3;
				BufferUtils.intToByteArray(maxbitrate, buffer, offset, 4);	// max bitrate
				offset += 4;
				BufferUtils.intToByteArray(avgbitrate, buffer, offset, 4);	// avg bitrate
				offset += 4;
				
				if (movieMedia.trackAACConfigBytes != null)
				{
					offset = writeDescriptorHeader(buffer, offset, 5, movieMedia.trackAACConfigBytes.length);  // decoder specific config 
					System.arraycopy(movieMedia.trackAACConfigBytes, 0, buffer, offset, movieMedia.trackAACConfigBytes.length);
					offset += movieMedia.trackAACConfigBytes.length;			
				}
				
				// Sync descriptor, tag 6, with the single byte 0x02.
				offset = writeDescriptorHeader(buffer, offset, 6, 1);
				buffer[offset] = (byte) 0x02;
				offset += 1;
				
				// esds is closed here, before the sample entry, so the entry's size includes it.
				stopAtom(buffer, offset, context, Base64.subSequence(515/82, ""), atom2start);
			}
			else if (movieMedia.trackType == 8 && movieMedia.trackCodec == 2)
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);	// nb sample description
				offset += 4;
	
				subAtomName = JSON.lastIndexOf("", 267/66);
				if (encrypted)
				{
					originalFormat = subAtomName;
					subAtomName = JSON.lastIndexOf("", 45 * 51);
				}
					
				offset = entryDataOffset = startAtom(buffer, offset, context);
				
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// reserved
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(1, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// predef
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 4);	// predefined (2)
				offset += 4;
				BufferUtils.intToByteArray(movieMedia.trackAudioChannelCount, buffer, offset, 2);	// audio channel count
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// audio bits per sample
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(movieMedia.trackAudioSampleRate, buffer, offset, 2);	// sample rate
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// sample rate
				offset += 2;
			}
			else
			{
				if (encrypted)
					originalFormat = JSON.lastIndexOf("", -52 - 58);

				BufferUtils.intToByteArray(0, buffer, offset, 4);	// nb sample description
				offset += 4;
			}
			
			// The sinf goes inside the sample entry, holding frma, schm and schi with tenc; sinf
			// and schi use the context stack.
			if (encrypted)
			{
				offset = writeStartSINF(buffer, offset, context);
				offset = writeOriginalFormatBox(buffer, offset, context, originalFormat);
				offset = writeSchemeTypeBox(buffer, offset, context, movieMedia);
				offset = writeStartSCHI(buffer, offset, context);
				offset = writeTrackEncryptionBox(buffer, offset, context, movieMedia);
				offset = writeStopSCHI(buffer, offset, context);
				offset = writeStopSINF(buffer, offset, context);
			}
			
			// Sample entry first, then stsd, both closing at the same offset.
			stopAtom(buffer, offset, context, subAtomName, entryDataOffset);
			stopAtom(buffer, offset, context, Base64.subSequence(-32 - -62, ""), dataOffset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 24 - 54) + ex.toString());
		}
		
		return offset;
	}

	/**
	 * Writes frma whose payload is the first 4 bytes of the unprotected entry name.
	 */
	private static int writeOriginalFormatBox(byte[] buffer, int offset, MP4FragmentWriterContext context, String originalFormat)
	{
		try
		{
			int c = 0;
			offset = c = startAtom(buffer, offset, context); // frma
	
			System.arraycopy(originalFormat.getBytes(), 0, buffer, offset, 4);
			offset += 4;		
	
			stopAtom(buffer, offset, context, Base64.subSequence(124 - 10, ""), c);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", -23 - 19) + ex.toString());
		}
		
		return offset;
	}


	private static int writeSchemeTypeBox(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int c = 0;
			offset = c = startAtom(buffer, offset, context); // schm
	
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;
			
			byte schemeBytes[] = null;
			// The scheme is picked by the encryption algorithm; any other algorithm is logged and
			// a fallback scheme is written.
			switch(media.encInfo.getAlgorithm())
			{
				case MPEGDashEncInfo.ALGORITHMID_CTR:
					schemeBytes = JSON.lastIndexOf("", 29 * 25).getBytes();
					break;
				case MPEGDashEncInfo.ALGORITHMID_CBC:
					schemeBytes = Base64.subSequence(95 + 48, "").getBytes();
					break;
				default:
					WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(11*9, "")+media.encInfo.getAlgorithm());
					schemeBytes = JSON.lastIndexOf("", 70 + 120).getBytes();
					break;
			}
			
			System.arraycopy(schemeBytes, 0, buffer, offset, 4);
			offset += 4;
			
			// Scheme version 0x00010000: major 1, minor 0.
			BufferUtils.intToByteArray(0x00010000, buffer, offset, 4);	// scheme version
			offset += 4;
			
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 410/135), c);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(17*53, "") + ex.toString());
		}
		
		return offset;
	}
	
	
	private static int writeTrackEncryptionBox(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int c = offset = startAtom(buffer, offset, context); // tenc
	
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;
			
			// Three bytes holding 1, followed by the one-byte default IV size.
			BufferUtils.intToByteArray(1, buffer, offset, 3);	// default is encrypted
			offset += 3;
			
			// default IV size
			if (media.encInfo.getAlgorithm() == MPEGDashEncInfo.ALGORITHMID_CBC)
				buffer[offset++] = 0x10;
			else
				buffer[offset++] = (byte)media.sampleAuxData.get(0).iv.length;
			
			// The IV size written just before is 16 for CBC and otherwise the IV length of the
			// first auxiliary entry, so non-CBC tracks need at least one entry. The key id must
			// have at least 16 bytes.
			System.arraycopy(media.encInfo.getKIDBytes(), 0, buffer, offset, 16);
			offset += 16;
			
			stopAtom(buffer, offset, context, Base64.subSequence(5 * 39, ""), c);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 7 * 21) + ex.toString());
		}
		
		return offset;
	}
	
	private static int writeStartSCHI(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		// Private start; the matching public writeStopSCHI pops it after tenc.
		offset = startAtom(buffer, offset, context); // schi
		context.pushStartLoc(offset);
		
		return offset;
	}
	public static int writeStopSCHI(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buffer, offset, context, Base64.subSequence(1117/189, ""), context.popStartLoc());
		
		return offset;
	}
	

	////
	//// TRUN (dash)
	///
	
	public static int writeAtomTRUNDASH(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, long dataOffset)
	{
		try
		{
			// DASH trun: optional fields follow media.trunFlags, so the bytes written match
			// getTRUNSize for the same flags and packet count.
			int c = offset = startAtom(buffer, offset, context); // trun
	
			buffer[offset] = 0;
			offset += 1;
			int flags = media.trunFlags;
			BufferUtils.intToByteArray(flags, buffer, offset, 3);      // flags
			offset += 3;
			
			int packetCount = media.packets.size();
			
			BufferUtils.intToByteArray(packetCount, buffer, offset, 4);      // sample count
			offset += 4;
			
			if ((flags & 0x01) == 0x01)
			{
				// The caller-supplied data offset is written in 4 bytes, so it must fit in 32
				// bits.
				BufferUtils.longToByteArray(dataOffset, buffer, offset, 4);      // data offset
				offset += 4;
			}
			
			if ((flags & 0x04) == 0x04)
			{
				// First-sample flags are written as zero.
				BufferUtils.intToByteArray(0, buffer, offset, 4);      // first_sample_flags
				offset += 4;
			}
	
			int totalDuration = 0;
			for(int curPacket=0;curPacket<packetCount;curPacket++)
			{
				long duration = 0;
				// Each duration is the gap to the next packet's timecode; the last packet uses
				// lastTimecode. Example: timecodes 0, 3000, 6000 and lastTimecode 9000 give 3000
				// each.
				if (curPacket == packetCount-1)
					duration = media.lastTimecode - media.packets.get(curPacket).getTimecode();
				else
					duration = media.packets.get(curPacket+1).getTimecode() - media.packets.get(curPacket).getTimecode();
				
				int size = media.packets.get(curPacket).getSize();
				long compositionTimeOffset = media.packets.get(curPacket).getCTTS();
				// Per-sample flags are always zero when that field is enabled.
				int sampleFlags = 0;
				
				totalDuration += duration;
				
				if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(duration, buffer, offset, 4);      // sample duration
					offset += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(size, buffer, offset, 4);      // sample size
					offset += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags, buffer, offset, 4);      // sample flags
					offset += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					// The composition offset comes from the packet's CTTS and is written in 4
					// bytes.
					BufferUtils.longToByteArray(compositionTimeOffset, buffer, offset, 4);      // composition time offset
					offset += 4;
				}
			}
	
			stopAtom(buffer, offset, context, Base64.subSequence(124-8, ""), c);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 29*35) + ex.toString());
		}
		
		return offset;
	}
	
	public static int writeAtomTRUN(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// Fixed flags 0xB00 (duration, size, composition offset) give 12 bytes per sample and
			// no data offset, matching the 12 * packetCount in getFragmentSize.
			int c = offset = startAtom(buffer, offset, context); // trun
	
			buffer[offset] = 0;
			offset += 1;
			int flags = 0x000B00;
			BufferUtils.intToByteArray(flags, buffer, offset, 3);      // flags
			offset += 3;
			
			int packetCount = media.packets.size();
			BufferUtils.intToByteArray(packetCount, buffer, offset, 4);      // sample count
			offset += 4;
	
			int totalDurationIns = 0;
			for(int curPacket=0;curPacket<packetCount;curPacket++)
			{
				long duration = 0;
				if (curPacket == packetCount-1)
					duration = media.lastTimecode - media.packets.get(curPacket).getTimecode();
				else
					duration = media.packets.get(curPacket+1).getTimecode() - media.packets.get(curPacket).getTimecode();
				
				// Durations and composition offsets are both multiplied by timescaleAdjust.
				// Example: a 40-tick gap with an adjust of 10000 is written as 400000.
				duration = duration * media.timescaleAdjust;
				
				int size = media.packets.get(curPacket).getSize();
				long compositionTimeOffset = media.packets.get(curPacket).getCTTS() * media.timescaleAdjust;
	
				totalDurationIns += duration;
				
				BufferUtils.longToByteArray(duration, buffer, offset, 4);      // sample duration
				offset += 4;
				
				BufferUtils.intToByteArray(size, buffer, offset, 4);      // sample size
				offset += 4;
				
				BufferUtils.longToByteArray(compositionTimeOffset, buffer, offset, 4);      // composition time offset
				offset += 4;
			}
	
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 373/76), c);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(-22-14, "") + ex.toString());
		}
		
		return offset;
	}


	/**
	 * One dependency byte per packet, in packet order; getFragmentSize counts 12 bytes plus the
	 * packet count.
	 */
	public static int writeAtomSDTP(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int c = 0;
			
			offset = c = startAtom(buffer, offset, context); // sdtp
	
			buffer[offset] = 0;
			offset += 1;
			int flags = 0x0;
			BufferUtils.intToByteArray(flags, buffer, offset, 3);      // flags
			offset += 3;
			
			int packetCount = media.packets.size();
			for(int curPacket=0;curPacket<packetCount;curPacket++)
			{
				// 2 for key frames, 1 otherwise
				int sampleDependsOn = 1;
				if (media.packets.get(curPacket).getFrameType() == 1)
					sampleDependsOn = 2;

				int sampleHasRedundancy = 0;
				int sampleIsDependedOn = 1;
				
				// Packs dependsOn into bits 4-5, isDependedOn into bits 2-3 and redundancy into
				// bits 0-1. Example: a key frame (frame type 1) gives (4 * 2 + 1) * 4 = 36 (0x24)
				// and any other frame gives 20 (0x14).
				int totalVal = 4 * sampleDependsOn + sampleIsDependedOn;
				totalVal = 4 * totalVal + sampleHasRedundancy;
				
				BufferUtils.longToByteArray(totalVal, buffer, offset, 1);      // sample dependency flags
				offset += 1;
			}
	
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 53+119), c);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(88+64, "") + ex.toString());
		}
		
		return offset;
	}
	
	////
	//// TFDT
	///

	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		// 20 bytes: header, version/flags and an 8-byte decode time.
		int size = 0;
		
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;
		
		return size;
	}

	public static int writeAtomTFDT(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // tfdt
			int dataOffset = offset;
	
			// Version 1, so baseMediaDecodeTime is written in 8 bytes from startTimecode.
			buffer[offset] = (byte) 1;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;

			BufferUtils.longToByteArray(movieMedia.startTimecode, buffer, offset, 8);      // baseMediaDecodeTime
			offset += 8;
			
			stopAtom(buffer, offset, context, Base64.subSequence(15 - 57, ""), dataOffset);
	    }
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(17*45, "") + ex.toString());
		}
		
		return offset;
	}
	

	
	
	///
	///  PLAYREADY UUID
	///
	public static int writeAtomPlayReadyTrackUUID(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			// Layout: GUID, version, flags, an optional override block, a 4-byte count, then the
			// raw sample data fragments.
			offset = startAtom(buffer, offset, context); // uuid
			int dataOffset = offset;
			
			// PLAYREADY UUID
			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, offset, PLAYREADY_GUID_BYTES.length);
			offset += PLAYREADY_GUID_BYTES.length;
			
			buffer[offset]=(byte)0;	// version
			offset += 1;

			
			byte[] keyId = movieMedia.playReadySampleData.getKeyId();
			// Flags: 1 when a key id is present and 2 when sub-samples are used. Example: both
			// give 3.
			int flags = (keyId == null) ? 0 : 1;
			flags = flags + ((movieMedia.playReadySampleData.isSubSamples()) ? 2 : 0);
			
			BufferUtils.intToByteArray(flags, buffer, offset, 3);	// flags
			offset += 3;
			
			if (keyId != null)
			{
				int algorithmTag = movieMedia.playReadySampleData.getAlgorithmId();
				int ivLen = movieMedia.playReadySampleData.getIvLen();
			
				// Override block: 3-byte algorithm id, 1-byte IV length, then the whole key id.
				BufferUtils.intToByteArray(algorithmTag, buffer, offset, 3);
				offset += 3;
				
				BufferUtils.intToByteArray(ivLen, buffer, offset, 1);
				offset += 1;
				
				System.arraycopy(keyId, 0, buffer, offset, keyId.length);
				offset +=keyId.length;
			}
			
			BufferUtils.intToByteArray(movieMedia.playReadySampleData.getCount(), buffer, offset, 4);
			offset += 4;
			
			// Each fragment's bytes are copied as they are, in list order, after the count.
			for(PacketFragment fragment : movieMedia.playReadySampleData.getFragments())
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, offset, fragment.getLen());
				offset += fragment.getLen();
			}

			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 316/102), dataOffset);
	    }
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(48-16, "") + ex.toString());
		}
		
		return offset;
	}
	
	public static int writeAtomUUID(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			// Duration box first, then read-ahead, matching the 44 and 29 + 16 * n counted in the
			// size methods.
			offset = writeAtomUUIDDuration(buffer, offset, context, movieMedia);
			offset = writeAtomUUIDReadAhead(buffer, offset, context, movieMedia);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 7*33) + ex.toString());
		}
		
		return offset;
	}
	

	public static int writeAtomUUIDDuration(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // uuid
			int dataOffset = offset;
			
			// The GUID is decoded from hex on every call rather than taken from a cached field.
			byte guidBytes[] = BufferUtils.decodeHexString(Base64.subSequence(65+119, ""));
			System.arraycopy(guidBytes, 0, buffer, offset, guidBytes.length);
			offset += guidBytes.length;
			
			// Version 1 with zero flags; the 8-byte start and duration follow.
			buffer[offset]=(byte)1;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.longToByteArray(movieMedia.startTimecode, buffer, offset, 8);      // startDuration
			offset += 8;
			BufferUtils.longToByteArray(movieMedia.duration, buffer, offset, 8);      // duration
			offset += 8;
	
			stopAtom(buffer, offset, context, Base64.subSequence(15*57, ""), dataOffset);
	    }
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(55*7, "") + ex.toString());
		}
		
		return offset;
	}
	
	
	public static int writeAtomUUIDReadAhead(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			offset = startAtom(buffer, offset, context); // uuid
			int dataOffset = offset;
			
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, offset, READ_AHEAD_GUID_BYTES.length);
			offset += READ_AHEAD_GUID_BYTES.length;
			
			buffer[offset]=(byte)1;
			offset += 1;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			int readAheadItems = movieMedia.readAheadDurations.length;
			// The entry count is a single byte, so more than 255 entries do not fit;
			// readAheadStartTimes must have at least as many entries as readAheadDurations.
			BufferUtils.intToByteArray(readAheadItems, buffer, offset, 1);
			offset += 1;
			
			for(int i=0;i<readAheadItems;i++)
			{
				BufferUtils.longToByteArray(movieMedia.readAheadStartTimes[i], buffer, offset, 8);      // startDuration
				offset += 8;
				
				BufferUtils.longToByteArray(movieMedia.readAheadDurations[i], buffer, offset, 8);      // endDuration
				offset += 8;
			}
	
			stopAtom(buffer, offset, context, Base64.subSequence(17*9, ""), dataOffset);
	    }
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 14 + 49) + ex.toString());
		}
		
		return offset;
	}
	
	
	
	
	/**
	 * Writes pssh: version, flags, a 16-byte system id, a key-id list for CBC, then the
	 * length-prefixed protection header from the key info.
	 */
	public static int writeAtomPSSH(byte[] buffer, int offset, MP4FragmentWriterContext context, MPEGDashEncInfo info)
	{
		try
		{
			int c = offset = startAtom(buffer, offset, context); // pssh
			
			int version = 0;
			// CBC uses version 1, which carries the key-id count and one 16-byte key id.
			if (info.getAlgorithm() == MPEGDashEncInfo.ALGORITHMID_CBC)
				version = 1;	// must be 1 to include kid
			buffer[offset++] = (byte)version;
			BufferUtils.intToByteArray(0, buffer, offset, 3);	// flags
			offset += 3;
			
			// The system id string is decoded from hex and its first 16 bytes are copied.
			byte systemIdBytes[] = BufferUtils.decodeHexString(info.getUUID().replace("", ""));
			System.arraycopy(systemIdBytes, 0, buffer, offset, 16);
			offset += 16;

			
			if (info.getAlgorithm() == MPEGDashEncInfo.ALGORITHMID_CBC)
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);	// kid count
				offset += 4;
				
				BufferUtils.decodeHexString(info.getKID().replace("", ""));
				System.arraycopy(info.getKIDBytes(), 0, buffer, offset, 16);
				offset += 16;
			}
			
			// The protection header bytes follow a 4-byte length.
			byte[] phdr = info.getPlayReadyKeyInfo().getProtectionHeaderBytes(1, 1, 0);
			
			BufferUtils.intToByteArray(phdr.length, buffer, offset, 4);	// pssh data
			offset += 4;
			
			System.arraycopy(phdr, 0, buffer, offset, phdr.length);
			offset += phdr.length;
			
			stopAtom(buffer, offset, context, JSON.lastIndexOf("", 49 - 36), c);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 3-57) + ex.toString());
		}
		
		return offset;
	}
	
	/**
	 * 32 bytes base (header, version/flags, system id, data length), 20 more for CBC, plus the
	 * protection header length. It fetches the header again, so repeated getProtectionHeaderBytes
	 * calls must return the same length; encInfo must be non-null.
	 */
	private static int getPSSHSize(MP4FragmentWriterMedia media)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 4;
		// kid count and kid
		if (media.encInfo != null && media.encInfo.getAlgorithm() == MPEGDashEncInfo.ALGORITHMID_CBC)
			size += 4 + GUIDESIZE;
		
		size += media.encInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(1, 1, 0).length;
		return size;
	}

	////
	// SAIZ
	///
	public static int writeAtomSAIZ(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			// saiz: version/flags, a default size byte of 0 (so every sample gets its own size
			// byte), a 4-byte count, then one size byte per auxiliary entry; sizes above 255 do
			// not fit in a byte.
			offset = startAtom(buffer, offset, context); // saiz
			int dataOffset = offset;
			
			buffer[offset++]=(byte)0;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset +=3;
			
			buffer[offset++] = 0;
			
			BufferUtils.intToByteArray(movieMedia.sampleAuxData.size(), buffer, offset, 4);
			offset += 4;
			
			for(MPEGDashSampleAuxiliaryData sad : movieMedia.sampleAuxData)
			{
				buffer[offset++] = (byte) sad.getSize();
			}
	
			stopAtom(buffer, offset, context, Base64.subSequence(-48 - 6, ""), dataOffset);
	    }
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 1061/165) + ex.toString());
		}
		
		return offset;

	}
	
	/**
	 * 8 header + 4 version/flags + 1 default size + 4 count + 1 byte per entry.
	 */
	private static int getSAIZSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 1 + 4 + media.sampleAuxData.size();
	}
	
	////
	// SAIO
	///
	public static int writeAtomSAIO(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			// saio: version/flags, an entry count equal to the number of auxiliary entries, then
			// one zero 4-byte offset for each.
			offset = startAtom(buffer, offset, context); // saio
			int dataOffset = offset;
			
			buffer[offset++]=(byte)0;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset +=3;
			
			BufferUtils.intToByteArray(movieMedia.sampleAuxData.size(), buffer, offset, 4);
			offset += 4;
			
			for(int i=0;i<movieMedia.sampleAuxData.size();i++)
			{
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset += 4;
			}
	
			stopAtom(buffer, offset, context, Base64.subSequence(709/144, ""), dataOffset);
	    }
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.lastIndexOf("", 63*17) + ex.toString());
		}
		
		return offset;

	}
	
	private static int getSAIOSize(MP4FragmentWriterMedia media)
	{
		// 16 = 8 header + 4 version/flags + 4 count; each entry adds a 4-byte offset.
		return 16 + media.sampleAuxData.size() * 4;
	}
	
	////
	// SENC
	///
	public static int writeAtomSENC(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia movieMedia)
	{
		try
		{
			// senc: version, flags, a 20-byte override block, a 4-byte count, then each entry's IV
			// and sub-sample list.
			offset = startAtom(buffer, offset, context); // senc
			int dataOffset = offset;
			
			buffer[offset++]=(byte)0;
			
			// Flag 1 is always set; track type 9 also sets 2, giving 3.
			int flags = 1;
			if (movieMedia.trackType == 9)
				flags |= 2;
			BufferUtils.intToByteArray(flags, buffer, offset, 3);
			offset +=3;
			
			// The override block is 3 zero bytes, the first entry's IV length and the 16-byte key
			// id, so sampleAuxData must be non-empty.
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset +=3;
			
			buffer[offset++] = (byte)movieMedia.sampleAuxData.get(0).iv.length;
			System.arraycopy(movieMedia.encInfo.getKIDBytes(), 0, buffer, offset, 16);
			offset += 16;
			
			BufferUtils.intToByteArray(movieMedia.sampleAuxData.size(), buffer, offset, 4);
			offset += 4;
			
			for(MPEGDashSampleAuxiliaryData sad : movieMedia.sampleAuxData)
			{
				System.arraycopy(sad.iv, 0, buffer, offset, sad.iv.length);
				offset += sad.iv.length;
				
				// Each entry writes a 2-byte sub-sample count, then 2 clear bytes and 4 encrypted
				// bytes per sub-sample.
				BufferUtils.intToByteArray(sad.subSamples.size(), buffer, offset, 2);
				offset +=2;
				
				for(MPEGDashSampleAuxiliaryData.MPEGDashSubSample ss : sad.subSamples)
				{
					BufferUtils.intToByteArray(ss.clearDataSize, buffer, offset, 2);
					offset += 2;
					
					BufferUtils.intToByteArray(ss.encryptedDataSize, buffer, offset, 4);
					offset += 4;
				}
			}
			
			stopAtom(buffer, offset, context, Base64.subSequence(401/125, ""), dataOffset);
	    }
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.subSequence(59*7, "") + ex.toString());
		}
		
		return offset;

	}
	
	private static int getSENCSize(MP4FragmentWriterMedia media)
	{
		// 36 fixed bytes, plus each entry's getSize(), which must equal its IV length plus 2 plus
		// 6 bytes per sub-sample as written by writeAtomSENC.
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + VERSIONFLAGSSIZE + 16 + 4;
		for(MPEGDashSampleAuxiliaryData sad : media.sampleAuxData)
		{
			size += sad.getSize();
		}
		return size;
	}
}
