/*
 * Pulls an audio stream over HTTP and republishes it. init reads settings, creates a clientless
 * live stream and schedules a connect; a Reconnector on the vhost thread pool waits the reconnect
 * delay and opens a session. Received bytes go through addData to the decoder, whose onFrameMP3
 * and onFrameAAC callbacks wrap each frame as an audio tag with a running timecode and push it to
 * the stream. Closing the current session schedules another connect until shutdown clears
 * connectRequested; the lock guards that flag, reconnectScheduled, currentReconnector and the URL.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Media caster that pulls a SHOUTcast/Icecast audio stream (MP3 or AAC over HTTP) and
 * publishes its frames as the audio of a clientless live stream.
 */
public class ShoutCastReceiver extends MediaCaster implements IShoutCastFrameReceiver, IMediaCasterDataReceiver
{
	public static final Class<ShoutCastReceiver> CLASS = ShoutCastReceiver.class;

	/**
	 * One connect attempt. A new instance is made for each schedule, so its finally block can tell
	 * whether it is still the scheduled one.
	 */
	class Reconnector implements Runnable
	{
		public void run()
		{
			try
			{
				// The sleep is skipped when getReconnectDelay returns zero or less.
				int delay = getReconnectDelay(System.currentTimeMillis());
				if (delay > 0)
					Thread.sleep(delay);
				connect();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error("ShoutCastReceiver.Reconnector[" + getContextStr() + "]: " + e.toString());
			}
			finally
			{
				synchronized(lock)
				{
					// Only the current reconnector clears the flag. When connect fails it
					// schedules a new Reconnector first, so this older one finishing afterwards
					// leaves the new flag set.
					if (currentReconnector == this)
						reconnectScheduled = false;
				}
			}
		}
	}

	protected ShoutCastDecoder decoder = null;
	protected ShoutCastURL shoutCastURL = null;
	protected String characterEncoding = "UTF-8";
	protected int mp3GroupCount = 1;
	protected int aacGroupCount = 1;
	/**
	 * When true, timecodes follow the wall clock from the first frame instead of the sum of frame
	 * durations.
	 */
	protected boolean setTimecodesBasedOnSystemClock = false;
	/**
	 * Set by init once a URL is decoded and cleared by shutdown; connects are only scheduled or
	 * run while it is set.
	 */
	protected boolean connectRequested = false;
	/**
	 * True while a Reconnector is queued or running; it keeps a second one from being queued.
	 */
	protected boolean reconnectScheduled = false;
	protected Reconnector currentReconnector = null;
	/**
	 * Running sum of frame durations in milliseconds, kept as a double so fractions do not drift;
	 * e.g. 1152 samples at 44100 Hz add 26.12 ms per frame.
	 */
	protected double audioTC = 0.0;
	protected long startTime = -1;
	/**
	 * Time of the last data or session open; the watchdog compares the gap since then with
	 * streamTimeout.
	 */
	protected long lastDataTime = -1;
	protected Map<String, String> headerData = new HashMap<String, String>();
	protected Map<String, String> metaData = new HashMap<String, String>();

	public ShoutCastReceiver()
	{
		mediaCasterType = 2;
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);

		ShoutCastStreamContext context = new ShoutCastStreamContext();
		context.loadSettings(getProperties());
		// Each setting is read with the value currently held passed as the fallback to get.
		setStreamTimeout(context.streamTimeout.get(getStreamTimeout()).intValue());
		setReconnectWaitTime(context.reconectWaitTime.get(getReconnectWaitTime()).intValue());
		characterEncoding = context.characterEncoding.get(characterEncoding);
		mp3GroupCount = context.mp3GroupCount.get(mp3GroupCount).intValue();
		aacGroupCount = context.aacGroupCount.get(aacGroupCount).intValue();
		setTimecodesBasedOnSystemClock = context.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock).booleanValue();

		MediaStreamMap streams = appInstance.getStreams();
		// The clientless stream is the publishing end: open, but set for neither play nor record,
		// and tied to the item's packetizer and repeater before publish is announced.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(false);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		setStream(stream);
		stream.notifyActionPublish(streamName, false, false);

		// The decoder gets this object as its callbacks; connect resets it before each attempt.
		decoder = new ShoutCastDecoder(this, this);

		// The stream name is mapped through the definition's id format, and its name part is
		// decoded as the source URL.
		shoutCastURL = decodeURL(MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(streamName)).getName());
		// With no URL no connect is requested, so the stream stays published without data.
		if (shoutCastURL == null)
		{
			WMSLoggerFactory.getLogger(CLASS).error("ShoutCastReceiver.init[" + getContextStr() + "]: invalid URL: " + streamName);
			return;
		}

		// The flag must be set before scheduling, since scheduleConnect returns at once while it
		// is false.
		synchronized(lock)
		{
			connectRequested = true;
		}
		scheduleConnect();
	}

	/**
	 * Decodes http://[user:pass@]host[:port][/path][?query] (port 80 by default).
	 */
	public static ShoutCastURL decodeURL(String url)
	{
		if (url == null)
			return null;

		// Any scheme is cut off, not only http; e.g. "u:p@host:8000/live?x=1" gives authority u:p,
		// host host, port 8000, path /live and query x=1.
		String str = url.trim();
		int pos = str.indexOf("://");
		if (pos >= 0)
			str = str.substring(pos + 3);

		String authority = null;
		String path = "/";
		String query = null;

		pos = str.indexOf('/');
		String host = str;
		if (pos >= 0)
		{
			host = str.substring(0, pos);
			path = str.substring(pos);
		}
		// Only the path is searched for '?', so a '?' before the first slash stays in the host
		// part.
		pos = path.indexOf('?');
		if (pos >= 0)
		{
			query = path.substring(pos + 1);
			path = path.substring(0, pos);
		}

		// The last '@' is taken, so an '@' inside the user info stays in the authority.
		pos = host.lastIndexOf('@');
		if (pos >= 0)
		{
			authority = host.substring(0, pos);
			host = host.substring(pos + 1);
		}

		int port = 80;
		// Any authority has already been removed, so a ':' left here separates the port; a port
		// that is not a number makes the whole result null.
		pos = host.lastIndexOf(':');
		if (pos >= 0)
		{
			try
			{
				port = Integer.parseInt(host.substring(pos + 1));
			}
			catch (Exception e)
			{
				return null;
			}
			host = host.substring(0, pos);
		}
		if (host.length() == 0)
			return null;

		ShoutCastURL shoutCastURL = new ShoutCastURL(host, port, path, authority);
		shoutCastURL.setQuery(query);
		return shoutCastURL;
	}

	private final void scheduleConnect()
	{
		// The Reconnector is built before taking the lock; the flag check and set happen together,
		// so only the first of concurrent callers queues one.
		Reconnector reconnector = new Reconnector();
		synchronized(lock)
		{
			if (reconnectScheduled || !connectRequested)
				return;
			reconnectScheduled = true;
			currentReconnector = reconnector;
		}
		appInstance.getVHost().getThreadPool().execute(reconnector);
	}

	protected void connect()
	{
		ShoutCastURL url = null;
		synchronized(lock)
		{
			// Returns quietly once shutdown has cleared the request or the item is no longer
			// valid; no retry is scheduled then.
			if (!connectRequested || !mediaCasterStreamItem.isValid())
				return;
			url = shoutCastURL;
		}
		if (url == null)
			return;

		setConnectLastAttempt(System.currentTimeMillis());
		resetStreamTimeout();
		decoder.reset();

		ShoutCastSessionHandler handler = new ShoutCastSessionHandler(this, this);
		handler.setPath(url.getPathWithQuery());
		handler.setAuthority(url.getAuthority());

		// The connection timeout is divided by 1000 and rounded, with 1 as the floor; e.g. 2500
		// becomes 3 and 300 becomes 1.
		int timeout = (int)Math.round(mediaCasterDef.getConnectionTimeout() / 1000.0);
		if (timeout <= 0)
			timeout = 1;

		MediaCasterConnection connection = ((VHost)appInstance.getVHost()).getMediaCasterConnection();
		IoSession session = connection.connect(handler, url.getIp(), url.getPort(), timeout, null);
		if (session == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn("ShoutCastReceiver.connect[" + getContextStr() + "]: connect failed: " + url.toString());
			// The flag is cleared first because scheduleConnect returns at once while it is set;
			// the new Reconnector then becomes current, so this run's finally block leaves the new
			// flag alone.
			synchronized(lock)
			{
				reconnectScheduled = false;
			}
			scheduleConnect();
			return;
		}

		setConnectLastSuccess(System.currentTimeMillis());
		addSession(session);
	}

	/**
	 * The server answered with a redirect: connect to the new location.
	 */
	public void doRedirect(String url)
	{
		// A location that can not be decoded is ignored and the current session stays open.
		ShoutCastURL newURL = decodeURL(url);
		if (newURL == null)
			return;

		IoSession session = null;
		synchronized(lock)
		{
			// Only the URL is swapped here; closing the current session makes sessionClosed
			// schedule a reconnect, and connect then reads the new URL.
			shoutCastURL = newURL;
			session = getLastSession();
		}
		if (session != null)
			session.close();
	}

	public void addData(byte[] buffer, int offset, int length)
	{
		// Stamped before decoding, so the watchdog sees activity even for bytes that yield no
		// frame yet.
		lastDataTime = System.currentTimeMillis();
		decoder.addData(buffer, offset, length);
	}

	/**
	 * Returns the timecode of the frame about to be sent, then advances audioTC by its duration,
	 * so the first frame gets 0; frames of 26.12 ms get 0, 26, 52, 78. The clock mode still
	 * advances audioTC, which onCodecConfigAAC reads.
	 */
	private final long nextTimecode(double duration)
	{
		long tc = 0;
		if (setTimecodesBasedOnSystemClock)
		{
			long now = System.currentTimeMillis();
			if (startTime < 0)
				startTime = now;
			tc = now - startTime;
		}
		else
			tc = Math.round(audioTC);
		audioTC += duration;
		return tc;
	}

	private final void sendAudio(byte[] data, long tc)
	{
		IMediaStream stream = getStream();
		if (stream == null)
			return;

		// Timecode, size and payload are set under the stream's monitor so one packet's values go
		// in together.
		synchronized(stream)
		{
			stream.setAudioTC(tc, true);
			stream.setAudioSize(data.length);
			stream.addAudioData(data, 0, data.length);
		}
		// Each sent packet marks the stream running; sessionClosed, forceReset and shutdown clear
		// it.
		setStreamRunning(true);
	}

	public void onHeaderData(Map<String, String> headerData)
	{
		this.headerData = headerData;
		WMSLoggerFactory.getLogger(CLASS).info("ShoutCastReceiver.onHeaderData[" + getContextStr() + "]: " + headerData);
	}

	public void onMetaData(Map<String, String> metaData)
	{
		// The map is replaced, not merged.
		this.metaData = metaData;
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info("ShoutCastReceiver.onMetaData[" + getContextStr() + "]: " + metaData);
	}

	public void onFrameMP3(int frequency, int frameSamples, int channels, byte[] mpeg4Header, byte[] mpeg4AudioConfig, byte[] mp3Frame)
	{
		// FLV audio tag header: MP3, sample rate class, 16 bit, mono/stereo
		int rateIndex = 3;
		// Rates fall into four classes by upper bound; e.g. 16000 and 22050 both give 2, and
		// anything above 22050 stays 3.
		if (frequency <= 5512)
			rateIndex = 0;
		else if (frequency <= 11025)
			rateIndex = 1;
		else if (frequency <= 22050)
			rateIndex = 2;
		// Codec 2 in the upper nibble, then the rate class, then 0x02 and 0x01 for stereo; e.g.
		// 44100 Hz stereo gives 0x2F.
		int flags = (2 << 4) | (rateIndex << 2) | 0x02 | (channels > 1 ? 0x01 : 0x00);

		byte[] data = new byte[mpeg4Header.length + mp3Frame.length + 1];
		data[0] = (byte)flags;
		System.arraycopy(mpeg4Header, 0, data, 1, mpeg4Header.length);
		System.arraycopy(mp3Frame, 0, data, 1 + mpeg4Header.length, mp3Frame.length);

		// A zero frequency adds nothing to the clock.
		long tc = nextTimecode(frequency > 0 ? (frameSamples * 1000.0) / frequency : 0);
		sendAudio(data, tc);
	}

	public void onCodecConfigAAC(AACFrame aacFrame, byte[] buffer, long offset)
	{
		// AudioSpecificConfig: object type (5 bits), rate index (4 bits), channel config (4 bits)
		int config = ((aacFrame.getProfileObjectType() & 0x1F) << 11) | ((aacFrame.getRateIndex() & 0x0F) << 7) | ((aacFrame.getChannelIndex() & 0x0F) << 3);
		byte[] data = new byte[4];
		data[0] = (byte)0xAF;
		// The second byte is 0x00 here and 0x01 in onFrameAAC, which tells the config packet from
		// frames.
		data[1] = 0x00;
		data[2] = (byte)((config >> 8) & 0xFF);
		data[3] = (byte)(config & 0xFF);
		// audioTC is not advanced, so the next frame gets the same timecode.
		sendAudio(data, Math.round(audioTC));
	}

	public void onFrameAAC(AACFrame aacFrame, byte[] buffer, long offset)
	{
		// strip the ADTS header (7 bytes, 9 with CRC)
		int headerSize = aacFrame.isErrorBitsAbsent() ? 7 : 9;
		// e.g. a 200-byte frame without CRC leaves 193 payload bytes; a frame no longer than its
		// header is dropped.
		int rawSize = aacFrame.getSize() - headerSize;
		if (rawSize <= 0)
			return;

		byte[] data = new byte[rawSize + 2];
		data[0] = (byte)0xAF;
		data[1] = 0x01;
		System.arraycopy(buffer, (int)offset + headerSize, data, 2, rawSize);

		int sampleRate = aacFrame.getSampleRate();
		// e.g. 1024 samples at 44100 Hz advance the clock by 23.22 ms.
		long tc = nextTimecode(sampleRate > 0 ? (aacFrame.getSampleCount() * 1000.0) / sampleRate : 0);
		sendAudio(data, tc);
	}

	public void onTrim()
	{
		// frames are handed to the stream as they are decoded: nothing buffered here
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public Map<String, String> getHeaderData()
	{
		return headerData;
	}

	public Map<String, String> getMetaData()
	{
		return metaData;
	}

	@Override
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info("ShoutCastReceiver.sessionOpened[" + getContextStr() + "]");
		// Opening counts as data, so the watchdog's silence is measured from here.
		lastDataTime = System.currentTimeMillis();
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info("ShoutCastReceiver.sessionClosed[" + getContextStr() + "]");

		// A closed session that is not the current one is only removed; shutdown removes its
		// session before closing it, so that close schedules nothing.
		boolean isCurrent = isCurrentSession(session);
		removeSession(session);
		setStreamRunning(false);
		if (isCurrent)
			scheduleConnect();
	}

	@Override
	public void forceReset()
	{
		// With a session, closing it leads to sessionClosed, which schedules the reconnect;
		// without one a connect is scheduled directly.
		IoSession session = getLastSession();
		setStreamRunning(false);
		if (session != null)
			session.close();
		else
			scheduleConnect();
	}

	@Override
	public boolean doWatchdog()
	{
		if (!validateMediaCaster())
			return false;

		long now = System.currentTimeMillis();
		IoSession session = getLastSession();
		// Acts only with a session, a set timeout, data received at least once and a gap above the
		// timeout; e.g. with 12000 ms, 12001 ms of silence triggers it. Both paths return false.
		if (session != null && streamTimeout > 0 && lastDataTime > 0 && (now - lastDataTime) > streamTimeout)
		{
			// The reset time is recorded before resetMediaCaster decides whether the reset goes
			// ahead.
			setStreamTimeoutLastReset(now);
			if (resetMediaCaster())
			{
				WMSLoggerFactory.getLogger(CLASS).warn("ShoutCastReceiver.doWatchdog[" + getContextStr() + "]: no data for " + (now - lastDataTime) + "ms, resetting");
				forceReset();
			}
		}
		setStreamTimeoutLastTime(now);
		return false;
	}

	@Override
	public void shutdown(boolean shutdownSignaled)
	{
		IoSession session = null;
		synchronized(lock)
		{
			// With the flag cleared, pending Reconnectors return without connecting and
			// scheduleConnect queues nothing.
			connectRequested = false;
			session = getLastSession();
		}
		setStreamRunning(false);

		if (session != null)
		{
			// Removed before closing so sessionClosed does not treat it as current.
			removeSession(session);
			session.close();
		}

		IMediaStream stream = getStream();
		if (stream != null)
		{
			try
			{
				// Close and unpublish share one try, so a failure is logged and the stream is
				// still removed from the map.
				stream.close();
				stream.notifyActionUnPublish(stream.getName(), false, false);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error("ShoutCastReceiver.shutdown[" + getContextStr() + "]: " + e.toString());
			}
			appInstance.getStreams().removeStream(stream.getSrc());
			setStream(null);
		}
	}
}
