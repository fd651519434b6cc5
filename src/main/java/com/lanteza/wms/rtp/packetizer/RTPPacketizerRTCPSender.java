/*
 * Assembles a compound RTCP packet for an outgoing track. sendRTCP returns 0 unless the interval
 * has passed, the track has RTCP, its timescale is positive and it has a stream. createReport
 * fills the sender report from the packetizer's counters, the stream's NTP time and the timecode.
 * It adds an SDES part whose CNAME init fixes from the session's server IP or localhost, and the
 * track sends the result.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report (RFC 3550, PT 200) followed by an SDES CNAME
 * chunk for an outgoing track every reportInterval milliseconds.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	private IApplicationInstance appInstance = null;
	private RTPSession rtpSession = null;
	private IRTPPacketizer packetizer = null;
	private int reportInterval = 5000;
	/**
	 * -1 lets the first qualifying call send at once.
	 */
	private long lastReportTime = -1;
	private String cname = null;

	/**
	 * Must run before sendRTCP, because createReport reads cname, which is never null after this
	 * method.
	 */
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		this.appInstance = appInstance;
		this.rtpSession = rtpSession;
		this.packetizer = packetizer;
		cname = rtpSession == null ? null : rtpSession.getServerIp();
		if (cname == null)
			cname = "localhost";
	}

	private static void writeUInt(byte[] buffer, int pos, int len, long value)
	{
		for(int i = len - 1; i >= 0; i--)
		{
			buffer[pos + i] = (byte)(value & 0xff);
			value >>= 8;
		}
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		if (reportInterval <= 0 || !rtpTrack.isRTCP())
			return 0;

		long now = System.currentTimeMillis();
		if (lastReportTime >= 0 && now - lastReportTime < reportInterval)
			return 0;

		int timescale = rtpTrack.getTimescale();
		RTPStream rtpStream = rtpTrack.getRTPStream();
		if (timescale <= 0 || rtpStream == null)
			return 0;

		// Set before building, so a failed build still waits a full interval before retrying.
		lastReportTime = now;

		try
		{
			byte[] report = createReport(packetizer, rtpStream, rtpTrack, timecode, timescale);
			return rtpTrack.sendRCTPMessage(outputStream, report, 0, report.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSender.class).error("RTPPacketizerRTCPSender.sendRTCP: "+e.toString());
		}
		return 0;
	}

	private byte[] createReport(IRTPPacketizer packetizer, RTPStream rtpStream, RTPTrack rtpTrack, long timecode, int timescale)
	{
		long packetCount = 0;
		long octetCount = 0;
		// Only RTPPacketizerBase exposes counters; any other packetizer reports zero packets and
		// zero octets.
		if (packetizer instanceof RTPPacketizerBase)
		{
			packetCount = ((RTPPacketizerBase)packetizer).getPacketCount();
			octetCount = ((RTPPacketizerBase)packetizer).getRTCPOctetCount();
		}

		long ssrc = rtpTrack.getSSRC();
		long ntpTime = rtpStream.getNormalizedNTPTimecode(timecode);
		// Milliseconds to RTP clock: 2000 ms at 90000 Hz gives 180000, masked to 32 bits when
		// written.
		long rtpTimestamp = (timecode * timescale) / 1000;

		byte[] cnameBytes = cname.getBytes();
		int cnameLen = Math.min(cnameBytes.length, 255);
		// SDES chunk: ssrc, CNAME item (type, length, text), end item, padded to 32 bits
		int sdesLen = 4 + 4 + ((2 + cnameLen + 1 + 3) & ~3);

		// With cname localhost (9 bytes), the items take (2 + 9 + 1 + 3) & ~3 = 12 bytes, sdesLen
		// is 20 and the packet is 48 bytes.
		byte[] report = new byte[28 + sdesLen];

		// sender report, no report blocks
		report[0] = (byte)0x80;
		report[1] = (byte)200;
		// Length in words minus one: 28 / 4 - 1 = 6.
		writeUInt(report, 2, 2, 6);
		writeUInt(report, 4, 4, ssrc);
		// Writes the 64-bit NTP value as two 32-bit words, high then low.
		writeUInt(report, 8, 4, (ntpTime >>> 32) & 0xffffffffL);
		writeUInt(report, 12, 4, ntpTime & 0xffffffffL);
		writeUInt(report, 16, 4, rtpTimestamp & 0xffffffffL);
		writeUInt(report, 20, 4, packetCount & 0xffffffffL);
		writeUInt(report, 24, 4, octetCount & 0xffffffffL);

		// source description with one chunk
		int pos = 28;
		report[pos] = (byte)0x81;
		report[pos + 1] = (byte)202;
		writeUInt(report, pos + 2, 2, (sdesLen / 4) - 1);
		writeUInt(report, pos + 4, 4, ssrc);
		// Item type 1 is CNAME; the bytes after the text stay zero from allocation and serve as
		// the end item and padding.
		report[pos + 8] = 1;
		report[pos + 9] = (byte)cnameLen;
		System.arraycopy(cnameBytes, 0, report, pos + 10, cnameLen);

		return report;
	}

	public int getReportInterval()
	{
		return reportInterval;
	}

	public void setReportInterval(int reportInterval)
	{
		this.reportInterval = reportInterval;
	}
}
