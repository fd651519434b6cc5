/*
 * Builds one user-data-registered SEI message that carries CEA-608 byte pairs, passes it with an
 * H.264 key-frame packet to CEA608LiveDecoder, and collects whatever its caption listener reports.
 */
package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

/** Caption SEI messages (ATSC A/53 cc_data) of live H.264 frames decoded to captions. */
public class CEA608LiveDecoderTest
{
	private static int oddParity(int b)
	{
		// CEA-608 bytes carry odd parity in bit 7. For 0x41 ('A') two bits are set, so 0x80 is
		// added and 0xC1 is sent.
		b &= 0x7f;
		return Integer.bitCount(b) % 2 == 0 ? b | 0x80 : b;
	}

	@Test
	public void paddingTripleIsSkippedWithItsDataBytes()
	{
		// A dynamic proxy whose every method returns null gives the decoder an IMediaStream with
		// no behavior.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (p, m, a) -> null);
		CEA608LiveDecoder decoder = new CEA608LiveDecoder(stream);
		List<TimedTextEntry> got = new ArrayList<TimedTextEntry>();
		decoder.addCaptionListener(new ICEA608CaptionListener() {
			public void onCaptionsAdded(CEA608LiveDecoder d, ArrayList<TimedTextEntry> captions) { got.addAll(captions); }
			public void onXDSAdded(CEA608LiveDecoder d, ArrayList<XDSCommand> xdsCommands) { }
		});

		// roll-up 2, PAC row 15, "AB", a padding triple (cc_valid cleared), carriage return
		int[] pairs = {0x1425, 0x1460, 0x4142, -1, 0x142d};
		ByteArrayOutputStream sei = new ByteArrayOutputStream();
		sei.writeBytes(ClosedCaptionCEA608Utils.SEI_STARTCODE);
		sei.write(CEA608SEIMessageUtils.USERDATATYPE_CCDATA);
		// Flag 0x40 marks the cc data for processing, and the low five bits hold cc_count, here 5
		// triples.
		sei.write(0x40 | pairs.length);
		sei.write(0xff);
		for (int pair : pairs)
		{
			// The padding triple keeps its two zero data bytes, so the parser must step over all
			// three bytes even though cc_valid is cleared. The other triples use 0xfc, which has
			// cc_valid set and the field-1 type.
			if (pair < 0)
				sei.writeBytes(new byte[] {(byte)0xfa, 0, 0});
			else
				sei.writeBytes(new byte[] {(byte)0xfc, (byte)oddParity(pair >> 8), (byte)oddParity(pair)});
		}
		sei.write(0xff);
		byte[] payload = sei.toByteArray();
		H264SEIMessages messages = new H264SEIMessages();
		messages.addMessage(new H264SEIMessage(CEA608SEIMessageUtils.SEI_PAYLOADTYPE_USERDATAREGISTERED, payload, 0, payload.length));

		AMFPacket packet = new AMFPacket(9, 0, 0);
		// This is the FLV video body: 0x17 is an AVC key frame, followed by packet type 1 (NAL
		// units) and a zero composition time.
		packet.setDataBuffer(new byte[] {0x17, 1, 0, 0, 0});
		packet.setAbsTimecode(1000);
		decoder.onVideoH264Packet(stream, packet, messages);

		// Exactly one caption holding "AB" means the zero bytes of the padding triple added no
		// text and no command.
		assertEquals(1, got.size());
		assertEquals("AB", got.get(0).getText());
	}
}
