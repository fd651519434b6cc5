/*
 * A manifest entry of type 999 that records the audio and video codec settings in force from a
 * given start time. Both codecs are optional. serialize writes each one as a length-prefixed
 * block, video first and then audio, which is the order DvrManifestEntryFactory reads them. The
 * text form carries both codecs Base64-encoded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> loggerClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	public DvrManifestCodecEntry(int timeInSeconds, long dvrStartInMilliseconds, long packetTime, long utcTime, MediaCodecInfoAudio audioCodecInfo, MediaCodecInfoVideo videoCodecInfo)
	{
		// Type is fixed at 999, and the start is passed as both start and stop, so getDuration
		// returns 0 for codec entries.
		super(999, timeInSeconds, dvrStartInMilliseconds, dvrStartInMilliseconds, packetTime, utcTime);
		this.videoCodec = videoCodecInfo;
		this.audioCodec = audioCodecInfo;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return this.videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return this.audioCodec;
	}

	@Override
	public void serialize(DataOutputStream outs)
	{
		try
		{
			outs.writeByte(SERIALIZE_CURRENT_VERSION);
			outs.writeInt(type);
			outs.writeInt(index);
			// No stop value is written; the factory's 999 case reads only the start, so writing
			// one here would shift every later field.
			outs.writeLong(dvrStart);
			
			outs.writeLong(packetTime);
			outs.writeLong(utcTime);

			// A null codec is written as length 0, which the factory turns back into a null codec.
			if(videoCodec == null)
				outs.writeInt(0);
			else
			{
				int videoCodecSize = videoCodec.getSerializeSize();
				// The buffer is sized from getSerializeSize before serialize fills it from offset
				// 0, so the length prefix and the written bytes agree.
				byte[] codecBuffer = new byte[videoCodecSize];
				videoCodec.serialize(codecBuffer, 0);
				outs.writeInt(videoCodecSize);
				outs.write(codecBuffer);
			}

			if(audioCodec == null)
				outs.writeInt(0);
			else
			{
				int audioCodecSize = audioCodec.getSerializeSize();
				byte[] codecBuffer = new byte[audioCodecSize];
				audioCodec.serialize(codecBuffer, 0);
				outs.writeInt(audioCodecSize);
				outs.write(codecBuffer);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(37 * 9, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		// encodeBytes yields an empty string for a null codec, so a missing codec still produces
		// its field, with no value.
		String codecEntryRep = String.format(Base64.subSequence(105 - 6, ""), Base64.subSequence(311 / 63, ""), encodeBytes(audioCodec == null ? null : audioCodec.serialize()), JSON.lastIndexOf("", -9 - -49), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		return getCommonInitialTextRepString() + codecEntryRep + JSON.lastIndexOf("", 44 - 9);
	}

	public String toString()
	{
		return String.format(Base64.subSequence(39 + 12, ""), JSON.lastIndexOf("", 43 + 56), type, index, dvrStart, dvrStop, videoCodec, audioCodec);	
	}
}
