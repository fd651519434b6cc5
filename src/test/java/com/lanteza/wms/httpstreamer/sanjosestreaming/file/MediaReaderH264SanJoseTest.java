/*
 * Gives a MediaReaderH264SanJose a caption delegate that always offers one English provider, then
 * runs insertCaptions over ten video packets. The test checks that each caption lands between the
 * video packets around its start time.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.*;

import com.lanteza.wms.httpstreamer.model.LiveFeedFixture;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextProviderBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** HDS on-demand chunks: captions mixed into a chunk's media packets. */
public class MediaReaderH264SanJoseTest
{
	/** One caption language whose captions start at 1250 and 1550 ms. */
	public static class Captions extends VODTimedTextDelegateBase
	{
		protected boolean shouldCreateTimedTextProvider(String name, VODTimedTextProviderItem item) { return false; }
		/**
		 * Returns a single provider keyed "eng", whatever the request.
		 */
		public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> supportedInterface) { return Map.of("eng", new Provider()); }
	}

	static class Provider extends VODTimedTextProviderBase implements ITimedTextProviderAMF
	{
		public boolean canProvideTimedText() { return true; }
		public void indexTimedText() {}
		public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId) { return null; }
		/**
		 * Returns both captions for any requested range, so placing them is left to the reader.
		 */
		public TimedTextAMFDataSet getTimedTextAMF(String languageId, long start, long end)
		{
			return new TimedTextAMFDataSet(List.of(new TimedTextAMF(1250, 1500, "a", "onTextData", "eng"), new TimedTextAMF(1550, 1800, "b", "onTextData", "eng")));
		}
	}

	@Test
	public void captionsAreMixedInAtTheirTime()
	{
		// The anonymous subclass's initializer sets both fields before initTimedTextDelegates is
		// called.
		MediaReaderH264SanJose reader = new MediaReaderH264SanJose() {{ captionsEnabled = true; captionsDelegateClass = Captions.class.getName(); }};
		reader.initTimedTextDelegates(null);
		List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
		// Adds video packets every 100 ms from 1000 to 1900, with only the first a key frame. The
		// second argument is the timecode times 90, for example 90000 for 1000.
		for (long tc = 1000; tc < 2000; tc += 100)
			packets.add(new MediaReaderH264Packet(LiveFeedFixture.avcFrame(tc, tc == 1000), tc * 90, 7, 0, false));
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		chunk.timecodeStart = 1000;
		chunk.timecodeDuration = 1000;

		reader.insertCaptions(packets, chunk);

		List<Long> order = new ArrayList<Long>();
		for (MediaReaderH264Packet p : packets)
			order.add(p.getPacketType() == 18 ? -p.getTimecode() : p.getTimecode());
		// 1250 falls after 1200 and before 1300, and 1550 falls after 1500 and before 1600.
		assertEquals(List.of(1000L, 1100L, 1200L, -1250L, 1300L, 1400L, 1500L, -1550L, 1600L, 1700L, 1800L, 1900L), order);
	}
}
