package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	protected String playlistMimeType = Base64.subSequence(39 * 3, "");

	public void onPlaylist(long lastActiveTimeMS, IoSession rtmpSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo) rtmpSession.getAttribute(JSON.lastIndexOf("", 19 + 101));

		requestBlock:
		{
			try
			{
				if (requestInfo.parseRequest(req, Base64.subSequence(-43 - 48, "")))
				{
					setThreadContext(requestInfo.appInstance);

					String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
					String sessionIdStr = parseSessionId(requestInfo.contextStr, requestInfo.rawQueryStr);
					boolean httpOriginOn = requestInfo.appContext.isHTTPOriginOn();

					// periodic HTTP origin license check
					if (httpOriginOn)
					{
						if (lastHTTPOriginLicenseCheck < 0 || lastActiveTimeMS - lastHTTPOriginLicenseCheck > 5000)
						{
							lastHTTPOriginLicenseCheck = lastActiveTimeMS;

							try
							{
								String licenseKey = (String) MediaStreamBase.sinfo.get("");
								byte licenseData[] = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
								String licenseInfo = RTMPRequestAdapter.fS(licenseData, licenseKey);

								if (licenseInfo.indexOf(Base64.subSequence(1030 / 226, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseInfo.indexOf(""+(String) MediaStreamBase.sinfo.get(Base64.subSequence(32 + 90, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception error)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					boolean isTransferEncodingOnly = !requestInfo.requestType.isChunkList();
					boolean isLiveStream = isLive(requestInfo.appInstance);
					boolean isRepeater = isRepeater(requestInfo.appInstance);
					boolean useDvrAsVODList = shouldUseDvrPlaylist(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
					String dvrStreamName = determineDvrId(useDvrAsVODList, isRepeater);

					HTTPSessionGetResponse sessionGetResp = getOrCreateSession(req, this, requestInfo.appContext, sessionIdStr, streamDomainStr, httpOriginOn, useDvrAsVODList, lastActiveTimeMS);
					IHTTPStreamerSession httpStreamerSession = sessionGetResp.httpStreamerSession;

					boolean isNewSession = sessionGetResp.didCreate;
					DvrPlaylistRequest playlistRequest = null;
					IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;

					TimedTextRequest captionRequest = buildCaptionRequest(requestInfo);

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
					if (streamNameParts.resolvedName != null)
					{
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(48 + 22, "") + requestInfo.contextStr + Base64.subSequence(113 - 65, "") + requestInfo.appName + "" + requestInfo.appInstanceName);
						}
						else
						{
							if (useDvrAsVODList && isRepeater)
							{
								if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex streamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, captionRequest, null);
									if (streamerCupertinoIndex != null)
									{
										List<String> streamNames = streamerCupertinoIndex.getStreamNames();
										for(int i=0;i<streamNames.size();i++)
										{
											String streamName = streamNames.get(i);
											HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), requestInfo.appInstance, isRepeater, streamName);
											if (streamNameParts2.resolvedName == null)
												break;
											else if (isRepeater)
												startDvrRepeat(requestInfo.appContext, streamNameParts2.repeaterName);
										}
									}
								}
								else
								{
									if (streamNameParts.resolvedName == null)
										break requestBlock;
									else if (isRepeater)
										startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								}
							}

							if (useDvrAsVODList)
							{
								if (!isNewSession)
								{
									if (httpStreamerSession != null)
									{
										DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
										if (dvrSessionInfo != null)
										{
											playlistRequest = dvrSessionInfo.getPlaylistRequest();
											dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
										}
									}
								}
								else
								{
									if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										if (doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
										{
											IHTTPStreamerCupertinoIndex streamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, captionRequest, null);

											List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
											List<Long> bitrateList = new ArrayList<Long>();
											if (streamerCupertinoIndex != null)
											{
												List<Long> streamBitrates = streamerCupertinoIndex.getStreamBitrates();
												List<String> streamNames = streamerCupertinoIndex.getStreamNames();
												for(int i=0;i<streamNames.size();i++)
												{
													String streamName = streamNames.get(i);
													long streamBitrate = streamBitrates.get(i);
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamName, streamName, true);
													if (dvrStreamManager == null)
													{
														if (isRepeater)
															requestInfo.isPending = true;
														else
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(63 * 33, ""), Base64.subSequence(-56 - 36, ""), requestInfo.contextStr, streamName));
													}
													else
													{
														String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
														if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
														{
															if (isRepeater)
																requestInfo.isPending = true;
															else
																WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 15 * 23), Base64.subSequence(-36 - -52, ""), requestInfo.contextStr, streamName, dvrStreamVersion));
														}
														else
														{
															dvrStreamStores.add(dvrStreamStore);
															bitrateList.add(Long.valueOf(streamBitrate));
														}
													}
												}

												if (!dvrStreamStores.isEmpty())
												{
													if (playlistRequest == null)
														playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStores, requestInfo.queryParams);

													if (dvrMbrPlaylistAlignment == null)
														dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, bitrateList, dvrStreamStores);
												}
											}
										}
									}
									else
									{
										String streamName = streamNameParts.resolvedName;
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamName, streamName, true);
										if (dvrStreamManager == null)
										{
											if (isRepeater)
												requestInfo.isPending = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(154 / 32, ""), Base64.subSequence(45 * 63, ""), requestInfo.contextStr, streamName));
											break requestBlock;
										}
										else
										{
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
											{
												if (isRepeater)
													requestInfo.isPending = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 23 * 9), JSON.lastIndexOf("", 13 + 52), requestInfo.contextStr, streamName, dvrStreamVersion));
												break requestBlock;
											}
											else
											{
												if (playlistRequest == null)
													playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams);
											}
										}
									}
								}

								if (requestInfo.isPending)
									break requestBlock;
							}

							if (isNewSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}

							if (useDvrAsVODList && (httpStreamerSession != null && (isNewSession || httpStreamerSession.getDvrSessionInfo() == null)))
							{
								String dvrMbrPlaylistAlignmentId = null;
								if (dvrMbrPlaylistAlignment != null)
									dvrMbrPlaylistAlignmentId = dvrMbrPlaylistAlignment.getId();
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrStreamName, null, playlistRequest,dvrMbrPlaylistAlignmentId));
							}

							String queryStr = HTTPUtils.assembleQueryStr(stripPlaybackQueryParameters(requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));

							requestInfo.rtmpSessionInfo.addHTTPSession(httpStreamerSession);

							if (useDvrAsVODList && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
							{
								if (isRepeater)
									startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);

								String streamName = streamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamName, streamName, false);
								if (dvrStreamManager == null)
								{
									if (isRepeater)
										requestInfo.isPending = true;
									else
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(-62 + 85, ""), Base64.subSequence(72 - 69, ""), requestInfo.contextStr, streamName));
									break requestBlock;
								}
								else
								{
									String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if (isRepeater)
											requestInfo.isPending = true;
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(48 + 12, ""), Base64.subSequence(-48 - -57, ""), requestInfo.contextStr, streamName, dvrStreamVersion));
										break requestBlock;
									}
								}
							}
							else if (isLiveStream && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
							{
								// read live stream from stream map
								MediaStreamMap streamMap = requestInfo.appInstance.getStreams();

								if (isRepeater)
									startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);

								if (streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer, false) == null)
								{
									if (isRepeater)
										requestInfo.isPending = true;
									else
										WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 61 * 41) + requestInfo.contextStr + Base64.subSequence(127 - 2, "") + streamNameParts.resolvedName);

									break requestBlock;
								}
							}

							boolean isAuthorizedToRead = false;
							boolean isSessionStillValid = false;
							if (httpStreamerSession != null)
							{
								HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(
										requestInfo.appInstance, streamNameParts.resolvedName, 
										streamNameParts.streamExt, requestInfo.rawQueryStr,
										JSON.lastIndexOf("", 382 / 74), httpStreamerSession, req.getRemoteAddr(), 
										lastActiveTimeMS, useDvrAsVODList, isLiveStream);

								isSessionStillValid = httpStreamerSessionValid.isValidated;
								isAuthorizedToRead = httpStreamerSessionValid.isActive;
							}

							if (!isSessionStillValid)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(227 / 52, "") + requestInfo.contextStr + Base64.subSequence(15 * 57, ""));
								// send a 403 Forbidden
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, requestInfo.appContext);
								requestInfo.responseSent = true;
							}
							else if (!isAuthorizedToRead)
							{
								// send a 403 Forbidden
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, requestInfo.appContext);
								requestInfo.responseSent = true;
							}
							else
							{
								if (httpStreamerSession.getAndClearNotifyCreate())
								{
									notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
								}

								long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
								long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
								String ngrpStr = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

								if (requestInfo.ngrpStr != null)
									ngrpStr = requestInfo.ngrpStr;

								if (requestInfo.playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(requestInfo.playStartStr);
									}
									catch (Exception e)
									{
									}
								}

								if (requestInfo.playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(requestInfo.playDurationStr);
									}
									catch (Exception e)
									{
									}
								}

								if (!httpStreamerSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 23 - -36) + requestInfo.contextStr + JSON.lastIndexOf("", 279 / 88) + httpStreamerSession.getSessionId() + "");
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, requestInfo.appContext);
									requestInfo.responseSent = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(21 + 54, "") + requestInfo.contextStr + Base64.subSequence(610 / 154, "") + httpStreamerSession.getSessionId() + JSON.lastIndexOf("", 820 / 143) + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(resp);
									requestInfo.responseSent = true;
								}
								else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", -56 - -8) + requestInfo.contextStr + JSON.lastIndexOf("", 11 * 29) + httpStreamerSession.getSessionId() + Base64.subSequence(115 + 66, "") + streamDomainStr + JSON.lastIndexOf("", -16 - 4) + httpStreamerSession.validStreamDomainToString());
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, requestInfo.appContext);
									requestInfo.responseSent = true;
								}
								else
								{
									String playlistStr = "";
									boolean addKeys = false;
									boolean useGzip = false;
									int gzipThreshold = 4000;
									IHTTPStreamerCupertinoIndex streamerCupertinoIndex = null;

									if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
											break requestBlock;

										streamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr);
										if (streamerCupertinoIndex == null)
											break requestBlock;

										if (httpStreamerSession != null)
										{
											httpStreamerSession.addStreamDomainStrs(streamerCupertinoIndex.getStreamNamesRaw());
											if (isRepeater && !useDvrAsVODList)
												httpStreamerSession.lockRepeaterStreams(streamerCupertinoIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
											else if (useDvrAsVODList && isRepeater)
												httpStreamerSession.lockRepeaterStreams(streamerCupertinoIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
										}
									}

									if (requestInfo.bitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										String userQueryStr = httpStreamerSession.getUserQueryStr();
										if (userQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr = queryStr + "";
											queryStr = queryStr + userQueryStr;
										}

										if (streamerCupertinoIndex == null)
											break requestBlock;

										playlistStr = streamerCupertinoIndex.getPlaylistStr(requestInfo.audioOnly);
										addKeys = true;
									}
									else if (isTransferEncodingOnly)
									{
										// build the multi-bitrate playlist
										String userQueryStr = httpStreamerSession.getUserQueryStr();
										if (userQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr = queryStr + "";
											queryStr = queryStr + userQueryStr;
										}

										boolean autoCreateMultibitratePlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
										boolean useCalculatedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
										boolean useCalculatedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
										boolean calculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
										boolean calculateCodecs = requestInfo.appContext.isCalculateCodecs();
										boolean calculateResolution = requestInfo.appContext.isCalculateResolution();
										boolean relativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
										int extXVersion = requestInfo.appContext.getExtXVersion();
										int codecStringFormatId = requestInfo.appContext.getCodecStringFormatId();
										requestInfo.appContext.isFloatingPointDurations();
										int defaultVideoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
										int defaultAudioBitrate = requestInfo.appContext.getDefaultAudioBitrate();
										int dvrAudioBitrate = defaultAudioBitrate;
										int dvrTotalBitrate = defaultVideoBitrate;
										String chunklistNameStr = Base64.subSequence(71 + 80, "").replace("", requestInfo.appContext.getChunklistName());
										int maxCalulatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
										int maxCalulatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
										int bitrateAdjustmentFactor = requestInfo.appContext.getBitrateAdjustmentFactor();
										String resolutionAttr = "";
										String codecsAttr = "";
										String audioCodecsAttr = "";
										String subtitlesAttr = "";
										ITimedTextProviderWebVTT webVTTProvider = null;
										List captionLanguages = null;

										TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
										if (transcoderVODSession != null)
										{
											if (((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr) != null)
											{
												Object lock = transcoderVODSession.getLock();
												StringBuffer buffer = new StringBuffer();
												buffer.append(Base64.subSequence(51 - 40, ""));
												if (extXVersion > 0)
													buffer.append(JSON.lastIndexOf("", 16 + 69).replace("", extXVersion + "") + "\n");

												synchronized (lock)
												{
													List destinationsOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
													Map destinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
													for (String destinationName : (List<String>) destinationsOrder)
													{
														HTTPStreamerCupertinoTranscoderVODDestinationIndex destinationIndex = (HTTPStreamerCupertinoTranscoderVODDestinationIndex) destinationsMap.get(destinationName);
														if (destinationIndex == null)
															continue;

														String codecStr = destinationIndex.codecStr;
														String resolutionStr = destinationIndex.resolutionStr;
														if (codecStr.length() > 0)
															codecStr = Base64.subSequence(891 / 137, "") + codecStr + "";
														if (resolutionStr.length() > 0)
															resolutionStr = Base64.subSequence(89 + 83, "") + resolutionStr;

														buffer.append(Base64.subSequence(-30 - -60, "") + destinationName + codecStr + resolutionStr + "\n");

														String playlistLineTemplate;
														if (!relativePlaylistPlaylists)
															playlistLineTemplate = JSON.lastIndexOf("", 86 - 79);
														else
															playlistLineTemplate = Base64.subSequence(-12 - -62, "");

														String playlistLine = playlistLineTemplate.replace(JSON.lastIndexOf("", 51 - -12), chunklistNameStr + Base64.subSequence(818 / 177, ""))
																.replace(JSON.lastIndexOf("", 37 * 59), Base64.subSequence(13 * 23, "") + destinationName)
																.replace(Base64.subSequence(39 * 9, ""), destinationIndex.addAudioOnlyParam ? JSON.lastIndexOf("", 50 - -23) : "");
														buffer.append(playlistLine + "\n");
													}
												}

												playlistStr = buffer.toString();
												addKeys = true;
											}
										}
										else
										{
											LiveStreamPacketizerCupertino livePacketizer = null;
											boolean addAudioOnlyRendition = false;
											IHTTPStreamerCupertinoIndex fileIndex = null;

											if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
											{
												if (useDvrAsVODList)
												{
													if (isRepeater)
														startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);

													String streamName = streamNameParts.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamName, streamName, true);
													if (dvrStreamManager == null)
													{
														if (isRepeater)
															requestInfo.isPending = true;
														else
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(30 - 28, ""), Base64.subSequence(33 * 63, ""), requestInfo.contextStr, streamName));
													}
													else
													{
														String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
														if (dvrStreamStore != null && dvrStreamStore.isLoaded())
														{
															IDvrManifest manifest = dvrStreamStore.getManifest();
															DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

															addAudioOnlyRendition = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
															if (!dvrStreamStore.hasVideo())
																addAudioOnlyRendition = false;

															String audioCodecStr = null;
															if (dvrStreamStore.hasAudio())
															{
																DvrManifestCodecEntry codecEntryForTime = manifest.getCodecEntryForTime(dvrTimeScaleRequest.getPlaylistStart());
																if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
																	audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry) codecEntryForTime).getAudioCodec());

																dvrAudioBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrTimeScaleRequest.getPlaylistStart());
																dvrTotalBitrate = dvrAudioBitrate;
															}

															String videoCodecStr = null;
															String videoResolutionStr = null;
															if (dvrStreamStore.hasVideo())
															{
																DvrManifestCodecEntry codecEntryForTime = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
																if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
																{
																	MediaCodecInfoVideo videoCodec = ((DvrManifestCodecEntry) codecEntryForTime).getVideoCodec();
																	videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, codecStringFormatId, false);
																	videoResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
																}
																dvrTotalBitrate += super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrTimeScaleRequest.getPlaylistStart());
															}

															String codecsStr;
															if (videoCodecStr != null && audioCodecStr != null)
																codecsStr = videoCodecStr + JSON.lastIndexOf("", 23 * 51) + audioCodecStr;
															else if (videoCodecStr != null)
																codecsStr = videoCodecStr;
															else if (audioCodecStr != null)
																codecsStr = audioCodecStr;
															else
																codecsStr = null;

															if (audioCodecStr != null)
																audioCodecsAttr = Base64.subSequence(-48 - 61, "") + audioCodecStr + "";

															String resolutionStr = videoResolutionStr;
															if (codecsStr != null)
																codecsAttr = Base64.subSequence(49 * 61, "") + codecsStr + "";
															if (resolutionStr != null)
																resolutionAttr = JSON.lastIndexOf("", 981 / 160) + resolutionStr;
														}
														else if (isRepeater)
														{
															requestInfo.isPending = true;
														}
														else
														{
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(9 - -39, ""), JSON.lastIndexOf("", 61 + 65), requestInfo.contextStr, streamName, dvrStreamVersion));
														}
													}
												}
												else if (isLiveStream)
												{
													MediaStreamMap streamMap = requestInfo.appInstance.getStreams();

													if (isRepeater)
														startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);

													ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														if (isRepeater)
															requestInfo.isPending = true;
														else
															WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 21 * 35) + requestInfo.contextStr + JSON.lastIndexOf("", -18 - 19) + streamNameParts.resolvedName);
													}
													else
													{
														livePacketizer = (LiveStreamPacketizerCupertino) liveStreamPacketizer;
														ILiveTimedTextProvider captionProvider = livePacketizer.getCaptionProvider();
														if (captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
														{
															webVTTProvider = (ITimedTextProviderWebVTT) captionProvider;
															captionLanguages = captionProvider.getExpectedLanguages();
														}

														addAudioOnlyRendition = livePacketizer.isAudioOnlyRendition();

														String codecsStr = livePacketizer.getCodecsStr(codecStringFormatId);
														if (codecsStr != null)
															codecsAttr = Base64.subSequence(-49 - -24, "") + codecsStr + "";

														String codecsAudioStr = livePacketizer.getCodecsAudioStr(codecStringFormatId);
														if (codecsAudioStr != null)
															audioCodecsAttr = Base64.subSequence(31 * 53, "") + codecsAudioStr + "";

														String resolutionStr = livePacketizer.getResolutionStr();
														if (resolutionStr != null)
															resolutionAttr = JSON.lastIndexOf("", 59 * 29) + resolutionStr;
													}
												}
												else
												{
													boolean doesFileExist = doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession);
													if (doesFileExist)
													{
														fileIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr);
														if (fileIndex != null)
														{
															webVTTProvider = fileIndex.getWebVTTCaptionProvider();
															if (webVTTProvider != null && extXVersion >= 3)
															{
																TimedTextRepresentation timedTextRepresentation = webVTTProvider.getTimedTextRepresentation();
																if (timedTextRepresentation != null)
																	captionLanguages = timedTextRepresentation.getLanguageKeys();
															}

															addAudioOnlyRendition = fileIndex.getAudioBitrate() > 0 && fileIndex.getVideoBitrate() > 0;

															String codecsStr = fileIndex.getCodecsStr(codecStringFormatId);
															if (codecsStr != null)
																codecsAttr = JSON.lastIndexOf("", 1025 / 154) + codecsStr + "";

															String codecsAudioStr = fileIndex.getCodecsAudioStr(codecStringFormatId);
															if (codecsAudioStr != null)
																audioCodecsAttr = Base64.subSequence(66 + 121, "") + codecsAudioStr + "";

															String resolutionStr = fileIndex.getResolutionStr();
															if (resolutionStr != null)
																resolutionAttr = JSON.lastIndexOf("", 334 / 68) + resolutionStr;
														}
													}

													if (!doesFileExist)
														break requestBlock;
												}
											}

											if (requestInfo.isPending)
												break requestBlock;

											if (useCalculatedVideoBitrate)
											{
												long calculatedBitrate = 0L;
												if (livePacketizer != null)
													calculatedBitrate = livePacketizer.getCalculatedBitrate();
												else if (useDvrAsVODList)
													calculatedBitrate = dvrTotalBitrate;
												else if (fileIndex != null)
													calculatedBitrate = fileIndex.getAudioBitrate() + fileIndex.getVideoBitrate() + fileIndex.getID3Bitrate(false);

												if (calculatedBitrate > 0L)
													calculatedBitrate = calculatedBitrate * bitrateAdjustmentFactor / 100L;

												if (calculatedBitrate > 0L)
												{
													defaultVideoBitrate = (int) calculatedBitrate;
													if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
														defaultVideoBitrate = maxCalulatedVideoBitrate;
												}
											}

											if (useCalculatedAudioBitrate)
											{
												long calculatedBitrate = 0L;
												if (livePacketizer != null)
													calculatedBitrate = livePacketizer.getCalculatedAudioBitrate();
												else if (useDvrAsVODList)
													calculatedBitrate = dvrAudioBitrate;
												else if (fileIndex != null)
													calculatedBitrate = fileIndex.getAudioBitrate() + fileIndex.getID3Bitrate(true);

												if (calculatedBitrate > 0L)
													calculatedBitrate = calculatedBitrate * bitrateAdjustmentFactor / 100L;

												if (calculatedBitrate > 0L)
												{
													defaultAudioBitrate = (int) calculatedBitrate;
													if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
														defaultAudioBitrate = maxCalulatedAudioBitrate;
												}
											}

											if (!calculateCodecs)
											{
												codecsAttr = "";
												audioCodecsAttr = "";
											}

											if (!calculateResolution)
												resolutionAttr = "";

											StringBuffer buffer = new StringBuffer();
											buffer.append(JSON.lastIndexOf("", 21 * 57));
											if (extXVersion > 0)
												buffer.append(JSON.lastIndexOf("", 63 * 47).replace("", extXVersion + "") + "\n");

											// subtitle renditions
											if (webVTTProvider != null && (captionLanguages != null && extXVersion >= 3))
											{
												String subtitleGroupName = requestInfo.appContext.getSubtitleGroupName();
												if (!captionLanguages.isEmpty())
												{
													int autoSelectFlag = 1;
													int defaultFlag = 0;
													for (String languageKey : (List<String>) captionLanguages)
													{
														String subtitleUrl = Base64.subSequence(23 - 17, "").replace("", new StringBuilder().append(requestInfo.appContext.getSubtitleListName()).append("").append("").append(languageKey).toString()) + Base64.subSequence(47 - 53, "");
														String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(languageKey);
														buffer.append(String.format(JSON.lastIndexOf("", 9 - 37), subtitleGroupName, languageName,
																defaultFlag != 0 ? JSON.lastIndexOf("", -29 - 58) : JSON.lastIndexOf("", 706 / 217),
																autoSelectFlag != 0 ? Base64.subSequence(1113 / 200, "") : Base64.subSequence(9 - 2, ""), subtitleUrl, languageKey) + "\n");
													}
													subtitlesAttr = Base64.subSequence(45 - -20, "") + subtitleGroupName + "";
												}
											}

											buffer.append(Base64.subSequence(63 - -58, "") + defaultVideoBitrate + codecsAttr + resolutionAttr + subtitlesAttr + "\n");

											String videoPlaylistTemplate;
											if (!relativePlaylistPlaylists)
												videoPlaylistTemplate = Base64.subSequence(105 - 29, "");
											else
												videoPlaylistTemplate = JSON.lastIndexOf("", 2 + 59);

											buffer.append(videoPlaylistTemplate.replace(Base64.subSequence(17 - -24, ""), chunklistNameStr + Base64.subSequence(8 + 76, "")));

											if (autoCreateMultibitratePlaylist && (addAudioOnlyRendition && !requestInfo.audioOnly))
											{
												buffer.append(Base64.subSequence(49 + 52, "") + defaultAudioBitrate + audioCodecsAttr + subtitlesAttr + "\n");

												String audioPlaylistTemplate;
												if (!relativePlaylistPlaylists)
													audioPlaylistTemplate = JSON.lastIndexOf("", 1728 / 247);
												else
													audioPlaylistTemplate = Base64.subSequence(75 + 40, "");

												buffer.append(audioPlaylistTemplate.replace(Base64.subSequence(534 / 112, ""), chunklistNameStr + Base64.subSequence(-12 - 5, ""))
														.replace(Base64.subSequence(-26 - -41, ""), ""));
											}

											playlistStr = buffer.toString();
											addKeys = true;
										}
									}
									else
									{
										// chunklist request
										HTTPStreamerStreamNameParts playlistNameParts = streamNameParts;
										String playlistStreamName = requestInfo.streamName;
										if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerCupertinoIndex bitrateIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr);
											if (bitrateIndex != null)
											{
												String streamNameTmp = bitrateIndex.getStreamNameByBitrate(requestInfo.bitrate);
												if (streamNameTmp != null)
												{
													playlistStreamName = streamNameTmp;
													playlistNameParts = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, playlistStreamName);
												}
											}
										}

										if (useDvrAsVODList)
										{
											// get the dvr playlist
											if (isRepeater)
											{
												startDvrRepeat(requestInfo.appContext, playlistNameParts.repeaterName);
											}

											String streamName = playlistNameParts.resolvedName;
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStreamName, streamName, true);
											if (dvrStreamManager == null)
											{
												if (isRepeater)
													requestInfo.isPending = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(40 - 55, ""), Base64.subSequence(-38 - 26, ""), requestInfo.contextStr, streamName));
												break requestBlock;
											}
											else
											{
												String subStreamVersionTmp = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(subStreamVersionTmp);
												if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
												{
													if (isRepeater)
														requestInfo.isPending = true;
													else
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 811 / 246), JSON.lastIndexOf("", 24 + 108), requestInfo.contextStr, streamName, subStreamVersionTmp));
													break requestBlock;
												}
												else
												{
													if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
													{
														requestInfo.isPending = true;
														break requestBlock;
													}
												}

												boolean isMbr = dvrMbrPlaylistAlignment != null && dvrMbrPlaylistAlignment.size() > 1;
												boolean audioOnlyStreamFile = requestInfo.audioOnly || !dvrStreamStore.hasVideo();

												byte[] playlistData;
												if (isMbr)
													playlistData = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnlyStreamFile, playlistRequest, dvrMbrPlaylistAlignment);
												else
													playlistData = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnlyStreamFile, playlistRequest, dvrMbrPlaylistAlignment);

												if (ArrayUtils.isEmpty(playlistData))
												{
													requestInfo.isPending = true;
													break requestBlock;
												}

												playlistStr = new String(playlistData);

												if(queryStr.length() == 0) {
													playlistStr = playlistStr.replace(Base64.subSequence(3 + 67, ""),queryStr).replace(Base64.subSequence(-58 - -49, ""),queryStr);
												} else { 
													playlistStr = playlistStr.replace(JSON.lastIndexOf("", 46 + 40),queryStr);
												}

												DvrPlayerAdapterContextCupertino adapterContext = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
												useGzip = adapterContext.useGzip;
												gzipThreshold = adapterContext.gzipThreshold;
											}
										}
										else if (isLiveStream)
										{
											// read livePacketizer
											MediaStreamMap streamMap = requestInfo.appInstance.getStreams();

											if (isRepeater)
												startLiveStreamRepeat(requestInfo.appContext, playlistNameParts.repeaterName);

											ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(playlistNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if (isRepeater)
													requestInfo.isPending = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(7 * 5, "") + requestInfo.contextStr + Base64.subSequence(-20 - 28, "") + playlistNameParts.resolvedName);
												break requestBlock;
											}

											playlistStr = requestInfo.audioOnly ? ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getPlaylistStr();
											if (((LiveStreamPacketizerCupertino) liveStreamPacketizer).isEmptyPlaylist())
											{
												requestInfo.isPending = true;
												break requestBlock;
											}
										}
										else
										{
											// if file does not exist
											if (!doesFileExist(requestInfo.appContext,playlistStreamName,playlistNameParts.streamExt,playlistNameParts.resolvedName,httpStreamerSession))
												break requestBlock;

											// read the index from the file
											IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, playlistStreamName, playlistNameParts.streamExt, playlistNameParts.resolvedName, playStart, playDuration, captionRequest, ngrpStr);

											if (httpStreamerCupertinoIndex == null)
												break requestBlock;

											playlistStr = httpStreamerCupertinoIndex.getPlaylistStr(requestInfo.audioOnly);
										}

										addKeys = true;
									}

									if (playlistStr != null && playlistStr.length() > 0)
									{
										String newSessionId = "";
										String newPlaylistStr = "";

										if (!httpOriginOn)
										{
											String sessionPathPrefix = Base64.subSequence(1351 / 208, "");
											if (sessionIdStr == null)
												newSessionId = sessionPathPrefix + httpStreamerSession.getSessionId();
											else
												newSessionId = sessionPathPrefix + sessionIdStr;

											newPlaylistStr = playlistStr.replace(JSON.lastIndexOf("", -45 - -3), Base64.subSequence(41 + 33, "") + httpStreamerSession.getSessionId());
										}
										else
										{
											newPlaylistStr = playlistStr.replace(JSON.lastIndexOf("", -52 - 35), "");
										}

										newPlaylistStr = newPlaylistStr.replace(Base64.subSequence(59 * 17, ""), newSessionId);

										if (addKeys)
										{
											newPlaylistStr = newPlaylistStr.replace(Base64.subSequence(85 - 79, ""), HTTPStreamerUtils.urlEncode(requestInfo.urlPrefix));
											newPlaylistStr = newPlaylistStr.replace(Base64.subSequence(-22 - 26, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
											newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", 13 * 17), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
											newPlaylistStr = newPlaylistStr.replace(Base64.subSequence(236 / 45, ""), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
											newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", -51 - 60), requestInfo.bitrate > 0 ? Base64.subSequence(-16 - 21, "") + requestInfo.bitrate : "");
											newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", 628 / 131), requestInfo.playStartStr != null ? Base64.subSequence(-54 - 34, "") + requestInfo.playStartStr : "");
											newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", 701 / 224), requestInfo.playDurationStr != null ? JSON.lastIndexOf("", -16 - -42) + requestInfo.playDurationStr : "");
											newPlaylistStr = newPlaylistStr.replace(Base64.subSequence(-36 - -53, ""), useDvrAsVODList ? Base64.subSequence(54 + 80, "") : "");
											newPlaylistStr = newPlaylistStr.replace(Base64.subSequence(45 * 27, ""), requestInfo.audioOnly ? Base64.subSequence(56 - 37, "") : "");
											newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", 307 / 72), requestInfo.ngrpStr != null ? JSON.lastIndexOf("", 22 - -44) + requestInfo.ngrpStr : "");

											if(queryStr.length() == 0) {
												newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", -16 - -55),queryStr).replace(Base64.subSequence(644 / 196, ""),queryStr);
											} else { 
												newPlaylistStr = newPlaylistStr.replace(JSON.lastIndexOf("", -43 - -49),queryStr);
											}
										}

										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(resp);

										/**
										 * HLS client check for gzipped contents
										 */
										boolean acceptGZIP = acceptsGzipEncoding(req);

										if (useGzip)
										{
											if (newPlaylistStr.length() > gzipThreshold)
											{
												useGzip = true;
											}
											else
											{
												useGzip = false;
											}
										}

										if (acceptGZIP && useGzip)
										{
											resp.setHeader(JSON.lastIndexOf("", 798 / 167), "");
										}

										resp.setHeader(Base64.subSequence(26 - 18, ""), playlistMimeType);
										resp.setHeader(JSON.lastIndexOf("", 14 + 57), requestInfo.appContext.getCacheControlPlaylist());
										resp.setHeader(JSON.lastIndexOf("", 81 - 9), getHTTPDate());

										byte[] data = newPlaylistStr.getBytes();

										if(data!=null)
										{
											if (acceptGZIP && useGzip )
											{
												data = ZipUtils.toGzip(data);
												resp.setHeader(JSON.lastIndexOf("", 125 - 11), "");
											}
											setResponseBody(data, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse) resp);

											if (!req.isHeadRequest() && data != null && httpStreamerSession != null)
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(data.length + resp.getHeaderSize(),1);
										}

										requestInfo.responseSent = true;
									}
									else if (isRepeater)
									{
										requestInfo.isPending = true;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 21 * 35) + e.toString(), e);
				e.printStackTrace();
			}
		}

		if (!requestInfo.responseSent)
		{
			if (requestInfo.isPending)
			{
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
}
