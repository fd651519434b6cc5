/*
 * Static readers that turn an atom's data bytes into typed records of fields at fixed or
 * flag-selected offsets. Each parser first asks getData for the data with the minimum length its
 * fixed fields need, and returns null when the atom, its data or that length is missing. Optional
 * trailing parts are read only when their length fits. Read failures are logged through logError
 * rather than thrown. The uuid readers start their payload after the 20 byte GUID, version and
 * flags block.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the fields of the fragment atoms (mfhd, tfhd, trun, sdtp) and of the uuid atoms that the
 * fragment and DVR chunk writers add. The uuid atoms start with the 16 byte GUID followed by a
 * 1 byte version and 3 bytes of flags.
 */
public class AtomDetailParser
{
	/**
	 * Size of the version byte plus the 3 flag bytes that open mfhd, tfhd, trun and sdtp data.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Offset of the first payload byte in the uuid atoms: 16 GUID bytes, then version and flags,
	 * so 20.
	 */
	public static final int UUIDHEADERSIZE = 16 + VERSIONFLAGSSIZE;

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		// Needs 8 bytes: version and flags, then the 4 byte sequence number read at offset 4;
		// version and flags are not kept.
		byte[] data = getData(atom, VERSIONFLAGSSIZE + 4);
		if (data == null)
			return null;

		return new MfhdData(BufferUtils.byteArrayToInt(data, VERSIONFLAGSSIZE, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		// Only the 8 bytes up to the track id are checked here; reading the optional fields past
		// them relies on the catch below.
		byte[] data = getData(atom, VERSIONFLAGSSIZE + 4);
		if (data == null)
			return null;

		try
		{
			int pos = 0;
			int version = data[pos] & 0xff;
			pos += 1;
			int flags = BufferUtils.byteArrayToInt(data, pos, 3);
			pos += 3;
			int trackId = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;

			// -1 marks a field whose flag bit was clear.
			long baseDataOffset = -1;
			int sampleDescriptionIndex = -1;
			int defaultSampleDuration = -1;
			int defaultSampleSize = -1;
			int defaultSampleFlags = -1;

			// Optional fields follow in bit order and advance pos only when present: with flags
			// 0x0A the sample description index is at offset 8 and the default duration at 12.
			if ((flags & 0x01) != 0)
			{
				baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
				pos += 8;
			}
			if ((flags & 0x02) != 0)
			{
				sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x08) != 0)
			{
				defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x10) != 0)
			{
				defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x20) != 0)
			{
				defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}

			return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
		}
		catch (Exception e)
		{
			// Any exception thrown while reading is logged and null is returned.
			logError("parseTfhdAtom", e);
		}
		return null;
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = getData(atom, VERSIONFLAGSSIZE + 4);
		if (data == null)
			return null;

		try
		{
			int pos = 0;
			int version = data[pos] & 0xff;
			pos += 1;
			int flags = BufferUtils.byteArrayToInt(data, pos, 3);
			pos += 3;
			int sampleCount = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;

			int dataOffset = -1;
			int firstSampleFlags = -1;
			if ((flags & 0x01) != 0)
			{
				dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x04) != 0)
			{
				firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}

			List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
			// Stops at sampleCount or at the end of the data: with flags 0x300 (duration and size,
			// 8 bytes per sample), sampleCount 3 and 24 data bytes, records start at 8 and 16 and
			// only 2 are returned.
			for (int i = 0; i < sampleCount && pos < data.length; i++)
			{
				// Per-sample fields whose flag is clear are recorded as 0, not -1 as in the header
				// fields.
				int duration = 0;
				int size = 0;
				int sampleFlags = 0;
				int ctts = 0;
				if ((flags & 0x100) != 0)
				{
					duration = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
				}
				if ((flags & 0x200) != 0)
				{
					size = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
				}
				if ((flags & 0x400) != 0)
				{
					sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
				}
				if ((flags & 0x800) != 0)
				{
					ctts = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
				}
				records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
			}

			return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
		}
		catch (Exception e)
		{
			logError("parseTrunAtom", e);
		}
		return null;
	}

	/**
	 * The sdtp data holds one dependency byte per sample after the version and flags.
	 */
	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = getData(atom, VERSIONFLAGSSIZE);
		if (data == null)
			return null;

		// Every byte after version and flags is one entry; a 4 byte atom gives an empty array, and
		// the flag bytes are not kept.
		byte[] entries = new byte[data.length - VERSIONFLAGSSIZE];
		System.arraycopy(data, VERSIONFLAGSSIZE, entries, 0, entries.length);
		return new SdtpData(data[0] & 0xff, entries);
	}

	/**
	 * Start time and duration, 8 bytes each, in 100 nanosecond units.
	 */
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		// Needs 36 bytes: the 20 byte uuid header plus two 8 byte values.
		byte[] data = getData(atom, UUIDHEADERSIZE + 16);
		if (data == null)
			return null;

		long startTime = BufferUtils.byteArrayToLong(data, UUIDHEADERSIZE, 8);
		long duration = BufferUtils.byteArrayToLong(data, UUIDHEADERSIZE + 8, 8);
		return new UUIDDurationData(duration, startTime);
	}

	/**
	 * A 1 byte entry count, then a start time and a duration of 8 bytes each per entry.
	 */
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = getData(atom, UUIDHEADERSIZE + 1);
		if (data == null)
			return null;

		int pos = UUIDHEADERSIZE;
		int count = data[pos] & 0xff;
		pos += 1;
		// The declared count is capped by the whole 16 byte entries present: a count of 5 with 40
		// bytes after the count byte yields 2 entries.
		count = Math.min(count, (data.length - pos) / 16);

		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
			durations[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	/**
	 * Media type (2 bytes), codec (4 bytes), then the length (2 bytes) and bytes of the
	 * serialized codec info.
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = getData(atom, UUIDHEADERSIZE + 8);
		if (data == null)
			return null;

		int pos = UUIDHEADERSIZE;
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		int codec = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int codecInfoSize = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;

		IMediaCodecInfo codecInfo = null;
		// Codec info is deserialized only when its declared length is non-zero and fits in the
		// data; otherwise it stays null while type and codec are still returned.
		if (codecInfoSize > 0 && pos + codecInfoSize <= data.length)
		{
			MediaCodecInfoBase info = null;
			// Type 9 maps to video codec info and 8 to audio; any other type leaves codecInfo
			// null.
			if (type == 9)
				info = new MediaCodecInfoVideo();
			else if (type == 8)
				info = new MediaCodecInfoAudio();

			if (info != null)
			{
				try
				{
					info.deserialize(data, pos, pos + codecInfoSize);
					codecInfo = info;
				}
				catch (Exception e)
				{
					// A deserialize failure is logged and the record is still returned without
					// codec info.
					logError("parseUUIDCodecAtom", e);
				}
			}
		}

		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	/**
	 * The header version is the uuid version byte. Then: DVR start, UTC start, packet start and
	 * packet start in 90kHz (8 bytes each), duration and bitrate (4 bytes each) and the length
	 * (4 bytes) and bytes of the serialized encryption infos.
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		// The 40 fixed bytes are four 8 byte times plus duration and bitrate of 4 bytes each, so
		// at least 60 bytes are needed.
		byte[] data = getData(atom, UUIDHEADERSIZE + 40);
		if (data == null)
			return null;

		// Offset 16 is the version byte right after the GUID.
		int version = data[16] & 0xff;
		int pos = UUIDHEADERSIZE;
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long realStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		int duration = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int bitrate = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		DvrEncryptionInfoHolder encrypts = null;
		// The encryption block is optional: with no room for its length, a length of 0 or one that
		// overruns the data, encrypts stays null.
		if (pos + 4 <= data.length)
		{
			int encryptsSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (encryptsSize > 0 && pos + encryptsSize <= data.length)
			{
				byte[] encryptsBytes = new byte[encryptsSize];
				System.arraycopy(data, pos, encryptsBytes, 0, encryptsSize);
				try
				{
					encrypts = new DvrEncryptionInfoHolder();
					encrypts.deserialize(encryptsBytes);
				}
				catch (Exception e)
				{
					// Reset so that a holder which failed part way is not returned.
					encrypts = null;
					logError("parseUUIDDvrHeader", e);
				}
			}
		}

		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	/**
	 * The length (4 bytes) and bytes of the serialized onMetaData packet.
	 */
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = getData(atom, UUIDHEADERSIZE + 4);
		if (data == null)
			return null;

		int pos = UUIDHEADERSIZE;
		int len = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// The declared length is clamped to the bytes that follow: 100 declared with 30 present
		// copies 30, and a negative length copies none.
		len = Math.max(0, Math.min(len, data.length - pos));

		byte[] metadata = new byte[len];
		System.arraycopy(data, pos, metadata, 0, len);
		return new UUIDMetadataData(metadata);
	}

	/**
	 * PlayReady sample encryption box: when flag 0x01 is set the algorithm id (3 bytes), IV size
	 * (1 byte) and key id (16 bytes) follow the flags; then the sample count (4 bytes) and the
	 * per sample entries.
	 */
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = getData(atom, UUIDHEADERSIZE + 4);
		if (data == null)
			return null;

		int version = data[16] & 0xff;
		// Flags are the 3 bytes after the version byte at 16; pos starts at 20, past them.
		int flags = BufferUtils.byteArrayToInt(data, 17, 3);
		int pos = UUIDHEADERSIZE;

		int algorithmId = 0;
		int ivSize = 0;
		// The 20 byte block (3 + 1 + 16) is read only when flag 0x01 is set and it fits; the 16
		// key id bytes are skipped, not stored.
		if ((flags & 0x01) != 0 && pos + 20 <= data.length)
		{
			algorithmId = BufferUtils.byteArrayToInt(data, pos, 3);
			pos += 3;
			ivSize = data[pos] & 0xff;
			pos += 1;
			pos += 16;
		}

		int sampleCount = 0;
		if (pos + 4 <= data.length)
		{
			sampleCount = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}

		// All remaining bytes are handed over raw as the per-sample entries.
		byte[] entries = new byte[Math.max(0, data.length - pos)];
		System.arraycopy(data, pos, entries, 0, entries.length);
		return new UUIDPlayReadyData(algorithmId, sampleCount, ivSize, flags, version, entries);
	}

	/**
	 * Returns the array from atom.getData() unchanged, or null when the atom is null, has no data
	 * or has fewer than minLength bytes.
	 */
	private static byte[] getData(IAtom atom, int minLength)
	{
		if (atom == null)
			return null;

		byte[] data = atom.getData();
		if (data == null || data.length < minLength)
			return null;

		return data;
	}

	private static void logError(String method, Exception e)
	{
		WMSLoggerFactory.getLogger(AtomDetailParser.class).error("AtomDetailParser." + method + ": " + e.toString());
	}
}
