/*
 * Turns stored DVR recordings into the pieces an HTTP player fetches: a binary bootstrap box
 * describing fragment timing, F4M playlist text for one or several bitrates, and media chunks
 * built from recorded audio, video and data. The box builders pick manifest entries, align them
 * into shifted entries, then write sizes and fields into a buffer that is sized in advance. Chunk
 * conversion parses recorded chunks into AMF packets, puts codec-config holders first, merges and
 * sorts the rest by timecode, and passes each holder through optional encryption before appending
 * it. The playlist builders read width, height and metadata from the codec and onMetaData manifest
 * entries and fill text templates.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	
	/**
	 * When non-null, every holder that reaches encryptAndAddHolder has its bytes replaced by the
	 * output of this encryptor before being appended to a chunk.
	 */
	private SanJoseEncryptor encryptor = null;
	
	/**
	 * Written as the bootstrap info version and incremented once per built box, so successive
	 * boxes from one adapter instance carry rising numbers.
	 */
	private int sequenceNumber = 0;

	/**
	 * Starts from the base class setting and lets a boolean application property override it; with
	 * a null context the base value is returned unchanged.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		boolean debug = super.isDebug(appCtx);

		if (appCtx != null)
			debug = appCtx.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 732 / 202), debug);

		return debug;
	}

	/**
	 * Routes a packet holder into the chunk by FLV type: 8 is audio, 9 is video, anything else
	 * (such as 18 data) goes through the final branch. Audio and video holders flagged as codec
	 * config are dropped here, so in-stream config packets never reach the chunk; the config
	 * holders built by generateVideoConfigHolder and generateAudioConfigHolder are created with
	 * the flag false and therefore pass.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		byte[] block = null;
		SanJoseTSHolder blockHolder = null;

		// audio
		if (holder.getType() == 8)
		{
			// A null block from holderToRTMPBlock silently skips the packet; the new holder keeps
			// the original payload length as its data length, so later encryption does not change
			// the counted data size.
			if (!holder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(holder);

				if (block != null)
				{
					blockHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					blockHolder.setDataLen(holder.getDataLen());

					encryptAndAddHolder(chunk, blockHolder);
				}
			}
		}
		// video
		else if (holder.getType() == 9)
		{
			// Video follows the same path as audio but also carries the key-frame flag, which
			// addHolderToChunk uses to count key frames.
			if (!holder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block == null)
					return;

				blockHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				blockHolder.setDataLen(holder.getDataLen());

				if (holder.getType() == 9)
					blockHolder.setKey(holder.isKey());

				encryptAndAddHolder(chunk, blockHolder);
			}
		}
		else
		{
			// Non-audio, non-video holders are converted even when flagged as config, since the
			// config check applies only to the two media types.
			block = SanJoseUtilities.holderToRTMPBlock(holder);

			if (block != null)
			{
				blockHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				blockHolder.setDataLen(holder.getDataLen());

				encryptAndAddHolder(chunk, blockHolder);
			}
		}
	}

	// encrypt before add
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		// If encryption returns null the holder keeps its original block, offset and length, so
		// the chunk receives the unencrypted bytes; on success offset resets to 0 and length
		// becomes the encrypted array length.
		if (holder == null)
			return;

		if (encryptor != null)
		{
			byte[] block = holder.getBlock();
			int offset = holder.getOffset();
			int len = holder.getLen();

			byte[] encryptedBlock = encryptor.encryptChunk(block, offset, len, true);
			if (encryptedBlock != null)
			{
				holder.setBlock(encryptedBlock);
				holder.setOffset(0);
				holder.setLen(encryptedBlock.length);
			}
		}

		addHolderToChunk(chunk, holder);
	}

	/**
	 * Updates the chunk's audio, video and key-frame counters by holder type, then appends the
	 * byte range and adds the holder's data length; a null chunk makes the call do nothing.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (chunk == null)
			return;

		byte[] block = holder.getBlock();

		switch (holder.getType())
		{
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;
		}
		
		// Offset and length come from the holder, which after encryption point at the whole
		// encrypted array.
		chunk.addBlock(block, holder.getOffset(), holder.getLen());
		chunk.incDataSize(holder.getDataLen());
	}

	class ABSTData
	{
		byte[] payload = null;
		long firstTimecode = -1;
		long lastTimecode = -1;
	}

	/**
	 * Builds a bootstrap box for one rendition of a multi-bitrate set; unlike getPlaylistAbst it
	 * asks getEntries with false as the last argument and passes the alignment through so entries
	 * are shifted to match the other renditions.
	 */
	@SuppressWarnings("unchecked")
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequests, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		try
		{
			if (dvrStore == null)
				return null;

			if (mbrAlignment != null)
				mbrAlignment.get(dvrStore.getStreamName());

			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest == null)
				return null;

			// The request is converted to the store's time scale only for selecting entries;
			// buildAbstBytes still receives the request as given.
			DvrPlaylistRequest playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequests);
			List<?> dvrEntries = getEntries(dvrStore, playlistRequest, false);
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;

			return buildAbstBytes(appCtx, dvrStore, (List<DvrManifestEntry>) dvrEntries, dvrStore.getStreamName(), playlistRequests, mbrAlignment);
		}
		catch (Exception ex)
		{
			// Any exception is logged with the store's context string and turns into a null result
			// instead of propagating.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(3 * 53, ""), JSON.lastIndexOf("", 11 * 63), dvrStore.getContextStr()), ex);
			ex.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Single-bitrate counterpart: entries are fetched with true as the last argument and no
	 * alignment is passed, so buildAbstBytes shifts them without a multi-bitrate reference.
	 */
	@SuppressWarnings("unchecked")
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequests)
	{
		try
		{
			if (dvrStore == null)
				return null;

			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest == null)
				return null;

			DvrPlaylistRequest playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequests);
			List<?> dvrEntries = getEntries(dvrStore, playlistRequest, true);
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;

			return buildAbstBytes(appCtx, dvrStore, (List<DvrManifestEntry>) dvrEntries, dvrStore.getStreamName(), playlistRequests, null);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(925 / 248, ""), Base64.subSequence(-50 - 3, ""), dvrStore.getContextStr()), ex);
			ex.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Writes the box in one pass: a capacity is summed field by field, the buffer is allocated,
	 * placeholders for the outer box, the movie sub-box and the fragment table are written, and
	 * each is back-filled by writeAtomSize once its content is complete. Returns null when the
	 * entry list or store is missing, when shifting yields nothing, or when any write throws.
	 */
	private final byte[] buildAbstBytes(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, List<DvrManifestEntry> dvrEntries, String streamName, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		boolean debug = isDebug(appCtx);
		
		if (CollectionUtils.isEmpty(dvrEntries))
			return null;

		if (dvrStore == null)
			return null;

		DvrPlayerAdapterContextSanJose ctx = createContext(appCtx);
		// Factor applied to entry times: the value later written as the time scale divided by
		// 1000. With a time scale of 1000 the factor is 1.0, so an entry start of 12345 becomes
		// 12345 in the box.
		double toSeconds = 1.0 * ctx.maxCacheEntries / 1000.0D;
		
		// create a shifted list by alignment
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, dvrStore, dvrEntries, playlistRequest, mbrAlignment);
		// An empty shifted list ends the build with null; the detailed log is only written when
		// the matching debug setting is on.
		if (CollectionUtils.isEmpty(shiftedEntries))
		{
			if (isMbrDebugOnEmptyShiftedEntries(appCtx))
				logDetailsWhenShiftingFails(dvrStore, dvrEntries, playlistRequest, mbrAlignment);

			return null;
		}

		int dvrEntriesCount = shiftedEntries.size();

		// The box is marked live only when both the request and the store report live.
		boolean isLive = playlistRequest.isLiveRequest();
		if (dvrStore != null)
			isLive = isLive && dvrStore.isLive();

		SanJoseRandomAccessBuffer os = null;

		long firstTimecode = -1;
		long lastTimecode = -1;

		try
		{
			String urlStr = JSON.lastIndexOf("", 3 * 59);
			String qualS = "";
			String IDs = "";
			String movieS = "";
			int trackIDC = 1;
			String hashURLS = "";

			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(dvrEntriesCount - 1);
			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", -61 - -24), dvrStore.getContextStr(), firstEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", -40 - -39), dvrStore.getContextStr(), lastEntry));

			}

			// Capacity for the buffer, added in the same order as the writes below; strings use
			// getABSTStringLength so their terminators are counted.
			int size = 0;

			size += 8;

			size += 4;
			size += 4;
			size++;

			size += 4;

			size += 8;
			size += 8;

			size += SanJoseUtilities.getABSTStringLength(streamName);

			size++;

			size++;

			size++;

			size += SanJoseUtilities.getABSTStringLength(urlStr);
			size += SanJoseUtilities.getABSTStringLength(qualS);
			size += SanJoseUtilities.getABSTStringLength(IDs);

			size++;

			size += 8;
			size += 4;
			size++;

			size += SanJoseUtilities.getABSTStringLength(movieS);
			size += 4;

			// Each track contributes two 4-byte integers, so one track adds 8 bytes.
			size += (trackIDC << 3);

			size++;

			size += 8;
			size += 4;
			size += 4;
			size++;

			size += SanJoseUtilities.getABSTStringLength(hashURLS);
			size += 4;

			// Sixteen bytes per shifted entry covers the fragment rows written later (4-byte id,
			// 8-byte time, 4-byte duration), because buildFragmentEntries never yields more rows
			// than there are entries; 10 entries reserve 160 bytes.
			size += (dvrEntriesCount << 4);

			os = new SanJoseRandomAccessBuffer(size);

			byte[] intBuffer = new byte[4];
			byte[] longBuffer = new byte[8];

			// box size, written once the box is complete
			long boxStart = os.getFilePointer();
			os.write(intBuffer);

			// box type
			os.write(Base64.subSequence(100 + 3, "").getBytes());

			// These three values are combined into the profile byte and reused for later flag
			// fields.
			int ee = 0;
			boolean pu = isLive;
			boolean ph = true;

			// version
			BufferUtils.longToByteArray(0x1, intBuffer, 0, 1);
			os.write(intBuffer, 0, 1);

			// flags
			BufferUtils.longToByteArray(0x0, intBuffer, 0, 3);
			os.write(intBuffer, 0, 3);

			// bootstrap info version
			BufferUtils.intToByteArray(sequenceNumber++, intBuffer, 0, 4);
			// Post-increment writes the current value and leaves the next one for the following
			// box.
			os.write(intBuffer);

			// profile
			int cp = (ee << 6) + (pu ? 32 : 0) + (ph ? 1 : 0);
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 63 * 57), dvrStore.getContextStr(), ee, pu, ph, cp));
			
			// For a live request with ph true the byte is 0 + 32 + 1 = 33; for recorded content it
			// is 1.
			BufferUtils.intToByteArray(cp, intBuffer, 0, 1);
			os.write(intBuffer, 0, 1);

			// time scale
			BufferUtils.longToByteArray(ctx.maxCacheEntries, longBuffer, 0, 4);
			// Only the low four bytes of the 8-byte buffer are written here, while the fragment
			// table below writes the same time scale through a 4-byte int conversion.
			os.write(longBuffer, 0, 4);

			// current media time
			long currentMediaTime = Math.round(toSeconds * lastEntry.start);
			// The last shifted entry's start, scaled by the factor, is written as the current
			// media time.
			BufferUtils.longToByteArray(currentMediaTime, longBuffer, 0, 8);
			os.write(longBuffer);

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(-5 - 53, ""), dvrStore.getContextStr(), currentMediaTime));

			// smpte Timecode offset
			BufferUtils.longToByteArray(0, longBuffer, 0, 8);
			os.write(longBuffer);

			// stream id
			os.write(streamName.getBytes());
			// Each text field is followed by a single zero byte as terminator.
			os.write(0);

			os.write(1);

			// serverurl
			os.write(0);

			os.write(1);
			os.write(urlStr.getBytes());
			os.write(0);

			os.write(qualS.getBytes());
			os.write(0);

			os.write(IDs.getBytes());
			os.write(0);

			os.write(1);

			// movie ID start
			long movieIdStart = os.getFilePointer();
			// Placeholder for the movie sub-box size; the bytes are overwritten by writeAtomSize
			// once the track table is written.
			os.write(intBuffer);

			os.write(Base64.subSequence(-59 - 57, "").getBytes());

			// mi is written as one byte and hw as three bytes, mirroring the version and flags
			// layout of the outer box.
			int mi = 1;
			int hw = ph ? 1 : 0;
			BufferUtils.longToByteArray(mi, intBuffer, 0, 1);
			os.write(intBuffer, 0, 1);

			BufferUtils.longToByteArray(hw, intBuffer, 0, 3);
			os.write(intBuffer, 0, 3);

			// track expression table
			os.write(1);
			os.write(movieS.getBytes());
			os.write(0);

			// track ID count
			BufferUtils.longToByteArray(trackIDC, intBuffer, 0, 4);
			os.write(intBuffer);

			// track ID and Entry
			int trackEntryCount = 1;
			// With trackIDC of 1 this runs once, writing entry number 1 followed by the total
			// shifted-entry count.
			for (int i = 0; i < trackIDC; i++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(55 * 3, ""), dvrStore.getContextStr(), i, trackEntryCount, dvrEntriesCount));

				BufferUtils.longToByteArray(trackEntryCount, intBuffer, 0, 4);
				os.write(intBuffer);

				BufferUtils.longToByteArray(dvrEntriesCount, intBuffer, 0, 4);
				os.write(intBuffer);

				trackEntryCount++;
			}

			// movie ID end
			os.writeAtomSize(movieIdStart);

			// The movie sub-box is closed first so its size excludes the fragment table that
			// follows.
			os.write(1);

			// frag table start
			long fragtblStart = os.getFilePointer();
			// Placeholder for the fragment table size, back-filled after all fragment rows are
			// written.
			os.write(intBuffer);

			os.write(Base64.subSequence(1643 / 250, "").getBytes());

			byte FragtblVer = 0x01;
			BufferUtils.longToByteArray(FragtblVer, intBuffer, 0, 1);
			os.write(intBuffer, 0, 1);

			BufferUtils.longToByteArray(ph ? 0x1 : 0x0, intBuffer, 0, 3);
			os.write(intBuffer, 0, 3);

			// time scale
			BufferUtils.intToByteArray(ctx.maxCacheEntries, intBuffer, 0, 4);
			os.write(intBuffer);

			os.write(1);

			os.write(hashURLS.getBytes());
			os.write(0);

			// Runs of entries with near-equal durations collapse into one row, using the default
			// chunk count from the context as the tolerance.
			FragmentEntries fe = buildFragmentEntries(shiftedEntries, ctx.defaultChunkCount);

			// Entry Count
			BufferUtils.longToByteArray(fe.entries.size(), intBuffer, 0, 4);
			// The row count written is the collapsed count, which may be smaller than the
			// shifted-entry count used for sizing.
			os.write(intBuffer);

			// each entry
			for (FragmentEntry ee2 : fe.entries)
			{
				// first frag number
				BufferUtils.longToByteArray(ee2.id, intBuffer, 0, 4);
				os.write(intBuffer);

				// Start and duration are scaled by the same factor; the duration is rounded and
				// narrowed to int for its 4-byte field.
				long ts1 = Math.round(toSeconds * ee2.startTime);
				int duration = (int) Math.round(toSeconds * ee2.duration);

				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 5 * 17), dvrStore.getContextStr(), ee2.id, ee2.startTime, ts1, ee2.duration, duration));

				// frag first time
				BufferUtils.longToByteArray(ts1, longBuffer, 0, 8);
				os.write(longBuffer);

				// duration
				BufferUtils.intToByteArray(duration, intBuffer, 0, 4);
				os.write(intBuffer);
			}

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(72 + 91, ""), dvrStore.getContextStr(), fe.totalDuration));

			// The fragment table and then the outer box are closed in nesting order, so the outer
			// size covers both sub-boxes.
			os.writeAtomSize(fragtblStart);

			//end fragment table

			//update box atom size
			os.writeAtomSize(boxStart);
			
			// The buffer contents stay readable through toArray after close.
			os.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 19 + 79), JSON.lastIndexOf("", 2 + 44), streamName), ex);
			ex.printStackTrace();
			return null;
		}
		
		if (os != null)
		{
			ABSTData abstPayloadData = new ABSTData();
			abstPayloadData.payload = os.toArray();
			abstPayloadData.firstTimecode = firstTimecode;
			abstPayloadData.lastTimecode = lastTimecode;
		}

		// Returns the filled buffer contents; if any write threw, the catch block above has
		// already returned null.
		return os.toArray();
	}

	/**
	 * Emits a row only when an entry's duration differs by more than i from the duration of the
	 * last emitted row, comparing with that row rather than the previous entry. With i = 20 and
	 * durations 4000, 4010, 3990, 6000, rows are made for 4000 and 6000 only. Row ids are the
	 * entry index plus one; totalDuration sums every entry, emitted or not.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> entries, int i)
	{
		FragmentEntries fe = new FragmentEntries();

		// first pass
		long totalDuration = 0;
		long lastDuration = -1;
		for (DvrMbrShiftedEntry ee : entries)
		{
			long duration = (ee.stop - ee.start);
			totalDuration += duration;

			if (lastDuration != -1 && Math.abs(duration - lastDuration) <= i )
				continue;

			FragmentEntry fe2 = new FragmentEntry(ee.index + 1, ee.start, duration);
			fe.entries.add(fe2);
			
			lastDuration = duration;
		}

		fe.totalDuration = totalDuration;

		return fe;
	}

	/**
	 * Builds one media chunk from up to three recorded chunks, returning null without a store or
	 * when neither audio nor video has both an entry and a chunk. Order matters: a placeholder
	 * holder goes first, then video and audio config holders, then all packets merged in timecode
	 * order, and finally the placeholder receives the chunk size.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, int chunkIndex, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntry,
			DvrChunk dataChunk, long chunkTimecodeOffset)
	{
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(appCtx);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(55 * 35, ""), JSON.lastIndexOf("", -22 - 33), dvrStore.getContextStr(), chunkIndex,
					videoEntry, audioEntry, dataEntry, chunkTimecodeOffset));

		boolean haveVideo = false;
		boolean haveAudio = false;
		// An entry without its chunk, or a chunk without its entry, counts as absent for the
		// checks below.
		if (videoEntry != null && videoChunk != null)
			haveVideo = true;
		if (audioEntry != null && audioChunk != null)
			haveAudio = true;

		if (!haveAudio && !haveVideo)
			return null;

		boolean haveData = false;
		if (dataEntry != null && dataChunk != null)
			haveData = true;
		// Chunks built here always use stream mode 1 and are marked not cacheable with no
		// encryption URL or repeater bytes.
		int streamMode = 1;

		long timecodeStart = 0;
		long timecodeEnd = 0;

		// Video timing wins when present; audio timing is used only for audio-only chunks.
		if (haveVideo)
		{
			if (videoEntry != null)
			{
				timecodeStart = videoEntry.getStartTimecode();
				timecodeEnd = videoEntry.getStopTimecode();
			}
		}
		else if (haveAudio)
		{
			if (audioEntry != null)
			{
				timecodeStart = audioEntry.getStartTimecode();
				timecodeEnd = audioEntry.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		// Duration is taken before the offset is applied, so it stays the entry's own length while
		// the start moves by chunkTimecodeOffset.
		long duration = (timecodeEnd - timecodeStart);

		timecodeStart = timecodeStart + chunkTimecodeOffset;

		chunk.setStartTimecode(timecodeStart);
		// Codec info is read from the chunks themselves, even when the matching entry is null.
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(streamMode);
		chunk.setDuration(duration);
		boolean ignoreAudioLess8bytes = false;

		// getThe audio/video encoder information

		if (audioChunk != null)
		{
			MediaCodecInfoAudio ai = audioChunk.getMediaInfoAudio();
			chunk.setCodecInfoAudio(ai);
			// MP3 audio
			ignoreAudioLess8bytes = (ai != null && ai.getCodecId() == 2) ? true : false;
		}
		if (videoChunk != null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

		// add a metadata holder
		byte[] block = new byte[8];
		// Eight-byte data holder of type 18: bytes 4 to 7 come from a fixed string and bytes 0 to
		// 3 stay zero until the chunk size is written into them at the end.
		System.arraycopy(Base64.subSequence(4 - 44, "").getBytes(), 0, block, 4, 4);
		// Added before any packet, so it is the first block of the chunk; the size write near the
		// end depends on that position.
		SanJoseTSHolder cacheHolder = new SanJoseTSHolder(18, -1, block, 0, block.length, timecodeStart);
		encryptAndAddHolder(chunk, cacheHolder);

		// read and parse the video chunk
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		// The same timecode offset is applied to every parsed packet, matching the shift of the
		// chunk start.
		if (videoChunk != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, chunkTimecodeOffset);

		// read and parse the audio chunk
		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, chunkTimecodeOffset);

		// read and parse the data chunk
		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
		if (dataChunk != null)
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, chunkTimecodeOffset);

		//add the video codec information
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// Config holders are built from the first packet of each stream and stamped with the
			// chunk start timecode, so they precede every sorted packet.
			SanJosePacketHolder holder = generateVideoConfigHolder(timecodeStart, videoPackets.get(0));
			if (holder != null)
				addPacketHolder(chunk, holder);
		}

		// add the audio codec information
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			SanJosePacketHolder holder = generateAudioConfigHolder(timecodeStart, audioPackets.get(0));
			if (holder != null)
				addPacketHolder(chunk, holder);
		}

		// now combine and sort all the packets
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// Audio, video and data packets are pooled and sorted together so the chunk interleaves
		// them by time.
		if (audioPackets != null && !audioPackets.isEmpty())
			packets.addAll(audioPackets);

		if (videoPackets != null && !videoPackets.isEmpty())
			packets.addAll(videoPackets);

		if (dataPackets != null && !dataPackets.isEmpty())
			packets.addAll(dataPackets);

		// sort by timecode
		Collections.sort(packets, new PacketTimeComparator());

		if (packets != null && !packets.isEmpty())
		{
			for (int i = 0; i < packets.size(); i++)
			{
				AMFPacket amfPacket = packets.get(i);
				
				// special case for mp3 audio - skip packets of 5 bytes or less
				if (ignoreAudioLess8bytes && amfPacket.getData().length <=5)
					continue;
				
				// Each packet becomes a holder with no extra offset; config packets among them are
				// later dropped by addPacketHolder.
				SanJosePacketHolder packet = createPacketHolder(amfPacket, 0);
				
				addPacketHolder(chunk, packet);
			}
		}

		// The first block is the placeholder added above; its first four bytes receive the chunk's
		// total size.
		LiveStreamingSanJoseBlock lcb = chunk.getBlockList().get(0);
		BufferUtils.longToByteArray(chunk.getSize(), lcb.getBuffer(), lcb.getOffset(), 4);

		if (debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(JSON.lastIndexOf("", 1473 / 222), Base64.subSequence(73 - 23, ""), dvrStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(),
							chunk.getDataSize()));
		}

		return chunk;
	}// end convertDvrChunks

	/**
	 * Returns a holder only when the first video packet is H.264 and createPacketHolder attached
	 * codec info to it, which happens when that packet is a config packet that decodes; otherwise
	 * null.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket videoPacket)
	{
		SanJosePacketHolder configHolder = null;

		SanJosePacketHolder holder = createPacketHolder(videoPacket, 0);
		if (holder.getCodec() == 7)
		{
			// only supports H264
			MediaCodecInfoVideo ci = (MediaCodecInfoVideo) holder.getCodecInfo();
			if (ci != null)
			{
				byte[] r = ci.getCodecConfig();
				if (r != null)
				{
					// A five-byte header precedes the config bytes, matching the five-byte offset
					// createPacketHolder skips when it reads an H.264 config back.
					byte[] b = new byte[r.length + 5];

					b[0] = 0x17;
					b[1] = 0x00;
					System.arraycopy(r, 0, b, 5, r.length);

					AMFPacket p = new AMFPacket(9, 0, b.length);
					p.setAbsTimecode(timecode);
					p.addData(b, 0, b.length);

					// Created with the config flag false so addPacketHolder does not drop it.
					configHolder = new SanJosePacketHolder(p, 9, 7, false, timecode);
				}
			}
		}
		return configHolder;
	}

	/**
	 * Same pattern for AAC: a holder is returned only when the first audio packet carried
	 * decodable AAC config; otherwise null.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket audioPacket)
	{
		SanJosePacketHolder configHolder = null;

		SanJosePacketHolder holder = createPacketHolder(audioPacket, 0);
		if (holder.getCodec() == 10)
		{
			// only supports AAC
			MediaCodecInfoAudio ci = (MediaCodecInfoAudio) holder.getCodecInfo();
			if (ci != null)
			{
				byte[] r = ci.getCodecConfig();
				if (r != null)
				{
					// Two header bytes precede the config, matching the two-byte offset used when
					// createPacketHolder decodes an AAC config.
					byte[] b = new byte[r.length + 2];

					b[0] = (byte) 0xAF;
					b[1] = 0x00;
					System.arraycopy(r, 0, b, 2, r.length);

					AMFPacket p = new AMFPacket(8, 0, b.length);
					p.setAbsTimecode(timecode);
					p.addData(b, 0, b.length);
					configHolder = new SanJosePacketHolder(p, 8, 10, false, timecode);
				}
			}
		}

		return configHolder;
	}

	/**
	 * Wraps a packet with its type, codec, config flag and timecode plus offset. For H.264 and AAC
	 * config packets it decodes the configuration and attaches codec info holding the raw config
	 * bytes, which the generate methods later copy.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket amfPacket, long offset)
	{
		long timecode = amfPacket.getAbsTimecode();
		boolean isConfig = FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);
		int type = amfPacket.getType();
		int codec = 0;

		if (type == 8)
			codec = FLVUtils.getAudioCodec(amfPacket);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(amfPacket);

		// The config flag is true for either audio or video config, independent of the packet
		// type.
		SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, type, codec, isConfig, timecode + offset);
		if (type == 9)
		{
			boolean isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
			holder.setKey(FLVUtils.isVideoKeyFrame(amfPacket));
			if (isCodecConfig && codec == 7)
			{
				// only supports H264
				H264CodecConfigInfo ci = amfPacket.getSize() > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
				if (ci != null)
				{
					// Everything after the first five bytes is stored as the codec config, so a
					// 40-byte packet yields 35 config bytes.
					byte[] b = new byte[amfPacket.getSize() - 5];
					System.arraycopy(amfPacket.getData(), 5, b, 0, b.length);

					MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
					videoCodecInfo.setCodecId(7);
					videoCodecInfo.setVideoLevel(ci.levelIDC);
					videoCodecInfo.setVideoProfile(ci.profileIDC);
					videoCodecInfo.setVideoWidth(ci.width);
					videoCodecInfo.setVideoHeight(ci.height);
					videoCodecInfo.setDisplayWidth(ci.displayWidth);
					videoCodecInfo.setDisplayHeight(ci.displayHeight);
					videoCodecInfo.setFrameRate(ci.frameRate);
					videoCodecInfo.setCodecConfig(b);

					holder.setCodecInfo(videoCodecInfo);
				}
			}
		}
		else if (type == 8)
		{
			if (FLVUtils.isAudioCodecConfig(amfPacket) && codec == 10)
			{
				AACFrame aacFrame = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
				if (aacFrame != null)
				{
					// Everything after the first two bytes is kept as the AAC config, so a 4-byte
					// packet yields 2 config bytes.
					byte[] b = new byte[amfPacket.getSize() - 2];
					System.arraycopy(amfPacket.getData(), 2, b, 0, b.length);

					MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(10);
					audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
					audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
					audioCodecInfo.setAudioChannels(aacFrame.getChannels());
					audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					audioCodecInfo.setCodecConfig(b);

					holder.setCodecInfo(audioCodecInfo);
				}
			}
			// MP3 packets of at least 5 bytes have their four bytes from offset 1 checked for a
			// frame header; a zero sync result skips decoding.
			if (codec == 2 && amfPacket.getSize() >= 5)
			{
				byte[] mp3header = new byte[4];
				MP3HeaderData headerData = new MP3HeaderData();
				System.arraycopy(amfPacket.getData(), 1, mp3header, 0, 4);

				int mp3headerInt = MP3BufferedDecoder.syncHeader((byte) 0, mp3header, headerData);
				if (mp3headerInt != 0)
				{
					MP3BufferedDecoder.decodeHeader(mp3headerInt, 0, headerData);
					// Channel mode 3 maps to one channel and every other mode, including unlisted
					// values, to two.
					int channels = 2;
					switch (headerData.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
					}

					MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(2);
					audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					audioCodecInfo.setAudioChannels(channels);
					audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}
			}
		}

		return holder;
	}

	/**
	 * Produces the single-bitrate F4M text: entries are fetched, codec and onMetaData entries are
	 * looked up at the first entry's start, and the overloaded builder assembles the text. An
	 * empty entry list is logged as a warning and yields null, as does any exception.
	 */
	@SuppressWarnings("unchecked")
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequests)
	{
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(appCtx);

		try
		{
			// The request is passed without time-scale conversion here; the overloaded builder
			// converts it itself.
			List<?> dvrEntries = getEntries(dvrStore, playlistRequests, true);
			if (dvrEntries == null || dvrEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", -61 - -54), Base64.subSequence(49 - -32, ""), dvrStore.getContextStr()));
				return null;
			}

			// get the codec info
			long timecode = ((DvrManifestEntry) dvrEntries.get(0)).getStartTimecode();
			IDvrManifest manifest = dvrStore.getManifest();
			DvrManifestCodecEntry codecEntry = null;
			// Both lookups use the same timecode, so dimensions and metadata describe the start of
			// the playlist window.
			DvrManifestCodecEntry codecManifestEntry = manifest.getCodecEntryForTime(timecode);
			if (codecManifestEntry != null && (codecManifestEntry instanceof DvrManifestCodecEntry))
				codecEntry = codecManifestEntry;

			// get the onMetaData info
			DvrManifestOnMetadataEntry metadataEntry = null;
			DvrManifestOnMetadataEntry metadataManifestEntry = manifest.getMetadataEntryForTime(timecode);
			if (metadataManifestEntry != null && (metadataManifestEntry instanceof DvrManifestOnMetadataEntry))
				metadataEntry = metadataManifestEntry;

			// build the manifest
			String playlistF4M = getPlaylistF4M(appCtx, dvrStore, dvrStore.getStreamName(), (List<DvrManifestEntry>) dvrEntries, codecEntry, metadataEntry, playlistRequests);
			// Debug output goes to standard output rather than the logger.
			if (debug)
				System.out.println(Base64.subSequence(196 / 34, "") + playlistF4M);

			return playlistF4M;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(268 / 74, ""), Base64.subSequence(-30 - 31, ""), dvrStore.getContextStr()), ex);
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Copies the entry's bytes into a fresh buffer on a new packet; with null or empty data the
	 * packet is returned without a buffer set.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metadataEntry)
	{
		AMFPacket onMetaDataPacket = new AMFPacket();

		byte[] data = metadataEntry.getData();
		if (data != null)
		{
			int l = data.length;
			if (l > 0)
			{
				byte[] metaDataBuffer = new byte[l];
				System.arraycopy(data, 0, metaDataBuffer, 0, l);
				onMetaDataPacket.setDataBuffer(metaDataBuffer);
			}
		}

		return onMetaDataPacket;
	}

	/**
	 * Wraps the metadata as a type 18 holder, converts it to a block, and records a payload window
	 * starting 11 bytes in and ending 4 bytes before the end. A 100-byte block gives bsize 85;
	 * blocks of 15 bytes or fewer give bsize of 0 or less, which hasMetaBlock treats as no
	 * metadata.
	 */
	private final MetaBlockHolder buildMetaBlockHolder(DvrManifestOnMetadataEntry metadataEntry, long timecodeStart)
	{
		MetaBlockHolder mbh = new MetaBlockHolder();
		if (metadataEntry == null)
			return null;

		// add onMetaData
		AMFPacket amfPacket = createAMFPacketFromMetadataRecord(metadataEntry);
		if (amfPacket == null)
			return null;

		// use the holderToRTMPBlock to get the data as a byte array
		SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecodeStart);
		mbh.block = SanJoseUtilities.holderToRTMPBlock(holder);
		mbh.boffset = 11;
		mbh.bsize = mbh.block.length - 15;

		int skip = 0;
		if (mbh.block[mbh.boffset + skip] == 0)
			skip++;

		return mbh;
	}

	/**
	 * Returns 0 x 0 when there is no block, when parsing throws, or when the list has fewer than
	 * two items; otherwise reads width and height from item 1.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder mbh)
	{
		DimensionHolder dim = new DimensionHolder(0, 0);
		if (mbh == null || mbh.block == null)
			return dim;

		AMFDataList amfList = null;

		try
		{
			// Parse failures are swallowed, leaving amfList null so the size check below returns
			// the zero dimensions.
			amfList = new AMFDataList(mbh.block, mbh.boffset, mbh.bsize);
		}
		catch (Exception e)
		{

		}

		if (amfList == null || amfList.size() < 2)
			return dim;

		// Item 1 holds the metadata values; types 3 and 8 are the AMF object and mixed-array
		// forms, read through their own classes with the same two keys.
		int type = amfList.getType(1);
		// object
		if (type == 3)
		{
			AMFDataObj amfObj = (AMFDataObj) amfList.get(1);

			dim.width = amfObj.getInt(Base64.subSequence(48 - -59, ""));
			dim.height = amfObj.getInt(Base64.subSequence(91 - 43, ""));
		}
		// mixed array
		else if (type == 8)
		{
			AMFDataMixedArray mxdArray = (AMFDataMixedArray) amfList.get(1);
			dim.width = mxdArray.getInt(JSON.lastIndexOf("", -30 - 39));
			dim.height = mxdArray.getInt(Base64.subSequence(47 * 43, ""));
		}

		return dim;
	}

	/**
	 * Assembles the single-bitrate playlist text line by line. Dimensions come from the codec
	 * entry and fall back to the onMetaData block, the base64 metadata is embedded when present,
	 * and live requests get the storage-window line while recorded ones get a duration in whole
	 * seconds.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, String recordedStreamName, List<DvrManifestEntry> entryList, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry metadataEntry,
			DvrPlaylistRequest playlistRequest)
	{
		if (CollectionUtils.isEmpty(entryList))
			return null;

		boolean debug = false;
		if (appCtx != null)
			debug = isDebug(appCtx);

		DvrPlayerAdapterContextSanJose ctx = createContext(appCtx);

		try
		{
			// get the first time code
			long timecode = 0L;

			// Live needs both the store and the request to be live; the session name then comes
			// from the file extension setting, otherwise from the session key.
			boolean isLive = dvrStore.isLive() && playlistRequest.isLiveRequest();

			if (playlistRequest != null)
				timecode = playlistRequest.getPlaylistStart();

			String sessionName = isLive ? ctx.fileExtension : ctx.sessionKey;

			// Get duration for recorded content
			long duration1 = 0;
			long duration2 = 0;
			int durationInt = 0;

			int entryCount = entryList.size();
			// Duration is whole seconds between the first start and last stop, each divided by
			// 1000 first; a start of 5000 and stop of 65999 give 5 and 65, so 60. With a single
			// entry it stays 0.
			if (entryCount > 1)
			{
				DvrManifestEntry firstEntry = entryList.get(0);
				long start1 = firstEntry.getStartTimecode();
				duration1 = start1 / 1000;

				DvrManifestEntry lastEntry = entryList.get(entryCount - 1);
				long stop1 = lastEntry.getStopTimecode();
				duration2 = stop1 / 1000;

				durationInt = (int) (duration2 - duration1);

				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(1235 / 207, ""), firstEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 21 * 31), lastEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 123 + 74), duration1, duration2, durationInt));
				}
			}

			StringBuffer playlist = new StringBuffer();
			DimensionHolder dim = new DimensionHolder(0, 0);

			String urlId = JSON.lastIndexOf("", -30 + 33);

			// Dimensions are taken only from a codec entry whose video info reports video.
			if (codecEntry != null)
			{
				MediaCodecInfoVideo ci = codecEntry.getVideoCodec();
				if (ci != null && ci.isVideo())
				{
					dim.width = ci.getVideoWidth();
					dim.height = ci.getVideoHeight();
				}
			}

			if (playlistRequest != null)
			{
				// The converted playlist start replaces the raw one as the timecode for the
				// metadata holder.
				DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, playlistRequest);
				if (dvrPlaylistRequest != null)
					timecode = dvrPlaylistRequest.getPlaylistStart();
			}

			// Metadata dimensions are read only when the codec entry left width or height at zero
			// or below.
			MetaBlockHolder mbh = buildMetaBlockHolder(metadataEntry, timecode);
			if ((dim.height <= 0 || dim.width <= 0) && hasMetaBlock(mbh))
				dim = readDimensions(mbh);

			// The base64 text covers only the payload window, not the block's leading and trailing
			// bytes.
			String metaDataBase64 = null;
			if (hasMetaBlock(mbh))
				metaDataBase64 = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);

			playlist.append(Base64.subSequence(24 - 35, ""));
			playlist.append(JSON.lastIndexOf("", 39 * 3) + ctx.storagePath + Base64.subSequence(112 - 48, "") + "\n");

			if (recordedStreamName != null)
				playlist.append(JSON.lastIndexOf("", -36 - -35) + normalizeText(recordedStreamName) + Base64.subSequence(49 * 49, "") + "\n");

			// width and height first
			if (dim.width > 0 && dim.height > 0)
			{
				playlist.append(Base64.subSequence(566 / 155, "") + dim.width + JSON.lastIndexOf("", 239 / 37) + "\n");
				playlist.append(JSON.lastIndexOf("", 84 + 28) + dim.height + JSON.lastIndexOf("", 862 / 223) + "\n");
			}

			playlist.append(Base64.subSequence(48 - 10, "") + ctx.playlistPath + Base64.subSequence(20 + 27, "") + "\n");

			playlist.append(Base64.subSequence(949 / 141, "") + sessionName + Base64.subSequence(69 + 35, "") + "\n");
			playlist.append(Base64.subSequence(403 / 79, "") + ctx.chunkTemplate + Base64.subSequence(41 * 63, "") + "\n");

			String streamPropertiesXml = JSON.lastIndexOf("", 35 * 11);
			// When the storage path differs from a fixed value, the store's window seconds are
			// formatted into the line; a window of zero or less is written as -1.
			if (!JSON.lastIndexOf("", 44 + 17).equals(ctx.storagePath))
			{
				int dvrStorageWindowSeconds = dvrStore.getDvrStorageWindowSeconds();
				if (dvrStorageWindowSeconds <= 0)
					dvrStorageWindowSeconds = -1;

				streamPropertiesXml = String.format(Base64.subSequence(73 + 50, ""), dvrStorageWindowSeconds);
			}

			if (isLive)
			{
				playlist.append("\t" + streamPropertiesXml + "\n");
			}
			else
			{
				playlist.append(JSON.lastIndexOf("", 17 - -11) + durationInt + JSON.lastIndexOf("", 946 / 169) + "\n");
			}

			// This constant is substituted into both templates below as the timecode value.
			int baseTranstime = 125000;

			// custom box info
			String customBoxInfo = "";

			String width_Height = "";
			if (dim.width > 0 && dim.height > 0)
				width_Height = JSON.lastIndexOf("", 689 / 201) + dim.width + Base64.subSequence(61 - 54, "") + dim.height + JSON.lastIndexOf("", 42 - -10);

			// Width and height text is included only when both dimensions are positive.
			playlist.append(JSON.lastIndexOf("", 211 / 50) + width_Height + customBoxInfo + JSON.lastIndexOf("", 1328 / 221)
					+ replaceStartTimecode(JSON.lastIndexOf("", 366 / 81).replace("", getRandomStringOrEmpty(dvrStore)), baseTranstime) + JSON.lastIndexOf("", 1013 / 153) + "\n");

			if (metaDataBase64 != null)
			{
				playlist.append(JSON.lastIndexOf("", 325 / 72) + metaDataBase64 + Base64.subSequence(698 / 156, "") + "\n");
			}

			playlist.append(Base64.subSequence(-57 - 31, ""));
			// The stop template receives baseTranstime as its value, not duration1.
			playlist.append(Base64.subSequence(102 + 92, "") + urlId + Base64.subSequence(39 * 19, "") + replaceStopTimecode(Base64.subSequence(-12 - -44, ""), duration1, baseTranstime) + Base64.subSequence(634 / 120, "") + "\n");
			playlist.append(Base64.subSequence(-28 - 10, ""));
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 49 * 33), playlist.toString()));
			
			return playlist.toString();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(38 + 101, ""), JSON.lastIndexOf("", 515 / 95), recordedStreamName), ex);
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * A fresh context is built from the DVR properties on every call, so setting changes apply to
	 * the next request.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties props = getDvrProperties(appCtx);
		return new DvrPlayerAdapterContextSanJose(props, appCtx);
	}

	/**
	 * Replaces every occurrence of one token with the decimal text of stopTime and returns the new
	 * string.
	 */
	private final String replaceStopTimecode(String str, long startTime, long stopTime)
	{
		return str.replace(JSON.lastIndexOf("", 20 - 35), "" + stopTime);
	}

	/**
	 * Writes startTime in place of one token and removes every occurrence of a second token.
	 */
	private final String replaceStartTimecode(String str, long startTime)
	{
		return str.replace(JSON.lastIndexOf("", -5 - 24), "" + startTime).replace(Base64.subSequence(843 / 134, ""), "");
	}

	/**
	 * Returns the input unchanged.
	 */
	private final String normalizeText(String s)
	{
		return s;
	}

	/**
	 * The constructor takes height before width.
	 */
	class DimensionHolder
	{
		public int height = 0;
		public int width = 0;

		DimensionHolder(int h, int w)
		{
			height = h;
			width = w;
		}
	}

	/**
	 * Block bytes plus the start and length of the AMF payload inside them.
	 */
	class MetaBlockHolder
	{
		public byte[] block = null;
		public int boffset = 0;
		public int bsize = 0;
	}

	/**
	 * Collapsed fragment rows plus the summed duration of every entry that went into them.
	 */
	protected class FragmentEntries
	{
		public long totalDuration;
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();

		@Override
		public String toString()
		{
			return String.format(JSON.lastIndexOf("", 13 * 21), entries.size(), totalDuration);
		}
	}

	/**
	 * One fragment row: the id of the first fragment it covers, its start time and the shared
	 * duration.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;

		public FragmentEntry(long id, long start, long duration)
		{
			this.id = id;
			this.startTime = start;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(Base64.subSequence(-54 - 59, ""), id, startTime, duration);
		}
	}

	/**
	 * Builds one playlist covering every stream of the index, pairing stream names and bitrates by
	 * position. Each rendition must resolve a store, have entries and produce shifted entries; any
	 * failure returns null for the whole playlist. Overall dimensions, storage window and duration
	 * are combined across renditions before the header is written, then the per-rendition text is
	 * appended.
	 */
	@SuppressWarnings("unchecked")
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appCtx, String playlistId, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String fileExpression, IHTTPStreamerSanJoseIndex sanJoseIndex, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrAlignment)
	{
		// Without a request the playlist is treated as live until some store reports it is not.
		boolean isLiveRequest = true;
		if (playlistRequest != null)
			isLiveRequest = playlistRequest.isLiveRequest();

		boolean debug = isDebug(appCtx);

		DvrPlayerAdapterContextSanJose ctx = createContext(appCtx);

		StringBuffer sb = new StringBuffer();

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("", 9 * 53), JSON.lastIndexOf("", 1125 / 243), playlistRequest, appInstance.getName(), dvrSessionInfo, fileExpression));
		
		long duration = -1;

		try
		{
			DimensionHolder dim = new DimensionHolder(0, 0);

			List<Long> bitrates = sanJoseIndex.getBitrates();
			List<String> streamNames = sanJoseIndex.getStreamNames();
			int sliceMaxDuration = 0;
			StringBuffer streamsBuf = new StringBuffer();
			// The bitrate list must have at least as many items as the name list, since it is read
			// with the same index.
			for (int i = 0; i < streamNames.size(); i++)
			{
				DimensionHolder dim2 = new DimensionHolder(0, 0);

				String streamName = streamNames.get(i);
				String streamVersion = dvrSessionInfo.getStreamVersionName(streamName, true);

				// The store is resolved through the session's versioned stream name, not the plain
				// stream name.
				IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), streamVersion);
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(958 / 216, ""), Base64.subSequence(991 / 235, ""), streamName));
					return null;
				}

				// One recorded rendition makes the whole playlist non-live.
				if (!dvrStore.isLive())
					isLiveRequest = false;

				if (mbrAlignment != null)
					mbrAlignment.get(dvrStore.getStreamName());

				IDvrManifest manifest = dvrStore.getManifest();

				// Entries are selected with the converted request, while shifting uses the
				// original request, as in buildAbstBytes.
				DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
				List<?> dvrEntries = getEntries(dvrStore, dvrPlaylistRequest, true);
				if (dvrEntries == null || dvrEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(49 * 49, ""), JSON.lastIndexOf("", 15 + 37), dvrStore.getContextStr()));
					return null;
				}
				
				// create a shifted list by alignment
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, dvrStore, (List<DvrManifestEntry>)dvrEntries, playlistRequest, mbrAlignment);
				if (CollectionUtils.isEmpty(shiftedEntries))
				{
					if (isMbrDebugOnEmptyShiftedEntries(appCtx))
						logDetailsWhenShiftingFails(dvrStore, (List<DvrManifestEntry>)dvrEntries, playlistRequest, mbrAlignment);
						
					return null;
				}

				// get codec info for this version at this time
				DvrManifestCodecEntry codecEntry = null;
				// Codec and metadata are looked up at the converted playlist start for this
				// rendition.
				DvrManifestCodecEntry codecManifestEntry = manifest.getCodecEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				if (codecManifestEntry != null && (codecManifestEntry instanceof DvrManifestCodecEntry))
					codecEntry = codecManifestEntry;

				// get metadata for this version at this time
				DvrManifestOnMetadataEntry metadataEntry = null;
				DvrManifestOnMetadataEntry metadataManifestEntry = manifest.getMetadataEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				if (metadataManifestEntry != null && (metadataManifestEntry instanceof DvrManifestOnMetadataEntry))
					metadataEntry = metadataManifestEntry;

				String streamId = Base64.subSequence(15 + 2, "");

				// Dimensions are collected only for stores that report video.
				if (dvrStore.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo ci = codecEntry.getVideoCodec();
					if (ci != null && ci.isVideo())
					{
						dim2.width = ci.getVideoWidth();
						dim2.height = ci.getVideoHeight();
					}
				}

				MetaBlockHolder mbh = buildMetaBlockHolder(metadataEntry, dvrPlaylistRequest.getPlaylistStart());
				if (dvrStore.hasVideo() && (dim2.width <= 0 || dim2.height <= 0) && hasMetaBlock(mbh))
				{
					DimensionHolder dim3 = readDimensions(mbh);
					// Metadata dimensions replace the codec ones only when their width is larger.
					if (dim3.width > dim2.width)
					{
						dim2.width = dim3.width;
						dim2.height = dim3.height;
					}
				}

				String metaDataBase64 = null;
				if (hasMetaBlock(mbh))
					metaDataBase64 = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);

				long timecodeStart = 0;
				long timecodeEnd = 0;

				int entryCount = shiftedEntries.size();
				// The span is in whole seconds: first start 2000 and last stop 122500 give a start
				// of 2 and a span of 120. With one entry both stay 0.
				if (entryCount > 1)
				{
					long firstTimecodeStart = 0;
					long secondTimecodeEnd = 0;

					// regular stream
					DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
					firstTimecodeStart = firstEntry.start;
					DvrMbrShiftedEntry lastEntry = shiftedEntries.get(entryCount - 1);
					secondTimecodeEnd = lastEntry.stop;

					timecodeStart = Math.round(firstTimecodeStart) / 1000;
					timecodeEnd = Math.round((secondTimecodeEnd - firstTimecodeStart) / 1000);
				}

				// Duration becomes the shortest span across renditions; spans 120, 118 and 121
				// give 118. Once it is 0 later renditions leave it at 0.
				if (duration == -1)
					duration = timecodeEnd;

				if (duration > 0)
					duration = Math.min(duration, timecodeEnd);

				long bitrateVal = bitrates.get(i).longValue();
				// Integer division floors the value and the result is raised to at least 1; 800000
				// gives 781, and 500 gives 1.
				long bitrateKbps = bitrateVal / 1024;

				if (bitrateKbps <= 0)
					bitrateKbps = 1;

				String bitrateStr = bitrateVal + "";
				String bitrateKBps = bitrateKbps + "";

				String customBoxInfo = "";
				if (dim2.width > 0 && dim2.height > 0)
				{
					customBoxInfo = Base64.subSequence(54 - 26, "") + dim2.width + Base64.subSequence(75 + 33, "") + dim2.height + Base64.subSequence(-46 - 24, "");

					// update the hardcoded width and height tags for playlist
					if (dim2.width > dim.width)
						dim.width = dim2.width;
					// Overall width and height are maximised separately, so they can come from
					// different renditions.
					if (dim2.height > dim.height)
						dim.height = dim2.height;
				}

				// The smallest positive storage window across renditions wins; renditions with
				// zero or less are ignored.
				int maxContentSlice_Probably = dvrStore.getDvrStorageWindowSeconds();
				if (maxContentSlice_Probably > 0)
					if (sliceMaxDuration == 0)
						sliceMaxDuration = maxContentSlice_Probably;
					else
						sliceMaxDuration = Math.min(sliceMaxDuration, maxContentSlice_Probably);

				String urlId2 = JSON.lastIndexOf("", 16 - -19) + bitrateStr;

				// The stop template receives this rendition's bitrate as its value.
				streamsBuf.append(JSON.lastIndexOf("", 503 / 91) + urlId2 + JSON.lastIndexOf("", -29 - 42) + streamId + JSON.lastIndexOf("", 25 * 61)
						+ replaceStopTimecode(Base64.subSequence(-3 - 24, ""), timecodeStart, bitrateVal) + Base64.subSequence(270 / 76, "") + "\n");
				streamsBuf.append(String.format(JSON.lastIndexOf("", 29 - 22), urlId2, customBoxInfo, bitrateKBps,
						replaceStartTimecode(Base64.subSequence(815 / 205, "").replace("", getRandomStringOrEmpty(dvrStore)), bitrateVal)) + "\n");

				if (metaDataBase64 != null)
				{
					streamsBuf.append(JSON.lastIndexOf("", 207 / 31) + metaDataBase64 + Base64.subSequence(53 - -56, "") + "\n");
				}
				streamsBuf.append(JSON.lastIndexOf("", 59 * 29));
			}


			// The header is written only after the loop because it needs the combined dimensions,
			// window and duration.
			sb.append(Base64.subSequence(45 * 27, ""));
			sb.append(JSON.lastIndexOf("", 27 * 33) + ctx.storagePath + Base64.subSequence(35 + 22, "") + "\n");

			if (fileExpression != null)
			{
				sb.append(JSON.lastIndexOf("", 52 - -15) + normalizeText(fileExpression) + Base64.subSequence(27 * 31, "") + "\n");
			}


			if (dim.width > 0 && dim.height > 0)
			{
				sb.append(JSON.lastIndexOf("", 30 + 119) + dim.width + JSON.lastIndexOf("", 51 - -55) + "\n");
				sb.append(JSON.lastIndexOf("", 163 / 50) + dim.height + JSON.lastIndexOf("", 55 - 49) + "\n");
			}

			sb.append(Base64.subSequence(116 + 22, "") + ctx.playlistPath + Base64.subSequence(-37 - -2, "") + "\n");

			String sessionName = isLiveRequest ? ctx.fileExtension : ctx.sessionKey;

			// MBR
			sb.append(Base64.subSequence(108 - 92, "") + sessionName + JSON.lastIndexOf("", 51 * 21) + "\n");
			sb.append(Base64.subSequence(13 * 61, "") + ctx.chunkTemplate + Base64.subSequence(22 - -9, "") + "\n");

			String videoBitrateStr = Base64.subSequence(61 + 27, "");
			// The combined window is written when positive and -1 otherwise.
			if (!JSON.lastIndexOf("", 9 * 61).equals(ctx.storagePath))
				videoBitrateStr = String.format(JSON.lastIndexOf("", -50 - 40), (sliceMaxDuration > 0 ? sliceMaxDuration : -1));

			if (isLiveRequest)
			{
				sb.append("\t" + videoBitrateStr + "\n");
			}
			else
			{
				sb.append(Base64.subSequence(5 * 51, "") + duration + Base64.subSequence(99 + 93, "") + "\n");
			}
			// Rendition text goes after the header in the order of the index's stream names.
			sb.append(streamsBuf);

			sb.append(Base64.subSequence(1092 / 193, ""));

			String manifestString = sb.toString();
			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(622 / 127, ""), manifestString));
			}


			return manifestString;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 4 - 15), Base64.subSequence(-64 - 14, ""), playlistId), ex);
			ex.printStackTrace();
		}

		return null;
	}

	private final String getRandomStringOrEmpty(IDvrStreamStore dvrStore)
	{
		// A non-null store must be a DvrStreamStoreBase; any other implementation throws on the
		// cast and ends the calling builder with null.
		String result = "";
		if (dvrStore != null)
			result = ((DvrStreamStoreBase) dvrStore).getSanJoseRandomString();

		return result;
	}

	/**
	 * A block counts as usable only when its payload length is positive.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder mbh)
	{
		return (mbh != null && mbh.block != null && mbh.bsize > 0) ? true : false;
	}
}
