/*
 * Encrypts chunk data: set up from encryption info, then started and applied to byte ranges, with
 * a reported block size.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface IMPEGDashEncryptor
{
	public void init(IEncryptionInfo encInfo);
	public byte[] startEncryption();
	public byte[] encryptData(byte[] data, int off, int len);
	public int getBlockSize();
}
