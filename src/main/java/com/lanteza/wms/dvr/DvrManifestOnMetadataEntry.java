package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * @en Defines onMetadata event in manifest
 * @ja マニフェストの onMetadata イベントを定義します。
 */

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private final static java.lang.Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact;
	protected byte[] data;

	/**
	 * @en Returns the artifact (container) that holds the metadata event.
	 * @ja onMetadata イベントを保持するアーティファクト (コンテナ) を返します。
	 * @return
	 * <span lang="en">The DvrChunkArtifact that contains the metadata event.</span>
	 * <span lang="ja">onMetadata イベントを含む DvrChunkArtifact</span>
	 */

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	/**
	 * @en Creates an event for a series of the onMetadata entries
	 * @ja onMetdata エントリの一連に関するイベントを作成します。
	 * @param index 
	 * <br />
	 * @en The index of an individual onMetadata.
	 * <br />
	 * @ja 個別の onMetadata の index。
	 * @param dvrStart 
	 * <br />
	 * @en The start of the onMetadata.
	 * <br />
	 * @ja onMetadata の開始位置。
	 * @param packetTime 
	 * <br />
	 * @en The packet time of the onMetadata.
	 * <br />
	 * @ja onMetadata のパケット時間。
	 * @param utcTime 
	 * <br />
	 * @en The utc time of the onMetadata.
	 * <br />
	 * @ja onMetadata の utc 時間。
	 * @param artifact 
	 * <br />
	 * @en The artifact that contains the onMetadata.
	 * <br />
	 * @ja onMetdata を含むアーティファクト。
	 * @param data 
	 * <br />
	 * @en The data for an individual onMetadata.
	 * <br />
	 * @ja 個別の onMetadata のデータ。
	 */

	public DvrManifestOnMetadataEntry(int index, long dvrStart, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		super(0, index, dvrStart, dvrStart, packetTime, utcTime);
		this.artifact = artifact;
		this.data = data;
	}

	/**
	 * @en Gets the serialized data of the onMetadata.
	 * @ja onMetdata のシリアライズ化されたデータを取得します。
	 * @return
	 * <span lang="en">The serialized data of the onMetadata.</span>
	 * <span lang="ja">onMetadata のシリアライズ化されたデータ。</span>
	 */

	public byte[] getData()
	{
		return data;
	}


	/**
	 * @en Serializes the onMetadata.
	 * @ja onMetdata をシリアライズ化します。
	 * @param dos 
	 * <br />
	 * @en The data output stream object of the serialized onMetadata.
	 * <br />
	 * @ja シリアライズ化された onMetadata の DataOutputStream オブジェクト。
	 */

	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(2); // version
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			if (artifact != null)
			{
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else
			{
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}
			if (data != null && data.length > 0)
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
			{
				dos.writeInt(0);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 200) + e.toString());
			e.printStackTrace();
		}
	}

	public String getManifestRepresentation()
	{
		String recordLine = String.format(JSON.lastIndexOf("", 273), Base64.subSequence(17, ""), dvrStop);
		String artifactPart = getArtifactsTextRepresentation();
		String dataStr = String.format(Base64.subSequence(15, ""), Base64.subSequence(6, ""), encodeBytes(data));

		return getCommonInitialTextRepString() + recordLine + artifactPart + dataStr + JSON.lastIndexOf("", 4);
	}

	protected String getArtifactsTextRepresentation()
	{
		String artifactPart = "";

		if (artifact != null)
		{
			artifactPart = String.format(JSON.lastIndexOf("", -54), JSON.lastIndexOf("", 11), artifact.size, JSON.lastIndexOf("", 899), artifact.artifact);
		}

		return artifactPart;
	}

	public String toString()
	{
		return String.format(JSON.lastIndexOf("", 43), Base64.subSequence(-62, ""), type, index, dvrStart, artifact, data.length);
	}

}
