package com.lanteza.wms.request;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.lanteza.wms.client.Client;

/**
 * RTMP handshake data: the 1536 byte handshake blocks the server (S1) and an outgoing connection
 * (C1) send, and the answer (S2/C2) to the block the other side sent, signed with HMAC-SHA256
 * digests as newer players expect.
 */
public class RequestConnectHandshake
{
	/**
	 * Every handshake block and every answer built here is exactly this many bytes.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	/**
	 * HMAC-SHA256 output length, which is also the size of the digest slot inside a block.
	 */
	private static final int DIGEST_LENGTH = 32;

	private static final byte[] KEY_TAIL = {
		(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
		(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79,
		(byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3,
		(byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D };

	private static final byte[] SERVER_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(), KEY_TAIL);
	private static final byte[] PLAYER_KEY = concat("Genuine Adobe Flash Player 001".getBytes(), KEY_TAIL);
	/**
	 * Only the text part of a key (its first 36 or 30 bytes) signs or checks a block's digest; the
	 * full key is used only to derive the key for the S2/C2 answer.
	 */
	private static final int SERVER_KEY_TEXT_LEN = 36;
	private static final int PLAYER_KEY_TEXT_LEN = 30;

	/** Provider of the encrypted (type 6) handshake; none is installed by default. */
	public static Object rtmpTransportSecureHandshakeProvider = null;

	/**
	 * Filled with random bytes once at class load, so every connection in this process gets the
	 * same block.
	 */
	public static final byte[] clientHandshakeRTMPFMS3 = createHandshake(new byte[] {3, 5, 1, 1}, SERVER_KEY, SERVER_KEY_TEXT_LEN);
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = clientHandshakeRTMPFMS3;
	public static final byte[] clientHandshakeRTMPFLASH10 = createHandshake(new byte[] {(byte)0x80, 0, 7, 2}, PLAYER_KEY, PLAYER_KEY_TEXT_LEN);
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = clientHandshakeRTMPFLASH10;

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/**
	 * On any failure a zeroed digest is returned, so a failure surfaces as a digest mismatch
	 * rather than as an exception.
	 */
	private static byte[] hmac(byte[] data, int offset, int len, byte[] key, int keyLen)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			return new byte[DIGEST_LENGTH];
		}
	}

	/**
	 * HMAC of a handshake block (starting at offset) without its 32 digest bytes at digestPos.
	 */
	private static byte[] calcDigest(byte[] data, int offset, int digestPos, byte[] key, int keyLen)
	{
		// The signed message is the block without its digest: 1536 - 32 = 1504 bytes, the part
		// before the digest joined to the part after it. digestPos must lie between offset and
		// offset + 1504.
		byte[] msg = new byte[HANDSHAKE_SIZE - DIGEST_LENGTH];
		int rel = digestPos - offset;
		System.arraycopy(data, offset, msg, 0, rel);
		System.arraycopy(data, digestPos + DIGEST_LENGTH, msg, rel, HANDSHAKE_SIZE - rel - DIGEST_LENGTH);
		return hmac(msg, 0, msg.length, key, keyLen);
	}

	private static int digestPosScheme(byte[] data, int offset, int scheme)
	{
		// Scheme 0 sums the four bytes at 8 and scheme 1 the four at 772; the sum mod 728 picks a
		// place in the 728 bytes that follow them. Example: bytes 1, 2, 3, 4 at 8 give a sum of
		// 10, so the digest starts at 8 + 4 + 10 = 22. The highest start is 772 + 4 + 727 = 1503,
		// so the digest fits the block.
		int base = scheme == 0 ? 8 : 772;
		int sum = (data[offset + base] & 0xff) + (data[offset + base + 1] & 0xff) + (data[offset + base + 2] & 0xff) + (data[offset + base + 3] & 0xff);
		return offset + (sum % 728) + base + 4;
	}

	private static byte[] createHandshake(byte[] version, byte[] key, int keyLen)
	{
		byte[] hs = new byte[HANDSHAKE_SIZE];
		new SecureRandom().nextBytes(hs);
		// The first four bytes are zero and the next four hold the version; both lie before any
		// digest position, so the digest covers them.
		for (int i = 0; i < 4; i++)
		{
			hs[i] = 0;
			hs[4 + i] = version[i];
		}
		// Blocks built here always place their digest by scheme 0.
		int digestPos = digestPosScheme(hs, 0, 0);
		byte[] digest = calcDigest(hs, 0, digestPos, key, keyLen);
		System.arraycopy(digest, 0, hs, digestPos, DIGEST_LENGTH);
		return hs;
	}

	public static byte getServerHandshakeType(byte clientType)
	{
		// Types 6 and 8 are answered with the same type; any other requested type is answered as
		// 3.
		if (clientType == 6 || clientType == 8)
			return clientType;
		return 3;
	}

	/**
	 * Position of the digest in the handshake block the client sent (at offset), or -1 when the
	 * block carries no valid digest.
	 */
	public static int getClientHandshakeLocation(byte[] data, int offset)
	{
		// Scheme 0 is tried before scheme 1, and the first digest that matches wins.
		for (int scheme = 0; scheme < 2; scheme++)
		{
			int digestPos = digestPosScheme(data, offset, scheme);
			byte[] digest = calcDigest(data, offset, digestPos, PLAYER_KEY, PLAYER_KEY_TEXT_LEN);
			boolean match = true;
			for (int i = 0; i < DIGEST_LENGTH; i++)
			{
				if (digest[i] != data[digestPos + i])
				{
					match = false;
					break;
				}
			}
			if (match)
				return digestPos;
		}
		return -1;
	}

	private static byte[] generateResponse(byte[] data, int offset, int digestPos, byte[] key, int keyLen)
	{
		byte[] resp = new byte[HANDSHAKE_SIZE];
		// A block without a valid digest is echoed back unchanged.
		if (digestPos < 0)
		{
			System.arraycopy(data, offset, resp, 0, HANDSHAKE_SIZE);
			return resp;
		}
		new SecureRandom().nextBytes(resp);
		// The answer key is the HMAC of the peer's 32 digest bytes under the full key. The last 32
		// bytes of the random answer are then the HMAC of its first 1504 bytes under that answer
		// key.
		byte[] tempKey = hmac(data, digestPos, DIGEST_LENGTH, key, key.length);
		byte[] sig = hmac(resp, 0, HANDSHAKE_SIZE - DIGEST_LENGTH, tempKey, tempKey.length);
		System.arraycopy(sig, 0, resp, HANDSHAKE_SIZE - DIGEST_LENGTH, DIGEST_LENGTH);
		return resp;
	}

	/**
	 * The answer (S2) to the client's handshake block at clientLocation.
	 */
	public static byte[] generateServerHandshake(byte[] data, int clientLocation, int digestLocation, boolean encrypted)
	{
		return generateResponse(data, clientLocation, digestLocation, SERVER_KEY, SERVER_KEY.length);
	}

	/**
	 * The server's handshake block (S1) of an encrypted connection; needs the secure handshake
	 * provider, without it the plain block is returned.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int clientLocation, int digestLocation, boolean encrypted)
	{
		byte[] ret = new byte[HANDSHAKE_SIZE];
		// A copy is returned, so the caller may change it without altering the shared static
		// block.
		System.arraycopy(clientHandshakeRTMPFMS3, 0, ret, 0, HANDSHAKE_SIZE);
		return ret;
	}

	/**
	 * The answer (C2) of an outgoing connection to the server's blocks (S1 at offset).
	 */
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		// The server's block is checked against the server key text. When neither scheme matches,
		// digestPos stays -1 and the block is echoed.
		int digestPos = -1;
		for (int scheme = 0; scheme < 2 && digestPos < 0; scheme++)
		{
			int pos = digestPosScheme(data, offset, scheme);
			byte[] digest = calcDigest(data, offset, pos, SERVER_KEY, SERVER_KEY_TEXT_LEN);
			boolean match = true;
			for (int i = 0; i < DIGEST_LENGTH; i++)
			{
				if (digest[i] != data[pos + i])
				{
					match = false;
					break;
				}
			}
			if (match)
				digestPos = pos;
		}
		return generateResponse(data, offset, digestPos, PLAYER_KEY, PLAYER_KEY.length);
	}

	public static byte[] generateWOWZClientHandshake(byte[] data, int offset)
	{
		return generateClientHandshake(data, offset);
	}
}
