/*
 * Calls the two static lookups of RTPDePacketizerMPEGTS directly, with no stream or track, and
 * pins the codec number each one returns for four stream type constants.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import org.junit.Test;

/** MPEG-TS over RTP: program map table stream types to the codecs that are played. */
public class RTPDePacketizerMPEGTSTest
{
	@Test
	public void streamTypesMapToTheirCodecs()
	{
		assertEquals(7, RTPDePacketizerMPEGTS.streamTypeToVideoCodec(RTPDePacketizerMPEGTS.STREAMTYPE_VIDEO_H264));
		assertEquals(10, RTPDePacketizerMPEGTS.streamTypeToAudioCodec(RTPDePacketizerMPEGTS.STREAMTYPE_AUDIO_AAC_1));
		assertEquals(2, RTPDePacketizerMPEGTS.streamTypeToAudioCodec(RTPDePacketizerMPEGTS.STREAMTYPE_AUDIO_MP3_1));
		assertEquals(1, RTPDePacketizerMPEGTS.streamTypeToAudioCodec(RTPDePacketizerMPEGTS.STREAMTYPE_AUDIO_AC3_ATSC));
		// An audio stream type passed to the video lookup gives -1, not an audio codec.
		assertEquals(-1, RTPDePacketizerMPEGTS.streamTypeToVideoCodec(RTPDePacketizerMPEGTS.STREAMTYPE_AUDIO_AAC_1));
	}
}
