package com.lanteza.wms.util;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

/** Digest challenge values of a WWW-Authenticate header, as the RTSP pull client reads them. */
public class AuthenticationUtilsTest
{
	@Test
	public void digestChallengeValuesAreSplitAndUnquoted()
	{
		Map<String, String> v = AuthenticationUtils.parseAuthenticationValues(
			" Realm=\"Media Server\", nonce=\"4a7f,2b=\" , qop=auth, stale=FALSE, opaque=\"\", junk");

		assertEquals("Media Server", v.get("realm"));     // names lower-cased, quotes removed
		assertEquals("4a7f,2b=", v.get("nonce"));         // a comma inside quotes does not split
		assertEquals("auth", v.get("qop"));               // unquoted values kept as they are
		assertEquals("FALSE", v.get("stale"));
		assertEquals("", v.get("opaque"));
		assertEquals(5, v.size());                        // a pragma without '=' is left out
	}
}
