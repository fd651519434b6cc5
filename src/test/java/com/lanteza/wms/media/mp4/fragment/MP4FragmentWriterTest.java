/*
 * Writes a sample encryption box for media with one sample whose IV is eight zero bytes. The test
 * checks that the 16 key-id bytes of the encryption info appear at offsets 16 to 31.
 */
package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;

public class MP4FragmentWriterTest
{
	@Test
	public void sampleEncryptionBoxCarriesTheKeyIdBytes()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.encInfo = new MPEGDashEncInfo();
		media.encInfo.setKID("00112233445566778899aabbccddeeff");
		MPEGDashSampleAuxiliaryData sad = new MPEGDashSampleAuxiliaryData();
		sad.iv = new byte[8];
		media.sampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>(Arrays.asList(sad));

		byte[] buffer = new byte[64];
		// The box is written at offset 0, so the offsets checked below count from its start.
		MP4FragmentWriter.writeAtomSENC(buffer, 0, new MP4FragmentWriterContext(), media);
		// box header, version/flags, algorithm id and IV size come before the key id
		assertArrayEquals(media.encInfo.getKIDBytes(), Arrays.copyOfRange(buffer, 16, 32));
	}
}
