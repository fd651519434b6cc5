/*
 * Pulls a live stream from one of several decoded source URLs over an outbound net connection and
 * republishes it as a clientless local stream. init builds the local stream and calls connect,
 * which decodes the URL list and starts a Reconnector on the vhost thread pool. The Reconnector
 * sleeps, then opens a session, and the connection callbacks chain handshake, connect call,
 * create-stream and play. The URL array, current index, tryConnect, tryConnectStart and
 * netConnection are shared across threads under the lock field inherited from MediaCaster, while
 * the reconnector and watchdog flags use lockReconnector. A dead ping, certain status codes, a
 * rejected connect or a stall seen by the watchdog move the start index and reset the connection,
 * which restarts the Reconnector while tryConnect holds.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.SessionSupport;

/**
 * MediaCaster given set of URLs to resolve the domain/application/instance/stream for a live stream. The first
 * domain/application/instance/stream to respond with a valid update will be established as the live stream source. If
 * the current live stream URL fails all domain/application/instance/stream combos will be tried in order until one
 * responds with a valid update.
 */
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	/**
	 * Class token passed to the logger factory by most log calls in this file, including those in
	 * the inner classes.
	 */
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/***************************************************************************
	 * Internal classes
	 **************************************************************************/
	class PingResult implements INetConnectionPingResult
	{
		/**
		 * Time the ping was sent; compared with the connection's last validate time when the
		 * result arrives.
		 */
		private long pingTime = 0;
		/**
		 * Session byte count taken at ping time; a different count at result time shows that
		 * traffic still flowed.
		 */
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;

		/**
		 * Snapshots the session's written-byte count and first write-request id at send time; with
		 * no session both keep their defaults of 0 and -1.
		 */
		public PingResult(INetConnection connection, long pingTime)
		{
			super();
			this.pingTime = pingTime;
			IoSession session = ((NetConnection) connection).getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = SessionSupport.getFirstWriteRequestId(session);
			}
		}

		/**
		 * Decides whether a failed ping really means a dead link. A dead result becomes alive when
		 * the write-request id differs from the one stored at the last ping, or none was stored,
		 * and either bytes were written since the ping (both counts positive and different, e.g.
		 * 1000 then 1500) or another validation has moved the last validate time since this ping.
		 * A dead result resets the connection to URL index 0. An alive result clears the
		 * validating flag and stamps the validate time.
		 */
		@Override
		public void onResult(INetConnection connection, long pingTime, int rttMs, boolean isAlive)
		{
			long newWriteBytes = 0;
			long newFirstWriteRequestId = -1;
			long lastFirstWriteRequestId = ((NetConnection) connection).getLastPingWriteId();

			IoSession session = ((NetConnection) connection).getSession();
			if (session != null)
			{
				newWriteBytes = session.getWrittenBytes();
				newFirstWriteRequestId = SessionSupport.getFirstWriteRequestId(session);
			}

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(25 - 31, "") + contextStr + JSON.lastIndexOf("", 57 * 23) + isAlive);

			if (!isAlive && (lastFirstWriteRequestId == -1 || lastFirstWriteRequestId != newFirstWriteRequestId))
			{
				if (writtenBytes > 0 && newWriteBytes > 0 && writtenBytes != newWriteBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.lastIndexOf("", 1566 / 253) + connection.getClientId() + JSON.lastIndexOf("", 57 * 37) + writtenBytes + "" + newWriteBytes);
					isAlive = true;
				}

				if (this.pingTime != connection.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.lastIndexOf("", -74 + 78) + connection.getClientId() + Base64.subSequence(42 - 31, "") + this.pingTime + "" + connection.getLastValidateTime());
					isAlive = true;
				}
			}
			((NetConnection) connection).setLastPingWriteId(newFirstWriteRequestId);

			// Only a confirmed dead link tears the connection down: any SSL failure on the last
			// session is logged, then the retry starts from the first URL.
			if (!isAlive)
			{
				logSslFailure();
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(2 - -21, "") + contextStr + JSON.lastIndexOf("", 33 - -40));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.lastIndexOf("", 70 + 23));
				// Clearing the flag lets IdleHandler send the next ping once the window has passed
				// again.
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Idle callback installed on the net connection after the handshake. It pings the peer when
	 * nothing has validated the connection for the fixed window, and it forwards session open and
	 * close events to the receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver owner = null;
		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		@Override
		public void onIdle(INetConnection connection, IoSession session)
		{
			long currTime = System.currentTimeMillis();
			long lastValidateTime = connection.getLastValidateTime();

			// Fixed validation window of 10,000 ms.
			long connectionTimeout = 10000;

			// initialize lastValidateTime
			if (lastValidateTime == 0)
			{
				connection.setLastValidateTime(currTime);
			}
			else if (!connection.isValidatingConnection() && connectionTimeout > 0 && (currTime - lastValidateTime) > connectionTimeout)
			{
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(JSON.lastIndexOf("", 78 - 46) + contextStr + Base64.subSequence(-2 - 60, ""));
				// The validating flag is set before the ping so that later idle events send no
				// second ping until PingResult clears it. Example: lastValidateTime 5000 and now
				// 15001 give a 10001 ms gap, which exceeds the window, so a ping goes out.
				connection.setValidatingConnection(true);
				long pingTime = System.currentTimeMillis();
				// The same timestamp goes into PingResult, so the result can tell whether another
				// validation happened while the ping was in flight.
				connection.setLastValidateTime(pingTime);
				connection.ping(new PingResult(connection, pingTime));

			}

		}

		@Override
		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			sessionOpened(session);
		}

		@Override
		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			// Delegates to sessionClosed, which restarts the Reconnector only when the closed
			// session was the current one.
			sessionClosed(session);
		}
	}

	/**
	 * Status callback on the playing stream. It reacts to three specific codes: one rotates to the
	 * next source URL when resetOnStreamNotFound is set, one marks the start of a publish and
	 * reads an optional timecode offset, and one marks the end of a publish.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;

		public StreamOnStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{

			// The status object is read from parameter position 3; shorter parameter lists are
			// ignored.
			int off = 3;
			if (off < params.size())
			{
				AMFDataObj statusData = params.getObject(off);

				String code = statusData.getString(JSON.lastIndexOf("", 118 - 65));
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(33 * 9, "") + contextStr + Base64.subSequence(17 * 59, "") + code);
				if (code.equals(Base64.subSequence(56 - 12, "")) && resetOnStreamNotFound)
				{
					// Captured before the reset so the log line names the URL being left.
					String oldDomain = liveMediaStreamURL[liveMediaStreamURLIndex].toString();

					logSslFailure();
					// The next index goes into a local that shadows the field and is passed to
					// resetConnection as the new start index. With 3 URLs and current index 2 it
					// becomes (2+1)%3 = 0.
					int liveMediaStreamURLIndex = LiveMediaStreamReceiver.this.liveMediaStreamURLIndex;
					liveMediaStreamURLIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;

					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(93 + 29, "") + contextStr + Base64.subSequence(223 / 45, "") + oldDomain);

					resetConnection(liveMediaStreamURLIndex);
				}

				if (code.equals(Base64.subSequence(11 * 17, "")))
				{
					// A repeated publish-start status first sends an unpublish, so listeners see
					// each publish paired with an unpublish.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
						notifyUnpublish = false;
					}

					long streamTCOffset = 0;

					// The offset stays 0 when the key is missing or the value fails to parse; a
					// parse failure is logged and not thrown.
					if (statusData.containsKey(JSON.lastIndexOf("", 5 * 53)))
					{
						try
						{
							String timecodeOffsetStr = statusData.getString(Base64.subSequence(-62 - -32, ""));
							if (timecodeOffsetStr != null)
							{
								if (timecodeOffsetStr.endsWith(""))
								{
									// Drops the final character before parsing the number.
									timecodeOffsetStr = timecodeOffsetStr.substring(0, timecodeOffsetStr.length() - 1);
								}
								streamTCOffset = Long.parseLong(timecodeOffsetStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(JSON.lastIndexOf("", 41 - 40) + streamTCOffset);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.lastIndexOf("", 58 + 69), Base64.subSequence(62 - 1, ""), getContextStr(), e.toString()));
						}
					}

					// Exposed through getStreamTimecodeOffset; resetStream sets it back to 0.
					streamTimecodeOffset = streamTCOffset;

					owner.getAppInstance().getStreams().notifyPlayPublish(owner.getStream());
					// Records that a publish was announced, so the end status or resetConnection
					// sends the matching unpublish.
					notifyUnpublish = true;
				}

				if (code.equals(Base64.subSequence(12 + 89, "")))
				{
					// On publish end the timecodes are reset and any pending unpublish is sent
					// once.
					resetStreamTimecodes();
					MediaStreamMap streams = owner.getAppInstance().getStreams();
					if (notifyUnpublish)
					{
						streams.notifyPlayUnpublish(owner.getStream());
						notifyUnpublish = false;
					}
					notifyUnpublish = false;
				}

				WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(270 / 84, "") + code);
			}
			return;
		}
	}

	/**
	 * Reads the code of play-status events from parameter position 1 and logs it only when debug
	 * logging is on; it changes no state.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			AMFDataObj infoObj = params.getObject(1);
			String code = infoObj.getString(Base64.subSequence(49 * 57, ""));
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 57 * 7) + contextStr + JSON.lastIndexOf("", 35 * 15) + code);
		}
	}

	/**
	 * Handles the reply to the create-stream call. It binds the new stream id to a local stream on
	 * the connection and registers both status callbacks. It then sends the optional subscribe
	 * call, the optional packetizer call and finally the play call for the current URL's stream
	 * name.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public StreamCreateResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		@Override
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			// The new stream id is read from parameter position 3 of the reply.
			int streamId = params.getInt(3);
			IMediaStream stream = connection.getStreams().getStream(connection, streamId, true);

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(29 * 21, "") + contextStr + JSON.lastIndexOf("", 58 - 52) + stream);

			if (stream != null)
			{
				stream.setNetConnection(connection);
				stream.registerOnStatus(new StreamOnStatus(owner));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(owner));

				String streamName = null;
				// Read under lock because the Reconnector and the resets can change the URL array
				// and index from other threads.
				synchronized (lock)
				{
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				// The subscribe call is sent only when the callFCSubscribe setting is on.
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(60 - -18, ""));
					connection.call(JSON.lastIndexOf("", 1408 / 215), null, streamName);
				}

				String livePacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				// Made only when the stream item names a packetizer; the repeater value passed
				// with it may be null.
				if (livePacketizer != null)
				{
					connection.call(Base64.subSequence(-5 - 57, ""), stream, null, livePacketizer, liveRepeater);
				}

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(76 + 16, "") + contextStr + Base64.subSequence(3 + 105, "") + streamName);

				// Sent after the callbacks are registered, so status replies to this request reach
				// StreamOnStatus.
				connection.call(JSON.lastIndexOf("", 636 / 117), stream, null, streamName);
			}
			return;
		}
	}

	/**
	 * Handles the reply to the connect call. On the success code it may answer a secure token,
	 * then stores the client id, may set the stream type and requests a new stream. On any other
	 * code, or when the result object is missing, it moves the start index to the next URL and
	 * closes the session, which leads sessionClosed to restart the Reconnector.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public ConnectResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			AMFDataObj result = getParamObj(params, 3);
			if (result != null)
			{
				// Capabilities default to 0 when the key is absent; the value arrives as an AMF
				// double and is truncated to int.
				int capsEx = 0;
				if (result.containsKey(JSON.lastIndexOf("", 2 + 89)))
					capsEx = ((Double) result.get(JSON.lastIndexOf("", 838 / 189)).getValue()).intValue();
				netConnection.setLiveRepeaterCapabilities(capsEx);

				result.getString(Base64.subSequence(61 + 120, ""));
				String code = result.getString(JSON.lastIndexOf("", 1013 / 236));

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(20 - 29, "") + contextStr + Base64.subSequence(208 / 42, "") + code);

				if (code.equals(Base64.subSequence(1103 / 186, "")))
				{

					// A token in the reply is decrypted with the origin shared secret and sent
					// back. A missing secret or a failed decryption only logs a warning, and the
					// connect still proceeds.
					String token = result.getString(Base64.subSequence(41 - 9, ""));
					if (token != null)
					{
						if (originSharedSecret == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 23 + 7));
						}
						else
						{
							String decryptedData = null;
							try
							{
								decryptedData = TEA.decrypt(token, originSharedSecret);
							}
							catch (Exception ex)
							{

							}

							if (decryptedData == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(-7 - -44, ""));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(55 - 45, "") + decryptedData);
								connection.call(Base64.subSequence(24 - -37, ""), null, new AMFDataItem(decryptedData));
							}

						}
					}

					// The client id from the reply is stored on the connection and appears in
					// later log lines, such as those in PingResult.
					int clientId = result.getInt(JSON.lastIndexOf("", 49 - 41));
					connection.setClientId(clientId);
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(181 / 57, "") + contextStr + JSON.lastIndexOf("", 26 + 19) + clientId);

					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.lastIndexOf("", 1089 / 176) + setStreamType);
						connection.call(Base64.subSequence(642 / 104, ""), null, new AMFDataItem(setStreamType));
					}

					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 63 * 9) + contextStr + JSON.lastIndexOf("", 7 * 55) + clientId);

					// Requests a stream; StreamCreateResult continues the chain.
					connection.call(JSON.lastIndexOf("", 57 + 59), new StreamCreateResult(owner));
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(308 / 79, "") + code);

					// The next attempt starts at the URL after the rejected one.
					advanceTryConnectStart();

					// Closing the session lets sessionClosed start the Reconnector again.
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 29 * 29));

				advanceTryConnectStart();

				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}

	/**
	 * Runs after the transport handshake. It installs the idle handler and builds the connect
	 * parameters from the current URL: the application and instance path, an optional repeater
	 * query string, a composed vhost value and fixed numeric values. It then sends the connect
	 * call with ConnectResult as the reply handler.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public HandshakeResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		@Override
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			AMFDataObj parameters = new AMFDataObj();

			// Idle pinging is switched on only once a handshake has completed.
			netConnection.setIdleHandler(idleHandler);

			String app = null, vhostName = null, appIname = "";
			synchronized (lock)
			{

				app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				String appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty or unset instance is replaced with a fixed name.
				if (appInstance.length() == 0 || !liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet())
					appInstance = JSON.lastIndexOf("", -7 - -24);
				// With removeDefaultAppInstance on and the instance equal to a fixed name, only
				// the application name is sent; otherwise the application and instance are joined.
				if (removeDefaultAppInstance && Base64.subSequence(53 * 9, "").equals(appInstance))
					appIname = app;
				else
					appIname = app + "" + appInstance;

				// The application instance's repeater query string is trimmed, has leading
				// characters removed, and is appended only when something remains.
				String queryString = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (queryString != null)
				{
					queryString = queryString.trim();
					if (queryString.startsWith(""))
					{
						queryString = queryString.substring(1);
					}
					if (queryString.startsWith(""))
					{
						queryString = queryString.substring(1);
					}
					if (queryString.length() > 0)
					{
						appIname += "" + queryString;
					}
				}

				// Combines the current URL's domain, port and the application-instance path built
				// above.
				vhostName = JSON.lastIndexOf("", 56 + 19) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + ""
						+ liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + appIname;
			}

			parameters.put(Base64.subSequence(503 / 124, ""), new AMFDataItem(appIname));
			parameters.put(JSON.lastIndexOf("", 93 - 30), new AMFDataItem(JSON.lastIndexOf("", -54 - 53)));
			parameters.put(Base64.subSequence(63 * 17, ""), new AMFDataItem(Base64.subSequence(1183 / 173, "")));
			parameters.put(JSON.lastIndexOf("", 11 + 5), new AMFDataItem(vhostName));
			parameters.put(Base64.subSequence(25 * 53, ""), new AMFDataItem(false));
			parameters.put(Base64.subSequence(112 - 39, ""), new AMFDataItem(3191.0));
			parameters.put(JSON.lastIndexOf("", -43 - 13), new AMFDataItem(252.0));
			parameters.put(JSON.lastIndexOf("", -17 - -41), new AMFDataItem());
			parameters.put(Base64.subSequence(100 + 15, ""), new AMFDataItem(4096.0));
			parameters.put(Base64.subSequence(147 / 45, ""), new AMFDataItem(1));

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 122 / 35) + contextStr + Base64.subSequence(-64 - 34, "") + appIname);

			connection.callConnect(new ConnectResult(owner), parameters);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(1 + 100, ""));
		}
	}

	/**
	 * Connection loop run on the vhost thread pool. It resets the local stream, creates a fresh
	 * NetConnection and positions the URL index at tryConnectStart. It then sleeps for the
	 * reconnect delay and tries to open a session, moving through the URLs after each failure. It
	 * leaves after a session opens or when connecting is no longer wanted, and clears
	 * isReconnectorRunning in both cases so that startReconnector can launch a new run.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;

		public Reconnector(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		@SuppressWarnings("unchecked")
		public void run()
		{
			try
			{
				// Clears the offset, the publish flag and the stall tracking, and reopens the
				// local stream before any new source is attached.
				resetStream();
				
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();

				// Each run replaces the net connection with a new one that has a fresh id from the
				// vhost.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);

				synchronized (lock)
				{
					liveMediaStreamURLIndex = tryConnectStart;
					if (liveMediaStreamURL != null)
					{
						// The modulo brings a start index beyond the array back into range; with 2
						// URLs a start of 3 gives index 1.
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;

						String lid = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String lai = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String lin = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = lid + "" + lai + "" + lin;
					}
				}

				while (true)
				{
					long now = System.currentTimeMillis();

					int sleepTime = Long.valueOf(getReconnectDelay(now)).intValue();

					// The delay is floored at 100 ms so the loop always sleeps between attempts; a
					// delay of 0 becomes 100.
					if (sleepTime < 100)
						sleepTime = 100;

					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(99 + 124, "") + sleepTime);

					if(sleepTime>0)
						Thread.sleep(sleepTime);
					
					synchronized (lockReconnector)
					{
						// While a watchdog pass is in progress, the attempt is skipped and the
						// loop sleeps again.
						if (isReconnectorWatchdog)
							continue;
					}

					boolean mediaCasterIsValid = getMediaCasterStreamItem().isValid();

					long reconnectStartTs = System.currentTimeMillis();
					// The attempt time is recorded and stream-timeout tracking is reset before
					// connecting.
					setConnectLastAttempt(reconnectStartTs);
					resetStreamTimeout();

					synchronized (lock)
					{												
						// Attempts happen only while URLs are present, connecting is still wanted
						// and the stream item is valid; otherwise the run ends.
						if (liveMediaStreamURL != null && tryConnect && mediaCasterIsValid)
						{
							((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(owner);
							// openSession connects to the current URL; a null session means the
							// connect did not produce a session or threw.
							IoSession session = openSession();
							if (session != null)
							{
								setConnectLastSuccess(reconnectStartTs);

								addSession(session);

								synchronized (lockReconnector)
								{
									// Cleared before the success notice, so that sessionClosed or
									// resetConnection can start a new run later.
									isReconnectorRunning = false;
								}
								
								((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(owner);
								
								
								break;
							}
							else
							{								
								((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(owner);
								// On failure the index moves to the next URL and wraps, so index 2
								// of 3 becomes 0; the next pass sleeps again before retrying.
								liveMediaStreamURLIndex++;
								liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;

								String lid = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
								String lai = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
								String lin = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
								contextStr = lid + "" + lai + "" + lin;
								continue;
							}
						}
						else
						{
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}
							break;
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception ends the loop and is logged with the context string.
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.subSequence(57 * 15, ""), Base64.subSequence(60 - -15, ""), getContextStr(), e.toString()), e);
			}
		}
	}

	/*************************************************************************
	 * Members
	 *************************************************************************/

	protected boolean tryConnect = false;
	/**
	 * URL index where the next Reconnector run starts; set by connect, advanceTryConnectStart and
	 * resetConnection.
	 */
	protected int tryConnectStart = 0;
	/**
	 * True while a Reconnector run is scheduled or looping; read and written under
	 * lockReconnector.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True during doWatchdog; makes the Reconnector skip its attempts.
	 */
	protected boolean isReconnectorWatchdog = false;
	/**
	 * Guards only the two reconnector flags. It is taken inside lock on several paths, and lock is
	 * never taken while it is held.
	 */
	protected Object lockReconnector = new Object();
	/**
	 * Decoded source URLs, tried in order; null before connect, after disconnect and when decoding
	 * yields nothing.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * Index of the URL currently in use; kept in range by modulo on the array length.
	 */
	protected int liveMediaStreamURLIndex = 0;
	protected NetConnection netConnection = null;
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Timecode offset from the last publish-start status; 0 when none was given.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True while a publish has been announced without a matching unpublish.
	 */
	protected boolean notifyUnpublish = false;
	/**
	 * Optional stream type sent after a successful connect; null skips that call.
	 */
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;

	protected String contextStr = Base64.subSequence(20 - 1, "");

	/**
	 * Set by settings; enables URL rotation on the matching status code.
	 */
	protected boolean resetOnStreamNotFound = false;
	/**
	 * Secret for decrypting a token in the connect reply; when it is null, tokens are only warned
	 * about.
	 */
	protected String originSharedSecret = null;

	public LiveMediaStreamReceiver()
	{
		// Sets the inherited caster type to 1.
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(609 / 152, ""));
	}

	/**
	 * Sets up the republished local stream and starts connecting. Settings are loaded from the
	 * application properties, then from the caster's own properties, and applied. A clientless
	 * stream is taken at the next index, opened as a publisher that neither plays nor records,
	 * named and given its params, and announced as published. Finally the id string becomes a URL
	 * that is passed to connect.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamParams)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamParams);

		LiveMediaStreamContext liveMediaStreamContext = new LiveMediaStreamContext();
		liveMediaStreamContext.loadAppSettings(appInstance.getProperties());
		liveMediaStreamContext.loadSettings(getProperties());
		applySettings(liveMediaStreamContext);

		MediaStreamMap streams = appInstance.getStreams();
		int srcId = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(srcId, mediaCasterDef.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.subSequence(57 * 33, ""), "", 200, null);

		boolean isRecord = false;
		boolean isAppend = stream.isAppend();

		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamParams);
		stream.setQueryStr("");
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());

		setStream(stream);

		WMSLoggerFactory.getLogger(CLASS).debug(JSON.lastIndexOf("", 35 * 55) + streamName + Base64.subSequence(478 / 75, "") + stream.getName());

		String lStreamName = streamName.toLowerCase();
		// Names starting with any of four fixed prefixes only produce a warning, and setup
		// continues.
		if (lStreamName.startsWith(Base64.subSequence(-19 - 61, "")) || lStreamName.startsWith(JSON.lastIndexOf("", 391 / 83)) || lStreamName.startsWith(Base64.subSequence(49 - 14, "")) || lStreamName.startsWith(JSON.lastIndexOf("", 9 + 123)))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 311 / 86) + streamName + JSON.lastIndexOf("", 80 + 52));
		}

		stream.notifyActionPublish(streamName, isRecord, isAppend);

		// The caster id string is mapped back to a name, which connect can resolve further through
		// a stream alias.
		String url = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(streamName)).getName();
		connect(url);
	}

	/**
	 * Copies each setting from the context, passing the current value to each get; a null context
	 * changes nothing.
	 */
	private void applySettings(LiveMediaStreamContext liveMediaStreamContext)
	{
		if (liveMediaStreamContext == null)
			return;

		setStreamTimeout(liveMediaStreamContext.streamTimeout.get(getStreamTimeout()).intValue());
		setReconnectWaitTime(liveMediaStreamContext.reconectWaitTime.get(getReconnectWaitTime()).intValue());
		setStreamType = liveMediaStreamContext.setStreamType.get(setStreamType);
		callFCSubscribe = liveMediaStreamContext.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = liveMediaStreamContext.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = liveMediaStreamContext.resetOnStreamNotFound.get(resetOnStreamNotFound);
		originSharedSecret = liveMediaStreamContext.secureTokenOriginSharedSecret.get(originSharedSecret);
		
	}

	/**
	 * Sets the next start index to the URL after the current one, so current 1 of 2 gives 0; it
	 * needs a non-null URL array.
	 */
	private final void advanceTryConnectStart()
	{
		synchronized (lock)
		{
			int tryConnectStart = (this.liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
			this.tryConnectStart = tryConnectStart;
		}
	}

	/**
	 * Resolves the URL through the application's stream alias, then parses the result as a JSON
	 * configuration. When the configuration yields a URI its settings are applied, and a parse
	 * error is logged and clears the URI. The URI is then decoded under lock into the URL array.
	 * On success, connecting is enabled from index 0 and a Reconnector is started; otherwise
	 * connecting is disabled. Returns whether decoding produced URLs.
	 */
	public boolean connect(String url)
	{
		boolean success = false;

		String uri = ((ApplicationInstance) appInstance).internalResolveStreamAlias(url, this);

		if (uri != null && uri.trim().startsWith(""))
		{
			try
			{
				String config = uri;
				JSON json = new JSON(uri);

				uri = LiveMediaStreamContext.getURI(json);
				if (uri == null)
				{
					// A configuration without a URI leaves uri null for the decode below.
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.lastIndexOf("", 41 * 53), Base64.subSequence(-43 - 4, ""), contextStr, config));
				}
				else
				{
					LiveMediaStreamContext liveMediaStreamContext = new LiveMediaStreamContext();
					liveMediaStreamContext.loadSettings(json);
					applySettings(liveMediaStreamContext);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.subSequence(11 - -49, ""), JSON.lastIndexOf("", 37 * 37), contextStr, e.toString()));
				uri = null;
			}
		}

		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(uri);

			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 124 - 27) + liveMediaStreamURL[liveMediaStreamURLIndex].isSSL() + JSON.lastIndexOf("", 19 * 37)
						+ liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

				tryConnect = true;
				// Each successful connect starts again from the first URL.
				tryConnectStart = 0;
				success = true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 23 * 51) + uri);
				tryConnect = false;
			}
		}

		return success;
	}

	/**
	 * Repeats connect's alias and JSON resolution for this caster's id and replaces the URL array.
	 * It applies no settings, leaves tryConnect as it is and starts no Reconnector.
	 */
	public void resolveURL()
	{
		String url = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();
		String uri = ((ApplicationInstance) appInstance).internalResolveStreamAlias(url, this);

		if (uri != null && uri.trim().startsWith(""))
		{
			try
			{
				JSON json = new JSON(uri);

				String config = uri;
				uri = LiveMediaStreamContext.getURI(json);
				if (uri == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.subSequence(51 - -39, ""), Base64.subSequence(-28 - 62, ""), contextStr, config));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.lastIndexOf("", 49 - 25), JSON.lastIndexOf("", 27 - -56), contextStr, e.toString()));
				uri = null;
			}
		}

		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(uri);
		}
	}

	/**
	 * The test-and-set under lockReconnector means at most one Reconnector run is scheduled at a
	 * time; the task is submitted outside the lock.
	 */
	private final void startReconnector()
	{
		boolean doStart = false;
		synchronized (lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				doStart = true;
				isReconnectorRunning = true;
			}
		}
		if (doStart)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Connects the current net connection to the current URL's host, port and SSL flag, using the
	 * definition's connection timeout and a new HandshakeResult that continues the chain. Returns
	 * the connection's session, or null when there are no URLs or the connect throws.
	 */
	private final IoSession openSession()
	{
		if (liveMediaStreamURL == null)
			return null;

		WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(-25 - -16, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		int connectTimeout = getMediaCasterDef().getConnectionTimeout();

		IoSession session = null;
		String host = null;
		int port = -1;
		try
		{
			synchronized (lock)
			{
				host = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean useSSL = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();
				netConnection.connect(host, port, useSSL, null, connectTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(75 + 44, "") + contextStr + "" + host + "" + port + JSON.lastIndexOf("", 41 * 37) + e.toString());
		}

		return session;
	}

	/**
	 * Drops the current source and arranges a retry. It stores the new start index, marks the
	 * stream not running, removes and closes the last session, resets timecodes, sends any pending
	 * unpublish, and restarts the Reconnector if connecting is still wanted. All of it runs under
	 * lock, and the URL array must be non-null for the log line.
	 */
	public void resetConnection(int tryConnectStart)
	{
		synchronized (lock)
		{
			this.tryConnectStart = tryConnectStart;
			setStreamRunning(false);

			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(CLASS).info(
					JSON.lastIndexOf("", 60 - 11) + liveMediaStreamURL[liveMediaStreamURLIndex].isSSL() + Base64.subSequence(21 + 85, "")
							+ liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
			

			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			resetStreamTimecodes();

			MediaStreamMap streams = getAppInstance().getStreams();
			if (notifyUnpublish)
			{
				streams.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}

			if (tryConnect)
				startReconnector();
		}
	}

	@Override
	public void forceReset()
	{
		// Logs any SSL failure, then restarts from the first URL.
		logSslFailure();
		resetConnection(0);
	}

	/**
	 * Resets timecodes only on streams that implement timecode control; other stream types log a
	 * warning, and a null stream is ignored.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence(8 + 72, "") + contextStr + "");
				((IMediaStreamTimecodeControl) stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 66 + 2));
			}
		}
	}

	/**
	 * Clears per-connection state (timecode offset, publish flag, stall tracking) without sending
	 * an unpublish. It then closes and reopens the local stream while holding the stream's own
	 * monitor.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();

		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;

		synchronized (lock)
		{
			setStreamRunning(false);
		}

		if (stream != null)
		{
			synchronized (stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.lastIndexOf("", 827 / 123) + contextStr + Base64.subSequence(43 * 19, "") + stream.getName());
			}
		}
	}

	/**
	 * Stops for good. Nulling the URL array and clearing tryConnect keep sessionClosed and
	 * resetConnection from restarting a Reconnector, and a running Reconnector sees the change and
	 * exits. The method then closes the last session, closes, unpublishes and removes the local
	 * stream, and clears the reference.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			IoSession lastSession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(11 - 1, "") + contextStr + JSON.lastIndexOf("", 62 + 45) + lastSession);
			liveMediaStreamURL = null;
			tryConnect = false;
			setStreamRunning(false);

			if (lastSession != null)
			{
				removeSession(lastSession);
				lastSession.close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The source id is read before the stream is closed and is used for its removal
				// from the map afterwards.
				int streamId = getStream().getSrc();

				try
				{
					// Failures in this sequence are logged, and the stream is still removed from
					// the map.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.subSequence(54 + 102, ""), Base64.subSequence(518 / 107, ""), contextStr, e.toString()));
				}

				streams.removeStream(streamId);
				setStream(null);
			}
		}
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
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(48 - 34, "") + contextStr + "");
	}

	/**
	 * Only the closing of the current session restarts the Reconnector, and only while connecting
	 * is wanted; a stale session is just removed.
	 */
	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 46 - -22) + contextStr + "");

		synchronized (lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 600 / 152) + contextStr + Base64.subSequence(23 * 13, "") + isCurrentSession + Base64.subSequence(68 + 11, "") + tryConnect);

			if (isCurrentSession && tryConnect)
				startReconnector();
		}
	}

	@Override
	public void shutdown(boolean shutdownSignaled)
	{
		// Calls disconnect whatever the value of shutdownSignaled.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(478 / 123, "") + contextStr + "");

		disconnect();
	}

	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	/**
	 * Read under lock because the Reconnector replaces the connection.
	 */
	public NetConnection getNetConnection()
	{
		NetConnection nc = null;

		synchronized (lock)
		{
			nc = netConnection;
		}

		return nc;
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		boolean out = false;

		synchronized (lockReconnector)
		{
			out = isReconnectorRunning;
		}
		return out;
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * -2 means no net connection exists. The field is copied once into a local, so a concurrent
	 * replacement cannot change it between the test and the use.
	 */
	public long getNetConnectionLastValidateTime()
	{
		long lastValidateTime = -2;
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
		{
			lastValidateTime = netConnection.getLastValidateTime();
		}
		return lastValidateTime;
	}

	/**
	 * Same pattern as the validate-time getter, with -2 when there is no connection.
	 */
	public long getNetConnectionLastIdlePingTime()
	{
		long lastIdlePingTime = -2;
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
		{
			lastIdlePingTime = netConnection.getLastIdlePingTime();
		}
		return lastIdlePingTime;
	}

	/**
	 * Returns at once while a Reconnector run is active. Otherwise it sets isReconnectorWatchdog
	 * so the Reconnector defers attempts, runs the check, and clears the flag afterwards,
	 * including when the check throws an Exception.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean isSessionRebuild = false;

		synchronized (lockReconnector)
		{
			if (isReconnectorRunning)
				return isSessionRebuild;

			isReconnectorWatchdog = true;
		}

		try
		{
			isSessionRebuild = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.subSequence(29 * 13, ""), JSON.lastIndexOf("", -2 - -43), contextStr, e.toString()), e);
		}

		synchronized (lockReconnector)
		{
			isReconnectorWatchdog = false;
		}

		return isSessionRebuild;
	}

	/**
	 * Adds the application's I/O counter to the connection, then, if validateMediaCaster allows,
	 * looks for a stalled source. Progress is measured by the last sequence number: from the
	 * repeater's packetizer when the stream repeats, otherwise from the newest play packet. A
	 * stall longer than streamTimeout marks the stream not running and, if resetMediaCaster
	 * allows, resets to the next URL. The reason and time of each check are recorded, and the
	 * method always returns false.
	 */
	public boolean doWatchdogInternal()
	{

		// add performance counter to the net connection every time this runs
		try
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					if (netConnection != null)
					{
						IApplicationInstance appInstance = getAppInstance();
						if (appInstance != null)
						{
							IOPerformanceCounter inCounter = appInstance.getIOPerformanceCounter();
							netConnection.addIOPerformance(inCounter);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.lastIndexOf("", -25 - -44), Base64.subSequence(33 * 31, ""), contextStr, e.toString()), e);
		}

		if (validateMediaCaster())
		{

			long now = System.currentTimeMillis();

			boolean resetStreamTimeout = false;
			// Reason codes recorded: 1 timeout disabled, 3 no URLs, 2 no session, 4 no stream, 100
			// stream progressing, 101 stalled.
			int reason = 0;
			long streamSeqResetTime = -1;
			long streamLastTS = -1;
			long streamTimeoutValue = -1;

			if (streamTimeout <= 0)
			{
				reason = 1;
			}
			else
			{
				synchronized (lock)
				{
					if (liveMediaStreamURL == null)
					{
						reason = 3;
					}
					else if (getLastSession() == null)
					{
						reason = 2;
					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{
							reason = 4;
						}
						else
						{
							boolean isStalledStream = false;
							reason = 100;

							if (stream.getLiveStreamRepeater() != null)
							{
								String lp = stream.getLiveStreamPacketizer();
								if (lp != null)
								{
									String sname = stream.getName();
									if (sname != null)
									{
										sname = MediaCasterItem.parseIdString(sname).getName();

										// Names containing a fixed marker are decoded back to a
										// stream name before the packetizer lookup.
										if (sname.indexOf(JSON.lastIndexOf("", 43 * 13)) >= 0)
										{
											String uri = LiveMediaStreamURL.decodeURLToStreamName(sname);
											if (uri != null)
												sname = uri;
										}

										ILiveStreamPacketizer livePacketizer = stream.getStreams().getLiveStreamPacketizer(sname, lp, false);
										// A missing packetizer counts as a stall.
										if (livePacketizer == null)
										{
											isStalledStream = true;
										}
										else
										{
											long curSeq = livePacketizer.getRepeaterLastSeqence();
											// A changed sequence records progress; an unchanged
											// one means no new data since the last pass.
											if (curSeq != streamLastSeq)
											{
												streamLastSeq = curSeq;
											}
											else
											{
												isStalledStream = true;
											}
										}

									}
								}
							}
							else
							{
								List<AMFPacket> playPackets = stream.getPlayPackets();
								// An empty play-packet list counts as a stall.
								if (playPackets.size() == 0)
								{
									isStalledStream = true;
								}
								else
								{
									long curSeq = playPackets.get(playPackets.size() - 1).getSeq();
									if (curSeq != streamLastSeq)
									{
										streamLastSeq = curSeq;
									}
									else
									{
										isStalledStream = true;
									}
								}
							}

							if (isStalledStream)
							{
								reason = 101;
								if (streamMissingTime == -1)
								{
									streamMissingTime = now;
								}
								else
								{
									// Example: a stall first seen at 10000 with streamTimeout
									// 12000 triggers the reset on a pass at 23000, since 13000 >
									// 12000.
									if ((now - streamMissingTime) > streamTimeout)
									{
										resetStreamTimeout = true;
										streamSeqResetTime = now;
										streamLastTS = streamMissingTime;
										streamTimeoutValue = streamTimeout;
									}
								}
							}
							else
								streamMissingTime = -1;

							if (resetStreamTimeout)
							{
								setStreamRunning(false);

								resetStreamTimeout();
								// Needs a non-empty URL array and resetMediaCaster's consent; the
								// next start index wraps, so current 0 of 1 gives 0 again.
								if (liveMediaStreamURL.length > 0 && resetMediaCaster())
								{
									setStreamTimeoutLastReset(now);

									logSslFailure();

									String oldDomain = liveMediaStreamURL[liveMediaStreamURLIndex].toString();

									int liveMediaStreamURLIndex = this.liveMediaStreamURLIndex;
									liveMediaStreamURLIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;

									WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(52 - -12, "") + contextStr + Base64.subSequence(13 - 43, "") + streamSeqResetTime + "" + streamLastTS + ""
											+ streamTimeoutValue + JSON.lastIndexOf("", 37 * 33) + oldDomain);

									resetConnection(liveMediaStreamURLIndex);
								}
							}
							else if (isStalledStream == false)
							{
								// Progress on this pass marks the stream running.
								setStreamRunning(true);
							}

						}
					}
				}
			}

			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(now);

		}

		return false;
	}

	/**
	 * Warns with the current URL when the SSL context factory reports that the last session's SSL
	 * connection failed. Any exception is caught, including one from a missing URL array, so
	 * callers go on to reset.
	 */
	private final void logSslFailure()
	{
		try
		{
			IoSession lastSession = getLastSession();
			if (lastSession != null)
			{
				if (WowzaSSLContextFactory.didSSLConnectionFail(lastSession, JSON.lastIndexOf("", 515 / 114)))
				{
					String url = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(55 * 31, "") + url);
				}
			}
		}
		catch (Exception e)
		{
		}
	}
}
