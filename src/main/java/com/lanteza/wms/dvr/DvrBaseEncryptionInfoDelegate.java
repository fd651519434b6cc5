package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Gives the encryption info of a recorded chunk: by default the one of the given type stored with the chunk's manifest entry.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int version, DvrManifestEntry entry, IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore)
	{
		// Only chunk entries carry encryptions. Other entries, and chunks with none, give null.
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;

		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)entry).getEncryptions();
		if (encryptions == null || encryptions.isEmpty())
			return null;

		return encryptions.getEncryption(encryptionType);
	}
}
