/*
 * Builds encryption info with the CTR algorithm id and checks that the encryptor factory still
 * returns an encryptor when given its clone.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MPEGDashEncInfoTest
{
	@Test
	public void cloneStillEncrypts()
	{
		MPEGDashEncInfo encInfo = new MPEGDashEncInfo("0x0x00112233445566778899aabbccddeeff", "", "", "0123456789abcdef0123456789abcdef", MPEGDashEncInfo.ALGORITHMID_CTR);
		assertNotNull(MPEGDashEncryptorFactory.createEncryptor(encInfo.clone()));
	}
}
