/*
 * Turns incoming RTP headers into RFC 3550 receiver statistics. handleRTPPacket parses the
 * sequence number, timestamp and SSRC. Under the object lock it resets state on a new SSRC,
 * validates the sequence via updateSequence and updates jitter. After unlocking, it checks the
 * timer and calls sendReport. That call's createReport relocks to build the packet and advances
 * the prior counters, so each report covers loss since the previous one.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Random;

/**
 * Keeps the reception statistics of an incoming RTP stream (RFC 3550 A.1, A.3,
 * A.8) and sends an RTCP receiver report to the sender over the RTCP port of
 * the track every reportInterval milliseconds.
 */
public class RTPReceiverReportHandler
{
	private static final int RTP_SEQ_MOD = 1 << 16;
	/**
	 * A forward jump under 3000 counts as in order; a difference above 65536 - 100 = 65436 counts
	 * as a late or repeated packet.
	 */
	private static final int MAX_DROPOUT = 3000;
	private static final int MAX_MISORDER = 100;

	private static Random random = new Random();

	private long localSSRC = random.nextInt() & 0xffffffffL;
	/**
	 * -1 never equals a parsed 32-bit SSRC, so the first packet always resets the state.
	 */
	private long sourceSSRC = -1;

	private boolean initialized = false;
	private int maxSeq = 0;
	private long cycles = 0;
	private int baseSeq = 0;
	/**
	 * 65537 lies outside the 16-bit range, so no sequence number matches until a large jump sets
	 * it.
	 */
	private int badSeq = RTP_SEQ_MOD + 1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;

	private long lastTransit = 0;
	private boolean haveTransit = false;
	private double jitter = 0;

	private int reportInterval = 5000;
	private long lastReportTime = -1;
	private boolean enabled = true;

	private static long readUInt(byte[] buffer, int pos, int len)
	{
		long ret = 0;
		for(int i = 0; i < len; i++)
			ret = (ret << 8) | (buffer[pos + i] & 0xff);
		return ret;
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int dataSize)
	{
		if (!enabled || dataSize < 12)
			return;

		if (((packet[offset] >> 6) & 0x03) != 2)
			return;

		int seq = (int)readUInt(packet, offset + 2, 2);
		long timestamp = readUInt(packet, offset + 4, 4);
		long ssrc = readUInt(packet, offset + 8, 4);

		long now = System.currentTimeMillis();

		synchronized(this)
		{
			if (sourceSSRC != ssrc)
			{
				sourceSSRC = ssrc;
				initSequence(seq);
				// One below seq makes updateSequence see a delta of 1 and count this packet as the
				// first in order, even when seq is 0.
				maxSeq = seq - 1;
				haveTransit = false;
				jitter = 0;
			}

			// A rejected packet skips both the jitter update and the report timer.
			if (!updateSequence(seq))
				return;

			int timescale = track.getTimescale();
			if (timescale > 0)
			{
				// Converts the wall clock to RTP clock units; at 90000 Hz each millisecond is 90
				// ticks. Only differences of transit are used, so the fixed offset cancels.
				long arrival = (now * timescale) / 1000;
				long transit = arrival - timestamp;
				if (haveTransit)
				{
					long d = transit - lastTransit;
					if (d < 0)
						d = -d;
					// Moves jitter 1/16 of the way toward |D|: from 0 with D = 160 it becomes 10.
					jitter += (1.0 / 16.0) * ((double)d - jitter);
				}
				lastTransit = transit;
				haveTransit = true;
			}
		}

		if (lastReportTime < 0)
			lastReportTime = now;
		else if (reportInterval > 0 && now - lastReportTime >= reportInterval)
		{
			lastReportTime = now;
			sendReport(track);
		}
	}

	private void initSequence(int seq)
	{
		baseSeq = seq;
		maxSeq = seq;
		badSeq = RTP_SEQ_MOD + 1;
		cycles = 0;
		received = 0;
		receivedPrior = 0;
		expectedPrior = 0;
		initialized = true;
	}

	private boolean updateSequence(int seq)
	{
		// Distance mod 65536. maxSeq 65535 and seq 2 give 3, which adds a cycle. maxSeq 100 and
		// seq 10000 give 9900: the packet is rejected and badSeq becomes 10001, so seq 10001 next
		// restarts counting there.
		int delta = (seq - maxSeq) & 0xffff;

		if (delta < MAX_DROPOUT)
		{
			if (seq < maxSeq)
				cycles += RTP_SEQ_MOD;
			maxSeq = seq;
		}
		else if (delta <= RTP_SEQ_MOD - MAX_MISORDER)
		{
			// large jump: restart after two sequential packets
			if (seq == badSeq)
				initSequence(seq);
			else
			{
				badSeq = (seq + 1) & (RTP_SEQ_MOD - 1);
				return false;
			}
		}
		received++;
		return true;
	}

	/**
	 * RTCP receiver report (PT 201) with one report block.
	 */
	public synchronized byte[] createReport()
	{
		if (!initialized)
			return null;

		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		long lost = expected - received;
		// Clamps to the signed 24-bit range of the cumulative lost field; duplicates can make the
		// count negative.
		if (lost > 0x7fffffL)
			lost = 0x7fffffL;
		else if (lost < -0x800000L)
			lost = -0x800000L;

		long expectedInterval = expected - expectedPrior;
		expectedPrior = expected;
		long receivedInterval = received - receivedPrior;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		int fraction = 0;
		// Loss share times 256: 5 lost of 100 expected gives 1280 / 100 = 12.
		if (expectedInterval > 0 && lostInterval > 0)
			fraction = (int)((lostInterval << 8) / expectedInterval);

		byte[] report = new byte[32];
		report[0] = (byte)0x81;
		report[1] = (byte)201;
		// Length in 32-bit words minus one: 32 / 4 - 1 = 7.
		writeUInt(report, 2, 2, 7);
		writeUInt(report, 4, 4, localSSRC);
		writeUInt(report, 8, 4, sourceSSRC);
		report[12] = (byte)(fraction & 0xff);
		writeUInt(report, 13, 3, lost & 0xffffff);
		writeUInt(report, 16, 4, extendedMax & 0xffffffffL);
		writeUInt(report, 20, 4, ((long)jitter) & 0xffffffffL);
		writeUInt(report, 24, 4, 0);
		writeUInt(report, 28, 4, 0);
		return report;
	}

	private static void writeUInt(byte[] buffer, int pos, int len, long value)
	{
		for(int i = len - 1; i >= 0; i--)
		{
			buffer[pos + i] = (byte)(value & 0xff);
			value >>= 8;
		}
	}

	private void sendReport(RTPTrack track)
	{
		try
		{
			if (track.isInterleaved() || !track.isRTCP())
				return;

			RTPPort rtcpPort = track.getRTCPPort();
			if (rtcpPort == null)
				return;

			byte[] report = createReport();
			if (report != null)
				rtcpPort.sendResponse(report, 0, report.length, track.getRTCPOutAddress());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPReceiverReportHandler.class).debug("RTPReceiverReportHandler.sendReport: "+e.toString());
		}
	}

	public int getReportInterval()
	{
		return reportInterval;
	}

	public void setReportInterval(int reportInterval)
	{
		this.reportInterval = reportInterval;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
