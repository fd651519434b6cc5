package com.lanteza.wms.server;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.request.RC4;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.KeyAgreement;

/**
 * State of one session of SubCL with a remote service over HTTP: the client and
 * server nonces and the realm of the digest authentication, the cookies the service
 * sets, the Diffie-Hellman key pair and the encryption key agreed from it, the date
 * of the last response and the host values reported to the service.
 */
public class SubSes
{
	/**
	 * One shared generator for both the nonces and the Diffie-Hellman keys.
	 */
	private static final SecureRandom random = new SecureRandom();

	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String clientNonce = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private Map<String, String> cookies = new LinkedHashMap<String, String>();
	private Date lastHeaderDate = null;
	private KeyPair dhKeyPair = null;
	private byte[] encKey = null;

	public SubSes()
	{
	}

	/**
	 * A new random client nonce (16 bytes as hex), kept to check the server's answer in authorize.
	 */
	public String generateNonce()
	{
		byte[] buf = new byte[16];
		random.nextBytes(buf);
		clientNonce = BufferUtils.encodeHexString(buf);
		return clientNonce;
	}

	/**
	 * The cookies the service has set, as the value of a Cookie request header.
	 */
	public String getCookieValues()
	{
		StringBuffer sb = new StringBuffer();
		// Locked because parseCookie may add cookies from another thread while this one iterates.
		synchronized(cookies)
		{
			Iterator<String> i = cookies.keySet().iterator();
			while (i.hasNext())
			{
				String name = i.next();
				if (sb.length() > 0)
					sb.append("; ");
				sb.append(name + "=" + cookies.get(name));
			}
		}
		return sb.toString();
	}

	/**
	 * The response headers by name (case insensitive, first value of each); keeps the
	 * cookies of Set-Cookie, the date of Date and adds the parameters of a
	 * WWW-Authenticate digest challenge (realm, nonce, ...) where no header has their name.
	 */
	public Map<String, String> processHeaders(Map<String, List<String>> responseHeaders)
	{
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Map<String, String> challenge = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Iterator<String> i = responseHeaders.keySet().iterator();
		while (i.hasNext())
		{
			String name = i.next();
			List<String> values = responseHeaders.get(name);
			if (name == null || values == null || values.size() == 0)
				continue;
			// The map ignores case, so only the first value of the first spelling of a name is
			// kept.
			if (!headers.containsKey(name))
				headers.put(name, values.get(0));
			for (String value : values)
			{
				if (value == null)
					continue;
				if (name.equalsIgnoreCase("Set-Cookie"))
					parseCookie(value);
				else if (name.equalsIgnoreCase("Date"))
					parseDate(value);
				else if (name.equalsIgnoreCase("WWW-Authenticate"))
					parseChallenge(value, challenge);
			}
		}
		Iterator<String> ci = challenge.keySet().iterator();
		while (ci.hasNext())
		{
			String name = ci.next();
			// Challenge parameters never replace a real header of the same name.
			if (!headers.containsKey(name))
				headers.put(name, challenge.get(name));
		}
		return headers;
	}

	private void parseCookie(String value)
	{
		String pair = value;
		// Attributes after the first ';' are dropped. A pair without '=' or with '=' at the start
		// is ignored, and a repeated name replaces the value but keeps its first position.
		int pos = pair.indexOf(';');
		if (pos >= 0)
			pair = pair.substring(0, pos);
		pos = pair.indexOf('=');
		if (pos <= 0)
			return;
		String name = pair.substring(0, pos).trim();
		String cookieValue = pair.substring(pos + 1).trim();
		if (name.length() == 0)
			return;
		synchronized(cookies)
		{
			cookies.put(name, cookieValue);
		}
	}

	private void parseDate(String value)
	{
		try
		{
			// A new format per call, because SimpleDateFormat keeps state between parses. An
			// unparsable date leaves the previous date in place.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			lastHeaderDate = format.parse(value.trim());
		}
		catch (Exception e)
		{
		}
	}

	private void parseChallenge(String value, Map<String, String> challenge)
	{
		String str = value.trim();
		if (!str.regionMatches(true, 0, "Digest", 0, 6))
			return;
		// Past the 6 characters of "Digest", the rest is parsed as comma-separated name=value
		// pairs.
		str = str.substring(6);
		int pos = 0;
		int len = str.length();
		while (pos < len)
		{
			while (pos < len && (str.charAt(pos) == ',' || Character.isWhitespace(str.charAt(pos))))
				pos++;
			int eq = str.indexOf('=', pos);
			if (eq < 0)
				break;
			String name = str.substring(pos, eq).trim();
			pos = eq + 1;
			String paramValue = null;
			// A quoted value runs to the next quote, with no escapes; an unterminated quote takes
			// the rest. Example: realm="a,b", nonce=xyz gives realm a,b and nonce xyz.
			if (pos < len && str.charAt(pos) == '"')
			{
				int end = str.indexOf('"', pos + 1);
				if (end < 0)
					end = len;
				paramValue = str.substring(pos + 1, end);
				pos = end + 1;
			}
			else
			{
				int end = str.indexOf(',', pos);
				if (end < 0)
					end = len;
				paramValue = str.substring(pos, end).trim();
				pos = end;
			}
			if (name.length() > 0)
				challenge.put(name, paramValue);
		}
	}

	/**
	 * The digest response (RFC 2617 form, the serial number as user name):
	 * MD5(MD5(serialNumber:realm):nonce) as hex.
	 */
	private String digestResponse(String nonce, String realm)
	{
		// Null when any input is missing, which authorize treats as a mismatch.
		if (nonce == null || realm == null || serialNumber == null)
			return null;
		// For serial S1 and realm r this hashes "S1:r", then hashes that hex followed by ":" and
		// the nonce.
		String ha1 = MD5DigestUtils.generateHash(serialNumber + ":" + realm);
		return MD5DigestUtils.generateHash(ha1 + ":" + nonce);
	}

	/**
	 * True if response is the digest response to the client nonce of this session in realm.
	 */
	public boolean authorize(String response, String realm)
	{
		if (response == null || clientNonce == null)
			return false;
		String expected = digestResponse(clientNonce, realm);
		if (expected == null)
			return false;
		// MessageDigest.isEqual does not stop at the first differing byte. The received value is
		// trimmed and lower-cased first, so it only matches an expected hash that is itself
		// lower-case.
		return MessageDigest.isEqual(expected.getBytes(), response.trim().toLowerCase().getBytes());
	}

	/**
	 * The digest response to the server's nonce in the server's realm.
	 */
	public String getAuhtorizeResponse(String nonce, String realm)
	{
		return digestResponse(nonce, realm);
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	/**
	 * The public key of a new Diffie-Hellman key pair of this session (X.509 encoding as hex).
	 */
	public String getDHKey()
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			generator.initialize(2048, random);
			dhKeyPair = generator.generateKeyPair();
			// A new key pair makes any key agreed with the old one useless, so
			// calculateEncryptionKey must run again after every call here.
			encKey = null;
			return BufferUtils.encodeHexString(dhKeyPair.getPublic().getEncoded());
		}
		catch (Exception e)
		{
			// With no key pair, calculateEncryptionKey leaves no key.
			dhKeyPair = null;
			return null;
		}
	}

	/**
	 * Agrees the shared secret with the server's Diffie-Hellman public key (X.509 encoding
	 * as hex) and keeps its MD5 hash as the encryption key; leaves no key on any failure.
	 */
	public void calculateEncryptionKey(String serverKey)
	{
		// Cleared first so that a skipped or failed agreement never leaves the key from an earlier
		// exchange in place.
		encKey = null;
		if (serverKey == null || dhKeyPair == null)
			return;
		try
		{
			byte[] keyBytes = BufferUtils.decodeHexString(serverKey.trim());
			PublicKey serverPublicKey = KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(keyBytes));
			KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(dhKeyPair.getPrivate());
			agreement.doPhase(serverPublicKey, true);
			byte[] secret = agreement.generateSecret();
			// Hashing the shared secret gives a 16-byte key whatever the secret's length.
			encKey = MessageDigest.getInstance("MD5").digest(secret);
		}
		catch (Exception e)
		{
			encKey = null;
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}

	/**
	 * len bytes of data at offset encrypted with RC4 under the encryption key, as hex.
	 */
	public String encodeToStr(byte[] data, int offset, int len)
	{
		if (encKey == null)
			throw new IllegalStateException("No encryption key");
		// The bytes are copied so data is left unchanged. An offset or len outside data makes
		// arraycopy throw, and a negative len fails here.
		byte[] buf = new byte[len];
		System.arraycopy(data, offset, buf, 0, len);
		// A new RC4 per call restarts the key stream, so each returned string is decrypted on its
		// own, starting from the beginning of the stream.
		RC4 rc4 = new RC4();
		rc4.setKey(encKey, 0, encKey.length);
		rc4.encrypt(buf, 0, len);
		return BufferUtils.encodeHexString(buf);
	}

	/**
	 * The response the server must give for serial in this session: MD5 of the
	 * encryption key (hex), the serial, the label and the server nonce, as hex;
	 * null without an encryption key.
	 */
	public String getValidateResponse(String serial, String label)
	{
		if (encKey == null || serial == null || serverNonce == null)
			return null;
		return MD5DigestUtils.generateHash(BufferUtils.encodeHexString(encKey) + ":" + serial + ":" + label + ":" + serverNonce);
	}

	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}
}
