package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * MediaWriterFLV driven as MediaStreamRecordWriter drives it: writePackets(audio, video, data,
 * audio deltas, video deltas, data deltas, data types, first, last) on a stream whose record file
 * is a temporary file. The stream and application are stand-in proxies (a real MediaStream needs
 * a running server); the application records the write-complete notices.
 */
public class MediaWriterFLVTest
{
	final List<File> completed = new ArrayList<File>();
	File file;

	IMediaStream stream() throws Exception
	{
		file = File.createTempFile("writerflv", ".flv");
		file.deleteOnExit();
		final IApplicationInstance app = (IApplicationInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IApplicationInstance.class },
				(p, m, a) -> { if (m.getName().equals("notifyMediaWriterOnWriteComplete")) completed.add((File) a[1]); return null; });
		final MediaStreamMap streams = new MediaStreamMap(app);
		return (IMediaStream) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IMediaStream.class },
				(p, m, a) -> m.getName().equals("getStreamFileForWrite") ? file : m.getName().equals("getStreams") ? streams
						: m.getReturnType() == boolean.class ? Boolean.FALSE : null);
	}

	static List<ByteBuffer> bufs(int... firstBytes)
	{
		List<ByteBuffer> l = new ArrayList<ByteBuffer>();
		for (int i = 0; i < firstBytes.length; i += 2)
			l.add(ByteBuffer.wrap(new byte[] { (byte) firstBytes[i], (byte) firstBytes[i + 1], 0, 0, 0, (byte) i }));
		return l;
	}

	static List<Long> tcs(long... t)
	{
		List<Long> l = new ArrayList<Long>();
		for (long x : t)
			l.add(x);
		return l;
	}

	/** the tags of the file as {type, size, timecode}; checks the header and every previous-tag-size */
	List<String> tags() throws Exception
	{
		List<String> out = new ArrayList<String>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			byte[] h = new byte[9];
			in.readFully(h);
			assertEquals("FLV", new String(h, 0, 3, "US-ASCII"));
			assertEquals(1, h[3]);
			assertEquals("audio and video", 5, h[4]);
			assertEquals(9, ByteBuffer.wrap(h, 5, 4).getInt());
			assertEquals(0, in.readInt());
			while (in.available() > 0)
			{
				int type = in.readUnsignedByte();
				int size = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
				int tc = (in.readUnsignedShort() << 8) | in.readUnsignedByte() | (in.readUnsignedByte() << 24);
				assertEquals("stream id", 0, (in.readUnsignedShort() << 8) | in.readUnsignedByte());
				in.skipBytes(size);
				assertEquals("previous tag size", 11 + size, in.readInt());
				out.add(type == 18 ? "18" : type + ":" + size + "@" + tc);
			}
		}
		return out;
	}

	@Test
	public void recordedPacketsMakeAValidFlvInTimecodeOrder() throws Exception
	{
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream());
		List<Integer> types = new ArrayList<Integer>();
		writer.writePackets(bufs(0xAF, 0, 0xAF, 1), bufs(0x17, 0, 0x17, 1), new ArrayList(), tcs(0, 23), tcs(0, 40), new ArrayList(), types, true, false);
		writer.writePackets(bufs(0xAF, 1), bufs(0x27, 1), new ArrayList(), tcs(23), tcs(40), new ArrayList(), types, false, true);

		// onMetaData, empty audio seed tag, then video before audio at equal timecodes
		assertEquals(Arrays.asList("18", "8:0@0", "9:6@0", "8:6@0", "8:6@23", "9:6@40", "8:6@46", "9:6@80"), tags());
		assertEquals(80, writer.getDuration());
		assertEquals(Arrays.asList(file), completed);
	}

	@Test
	public void waitForVideoKeyFrameHoldsCodecConfigsAndRebasesTimecodes() throws Exception
	{
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream());
		writer.setWaitForVideoKeyFrame(true);
		// video: AVC config @0, inter frame @20, key frame @40; audio: AAC config @0, frames @30 and @50
		writer.writePackets(bufs(0xAF, 0, 0xAF, 1, 0xAF, 1), bufs(0x17, 0, 0x27, 1, 0x17, 1), new ArrayList(), tcs(0, 30, 20), tcs(0, 20, 20), new ArrayList(), new ArrayList(), true, true);

		// frames before the key frame are dropped, the configs are written just before the first frame
		// of their kind, and time starts at the key frame
		assertEquals(Arrays.asList("18", "8:0@0", "9:6@0", "9:6@0", "8:6@10", "8:6@10"), tags());
		assertEquals(10, writer.getDuration());
	}

	@Test
	public void writerReusedForASecondRecordingWaitsForTheKeyFrameAgain() throws Exception
	{
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream());
		writer.setWaitForVideoKeyFrame(true);
		writer.writePackets(bufs(0xAF, 0, 0xAF, 1, 0xAF, 1), bufs(0x17, 0, 0x27, 1, 0x17, 1), new ArrayList(), tcs(0, 30, 20), tcs(0, 20, 20), new ArrayList(), new ArrayList(), true, true);

		// second recording to the same (replaced) file, same packets
		writer.writePackets(bufs(0xAF, 0, 0xAF, 1, 0xAF, 1), bufs(0x17, 0, 0x27, 1, 0x17, 1), new ArrayList(), tcs(0, 30, 20), tcs(0, 20, 20), new ArrayList(), new ArrayList(), true, true);
		assertEquals(Arrays.asList("18", "8:0@0", "9:6@0", "9:6@0", "8:6@10", "8:6@10"), tags());
		assertEquals(10, writer.getDuration());
	}
}
