package com.lanteza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes and the HTTP/RTSP digest authentication response (RFC 2617).
 */
public class MD5DigestUtils
{
	/**
	 * The MD5 hash of the UTF-8 bytes of str.
	 */
	public static byte[] generateHashBytes(String str)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must support MD5, so this is not expected to happen.
			throw new IllegalStateException("MD5 not available", e);
		}
	}

	/**
	 * The MD5 hash of the UTF-8 bytes of str as lower case hex digits.
	 */
	public static String generateHash(String str)
	{
		return BufferUtils.encodeHexString(generateHashBytes(str));
	}

	/**
	 * The digest response of an RTSP request: MD5(HA1:nonce:HA2), or MD5(HA1:nonce:nc:cnonce:qop:HA2)
	 * when qop is given, with HA1 = MD5(username:realm:password) and HA2 = MD5(method:uri).
	 */
	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		String ha1 = generateHash(username + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		// Without qop, nc and cnonce are ignored.
		if (qop == null || qop.length() == 0)
			return generateHash(ha1 + ":" + nonce + ":" + ha2);
		// nc and cnonce go in as given, so nc must already be in the exact form sent in the
		// header.
		return generateHash(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
	}

	/**
	 * The digest response of an HTTP request, computed as for RTSP (see generateAuth).
	 */
	public static String generateAuthHTTP(String method, String uri, String username, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		return generateAuth(method, uri, username, password, realm, nonce, qop, nc, cnonce);
	}
}
