/*
 * Rebuilds manifest entries from the binary records written by the entry classes' serialize
 * methods. deserialize reads the version byte and the type, and a switch on the type picks the
 * field layout and the class to build. Types 8, 9 and 18 give a chunk entry, 999 a codec entry, 0
 * a metadata entry and 998 a time map entry. Version 1 records lack packetTime and utcTime (and,
 * for time maps, the key frame index), which then stay 0. Any other type, and any read error,
 * gives null, with errors logged instead of thrown.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private final static Class<DvrManifestEntryFactory> loggerClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] buffer)
	{
		// Wraps the array without copying it; ByteBuffer reads big-endian by default, which
		// matches DataOutputStream's byte order.
		ByteBuffer bis = ByteBuffer.wrap(buffer);

		return deserialize(bis);
	}

	public static DvrManifestEntry deserialize(ByteBuffer bis)
	{
		// Stays null unless a case finishes, so a failure partway through leaves the caller with
		// null.
		DvrManifestEntry entry = null;
		try
		{
			byte version;
			int type;
			int index = 0;
			long dvrStart = 0;
			long dvrStop = 0;
			long packetTime = 0L;
			long utcTime = 0;

			String container = null;
			String artifact = null;
			int sizeOfArtifact = 0;
			DvrChunkArtifact dvrArtifact = null;
			
			DvrEncryptionInfoHolder encryptions = null;

			byte[] tmpBuffer = null;

			version = bis.get();
			type = bis.getInt();

			switch (type)
			{
				// chunk entries
				case 8:
				case 9:
				case 18:
					index = bis.getInt();
					dvrStart = bis.getLong();
					dvrStop = bis.getLong();
					// A version 2 record carries 8 bytes of packet time and 8 bytes of UTC time
					// here; a version 1 record goes straight to the container length.
					if (version > 1)
					{
						packetTime = bis.getLong();
						utcTime = bis.getLong();
					}
					int sizeofContainerBytes = bis.getInt();
					if (sizeofContainerBytes > 0)
					{
						tmpBuffer = new byte[sizeofContainerBytes];
						bis.get(tmpBuffer, 0, sizeofContainerBytes);
						// The string is rebuilt from the raw bytes using the platform default
						// charset.
						container = new String(tmpBuffer);
					}

					int sizeofArtifactBytes = bis.getInt();
					if (sizeofArtifactBytes > 0)
					{
						tmpBuffer = new byte[sizeofArtifactBytes];
						bis.get(tmpBuffer, 0, sizeofArtifactBytes);
						artifact = new String(tmpBuffer);
					}

					sizeOfArtifact = bis.getInt();

					// A DvrChunkArtifact is made only when both strings had a positive length; the
					// size is read either way to keep the position aligned.
					if (container != null && artifact != null)
						dvrArtifact = new DvrChunkArtifact(container, artifact, sizeOfArtifact);

					int sizeOfEncryptionBytes = bis.getInt();
					if (sizeOfEncryptionBytes > 0)
					{
						byte[] encryptionBytes = new byte[sizeOfEncryptionBytes];
						bis.get(encryptionBytes, 0, sizeOfEncryptionBytes);
						encryptions = new DvrEncryptionInfoHolder();
						// The nested block is first cut to its declared length, so the holder
						// parses only its own bytes.
						encryptions.deserialize(encryptionBytes);
					}

					entry = new DvrManifestChunkEntry(type, index, dvrStart, dvrStop, packetTime, utcTime, dvrArtifact, encryptions);
					break;
				// codec entry
				case 999:
					index = bis.getInt();
					dvrStart = bis.getLong();
					// Codec records store no stop; the DvrManifestCodecEntry constructor sets stop
					// equal to start.
					if (version > 1)
					{
						packetTime = bis.getLong();
						utcTime = bis.getLong();
					}

					MediaCodecInfoVideo videoCodec = null;
					// Video is read before audio, the order in which
					// DvrManifestCodecEntry.serialize writes them.
					int videoCodecSize = bis.getInt();
					if (videoCodecSize > 0)
					{
						tmpBuffer = new byte[videoCodecSize];
						bis.get(tmpBuffer, 0, videoCodecSize);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(tmpBuffer, 0, tmpBuffer.length);
					}

					MediaCodecInfoAudio audioCodec = null;
					int audioCodecSize = bis.getInt();
					if (audioCodecSize > 0)
					{
						tmpBuffer = new byte[audioCodecSize];
						bis.get(tmpBuffer, 0, audioCodecSize);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(tmpBuffer, 0, tmpBuffer.length);
					}

					entry = new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, audioCodec, videoCodec);

					break;
				
				// metadata entry
				case 0:
					index = bis.getInt();
					dvrStart = bis.getLong();
					// Metadata entries mark a single point in time, so stop is set equal to start.
					dvrStop = dvrStart;
					if (version > 1)
					{
						packetTime = bis.getLong();
						utcTime = bis.getLong();
					}
					
					sizeofContainerBytes = bis.getInt();
					if (sizeofContainerBytes > 0)
					{
						tmpBuffer = new byte[sizeofContainerBytes];
						bis.get(tmpBuffer, 0, sizeofContainerBytes);
						container = new String(tmpBuffer);
					}

					sizeofArtifactBytes = bis.getInt();
					if (sizeofArtifactBytes > 0)
					{
						tmpBuffer = new byte[sizeofArtifactBytes];
						bis.get(tmpBuffer, 0, sizeofArtifactBytes);
						artifact = new String(tmpBuffer);
					}

					sizeOfArtifact = bis.getInt();

					if (container != null && artifact != null)
						dvrArtifact = new DvrChunkArtifact(container, artifact, sizeOfArtifact);
					
					int sizeOfDataBuffer = bis.getInt();
					// With a zero data length no entry is built, and the method returns null for
					// this record.
					if (sizeOfDataBuffer > 0)
					{
						byte [] onMetadata = new byte[sizeOfDataBuffer];
						bis.get(onMetadata, 0, sizeOfDataBuffer);
								
						entry = new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, dvrArtifact, onMetadata);
					}
					
					break;
					
				// time map entry
				case 998:
					index = bis.getInt();
					dvrStart = bis.getLong();

					int keyFrameIndex = 0;
					if (version > 1)
					{
						// In version 2 records, the key frame index comes before packetTime and
						// utcTime.
						keyFrameIndex = bis.getInt();
						packetTime = bis.getLong();
						utcTime = bis.getLong();
					}

					TimeMapRecord tmapRecord = null;
					int timeMapRecSize = bis.getInt();
					// A zero size leaves the record null, but the entry is still built.
					if (timeMapRecSize > 0)
					{
						tmpBuffer = new byte[timeMapRecSize];
						bis.get(tmpBuffer, 0, tmpBuffer.length);
						tmapRecord = new TimeMapRecord();
						tmapRecord.deserialize(tmpBuffer, 0, tmpBuffer.length);
					}

					entry = new DvrManifestTimeMapEntry(index, keyFrameIndex, dvrStart, packetTime, utcTime, tmapRecord);

					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(92 + 52, "") + e.toString());
			e.printStackTrace();
		}
		return entry;
	}
}
