/*
 * Feeds a full ICY response, status line and headers followed by forty identical MPEG audio
 * frames, into a ShoutCastReceiver in one addData call and captures what the decoder passes to the
 * stream's addAudioData. Every captured packet must be one audio tag byte followed by one whole
 * frame.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.stream.ClientlessAppFixture;
import com.lanteza.wms.stream.IMediaStream;

/** An ICY response with MP3 frames, as a SHOUTcast server sends it: each frame reaches the stream whole. */
public class ShoutCastReceiverTest
{
	@Test
	public void mp3FramesReachTheStreamWithTheirHeader() throws Exception
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		// The proxy copies out the offset and length slice so each packet is kept as its own
		// array; every other call returns false or null.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (proxy, m, args) -> {
			if (m.getName().equals("addAudioData"))
				packets.add(Arrays.copyOfRange((byte[])args[0], (Integer)args[1], (Integer)args[1] + (Integer)args[2]));
			return m.getReturnType() == boolean.class ? false : null;
		});
		ClientlessAppFixture app = new ClientlessAppFixture(null, null);
		// The anonymous subclass sets appInstance in an initializer, before the stream and decoder
		// are attached.
		ShoutCastReceiver receiver = new ShoutCastReceiver() {{ appInstance = app.appInstance; }};
		receiver.setStream(stream);
		receiver.decoder = new ShoutCastDecoder(receiver, receiver);

		// MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, joint stereo: 417 byte frames
		ByteArrayOutputStream icy = new ByteArrayOutputStream();
		icy.write("ICY 200 OK\r\ncontent-type:audio/mpeg\r\n\r\n".getBytes("UTF-8"));
		byte[] frame = new byte[417];
		frame[0] = (byte)0xFF; frame[1] = (byte)0xFB; frame[2] = (byte)0x90; frame[3] = 0x44;
		for (int i = 4; i < frame.length; i++) frame[i] = (byte)(i * 13);
		for (int i = 0; i < 40; i++) icy.write(frame);
		receiver.addData(icy.toByteArray(), 0, icy.size());

		assertTrue(packets.size() >= 30);
		byte[] expected = new byte[1 + frame.length];
		// 0x2F packs the FLV audio tag fields: format 2 (MP3), rate 3 (44 kHz), 16-bit samples and
		// stereo, matching the frame header.
		expected[0] = 0x2F;
		System.arraycopy(frame, 0, expected, 1, frame.length);
		for (byte[] p : packets)
			assertArrayEquals(expected, p);
	}
}
