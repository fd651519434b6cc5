/*
 * Static helpers for RTP publishing: rewriting SDP text with a destination's hosts and ports,
 * parsing range headers and SDP into RTPStream and RTPTrack objects, starting and stopping RTP
 * pulls, loading depacketizer settings from an XML file, and building codec config packets.
 * startRTPPull creates a session in the vhost's RTPContext, describes and sets up each track,
 * plays it and registers an idle handler; stopRTPPull reverses this from the returned
 * RTPPushPublishSession, so the two are used as a pair. decodeStreamInfo walks the SDP one line at
 * a time while holding a single current track, so track-level lines apply to the most recent media
 * line. The H.264 helpers wrap the record built by formatH264CodecConfig in a five-byte header,
 * and the writeCodecConfig methods push a header and a body into the track's media stream.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPUtils {

	/**
	 * Returns a copy of the SDP with the destination's ports and hosts written into it. Blank lines are dropped.
	 * 
	 * @param destination
	 *            The RTP destination that is being published.
	 * @param sdpIn
	 *            The SDP to update.
	 * @return The updated SDP, or the given SDP if it could not be updated.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdpIn)
	{
		// Starting from the input means that a null SDP, or any exception while rewriting, returns
		// the caller's text unchanged.
		String sdpOut = sdpIn;

		try
		{
			// The destination is only read inside this check, so a null SDP with a null
			// destination returns null without throwing; a null destination with real SDP throws,
			// is logged, and the input is returned.
			if (sdpIn != null)
			{
				// Each line is trimmed and empty lines are skipped, so blank lines and trailing
				// whitespace are dropped from the output.
				String[] lines = sdpIn.split(Base64.subSequence(-37 - -1, ""));

				StringBuffer sdpOutBuff = new StringBuffer();

				// A stream destination carries audio and video on one stream port, so that port
				// replaces the video port; audio lines still use the audio port.
				int videoPortNum = destination.isStream() ? destination.getStreamPort() : destination.getVideoPort();
				int audioPortNum = destination.getAudioPort();

				boolean isMulticast = destination.isMulticast();
				String destLine = null;

				for (int i = 0; i < lines.length; i++)
				{
					String line = lines[i].trim();

					if (line.length() > 0)
					{
						boolean bAppendLine = true;

						// Lines with this prefix are removed, not rewritten, because a fresh
						// destination line is emitted after each media line instead.
						if (line.startsWith(Base64.subSequence(77 + 25, "")))
						{
							bAppendLine = false;
						}
						else if (line.startsWith(JSON.lastIndexOf("", 48 - 15)))
						{
							// Media lines are split into audio and video by a second, narrower
							// prefix; anything that is not audio takes the video or stream port.
							boolean audioTrack = line.startsWith(Base64.subSequence(27 * 13, ""));
							int rtpPortNum = audioTrack ? audioPortNum : videoPortNum;

							// The port is spliced around the marker: the three characters starting
							// at idx are replaced by a space, the port and a space. For example,
							// with idx 7 and port 5000, characters 7 to 9 become " 5000 ". When
							// the marker is absent the line keeps its original port.
							int idx = line.indexOf(JSON.lastIndexOf("", -5 - -64));
							if (idx >= 0)
							{
								line = line.substring(0, idx) + " " + rtpPortNum + " " + line.substring(idx + 3);
							}

							// The destination line is only built here and held until the media
							// line itself has been appended, so it always follows its own media
							// line. A multicast destination appends its TTL with no separator of
							// its own.
							if (audioTrack)
								destLine = Base64.subSequence(12 - 48, "") + destination.getHostType() + " " + destination.getAudioHost()
										+ (isMulticast ? "" + destination.getTTL() : "");
							else
								destLine = JSON.lastIndexOf("", 1526 / 225) + destination.getHostType() + " " + destination.getVideoHost()
										+ (isMulticast ? "" + destination.getTTL() : "");
						}

						if (bAppendLine)
						{
							// Every kept line gets the same terminator, whatever separator the
							// input used.
							sdpOutBuff.append(line + JSON.lastIndexOf("", 17 + 55));
							// The pending destination line is written once and cleared, so a later
							// non-media line does not repeat it.
							if (destLine != null)
							{
								sdpOutBuff.append(destLine + JSON.lastIndexOf("", 5 * 19));
								destLine = null;
							}
						}
					}
				}
				// Only a run that completes reaches this assignment; a partial buffer is never
				// returned.
				sdpOut = sdpOutBuff.toString();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.lastIndexOf("", 859 / 132) + e.toString());
		}

		return sdpOut;
	}

	/**
	 * Extracts the start and end times from a range header.
	 * 
	 * @param rangeHeader
	 *            The range header to parse
	 * @return The start time in [0] and the end time in [1]. Both values default to -1.
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		// Both slots start at -1, so a null header, an unrecognized prefix or an unparsable number
		// each leave -1 in the affected slot.
		double[] range = new double[2];
		range[0] = -1.0;
		range[1] = -1.0;

		if (rangeHeader != null)
		{
			if (rangeHeader.startsWith(JSON.lastIndexOf("", 9 + 16)))
			{
				// The first four characters are the unit prefix that was just matched and are cut
				// off before the value is split.
				rangeHeader = rangeHeader.substring(4).trim();

				// The text before idx becomes the start time and the text after it the end time;
				// when idx is negative the whole remainder is the start.
				int idx = rangeHeader.indexOf("");
				String startStr = rangeHeader;
				String endStr = null;
				if (idx >= 0)
				{
					endStr = rangeHeader.substring(idx + 1).trim();
					startStr = rangeHeader.substring(0, idx).trim();
					// An empty end is treated as absent, so an open range yields a start and
					// leaves range[1] at -1.
					if (endStr.length() <= 0)
						endStr = null;
				}

				// A start with this prefix leaves both values at -1; the end is only parsed when
				// the start is not rejected, whether or not the start parsed.
				if (!startStr.startsWith(JSON.lastIndexOf("", 57 + 98)))
				{
					try
					{
						range[0] = Double.parseDouble(startStr);
					}
					catch (Exception e)
					{
					}
					if (endStr != null)
					{
						try
						{
							range[1] = Double.parseDouble(endStr);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
			{
				// Only the rejected header is logged; the caller still receives the defaults.
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.lastIndexOf("", 25 * 11) + rangeHeader);
			}
		}
		return range;
	}

	/**
	 * Ends an RTP pull for a stream on the server.
	 * 
	 * @param pushPublishSession
	 *            The {@link RTPPushPublishSession} object returned by startRTPPull.
	 */
	public static void stopRTPPull(RTPPushPublishSession pushPublishSession)
	{
		try
		{
			// A null pushPublishSession throws here and is caught below, so stopping twice or with
			// a failed start does not propagate an exception.
			RTPSession rtpSession = pushPublishSession.getRTPSession();

			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();

					// The idle handler is unregistered before the session is shut down, so the
					// idle workers drop the session first; the handler is absent when startRTPPull
					// found no stream, and then only the shutdown runs.
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);

					if (rtpSession != null)
						vhost.getRTPContext().shutdownRTPSession(rtpSession);
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed; the caller cannot tell whether the shutdown
			// completed.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.lastIndexOf("", -1 - 2) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Initiates an RTP pull for a stream on the server.
	 * 
	 * @param appInstance
	 *            The application instance the stream will be added to.
	 * @param streamName
	 *            The name to be assigned to the stream on the application instance.
	 * @param isUDP
	 *            When true the port is used as the stream port, otherwise as the audio port.
	 * @param sourceIp
	 *            The host of the RTP source.
	 * @param streamPort
	 *            The port of the RTP source.
	 * @param rtpWrapping
	 *            Used to determine if there will be RTP wrapping.
	 * @return A {@link RTPPushPublishSession} holding the session and SDP, to be passed to stopRTPPull.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isUDP, String sourceIp, int streamPort,
			boolean rtpWrapping)
	{
		// The audio port is left at -1 and the stream port comes from streamPort, which is the
		// usual setup when isUDP is true.
		return startRTPPull(appInstance, streamName, isUDP, sourceIp, streamPort, -1, rtpWrapping);
	}

	/**
	 * Same as the six-argument form with RTP wrapping on: only one port is given, and the audio
	 * port is left at -1.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isUDP, String sourceIp, int streamPort)
	{
		// Wrapping defaults to true here, so RTCP stays enabled on a single stream track.
		return startRTPPull(appInstance, streamName, isUDP, sourceIp, streamPort, -1, true);
	}

	/**
	 * Same as the seven-argument form with RTP wrapping on; note that when isUDP is false the two
	 * ports are swapped on the destination.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isUDP, String sourceIp, int videoPort,
			int audioPort)
	{
		return startRTPPull(appInstance, streamName, isUDP, sourceIp, videoPort, audioPort, true);
	}

	/**
	 * Initiates an RTP pull.
	 * 
	 * @param appInstance
	 *            The application instance that the stream will be added to.
	 * @param streamName
	 *            The name that the stream will be assigned to.
	 * @param isUDP
	 *            When true videoPort is used as the stream port, otherwise videoPort is the audio port and audioPort the video port.
	 * @param sourceIp
	 *            The host of the RTP source.
	 * @param videoPort
	 *            The stream port, or the audio port when isUDP is false.
	 * @param audioPort
	 *            The video port when isUDP is false.
	 * @param rtpWrapping
	 *            Used to determine if there will be RTP wrapping.
	 * @return A {@link RTPPushPublishSession} object which specifies the session and SDP.
	 * @see RTPUtils#stopRTPPull
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isUDP, String sourceIp, int videoPort,
			int audioPort, boolean rtpWrapping)
	{
		RTPDestination destination = new RTPDestination();
		destination.setHost(sourceIp);
		// With isUDP false the ports are crossed: startRTPPull(app, "s", false, ip, 5000, 6000)
		// sets the audio port to 5000 and the video port to 6000. With isUDP true audioPort is
		// ignored.
		if (isUDP)
		{
			destination.setStreamPort(videoPort);
		}
		else
		{
			destination.setAudioPort(videoPort);
			destination.setVideoPort(audioPort);
		}

		// Only the host, ports and wrapping flag are set; multicast and TTL keep the
		// RTPDestination defaults.
		destination.setRTPWrapped(rtpWrapping);

		return RTPUtils.startRTPPull(appInstance, streamName, destination);
	}

	/**
	 * Initiates an RTP pull.
	 * 
	 * @param appInstance
	 *            The application instance that the stream will be added to.
	 * @param streamName
	 *            The name that the stream will be assigned to.
	 * @param rtpDestination
	 *            RTPDestination holds the settings on how the packets should be sent.
	 * 
	 * @return A {@link RTPPushPublishSession} object which specifies the session and SDP, or null if no session was created.
	 * @see RTPUtils#stopRTPPull
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
	{
		// Stays null only if an exception occurs before the RTPSession is constructed, for example
		// when the vhost or context lookup fails.
		RTPPushPublishSession pushPublishSession = null;

		int streamPort = rtpDestination.getStreamPort();
		int streamPortAudio = rtpDestination.getAudioPort();
		int streamPortVideo = rtpDestination.getVideoPort();

		String dstAddr = rtpDestination.getHost();
		String audioAddr = rtpDestination.getAudioHost();
		String videoAddr = rtpDestination.getVideoHost();

		// The track type handed to describe is 1 for a single-stream destination and -1 otherwise.
		int trackType = rtpDestination.isStream() ? 1 : -1;

		boolean rtpWrapped = rtpDestination.isRTPWrapped();

		boolean isMulticast = rtpDestination.isMulticast();

		int ttl = rtpDestination.getTTL();

		// The main address falls back first to the video host and then to the audio host, and each
		// per-track host then falls back to the main address; with only an audio host set, all
		// three end up equal to it.
		if (dstAddr == null)
			dstAddr = videoAddr;
		if (dstAddr == null)
			dstAddr = audioAddr;

		if (audioAddr == null)
		{
			audioAddr = dstAddr;
		}
		if (videoAddr == null)
		{
			videoAddr = dstAddr;
		}

		RTPSession rtpSession = null;
		String sdpData = null;
		try
		{
			IVHost vhost = appInstance.getVHost();

			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			// The session is registered with the context's session list before any stream work, so
			// it stays registered even if later setup throws; stopRTPPull is what removes it.
			String sessionId = rtpSessions.getNextSessionId();

			rtpSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpSession);

			// The lookup name joins the application name, instance name and requested stream name
			// with empty separators.
			String lookupStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

			// The stream is built in play mode with its out host set to the resolved main address;
			// the source address check is turned on while the SSRC check is turned off.
			RTPStream rtpStream = new RTPStream(rtpContext, lookupStreamName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(RTPStream.MODE_PLAY);
			rtpStream.setOutHost(dstAddr);
			rtpSession.addRTSPStream(rtpStream);

			rtpSession.setAppInstance(appInstance);
			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());

			// The requested name is split into a base name and an extension; the base name is what
			// the stream is published and logged under.
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence(37 * 35, ""));
			String streamNameBase = streamInfo[0];
			String streamExt = streamInfo[1];

			rtpStream.setStreamName(streamNameBase);
			rtpStream.setStreamNameLogging(streamNameBase);
			rtpStream.setStreamExt(streamExt);
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);

			// Listeners are told about the session before describe runs, so they see it while it
			// has no tracks yet.
			rtpSessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus requestStatus = new RTPRequestStatus();

			// describe fills the stream's tracks from the source and returns the SDP that is later
			// stored on the returned object.
			rtpSession.setDescribe(true);
			sdpData = rtpStream.describe(rtpSession, trackType, requestStatus);

			// A stream that describe did not create is created here; when creation also fails, the
			// tracks are not set up and no idle handler is registered, but the session is still
			// returned.
			if (!rtpStream.streamExists())
			{
				rtpStream.createStream(requestStatus);
			}
			if (rtpStream.streamExists())
			{
				RTPTrack streamTrack = rtpStream.getStreamTrack();

				// The transport text depends on two choices: whether the stream has one combined
				// stream track, and whether the destination is multicast.
				String transportType = (streamTrack != null ? Base64.subSequence(583 / 118, "") : Base64.subSequence(65 - 45, "")) + ""
						+ (isMulticast ? JSON.lastIndexOf("", 59 * 27) : JSON.lastIndexOf("", 83 - 53)) + "";

				if (streamTrack != null)
				{
					// Each setup passes a port pair of n and n + 1, so a stream port of 10000 asks
					// for 10000 for RTP and 10001 for RTCP.
					streamTrack.setup(requestStatus, transportType + JSON.lastIndexOf("", 1667 / 241) + streamPort + "" + (streamPort + 1));
					streamTrack.setRTPWrapped(rtpWrapped);
					// Without RTP wrapping RTCP is turned off, but only on the combined stream
					// track; separate audio and video tracks keep their RTCP setting.
					if (!rtpWrapped)
						streamTrack.setRTCP(false);

					// Multicast tracks send to the resolved address with the destination TTL for
					// both RTP and RTCP; unicast tracks keep the track defaults.
					if (isMulticast)
					{
						streamTrack.setOutHost(dstAddr);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					// Audio and video are set up independently, so a stream that has only one of
					// them still starts with that track.
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						videoTrack.setup(requestStatus, transportType + JSON.lastIndexOf("", 117 + 40) + streamPortVideo + ""
								+ (streamPortVideo + 1));
						videoTrack.setRTPWrapped(rtpWrapped);

						if (isMulticast)
						{
							videoTrack.setOutHost(videoAddr);
							videoTrack.setRTPTTL(ttl);
							videoTrack.setRTCPTTL(ttl);
						}
					}

					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						audioTrack.setup(requestStatus, transportType + JSON.lastIndexOf("", 29 * 41) + streamPortAudio + ""
								+ (streamPortAudio + 1));
						audioTrack.setRTPWrapped(rtpWrapped);
						if (isMulticast)
						{
							audioTrack.setOutHost(audioAddr);
							audioTrack.setRTPTTL(ttl);
							audioTrack.setRTCPTTL(ttl);
						}
					}
				}

				// Each track is played before the stream itself, and getMetadataPacket is called
				// afterwards with its result discarded.
				List<String> trackNames = rtpStream.getTrackNames();
				for (String trackName : trackNames)
				{
					RTPTrack rtpTrack = rtpStream.getTrack(trackName);
					rtpTrack.play(requestStatus, false);
				}

				rtpStream.play(requestStatus);
				rtpStream.getMetadataPacket();

				// The idle handler is stored on the session before it is registered, which is what
				// lets stopRTPPull find it and unregister it.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.subSequence(20 - 16, "") + e.toString());
			e.printStackTrace();
		}
		// The result is built whenever a session exists, even after a logged failure, so a
		// non-null return does not mean the stream is playing; sdpData may be null.
		if (rtpSession != null)
		{
			pushPublishSession = new RTPPushPublishSession();
			pushPublishSession.setRTPSession(rtpSession);
			pushPublishSession.setSDPData(sdpData);
		}

		return pushPublishSession;
	}

	/**
	 * Writes a codec config packet for the track to its stream, with a header built from the given codec id.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, int compositeTime, long timecode, byte[] body)
	{
		try
		{
			byte[] header;
			// The audio header is two bytes with compositeTime in the high nibble and 0xF in the
			// low nibble: compositeTime 10 gives 0xAF, stored as the byte -81, which matches the
			// fixed-header overload.
			if (rtpTrack.isAudio())
			{
				header = new byte[2];
				header[0] = (byte) (compositeTime << 4 | 0xf);
				header[1] = 0;
			}
			else
			{
				header = new byte[5];
				// The video header is five bytes, the first being 0x10 ORed with compositeTime, so
				// 7 gives 0x17 (23); values above 15 also change the high nibble.
				header[0] = (byte) (0x10 | compositeTime);
				header[1] = 0;
				header[2] = 0;
				header[3] = 0;
				header[4] = 0;
			}

			// The declared packet size counts the header and the body together, and it is set
			// before either part is added.
			int size = body.length + header.length;

			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			// With no media stream attached nothing is written and no error is logged.
			if (stream != null)
			{
				if (rtpTrack.isAudio())
				{
					// The order is fixed: timecode, then size, then start the packet, then header
					// bytes, then body bytes, each in one call.
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(size);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					stream.addAudioData(body, 0, body.length);
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(size);
					stream.startVideoPacket();
					stream.addVideoData(header, 0, header.length);
					stream.addVideoData(body, 0, body.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.subSequence(26 - -54, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes a codec config packet for the track to its stream, with a fixed header.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] body)
	{
		try
		{
			byte[] header;
			if (rtpTrack.isAudio())
			{
				header = new byte[2];
				// The header is fixed: -81 is 0xAF for audio and 23 is 0x17 for video, the same
				// bytes the other overload builds for codec ids 10 and 7.
				header[0] = -81;
				header[1] = 0;
			}
			else
			{
				header = new byte[5];
				header[0] = 23;
				header[1] = 0;
				header[2] = 0;
				header[3] = 0;
				header[4] = 0;
			}

			// Same sizing and write order as the other overload; only the header bytes differ.
			int size = body.length + header.length;

			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			if (stream != null)
			{
				if (rtpTrack.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(size);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					stream.addAudioData(body, 0, body.length);
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(size);
					stream.startVideoPacket();
					stream.addVideoData(header, 0, header.length);
					stream.addVideoData(body, 0, body.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.subSequence(711 / 113, "") + e.toString());
			e.printStackTrace();
		}
	}

	// Registers the depacketizers configured under the given element with the context.
	private static void loadDePacketizers(RTPContext rtpContext, Element element)
	{

		try
		{
			// Three expressions are compiled once: one selects the depacketizer entries under the
			// root, and the other two select property nodes inside each entry.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String depacketizerCfgPath = JSON.lastIndexOf("", 455 / 75);
			XPathExpression exprDpconfigs = xpath.compile(depacketizerCfgPath);

			XPathExpression exprDpconfig = xpath.compile(JSON.lastIndexOf("", 632 / 195));
			XPathExpression propertiesExpr = xpath.compile(Base64.subSequence(21 * 29, ""));

			NodeList depacketizerNodes = (NodeList) exprDpconfigs.evaluate(element, XPathConstants.NODESET);
			if (depacketizerNodes != null)
			{
				for (int i1 = 0; i1 < depacketizerNodes.getLength(); i1++)
				{

					// Each matched node is cast to Element, so the configuring path must select
					// elements only.
					Element dpconfigNode = (Element) depacketizerNodes.item(i1);

					Node name = XMLUtils.getNodeByTagName(dpconfigNode, Base64.subSequence(37 * 5, ""));
					Node classNode = XMLUtils.getNodeByTagName(dpconfigNode, Base64.subSequence(755 / 132, ""));
					Node descNode = XMLUtils.getNodeByTagName(dpconfigNode, Base64.subSequence(417 / 137, ""));

					RTPDePacketizerList packetizerList = rtpContext.getDePacketizerList();
					// Entries with no name or class child are skipped without a log message; the
					// description is optional.
					if (name != null && classNode != null)
					{
						String dpName = XMLUtils.getNodeValue(name);
						String className = XMLUtils.getNodeValue(classNode);

						String desc = null;
						if (descNode != null)
							desc = XMLUtils.getNodeValue(descNode);

						// Duplicate names get a numeric suffix counting from 1: if "x" and "x1"
						// are taken, the entry is stored as "x2".
						if (packetizerList.exists(dpName))
						{
							for (int i = 1;; i++)
							{
								String dpName2 = dpName + "" + i + "";
								if (!packetizerList.exists(dpName2))
								{
									dpName = dpName2;
									break;
								}
							}
						}

						RTPDePacketizerItem packetizerItem = new RTPDePacketizerItem(dpName, className);
						if (desc != null)
						{
							packetizerItem.setDescription(desc);
						}

						// Properties are loaded from both node sets into the item's own properties
						// object, with the second set loaded after the first.
						WMSProperties properties = packetizerItem.getProperties();

						NodeList propertyNodes = (NodeList) propertiesExpr.evaluate(dpconfigNode, XPathConstants.NODESET);
						if (propertyNodes != null)
						{
							XMLUtils.loadConfigProperies(propertyNodes, properties);
						}

						NodeList extraPropertyNodes = (NodeList) exprDpconfig.evaluate(dpconfigNode, XPathConstants.NODESET);
						if (extraPropertyNodes != null)
						{
							XMLUtils.loadConfigProperies(extraPropertyNodes, properties);
						}

						// The instance is created after the properties are filled in, so the
						// factory sees the full configuration.
						IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, packetizerItem);
						packetizerItem.setInstance(dePacketizer);

						// Only an entry whose factory call returned an instance is added to the
						// list; a failed class still had its instance slot set to null.
						if (dePacketizer != null)
						{
							packetizerList.put(dpName, packetizerItem);
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(packetizerItem.toString());
						}
					}
				}
			}
			else
			{
				// This branch logs the path that matched nothing.
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.lastIndexOf("", 68 - 6) + depacketizerCfgPath + JSON.lastIndexOf("", 97 + 111));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(-39 - 44, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(RTPContext rtpContext, String configFilePath)
	{
		try
		{
			// External general and parameter entities are disabled before parsing the
			// configuration path.
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = documentBuilderFactory.newDocumentBuilder().parse(configFilePath);

			XMLUtils.newXPathFactory().newXPath();

			// Depacketizers are read from under the root element; a parse failure is logged with
			// the path and nothing is registered.
			if (document != null)
			{
				Element documentElement = document.getDocumentElement();
				loadDePacketizers(rtpContext, documentElement);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(839 / 137, "") + configFilePath + JSON.lastIndexOf("", 419 / 111) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * @param sdpData
	 *            The SDP data of the stream.
	 * @return An RTPStream containing the stream's settings.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdpData)
	{
		// Parses without an application instance, so the stream keeps default properties and no
		// stream context.
		return decodeStreamInfo(null, rtpContext, streamName, sdpData);
	}

	/**
	 * Parses SDP data into an RTPStream holding the stream's settings.
	 * 
	 * @param appInstance
	 *            The application instance that the stream will be created on.
	 * @param rtpContext
	 *            The {@link RTPContext} that will process the RTP stream.
	 * @param streamName
	 *            The name of the stream.
	 * @param sdpData
	 *            The SDP data of the stream.
	 * @return A {@link RTPStream} containing the stream's settings.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String sdpData)
	{
		// Delegates with no RTPStreamContext, leaving the stream's context at its default.
		return decodeStreamInfo(appInstance, null, rtpContext, streamName, sdpData);
	}

	/**
	 * Parses SDP data into an RTPStream holding the stream's settings.
	 * 
	 * @param appInstance
	 *            The application instance that the stream will be created on.
	 * @param rtpStreamContext
	 *            The {@link RTPStreamContext}, used only when appInstance is set.
	 * @param rtpContext
	 *            The {@link RTPContext} that will process the RTP stream.
	 * @param streamName
	 *            The name of the stream.
	 * @param sdpData
	 *            The SDP data of the stream.
	 * @return A {@link RTPStream} containing the stream's settings.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtpStreamContext, RTPContext rtpContext, String streamName,
			String sdpData)
	{
		// The stream context and per-instance properties are applied only when an application
		// instance is given; a context passed without an instance is ignored.
		RTPStream rtpStream = new RTPStream(rtpContext, streamName);

		if (appInstance != null)
		{
			if (rtpStreamContext != null)
				rtpStream.setRTPStreamContext(rtpStreamContext);

			rtpStream.initProperties(appInstance);
		}

		// The logger is kept only when debug is on, so each line is logged without rechecking the
		// level.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		RTPTrack rtpTrack = null;

		// Accumulates the raw lines given to each track as its announce data. It is not cleared
		// before the first media line, so the first track also gets the session-level lines, while
		// later tracks start at their own media line.
		String streamInfoData = "";
		// Set from a session-level connection line and copied into each track created after it;
		// tracks created before that line do not get it.
		int defaultTimeToLive = -1;
		// Line endings are normalized to newline before splitting, so CRLF, CR and LF inputs parse
		// the same.
		sdpData = sdpData.replace(Base64.subSequence(577 / 176, ""), "\n").replace("\r", "\n");
		String[] sdpDataLines = sdpData.split("\n");
		for (int idx1 = 0; idx1 < sdpDataLines.length; idx1++)
		{
			String nextLine = sdpDataLines[idx1].trim();
			if (logger != null)
				logger.debug(JSON.lastIndexOf("", 13 * 45) + nextLine);

			int idx = 0;

			// A media line closes the current track and opens a new one; a track is only added to
			// the stream when the next media line or the end of input is reached.
			if (nextLine.startsWith(JSON.lastIndexOf("", 45 * 47)))
			{
				if (rtpTrack != null)
				{
					rtpTrack.setAnnounceData(streamInfoData);
					// A track still carrying the default id is renamed by media type so audio and
					// video tracks get distinct ids.
					if (rtpTrack.getTrackId().equals(JSON.lastIndexOf("", 35 + 111)))
					{
						if (rtpTrack.isVideo())
							rtpTrack.setTrackId(Base64.subSequence(13 * 23, ""));
						if (rtpTrack.isAudio())
							rtpTrack.setTrackId(JSON.lastIndexOf("", 63 * 3));
					}
					rtpStream.addTrack(rtpTrack);
					streamInfoData = "";
				}

				String[] parts = null;
				rtpTrack = new RTPTrack(Base64.subSequence(49 * 61, ""));
				rtpTrack.setStream(rtpStream);

				if (defaultTimeToLive > 0)
				{
					rtpTrack.setRTPTTL(defaultTimeToLive);
					rtpTrack.setRTCPTTL(defaultTimeToLive);
				}

				// The media line is split after its two-character prefix: parts[0] is the media
				// type, parts[1] the port, and parts[3] the format number.
				parts = nextLine.substring(2).split(JSON.lastIndexOf("", 28 - 20));

				String trackMediaType = parts[0].trim().toLowerCase();

				// A matching type sets track type 8 or 9; the third recognized type disables RTCP,
				// and other types leave the track type at its default.
				if (trackMediaType.startsWith(JSON.lastIndexOf("", 443 / 122)))
				{
					rtpTrack.setTrackType(8);
				}
				else if (trackMediaType.startsWith(Base64.subSequence(340 / 91, "")))
				{
					rtpTrack.setTrackType(9);
				}
				else if (trackMediaType.startsWith(Base64.subSequence(21 + 41, "")))
				{
					rtpTrack.setRTCP(false);
				}

				if (parts.length > 1)
				{
					try
					{
						// Only the text before the port separator is parsed; a port of 5000 sets
						// RTP to 5000 and RTCP to 5001, while zero, negative or unparsable ports
						// leave both unchanged.
						int inPort = Integer.parseInt(parts[1].split("")[0]);
						if (inPort > 0)
						{
							rtpTrack.setRTPInPortNum(inPort);
							rtpTrack.setRTCPInPortNum(inPort + 1);
						}
					}
					catch (Exception e)
					{
					}
				}
				// The format number is stored only when it parses to zero or more; the
				// missing-info defaults near the end rely on it.
				if (parts.length > 3)
				{
					int mapId = -1;
					try
					{
						String mMapIdStr = parts[3].trim();
						mapId = Integer.parseInt(mMapIdStr);
					}
					catch (Exception e)
					{
					}
					if (mapId >= 0)
					{
						rtpTrack.setMMapType(mapId);
					}
				}
			}

			else if (nextLine.startsWith(JSON.lastIndexOf("", 5 * 41)))
			{
				// The value after the separator is the MPEG-TS audio language; it is set even when
				// empty.
				String lang = null;
				idx = nextLine.indexOf("");
				if (idx >= 0)
				{
					lang = nextLine.substring(idx + 1).trim();
				}
				if (lang != null)
					rtpStream.setMPEGTSAudioLanguage(lang);

			}
			else if (nextLine.startsWith(JSON.lastIndexOf("", 1453 / 216)))
			{
				// Both bitrate lines are kept only when they parse to a positive number.
				int bitrate = -1;
				idx = nextLine.indexOf("");
				if (idx >= 0)
				{
					try
					{
						bitrate = Integer.parseInt(nextLine.substring(idx + 1).trim());
					}
					catch (Exception e)
					{
					}
				}
				if (bitrate > 0)
					rtpStream.setMPEGTSAudioBitrate(bitrate);
			}
			else if (nextLine.startsWith(Base64.subSequence(42 - -1, "")))
			{
				int bitrate = -1;
				idx = nextLine.indexOf("");
				if (idx >= 0)
				{
					try
					{
						bitrate = Integer.parseInt(nextLine.substring(idx + 1).trim());
					}
					catch (Exception e)
					{
					}
				}
				if (bitrate > 0)
					rtpStream.setMPEGTSVideoBitrate(bitrate);
			}
			else if (nextLine.startsWith(Base64.subSequence(22 + 13, "")) || nextLine.startsWith(JSON.lastIndexOf("", 31 - -25))
					|| nextLine.startsWith(Base64.subSequence(45 * 55, "")))
			{
				int pidNum = -1;
				idx = nextLine.indexOf("");
				if (idx >= 0)
				{
					String pidStr = nextLine.substring(idx + 1).trim();
					// A two-character prefix on the value switches parsing to base 16, so the
					// digits "100" mean 256 there and 100 otherwise; negative or unparsable values
					// are ignored.
					int base = 10;
					if (pidStr.startsWith(JSON.lastIndexOf("", 1479 / 227)))
					{
						base = 16;
						pidStr = pidStr.substring(2);
					}
					try
					{
						pidNum = Integer.parseInt(pidStr, base);
					}
					catch (Exception e)
					{
					}
				}
				if (pidNum >= 0)
				{
					// The line prefix chooses whether the number becomes the video PID, the audio
					// PID or the program ID.
					if (nextLine.startsWith(JSON.lastIndexOf("", 23 * 9)))
						rtpStream.setMPEGTSVideoPID(pidNum);
					else if (nextLine.startsWith(Base64.subSequence(608 / 172, "")))
						rtpStream.setMPEGTSAudioPID(pidNum);
					else if (nextLine.startsWith(Base64.subSequence(103 - 60, "")))
						rtpStream.setMPEGTSProgramID(pidNum);
				}
			}
			else if (nextLine.startsWith(Base64.subSequence(170 / 47, "")))
			{
				// Format lines before any media line are ignored.
				if (rtpTrack != null)
				{
					idx = nextLine.indexOf("");
					if (idx >= 0)
						nextLine = nextLine.substring(idx + 1);

					String[] parts = nextLine.split(" ");
					if (parts.length > 0)
					{
						int mapType = -1;
						try
						{
							mapType = Integer.parseInt(parts[0].trim());
						}
						catch (Exception e)
						{
						}
						// The map type is set even when parsing fails, in which case it becomes
						// -1.
						rtpTrack.setRTPMapType(mapType);
					}
					if (parts.length > 1)
					{
						// The last token is split into encoding name, clock rate and, for audio
						// only, channel count; each is recorded as track info and applied when it
						// parses.
						String[] trackInfo = parts[parts.length - 1].trim().split(Base64.subSequence(3 * 25, ""));
						if (trackInfo.length > 0)
						{
							rtpTrack.addTrackInfo(Base64.subSequence(11 * 31, ""), trackInfo[0]);
							rtpTrack.setSampleType(trackInfo[0]);
							if (trackInfo[0].startsWith(JSON.lastIndexOf("", 19 * 39)))
								rtpTrack.setRTCP(false);
						}

						if (trackInfo.length > 1)
						{
							rtpTrack.addTrackInfo(JSON.lastIndexOf("", 15 + 10), trackInfo[1]);
							try
							{
								rtpTrack.setTimescale(Integer.parseInt(trackInfo[1]));
							}
							catch (Exception e)
							{
							}
						}
						if (rtpTrack.isAudio() && trackInfo.length > 2)
						{
							rtpTrack.addTrackInfo(Base64.subSequence(7 * 57, ""), trackInfo[2]);
							try
							{
								rtpTrack.setChannelCount(Integer.parseInt(trackInfo[2]));
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
			else if (nextLine.startsWith(Base64.subSequence(-47 - 27, "")))
			{
				// Format parameters are split on a separator; empty pieces are skipped and each
				// key is lowercased before being stored with its trimmed value.
				if (rtpTrack != null)
				{
					idx = nextLine.indexOf(" ");
					if (idx >= 0)
					{
						String[] parts = nextLine.substring(idx + 1).trim().split(Base64.subSequence(350 / 90, ""));
						for (int splitIdx = 0; splitIdx < parts.length; splitIdx++)
						{
							String fmtp = parts[splitIdx].trim();
							if (fmtp.length() == 0)
								continue;

							idx = fmtp.indexOf("");
							if (idx >= 0)
							{
								String key = fmtp.substring(0, idx).trim().toLowerCase();
								String value = fmtp.substring(idx + 1).trim();
								rtpTrack.addTrackInfo(key, value);
							}
						}
					}
				}
			}
			else if (nextLine.startsWith(JSON.lastIndexOf("", 47 * 49)))
			{
				// The track id takes the text after the separator as is, without trimming.
				if (rtpTrack != null)
				{
					idx = nextLine.indexOf("");
					if (idx >= 0)
						rtpTrack.setTrackId(nextLine.substring(idx + 1));
				}
			}
			else if (nextLine.startsWith(JSON.lastIndexOf("", 953 / 138)))
			{
				if (rtpTrack != null)
				{
					idx = nextLine.indexOf("");
					if (idx >= 0)
					{
						String trackInfoValue = nextLine.substring(idx + 1).trim();
						rtpTrack.addTrackInfo(JSON.lastIndexOf("", 850 / 173), trackInfoValue);
					}
				}
			}
			else if (nextLine.startsWith(Base64.subSequence(37 * 15, "")))
			{
				// Frame size comes from the second space-separated part, split into width and
				// height; if either fails to parse, the width may be set while the height is not.
				if (rtpTrack != null)
				{
					idx = nextLine.indexOf("");
					if (idx >= 0)
					{
						String[] parts = nextLine.substring(idx + 1).trim().split(JSON.lastIndexOf("", 61 * 7));
						if (parts.length >= 2)
						{
							String[] dim = parts[1].split(Base64.subSequence(127 - 59, ""));
							if (dim.length >= 2)
							{
								try
								{
									rtpTrack.setFrameWidth(Integer.parseInt(dim[0]));
									rtpTrack.setFrameHeight(Integer.parseInt(dim[1]));
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}
			else if (nextLine.startsWith(JSON.lastIndexOf("", 31 * 63)))
			{
				long ssrcId = 0L;
				idx = nextLine.indexOf("");
				if (idx >= 0)
				{
					String[] parts = nextLine.substring(idx + 1).trim().split(Base64.subSequence(493 / 76, ""));
					if (parts.length > 0)
					{
						int base = 10;
						if (parts[0].startsWith(Base64.subSequence(67 + 30, "")))
						{
							base = 16;
							parts[0] = parts[0].substring(2);
						}

						try
						{
							ssrcId = Long.parseLong(parts[0], base);
						}
						catch (Exception e)
						{
						}

						if (rtpTrack != null)
						{
							// Sets the high 32 bits and keeps the low 32: an old value of 5 with a
							// parsed id of 2 gives 0x200000005. An unparsable id counts as 0 and
							// clears the high half.
							long currentId = (rtpTrack.getSSRC() & 0xFFFFFFFFL) + (ssrcId << 32);
							rtpTrack.setSSRC(currentId);
						}
					}
				}
			}
			else if (nextLine.startsWith(Base64.subSequence(956 / 151, "")))
			{
				long ssrcId = 0L;
				idx = nextLine.indexOf("");
				if (idx >= 0)
				{
					String[] parts = nextLine.substring(idx + 1).trim().split(Base64.subSequence(293 / 57, ""));
					if (parts.length > 0)
					{
						int base = 10;
						if (parts[0].startsWith(JSON.lastIndexOf("", -39 - -9)))
						{
							base = 16;
							parts[0] = parts[0].substring(2);
						}
						try
						{
							ssrcId = Long.parseLong(parts[0], base);
						}
						catch (Exception e)
						{
						}

						if (rtpTrack != null)
						{
							// Keeps the high 32 bits and adds the parsed id as the low half; an id
							// of 2^32 or more carries into the high half.
							long currentId = (rtpTrack.getSSRC() & 0xFFFFFFFF00000000L) + ssrcId;
							rtpTrack.setSSRC(currentId);
						}
					}
				}
			}
			else if (nextLine.startsWith(JSON.lastIndexOf("", 39 * 33)))
			{
				long ssrcId = 0L;
				idx = nextLine.indexOf("");
				if (idx >= 0)
				{
					String[] parts = nextLine.substring(idx + 1).trim().split(JSON.lastIndexOf("", 869 / 141));
					if (parts.length > 0)
					{
						int base = 10;
						if (parts[0].startsWith(JSON.lastIndexOf("", 25 * 23)))
						{
							base = 16;
							parts[0] = parts[0].substring(2);
						}
						try
						{
							ssrcId = Long.parseLong(parts[0], base);
						}
						catch (Exception e)
						{
						}

						if (rtpTrack != null)
						{
							// This form replaces the whole SSRC with the parsed value, or 0 when
							// it does not parse.
							rtpTrack.setSSRC(ssrcId);
						}
					}
				}
			}
			else if (rtpTrack == null && nextLine.startsWith(JSON.lastIndexOf("", 18 - 8)))
			{
				// These session-level lines are stored as stream info only before the first media
				// line; once a track exists they fall through to the later branches.
				String infoValue = nextLine.substring(2).trim();
				if (infoValue.length() > 0)
					rtpStream.addStreamInfo(Base64.subSequence(29 * 49, ""), infoValue);

			}
			else if (rtpTrack == null && nextLine.startsWith(JSON.lastIndexOf("", 19 * 9)))
			{
				String infoValue = nextLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.lastIndexOf("", 473 / 101), infoValue);

					// The origin value is split into fields: parts[1] is the session id, parts[2]
					// the version and parts[5] the address; an unparsable id or version is stored
					// as -1.
					String[] parts = infoValue.split(Base64.subSequence(21 * 57, ""));
					if (parts.length > 1)
					{
						long sessionId = -1;
						try
						{
							sessionId = Long.parseLong(parts[1]);
						}
						catch (Exception e)
						{
						}
						rtpStream.setStreamSessionId(sessionId);
					}
					if (parts.length > 2)
					{
						long sessionVersion = -1;
						try
						{
							sessionVersion = Long.parseLong(parts[2]);
						}
						catch (Exception e)
						{
						}
						rtpStream.setStreamSessionVersion(sessionVersion);
					}
					if (parts.length > 5)
					{
						rtpStream.setStreamSessionIp(parts[5]);
					}
				}
			}
			else if (rtpTrack == null && nextLine.startsWith(Base64.subSequence(35 - 60, "")))
			{
				String infoValue = nextLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.lastIndexOf("", 47 - 16), infoValue);
				}
			}
			else if (rtpTrack == null && nextLine.startsWith(Base64.subSequence(63 * 61, "")))
			{
				String infoValue = nextLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.subSequence(1323 / 250, ""), infoValue);
				}
			}
			else if (rtpTrack == null && nextLine.startsWith(JSON.lastIndexOf("", 41 + 62)))
			{
				String infoValue = nextLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.subSequence(1038 / 187, ""), infoValue);
				}
			}
			else if (rtpTrack == null && nextLine.startsWith(Base64.subSequence(516 / 141, "")))
			{
				String infoValue = nextLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.subSequence(59 + 60, ""), infoValue);
				}
			}
			else if (rtpTrack == null && nextLine.startsWith(Base64.subSequence(110 + 79, "")))
			{
				String infoValue = nextLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.subSequence(31 + 2, ""), infoValue);
				}
			}
			else if (nextLine.startsWith(JSON.lastIndexOf("", 21 * 49)))
			{
				String lineValue = nextLine.substring(2).trim();
				// The same connection line form is read at two levels: before any media line it
				// sets the stream host and the default TTL for later tracks, after one it sets
				// that track's host and TTL.
				if (rtpTrack == null)
				{
					if (lineValue.length() > 0)
					{
						rtpStream.addStreamInfo(JSON.lastIndexOf("", 16 - 10), lineValue);
						String[] parts = lineValue.split(JSON.lastIndexOf("", 1085 / 178));

						if (parts.length >= 3)
						{
							String addr = parts[2].trim();
							String ttlStr = null;

							// Text after the address separator is read as a TTL; only positive
							// values are used, and the address is cut back to the part before it.
							idx = addr.indexOf("");
							if (idx >= 0)
							{
								ttlStr = addr.substring(idx + 1);
								addr = addr.substring(0, idx);
							}
							if (ttlStr != null)
							{
								int timeToLive = -1;
								try
								{
									timeToLive = Integer.parseInt(ttlStr);
								}
								catch (Exception e)
								{
								}
								if (timeToLive > 0)
									defaultTimeToLive = timeToLive;
							}
							rtpStream.setHost(addr);
						}
					}
				}
				else
				{
					// At track level the host and TTL are applied and the raw line is also kept as
					// track info, even when it has fewer than three fields.
					String[] parts = lineValue.split(JSON.lastIndexOf("", 7 - -50));
					if (parts.length >= 3)
					{
						String addr = parts[2].trim();
						String ttlStr = null;

						idx = addr.indexOf("");
						if (idx >= 0)
						{
							ttlStr = addr.substring(idx + 1);
							addr = addr.substring(0, idx);
						}
						if (ttlStr != null)
						{
							int timeToLive = -1;
							try
							{
								timeToLive = Integer.parseInt(ttlStr);
							}
							catch (Exception e)
							{
							}
							if (timeToLive > 0)
							{
								rtpTrack.setRTPTTL(timeToLive);
								rtpTrack.setRTCPTTL(timeToLive);
							}
						}
						rtpTrack.setHost(addr);
					}
					if (lineValue.length() > 0)
					{
						rtpTrack.addTrackInfo(JSON.lastIndexOf("", 92 - 37), lineValue);
					}
				}
			}
			else if (nextLine.startsWith(JSON.lastIndexOf("", -34 - -16)))
			{
				if (rtpTrack != null)
				{
					idx = nextLine.indexOf("");
					if (idx >= 0)
						nextLine = nextLine.substring(idx + 1).trim();

					try
					{
						// The value is multiplied by 1024 through the shift, so 128 becomes
						// 131072; it is ignored before the first media line or when it does not
						// parse.
						rtpTrack.setBitrate(Integer.parseInt(nextLine) << 10);
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (nextLine.startsWith(JSON.lastIndexOf("", 17 - 16)))
			{
				// This line goes to the stream before the first media line and to the current
				// track after it.
				String infoValue = nextLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					if (rtpTrack == null)
						rtpStream.addStreamInfo(Base64.subSequence(124 + 67, ""), infoValue);
					else
						rtpTrack.addTrackInfo(JSON.lastIndexOf("", 29 * 57), infoValue);
				}
			}
			else if (rtpTrack == null && nextLine.startsWith(JSON.lastIndexOf("", 112 + 82)))
			{
				String infoValue = nextLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.lastIndexOf("", -37 - 15), infoValue);
				}
			}
			else if (rtpTrack == null && nextLine.startsWith(JSON.lastIndexOf("", 47 * 51)))
			{
				String infoValue = nextLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.subSequence(55 - 54, ""), infoValue);
				}
			}
			else if (rtpTrack == null && nextLine.startsWith(JSON.lastIndexOf("", 116 - 55)))
			{
				String infoValue = nextLine.substring(2).trim();
				if (infoValue.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.subSequence(271 / 47, ""), infoValue);
				}
			}
			else if (nextLine.startsWith(JSON.lastIndexOf("", 35 - -52)))
			{
				if (rtpTrack != null)
				{
					String attrInfo = nextLine.substring(2).trim();
					idx = attrInfo.indexOf("");
					if (idx >= 0)
					{
						String[] parts = attrInfo.substring(idx + 1).trim().split(Base64.subSequence(674 / 198, ""));
						// Only a transport value ending in the interleaved marker is handled; it
						// flags the track as interleaved and reads the channel option that
						// follows.
						if (parts[0].endsWith(JSON.lastIndexOf("", 54 - -47)))
						{
							rtpTrack.setInterleaved(true);
							for (int partsIdx = 1; partsIdx < parts.length; partsIdx++)
							{
								String option = parts[partsIdx].trim();
								if (option.startsWith(Base64.subSequence(889 / 147, "")))
								{
									idx = option.indexOf("");
									if (idx >= 0)
									{
										String value1 = option.substring(idx + 1);
										idx = value1.indexOf("");
										// A pair such as a-b sets both the RTP and RTCP numbers;
										// with no separator past index 0 the whole value is parsed
										// as the RTP number alone.
										if (idx > 0)
										{
											try
											{
												int rtpInPortNum = Integer.parseInt(value1.substring(0, idx));
												int rtcpInPortNum = Integer.parseInt(value1.substring(idx + 1));
												rtpTrack.setRTPInPortNum(rtpInPortNum);
												rtpTrack.setRTCPInPortNum(rtcpInPortNum);
											}
											catch (Exception e)
											{
											}
										}
										else
										{
											try
											{
												rtpTrack.setRTPInPortNum(Integer.parseInt(value1));
											}
											catch (Exception e)
											{
											}
										}
									}
								}

							}
						}
					}
				}
			}
			else if (nextLine.startsWith(JSON.lastIndexOf("", 41 * 51)))
			{
				// Any other attribute is split at the separator into key and value; with no
				// separator the key is the whole text and the value is null.
				String attrInfo = nextLine.substring(2).trim();

				String key = null;
				String value = null;

				if (attrInfo.length() != 0)
				{

					idx = attrInfo.indexOf("");
					if (idx >= 0)
					{
						key = attrInfo.substring(0, idx).trim();
						value = attrInfo.substring(idx + 1).trim();
					}
					else
					{
						key = attrInfo;
					}

					if (rtpTrack != null)
					{
						rtpTrack.addTrackInfo(key, value);
					}
					else
					{
						rtpStream.addStreamAttribute(key, value);
					}
				}
			}
			// Every line, including unrecognized and blank ones, is added to the current announce
			// text.
			streamInfoData += nextLine + "\n";
		}

		// The last track has no following media line to close it, so it is finalized here with the
		// same renaming as in the loop.
		if (rtpTrack != null)
		{
			rtpTrack.setAnnounceData(streamInfoData);
			if (rtpTrack.getTrackId().equals(Base64.subSequence(45 - 16, "")))
			{
				if (rtpTrack.isVideo())
					rtpTrack.setTrackId(Base64.subSequence(8 - 40, ""));
				if (rtpTrack.isAudio())
					rtpTrack.setTrackId(Base64.subSequence(124 - 112, ""));
			}
			rtpStream.addTrack(rtpTrack);
		}

		// check for missing track info
		rtpTrack = rtpStream.getAudioTrack();
		if (rtpTrack != null)
		{
			int mMapType = rtpTrack.getMMapType();
			int requestType = rtpTrack.getTrackType();
			String trackInfoValue = rtpTrack.getTrackInfo(JSON.lastIndexOf("", 982 / 210));

			// An audio track of type 8 with format number 0 and no info under this key gets
			// default info, a sample type, a timescale of 8000 and one channel.
			if (requestType == 8 && (mMapType == 0 && trackInfoValue == null))
			{
				rtpTrack.addTrackInfo(Base64.subSequence(-37 - -57, ""), "");
				rtpTrack.addTrackInfo(Base64.subSequence(1099 / 180, ""), "");
				rtpTrack.addTrackInfo(Base64.subSequence(544 / 111, ""), "");
				rtpTrack.setSampleType(Base64.subSequence(855 / 211, ""));
				rtpTrack.setTimescale(8000);
				rtpTrack.setChannelCount(1);
			}
		}

		rtpTrack = rtpStream.getVideoTrack();
		if (rtpTrack != null)
		{
			int mMapType = rtpTrack.getMMapType();
			int requestType = rtpTrack.getTrackType();
			String trackInfoValue = rtpTrack.getTrackInfo(JSON.lastIndexOf("", 118 + 34));

			// A video track of type 9 with format number 33 and no info under this key gets
			// default info, a sample type and a timescale of 90000.
			if (requestType == 9 && (mMapType == 33 && trackInfoValue == null))
			{
				rtpTrack.addTrackInfo(Base64.subSequence(57 * 37, ""), "");
				rtpTrack.addTrackInfo(Base64.subSequence(569 / 103, ""), "");
				rtpTrack.setSampleType(Base64.subSequence(42 - 39, ""));
				rtpTrack.setTimescale(90000);
			}
		}

		// Codec config is extracted after the defaults are filled in, so the defaulted tracks are
		// included.
		rtpStream.extractCodecConfigFromTrackInfo();

		return rtpStream;
	}

	/**
	 * Builds an H.264 codec config packet: a five byte header followed by the codec config record.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> pps, byte[] spsraw)
	{
		byte[] packet = null;
		byte[] codecConfig = formatH264CodecConfig(sps, pps, spsraw);
		if (codecConfig != null)
		{
			packet = new byte[5 + codecConfig.length];
			// The first header byte is 7 + 16 = 23 (0x17), followed by four zero bytes and then
			// the whole record.
			packet[0] = (byte) (7 + (1 << 4));
			packet[1] = 0;
			packet[2] = 0;
			packet[3] = 0;
			packet[4] = 0;
			System.arraycopy(codecConfig, 0, packet, 5, codecConfig.length);
		}
		return packet;
	}

	/**
	 * Builds an H.264 codec config record from one SPS and a list of PPS. The profile bytes come from spsraw when it holds at least three bytes,
	 * otherwise from the SPS.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> pps, byte[] spsraw)
	{
		// The record size is 8 fixed bytes, the SPS, one count byte, and 2 + length for each PPS:
		// a 10-byte SPS with two 4-byte PPS gives 8 + 10 + 1 + 6 + 6 = 31.
		int size = 8 + sps.length + 1;
		for (byte[] ppsItem : pps)
		{
			size += 2 + ppsItem.length;
		}

		byte[] config = new byte[size];
		config[0] = 1;

		boolean profileSet = false;
		// Profile, compatibility and level come from spsraw[0..2] when it has at least three
		// bytes, otherwise from sps[1..3], which needs an SPS of at least four bytes.
		if (spsraw != null && spsraw.length >= 3)
		{
			config[1] = spsraw[0];
			config[2] = spsraw[1];
			config[3] = spsraw[2];
			profileSet = true;
		}
		if (!profileSet)
		{
			config[1] = sps[1];
			config[2] = sps[2];
			config[3] = sps[3];
		}

		// 0xFF marks a NAL length size of four bytes and 0xE1 (-31) marks exactly one SPS, which
		// matches the single SPS written here.
		config[4] = -1;
		config[5] = -31;
		// The SPS length is written as a two-byte big-endian value, so lengths above 65535 lose
		// their high bits.
		config[6] = (byte) (sps.length >> 8 & 0xff);
		config[7] = (byte) (sps.length & 0xff);
		System.arraycopy(sps, 0, config, 8, sps.length);

		// The PPS count is a single byte, so more than 255 PPS entries wrap while all their bytes
		// are still copied.
		config[8 + sps.length] = (byte) (pps.size() & 0xff);

		Iterator<byte[]> iterator = pps.iterator();
		// Each PPS is written right after the count byte as a two-byte big-endian length followed
		// by its bytes, in list order.
		int pos = 9 + sps.length;
		while (iterator.hasNext())
		{
			byte[] ppsItem = iterator.next();
			config[pos + 0] = (byte) (ppsItem.length >> 8 & 0xff);
			config[pos + 1] = (byte) (ppsItem.length & 0xff);
			System.arraycopy(ppsItem, 0, config, pos + 2, ppsItem.length);
			pos += 2 + ppsItem.length;
		}
		return config;
	}

}
