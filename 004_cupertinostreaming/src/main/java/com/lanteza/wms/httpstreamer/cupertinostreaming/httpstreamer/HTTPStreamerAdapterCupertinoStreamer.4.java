package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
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
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String playStartQueryParameter = JSON.lastIndexOf("", 35 - -4);
	
	protected String dvrPlaylistStartQueryParameter = JSON.lastIndexOf("", -20 - -25);
	
	protected String playDurationQueryParameter = JSON.lastIndexOf("", 114 - 22);
	
	protected String dvrPlaylistDurationQueryParameter = JSON.lastIndexOf("", -32 - 23);
	
	protected String ngrpQueryParameter = Base64.subSequence(11 * 3, "");

	protected String keyMimeType = Base64.subSequence(3 * 29, "");

	public void onEncKey(long requestStartTime, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes){
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.lastIndexOf("", -2 + 47));

		// leaving this block without an answer falls through to the not-found handling below
		handleRequest:
		try {
			if (!reqInfo.parseRequest(httpReq, Base64.subSequence(905 / 146, "")))
				break handleRequest;
			setThreadContext(reqInfo.appInstance);
			
			if (!reqInfo.application.isEnableOnEncKey()) {
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 11 * 53)+reqInfo.requestUrl+JSON.lastIndexOf("", 673 / 170));
				httpRes.setResponseCode(403);
				setHTTPResponseHeader4xx(httpRes, reqInfo.application);
				reqInfo.sessionFound = true;
				return;
			}

			String hostname = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);

			boolean isLive = isLive(reqInfo.appInstance);
			boolean isRepeater = isRepeater(reqInfo.appInstance);
			boolean useDVRPlaylist = shouldUseDvrPlaylist(reqInfo.appInstance, reqInfo.queryParams, reqInfo);

			String dvrIdStr = determineDvrId(useDVRPlaylist, isRepeater);
			
			TimedTextRequest captionRequest = buildCaptionRequest(reqInfo);
			
			String sessionIdFromUrl = parseSessionId(reqInfo.requestUrl);

			boolean verifyHttpOrigin = reqInfo.application.isHTTPOriginOn();

			if (verifyHttpOrigin && (lastHTTPOriginLicenseCheck<0 || (requestStartTime-lastHTTPOriginLicenseCheck) > 5000)) {
				lastHTTPOriginLicenseCheck = requestStartTime;
				try {
					String hp0 = (String)MediaStreamBase.sinfo.get("");
					BigInteger hp1 = (BigInteger)MediaStreamBase.sinfo.get("");
					String data = RTMPRequestAdapter.fS(hp1.toByteArray(),hp0);
					if (data.indexOf(Base64.subSequence(9 * 7, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
							data.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 1592 / 231))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				} catch (Exception e) {
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				}
			}

			HTTPSessionGetResponse httpSessionResponse = this.getOrCreateSession(httpReq, this, reqInfo.application, sessionIdFromUrl, hostname, verifyHttpOrigin, useDVRPlaylist, requestStartTime);
			
				
			IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
			boolean isNewSession = httpSessionResponse.didCreate;

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpReq), reqInfo.appInstance, isRepeater, reqInfo.streamName);
			if (streamNameParts.resolvedName != null) {
				if (isNewSession) {
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}
				
				boolean isSessionActive = false;
				boolean isSessionValid = false;
				if (httpStreamerSession != null) {
					HTTPStreamerSessionValid valid = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, JSON.lastIndexOf("", 126 - 52), httpStreamerSession, httpReq.getRemoteAddr(), requestStartTime, useDVRPlaylist, isLive);
					isSessionValid = valid.isValidated;
					isSessionActive = valid.isActive;
					
					reqInfo.sessionInfo.addHTTPSession(httpStreamerSession);
				}
				
				// return 403 if not activated and valid session
				if (httpStreamerSession == null) {
					break handleRequest;
				}
				else if (!isSessionValid) {
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(3 * 55, "")+reqInfo.requestUrl+JSON.lastIndexOf("", 3 * 33));
					httpRes.setResponseCode(403);						
					setHTTPResponseHeader4xx(httpRes, reqInfo.application);
					reqInfo.sessionFound = true;
					return;
				}
				else if (!isSessionActive) {
					httpRes.setResponseCode(403);						
					setHTTPResponseHeader4xx(httpRes, reqInfo.application);
					reqInfo.sessionFound = true;
					return;				
				}
				
				long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
				long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
				String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
				
				String tempStr = reqInfo.queryParams.get(ngrpQueryParameter);
				if (tempStr != null)
					ngrp = tempStr;
				
				tempStr = reqInfo.queryParams.get(playStartQueryParameter);
				if (tempStr == null && useDVRPlaylist)
					tempStr = reqInfo.queryParams.get(dvrPlaylistStartQueryParameter);
				if (tempStr != null) {
					try {playStart = Long.parseLong(tempStr);}catch(Exception e){}
				}

				tempStr = reqInfo.queryParams.get(playDurationQueryParameter);
				if (tempStr == null && useDVRPlaylist)
					tempStr = reqInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
				if (tempStr != null) {
					try {playDuration = Long.parseLong(tempStr);}catch(Exception e){}
				}

				String cupertinoIndexFileBaseName = reqInfo.streamName;	// original supplied stream name
				HTTPStreamerStreamNameParts cupertinoStreamNameParts = streamNameParts;
				
				// select bitrate if necessary
				if (reqInfo.bitrate > 0) {
					if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) {
						IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.application, httpStreamerSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrp);
						if (cupertinoIndex != null) {
							if (httpStreamerSession != null) {
								httpStreamerSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
								if (isRepeater && !useDVRPlaylist)
									httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.application.getStreamTypeStr());
								else if (useDVRPlaylist && isRepeater)
									httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.application.getStreamTypeStr());
							}
						
							// get stream name at the requested bitrate
							String resolvedStreamName = cupertinoIndex.getStreamNameByBitrate(reqInfo.bitrate);
							if (resolvedStreamName != null) {
								cupertinoIndexFileBaseName = resolvedStreamName;
								cupertinoStreamNameParts = resolveStreamName(httpStreamerSession, reqInfo.appInstance, isRepeater, cupertinoIndexFileBaseName);
							}
						}
					}
				}

				CupertinoEncInfo encInfo = null;
				if (useDVRPlaylist) {
					String cupertinoStreamName = cupertinoStreamNameParts.resolvedName;
					IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrIdStr, cupertinoStreamName, true);
					if (dvrManager == null) {
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(82 - 61, "")+reqInfo.requestUrl+JSON.lastIndexOf("", 6 - 50)+cupertinoStreamName);
						break handleRequest;
					}
					
					String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrManager, httpStreamerSession, cupertinoStreamName);
					
					if (dvrManager.getStreamStore(dvrStreamVersion) == null) {
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(11 * 35, "")+reqInfo.requestUrl+Base64.subSequence(24 - 13, "")+cupertinoStreamName+""+dvrStreamVersion);
						break handleRequest;
					}
					
					if (dvrManager instanceof DvrStreamManagerBase) {
						List<IDvrEncryptionInfo> encInfoListTemp = ((DvrStreamManagerBase)dvrManager).getCurrentEncryptions();
						if (encInfoListTemp.isEmpty()) { 
							break handleRequest;
						}
						
						for(IDvrEncryptionInfo encInfoTemp:encInfoListTemp) {
							if (encInfoTemp instanceof CupertinoEncInfo) {
								encInfo = (CupertinoEncInfo)encInfoTemp;
								break;
							}
						}
					}
					
					if (encInfo == null) {
						break handleRequest;
					}
				}
				else if (isLive) {
					ILiveStreamPacketizer liveStreamPacketizer = (ILiveStreamPacketizer)reqInfo.appInstance.getStreams().getLiveStreamPacketizer(cupertinoStreamNameParts.resolvedName, HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer, false); 
					if (liveStreamPacketizer == null) {
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(27 * 45, "")+reqInfo.requestUrl+Base64.subSequence(1013 / 156, "")+HTTPStreamerAdapterCupertinoStreamer.this.liveStreamPacketizer);
						break handleRequest;
					}
					
					encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
				}
				else {
					IHTTPStreamerCupertinoIndex cupertinoIndex = null;
					if (httpStreamerSession != null) {
						cupertinoIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.application, httpStreamerSession, cupertinoIndexFileBaseName, cupertinoStreamNameParts.streamExt, cupertinoStreamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrp);
					}
			
					if (cupertinoIndex==null) {
						break handleRequest;
					}
					
					encInfo = cupertinoIndex.getEncInfo();
				}

				if (encInfo==null || !encInfo.isInternal())
					break handleRequest;
	
				reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpStreamerSession, httpReq, httpRes);
				if (!httpStreamerSession.isAcceptSession()) {
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 883 / 219)+reqInfo.requestUrl+Base64.subSequence(621 / 185, ""));
					httpRes.setResponseCode(403);
					setHTTPResponseHeader4xx(httpRes, reqInfo.application);
					reqInfo.sessionFound = true;
					return;
				}
				
				if (httpStreamerSession.isRedirectSession()) {
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.lastIndexOf("", 18 - 14)+reqInfo.requestUrl+Base64.subSequence(1101 / 232, "")+httpStreamerSession.getSessionId()+Base64.subSequence(-26 - -25, "")+httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(httpRes);
					reqInfo.sessionFound = true;
					return;
				}
				
				byte[] data = encInfo.getEncKeyBytes();
				if (data == null)
					break handleRequest;
					
				reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpStreamerSession, httpReq, httpRes, data);
	
				if (httpStreamerSession != null)
					httpStreamerSession.addUserHTTPHeaders(httpRes);
	
				httpRes.setHeader(Base64.subSequence(25 * 9, ""), keyMimeType);
				httpRes.setHeader(Base64.subSequence(9 * 43, ""), reqInfo.application.getCacheControlEncKey());
				httpRes.setHeader(Base64.subSequence(100 + 39, ""), getHTTPDate());
				httpRes.getOutputStream().write(data);
				
				if (data != null && httpStreamerSession != null)
					httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut((long)(data.length+httpRes.getHeaderSize()), 1);
				
				reqInfo.sessionFound = true;
			}
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(21 * 45, "")+e.toString());
			e.printStackTrace();
		}
		
		if (!reqInfo.sessionFound) {
			if (reqInfo.secureRequest)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			else {
				httpRes.setResponseCode(404);
				setHTTPResponseHeader4xx(httpRes, reqInfo.application);
			}
		}
	}

}
