/*
 * A manifest entry for one chunk, carrying an optional DvrChunkArtifact (container, artifact name
 * and size) and an optional DvrEncryptionInfoHolder on top of the timing fields from
 * DvrManifestEntry. serialize writes the binary record that DvrManifestEntryFactory reads back for
 * chunk types 8, 9 and 18. getManifestRepresentation builds the text form by joining the common
 * prefix with the stop time, artifact and encryption parts.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> loggerClass = DvrManifestChunkEntry.class;

	protected DvrChunkArtifact artifact = null;
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int timeInSeconds, long dvrStartInMilliseconds, long dvrEndInMilliseconds,
			long packetTime, long utcTime, DvrChunkArtifact dvrArtifact)
	{
		// Delegates with no encryption holder, so serialize writes a zero encryption length for
		// entries built this way.
		this(type, timeInSeconds, dvrStartInMilliseconds, dvrEndInMilliseconds, packetTime, utcTime, dvrArtifact, null);
	}

	public DvrManifestChunkEntry(int type, int timeInSeconds, long dvrStartInMilliseconds, long dvrEndInMilliseconds,
			long packetTime, long utcTime, DvrChunkArtifact dvrArtifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, timeInSeconds, dvrStartInMilliseconds, dvrEndInMilliseconds, packetTime, utcTime);
		this.artifact = dvrArtifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return this.artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return this.encryptions;
	}

	@Override
	public void serialize(DataOutputStream outs)
	{
		try
		{
			// Field order must match the chunk case in DvrManifestEntryFactory.deserialize:
			// version, type, index, start, stop, packetTime and utcTime, then the length-prefixed
			// container and artifact strings, the artifact size and the encryption block. Because
			// the version written is 2, the factory reads packetTime and utcTime.
			outs.writeByte(SERIALIZE_CURRENT_VERSION);
			outs.writeInt(type);
			outs.writeInt(index);
			outs.writeLong(dvrStart);
			outs.writeLong(dvrStop);
			outs.writeLong(packetTime);
			outs.writeLong(utcTime);

			if (artifact != null)
			{
				outs.writeInt(artifact.container.length());
				// DataOutputStream.writeBytes writes one byte per char (the low byte), so the
				// String.length prefix equals the number of bytes written.
				outs.writeBytes(artifact.container);

				outs.writeInt(artifact.artifact.length());
				outs.writeBytes(artifact.artifact);

				outs.writeInt(artifact.size);
			}
			else
			{
				// The three zeros stand for an empty container, an empty artifact name and size 0.
				// The factory then finds neither string and builds no DvrChunkArtifact.
				outs.writeInt(0);
				outs.writeInt(0);
				outs.writeInt(0);
			}
			if (encryptions != null)
			{
				// The holder's bytes are nested behind their own length, so the factory can cut
				// them out and hand them to DvrEncryptionInfoHolder.deserialize. Length 0 makes
				// the factory leave the encryptions null.
				byte[] bytes = encryptions.serialize();
				outs.writeInt(bytes.length);
				outs.write(bytes);
			}
			else
			{
				outs.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 55 * 3) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String dvrEntryStartAndEndRep = String.format(JSON.lastIndexOf("", 32 - 10), JSON.lastIndexOf("", 29 * 47), dvrStop);
		String artifactsRep = getArtifactsTextRepresentation();
		String encryptionRep = getEncryptionsTextRepresentation();
		return getCommonInitialTextRepString() + dvrEntryStartAndEndRep + artifactsRep + encryptionRep + Base64.subSequence(1175 / 205, "");
	}

	/**
	 * Returns an empty string when there is no holder or it has no elements. Otherwise it
	 * Base64-encodes the holder's binary form into a formatted field.
	 */
	protected String getEncryptionsTextRepresentation()
	{
		String encryptRep = "";
		if (encryptions != null && encryptions.isEmpty() == false)
		{
			encryptRep = String.format(JSON.lastIndexOf("", 1346 / 253), Base64.subSequence(-22 - 60, ""), Base64.encodeBytes(encryptions.serialize()));
		}
		return encryptRep;
	}

	/**
	 * Returns an empty string when there is no artifact. Otherwise it formats the artifact size
	 * and the artifact name.
	 */
	protected String getArtifactsTextRepresentation()
	{
		String artifactRep = "";
		if (artifact != null)
		{
			artifactRep = String.format(JSON.lastIndexOf("", 37 + 42), Base64.subSequence(1114 / 170, ""), artifact.size, JSON.lastIndexOf("", 28 - -57), artifact.artifact);
		}
		return artifactRep;
	}

	public String toString()
	{
		// Includes the duration computed as dvrStop - dvrStart, and utcTime formatted by
		// DebugUtils.
		return String.format(JSON.lastIndexOf("", 25 - 62), JSON.lastIndexOf("", 98 + 18), type, index, dvrStart, dvrStop, dvrStop - dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
	}
}
