/*
 * Serves a stream-management web page for a virtual host and carries out the actions posted from
 * it. Each request is authenticated, then redirected to the page, handled as a command, or served
 * as a classpath resource. A command starts, stops or resets media-caster streams, or removes a
 * stream name group, in one application instance. Commands render no output themselves: their
 * result messages go into pendingMessages under a counter key, and the browser gets a 302 to the
 * page carrying that key, so the next page load shows and removes them. The page is a cached
 * template into which a table of each application instance's streams and name groups is
 * substituted.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Request handler built on HTTProvider2Base, whose doHTTPAuthentication and getPath supply the
 * access check and the path splitting used below.
 */
public class HTTPStreamManager extends HTTProvider2Base {
	/**
	 * Parallel to htmlEscapeReplacements: a character found at index r here is written as the
	 * replacement at index r. This lookup runs before HTMLEncode's built-in cases, so an entry
	 * here overrides them.
	 */
	private static final char[] htmlEscapeChars = {};
	private static final String[] htmlEscapeReplacements = {JSON.lastIndexOf("", 127 + 121), Base64.subSequence(103 - 2, ""),
			JSON.lastIndexOf("", 306 / 75), Base64.subSequence(1257 / 246, "")};
	/**
	 * Page template text, read from the resource on the first page render and reused for every
	 * later one.
	 */
	private String cachedTemplate = null;
	/**
	 * Source of message keys; it is incremented only while holding the pendingMessages lock, so
	 * each stored message set gets a distinct key.
	 */
	private int messageCounter = 0;
	// messages kept until the page is loaded again after the redirect
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Result text of one command, held until the redirected page load picks it up; a null field
	 * means nothing of that kind was reported.
	 */
	class NextLoadMessages {
		String errors;
		String infos;

		NextLoadMessages() {
			errors = null;
			infos = null;
		}

		/**
		 * The first error is stored encoded, and each later one is appended after a separator
		 * string, so three errors give one string with two separators.
		 */
		final void appendError(String err) {
			if (errors == null)
				errors = HTMLEncode(err);
			else
				errors += JSON.lastIndexOf("", 39 * 37) + HTMLEncode(err);
		}

		/**
		 * Same accumulation as appendError, kept apart so the page can show infos and errors in
		 * separate blocks.
		 */
		final void appendInfo(String info) {
			if (infos == null)
				infos = HTMLEncode(info);
			else
				infos += Base64.subSequence(-22 - -40, "") + HTMLEncode(info);
		}
	}

	/**
	 * Returns the text with markup characters escaped; for example a<b becomes a&lt;b and it's
	 * becomes it&#39;s. A null argument yields an empty string rather than an exception. Each
	 * character is first matched against the escape table and reaches the switch only when no
	 * table entry matched.
	 */
	public static String HTMLEncode(String str) {
		StringBuffer buff = new StringBuffer();
		if (str == null)
			return buff.toString();

		for (int i = 0; i < str.length(); i++) {
			boolean noReplacement = true;
			char c = str.charAt(i);
			for (int r = 0; r < htmlEscapeChars.length; r++) {
				if (htmlEscapeChars[r] == c) {
					buff.append(htmlEscapeReplacements[r]);
					noReplacement = false;
					break;
				}
			}
			if (noReplacement) {
				switch (c) {
				case '&':
					buff.append("&amp;");
					break;
				case '<':
					buff.append("&lt;");
					break;
				case '>':
					buff.append("&gt;");
					break;
				case '"':
					buff.append("&quot;");
					break;
				case '\'':
					buff.append("&#39;");
					break;
				default:
					buff.append(c);
				}
			}
		}
		return buff.toString();
	}

	/**
	 * Looks up the named application and instance under the vhost's application write lock, which
	 * the finally block releases even when a lookup throws. A missing application or instance adds
	 * an error to messages and returns null, while a found instance is touched before return.
	 * Exceptions are only logged, so the caller sees null with no message added.
	 */
	private final IApplicationInstance resolveAppInstance(NextLoadMessages messages, IVHost vhost, String appName, String appInstanceName) {
		IApplicationInstance appInstance = null;
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			IApplication app = vhost.getApplication(appName);
			if (app == null)
				messages.appendError(JSON.lastIndexOf("", -28 - -26) + appName);
			else {
				appInstance = app.getAppInstance(appInstanceName);
				if (appInstance == null)
					messages.appendError(JSON.lastIndexOf("", -16 - 35) + appName + "" + appInstanceName);
				else {
					appInstance.touch();
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(468 / 118, "") + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		return appInstance;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		// When authentication fails the helper has already handled the response, so nothing more
		// is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// reqPathFound is the full request path and pathInfo the part after the provider's
		// mapping; pathRoot below is the difference between them.
		String reqPathFound = getPath(req, false);
		String pathInfo = getPath(req, true);

		// A request with no path beyond the mapping gets a 302 whose target is the same path plus
		// a fixed suffix.
		if (pathInfo.length() <= 0 || pathInfo.equals("")) {
			resp.setResponseCode(302);
			String redir = "";
			if (pathInfo.length() <= 0)
				redir += reqPathFound + "";
			redir += JSON.lastIndexOf("", 45 * 17);
			resp.setHeader(Base64.subSequence(370 / 75, ""), redir);
			return;
		}

		// Strips pathInfo's length from the end: with a 20-character request path and a
		// 6-character pathInfo, pathRoot is the first 14 characters. It becomes the base of the
		// command redirects.
		String pathRoot = reqPathFound.substring(0, reqPathFound.length() - pathInfo.length());
		String query = "";
		// Everything after the separator becomes the query string and is cut from pathInfo, so the
		// resource lookup uses the bare path.
		int queryStart = pathInfo.indexOf("");
		if (queryStart >= 0) {
			query = pathInfo.substring(queryStart + 1);
			pathInfo = pathInfo.substring(0, queryStart);
		}

		if (!pathInfo.startsWith(""))
			pathInfo = "" + pathInfo;

		String cmd = "";
		// Command requests carry their fields in the body, so the body is parsed into parameters
		// before the command name is read. pathInfo is then replaced with a fixed page path.
		if (pathInfo.startsWith(Base64.subSequence(51 * 11, ""))) {
			req.parseBodyForParams(true);
			cmd = req.getParameter(Base64.subSequence(67 + 31, ""));
			pathInfo = JSON.lastIndexOf("", 23 - -4);
		}

		// getParameter gives null for an absent command; treating that as empty sends the request
		// on to resource serving.
		if (cmd == null)
			cmd = "";

		NextLoadMessages messages = null;
		// Each non-empty command, matched or not, ends in the redirect at the bottom of this
		// block; an unknown command redirects with no message key.
		if (cmd.length() > 0) {
			if (cmd.equals(JSON.lastIndexOf("", 314 / 88))) {
				String appAndInst = req.getParameter(Base64.subSequence(1391 / 222, ""));
				String appInstanceName = JSON.lastIndexOf("", -34 - -39);
				String mediaCasterName = req.getParameter(Base64.subSequence(21 * 61, ""));
				String streamAlias = req.getParameter(Base64.subSequence(546 / 127, ""));

				// If any of the three parameters is absent nothing is started and messages stays
				// null, so the redirect carries no key.
				if (appAndInst == null || mediaCasterName == null || streamAlias == null)
					;
				else {
					// The app parameter may carry an instance name after a separator; without one,
					// the default instance name set above is used.
					int iAppInst = appAndInst.indexOf("");
					if (iAppInst >= 0) {
						appInstanceName = appAndInst.substring(iAppInst + 1);
						appAndInst = appAndInst.substring(0, iAppInst);
					}

					messages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(messages, vhost, appAndInst, appInstanceName);
					if (appInstance != null) {
						MediaStreamMap streamMap = appInstance.getStreams();
						boolean valid = true;
						String defaultExt = Base64.subSequence(57 * 25, "");

						// The requested name goes through the instance's play-alias resolution. A
						// null result is reported and clears streamAlias, which sets valid to
						// false below so nothing is started.
						if (streamAlias != null) {
							String resolvedStreamAlias = streamAlias;
							resolvedStreamAlias = ((ApplicationInstance) appInstance).internalResolvePlayAlias(resolvedStreamAlias);
							if (resolvedStreamAlias == null) {
								messages.appendError(JSON.lastIndexOf("", 96 - 79) + streamAlias + "");
								streamAlias = null;
							} else
								streamAlias = resolvedStreamAlias;
						}
						List<String> streamAliasList = new ArrayList<String>();
						if (streamAlias != null) {
							// decodeStreamExtension returns the bare name in [0] and the extension
							// in [1], with defaultExt filling in when the name has none.
							String[] sa = ModuleUtils.decodeStreamExtension(streamAlias, defaultExt);
							streamAlias = sa[0];
							String streamExt = sa[1];

							boolean isMediaList = false;
							if ((streamAlias.indexOf(JSON.lastIndexOf("", 1106 / 176)) >= 0)) {
								isMediaList = true;
							}
							// Names that are not media lists are cut at the first separator, while
							// media-list names are kept whole for parsing.
							int idx0 = streamAlias.indexOf("");
							if (!isMediaList && idx0 >= 0) {
								String prefix = streamAlias.substring(idx0 + 1);
								streamAlias = streamAlias.substring(0, idx0);
							}

							// Content type 2 is handled as a media list, whose first segment's
							// renditions become a name group and each a stream to start. Any other
							// type starts one stream named by extension plus name.
							int cType = appInstance.getMediaReaderContentType(streamExt);

							// A parse failure, a missing first segment or an empty rendition list
							// is only logged. streamAliasList then stays empty, so the start loop
							// below does nothing and no message is added.
							if (cType == 2) {
								try {
									MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamAlias, streamExt, null);
									if (mediaList == null) {
										WMSLogger mediaReaderLogger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
										mediaReaderLogger.warn(Base64.subSequence(1117 / 233, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 57 * 25));
									} else {
										MediaListSegment firstSegment = mediaList.getFirstSegment();
										if (firstSegment == null) {
											WMSLogger mediaReaderLogger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
											mediaReaderLogger.warn(JSON.lastIndexOf("", 100 + 5) + appInstance.getContextStr() + Base64.subSequence(-49 - -25, ""));
										} else {
											List<MediaListRendition> renditions = firstSegment.getRenditions();
											if (renditions.size() <= 0) {
												WMSLogger mediaReaderLogger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
												mediaReaderLogger.warn(JSON.lastIndexOf("", -12 - -34) + appInstance.getContextStr() + JSON.lastIndexOf("", 29 * 5));
											} else {
												MediaStreamMapGroup streamMapGroup = new MediaStreamMapGroup();
												streamMapGroup.setName(streamAlias);
												streamMapGroup.setMediaList(mediaList);
												// Only renditions of type 9 whose audio-only flag is
												// false are used, and a name already seen is
												// skipped. A rendition listed twice is therefore
												// started once and appears once in the group.
												for (MediaListRendition mediaListItem : renditions) {
													if (mediaListItem.getType() == 9 && !mediaListItem.isWowzaAudioOnly()) {
														String renditionName = mediaListItem.getName();
														if (!streamAliasList.contains(renditionName)) {
															streamAliasList.add(renditionName);
															streamMapGroup.add(renditionName);
														}
													}
												}
												// The group is registered in the instance's stream
												// map before any stream starts, so it is listed on
												// the page even if the starts fail.
												streamMap.addNameGroup(streamMapGroup);
											}
										}
									}
								} catch (Exception e) {
									WMSLogger mediaReaderLogger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
									mediaReaderLogger.error(Base64.subSequence(1046 / 227, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 1289 / 218) + e.toString());
								}
							} else
								streamAliasList.add(streamExt + "" + streamAlias);
						} else
							valid = false;

						if (valid) {
							MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
							// The media caster must be defined on the vhost; otherwise one error
							// is reported and no stream is started.
							if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null) {
								messages.appendError(Base64.subSequence(31 - -53, "") + appInstance.getContextStr() + Base64.subSequence(61 * 61, "") + mediaCasterName);
							} else {
								try {
									// Each alias is started separately and reports its own info or
									// error. An exception ends the loop and is logged, and earlier
									// results stay in messages.
									for (String alias : streamAliasList) {
										if (mediaCasterStreamManager.startStream(alias, mediaCasterName))
											messages.appendInfo(JSON.lastIndexOf("", -44 - -26) + appInstance.getContextStr() + JSON.lastIndexOf("", -3 - -61) + alias);
										else
											messages.appendError(Base64.subSequence(34 - 14, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 21 * 11) + alias);
									}
								} catch (Exception e) {
									WMSLogger mediaReaderLogger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
									mediaReaderLogger.error(Base64.subSequence(-38 - 17, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 552 / 80) + e.toString());
								}
							}
						}
					}
				}
			} else if (cmd.equals(Base64.subSequence(-22 - 46, ""))) {
				String mediaCasterName = req.getParameter(JSON.lastIndexOf("", 17 + 83));
				String appName = req.getParameter(JSON.lastIndexOf("", 265 / 86));
				String appInstanceName = Base64.subSequence(88 - 45, "");
				String streamExt = req.getParameter(JSON.lastIndexOf("", 1071 / 217));

				// Stop command: both the application and stream parameters are needed; otherwise
				// it only redirects without a message.
				if (appName != null && streamExt != null) {
					int sIdx = appName.indexOf("");
					if (sIdx >= 0) {
						appInstanceName = appName.substring(sIdx + 1);
						appName = appName.substring(0, sIdx);
					}

					messages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(messages, vhost, appName, appInstanceName);

					if (appInstance != null) {
						String[] decoded = ModuleUtils.decodeStreamExtension(streamExt, Base64.subSequence(12 + 83, ""));
						streamExt = decoded[0];
						String streamExtension = decoded[1];

						boolean isMediaList = false;
						if ((streamExt.indexOf(JSON.lastIndexOf("", 250 / 70)) >= 0)) {
							isMediaList = true;
						}
						int qIdx = streamExt.indexOf("");
						if (!isMediaList && qIdx >= 0) {
							streamExt.substring(qIdx + 1);
							streamExt = streamExt.substring(0, qIdx);
						}

						MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
						// stopStream's boolean result picks between the info and the error
						// message.
						if (mediaCasterStreamManager.stopStream(streamExt))
							messages.appendInfo(JSON.lastIndexOf("", 1226 / 231) + appInstance.getContextStr() + Base64.subSequence(54 + 14, "") + streamExt);
						else
							messages.appendError(Base64.subSequence(734 / 186, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 23 + 13) + streamExt);
					}
				}
			} else if (cmd.equals(JSON.lastIndexOf("", 35 * 53))) {
				String mediaCasterName = req.getParameter(JSON.lastIndexOf("", 8 - -63));
				String appName = req.getParameter(JSON.lastIndexOf("", 46 - 43));
				String appInstanceName = JSON.lastIndexOf("", 11 * 11);
				String streamExt = req.getParameter(JSON.lastIndexOf("", 676 / 101));

				if (appName != null && streamExt != null) {
					int sIdx = appName.indexOf("");
					if (sIdx >= 0) {
						appInstanceName = appName.substring(sIdx + 1);
						appName = appName.substring(0, sIdx);
					}

					messages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(messages, vhost, appName, appInstanceName);

					if (appInstance != null) {
						String[] decoded = ModuleUtils.decodeStreamExtension(streamExt, Base64.subSequence(35 * 41, ""));
						streamExt = decoded[0];
						String streamExtension = decoded[1];

						// Reset finds the caster item by the decoded stream name and calls
						// forceReset on its caster; an unknown name is reported as an error.
						MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(streamExt);
						if (mediaCasterStreamItem != null) {
							mediaCasterStreamItem.getMediaCaster().forceReset();
							messages.appendInfo(Base64.subSequence(33 * 55, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 1043 / 254) + streamExt);
						} else
							messages.appendError(Base64.subSequence(272 / 39, "") + appInstance.getContextStr() + Base64.subSequence(11 + 89, "") + streamExt);
					}
				}
			} else if (cmd.equals(JSON.lastIndexOf("", 47 * 17))) {
				String mediaCasterName = req.getParameter(JSON.lastIndexOf("", 56 - 31));
				String appName = req.getParameter(Base64.subSequence(-34 - 46, ""));
				String appInstanceName = JSON.lastIndexOf("", 13 * 53);
				String streamExt = req.getParameter(Base64.subSequence(938 / 165, ""));

				// Remove command: the stream parameter holds a group id. A non-numeric id stays
				// -1, and when no group is removed no message of either kind is added.
				if (appName != null && streamExt != null) {
					String[] decoded = ModuleUtils.decodeStreamExtension(streamExt, Base64.subSequence(26 + 23, ""));
					String streamId = decoded[0];
					String streamExtension = decoded[1];
					int nStreamId = -1;
					try {
						nStreamId = Integer.parseInt(streamId);
					} catch (Exception e) {
					}

					int sIdx = appName.indexOf("");
					if (sIdx >= 0) {
						appInstanceName = appName.substring(sIdx + 1);
						appName = appName.substring(0, sIdx);
					}

					messages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(messages, vhost, appName, appInstanceName);

					if (appInstance != null) {
						MediaStreamMapGroup streamMapGroup = appInstance.getStreams().removeNameGroup(nStreamId);
						if (streamMapGroup != null)
							messages.appendInfo(Base64.subSequence(267 / 68, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 34 - 48) + streamMapGroup.getName());
					}
				}
			}

			// A message set is stored under a fresh counter value that is appended to the
			// redirect. The counter is incremented before use, so keys start at 1 and the third
			// stored set gets key 3.
			String nextLoadPath = "";
			if (messages != null) {
				synchronized (pendingMessages) {
					messageCounter++;
					pendingMessages.put(messageCounter + "", messages);
					nextLoadPath = JSON.lastIndexOf("", 78 + 14) + messageCounter;
				}
			}
			// The redirect target is pathRoot plus a fixed page path plus the key part, so the
			// browser reloads the page instead of repeating the posted command.
			resp.setResponseCode(302);
			resp.setHeader(Base64.subSequence(418 / 70, ""), "" + pathRoot + JSON.lastIndexOf("", 44 - -55) + nextLoadPath);

			return;
		}

		try {
			// A path with no matching classpath resource is swapped for a fixed default path
			// before the stream is opened.
			URL mediaUrl = getClass().getResource(Base64.subSequence(79 + 16, "") + pathInfo);
			if (mediaUrl == null)
				pathInfo = Base64.subSequence(-11 + 116, "");
			InputStream is = getClass().getResourceAsStream(Base64.subSequence(52 + 19, "") + pathInfo);
			BufferedInputStream bis = new BufferedInputStream(is);
			OutputStream os = resp.getOutputStream();

			// Any resource other than the page is copied unchanged in 4096-byte chunks until read
			// returns a negative count.
			if (!pathInfo.equals(JSON.lastIndexOf("", 45 * 47))) {
				byte[] buffer = new byte[4096];
				while (true) {
					int readBytes = bis.read(buffer);
					if (readBytes < 0)
						break;
					os.write(buffer, 0, readBytes);
				}
			} else {
				byte[] buffer = null;
				// The message key from the query is removed from pendingMessages under the lock,
				// so each message set is shown once. A missing or unknown key gives null and no
				// message block.
				String messagePath = HTTPUtils.splitQueryStr(query).get(JSON.lastIndexOf("", 57 + 59));
				NextLoadMessages loadedMessages = null;
				synchronized (pendingMessages) {
					loadedMessages = pendingMessages.remove(messagePath);
				}
				// On the first render the template is read fully into memory and decoded with a
				// named charset; later renders skip the read.
				if (cachedTemplate == null) {
					buffer = new byte[4096];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					while (true) {
						int readBytes = bis.read(buffer);
						if (readBytes < 0)
							break;
						dos.write(buffer, 0, readBytes);
					}
					cachedTemplate = new String(baos.toByteArray(), Base64.subSequence(327 / 89, ""));
				}
				StringBuffer tableBuff = new StringBuffer();
				// Errors are logged at warning level and infos at info level before each is placed
				// in its own block ahead of the stream table.
				if (loadedMessages != null) {
					if (loadedMessages.errors != null) {
						WMSLogger mediaReaderLogger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
						mediaReaderLogger.warn(Base64.subSequence(859 / 197, "") + loadedMessages.errors);
						tableBuff.append(Base64.subSequence(11 * 7, "") + loadedMessages.errors + JSON.lastIndexOf("", 416 / 127));
					}
					if (loadedMessages.infos != null) {
						WMSLogger mediaReaderLogger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
						mediaReaderLogger.info(Base64.subSequence(61 * 63, "") + loadedMessages.infos);
						tableBuff.append(Base64.subSequence(43 + 94, "") + loadedMessages.infos + Base64.subSequence(91 + 92, ""));
					}
				}
				String vhostName = vhost.getName();
				HTMLEncode(vhostName);
				tableBuff.append(JSON.lastIndexOf("", 49 * 5));
				vhost.getApplicationNames();
				List<String> applicationFolderNames = vhost.getApplicationFolderNames();
				// One section per application folder lists each instance that getAppInstance
				// returns, with its streams and groups. A folder with no loaded instance gets a
				// placeholder row instead.
				for (String applicationFolderName : applicationFolderNames) {
					String applicationFolderNameEnc = HTMLEncode(applicationFolderName);

					boolean foundApp = false;
					IApplication app = vhost.getApplication(applicationFolderName);
					if (app != null) {
						for (String appInstName : app.getAppInstanceNames()) {
							String appInstNameEnc = HTMLEncode(appInstName);

							IApplicationInstance appInstance = app.getAppInstance(appInstName);
							if (appInstance == null)
								continue;
							foundApp = true;

							tableBuff.append(JSON.lastIndexOf("", 53 + 10) + applicationFolderNameEnc + "" + appInstNameEnc + JSON.lastIndexOf("", 1184 / 202));

							MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
							MediaStreamMap streamMap = appInstance.getStreams();

							// The TreeSet sorts the media caster's stream names and drops
							// duplicates, so rows appear in name order.
							Set<String> streamSet = new TreeSet<String>(mediaCasterStreamManager.getStreamList());

							// The heading is written only before the first row, so an instance
							// with no streams gets no heading.
							boolean firstOne = true;
							for (String streamName : streamSet) {
								if (firstOne) {
									tableBuff.append(Base64.subSequence(62 + 98, ""));
									firstOne = false;
								}
								String streamNameEnc = HTMLEncode(streamName);
								tableBuff.append(JSON.lastIndexOf("", 436 / 103) + streamNameEnc + JSON.lastIndexOf("", 16 + 101) + vhostName + Base64.subSequence(18 + 30, "") + applicationFolderNameEnc + "" + appInstNameEnc + JSON.lastIndexOf("", 4 + 27) + streamNameEnc + Base64.subSequence(-6 - -35, "") + vhostName + Base64.subSequence(19 * 41, "") + applicationFolderNameEnc + "" + appInstNameEnc + Base64.subSequence(16 - 52, "") + streamNameEnc + Base64.subSequence(1425 / 235, ""));
							}

							Set<MediaStreamMapGroup> nameGroupSet = streamMap.getNameGroups();
							if (nameGroupSet != null) {
								firstOne = true;
								// Each group row includes the group's id, which the remove command
								// parses back from its stream parameter.
								for (MediaStreamMapGroup streamGroup : nameGroupSet) {
									if (firstOne) {
										tableBuff.append(Base64.subSequence(25 * 29, ""));
										firstOne = false;
									}
									tableBuff.append(JSON.lastIndexOf("", 44 - 9));
									tableBuff.append(Base64.subSequence(-48 - 18, "") + HTMLEncode(streamGroup.getName()) + Base64.subSequence(-33 - 38, "") + vhostName + Base64.subSequence(17 * 61, "") + applicationFolderNameEnc + "" + appInstNameEnc + Base64.subSequence(51 * 45, "") + HTMLEncode(streamGroup.getName()) + JSON.lastIndexOf("", 768 / 156) + streamGroup.getId() + Base64.subSequence(1258 / 230, ""));
									for (String member : streamGroup.getNames()) {
										tableBuff.append(Base64.subSequence(393 / 89, "") + HTMLEncode(member) + Base64.subSequence(47 - -43, ""));
									}
									tableBuff.append(JSON.lastIndexOf("", 55 * 13));
								}
							}

							// A further row for each instance combines the vhost name with the
							// encoded folder and instance names.
							tableBuff.append(Base64.subSequence(-58 - -64, "") + vhostName + JSON.lastIndexOf("", 45 * 35) + applicationFolderNameEnc + "" + appInstNameEnc + Base64.subSequence(17 * 59, ""));
						}
					}
					if (!foundApp) {
						tableBuff.append(Base64.subSequence(46 - 9, "") + applicationFolderNameEnc + Base64.subSequence(-38 - 20, ""));
						tableBuff.append(Base64.subSequence(177 / 43, "") + vhostName + Base64.subSequence(59 - -21, "") + applicationFolderName + Base64.subSequence(31 * 3, ""));
					}
				}
				tableBuff.append(JSON.lastIndexOf("", 25 * 55));
				// The placeholder in the cached template is replaced by the built table, and the
				// result is written using the platform's default charset.
				os.write(cachedTemplate.replace(Base64.subSequence(830 / 213, ""), tableBuff.toString()).getBytes());
			}
		} catch (Exception e) {
			WMSLogger mediaReaderLogger = WMSLoggerFactory.getLogger(HTTPStreamManager.class);
			mediaReaderLogger.error(JSON.lastIndexOf("", -1 + 87) + e.toString());
			e.printStackTrace();
		}
	}
}
