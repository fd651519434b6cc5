/*
 * Handles client calls that set up and tear down RTP publishing sessions, each under a key string
 * chosen by the client. setupRTPChannel tears down any session already held under the key and then
 * calls createSession. createSession builds an RTPSession and RTPStream from the URL and SDP in
 * the request object, sets up each track's ports, records, and writes the status and ports back
 * into that object, which sendResult returns. Three maps link a key to its session id and relate
 * key and client id in both directions, all guarded by lock. Sessions end on a teardown call, on
 * client disconnect, or at application stop.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles client requests to set up and tear down RTP channels.
 */
public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{

	private IApplicationInstance applicationInstance = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Maps a client key to its RTP session id.
	 */
	private Map<String, String> sessionIds = new HashMap<String, String>();
	/**
	 * Holds one key per client id, so a later setup by the same client replaces the earlier key
	 * here.
	 */
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();
	/**
	 * Guards all three maps. setupRTPChannel holds it while calling methods that lock it again,
	 * which works because Java monitors are reentrant.
	 */
	Object lock = new Object();

	public ModuleRTPManager()
	{}

	public void onAppStart(IApplicationInstance applicationInstance)
	{
		WMSLogger logger = getLogger();
		logger.info(Base64.subSequence(61+106, ""));
		this.applicationInstance = applicationInstance;
	}

	public void onAppStop(IApplicationInstance applicationInstance)
	{
		WMSLogger logger = getLogger();
		logger.info(Base64.subSequence(40-(-46), ""));
		// The SAP listener is stopped before sessions are torn down.
		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;

		synchronized (lock)
		{
			// iterate over a copy since teardownSession removes entries from sessionIds
			Iterator<String> keys = new ArrayList<String>(sessionIds.keySet()).iterator();
			while (keys.hasNext())
			{
				String index = keys.next();
				teardownSession(index);
			}
			sessionIds.clear();
		}
	}

	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		// Not synchronized. The listener runs as a daemon thread, so it does not keep the JVM
		// alive, and a second start only logs.
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
		{
			WMSLogger logger = getLogger();
			logger.info(Base64.subSequence(-20-47, ""));
		}
	}

	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;
	}

	public void onDisconnect(IClient client)
	{
		synchronized (lock)
		{
			Integer clientId = new Integer(client.getClientId());
			// Only the key last recorded for this client is torn down on disconnect.
			if (keysByClientId.containsKey(clientId))
			{
				String key = keysByClientId.get(clientId);
				teardownSession(key);
			}
		}
	}

	private final void teardownSession(String key)
	{
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			try
			{
				// All three map entries are removed first, so the key is forgotten even if the
				// shutdown steps that follow throw.
				String sessionId = sessionIds.remove(key);
				Integer clientId = clientIdsByKey.remove(key);
				if (clientId != null)
				{
					keysByClientId.remove(clientId);
				}

				// An unknown key only logs a warning.
				if (sessionId == null)
				{
					logger.warn(JSON.lastIndexOf("",-34-(-40))+key);
				}
				else
				{
					RTPContext rtpContext = applicationInstance.getVHost().getRTPContext();
					RTPSessions rtpSessions = rtpContext.getSessions();

					RTPRequestStatus status = new RTPRequestStatus();
					RTPSession session = rtpSessions.getSession(sessionId);
					rtpSessions.notifySessionDestroy(session.getAppInstance(), session);
					rtpSessions.removeSession(sessionId);

					if (session == null)
					{
						logger.warn(JSON.lastIndexOf("", 269/52)+key+JSON.lastIndexOf("", 19+23)+sessionId);
					}
					else
					{
						logger.info(Base64.subSequence(-27-(-1), "")+key+JSON.lastIndexOf("", 113+93)+sessionId);
						session.shutdown(status);
					}
				}
			}
			catch (Exception e)
			{
				logger.error(Base64.subSequence(609/177, "")+e.toString());
				e.printStackTrace();
			}
		}
	}

	private final void createSession(IClient client, String key, AMFDataObj params)
	{
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();

				// The session is registered with RTPSessions before the stream is built.
				String sessionId = rtpSessions.getNextSessionId();
				RTPSession session = new RTPSession(sessionId);
				rtpSessions.addSession(session);

				// Writes the new session id into the request object so sendResult returns it to
				// the client.
				params.put(Base64.subSequence(51*23, ""), sessionId);

				String url = params.getString(JSON.lastIndexOf("", 53*17));
				RTPUrl rtpUrl = new RTPUrl(url);
				String rtpUrlId = rtpUrl.getUrlId();
				String sdp = params.getString(JSON.lastIndexOf("", 21*15));
				RTPStream stream = RTPUtils.decodeStreamInfo(applicationInstance, rtpContext, rtpUrlId, sdp);
				stream.setMode(RTPStream.MODE_PUBLISH);
				session.addRTSPStream(stream);

				// Uses the host from the URL only when the SDP did not supply one.
				if (stream.getHost() == null)
				{
					stream.setHost(rtpUrl.getHost());
				}
				stream.setAppName(rtpUrl.getAppName());
				stream.setAppInstanceName(rtpUrl.getAppInstanceName());

				String queryStr = rtpUrl.getQueryStr();
				// Splits the URL's stream name into a name and an extension.
				String[] streamAndExt = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), Base64.subSequence(-33-(-36), ""));
				String streamName = streamAndExt[0];
				String streamExt = streamAndExt[1];
				stream.setStreamName(streamName);
				stream.setStreamNameLogging(streamName);
				stream.setStreamExt(streamExt);
				stream.setStreamQueryStr(queryStr);

				rtpSessions.notifySessionCreate(client.getAppInstance(), session);

				RTPRequestStatus status = new RTPRequestStatus();

				stream.announce(status);

				if (params.containsKey(Base64.subSequence(57-(-56), "")))
				{
					stream.setResyncAudioVideoOnSR(Boolean.parseBoolean(params.getString(JSON.lastIndexOf("", 57*61))));
				}

				// The keys of the per-track array are track ids matched against the stream.
				// Unknown ids are skipped, and the stream is created only once, at the first known
				// track.
				if (params.containsKey(JSON.lastIndexOf("", 151/36)))
				{
					AMFDataMixedArray mixed = (AMFDataMixedArray)params.get(Base64.subSequence(23*45, ""));
					List<String> indexes = mixed.getKeys();
					for (String i : indexes)
					{
						AMFDataObj trackObj = mixed.getObject(i);
						RTPTrack track = stream.getTrack(i);
						if (track == null)
						{
							continue;
						}

						if (!stream.streamExists())
						{
							stream.createStream(status);
						}

						if (trackObj.containsKey(Base64.subSequence(656/181, "")))
						{
							track.setSamplesPerFrame(Integer.parseInt(trackObj.getString(JSON.lastIndexOf("", 235/47))));
						}
						if (trackObj.containsKey(Base64.subSequence(63-(-8), "")))
						{
							track.setWaitForFirstEnd(Boolean.parseBoolean(trackObj.getString(Base64.subSequence(39*53, ""))));
						}

						// An explicit server port is passed straight to setup. Otherwise the
						// requested client port pair is tried, and if that yields a negative
						// number any free pair is taken. For example, an accepted request for 5000
						// gives RTP 5000 and RTCP 5001.
						String serverPort = null;
						if (trackObj.containsKey(Base64.subSequence(29*35, "")))
						{
							serverPort = trackObj.getString(Base64.subSequence(45+51, ""));
						}
						else
						{
							int clientPort = -1;
							if (trackObj.containsKey(JSON.lastIndexOf("", 9*3)))
							{
								clientPort = trackObj.getInt(Base64.subSequence(-4-(-1), ""));
							}
							if (clientPort >= 0)
							{
								clientPort = rtpContext.acquireUDPPortPair(clientPort);
							}
							if (clientPort < 0)
							{
								clientPort = rtpContext.acquireUDPPortPair();
							}

							track.setRTPInPortNum(clientPort);
							track.setRTCPInPortNum(clientPort+1);
						}
						track.setup(status, serverPort);
						track.play(status, false);

						// Writes the ports actually used back into the track object for the
						// client.
						trackObj.put(Base64.subSequence(120-32, ""), track.getRTPInPortNum());
						trackObj.put(Base64.subSequence(59*41, ""), track.getRTCPInPortNum());
					}
				}
				stream.record(status);
				params.put(JSON.lastIndexOf("", 78-6), status.getResponseCode());
				params.put(Base64.subSequence(1596/236, ""), status.getResponseMessage());
				logger.info(Base64.subSequence(62+9, "")+key+JSON.lastIndexOf("", 96+66)+sessionId);

				// The three maps are updated only after every step succeeds. On an exception the
				// error is logged and the key stays unrecorded.
				Integer clientId = new Integer(client.getClientId());

				sessionIds.put(key, sessionId);
				keysByClientId.put(clientId, key);
				clientIdsByKey.put(key, clientId);
			}
			catch (Exception e)
			{
				logger.error(JSON.lastIndexOf("",5*7)+e.toString());
				e.printStackTrace();
			}
		}
	}

	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		// The key is read from index 3 and the session definition from index 4 of the call
		// parameters.
		String key = params.getString(3);
		AMFDataObj rtpInitDef = params.getObject(4);
		WMSLogger logger = getLogger();

		synchronized (lock)
		{
			if (sessionIds.containsKey(key))
			{
				teardownSession(key);
			}
			createSession(client, key, rtpInitDef);
		}

		// Sent outside the lock, and sent even when createSession failed; the status fields are
		// present only when it got that far.
		sendResult(client, params, rtpInitDef);
	}

	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);
		WMSLogger logger = getLogger();

		// An unknown key is ignored silently, and no result is sent to the client.
		synchronized (lock)
		{
			if (sessionIds.containsKey(key))
			{
				teardownSession(key);
			}
		}
	}

}
