/*
 * Pulls an RTP stream into the server as a media caster: a pluggable data provider supplies
 * session description data, and openRTPSession turns it into a registered RTPSession carrying a
 * published RTPStream. connect and forceReset hand a Reconnector to the virtual host's thread
 * pool, which sleeps, asks the provider for description data and retries until a session opens or
 * connecting is no longer wanted. doWatchdog checks whether the newest play packet's sequence
 * number still advances, and once it has stood still longer than streamTimeout it closes the
 * session and schedules a reconnect. The monitor lock guards session, dataProvider and
 * connectRequested, while stateLock guards reconnectScheduled and watchdogActive so the watchdog
 * and the reconnect loop do not run their checks at the same time.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * Handed to the data provider with each request; a disconnect forces a reset only while
	 * connectRequested is still true, so a disconnect that follows disconnect() does not start a
	 * new connection.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized (lock)
			{
				if (connectRequested)
				{
					forceReset();
				}
			}
		}

	}

	/**
	 * Runs on a thread-pool thread; each pass sleeps, then tries once to open a session, and the
	 * loop ends on success or when connecting is no longer wanted or possible.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster owner = null;

		public Reconnector(RTPMediaCaster owner)
		{
			this.owner = owner;
		}

		public void run()
		{
			int reconnectCount = 0;

			synchronized (lock)
			{
				// The shared counter is bumped under lock and copied into a local, so both log
				// lines of this run show the same count even if another Reconnector starts.
				RTPMediaCaster.this.reconnectCount += 1;
				reconnectCount = RTPMediaCaster.this.reconnectCount;
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence(53 - 59, "") + owner.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.subSequence(-66 - 47, "") + reconnectCount);

			try
			{
				int attempt = 0;
				RTPSessionDescriptionData sdpData = null;

				resetStreamTimecodes();

				synchronized (lock)
				{
					setStreamRunning(false);
				}

				while (true)
				{
					long now = System.currentTimeMillis();
					// The delay is floored at 100 ms, so every pass sleeps; a computed delay of 0
					// still waits 100 ms, which keeps the loop from spinning.
					int reconnectDelay = Math.max(getReconnectDelay(now), 100);

					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(63 * 3, "") + reconnectDelay);

					if (reconnectDelay > 0)
					{
						Thread.sleep(reconnectDelay);
					}

					// skip this attempt while the watchdog is running
					synchronized (stateLock)
					{
						// While the watchdog is mid-check this pass is skipped and the loop sleeps
						// again, so an attempt never overlaps a watchdog check.
						if (watchdogActive)
						{
							continue;
						}
					}

					boolean streamIsValid = getMediaCasterStreamItem().isValid();

					long connectTime = System.currentTimeMillis();

					setConnectLastAttempt(connectTime);

					resetStreamTimeout();

					synchronized (lock)
					{
						// Clearing reconnectScheduled before leaving lets a later
						// scheduleReconnect start a fresh Reconnector; if it stayed true, every
						// later reconnect request would be ignored.
						if (owner == null || connectRequested == false || !streamIsValid)
						{
							synchronized (stateLock)
							{
								reconnectScheduled = false;
							}
							break;
						}

						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(owner);

						try
						{
							// With no data provider this returns null, and the exception from
							// isValid is caught below, so the pass counts as a failed attempt.
							sdpData = getStreamInfo(streamName, attempt);

							if (sdpData.isValid())
							{
								openRTPSession(sdpData);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 342 / 100), Base64.subSequence(53 - 22, ""), getContextStr(), e.toString()));
							e.printStackTrace();
						}

						// The attempt number starts at 0 and rises once per try, letting the
						// provider vary its answer between retries.
						attempt++;

						// Success is judged by the session field, which openRTPSession sets only
						// after the stream has been created and is recording.
						if (session != null)
						{
							setConnectLastSuccess(connectTime);

							synchronized (stateLock)
							{
								reconnectScheduled = false;
							}

							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(owner);

							// Re-enables port warnings turned off by a failed port check, so the
							// next failure is logged once more.
							portWarningsEnabled = true;
							break;
						}

						((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(owner);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(1647 / 250, ""), Base64.subSequence(35 + 28, ""), getContextStr(), e.toString()));
				e.printStackTrace();
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.lastIndexOf("", 29 + 84) + owner.hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.lastIndexOf("", 593 / 129) + reconnectCount);
		}
	}

	/**
	 * Guarded by stateLock; true while a Reconnector is queued or running, so at most one is
	 * started at a time.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * Guarded by stateLock; true while doWatchdog runs its check, which makes the Reconnector skip
	 * attempts.
	 */
	private boolean watchdogActive = false;
	private Object stateLock = new Object();

	private static final Class logClass = RTPMediaCaster.class;
	private String streamName = null;
	private boolean connectRequested = false;
	private RTPSession session = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	/**
	 * Default provider class, replaceable by a property read in init before the provider is
	 * loaded.
	 */
	private String dataProviderClassName = Base64.subSequence(608 / 115, "");

	private boolean portWarningsEnabled = true;

	private int reconnectCount = 0;

	/**
	 * Defaults to RTSPTRANSPORTMODE_UDP and is overwritten from the application instance in init.
	 */
	private int rtpRequestTransportMode = 2;

	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	public RTPMediaCaster()
	{
		super();

		mediaCasterType = 3;

		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.lastIndexOf("", 111 + 33) + hashCode() + "");
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		// The order matters: settings and the provider must be in place and streamName stored
		// before connect starts the Reconnector, which reads all of them.
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);

		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.lastIndexOf("", 692 / 220) + hashCode() + "");

		rtpRequestTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();

		streamTimeout = getProperties().getPropertyInt(Base64.subSequence(56 + 114, ""), streamTimeout);

		dataProviderClassName = getProperties().getPropertyStr(JSON.lastIndexOf("", 13 - -16), dataProviderClassName);

		loadDataProvider();

		this.streamName = streamName;

		connect();
	}

	@SuppressWarnings("unchecked")
	private final void loadDataProvider()
	{
		try
		{
			// An unknown class name throws here; the catch logs it and leaves dataProvider null,
			// so every later request yields no description data.
			Class dataProviderClass = Class.forName(dataProviderClassName);

			if (dataProviderClass != null)
			{
				synchronized (lock)
				{
					// newInstance needs an accessible no-argument constructor, and init(this) runs
					// under lock before any other thread can use the provider.
					dataProvider = (IRTPSessionDescriptionDataProvider) dataProviderClass.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(76 + 34, ""), JSON.lastIndexOf("", 785 / 134), getContextStr(), dataProviderClassName, e.toString()));
		}
	}

	public RTPSessionDescriptionData getStreamInfo(String streamName, int attempt)
	{
		if (dataProvider != null)
		{
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, attempt, sessionHandler, this);
		}

		return null;
	}

	public void onSessionStart(RTPSession session)
	{
		if (dataProvider != null)
		{
			dataProvider.sessionStart(session);
		}
	}

	@SuppressWarnings("unchecked")
	public void openRTPSession(RTPSessionDescriptionData sdpData)
	{
		synchronized (lock)
		{
			if (session != null)
			{
				closeRTPSession();
			}

			String sdpStr = sdpData.getSessionDescriptionData();

			IApplicationInstance appInstance = getAppInstance();
			RTPContext context = appInstance.getVHost().getRTPContext();
			RTPSessions sessions = context.getSessions();
			String sessionId = sessions.getNextSessionId();

			MediaCasterStreamContext rtpStreamContext = sdpData.getRTPStreamContext();
			if (rtpStreamContext != null)
			{
				// Per-stream settings from the description data override the timeout and reconnect
				// wait, falling back to the current values when unset.
				setStreamTimeout(rtpStreamContext.streamTimeout.get(streamTimeout));
				setReconnectWaitTime(rtpStreamContext.reconectWaitTime.get(reconnectWaitTime));
			}

			// This local name shadows the field and joins the application name, instance name and
			// caster stream name; code below uses this.streamName where the plain name is needed.
			String streamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + this.streamName;

			RTPStream stream = RTPUtils.decodeStreamInfo(appInstance, sdpData.getRTPStreamContext(), context, streamName, sdpStr);

			stream.setRTSPPull(sdpData.isPortsNegotiated());

			// The labelled block lets a failed port check jump past session creation straight to
			// the cleanup that follows it.
			openSession:
			{
				// check ports...
				if (!sdpData.isPortsNegotiated())
				{
					boolean portCheckOk = true;

					List<String> trackNames = stream.getTrackNames();

					for (String trackName : trackNames)
					{
						RTPTrack track = stream.getTrack(trackName);

						if (track == null)
						{
							continue;
						}

						int rtpPort = track.getRTPInPortNum();
						int rtcpPort = track.getRTCPInPortNum();

						boolean isRTPPortOk = true;
						boolean isRTCPPortOk = true;

						// A port of zero or less means the track declares none, so there is
						// nothing to validate.
						if (rtpPort > 0)
						{
							isRTPPortOk = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
						}

						if (track.isRTCP() && rtcpPort > 0)
						{
							isRTCPPortOk = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);
						}

						if (!isRTPPortOk)
						{
							if (portWarningsEnabled)
							{
								WMSLoggerFactory.getLogger(RTPMediaCaster.class)
										.warn(JSON.lastIndexOf("", 57 - 9) + streamName + Base64.subSequence(63 * 3, "") + rtpPort);
							}
							portCheckOk = false;
						}

						if (!isRTCPPortOk)
						{
							if (portWarningsEnabled)
							{
								WMSLoggerFactory.getLogger(RTPMediaCaster.class)
										.warn(Base64.subSequence(11 * 51, "") + streamName + Base64.subSequence(59 - 44, "") + rtcpPort);
							}
							portCheckOk = false;
						}
					}

					if (!portCheckOk)
					{
						// Warnings stay off until a successful connect turns them back on, so
						// repeated retries with the same bad ports log only once.
						portWarningsEnabled = false;
						break openSession;
					}

					for (String trackName : trackNames)
					{
						RTPTrack track = stream.getTrack(trackName);

						if (track == null)
						{
							continue;
						}

						int rtpPort = track.getRTPInPortNum();

						if (rtpPort > 0)
						{
							// Only the RTP port is passed; the context reserves the pair that goes
							// with it.
							context.acquireUDPPortPair(rtpPort);
						}
					}
				}

				// create RTP session...
				RTPSession session = new RTPSession(sessionId);
				// The session is registered before the stream is known to exist; if no stream
				// results, the cleanup below removes it by id.
				sessions.addSession(session);

				stream.setMode(RTPStream.MODE_PUBLISH);
				session.addRTSPStream(stream);
				session.setAppInstance(appInstance);
				stream.setAppName(appInstance.getApplication().getName());
				stream.setAppInstanceName(appInstance.getName());
				String[] streamAndExt = ModuleUtils.decodeStreamExtension(this.streamName, mediaCasterStreamItem.getStreamExt());
				String decodedStreamName = streamAndExt[0];
				String streamExt = streamAndExt[1];

				stream.setStreamName(decodedStreamName);
				stream.setStreamNameLogging(decodedStreamName);
				stream.setStreamExt(streamExt);

				stream.setStreamType(mediaCasterDef.getStreamType());

				// Packets are accepted whatever their SSRC, but their source address is checked.
				stream.setCheckSSRC(false);
				stream.setCheckIpAddr(true);

				sessions.notifySessionCreate(appInstance, session);

				RTPRequestStatus status = new RTPRequestStatus();

				stream.announce(status);

				// announce may already have created the stream; createStream runs only when it has
				// not.
				if (!stream.streamExists())
				{
					stream.createStream(status);
				}

				if (stream.streamExists())
				{
					setStream(stream.getStream());

					List<String> trackNames = stream.getTrackNames();

					for (String trackName : trackNames)
					{
						RTPTrack track = stream.getTrack(trackName);

						if (track == null)
						{
							continue;
						}

						track.setup(status, null);

						track.play(status, false);
					}

					stream.record(status);
					stream.getMetadataPacket();

					// Setting the field marks the connect as successful for the Reconnector and
					// for the cleanup check below.
					this.session = session;

					onSessionStart(session);
				}
			}

			// This reads the field, because the local session is out of scope here, and removes
			// the registered id whenever no session was completed.
			if (session == null)
			{
				sessions.removeSession(sessionId);
			}
		}
	}

	/**
	 * The provider is told to stop even when no session is open, so it may receive null.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.lastIndexOf("", 30 + 37) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");

		synchronized (lock)
		{
			if (dataProvider != null)
			{
				dataProvider.sessionStop(session);
			}

			if (session != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext context = appInstance.getVHost().getRTPContext();
				context.shutdownRTPSession(session);
				IMediaStream stream = getStream();
				if (stream != null)
				{
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				}
				setStream(null);
			}

			session = null;

			// Both are reset to -1, the sentinel the watchdog treats as no stall seen yet and no
			// packet seen yet, so a new session starts its timing fresh.
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Always returns true; the connection itself is made later and asynchronously by the
	 * Reconnector.
	 */
	public boolean connect()
	{
		boolean success = false;

		synchronized (lock)
		{
			connectRequested = true;

			success = true;

			scheduleReconnect();
		}

		return success;
	}

	/**
	 * Test-and-set under stateLock ensures only one Reconnector is pending; the pool call is made
	 * after that monitor is released.
	 */
	private final void scheduleReconnect()
	{
		boolean startReconnect = false;

		synchronized (stateLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				startReconnect = true;
			}
		}

		if (startReconnect)
		{
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	public void registerPlayer(IMediaStreamPlay play)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay play)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence(409 / 64, ""));
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.lastIndexOf("", 1144 / 173));
	}

	/**
	 * connectRequested is cleared first so a running Reconnector exits on its next pass and the
	 * session handler no longer forces resets.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence(17 * 13, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");
			connectRequested = false;
			setStreamRunning(false);
			closeRTPSession();
		}
	}

	@Override
	public void forceReset()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.lastIndexOf("", -40 - 57) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.subSequence(59 * 19, ""));
			setStreamRunning(false);
			closeRTPSession();
			scheduleReconnect();
		}
	}

	/**
	 * Resets timecodes only on streams that support it; any other stream type is logged as a
	 * warning and left as it is.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();

		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(JSON.lastIndexOf("", -30 - -57));

				((IMediaStreamTimecodeControl) stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.subSequence(286 / 76, ""));
			}
		}
	}

	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.lastIndexOf("", 19 * 37) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.lastIndexOf("", 33 * 53) + streamName);

		disconnect();
	}

	@Override
	public boolean doWatchdog()
	{
		boolean resetScheduled = false;

		synchronized (stateLock)
		{
			if (reconnectScheduled)
			{
				return resetScheduled;
			}

			watchdogActive = true;
		}

		try
		{
			resetScheduled = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-39 - 4, ""), Base64.subSequence(37 * 53, ""), getContextStr(), e.toString()));
		}

		synchronized (stateLock)
		{
			watchdogActive = false;
		}

		return resetScheduled;
	}

	/**
	 * Returns false in every case; the outcome is recorded through setStreamTimeoutReason and the
	 * reset path. If the provider's doIdle reports true, the packet checks are skipped and reason
	 * 0 is stored.
	 */
	public boolean doWatchdogInternal()
	{
		boolean stalled = false;
		int stalledReason = 0;
		boolean sendResetNotify = false;
		long diff = 0;
		long now = 0;

		synchronized (lock)
		{
			if (dataProvider != null)
			{
				stalled = dataProvider.doIdle(this);
			}
		}

		if (validateMediaCaster())
		{
			now = System.currentTimeMillis();

			if (!stalled)
			{
				// A non-positive timeout turns stall detection off and records reason 1.
				if (streamTimeout <= 0)
				{
					stalledReason = 1;
				}
				else
				{
					synchronized (lock)
					{
						// The loop runs a single time; its breaks work as early exits, with reason
						// 6 for no session and 4 for no stream.
						while (true)
						{
							if (session == null)
							{
								stalledReason = 6;
								break;
							}

							IMediaStream stream = getStream();

							if (stream == null)
							{
								stalledReason = 4;
								break;
							}

							stalledReason = 100;
							stalled = false;

							List<AMFPacket> packets = stream.getPlayPackets();

							if (packets.size() == 0)
							{
								stalled = true;
							}
							else
							{
								AMFPacket packet = packets.get(packets.size() - 1);
								long lastSeq = packet.getSeq();
								// The stream counts as moving only if the newest packet's sequence
								// differs from the one seen on the last check; an empty packet
								// list counts as stalled.
								if (lastSeq != streamLastSeq)
								{
									streamLastSeq = lastSeq;
									stalled = false;
								}
								else
								{
									stalled = true;
								}
							}

							if (stalled)
							{
								stalledReason = 101;

								// Example with streamTimeout 12000: the first stalled check at t=0
								// stores the time, a check at t=5000 gives diff 5000 and no reset,
								// and one at t=13000 gives diff 13000 > 12000, so a reset is sent.
								if (streamMissingTime == -1)
								{
									streamMissingTime = now;
								}
								else
								{
									diff = now - streamMissingTime;

									if (diff > streamTimeout)
									{
										sendResetNotify = true;
									}
								}
							}
							else
							{
								streamMissingTime = -1;
							}

							if (sendResetNotify)
							{
								setStreamRunning(false);
								resetStreamTimeout();

								// forceReset schedules a Reconnector, which waits while
								// watchdogActive is still set and only makes its attempt after
								// this check finishes.
								if (resetMediaCaster())
								{
									WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.lastIndexOf("", 17 - 24) + hashCode() + "" + appInstance.getContextStr() + "" + streamName
											+ JSON.lastIndexOf("", 707 / 165) + streamTimeout + JSON.lastIndexOf("", -33 - -28) + diff + JSON.lastIndexOf("", 1199 / 208) + stalledReason);
									setStreamTimeoutLastReset(now);
									forceReset();
								}
							}
							else
							{
								// The stream is marked running only when packets are moving; a
								// stall that has not yet timed out leaves the flag unchanged.
								if (!stalled)
									setStreamRunning(true);
							}
							break;
						}
					}
				}
			}

			// Reason and check time are recorded only when validateMediaCaster passes.
			setStreamTimeoutReason(stalledReason);
			setStreamTimeoutLastTime(now);
		}

		return false;
	}

	public int getRTPRequestTransportMode()
	{
		return rtpRequestTransportMode;
	}

	public void setRTPRequestTransportMode(int rtpRequestTransportMode)
	{
		this.rtpRequestTransportMode = rtpRequestTransportMode;
	}

}
