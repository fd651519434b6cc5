package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Parses incoming RTCP (RFC 3550) compound packets for one track and maps the
 * track's RTP timestamps to stream time in milliseconds.
 *
 * The mapping comes from a sender report (NTP wall clock + RTP timestamp of
 * the same instant) or from the RTP-Info of a PLAY response. As every track of
 * a stream is mapped through the sender's wall clock, audio and video share
 * one time line. Streams set to the system clock (or after maxRTCPWaitTime
 * without a sender report) map the first RTP timestamp to the arrival time;
 * streams set to the RTP timecode use the RTP timestamps as they are.
 */
public class RTCPHandler
{
	public static final int RTCP_SR = 200;
	public static final int RTCP_RR = 201;
	public static final int RTCP_SDES = 202;
	public static final int RTCP_BYE = 203;
	public static final int RTCP_APP = 204;

	public static final String[] SDES_ITEM_NAMES = {"END", "CNAME", "NAME", "EMAIL", "PHONE", "LOC", "TOOL", "NOTE", "PRIV"};

	// NTP wall clock (ms) that is time zero of each stream, shared by its tracks
	private static Map<RTPStream, Long> streamBaseTimes = new WeakHashMap<RTPStream, Long>();

	private IRTPDePacketizer dePacketizer = null;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

	private RTPStream rtpStream = null;
	private boolean syncReady = false;
	private boolean rtpTimecodeSync = false;
	/**
	 * A value of -1 here and in the fields below means not set yet.
	 */
	private long syncWallClock = -1;
	private long syncRTPTimestamp = -1;
	private boolean syncRTPTimestampPending = false;
	private long syncRTPTimecode = -1;
	private long lastTimecode = -1;
	private long firstCheckTime = -1;
	private boolean receivedSR = false;

	/**
	 * Middle 32 bits of the last sender report's NTP time, with its local receive time in ms.
	 */
	private long lastSRNTPMiddle = 0;
	private long lastSRReceiveTime = -1;

	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(eventListener);
		}
	}

	private final List<IRTCPEventNotify> copyEventListeners()
	{
		synchronized(eventListeners)
		{
			return new ArrayList<IRTCPEventNotify>(eventListeners);
		}
	}

	/**
	 * Reads len bytes as an unsigned big-endian value. With len <= 4 the result is never negative.
	 */
	private static long readUInt(byte[] buffer, int pos, int len)
	{
		long ret = 0;
		for(int i = 0; i < len; i++)
			ret = (ret << 8) | (buffer[pos + i] & 0xff);
		return ret;
	}

	/**
	 * NTP timestamp (32.32 fixed point seconds since 1900) to milliseconds.
	 */
	public static long ntpToMillis(long ntpSeconds, long ntpFraction)
	{
		// ntpFraction * 1000 stays below 2^42, so nothing overflows. A fraction of 0x80000000 adds
		// 500 ms.
		return ntpSeconds * 1000 + ((ntpFraction * 1000) >>> 32);
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int dataSize)
	{
		int pos = offset;
		int end = offset + dataSize;

		try
		{
			// Each packet in the compound needs its 4-byte common header.
			while (pos + 4 <= end)
			{
				int version = (packet[pos] >> 6) & 0x03;
				// A header whose version is not 2 stops parsing of the rest of the compound
				// packet.
				if (version != 2)
					break;

				int count = packet[pos] & 0x1f;
				int packetType = packet[pos + 1] & 0xff;
				// The length field counts 32-bit words minus one. A field of 6 gives 28 bytes.
				int length = ((int)readUInt(packet, pos + 2, 2) + 1) * 4;
				// A packet that claims more bytes than remain is cut at the buffer end, so the
				// loop stops after it.
				if (pos + length > end)
					length = end - pos;

				switch (packetType)
				{
				case RTCP_SR:
					// Header, SSRC, 8-byte NTP time, RTP timestamp and the two counts make 28
					// bytes.
					if (length >= 28)
						handleSenderReport(track, packet, pos, length);
					break;
				case RTCP_SDES:
					handleSDES(track, packet, pos, length, count);
					break;
				case RTCP_BYE:
					// A BYE packet needs at least one SSRC after its header.
					if (length >= 8)
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug("RTCPHandler.handleRTCPPacket["+track.getTrackId()+"]: BYE ssrc:"+Long.toHexString(readUInt(packet, pos + 4, 4)));
					break;
				default:
					break;
				}

				pos += length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error("RTCPHandler.handleRTCPPacket: "+e.toString());
		}
	}

	private void handleSenderReport(RTPTrack track, byte[] packet, int pos, int length)
	{
		long ntpSeconds = readUInt(packet, pos + 8, 4);
		long ntpFraction = readUInt(packet, pos + 12, 4);
		long rtpTimestamp = readUInt(packet, pos + 16, 4);

		// Keeps the low 16 bits of the seconds and the high 16 bits of the fraction.
		lastSRNTPMiddle = ((ntpSeconds & 0xffff) << 16) | ((ntpFraction >> 16) & 0xffff);
		lastSRReceiveTime = System.currentTimeMillis();

		// The time is recorded above even for an all-zero NTP time, but such a report never
		// becomes a sync point.
		if (ntpSeconds == 0 && ntpFraction == 0)
			return;

		RTPStream stream = track.getRTPStream();
		// Streams set to sync without sender reports ignore them for timing.
		if (stream != null && stream.isAVSyncNonSR())
			return;

		boolean resync = stream != null && stream.isResyncAudioVideoOnSR();
		// Only the first sender report sets the sync point, unless the stream resyncs on every
		// report.
		if (!receivedSR || resync)
			setSync(ntpToMillis(ntpSeconds, ntpFraction), rtpTimestamp);
		receivedSR = true;
	}

	private void handleSDES(RTPTrack track, byte[] packet, int pos, int length, int count)
	{
		int chunkPos = pos + 4;
		int end = pos + length;

		// count comes from the header. Parsing stops early if there is no room for a 4-byte SSRC.
		for(int i = 0; i < count && chunkPos + 4 <= end; i++)
		{
			long ssrc = readUInt(packet, chunkPos, 4);
			int itemPos = chunkPos + 4;
			Map<String, String> items = new HashMap<String, String>();

			while (itemPos < end)
			{
				int itemType = packet[itemPos] & 0xff;
				// An item type of 0 ends the item list. That byte is consumed so the padding math
				// below includes it.
				if (itemType == 0)
				{
					itemPos++;
					break;
				}
				if (itemPos + 2 > end)
					break;
				int itemLen = packet[itemPos + 1] & 0xff;
				// An item that claims more bytes than remain ends the chunk.
				if (itemPos + 2 + itemLen > end)
					break;

				// Types past PRIV are keyed by their number, for example "9".
				String name = itemType < SDES_ITEM_NAMES.length ? SDES_ITEM_NAMES[itemType] : String.valueOf(itemType);
				String value = null;
				try
				{
					value = new String(packet, itemPos + 2, itemLen, "UTF-8");
				}
				catch (Exception e)
				{
					// Falls back to the platform default charset.
					value = new String(packet, itemPos + 2, itemLen);
				}
				// For a repeated item type, the later value wins.
				items.put(name, value);

				itemPos += 2 + itemLen;
			}

			// chunks end on a 32-bit boundary
			int chunkLen = itemPos - chunkPos;
			// For example, 13 bytes used (SSRC included) rounds up to 16.
			chunkPos += (chunkLen + 3) & ~3;

			if (items.size() > 0)
			{
				// Listeners are iterated over a copy, so they can be added during a callback. A
				// failing listener does not stop the others.
				for(IRTCPEventNotify eventListener : copyEventListeners())
				{
					try
					{
						eventListener.onSDES(track, ssrc, items);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTCPHandler.class).error("RTCPHandler.handleSDES: "+e.toString());
					}
				}
			}
		}
	}

	private void setSync(long wallClock, long rtpTimestamp)
	{
		syncWallClock = wallClock;
		// Masked to 32 bits.
		syncRTPTimestamp = rtpTimestamp & 0xffffffffL;
		// The sync timestamp cannot be placed on the extended time line until a track timecode is
		// known. It stays pending until then.
		syncRTPTimestampPending = true;
		// A sync point ends the raw RTP timecode mode.
		rtpTimecodeSync = false;
		if (lastTimecode >= 0)
			resolveSyncTimecode(lastTimecode);
		syncReady = true;
	}

	/**
	 * Places the 32-bit RTP timestamp of the sync point in the same rollover
	 * period as the track's (extended) timecodes.
	 */
	private void resolveSyncTimecode(long timecode)
	{
		// This is the signed 32-bit distance. For example, timecode 0x100000010 and sync
		// 0xFFFFFFF0 give a delta of -32, so the sync lands at 0xFFFFFFF0 in the previous period.
		int delta = (int)((syncRTPTimestamp - (timecode & 0xffffffffL)) & 0xffffffffL);
		syncRTPTimecode = timecode + delta;
		syncRTPTimestampPending = false;
	}

	/**
	 * Sets the time sync point from the RTP-Info of a PLAY response: the RTP
	 * timestamp that belongs to the wall clock time (ms).
	 */
	public void setTimeSyncValues(RTPTrack track, long wallClock, long rtpTimestamp)
	{
		if (rtpStream == null)
			rtpStream = track.getRTPStream();
		setSync(wallClock, rtpTimestamp);
	}

	public boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		// Kept so that a later setSync can resolve the sync timestamp at once.
		lastTimecode = timecode;
		if (rtpStream == null)
			rtpStream = track.getRTPStream();

		if (!syncReady)
		{
			// With no stream, the handler waits for a sender report.
			int avSyncMethod = rtpStream == null ? RTPStream.AVSYNCMETHODS_SENDERREPORT : rtpStream.getAVSyncMethod();
			long now = System.currentTimeMillis();

			if (avSyncMethod == RTPStream.AVSYNCMETHODS_RTPTIMECODE)
			{
				// RTP timecode mode is ready at once. Timestamps are only scaled to ms.
				rtpTimecodeSync = true;
				syncReady = true;
			}
			else if (avSyncMethod == RTPStream.AVSYNCMETHODS_SYSTEMCLOCK)
			{
				// This packet's timestamp is tied to the current time on the NTP epoch.
				setSync(SystemClockNTP.currentTimeMillis(now), timecode);
			}
			else
			{
				if (firstCheckTime < 0)
					firstCheckTime = now;

				int maxRTCPWaitTime = rtpStream == null ? 0 : rtpStream.getMaxRTCPWaitTime();
				// A maxRTCPWaitTime of 0 or less waits for a sender report indefinitely.
				if (maxRTCPWaitTime > 0 && now - firstCheckTime > maxRTCPWaitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn("RTCPHandler.isTimeSyncReady["+track.getTrackId()+"]: no RTCP sender report after "+maxRTCPWaitTime+"ms, using the system clock");
					setSync(SystemClockNTP.currentTimeMillis(now), timecode);
				}
			}
		}

		if (syncReady && syncRTPTimestampPending)
			resolveSyncTimecode(timecode);

		return syncReady;
	}

	private long getStreamBaseTime()
	{
		if (rtpStream == null)
			return syncWallClock;

		synchronized(streamBaseTimes)
		{
			// The first track to convert fixes the stream's base. Later tracks subtract the same
			// base, so all tracks share one time line starting near 0.
			Long baseTime = streamBaseTimes.get(rtpStream);
			if (baseTime == null)
			{
				baseTime = new Long(syncWallClock);
				streamBaseTimes.put(rtpStream, baseTime);
			}
			return baseTime.longValue();
		}
	}

	/**
	 * Converts an (extended) RTP timestamp of the track to stream time in milliseconds.
	 */
	public long convertTimeSyncTimecode(long timecode, int timescale)
	{
		if (timescale <= 0)
			timescale = 1000;

		// Without a sync point, 90000 at a timescale of 90000 gives 1000 ms.
		if (rtpTimecodeSync || !syncReady)
			return (timecode * 1000) / timescale;

		if (syncRTPTimestampPending)
			resolveSyncTimecode(timecode);

		long delta = timecode - syncRTPTimecode;
		// At a timescale of 90000, a delta of 45000 adds 500 ms.
		long wallClock = syncWallClock + (delta * 1000) / timescale;
		return wallClock - getStreamBaseTime();
	}

	/**
	 * System clock in milliseconds on the NTP epoch (1900), the epoch of sender report wall clocks.
	 */
	static class SystemClockNTP
	{
		/**
		 * The 2208988800 seconds from 1900 to 1970, in ms.
		 */
		static final long NTP_EPOCH_OFFSET = 2208988800000L;

		static long currentTimeMillis(long now)
		{
			return now + NTP_EPOCH_OFFSET;
		}
	}
}
