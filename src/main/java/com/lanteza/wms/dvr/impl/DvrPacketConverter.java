/*
 * Turns buffered DVR packets into DvrChunk objects whose bytes are a fragmented-MP4 header
 * followed by the raw media payloads. Each public chunk builder first expands the packet holder
 * into smooth-streaming media packets with toMediaPackets. It then copies timing, codec and
 * encryption details onto the chunk and computes a bitrate from the payload sizes. Finally it asks
 * createChunkHeader for the moof/mdat header and lets buildChunkData append every packet fragment
 * after it. The metadata variant skips media packets and builds a header-only chunk from one AMF
 * packet. Timecodes written into the MP4 boxes are milliseconds multiplied by 10000, i.e. units of
 * 100 nanoseconds.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter
{
	/**
	 * Builds an audio chunk; the holder's codec info must be a MediaCodecInfoAudio, or the cast
	 * below throws ClassCastException.
	 */
	public DvrChunk createDvrAudioChunk(long chunkStartMsec, int sequence, int durationMsec,
			DvrPacketHolder dvrPacketHolder)
	{

		DvrChunk dvrChunk = new DvrChunk();
		// Packets converted here feed the bitrate and the payload bytes; createChunkHeader
		// converts the same holder again on its own to fill the MP4 box tables.
		List<DvrMediaPacket> dvrMediaPacketList = toMediaPackets(dvrPacketHolder);

		long mediaPacketStartTimecode = dvrPacketHolder.getPacketTimecode();
		long mediaPacketStartTimecode_90 = dvrPacketHolder.getPacketTimecode90();
		long mediaPacketStartUtc = dvrPacketHolder.getUtcTimecode();

		dvrChunk.setDvrStart(chunkStartMsec);
		dvrChunk.setDuration(durationMsec);
		dvrChunk.setUtcStart(mediaPacketStartUtc);
		dvrChunk.setPacketStart(mediaPacketStartTimecode);
		dvrChunk.setPacketStart90(mediaPacketStartTimecode_90);
		dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio) dvrPacketHolder.getCodecInfo());

		int bitrate = calculateBitrate(durationMsec, dvrMediaPacketList);
		dvrChunk.setBitrate(bitrate);

		// Encryption entries are copied one by one into a fresh holder, so the chunk does not
		// share the packet holder's own holder instance; a null holder or an empty list leaves the
		// chunk with an empty holder.
		DvrEncryptionInfoHolder dvrEncrypInfoHolder = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptionInfoHolder = dvrPacketHolder.getEncryptions();

		if (encryptionInfoHolder != null)
		{
			if(!CollectionUtils.isEmpty(encryptionInfoHolder.getEncrypts()))
			{
				for (IDvrEncryptionInfo encryptionInfo : encryptionInfoHolder.getEncrypts())
				{
					dvrEncrypInfoHolder.addEncryption(encryptionInfo);
				}
			}
		}

		dvrChunk.setEncrypts(dvrEncrypInfoHolder);
		// The bitrate must be computed before this call, because it is passed on into the DVR
		// chunk-header UUID box.
		DvrChunkHeader chunkHeader = createChunkHeader(chunkStartMsec, sequence, durationMsec, bitrate,
				dvrPacketHolder);
		byte[] fragmentListByes = buildChunkData(dvrMediaPacketList, chunkHeader);
		dvrChunk.setBytes(fragmentListByes);

		return dvrChunk;
	}

	/**
	 * Puts the header fragment first and then each packet's fragments in list order into one byte
	 * array; the header must lead because it holds the moof box and the mdat box header that
	 * precede the media payload.
	 */
	private final byte[] buildChunkData(List<DvrMediaPacket> dvrMediaPacketList, DvrChunkHeader chunkHeader)
	{
		PacketFragmentList list = new PacketFragmentList();
		IPacketFragment headerData = chunkHeader.getHeaderData();
		list.addPacketFragment(headerData);

		for (DvrMediaPacket dvrMediaPacket : dvrMediaPacketList)
		{
			SmoothStreamingMediaPacket smoothMediaPacket = dvrMediaPacket.getSmoothMediaPacket();
			List<IPacketFragment> fragmentList = smoothMediaPacket.getFragmentList().getFragments();

			for (IPacketFragment fragment : fragmentList)
			{
				list.addPacketFragment(fragment);
			}
		}

		return list.toByteArray();
	}

	/**
	 * Mirrors createDvrAudioChunk except that the codec info is cast to MediaCodecInfoVideo, which
	 * the holder's codec info must be.
	 */
	public DvrChunk createDvrVideoChunk(long chunkStartMsec, int sequence, int durationMsec,
			DvrPacketHolder dvrPacketHolder)
	{
		List<DvrMediaPacket> dvrMediaPacketList = toMediaPackets(dvrPacketHolder);

		DvrChunk dvrChunk = new DvrChunk();
		long mediaPacketStartTimecode = dvrPacketHolder.getPacketTimecode();
		long mediaPacketStartTimecode_90 = dvrPacketHolder.getPacketTimecode90();
		long mediaPacketStartUtc = dvrPacketHolder.getUtcTimecode();

		dvrChunk.setDvrStart(chunkStartMsec);
		dvrChunk.setDuration(durationMsec);
		dvrChunk.setUtcStart(mediaPacketStartUtc);
		dvrChunk.setPacketStart(mediaPacketStartTimecode);
		dvrChunk.setPacketStart90(mediaPacketStartTimecode_90);
		dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo) dvrPacketHolder.getCodecInfo());

		int bitrate = calculateBitrate(durationMsec, dvrMediaPacketList);
		dvrChunk.setBitrate(bitrate);

		DvrEncryptionInfoHolder dvrEncrypInfoHolder = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptionInfoHolder = dvrPacketHolder.getEncryptions();

		if (encryptionInfoHolder != null)
		{
			if(!CollectionUtils.isEmpty(encryptionInfoHolder.getEncrypts()))
			{
				for (IDvrEncryptionInfo encryptionInfo : encryptionInfoHolder.getEncrypts())
				{
					dvrEncrypInfoHolder.addEncryption(encryptionInfo);
				}
			}
		}

		dvrChunk.setEncrypts(dvrEncrypInfoHolder);
		DvrChunkHeader chunkHeader = createChunkHeader(chunkStartMsec, sequence, durationMsec, bitrate,
				dvrPacketHolder);
		byte[] fragmentListByes = buildChunkData(dvrMediaPacketList, chunkHeader);
		dvrChunk.setBytes(fragmentListByes);

		return dvrChunk;
	}

	/**
	 * Writes the fragmented-MP4 header for one chunk into a buffer sized by
	 * DvrChunkCreator.getFragmentSize and wraps it as a fragment; on any exception it logs and
	 * returns null.
	 */
	private final DvrChunkHeader createChunkHeader(long startMsec, int dvrSequenceNumber, int durationMsec,
			int bitratebps, DvrPacketHolder dvrPacketHolder)
	{
		DvrChunkHeader chunkHeader = null;
		try
		{
			// An empty packet list makes get(0) below throw IndexOutOfBoundsException, which lands
			// in the catch and yields a null header.
			List<DvrMediaPacket> dvrMediaPacketList = toMediaPackets(dvrPacketHolder);
			ArrayList<IMP4MediaPacket> smoothMediaPacketList = new ArrayList<IMP4MediaPacket>(
					dvrMediaPacketList.size());

			for (DvrMediaPacket dvrMediaPacket : dvrMediaPacketList)
			{
				smoothMediaPacketList.add(dvrMediaPacket.getSmoothMediaPacket());
			}

			MP4FragmentWriterContext mp4ChunkWriterContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia mp4ChunkWriterMedia = new MP4FragmentWriterMedia();

			mp4ChunkWriterMedia.packets = smoothMediaPacketList;
			// Example: a first packet at 2000 ms has timecode 20,000,000; with durationMsec 2000
			// the last timecode is 20,000,000 + 20,000,000 = 40,000,000.
			mp4ChunkWriterMedia.lastTimecode = smoothMediaPacketList.get(0).getTimecode() + (durationMsec * 10000);
			mp4ChunkWriterMedia.timescaleAdjust = 1;
			mp4ChunkWriterMedia.sequenceNumber = dvrSequenceNumber;
			// startTimecode is based on the chunk's DVR start, not on the first packet's timecode,
			// so the two values need not match.
			mp4ChunkWriterMedia.startTimecode = startMsec * 10000;
			mp4ChunkWriterMedia.duration = durationMsec * 10000;

			IMediaCodecInfo codecInfo = dvrPacketHolder.getCodecInfo();

			// Sizes are computed before any writing; each write call returns the next free offset,
			// so the calls must stay in this order and stay within bytesRequired.
			int bytesRequired = DvrChunkCreator.getFragmentSize(mp4ChunkWriterMedia, dvrPacketHolder, false);
			int mediaSize = DvrChunkCreator.getMediaSize(mp4ChunkWriterMedia);

			byte[] buffer = new byte[bytesRequired];

			int pos = 0;
			// The order follows MP4 box nesting: moof holds the two UUID boxes, mfhd and traf;
			// traf holds tfhd, trun, sdtp and a UUID box; the mdat header comes after moof closes.
			pos = DvrChunkCreator.writeStartMOOF(buffer, pos, mp4ChunkWriterContext);
			pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buffer, pos, mp4ChunkWriterContext, dvrPacketHolder,
					startMsec, durationMsec, bitratebps);

			int codec = dvrPacketHolder.getCodec();
			pos =
					DvrChunkCreator.writeAtomUUIDCodecInfo(
							buffer,
							pos,
							mp4ChunkWriterContext,
							codecInfo,
							dvrPacketHolder.getType(),
							codec);

			pos = DvrChunkCreator.writeAtomMFHD(buffer, pos, mp4ChunkWriterContext, mp4ChunkWriterMedia);
			pos = DvrChunkCreator.writeStartTRAF(buffer, pos, mp4ChunkWriterContext);
			pos = DvrChunkCreator.writeAtomTFHD(buffer, pos, mp4ChunkWriterContext, mp4ChunkWriterMedia);
			pos = DvrChunkCreator.writeAtomTRUN(buffer, pos, mp4ChunkWriterContext, mp4ChunkWriterMedia);
			pos = DvrChunkCreator.writeAtomSDTP(buffer, pos, mp4ChunkWriterContext, mp4ChunkWriterMedia);
			pos = DvrChunkCreator.writeAtomUUID(buffer, pos, mp4ChunkWriterContext, mp4ChunkWriterMedia);
			pos = DvrChunkCreator.writeStopTRAF(buffer, pos, mp4ChunkWriterContext);
			pos = DvrChunkCreator.writeStopMOOF(buffer, pos, mp4ChunkWriterContext);
			pos = DvrChunkCreator.writeStartMDAT(buffer, pos, mp4ChunkWriterContext);
			// Only the mdat header is written here; mediaSize is passed in because the payload
			// itself is appended later by buildChunkData.
			pos = DvrChunkCreator.writeStopMDAT(buffer, pos, mp4ChunkWriterContext, mediaSize);

			chunkHeader = new DvrChunkHeader();
			chunkHeader.setHeaderData(new PacketFragment(buffer, 0, bytesRequired));
		}
		catch (Exception e)
		{
			// Logs under the DvrPacketHandler logger, with a looked-up message followed by the
			// exception text.
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(
					JSON.lastIndexOf("", 108 + 83) + e.toString());
			e.printStackTrace();
		}

		return chunkHeader;
	}

	/**
	 * Builds a header for one AMF metadata packet: a moof box holding a single metadata UUID box,
	 * with no mdat; startMsec and timecode play no part in the bytes.
	 */
	private final DvrChunkHeader createMetadataChunkHeader(long startMsec, long timecode, AMFPacket amfPacket)
	{
		DvrChunkHeader chunkHeader = null;
		try
		{
			MP4FragmentWriterContext mp4ChunkWriterContext = new MP4FragmentWriterContext();
			int bytesRequired = DvrOnMetadataChunkWriter.getFragmentSize(amfPacket);
			byte[] buffer = new byte[bytesRequired];

			int pos = 0;
			pos = DvrOnMetadataChunkWriter.writeStartMOOF(buffer, pos, mp4ChunkWriterContext);
			pos =
					DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buffer, pos, mp4ChunkWriterContext,
							amfPacket);
			pos = DvrOnMetadataChunkWriter.writeStopMOOF(buffer, pos, mp4ChunkWriterContext);

			chunkHeader = new DvrChunkHeader();
			chunkHeader.setHeaderData(new PacketFragment(buffer, 0, bytesRequired));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(
					JSON.lastIndexOf("", 236 / 61) + e.toString());
			e.printStackTrace();
		}
		return chunkHeader;
	}

	/**
	 * Expands a group holder into one media packet per child, in child order, or wraps a single
	 * holder; a group with null or no children gives an empty list.
	 */
	private final List<DvrMediaPacket> toMediaPackets(DvrPacketHolder dvrPacketHolder)
	{
		List<DvrMediaPacket> dvrMediaPacketList = new ArrayList<DvrMediaPacket>();

		if (dvrPacketHolder.isGroup())
		{
			List<DvrPacketHolder> holders = dvrPacketHolder.getHolders();

			if (holders != null)
			{
				if (!holders.isEmpty())
				{
					for (DvrPacketHolder holder : holders)
					{
						dvrMediaPacketList.add(toMediaPacket(holder));
					}
				}
			}
		}
		else
		{
			dvrMediaPacketList.add(toMediaPacket(dvrPacketHolder));
		}

		return dvrMediaPacketList;
	}

	/**
	 * Returns null for a group holder and for a packet type that toSmoothPacket does not handle;
	 * otherwise the packet carries the holder's absolute 90 kHz timecode.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder dvrPacketHolder)
	{
		DvrMediaPacket dvrMediaPacket = null;

		if (!dvrPacketHolder.isGroup())
		{
			AMFPacket amfPacket = dvrPacketHolder.getPacket();
			SmoothStreamingMediaPacket smPacket = toSmoothPacket(amfPacket);
			long absTimeCode90 = dvrPacketHolder.getPacketTimecode90();

			if (smPacket != null)
			{
				dvrMediaPacket = new DvrMediaPacket(smPacket);
				dvrMediaPacket.setTimecode90(absTimeCode90);
			}
		}

		return dvrMediaPacket;
	}

	/**
	 * Wraps an FLV-style AMF packet as a smooth-streaming packet that points into the original
	 * data array, with its timecode scaled to 100 ns units; any type other than 8, 9 or 18 gives
	 * null.
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket packet)
	{
		SmoothStreamingMediaPacket smoothStreamingMediaPacket = null;
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		long timecode = packet.getAbsTimecode() * 10000L;
		byte[] packetData = packet.getData();
		// For video this first byte holds frame type and codec ID; for audio it holds the codec
		// ID.
		int byte0 = (packetData[0] & 0xFF);

		// 9 = video, 8 = audio, 18 = data
		if (packetType == 9)
		{
			int frameType = FLVUtils.getFrameType(byte0);
			int codecID = FLVUtils.getVideoCodec(byte0);
			int cto = 0;

			// codec 7 = AVC, carries a composition time offset
			if (codecID == 7 && packetSize >= 5)
			{
				// The composition offset is scaled by the same factor of 10000 as the timecode.
				cto = FLVUtils.getVideoTimecodeOffset(packetData) * 10000;
			}

			PacketFragmentList fragmentList = new PacketFragmentList();
			// Five bytes are skipped for every video packet: the frame/codec byte plus, in the AVC
			// layout, the packet type and the three-byte composition offset.
			PacketFragment f = new PacketFragment(packetData, 5, packetSize - 5);
			fragmentList.addPacketFragment(f);

			smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
			smoothStreamingMediaPacket.setType(9);

			smoothStreamingMediaPacket.getFragmentList().addPacketFragments(fragmentList);
			smoothStreamingMediaPacket.setTimecode(timecode);
			smoothStreamingMediaPacket.setCTTS(cto);
			smoothStreamingMediaPacket.setFrameType(frameType);
		}
		else if (packetType == 8)
		{
			int codecID = FLVUtils.getAudioCodec(byte0);
			int payloadOffset = 1;

			// codec 10 = AAC, has an extra header byte
			if (codecID == 10)
			{
				payloadOffset = 2;
			}

			smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
			smoothStreamingMediaPacket.setType(8);
			smoothStreamingMediaPacket.setTimecode(timecode);
			PacketFragment f = new PacketFragment(packetData, payloadOffset, packetSize - payloadOffset);
			smoothStreamingMediaPacket.getFragmentList().addPacketFragment(f);

		}
		else if (packetType == 18)
		{
			smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
			smoothStreamingMediaPacket.setType(18);
			smoothStreamingMediaPacket.setTimecode(timecode);
			// Data packets keep all packetSize bytes, starting at offset 0.
			PacketFragment f = new PacketFragment(packetData, 0, packetSize);
			smoothStreamingMediaPacket.getFragmentList().addPacketFragment(f);
		}

		return smoothStreamingMediaPacket;
	}

	/**
	 * Works like the audio and video builders, but sets no codec info on the chunk.
	 */
	public DvrChunk createDvrDataChunk(long chunkStartMsec, int sequence, int durationMsec,
			DvrPacketHolder dvrPacketHolder)
	{
		long mediaPacketStartTimecode = dvrPacketHolder.getPacketTimecode();
		long mediaPacketStartTimecode_90 = dvrPacketHolder.getPacketTimecode90();
		long mediaPacketStartUtc = dvrPacketHolder.getUtcTimecode();
		List<DvrMediaPacket> dvrMediaPacketList = toMediaPackets(dvrPacketHolder);

		DvrChunk dvrChunk = new DvrChunk();
		dvrChunk.setDvrStart(chunkStartMsec);
		dvrChunk.setDuration(durationMsec);
		dvrChunk.setUtcStart(mediaPacketStartUtc);
		dvrChunk.setPacketStart(mediaPacketStartTimecode);
		dvrChunk.setPacketStart90(mediaPacketStartTimecode_90);

		int bitrate = calculateBitrate(durationMsec, dvrMediaPacketList);
		dvrChunk.setBitrate(bitrate);

		DvrEncryptionInfoHolder dvrEncrypInfoHolder = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptionInfoHolder = dvrPacketHolder.getEncryptions();

		if (encryptionInfoHolder != null)
		{
			if(!CollectionUtils.isEmpty(encryptionInfoHolder.getEncrypts()))
			{
				for (IDvrEncryptionInfo encryptionInfo : encryptionInfoHolder.getEncrypts())
				{
					dvrEncrypInfoHolder.addEncryption(encryptionInfo);
				}
			}
		}

		dvrChunk.setEncrypts(dvrEncrypInfoHolder);
		DvrChunkHeader chunkHeader = createChunkHeader(chunkStartMsec, sequence, durationMsec, bitrate,
				dvrPacketHolder);
		byte[] fragmentListByes = buildChunkData(dvrMediaPacketList, chunkHeader);

		dvrChunk.setBytes(fragmentListByes);
		return dvrChunk;
	}

	/**
	 * Builds a zero-duration chunk from one metadata packet; packetStart90 is the millisecond
	 * timecode times 90, e.g. 1000 ms gives 90000 on a 90 kHz clock, and the chunk bytes are the
	 * whole header buffer.
	 */
	public DvrChunk createDvrOnMetadataChunk(long chunkStartMsec, long timecode, AMFPacket amfPacket)
	{
		DvrChunk dvrChunk = new DvrChunk();
		dvrChunk.setPacketStart(timecode);
		dvrChunk.setPacketStart90(timecode * 90);
		dvrChunk.setDvrStart(chunkStartMsec);
		dvrChunk.setDuration(0);

		DvrChunkHeader chunkHeader = createMetadataChunkHeader(chunkStartMsec, timecode, amfPacket);

		byte[] metadataChunkBytes = chunkHeader.getHeaderData().getBuffer();
		dvrChunk.setBytes(metadataChunkBytes);
		return dvrChunk;
	}

	/**
	 * Gives bits per second from the summed packet sizes; for example 250,000 bytes over 2000 ms
	 * gives 250,000 × 8 × 1000 / 2000 = 1,000,000. The product is computed in long before the int
	 * cast, and a duration of zero or less returns 0 instead of dividing.
	 */
	private final int calculateBitrate(long durationMsec, List<DvrMediaPacket> dvrMediaPacketList)
	{
		long mediaPacketListSizeBytes = 0;

		for (DvrMediaPacket p : dvrMediaPacketList)
		{
			mediaPacketListSizeBytes += p.getSmoothMediaPacket().getSize();
		}

		int chunkBitrate = 0;

		if (durationMsec > 0)
		{
			chunkBitrate = (int) ((mediaPacketListSizeBytes * 8 * 1000) / durationMsec);
		}

		return chunkBitrate;
	}
}
