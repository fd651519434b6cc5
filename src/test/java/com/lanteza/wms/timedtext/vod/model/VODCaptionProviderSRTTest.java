/*
 * Checks that the SRT caption provider returns a non-null, empty AMF data set when asked for a
 * language missing from convertedAMF.
 */
package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class VODCaptionProviderSRTTest
{
	@Test
	public void amfCaptionsForALanguageNotIndexedAreEmpty()
	{
		VODCaptionProviderSRT provider = new VODCaptionProviderSRT();
		// Only "eng" is indexed, so the "fra" lookup below finds no rendition.
		provider.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		TimedTextAMFDataSet captions = provider.getTimedTextAMF("fra", 0, 10000);
		assertNotNull(captions);
		assertTrue(captions.isEmpty());
	}
}
