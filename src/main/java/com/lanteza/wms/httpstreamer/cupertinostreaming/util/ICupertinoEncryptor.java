/*
 * Contract for one encryptor per chunk: init with the encryption info and chunk ID, then use the
 * whole-chunk or the per-sample methods as the two flags report, then close.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface ICupertinoEncryptor
{
	void init(IEncryptionInfo encInfo, long chunkID);
	void close();
	byte[] encryptChunk(byte[] chunkBuf, int start, int len, boolean bFinished);

	byte[] encryptVideoNALUnit(byte[] buf, int start, int len);
	byte[] encryptAudioFrame(int format, byte[] buf, int start, int len, int type);
	
	boolean isChunkEncryptor();
	boolean isSampleEncryptor();
}
