package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.IdleWorkersUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test support: server-side interfaces as inert fakes, and live AAC/H.264 packets as an RTMP publisher sends them. */
public final class LiveFeedFixture
{
	private LiveFeedFixture() {}

	/** Interface fake: methods named in overrides (name, value, ...) return that value; others return a nested fake, an empty WMSProperties, "" or 0/false. */
	@SuppressWarnings("unchecked")
	public static <T> T fake(Class<T> type, Object... overrides)
	{
		Map<String, Object> values = new HashMap<String, Object>();
		// A trailing name without a value is ignored, because the loop needs both i and i + 1 in
		// range.
		for (int i = 0; i + 1 < overrides.length; i += 2)
			values.put((String)overrides[i], overrides[i + 1]);
		// One cache per proxy, so repeated calls to the same getter return the same nested object,
		// and state set on it through one call is seen on the next. Null results are cached too.
		Map<String, Object> made = new HashMap<String, Object>();
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
			String n = m.getName();
			// Overrides are checked first, so they win even over hashCode and equals.
			if (values.containsKey(n))
				return values.get(n);
			// hashCode and equals use identity so fakes can serve as map keys. toString falls
			// through to the String rule and gives "".
			if (n.equals("hashCode")) return System.identityHashCode(proxy);
			if (n.equals("equals")) return proxy == args[0];
			Class<?> r = m.getReturnType();
			if (r == boolean.class) return false;
			// Codec-id getters give -1 rather than 0, so a fake stream without overrides reports
			// no codec.
			if (r == int.class) return n.contains("CodecId") ? -1 : 0;
			if (r == long.class) return 0L;
			if (r == double.class) return 0.0;
			if (r == String.class) return "";
			if (made.containsKey(n)) return made.get(n);
			Object v = null;
			// Nested fakes get no overrides, so everything in them reads as default.
			if (r.isInterface()) v = fake(r);
			else if (r == WMSProperties.class) v = new WMSProperties();
			else if (r == IdleWorkersUtil.class) v = new IdleWorkersUtil();
			made.put(n, v);
			return v;
		});
	}

	/** A published live stream of the given app instance reporting H.264 video and AAC audio. */
	public static IMediaStream liveStream(IApplicationInstance appInstance, String name)
	{
		// 7 (AVC) and 10 (AAC) are the codec ids the tests' chunk writers accept as valid.
		return fake(IMediaStream.class, "getName", name, "getStreams", new MediaStreamMap(appInstance),
				"getPublishVideoCodecId", 7, "getPublishAudioCodecId", 10, "getContextStr", name);
	}

	/**
	 * In these tests, type 9 is video and 8 is audio, as in RTMP. Both timecodes get tc.
	 */
	public static AMFPacket packet(int type, long tc, byte[] data)
	{
		AMFPacket p = new AMFPacket(type, 1, data.length);
		p.addData(data, 0, data.length);
		p.setTimecodes(tc, tc);
		return p;
	}

	/** H.264 baseline SPS for 320x240 (exp-Golomb coded by hand). */
	public static byte[] sps()
	{
		StringBuilder b = new StringBuilder("01000010" + "11000000" + "00011110"); // profile 66, constraints, level 30
		b.append(ue(0)).append(ue(0)).append(ue(2)).append(ue(1)).append('0'); // sps id, frame num, poc type 2, refs, gaps
		b.append(ue(19)).append(ue(14)).append("11").append("0").append("0").append('1'); // 20x15 MBs, frame_mbs_only, direct8x8, no crop, no vui, stop
		while (b.length() % 8 != 0) b.append('0');
		// One extra leading byte for the NAL header.
		byte[] out = new byte[1 + b.length() / 8];
		out[0] = 0x67;
		for (int i = 0; i < b.length() / 8; i++)
			out[i + 1] = (byte)Integer.parseInt(b.substring(i * 8, i * 8 + 8), 2);
		return out;
	}

	/**
	 * Exp-Golomb: v + 1 in binary, preceded by one zero per bit after the first. For example,
	 * ue(0) = "1", ue(2) = "011", and ue(19) = "000010100".
	 */
	private static String ue(int v)
	{
		String bits = Integer.toBinaryString(v + 1);
		return "0".repeat(bits.length() - 1) + bits;
	}

	public static AMFPacket avcConfig(long tc)
	{
		byte[] sps = sps(), pps = {0x68, (byte)0xce, 0x3c, (byte)0x80};
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// FLV video tag header: 0x17 is key frame + AVC, then packet type 0 (sequence header) and
		// a 3-byte zero composition time.
		o.write(0x17); o.write(0); o.write(0); o.write(0); o.write(0);
		// AVCDecoderConfigurationRecord: version 1, then profile, compatibility and level copied
		// from SPS bytes 1 to 3.
		o.write(1); o.write(sps[1]); o.write(sps[2]); o.write(sps[3]); o.write(0xff); o.write(0xe1);
		// 16-bit SPS length, with the high byte 0 because the SPS is far shorter than 256 bytes.
		o.write(0); o.write(sps.length); o.write(sps, 0, sps.length);
		// One PPS, also with a 16-bit length.
		o.write(1); o.write(0); o.write(pps.length); o.write(pps, 0, pps.length);
		return packet(9, tc, o.toByteArray());
	}

	public static AMFPacket avcFrame(long tc, boolean key)
	{
		// 5-byte FLV AVC header, a 4-byte NAL length, then a 40-byte NAL unit.
		byte[] d = new byte[5 + 4 + 40];
		// 0x17 marks a key frame and 0x27 an inter frame. Packet type 1 is a NAL unit, and the
		// composition time stays zero.
		d[0] = (byte)(key ? 0x17 : 0x27); d[1] = 1;
		// The length 40 sits in the low byte of the big-endian length. The NAL header is 0x65 (IDR
		// slice) for key frames and 0x41 otherwise.
		d[8] = 40; d[9] = (byte)(key ? 0x65 : 0x41);
		for (int i = 10; i < d.length; i++) d[i] = (byte)(i * 7);
		return packet(9, tc, d);
	}

	public static AMFPacket aacConfig(long tc)
	{
		// 0xaf is the FLV AAC audio header byte, and packet type 0 marks the sequence header.
		return packet(8, tc, new byte[]{(byte)0xaf, 0, 0x12, 0x10}); // AAC LC, 44.1kHz, stereo
	}

	public static AMFPacket aacFrame(long tc)
	{
		byte[] d = new byte[2 + 30];
		// Packet type 1 is a raw AAC frame.
		d[0] = (byte)0xaf; d[1] = 1;
		for (int i = 2; i < d.length; i++) d[i] = (byte)(0x21 + i);
		return packet(8, tc, d);
	}

	/** Configs, then 10 fps video (keyframe every keyEveryMs) and AAC frames (1024 samples at 44.1kHz), in timecode order, up to durationMs. */
	public static List<AMFPacket> liveAV(long durationMs, long keyEveryMs)
	{
		List<AMFPacket> out = new ArrayList<AMFPacket>();
		out.add(avcConfig(0));
		out.add(aacConfig(0));
		// An audio frame is emitted whenever its time is at or before the next video time, so on a
		// tie audio comes first. Audio after the last video frame is not added.
		long v = 0; int a = 0;
		while (v < durationMs)
		{
			// For example, a = 1 gives 23 ms and a = 43 gives 998 ms. The long math keeps large a
			// from overflowing.
			long at = a * 1024L * 1000 / 44100;
			// Key frames occur only where v % keyEveryMs == 0 with v stepping by 100. So
			// keyEveryMs must be a multiple of 100 to give any key frame after 0, and 0 throws.
			if (at <= v) { out.add(aacFrame(at)); a++; }
			else { out.add(avcFrame(v, v % keyEveryMs == 0)); v += 100; }
		}
		return out;
	}
}
