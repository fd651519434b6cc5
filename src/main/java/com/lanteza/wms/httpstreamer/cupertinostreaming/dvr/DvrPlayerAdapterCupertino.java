/*
 * Turns a recorded (DVR) stream into segment playlists and into packetized media chunks for
 * segmented HTTP playback. A playlist request enters through getAbsolutePlaylist or
 * getMultibitrateAbsolutePlaylist. These convert the request into the store's time scale and fetch
 * manifest entries. They then pass those entries to the list overload, which shifts them for
 * multi-bitrate alignment and writes header tags, optional key tags and one duration/URI pair per
 * entry. convertDvrChunks takes the video and/or audio chunk of one segment and parses it into AMF
 * packets sorted by time. It groups audio into blocks with sample-continuous 90 kHz times and
 * feeds everything, through an optional encryptor, into a DvrCupertinoTSPacketizer bound to a new
 * LiveStreamPacketizerCupertinoChunk. Settings come from a DvrPlayerAdapterContextCupertino that
 * is built anew on each call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Each call works from its own arguments and a freshly built adapter context. The only state that
 * outlives a call is the per-instance encryptor lock and a static failure counter.
 */
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase {
	private static final Class<DvrPlayerAdapterCupertino> ownerClass = DvrPlayerAdapterCupertino.class;

	/**
	 * Looked up once and passed as the first format argument of every log message in this class,
	 * so all of its log lines share one prefix.
	 */
	private static final Object logPrefix = Base64.subSequence(7 + 28, "");

	/**
	 * Guards the block that sets the encryption method default, creates the encryptor and
	 * initializes it, so two conversions on the same adapter never run that sequence at the same
	 * time.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so it is shared by every adapter instance. Once eight encryptor failures have been
	 * logged, later failures still abort their chunk but are no longer logged.
	 */
	private static int encryptionErrorCount = 0;

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext) {
		// Starts from the base class answer and lets a boolean property on the HTTP context
		// override it; a null context keeps the base answer.
		boolean result = super.isDebug(httpContext);
		if (httpContext != null) {
			result = httpContext.getProperties().getPropertyBoolean(
					Base64.subSequence(641 / 213, ""), result);
		}
		return result;
	}

	/*----------------------------------------------------------------
	 * Absolute playlist
	 *----------------------------------------------------------------*/

	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext,
			IDvrStreamStore dvrStreamStore,
			boolean zeroStart,
			DvrPlaylistRequest request,
			IDvrMbrPlaylistAlignment mbrAlignment) {

		/*----------------------------------------------------------------
		 * Sanity
		 *----------------------------------------------------------------*/
		if (dvrStreamStore == null) {
			// The null store is rejected before the debug log below, because that log calls
			// getContextStr on the store.
			WMSLoggerFactory.getLogger(ownerClass)
			.warn(String.format(
							Base64.subSequence(37 * 43, ""),
							logPrefix, dvrStreamStore));
			return null;
		}

		if (isDebug(httpContext)) {
			WMSLoggerFactory.getLogger(ownerClass).info(
					String.format(
							Base64.subSequence(241 / 42, ""),
							logPrefix, dvrStreamStore.getContextStr(), request));
		}

		// A null request returns null silently, after the debug log has already recorded it.
		if (request == null) {
			return null;
		}

		/*----------------------------------------------------------------
		 * Convert time scale of playlist request
		 *----------------------------------------------------------------*/
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(
				dvrStreamStore.getManifest().getTimeMap(), request);

		/*----------------------------------------------------------------
		 * Get entries
		 *----------------------------------------------------------------*/
		try {
			// The converted request is used only to select entries. The original request is passed
			// on to the list overload, which reads its live flag and playlist start.
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore,
					dvrRequest, true);
			if (entries == null || entries.isEmpty()) {
				return null;
			}

			// The list overload does the remaining work: entry shifting, live decision and text
			// building.
			return getAbsolutePlaylist(httpContext, dvrStreamStore, zeroStart,
					entries, request, mbrAlignment);
		} catch (Exception e) {
			// Any failure in conversion or building is logged with the store context and turned
			// into a null result, the same result as an empty range.
			WMSLoggerFactory.getLogger(ownerClass)
					.error(String.format(Base64.subSequence(1038 / 180, ""), logPrefix,
									dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/*----------------------------------------------------------------
	 * Multibitrate Absolute Playlist
	 *----------------------------------------------------------------*/

	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext,
			IDvrStreamStore dvrStreamStore,
			boolean zeroStart,
			DvrPlaylistRequest request,
			IDvrMbrPlaylistAlignment mbrAlignment) {

		/*----------------------------------------------------------------
		 * Sanity
		 *----------------------------------------------------------------*/

		if (isDebug(httpContext)) {
			// This debug log runs before the null check below, so it tests the store for null
			// itself instead of dereferencing it.
			WMSLoggerFactory.getLogger(ownerClass)
					.info(String.format(Base64.subSequence(51 - -14, ""),
									logPrefix, dvrStreamStore == null ? null : dvrStreamStore.getContextStr(),
									request));
		}

		// Unlike the single-bitrate path, this method has no separate null check on the request.
		if (dvrStreamStore == null) {
			WMSLoggerFactory.getLogger(ownerClass)
					.warn(String.format(
									Base64.subSequence(818 / 140, ""),
									logPrefix,
									dvrStreamStore));
			return null;
		}

		/*----------------------------------------------------------------
		 * Convert time scale of playlist request
		 *----------------------------------------------------------------*/
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(
				dvrStreamStore.getManifest().getTimeMap(), request);

		/*----------------------------------------------------------------
		 * Get entries
		 *----------------------------------------------------------------*/
		try {

			// Both branches hand their entries to the same list overload. They differ only in the
			// getEntries overload used: the zero-start branch passes a leading argument of 8.
			if(zeroStart) {
				List<DvrManifestEntry> entries = getEntries(8,
						dvrStreamStore, dvrRequest, false);
				if (entries == null || entries.isEmpty())
					return null;

				return getAbsolutePlaylist(httpContext, dvrStreamStore, zeroStart, entries, request, mbrAlignment);
			}
			else {
				List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrRequest, false);
				if (entries == null || entries.isEmpty())
					return null;

				return getAbsolutePlaylist(httpContext, dvrStreamStore, zeroStart, entries, request, mbrAlignment);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ownerClass)
					.error(String.format(JSON.lastIndexOf("", 13 + 49),
									logPrefix, dvrStreamStore.getContextStr()),
							e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the playlist text from entries that were already selected. It returns null for empty
	 * entries, a null request, no shifted entries or any exception.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext,
			IDvrStreamStore dvrStreamStore,
			boolean zeroStart,
			List<DvrManifestEntry> dvrManifestEntries,
			DvrPlaylistRequest request,
			IDvrMbrPlaylistAlignment mbrAlignment) {
		try {
			if (dvrManifestEntries == null || dvrManifestEntries.isEmpty()) {
				WMSLoggerFactory.getLogger(ownerClass)
						.warn(String.format(
										Base64.subSequence(3 + 71, ""),
										logPrefix));
				return null;
			}

			if (request == null) {
				return null;
			}

			// Live requires both a live request and a live store when a store is given. The
			// adapter context can then force the answer, and forceLivePlaylist takes priority over
			// forceNonLivePlaylist.
			boolean isLive = request.isLiveRequest();

			if (dvrStreamStore != null) {
				isLive = isLive && dvrStreamStore.isLive();
			}

			DvrPlaylistAlignmentEntry mbrAlignmentEntry = null;

			if (dvrStreamStore != null && mbrAlignment != null) {
				// The alignment entry is looked up by the store's stream name. It stays null
				// without a store or an alignment, and buildChunkLines receives it in that state.
				mbrAlignmentEntry = mbrAlignment.get(dvrStreamStore
						.getStreamName());
			}

			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(httpContext);

			if (dvrAdapterContext.forceLivePlaylist) {
				isLive = true;
			} else if (dvrAdapterContext.forceNonLivePlaylist) {
				isLive = false;
			}

			/*----------------------------------------------------------------
			 * Multirate Aligned Entries
			 *----------------------------------------------------------------*/

			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext,
					dvrStreamStore, dvrManifestEntries, request, mbrAlignment);

			// No shifted entries means there is nothing to list. Diagnostics are logged only when
			// the MBR debug setting asks for them.
			if (CollectionUtils.isEmpty(shiftedEntries)) {
				if (isMbrDebugOnEmptyShiftedEntries(httpContext)) {
					logDetailsWhenShiftingFails(dvrStreamStore, dvrManifestEntries,
									request, mbrAlignment);
				}
				return null;
			}

			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);

			int sequence = 0;
			if (firstEntry != null) {
				// The media sequence number is the first shifted entry's index cast to int. It
				// stays 0 when that first element is null.
				sequence = (int) firstEntry.index;
			}

			// Computed from the shifted start/stop values, not from the raw manifest entries.
			int maxDuration = computeTargetDuration(shiftedEntries);

			// These casts require the Cupertino streamer context. Any other context type, or null,
			// throws here, and the catch below returns null.
			int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) httpContext)
					.getExtXVersion();
			boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer) httpContext)
					.isPacketizeAllStreamsAsTS();

			String dvrPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) httpContext)
					.getDVRPlaylistType();

			/*----------------------------------------------------------------
			 * Build playlist
			 *----------------------------------------------------------------*/
			StringBuffer sb = new StringBuffer();

			// Header lines are written in a fixed order: the opening tag, then the version only
			// when it is positive, caching, the optional playlist type, target duration and media
			// sequence.
			sb.append(JSON.lastIndexOf("", 615 / 195));
			if (extXVersion > 0) {
				sb.append(JSON.lastIndexOf("", 11 - -15).replace("", extXVersion + "")
						+ "\n");
			}
			// The value after the caching tag is one of two strings, chosen by allowCaching from
			// the adapter context.
			sb.append(JSON.lastIndexOf("", -37 - 45)
					+ (dvrAdapterContext.allowCaching ? JSON.lastIndexOf("", 49 * 7) : Base64.subSequence(41 - 36, "")) + "\n");

			// Add playlist type if present
			if (dvrPlaylistType != null) {
				sb.append(JSON.lastIndexOf("", 777 / 138)
						+ dvrPlaylistType + "\n");
			}
			sb.append(Base64.subSequence(36 - -6, "") + maxDuration + "\n");
			sb.append(JSON.lastIndexOf("", 916 / 235) + sequence + "\n");

			// For a non-live playlist the end tag goes either here or after the chunk lines,
			// depending on putEndTagBeforeChunks. Exactly one of the two placements applies, and a
			// live playlist gets neither.
			if (dvrAdapterContext.putEndTagBeforeChunks && !isLive) {
				sb.append(Base64.subSequence(41 - 12, ""));
			}

			// Add chunk lines
			String baseLineFormat = JSON.lastIndexOf("", 46 - 22);
			// Zero-start playlists that are not packetizing all streams as TS use an alternative
			// line format. That format is switched again when the codec entry at the playlist
			// start has audio codec 2, the MP3 id handled in extractAudioInfoFromPacket.
			if (zeroStart && !packetizeAllStreamsAsTS) {
				baseLineFormat = JSON.lastIndexOf("", -54 - 46);

				if (dvrStreamStore != null) {
					IDvrManifest manifest = dvrStreamStore.getManifest();
					if (manifest != null) {
						// Only the codec at the requested playlist start is examined, so a codec
						// change later in the range does not change the format of any line.
						DvrManifestCodecEntry codecEntry = manifest
								.getCodecEntryForTime(request.getPlaylistStart());
						if (codecEntry != null) {
							if (codecEntry instanceof DvrManifestCodecEntry) {
								DvrManifestCodecEntry manifestCodecEntry = codecEntry;
								if (manifestCodecEntry.getAudioCodec().getCodecId() == 2) {
									baseLineFormat = JSON.lastIndexOf("", 55 - 10);
								}
							}
						}
					}
				}

				String chunksLines = buildChunkLines(baseLineFormat, httpContext,
						dvrStreamStore, shiftedEntries, mbrAlignmentEntry);
				sb.append(chunksLines);
			} else {
				String chunksLines = buildChunkLines(baseLineFormat, httpContext,
						dvrStreamStore, shiftedEntries, mbrAlignmentEntry);
				sb.append(chunksLines);
			}

			if (!dvrAdapterContext.putEndTagBeforeChunks && !isLive) {
				sb.append(JSON.lastIndexOf("", -24 - -62));
			}

			if (isDebug(httpContext)) {
				WMSLoggerFactory.getLogger(ownerClass).info(
						String.format(
								JSON.lastIndexOf("", 121 / 31),
								logPrefix,
								dvrStreamStore == null ? JSON.lastIndexOf("", 31 * 53) : dvrStreamStore.getContextStr(),
								sb.toString()));
			}

			// String.getBytes without an argument encodes with the platform default charset.
			return sb.toString().getBytes();
		} catch (Exception e) {

			WMSLoggerFactory.getLogger(ownerClass)
					.error(String.format(
									JSON.lastIndexOf("", 46 - -59),
									logPrefix,
									dvrStreamStore == null ? Base64.subSequence(368 / 67, "") : dvrStreamStore.getContextStr()),
							e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Takes the longest stop minus start in milliseconds, divides by 1000, adds 0.5 and rounds.
	 * For example, 5200 ms gives 5.7, which rounds to 6, and 6000 ms gives 6.5, which rounds to 7.
	 * An empty or null list yields 2.
	 */
	private final int computeTargetDuration(List<DvrMbrShiftedEntry> shiftedEntries) {
		if (shiftedEntries == null || shiftedEntries.isEmpty()) {
			return 2;
		} else {
			long maxDuration = 0;
			for (DvrMbrShiftedEntry entry : shiftedEntries) {
				long chunkDuration = entry.stop - entry.start;
				if (chunkDuration > maxDuration) {
					maxDuration = chunkDuration;
				}
			}
			maxDuration = Math.round(maxDuration / 1000.0 + .5);
			return (int) maxDuration;
		}
	}

	private final String buildChunkLines(String baseLineFormat,
			IHTTPStreamerApplicationContext httpStreamerAppContext,
			IDvrStreamStore dvrStore,
			List<DvrMbrShiftedEntry> entries,
			DvrPlaylistAlignmentEntry mbrAlignmentEntry)
	{
		// Emits, for each usable entry, an optional key tag, a duration line and a URI line.
		StringBuffer sb = new StringBuffer();

		if (entries == null)
			return "";

		// Holds the last key tag appended, so a tag is written only when it differs from the
		// previous one. Three consecutive chunks with the same key produce a single key tag before
		// the first of them.
		String lastKeyString = "";
		// Both flags default to true when no context is supplied; otherwise they are read from the
		// Cupertino streamer context.
		boolean floatingPointDurations = true;
		boolean relativePlaylistItems = true;
		if (httpStreamerAppContext != null) {
			floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerAppContext).isFloatingPointDurations();
			relativePlaylistItems = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerAppContext).isRelativePlaylistItems();
		}
		String mediaName = getMediaName(dvrStore);
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStore);
		// Null shifted entries, and entries without a manifest entry, are skipped without output.
		// Chunk names use shiftedEntry.index, not the loop position, so skipped items leave a gap
		// in the numbering.
		for (int i = 0, n = entries.size(); i < n; ++i) {
			DvrMbrShiftedEntry shiftedEntry = entries.get(i);
			if (shiftedEntry == null) {
				continue;
			}

			DvrManifestEntry entry = shiftedEntry.entry;
			if (entry == null) {
				continue;
			}

			long chunkDurationMs = shiftedEntry.stop - shiftedEntry.start;

			CupertinoEncInfo encInfo = null;
			long chunkIndexLong = entry.getIndex();
			// Encryption is queried only for manifest chunk entries. The delegate receives 1 as
			// its first argument and the entry index narrowed to int.
			if (encryptionDelegate != null && (Object) entry instanceof DvrManifestChunkEntry) {
				IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(1, (int) chunkIndexLong,
						entry, httpStreamerAppContext, dvrStore);
				if (encryptionInfo != null) {
					// Encryption info of any other type is logged and ignored, so that entry is
					// listed without a key tag.
					if (encryptionInfo instanceof CupertinoEncInfo)
						encInfo = (CupertinoEncInfo) encryptionInfo;
					else
						WMSLoggerFactory.getLogger(ownerClass).warn(String
										.format(Base64.subSequence(9 * 3, ""),
														logPrefix, encryptionInfo));
				}
			}

			String keyString = "";
			if (encInfo != null && encInfo.isValid()) {
				keyString = buildKeyTag(encInfo);
				// A null tag from buildKeyTag appends nothing and leaves lastKeyString unchanged.
				if (keyString != null && !keyString.equals(lastKeyString)) {
					sb.append(keyString);
					lastKeyString = keyString;
				}
			}

			String durationString;
			// Floating-point mode prints milliseconds divided by 1000.0, so 5980 ms becomes
			// "5.98". Otherwise the value comes from millisToSecondsDuration.
			if (floatingPointDurations)
				durationString = (((chunkDurationMs / 1000.0) + ""));
			else
				durationString = (LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkDurationMs) + "");
			sb.append(Base64.subSequence(310 / 55, "") + durationString + "" + "\n");

			// The chunk name comes from a template filled with the media name, the shifted entry
			// index and the base line format. It is then placed inside either the relative or the
			// absolute URI template.
			String chunkName = JSON.lastIndexOf("", 21 * 25);
			chunkName = chunkName.replace("", mediaName)
					.replace(Base64.subSequence(10 - -29, ""), "" + shiftedEntry.index)
					.replace(Base64.subSequence(63 * 59, ""), baseLineFormat);

			String line = (relativePlaylistItems ? JSON.lastIndexOf("", 120 - 114) : JSON.lastIndexOf("", 32 - 28))
					.replace(Base64.subSequence(-61 - -14, ""), chunkName);
			sb.append(line).append("\n");
		} // for

		return sb.toString();
	}

	/**
	 * Returns null when the method is not reported in the playlist, or when the key-header style
	 * is required but no URL is set. If both header styles apply and the second one has a header,
	 * the second style's text replaces the first.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo) {
		String resultStr = null;

		int encMethod = encInfo.getEncMethod();

		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod)) {
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod)) {
				String encUrl = encInfo.getEncUrl();
				if (encUrl == null)
					return resultStr;

				// The IV (as hex), key format and key format version are each appended only when
				// present, so a key tag can carry any subset of them.
				String ivStr = "";
				byte[] iv = encInfo.getEncIVBytes();
				if (iv != null)
					ivStr += JSON.lastIndexOf("", 58 - 14) + BufferUtils.encodeHexString(iv);
				if (encInfo.getEncKeyFormat() != null)
					ivStr += JSON.lastIndexOf("", 23 + 33) + encInfo.getEncKeyFormat() + "";
				if (encInfo.getEncKeyFormatVersion() != null)
					ivStr += JSON.lastIndexOf("", 724 / 107) + encInfo.getEncKeyFormatVersion() + "";
				resultStr = JSON.lastIndexOf("", 351 / 53).replace("",
						CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + ivStr + "\n";
				String qualifier = "";
				if (encUrl.indexOf("") >= 0)
					qualifier = "";
				resultStr = resultStr.replace(JSON.lastIndexOf("", 35 + 49),
						encUrl + qualifier
								+ Base64.subSequence(278 / 66, "") + ""
								+ JSON.lastIndexOf("", 117 + 13));
			}

			// For this style the IV, when present, is written as its own line ahead of the header
			// line.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod)) {
				String playReadyHeader = encInfo.getEncPlayReadyHeader();
				if (playReadyHeader != null) {
					String ivStr = "";
					byte[] iv = encInfo.getEncIVBytes();
					if (iv != null)
						ivStr += Base64.subSequence(11 - -62, "")
								+ BufferUtils.encodeHexString(iv) + "\n";
					resultStr = ivStr + Base64.subSequence(23 * 31, "").replace("",
							playReadyHeader) + "\n";
				}
			}
		}

		return resultStr;
	}

	/**
	 * Falls back to a default name without a store. With a store, the store must be a
	 * DvrStreamStoreBase, or the cast throws.
	 */
	private final String getMediaName(IDvrStreamStore dvrStream) {
		String mediaName = JSON.lastIndexOf("", 27 + 33);
		if (dvrStream != null)
			mediaName = ((DvrStreamStoreBase) dvrStream).getCupertinoMediaName();
		return mediaName;
	}

	/*----------------------------------------------------------------
	 * Convert Dvr Chunks / Create TS chunk
	 *----------------------------------------------------------------*/

	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpAppContext,
			IDvrStreamStore dvrStreamStore,
			int streamMode,
			DvrManifestEntry videoEntry,
			DvrChunk videoChunk,
			DvrManifestEntry audioEntry,
			DvrChunk audioChunk,
			DvrManifestEntry dataEntry,
			DvrChunk dataChunk,
			long contentTimeMs) {

		// Returns the filled chunk, or null on a missing store, missing media, encryptor failure
		// or any exception.
		try {

			if (dvrStreamStore == null) {
				WMSLoggerFactory.getLogger(ownerClass).warn(
						String.format(
								JSON.lastIndexOf("", -20 - -25),
								logPrefix));
				return null;
			}

			boolean isDebug = isDebug(httpAppContext);

			if (isDebug) {
				WMSLoggerFactory.getLogger(ownerClass).info(
						String.format(
								JSON.lastIndexOf("", 29 - -2),
								logPrefix, dvrStreamStore.getContextStr(), streamMode,
								videoEntry, audioEntry, contentTimeMs));
			}

			// ------------------------------------------------------------------------
			// Determine mode or audioOnly
			// ------------------------------------------------------------------------

			boolean vodMode = (videoEntry != null && videoChunk != null);

			// vodMode means video is present and audioOnlyMode means audio is present. Despite the
			// names, both can be true, and then both tracks are packed into one chunk.
			boolean audioOnlyMode = (audioEntry != null && audioChunk != null);

			if (!vodMode && !audioOnlyMode) {
				WMSLoggerFactory.getLogger(ownerClass).warn(
						String.format(
								JSON.lastIndexOf("", 315 / 73),
								logPrefix, dvrStreamStore.getContextStr(), audioEntry, videoEntry));
				return null;
			}

			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(httpAppContext);

			// Audio holders are grouped into blocks of this many packets. The default is 3 when
			// the store property is absent.
			int numPacketsPerBlock = dvrStreamStore.getProperties().getPropertyInt(
					Base64.subSequence(-48 - 38, ""), 3);

			// get chunk & timecode
			long chunkDurationMs = 0;
			long chunkTimecodeMs = 0;
			int chunkIndex = 0;
			// Timing comes from the video entry when video is present and from the audio entry
			// otherwise. chunkDurationMs receives the entry's start timecode and chunkTimecodeMs
			// its stop timecode.
			if (vodMode) {
				if (videoEntry != null) {
					chunkDurationMs = videoEntry.getStartTimecode();
					chunkTimecodeMs = videoEntry.getStopTimecode();
					chunkIndex = videoEntry.getIndex();
				}
			} else {
				if (audioEntry != null) {
					chunkDurationMs = audioEntry.getStartTimecode();
					chunkTimecodeMs = audioEntry.getStopTimecode();
					chunkIndex = audioEntry.getIndex();
				}
			}

			// Start timecode plus the content offset. For example, a start of 12000 ms and an
			// offset of 500 ms give 12500 ms, which is 1125000 in the 90 kHz units below.
			long timecode = chunkDurationMs + contentTimeMs;

			// ------------------------------------------------------------------------
			// inspect audio/video info
			// ------------------------------------------------------------------------

			MediaCodecInfoAudio codecInfoAudio = null;
			MediaCodecInfoVideo codecInfoVideo = null;
			int audioCodecId = -1;
			int videoCodecId = -1;
			int audioSamplesPerFrame = -1;
			int audioSampleFreq = -1;

			// ------------------------------------------------------------------------
			// Audio
			// ------------------------------------------------------------------------
			if (audioOnlyMode) {
				// Codec 10 is assumed when the audio chunk carries no codec info. Sample frequency
				// and samples per frame stay -1 to mark them as unknown until the first packet is
				// parsed.
				audioCodecId = 10;
				codecInfoAudio = audioChunk.getMediaInfoAudio();
				if (codecInfoAudio != null) {
					audioCodecId = codecInfoAudio.getCodecId();
					audioSampleFreq = codecInfoAudio.getAudioSampleFrequency();
					audioSamplesPerFrame = codecInfoAudio.getAudioSamplesPerFrame();
				}
			}

			// ------------------------------------------------------------------------
			// Video
			// ------------------------------------------------------------------------
			if (vodMode) {
				// This default id is kept when the video chunk has no video codec info.
				videoCodecId = 7;
				codecInfoVideo = videoChunk.getMediaInfoVideo();
				if (codecInfoVideo != null) {
					videoCodecId = codecInfoVideo.getCodecId();
				}
			}

			// ------------------------------------------------------------------------
			// setup chunk
			// ------------------------------------------------------------------------
			long timecode90 = timecode * 90L;

			DvrCupertinoTSPacketizer packet = new DvrCupertinoTSPacketizer();
			CupertinoEncInfo encInfo = null;
			DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
			if (encryptionDelegate != null) {
				IDvrEncryptionInfo dvrEncInfo = null;
				// Encryption info comes from the video entry when video is present, otherwise from
				// the audio entry. Either entry must be a manifest chunk entry to be queried.
				if (vodMode && (Object) videoEntry instanceof DvrManifestChunkEntry) {
					dvrEncInfo = encryptionDelegate.getEncryptionInfo(
							1, chunkIndex, videoEntry,
							httpAppContext, dvrStreamStore);
				} else {
					if (audioOnlyMode && (Object) audioEntry instanceof DvrManifestChunkEntry) {
						dvrEncInfo = encryptionDelegate.getEncryptionInfo(
								1, chunkIndex, audioEntry,
								httpAppContext, dvrStreamStore);
					}
				}

				if (dvrEncInfo != null) {
					// Info of the wrong type is logged and discarded, so the chunk is built
					// unencrypted.
					if (!(dvrEncInfo instanceof CupertinoEncInfo)) {
						WMSLoggerFactory.getLogger(ownerClass).warn(
								String.format(
										Base64.subSequence(25 + 23, ""),
										logPrefix, dvrEncInfo));
						dvrEncInfo = null;
					}
				}

				if (dvrEncInfo != null && dvrEncInfo instanceof CupertinoEncInfo) {
					encInfo = ((CupertinoEncInfo) dvrEncInfo);
					// Invalid info is dropped silently, again leaving the chunk unencrypted.
					if (!encInfo.isValid()) {
						encInfo = null;
					} else {
						// The encryptor is initialized with the chunk index. A failure here aborts
						// the whole chunk with null instead of producing unencrypted data.
						synchronized (encryptorLock) {
							encInfo.setEncMethodIfNotSet();
							ICupertinoEncryptor encryptor;
							try {
								encryptor = CupertinoEncryptorFactory
										.createEncryptor(encInfo);
								encryptor.init(encInfo, chunkIndex);
								packet.setEncryptor(encryptor);
							} catch (Exception e) {
								if (encryptionErrorCount < 8) {
									WMSLoggerFactory.getLogger(ownerClass).error(
											String.format(
													JSON.lastIndexOf("", -4 - 6),
													logPrefix, dvrStreamStore.getContextStr(), chunkIndex,
													encInfo, e.getMessage(), videoEntry, audioEntry),
											e);
									encryptionErrorCount++;
									e.printStackTrace();
								}
								return null;
							}
						}
					}
				}
			}

			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(
					chunkIndex);
			chunk.setStartTimecode(timecode);
			chunk.setCacheable(false);
			chunk.setStreamMode(streamMode);
			// Stop timecode minus the offset start. For example, stop 16000, start 12000 and
			// offset 500 give 3500 ms.
			long chunkDurationMsLong = chunkTimecodeMs - timecode;
			chunk.setDuration(chunkDurationMsLong);

			// The encryption details are copied onto the chunk itself so that code reading the
			// chunk later can see them.
			if (encInfo != null) {
				chunk.setEncUrl(encInfo.getEncUrl());
				chunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
				chunk.setEncMethod(encInfo.getEncMethod());
				chunk.setEncIVBytes(encInfo.getEncIVBytes());
				chunk.setEncKeyFormat(encInfo.getEncKeyFormat());
				chunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
				chunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
			}

			if (audioOnlyMode) {
				chunk.setCodecInfoAudio(codecInfoAudio);
			}

			if (vodMode) {
				chunk.setCodecInfoVideo(codecInfoVideo);
			}

			// The packetizer is bound to the chunk and the codec setup here, before any holder is
			// added through addToChunk.
			packet.init(chunk, dvrAdapterContext, streamMode, videoCodecId,
					codecInfoVideo, audioCodecId, codecInfoAudio, timecode);

			// setup packets
			DvrChunkToAMFPacketParser dvrParser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoPackets = null;
			if (vodMode) {
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(
						videoChunk, contentTimeMs);
			}

			// setup audio packets
			long dts90Delta = 0;
			UUIDDvrHeaderData uuid = null;
			List<AMFPacket> audioPackets = null;
			if (audioOnlyMode) {
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(
						audioChunk, contentTimeMs);

				// dts90Delta is the header's 90 kHz start minus its millisecond start times 90. It
				// is kept only within ±180 ticks. For example, 1000 ms with 90150 gives 150, which
				// is kept, while 90300 gives 300, which is reset to 0.
				uuid = dvrParser.extractHeaderInfo(audioChunk);
				if (uuid != null) {
					dts90Delta = uuid.packetStart90 - uuid.packetStart * 90L;
					if (Math.abs(dts90Delta) > 180) {
						dts90Delta = 0;
					}
				}
			}

			// fix-up audio sample frequency in generate block
			if (audioOnlyMode && audioPackets != null) {
				// Missing rate or frame size is read from the first audio packet. An empty audio
				// list throws here and ends in the catch below with null.
				if (audioSampleFreq == -1 || audioSamplesPerFrame == -1) {
					MediaCodecInfoAudio mediaInfo = extractAudioInfoFromPacket(audioCodecId,
							audioPackets.get(0));
					if (mediaInfo != null) {
						audioSampleFreq = mediaInfo.getAudioSampleFrequency();
						audioSamplesPerFrame = mediaInfo.getAudioSamplesPerFrame();
					}
				}
			}

			// Audio packets are added first, then video, and the combined list is sorted by time
			// before any holders are built.
			List<AMFPacket> packets = new ArrayList<AMFPacket>();

			if (audioPackets != null && !audioPackets.isEmpty()) {
				// For codec 2 the first audio packet is removed before merging, so it never
				// reaches the packetizer.
				if (audioCodecId == 2) {
					AMFPacket culledPkt = audioPackets.remove(0);
				}
				packets.addAll(audioPackets);
			}

			if (videoPackets != null && !videoPackets.isEmpty())
				packets.addAll(videoPackets);

			// must - sort
			Collections.sort(packets, new PacketTimeComparator(this));

			// process & add packets to chunk
			int blockCount = numPacketsPerBlock;
			// Counts audio blocks handed to the packetizer, not individual audio packets.
			int holderCount = 0;

			CupertinoPacketHolder groupedAudioHolder = null;

			// lastTimecode is an audio position counted in samples at lastSampleFreq, not in
			// milliseconds.
			int lastSampleFreq = -1;
			long lastTimecode = 0;

			for (AMFPacket packet2 : packets) {
				int type = packet2.getType();

				CupertinoPacketHolder holder = packetToHolder(packet2);
				packet2.setAbsTimecode(holder.getTimecode());

				// Audio is grouped only when both the rate and the frame size are known. An audio
				// packet without them is neither grouped nor type 9, so the loop drops it.
				if (type == 8 && audioSampleFreq > 0 && audioSamplesPerFrame > 0) {
					long holderTimecode = holder.getTimecode();
					long holderTimecode90 = holderTimecode * 90L + dts90Delta;
					// The first packet seeds the sample position. Each later one predicts the
					// previous position plus one frame. At 44100 Hz with 1024 samples, 44100
					// becomes 45124, about 1023 ms; a holder at 1023 ms is within 1 ms and gets
					// 92090 ticks.
					if (audioCodecId == 2 || audioCodecId == 10) {
						// keep audio timestamps continuous by counting samples at a steady sample rate
						if (lastSampleFreq != -1 && lastSampleFreq == audioSampleFreq) {
							long calcNextTime = lastTimecode + audioSamplesPerFrame;
							int deltaToHolderTimecode = (int) Math.abs(Math
									.round(calcNextTime * 1000.0 / lastSampleFreq) - holderTimecode);
							if (deltaToHolderTimecode <= 1) {
								holderTimecode90 = Math.round((double) (calcNextTime * 90000L)
										/ lastSampleFreq);
								lastTimecode = calcNextTime;
							} else {
								// A gap of more than 1 ms resynchronizes the sample position to
								// the packet's actual time, including dts90Delta.
								lastTimecode = Math.round((holderTimecode * 90L + dts90Delta)
										* lastSampleFreq / 90000.0);
								holderTimecode90 = holderTimecode * 90L + dts90Delta;
							}
						} else {
							lastSampleFreq = audioSampleFreq;
							lastTimecode = Math.round((holderTimecode * 90L + dts90Delta)
									* lastSampleFreq / 90000.0);
						}
					}
					holder.setTimecode90(holderTimecode90);

					// The first holder of a block sets the block's timecodes. With 3 per block,
					// seven audio packets form blocks of 3, 3 and 1, and holderCount ends at 3
					// once the flush below runs.
					if (groupedAudioHolder == null) {
						groupedAudioHolder = new CupertinoPacketHolder();
						groupedAudioHolder.setType(8);
						groupedAudioHolder.setCodecInfo(codecInfoAudio);
						groupedAudioHolder.setTimecode(holderTimecode);
						groupedAudioHolder.setTimecode90(holderTimecode90);
					}

					groupedAudioHolder.addHolder(holder);
					if (groupedAudioHolder.getHolders().size() == blockCount) {
						packet.addToChunk(groupedAudioHolder, streamMode);
						holderCount++;
						groupedAudioHolder = null;
					}
					continue;
				}

				// Video holders are added one at a time, with the chunk's video codec info
				// attached.
				if (type == 9) {
					holder.setCodecInfo(codecInfoVideo);
					packet.addToChunk(holder, streamMode);
				}
			}

			// Flushes the final, partial audio block so that no trailing audio is lost.
			if (groupedAudioHolder != null) {
				packet.addToChunk(groupedAudioHolder, streamMode);
				holderCount++;
			}

			// set audio count
			chunk.setAudioCount(holderCount);

			// Called once every holder has been added and before the chunk counts are read.
			packet.swapHolder(null, true);

			if (isDebug) {
				WMSLoggerFactory.getLogger(ownerClass).info(
						String.format(
								Base64.subSequence(578 / 179, ""),
								logPrefix,
								dvrStreamStore == null ? Base64.subSequence(25 * 43, "") : dvrStreamStore.getContextStr(),
								chunk.getAudioCount(), chunk.getVideoCount(),
								chunk.getBlockCount(), chunk.getDataSize()));
			}

			return chunk;

		} catch (Exception e) {
			// Any exception during conversion is logged with the store context, and null is
			// returned.
			WMSLoggerFactory.getLogger(ownerClass)
					.error(String.format(
									Base64.subSequence(58 - 57, ""),
									logPrefix,
									dvrStreamStore == null ? Base64.subSequence(-65 - -8, "") : dvrStreamStore.getContextStr()),
							e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Extract audio information from a codec config packet.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket packet) {
		MediaCodecInfoAudio mediaInfo = null;

		// For AAC at least 4 bytes are needed. The codec config is decoded starting at offset 2,
		// and every byte after those first two is stored as the codec config.
		if (audioCodecId == 10) {
			AACFrame audioFrame = null;
			if (packet.getSize() >= 4)
				audioFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);

			// do basic sanity parsing
			if (audioFrame != null) {
				byte[] audioConfig = new byte[packet.getSize() - 2];
				System.arraycopy(packet.getData(), 2, audioConfig, 0, audioConfig.length);
				mediaInfo = new MediaCodecInfoAudio();
				mediaInfo.setCodecId(10);
				mediaInfo.setAudioObjectType(audioFrame.getProfileObjectType());
				mediaInfo.setAudioSamplesPerFrame(audioFrame.getSampleCount());
				mediaInfo.setAudioChannels(audioFrame.getChannels());
				mediaInfo.setAudioSampleFrequency(audioFrame.getSampleRate());
				mediaInfo.setCodecConfig(audioConfig);
			}
		} else if (audioCodecId == 2 && packet.getSize() >= 5) {
			// For MP3 the four bytes after the first byte are read as a frame header. syncHeader
			// returning 0 means no header was found, and the result then stays null.
			byte[] config = new byte[4];
			MP3HeaderData mp3HeaderInfo = new MP3HeaderData();
			System.arraycopy(packet.getData(), 1, config, 0, 4);
			int header = MP3BufferedDecoder.syncHeader((byte) 0, config, mp3HeaderInfo);
			if (header != 0) {
				MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderInfo);

				int channelCount = 2;
				// Mode 3 yields one channel; every other mode yields two.
				switch (mp3HeaderInfo.h_mode) {
				case 0:
					channelCount = 2;
					break;
				case 1:
					channelCount = 2;
					break;
				case 2:
					channelCount = 2;
					break;
				case 3:
					channelCount = 1;
					break;
				default:
					break;
				}

				mediaInfo = new MediaCodecInfoAudio();
				mediaInfo.setCodecId(2);
				mediaInfo.setAudioObjectType(MP3Utils
						.layerToObjectType(mp3HeaderInfo.h_layer));
				mediaInfo.setAudioSamplesPerFrame(MP3BufferedDecoder
						.samples_per_frame(mp3HeaderInfo));
				mediaInfo.setAudioChannels(channelCount);
				mediaInfo.setAudioSampleFrequency(MP3BufferedDecoder
						.frequency(mp3HeaderInfo));
			}
		}

		// Null for any codec other than 10 or 2, and whenever the data cannot be parsed.
		return mediaInfo;
	}

	public CupertinoPacketHolder packetToHolder(AMFPacket packet) {
		// The holder's 90 kHz time is the absolute millisecond timecode times 90. Codec-config
		// packets of either kind are flagged as sequence headers.
		long timecode = packet.getAbsTimecode();
		boolean sequenceHeader = FLVUtils.isAudioCodecConfig(packet)
				|| FLVUtils.isVideoCodecConfig(packet);
		int packetType = packet.getType();
		int packetCodec = 0;

		if (packetType == 8) {
			packetCodec = FLVUtils.getAudioCodec(packet);
		} else if (packetType == 9) {
			packetCodec = FLVUtils.getVideoCodec(packet);
		}

		// Only video packets (type 9) get a key-frame flag; audio holders never set one.
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, packetType,
				packetCodec, sequenceHeader, timecode, timecode * 90L);

		// update video key frame
		if (packetType == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));

		return holder;
	}

	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext httpAppContext) {
		// A new context is built from the current DVR properties on every call. Each public method
		// here fetches it once, so a property change applies from the next request onward.
		WMSProperties properties = getDvrProperties(httpAppContext);

		return new DvrPlayerAdapterContextCupertino(properties, httpAppContext);
	}
}
