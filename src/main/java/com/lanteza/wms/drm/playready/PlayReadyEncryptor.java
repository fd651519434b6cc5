package com.lanteza.wms.drm.playready;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 sample encryption and decryption with the content key of a PlayReady key: counter mode (IV of 8
 * bytes followed by a 64 bit block counter) or CBC mode (only whole 16 byte blocks are encrypted, the rest of
 * a range stays clear). The key stream of a sample runs on across all the ranges given between start and stop.
 */
public class PlayReadyEncryptor
{
	public static final int BLOCKSIZE = 16;

	private static SecureRandom random = new SecureRandom();

	private PlayReadyKeyInfo keyInfo = null;
	private SecretKeySpec key = null;
	private Cipher cipher = null;
	private boolean encrypt = true;

	public PlayReadyEncryptor()
	{
	}

	/**
	 * AES is provided by the Java runtime; nothing has to be registered
	 */
	public static void initProvider()
	{
	}

	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.encrypt = true;
		byte[] contentKey = keyInfo == null ? null : keyInfo.getContentKey();
		this.key = contentKey == null ? null : new SecretKeySpec(contentKey, "AES");
	}

	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		init(keyInfo);
		this.encrypt = false;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	private boolean isCBC()
	{
		return keyInfo != null && keyInfo.getAlgorithmId() == PlayReadyKeyInfo.ALGORITHMID_CBC;
	}

	public boolean isBlockAligned()
	{
		return isCBC();
	}

	public int getBlockSize()
	{
		return BLOCKSIZE;
	}

	private int getIvLen()
	{
		if (isCBC())
			return BLOCKSIZE;
		// Counter mode accepts an 8 or 16 byte IV; any other length from the key info falls back
		// to 8.
		int ivLen = keyInfo == null ? 8 : keyInfo.getIvLen();
		return (ivLen == 8 || ivLen == 16) ? ivLen : 8;
	}

	private void startCipher(byte[] iv, int mode)
	{
		cipher = null;
		if (key == null || iv == null)
			return;
		try
		{
			// The IV goes into a zeroed 16 byte block, so with an 8 byte IV, bytes 8 to 15 form a
			// block counter starting at 0.
			byte[] ivBlock = new byte[BLOCKSIZE];
			System.arraycopy(iv, 0, ivBlock, 0, Math.min(iv.length, BLOCKSIZE));
			// NoPadding requires whole blocks in CBC mode, which process guarantees by leaving the
			// tail clear.
			Cipher c = Cipher.getInstance(isCBC() ? "AES/CBC/NoPadding" : "AES/CTR/NoPadding");
			c.init(mode, key, new IvParameterSpec(ivBlock));
			cipher = c;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error("PlayReadyEncryptor.startCipher: " + e.toString());
			throw new IllegalStateException("PlayReadyEncryptor.startCipher: " + e.toString(), e);
		}
	}

	/**
	 * starts the encryption of a sample with a new random IV and returns it
	 */
	public byte[] startEncrypt()
	{
		byte[] iv = new byte[getIvLen()];
		random.nextBytes(iv);
		startEncrypt(iv);
		return iv;
	}

	public void startEncrypt(byte[] iv)
	{
		encrypt = true;
		startCipher(iv, Cipher.ENCRYPT_MODE);
	}

	public void stopEncrypt()
	{
		cipher = null;
	}

	public void startDecrypt(byte[] iv)
	{
		encrypt = false;
		// Counter mode decrypts by generating the same key stream, so it uses ENCRYPT_MODE.
		startCipher(iv, isCBC() ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE);
	}

	public void stopDecrypt()
	{
		cipher = null;
	}

	// runs the cipher over a range; in CBC mode the bytes after the last whole block are copied clear
	private void process(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		// Without a cipher (no key, no IV, or after a stop) the range is copied unchanged; an
		// in-place call needs no copy.
		if (cipher == null || len <= 0)
		{
			if (len > 0 && (in != out || inOff != outOff))
				System.arraycopy(in, inOff, out, outOff, len);
			return;
		}
		try
		{
			// CBC example: a len of 37 encrypts 32 bytes and copies the last 5 clear.
			int cipherLen = isCBC() ? len - (len % BLOCKSIZE) : len;
			// update keeps the cipher state, so successive ranges continue one stream until the
			// next start.
			byte[] result = cipherLen > 0 ? cipher.update(in, inOff, cipherLen) : null;
			if (result != null)
				System.arraycopy(result, 0, out, outOff, result.length);
			if (cipherLen < len && (in != out || inOff != outOff))
				System.arraycopy(in, inOff + cipherLen, out, outOff + cipherLen, len - cipherLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error("PlayReadyEncryptor.process: " + e.toString());
		}
	}

	/**
	 * returns the encrypted copy of the range
	 */
	public byte[] encryptChunk(byte[] buffer, int offset, int len)
	{
		if (buffer == null || len < 0)
			return null;
		byte[] out = new byte[len];
		process(buffer, offset, len, out, 0);
		return out;
	}

	public void encryptChunkInPlace(byte[] buffer, int offset, int len)
	{
		if (buffer != null)
			process(buffer, offset, len, buffer, offset);
	}

	/**
	 * encrypts the next part of a continuous counter mode stream
	 */
	public byte[] encryptChunkCTRChunk(byte[] buffer, int offset, int len)
	{
		return encryptChunk(buffer, offset, len);
	}

	/**
	 * decrypts the sample in place; subSample holds {clear bytes, encrypted bytes} pairs or is null when the whole sample is encrypted
	 */
	public void decryptChunk(byte[] buffer, int offset, int len, int[] subSample)
	{
		if (buffer == null)
			return;
		if (subSample == null)
		{
			process(buffer, offset, len, buffer, offset);
			return;
		}

		int pos = offset;
		int end = offset + len;
		// Walks {clear, encrypted} pairs, clipped at the range end; a trailing odd entry is
		// ignored. Example: {5,16,3,8} over 32 bytes at offset 0 decrypts bytes 5..20 and 24..31.
		for(int i = 0; i + 1 < subSample.length && pos < end; i += 2)
		{
			pos += subSample[i];
			int encLen = Math.min(subSample[i + 1], end - pos);
			if (encLen > 0)
				process(buffer, pos, encLen, buffer, pos);
			pos += Math.max(encLen, 0);
		}
	}

	public boolean isEncrypt()
	{
		return encrypt;
	}
}
