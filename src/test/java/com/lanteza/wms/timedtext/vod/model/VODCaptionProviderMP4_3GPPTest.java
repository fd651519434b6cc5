/*
 * Checks that the MP4 3GPP caption provider returns a non-null, empty AMF data set for a language
 * with no entry in convertedAMF.
 */
package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class VODCaptionProviderMP4_3GPPTest
{
	@Test
	public void amfCaptionsForALanguageNotIndexedAreEmpty()
	{
		VODCaptionProviderMP4_3GPP provider = new VODCaptionProviderMP4_3GPP();
		// Only "eng" is indexed, so the "fra" request below has no rendition to read.
		provider.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		TimedTextAMFDataSet captions = provider.getTimedTextAMF("fra", 0, 10000);
		assertNotNull(captions);
		assertTrue(captions.isEmpty());
	}
}
