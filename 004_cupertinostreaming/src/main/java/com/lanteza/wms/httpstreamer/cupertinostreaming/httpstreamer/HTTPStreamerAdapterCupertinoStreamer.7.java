package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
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

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected String ngrpQueryParameter = Base64.subSequence(11 * 3, "");

	/* ------------------------------------------------------------------- */
	public void onSubtitleChunk(long now,IoSession ioSession,IVHost vhost,IHTTPRequest request,IHTTPResponse response)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.subSequence(962 / 168, ""));
		try
		{
			if (!info.parseRequest(request, Base64.subSequence(596 / 183, "")))
				return;
			
			setThreadContext(info.appInstance);
			
			String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);

			boolean isLiveStream = isLive(info.appInstance);
			boolean isRepeaterStream = isRepeater(info.appInstance);
			boolean isDvrStream = isDvr(info.appInstance, info.queryParams);
			String dvrID = determineDvrId(isDvrStream, isRepeaterStream);
			
			TimedTextRequest timedTextRequest  = buildCaptionRequest(info);

			String sessionId = parseSessionId(info.requestUrl);
			boolean isHTTPOriginOn = info.appContext.isHTTPOriginOn();
			// Periodically verify that HTTP origin use is licensed
			if (isHTTPOriginOn)
			{
				if (lastHTTPOriginLicenseCheck < 0L || now - lastHTTPOriginLicenseCheck > 5000L)
				{
					lastHTTPOriginLicenseCheck = now;
					try
					{
						String key = (String)MediaStreamBase.sinfo.get("");
						String decodedKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
						if (decodedKey.indexOf(JSON.lastIndexOf("", -25 - 57)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
							 (decodedKey.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 3 * 45))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}

			HTTPSessionGetResponse orCreateSessionResponse = getOrCreateSession(request, this, info.appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvrStream, now);
			IHTTPStreamerSession httpSession = orCreateSessionResponse.httpStreamerSession;
			boolean sessionCreated = orCreateSessionResponse.didCreate;

			// Retrieve the current streamName and streamExt from the request URL
			HTTPStreamerStreamNameParts requestNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), info.appInstance, isRepeaterStream, info.streamName);
			if (requestNameParts.resolvedName == null)
				return;
			
			if (sessionCreated)
			{
				// If the session was newly created, initialize streamName and streamExt
				httpSession.setStreamExt(requestNameParts.streamExt);
				httpSession.setStreamName(requestNameParts.resolvedName);
			}

			if (isDvrStream && httpSession != null && (sessionCreated|| httpSession.getDvrSessionInfo() == null))
				httpSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrID));

			boolean isSessionValid = false;
			boolean isSessionActive = true;
			int sessionType = 0;
			if (httpSession != null)
			{
				HTTPStreamerSessionValid markSessionValidResponse = markSessionValid(info.appInstance, requestNameParts.resolvedName, requestNameParts.streamExt, info.queryStr, JSON.lastIndexOf("", 954 / 171), httpSession, request.getRemoteAddr(), now, isDvrStream, isLiveStream);
				isSessionValid = markSessionValidResponse.isValidated;
				isSessionActive = markSessionValidResponse.isActive;
				sessionType = httpSession.getSessionType();
				info.sessionInfo.addHTTPSession(httpSession);
			}
			
			if (!isSessionValid)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(1256 / 206, "")+info.requestUrl+Base64.subSequence(41 * 39, ""));
				response.setResponseCode(403);
				setHTTPResponseHeader4xx(response, info.appContext);
				info.sessionFound = true;
			}
			else if (!isSessionActive)
			{
				response.setResponseCode(403);
				setHTTPResponseHeader4xx(response, info.appContext);
				info.sessionFound = true;
			}
			else
			{
				if (httpSession.getAndClearNotifyCreate())
					notifySessionCreate(httpSession, info.appInstance);

				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 29 * 35)+info.requestUrl+JSON.lastIndexOf("", 47 * 5)+streamDomainStr+Base64.subSequence(2 - -49, "")+httpSession.validStreamDomainToString());
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, info.appContext);
					info.sessionFound = true;
				}
				else if (isSessionActive)
				{
					if (httpSession != null && !httpSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(-13 - -37, "")+info.requestUrl+JSON.lastIndexOf("", 33 * 53));
						response.setResponseCode(403);
						setHTTPResponseHeader4xx(response, info.appContext);
						info.sessionFound = true;
					}
					else if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).info(JSON.lastIndexOf("", 17 * 21)+info.requestUrl+JSON.lastIndexOf("", 17 * 29)+httpSession.getSessionId()+Base64.subSequence(51 * 31, "")+httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(response);
						info.sessionFound = true;
					}
					else
					{
						int p = info.requestUrl.lastIndexOf("");
						if (p >= 0)
						{
							String indexFilename = info.requestUrl.substring(p + 1);
							int qPos = indexFilename.indexOf("");
							if (qPos >= 0)
								indexFilename = indexFilename.substring(0, qPos);

							if (sessionType == 0)
								sessionType = this.determineSessionType(isLiveStream, isDvrStream);
							
							long vodStartIndex = httpSession == null ? 0L : httpSession.getPlayStart();
							long vodDuration = httpSession == null ? -1L : httpSession.getPlayDuration();
							
							IHTTPStreamerCupertinoIndex index = null;
							String vodTranscodeNGRP = (httpSession == null ? null : httpSession.getVODTranscodeNGRP());
							String actualStreamName = info.streamName;
							HTTPStreamerStreamNameParts actualstreamNameParts = requestNameParts;

							String ngrp = info.queryParams.get(ngrpQueryParameter);
							if(ngrp != null)
								vodTranscodeNGRP = ngrp;

							if (info.bitrate > 0L && info.appInstance.getMediaReaderContentType(requestNameParts.streamExt) == 2)
							{
								index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, requestNameParts.streamExt, requestNameParts.resolvedName, vodStartIndex, vodDuration, timedTextRequest, vodTranscodeNGRP);
								if (index != null)
								{
									if (httpSession != null)
									{
										httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
										if(isRepeaterStream && !isDvrStream)
											httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
										else if(isDvrStream && isRepeaterStream)
											httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
									}
									String streamName = index.getStreamNameByBitrate(info.bitrate);
									if (streamName != null)
									{
										actualStreamName = streamName;
										actualstreamNameParts = resolveStreamName(httpSession, info.appInstance, isRepeaterStream, actualStreamName);
									}
								}
							}
							
							String userAgent = extractSessionId(info.requestUrl);
							String response_body = "";
			
							if (sessionType != 3)
							{
								if(sessionType == 2)
								{
									index = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, actualStreamName, actualstreamNameParts.streamExt, actualstreamNameParts.resolvedName, vodStartIndex, vodDuration, timedTextRequest, vodTranscodeNGRP);
									if(index == null)
										return;
									response_body = index.getSubtitleChunk(indexFilename, userAgent,((HTTPStreamerRequest)request).isByteRangeRequest());
								}
								else
								{
									MediaStreamMap streams = info.appInstance.getStreams();
									if (isRepeaterStream)
										startLiveStreamRepeat(info.appContext, actualstreamNameParts.repeaterName);

									ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(actualstreamNameParts.resolvedName, liveStreamPacketizer, false);
									if (packetizer == null)
									{
										// A repeater stream that is not available yet: the request is retried later
										if (isRepeaterStream)
											info.secureRequest = true;
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(39 + 105, "")+info.requestUrl+JSON.lastIndexOf("", 342 / 111)+requestNameParts.resolvedName);
									}
									else
										response_body = ((LiveStreamPacketizerCupertino)packetizer).getSubtitleChunk(indexFilename, userAgent,((HTTPStreamerRequest)request).isByteRangeRequest());
								}
							}
			
							String body = "";
							if (!StringUtils.isEmpty(response_body))
								body = body + response_body;
			
							if (httpSession != null)
								httpSession.addUserHTTPHeaders(response);
			
							response.setHeader(Base64.subSequence(98 - 83, ""), "");
							response.setHeader(JSON.lastIndexOf("", -8 - 30), info.appContext.getCacheControlPlaylist());
							response.setHeader(JSON.lastIndexOf("", 1516 / 245), getHTTPDate());
							
							byte[] bytes = body.getBytes(Base64.subSequence(10 - -63, ""));
							if (bytes != null)
							{
								setResponseBody(bytes, ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
								if (!request.isHeadRequest())
								{
									if (bytes != null)
									{
										if (httpSession != null)
											httpSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length + response.getHeaderSize(), 1L);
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
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(761 / 216, "")+e.toString(),e);
        	e.printStackTrace();
		}
		finally
		{
			if (!info.sessionFound)
			{
				if (info.secureRequest)
				{
					info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
				}
				else
				{
					response.setResponseCode(404);
					setHTTPResponseHeader4xx(response, info.appContext);
				}
			}
		}
	}
}
