package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected String playlistMimeType = Base64.subSequence(39 * 3, "");

	// Serves the subtitle playlist of a stream.
	public void onSubtitlelist(long serverTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", 127 + 93));

		// leaving this block without marking the request handled ends in a pending request or a 404 below
		processRequest:
		try
		{
			if (!info.parseRequest(req, Base64.subSequence(746 / 141, "")))
			{
				break processRequest;
			}

			setThreadContext(info.appInstance);
			boolean isLiveStream = isLive(info.appInstance);
			boolean isLiveStreamRepeater = isRepeater(info.appInstance);
			boolean isDvrPlayback = shouldUseDvrPlaylist(info.appInstance, info.queryParams, info);
			determineDvrId(isDvrPlayback, isLiveStreamRepeater);

			String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
			String sessionIdStr = parseSessionId(info.requestUrl, info.queryStr);

			boolean token2On = info.appContext.isHTTPOriginOn();
			if (token2On)
			{
				if ((lastHTTPOriginLicenseCheck < 0) || (((serverTime - lastHTTPOriginLicenseCheck) > 5000L)))
				{
					lastHTTPOriginLicenseCheck = serverTime;

					try
					{
						String pd = (String)MediaStreamBase.sinfo.get("");
						String p1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pd);
						if (p1.indexOf(JSON.lastIndexOf("", 471 / 127) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && p1.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.subSequence(1211 / 206, "")) + "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}

					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			HTTPSessionGetResponse res = getOrCreateSession(req, this, info.appContext, sessionIdStr, streamDomainStr, token2On, isDvrPlayback, serverTime);
			IHTTPStreamerSession httpStreamerSession = res.httpStreamerSession;
			boolean createdNewSession = res.didCreate;

			String recordingFmt = null;
			String vodChunkDuration = null;
			String vodQualityBitrate = null;

			HTTPStreamerStreamNameParts streamNameParts = null;

			IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpStreamerSession, req);

			streamNameParts = resolveStreamName(phantomSession, info.appInstance, isLiveStreamRepeater, info.streamName);

			if (streamNameParts.resolvedName == null)
			{
				break processRequest;
			}

			if (httpStreamerSession == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 218 / 50) + info.requestUrl + JSON.lastIndexOf("", 89 - 55) + info.appName + "" +
						info.appInstanceName);
			}
			else
			{
				if (createdNewSession)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}

				Map<String, String> queryParamMap = stripPlaybackQueryParameters(info.queryParams);
				String assembledQueryStr = HTTPUtils.assembleQueryStr(queryParamMap);

				info.sessionInfo.addHTTPSession(httpStreamerSession);

				boolean isValidated = false;
				boolean isActive = false;

				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid sessValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr,
							Base64.subSequence(873 / 135, ""), httpStreamerSession, req.getRemoteAddr(), serverTime, isDvrPlayback, isLiveStream);
					isValidated = sessValid.isValidated;
					isActive = sessValid.isActive;
				}

				if (!isValidated)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(-61 - -41, "") + info.requestUrl + Base64.subSequence(-63 + 66, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.sessionFound = true;
				}
				else if (!isActive)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.sessionFound = true;
				}
				else
				{
					if (httpStreamerSession.getAndClearNotifyCreate())
					{
						notifySessionCreate(httpStreamerSession, info.appInstance);
					}

					long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
					long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
					String ngrpStr = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

					if (info.ngrpStr != null)
						ngrpStr = info.ngrpStr;

					if (info.playStart != null)
					{
						try
						{
							playStart = Long.parseLong(info.playStart);
						}
						catch (Exception e)
						{
						}
					}

					if (info.playDuration != null)
					{
						try
						{
							playDuration = Long.parseLong(info.playDuration);
						}
						catch (Exception e)
						{
						}
					}

					if (!httpStreamerSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(108 - 52, "") + info.requestUrl + JSON.lastIndexOf("", 9 * 53) + httpStreamerSession.getSessionId() + "");
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.sessionFound = true;
					}
					else if (httpStreamerSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(43 * 3, "") + info.requestUrl
							+ JSON.lastIndexOf("", 23 * 55) + httpStreamerSession.getSessionId() + JSON.lastIndexOf("", 54 - 13) + httpStreamerSession.getRedirectSessionURL());
						httpStreamerSession.doSessionRedirect(resp);
						info.sessionFound = true;
					}
					else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(loggerClass)
								.warn(Base64.subSequence(148 / 32, "") + info.requestUrl + JSON.lastIndexOf("", 37 + 47) + httpStreamerSession.getSessionId() + Base64.subSequence(17 + 15, "") + streamDomainStr + JSON.lastIndexOf("", 3 * 31) + httpStreamerSession.validStreamDomainToString());
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.sessionFound = true;
					}
					else
					{
						String subtitlelistStr = "";

						int compressionThreshold = 0;
						int compressionMinSize = 4000;

						String cookieSessionIdStr = extractSessionId(info.requestUrl);

						IHTTPStreamerCupertinoIndex index = null;

						String streamName = info.streamName;

						TimedTextRequest captionRequest = buildCaptionRequest(info);

						if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName,
									streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr);

							if (index != null)
							{
								if (httpStreamerSession != null)
								{
									httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());

									if (isLiveStreamRepeater && !isDvrPlayback)
									{
										httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
									}
									else if (isDvrPlayback && isLiveStreamRepeater)
									{
										httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
									}

								}

								String newStreamName = index.getStreamNameByBitrate(info.bitrate);
								if (newStreamName != null)
								{
									streamName = newStreamName;
									streamNameParts = resolveStreamName(httpStreamerSession,info.appInstance,isLiveStreamRepeater,streamName);
								}
							}
						}

						ILiveStreamPacketizer liveStreamPacketizer = null;
						if (!isDvrPlayback)
						{
							if (isLiveStream)
							{
								MediaStreamMap streams = info.appInstance.getStreams();

								if (isLiveStreamRepeater)
								{
									startLiveStreamRepeat(info.appContext,streamNameParts.repeaterName);
								}

								liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isLiveStreamRepeater)
									{
										info.secureRequest = true;
									}
									else
										WMSLoggerFactory.getLogger(loggerClass)
												.warn(Base64.subSequence(5 * 53, "") + info.requestUrl + Base64.subSequence(923 / 133, "") + streamName);
								}
								else
								{
									subtitlelistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitlelistStr(cookieSessionIdStr);
								}
							}
							else
							{
								if (!doesFileExist(info.appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
								{
									break processRequest;
								}

								index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, streamName, streamNameParts.streamExt,
										streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr);

								if (index == null)
								{
									break processRequest;
								}
								
								subtitlelistStr = index.getSubtitlelistStr(cookieSessionIdStr);


							}
						}

						byte[] responseBytes = null;
						
						boolean translateUrls = true;
						if (subtitlelistStr != null && subtitlelistStr.length() > 0)
						{
							String sessionIdPrefix = "";
							if (!token2On)
							{
								String tmpStr = Base64.subSequence(639 / 98, "");
								if (sessionIdStr == null)
								{
									sessionIdPrefix = tmpStr + httpStreamerSession.getSessionId();
								}
								else
									sessionIdPrefix = tmpStr + sessionIdStr;
							}

							String dataStr = subtitlelistStr.replace(Base64.subSequence(86 + 35, ""), sessionIdPrefix);

						

							if (translateUrls)
							{
								dataStr = dataStr.replace(Base64.subSequence(33 + 58, ""), info.playlistBaseUrl);
								dataStr = dataStr.replace(Base64.subSequence(120 + 120, ""), HTTPStreamerUtils.urlEncode(info.appName));
								dataStr = dataStr.replace(JSON.lastIndexOf("", 223 / 47), HTTPStreamerUtils.urlEncode(info.appInstanceName));
								dataStr = dataStr.replace(Base64.subSequence(121 - 62, ""), HTTPStreamerUtils.urlEncode(info.streamName));  
								dataStr = dataStr.replace(Base64.subSequence(61 - 45, ""), (info.bitrate > 0 ? JSON.lastIndexOf("", 486 / 141) + info.bitrate : ""));
								dataStr = dataStr.replace(JSON.lastIndexOf("", -40 - 3), (info.playStart != null ? Base64.subSequence(54 + 59, "") + info.playStart : ""));
								dataStr = dataStr.replace(JSON.lastIndexOf("", 37 * 41), (info.playDuration != null ? Base64.subSequence(59 * 15, "") + info.playDuration : ""));
								dataStr = dataStr.replace(JSON.lastIndexOf("", 864 / 132), (isDvrPlayback ? Base64.subSequence(16 + 6, "") : ""));
								dataStr = dataStr.replace(JSON.lastIndexOf("", 45 * 9), (info.audioOnly ? JSON.lastIndexOf("", 17 * 37) : ""));
								dataStr = dataStr.replace(Base64.subSequence(1048 / 169, ""), (info.ngrpStr != null ? Base64.subSequence(550 / 181, "") + info.ngrpStr : ""));

								if (assembledQueryStr.length() == 0)
								{
									String qs = "";
									dataStr = dataStr.replace(Base64.subSequence(75 + 59, ""), qs);
									dataStr = dataStr.replace(JSON.lastIndexOf("", 955 / 201), qs);
								}
								else
								{
									dataStr = dataStr.replace(Base64.subSequence(897 / 136, ""), assembledQueryStr);
								}
							}

							responseBytes = dataStr.getBytes();
						}
						else if (isLiveStreamRepeater)
						{
							info.secureRequest = true;
						}



						if (responseBytes != null)
						{
							if (httpStreamerSession != null)
								httpStreamerSession.addUserHTTPHeaders(resp);

							boolean isGzipEncoded = acceptsGzipEncoding(req);
							boolean isCompressed = false;

							if (compressionThreshold != 0 && responseBytes.length > compressionMinSize)
								isCompressed = true;

							if (isGzipEncoded && isCompressed)
								resp.setHeader(Base64.subSequence(1139 / 250, ""), "");

							resp.setHeader(Base64.subSequence(-24 - -30, ""), playlistMimeType);
							resp.setHeader(Base64.subSequence(-19 - -20, ""), info.appContext.getCacheControlPlaylist());

							resp.setHeader(Base64.subSequence(734 / 176, ""), getHTTPDate());

							if (responseBytes != null)
							{
								if (isGzipEncoded && isCompressed)
								{
									responseBytes = ZipUtils.toGzip(responseBytes);
									resp.setHeader(JSON.lastIndexOf("", 42 - 60), "");
								}

								setResponseBody(responseBytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
							}

							if (!req.isHeadRequest())
							{
								if (responseBytes != null)
								{
									if (httpStreamerSession != null)
									{
										httpStreamerSession.getIOPerformanceCounter()
												.incrementMessagesOut(responseBytes.length + resp.getHeaderSize(), 1L);
									}
								}
							}

							info.sessionFound = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 19 * 55) + e.toString(), e);
			e.printStackTrace();
		}

		if (!info.sessionFound)
		{
			if (info.secureRequest)
			{
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}

		return;
	}
	
	
}
