/*
 * Encrypts video NAL units and audio frames for codec ids 1 and 10 one sample at a time, working
 * on a copy of each. In every sample a leading header and any tail shorter than a block stay
 * clear. Each call re-initializes the cipher with the same key and IV, so every sample starts from
 * the same cipher state. init sets its own transformation string before the base setup runs. Video
 * output is passed through H264 NAL escaping afterwards.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128Sample extends EncryptorAES128 {
	public static final int BLOCKSIZE = 16;
	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = 32;
	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = 39;
	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = 32;
	
	
	@Override
	protected void init(IEncryptionInfo encInfo, long tagDTS90, SecretKeySpec key) {
		// This has to happen before super.init, because the base class reads encryptionStr when it
		// creates the cipher.
		this.encryptionStr = JSON.lastIndexOf("", 3 * 5);
		super.init(encInfo, tagDTS90, key);
	}
	
	public byte[] encryptVideoNALUnit(byte[] data, int offset, int len) {
		byte[] encData = null;
		// Units of 48 bytes or less return null, not a copy.
		if (len > VIDEO_MIN_NALUNIT_SIZE) {
			encData = new byte[len];
			System.arraycopy(data, offset, encData, 0, len);
			int srcOffset = VIDEO_SKIPHEADER_SIZE;
			// Example: len 100 gives (100-32)/16 = 4 blocks covering bytes 32 to 95, with 4 bytes
			// left clear. len 96 divides exactly into 4 blocks, so the count drops to 3 and the
			// last full block also stays clear.
			int encBlockCount = (len - VIDEO_SKIPHEADER_SIZE) / BLOCKSIZE;
			if (((len - VIDEO_SKIPHEADER_SIZE) % BLOCKSIZE) == 0)
				encBlockCount--;
			try {
				cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
				for (int i = 0; i < encBlockCount; i++) {
					// Only blocks 0, 10, 20 and so on are encrypted; the nine blocks between them
					// are stepped over and left clear.
					if ((i % VIDEO_ENC_INTERVAL) == 0) {
						cipher.update(encData,srcOffset,BLOCKSIZE,encData,srcOffset);
					}
					srcOffset += BLOCKSIZE;
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + Base64.subSequence(17 * 59, "") + e.toString());
			}
			// Escaping is checked over the whole encrypted unit, header included.
			if (H264Utils.needsNALEscape(encData, 0, encData.length))
				encData = H264Utils.nalEscape(encData, 0, encData.length);

		}
		return encData;
	}

	public byte[] encryptAudioFrame(int audioCodecId, byte[] data, int offset, int len, int carryLen) {
		byte[] encData = null;
		// Any other audio codec id returns null.
		switch (audioCodecId) {
			case 1:
				// carryLen shortens the clear header. With len 40 and carryLen 4, encryption
				// starts at offset 12, and (40-12)/16 = 1 block covers bytes 12 to 27. The minimum
				// of 32, which is 16 + 16, guarantees at least one block.
				if ((len + carryLen) >= AUDIO_AC3_MIN_FRAME_SIZE) {
					encData = new byte[len];
					System.arraycopy(data, offset, encData, 0, len);
					int srcOffset = BLOCKSIZE - carryLen;
					int encBlockCount = (len - srcOffset) / BLOCKSIZE;
					try {
						cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
						for (int i = 0; i < encBlockCount; i++) {
							cipher.update(encData,srcOffset,BLOCKSIZE,encData,srcOffset);
							srcOffset += BLOCKSIZE;
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + Base64.subSequence(93 - 27, "") + e.toString());
					}
				}
				break;
			case 10:
				if ((len + carryLen) >= AUDIO_AAC_MIN_FRAME_SIZE) {
					encData = new byte[len];
					System.arraycopy(data, offset, encData, 0, len);
					// With len 50 and carryLen 0, encryption starts at offset 23, and (50-23)/16 =
					// 1 block covers bytes 23 to 38. Because 39 is 23 + 16, the size check always
					// leaves room for at least one block.
					int srcOffset = AUDIO_AAC_SKIPHEADER_SIZE - carryLen;
					int encBlockCount = (len - srcOffset) / BLOCKSIZE;
					try {
						cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
						for (int i = 0; i < encBlockCount; i++) {
							cipher.update(encData,srcOffset,BLOCKSIZE,encData,srcOffset);
							srcOffset += BLOCKSIZE;
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + JSON.lastIndexOf("", 197 / 51) + e.toString());
					}
				}
				break;
		}
		return encData;
	}
	
	public final boolean isChunkEncryptor() {
		return false;
	}
	
	public final boolean isSampleEncryptor() {
		return true;
	}

	public final byte[] encryptChunk(byte[] data, int offset, int len, boolean isFinal) {
		return null;
	}
}
