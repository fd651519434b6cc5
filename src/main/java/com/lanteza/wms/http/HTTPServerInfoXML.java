/*
 * Builds a status report for an HTTP request by walking each virtual host name that resolves
 * through VHostSingleton, then each application folder of that host, the running instances of
 * active applications, and within each instance its clients, HTTP streamer sessions and RTP
 * sessions. Counters and session details are appended to one local StringBuffer between pairs of
 * looked-up text pieces. The request is first passed to doHTTPAuthentication and handled no
 * further if that returns false. Free-text values go through escapeXml, with fixNull or
 * String.valueOf guarding against null first. Any exception while building is logged, and whatever
 * was built so far is still written to the response.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Declares no fields, so each request builds its output in a local buffer and nothing is shared
 * between calls.
 */
public class HTTPServerInfoXML extends HTTProvider2Base {

	/**
	 * Appends the current, total, accepted and rejected counts of one ConnectionCounter, each
	 * wrapped between two looked-up text pieces. It is used at host, application and instance
	 * level, so all three levels share one layout.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter connectionCounter) {
		sb.append(Base64.subSequence(96 + 82, "") + connectionCounter.getCurrent() + Base64.subSequence(85 + 14, ""));
		sb.append(JSON.lastIndexOf("", 16 + 14) + connectionCounter.getTotal() + Base64.subSequence(853 / 155, ""));
		sb.append(Base64.subSequence(47 * 35, "") + connectionCounter.getTotalAccepted() + Base64.subSequence(1026 / 181, ""));
		sb.append(JSON.lastIndexOf("", 52 - 13) + connectionCounter.getTotalRejected() + JSON.lastIndexOf("", 23 * 47));
	}

	/**
	 * Maps null to empty text and returns any other string unchanged. Callers use it before
	 * escapeXml, which calls value.length() and would throw on null.
	 */
	public String fixNull(String inStr) {
		if (inStr == null)
			return "";
		return inStr;
	}

	/**
	 * Replaces each of the five characters ampersand, less-than, greater-than, double quote and
	 * single quote with its predefined entity, and copies every other character as is. For
	 * example, a<b&'c' becomes a&lt;b&amp;&apos;c&apos;. The builder starts at the input length
	 * and grows as entities lengthen the text. Null input throws, hence fixNull or String.valueOf
	 * before every call.
	 */
	private static String escapeXml(String value) {
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Authenticates, builds the whole report in memory, then writes it in one call. Nothing
	 * reaches the output stream until the walk has finished or failed.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		// On failed authentication the method returns without writing any body of its own.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sb = new StringBuffer();

		// Captured once, so every elapsed-time value in the report is measured against the same
		// instant.
		long nowTimeSeconds = System.currentTimeMillis();

		try {
			// A name whose getInstance returns null produces no output at all, not even the
			// per-host opening and closing pieces.
			List<String> vhostNames = VHostSingleton.getVHostNames();
			sb.append(Base64.subSequence(23 - -2, ""));
			for (String vhostName : vhostNames) {
				IVHost vhostTmp = VHostSingleton.getInstance(vhostName);
				if (vhostTmp != null) {
					sb.append(JSON.lastIndexOf("", 76 + 61));
					sb.append(JSON.lastIndexOf("", 507 / 108) + vhostName + JSON.lastIndexOf("", 342 / 50));
					sb.append(JSON.lastIndexOf("", 487 / 79) + vhostTmp.getTimeRunningSeconds() + Base64.subSequence(975 / 194, ""));
					sb.append(JSON.lastIndexOf("", 24 - -59) + vhostTmp.getConnectionLimit() + Base64.subSequence(296 / 54, ""));
					appendConnectionCounts(sb, vhostTmp.getConnectionCounter());

					List<String> appNames = vhostTmp.getApplicationNames();

					// Each folder name is checked against the getApplicationNames list. Only names
					// found there count as active and are expanded into application details.
					List<String> applicationNames = vhostTmp.getApplicationFolderNames();
					for (String appName : applicationNames) {
						sb.append(Base64.subSequence(1473 / 216, ""));
						sb.append(JSON.lastIndexOf("", 3 * 25) +appName + Base64.subSequence(15 * 17, ""));

						boolean isActive = appNames.contains(appName);
						// The active flag selects one of two text pieces.
						sb.append(Base64.subSequence(114 - 13, "") + (isActive ? JSON.lastIndexOf("", 119 + 90) : JSON.lastIndexOf("", 974 / 175)) + JSON.lastIndexOf("", 933 / 169));

						if (isActive) {
							IApplication app = vhostTmp.getApplication(appName);
							// An active name whose application lookup returns null is skipped
							// through continue.
							if (app == null)
								continue;

							sb.append(Base64.subSequence(670 / 171, "") + app.getTimeRunningSeconds() + JSON.lastIndexOf("", -10 - -37));
							appendConnectionCounts(sb, app.getConnectionCounter());

							List<String> appInstNames = app.getAppInstanceNames();
							for (String appInstName : appInstNames) {
								IApplicationInstance appInst = app.getAppInstance(appInstName);
								// Instances that no longer resolve by name are skipped.
								if (appInst == null)
									continue;

								sb.append(JSON.lastIndexOf("", -29 - 37));
								sb.append(Base64.subSequence(17 + 97, "") + escapeXml(String.valueOf(appInst.getName())) + Base64.subSequence(506 / 107, ""));
								sb.append(Base64.subSequence(379 / 116, "") + appInst.getTimeRunningSeconds() + JSON.lastIndexOf("", 49 * 49));
								appendConnectionCounts(sb, appInst.getConnectionCounter());

								// The three lists are fetched once, so the sizes written below
								// come from the same lists the loops iterate. Null entries are
								// counted by size() but skipped in the loops.
								List<IClient> clients = appInst.getClients();
								List<IHTTPStreamerSession> httpStreamerSessions = appInst.getHTTPStreamerSessions();
								List<RTPSession> rtpSessions = appInst.getRTPSessions();

								// Indexes 0 to 4 select five separate counters of this instance,
								// and only their current values are written.
								sb.append(Base64.subSequence(1176 / 207, "") + appInst.getConnectionCounter(0).getCurrent() + Base64.subSequence(106 + 65, ""));
								sb.append(JSON.lastIndexOf("", 17 * 23) + appInst.getConnectionCounter(1).getCurrent() + Base64.subSequence(54 - 29, ""));
								sb.append(Base64.subSequence(27 * 45, "") + appInst.getConnectionCounter(2).getCurrent() + Base64.subSequence(54 - -20, ""));
								sb.append(JSON.lastIndexOf("", 181 / 55) + appInst.getConnectionCounter(3).getCurrent() + JSON.lastIndexOf("", 55 * 41));
								sb.append(Base64.subSequence(-42 - 33, "") + appInst.getConnectionCounter(4).getCurrent() + Base64.subSequence(15 + 124, ""));

								sb.append(JSON.lastIndexOf("", 14 - 5) + clients.size() + Base64.subSequence(31 - -43, ""));
								sb.append(Base64.subSequence(29 * 29, "") + httpStreamerSessions.size() + JSON.lastIndexOf("", -44 - 62));
								sb.append(JSON.lastIndexOf("", -60 - -49) + rtpSessions.size() + JSON.lastIndexOf("", 49 * 53));

								for (IClient client : clients) {
									if (client == null)
										continue;
									sb.append(JSON.lastIndexOf("", 15 - -6));
									sb.append(JSON.lastIndexOf("", 59 * 33) + client.getClientId() + Base64.subSequence(11 + 21, ""));
									sb.append(JSON.lastIndexOf("", 55 - 1) + escapeXml(String.valueOf(client.getFlashVer())) + JSON.lastIndexOf("", 24 - -32));
									sb.append(Base64.subSequence(49 * 15, "") + client.getIp() + JSON.lastIndexOf("", 112 - 37));
									sb.append(JSON.lastIndexOf("", 95 + 46) + escapeXml(fixNull(client.getReferrer())) + JSON.lastIndexOf("", 53 * 47));
									sb.append(Base64.subSequence(25 * 9, "") + escapeXml(fixNull(client.getQueryStr())) + Base64.subSequence(57 - -48, ""));
									sb.append(JSON.lastIndexOf("", -19 + 86) + client.getTimeRunningSeconds() + JSON.lastIndexOf("", 109 / 31));
									sb.append(JSON.lastIndexOf("", 84 - 9) + client.getDateStarted() + Base64.subSequence(1239 / 246, ""));
									sb.append(Base64.subSequence(61 - 57, "") + escapeXml(String.valueOf(client.getUri())) + JSON.lastIndexOf("", -7 - -12));

									// The default piece applies to any protocol code other than 1,
									// 3 and 4. Code 1 chooses between two pieces on isEncrypted
									// alone. Codes 3 and 4 check isSSL first and then isEncrypted,
									// so a client that is both SSL and encrypted takes the SSL
									// piece.
									String protocolStr = JSON.lastIndexOf("", 53 * 13);
									switch (client.getProtocol())
									{
										case 1:
											protocolStr = client.isEncrypted() ? Base64.subSequence(-45 - -26, "") : JSON.lastIndexOf("", 178 / 49);
											break;
										case 3:
											protocolStr = client.isSSL() ? JSON.lastIndexOf("", 19 * 57) : client.isEncrypted() ? JSON.lastIndexOf("", 33 * 3) : Base64.subSequence(62 + 97, "");
											break;
										case 4:
											protocolStr = client.isSSL() ? Base64.subSequence(49 * 19, "") : client.isEncrypted() ? Base64.subSequence(76 + 34, "") : Base64.subSequence(50 + 6, "");
											break;
									}

									sb.append(Base64.subSequence(146 / 35, "") + protocolStr + Base64.subSequence(70 + 114, ""));
									sb.append(JSON.lastIndexOf("", -59 - 9) + client.isSSL() + Base64.subSequence(520 / 134, ""));
									sb.append(JSON.lastIndexOf("", 437 / 72) + client.isEncrypted() + Base64.subSequence(612 / 185, ""));

									sb.append(Base64.subSequence(-53 - 23, "") + client.getServerHostPort().getPort() + JSON.lastIndexOf("", 54 + 88));

									long lastValidateTime = client.getLastValidateTime();

									// A last validate time of zero or less gets a fixed piece with
									// no number. Otherwise the age is now minus that time, clamped
									// at zero. For example, now 5000 and last 4200 give 800, while
									// last 5300 gives 0 rather than a negative value.
									if (lastValidateTime <= 0)
										sb.append(JSON.lastIndexOf("", 207 / 44));
									else {
										long snsvalidateTime = nowTimeSeconds - lastValidateTime;
										if (snsvalidateTime < 0)
											snsvalidateTime = 0;
										sb.append(JSON.lastIndexOf("", 49 + 17) + snsvalidateTime + JSON.lastIndexOf("", 85 + 44));
									}

									// The cast requires the client to be a Client. A
									// ClassCastException here, like any exception in this walk,
									// goes to the outer catch, which stops the walk and leaves the
									// partial buffer to be written.
									IoSession ioSession = ((Client) client).getIoSession();

									if (ioSession != null) {
										sb.append(Base64.subSequence(11 + 106, "") + ioSession.getWrittenBytes() + JSON.lastIndexOf("", -12 - 17));
										sb.append(JSON.lastIndexOf("", 35 * 19) + ioSession.getReadBytes() + JSON.lastIndexOf("", 51 * 9));

										// Idle time is now minus the session's last I/O time,
										// clamped at zero the same way as the validate age.
										long timeOut = nowTimeSeconds - ioSession.getLastIoTime();
										if (timeOut < 0)
											timeOut = 0;
										sb.append(Base64.subSequence(-36 - 10, "") + timeOut + Base64.subSequence(1590 / 238, ""));
									}

									// Media byte counts appear only when the client has a counter;
									// otherwise both fields are left out.
									IOPerformanceCounter ioPerformanceCounter = client.getMediaIOPerformanceCounter();
									if (ioPerformanceCounter != null) {
										sb.append(Base64.subSequence(57 * 33, "") + ioPerformanceCounter.getMessagesOutBytes() + Base64.subSequence(64 + 49, ""));
										sb.append(JSON.lastIndexOf("", 871 / 125) + ioPerformanceCounter.getMessagesInBytes() + Base64.subSequence(18 + 28, ""));
									}

									sb.append(Base64.subSequence(55 * 53, ""));
								}

								// HTTP streamer sessions get the same referrer, query and URI
								// escaping as clients. Their protocol and type codes are turned
								// into names by HTTPStreamerUtils.
								for (IHTTPStreamerSession httpSession : httpStreamerSessions) {
									if (httpSession == null)
										continue;
									sb.append(Base64.subSequence(1020 / 228, ""));
									sb.append(Base64.subSequence(94 - 53, "") + httpSession.getSessionId() + Base64.subSequence(373 / 58, ""));
									sb.append(Base64.subSequence(16 + 39, "") + httpSession.getIpAddress() + Base64.subSequence(-33 - -29, ""));
									sb.append(JSON.lastIndexOf("", -4 - 3) + escapeXml(fixNull(httpSession.getReferrer())) + JSON.lastIndexOf("", 186 / 36));
									sb.append(JSON.lastIndexOf("", 561 / 153) + escapeXml(fixNull(httpSession.getQueryStr())) + JSON.lastIndexOf("", 711 / 169));
									sb.append(Base64.subSequence(-59 - -24, "") + httpSession.getTimeRunningSeconds() + JSON.lastIndexOf("", 90 + 65));
									sb.append(JSON.lastIndexOf("", 479 / 144) + httpSession.getElapsedTime().getDateString() + JSON.lastIndexOf("", 108 + 121));
									sb.append(Base64.subSequence(991 / 242, "") + escapeXml(String.valueOf(httpSession.getUri())) + Base64.subSequence(44 - 36, ""));
									sb.append(JSON.lastIndexOf("", 7 * 57) + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + Base64.subSequence(31 * 3, ""));
									sb.append(Base64.subSequence(49 - -50, "") + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + Base64.subSequence(-9 - 40, ""));
									sb.append(JSON.lastIndexOf("", 15 * 37) + httpSession.getServerPort() + JSON.lastIndexOf("", 61 * 11));

									IOPerformanceCounter ioPerformanceCounter = httpSession.getIOPerformanceCounter();
									if (ioPerformanceCounter != null) {
										sb.append(Base64.subSequence(57 - 47, "") + ioPerformanceCounter.getMessagesOutBytes() + JSON.lastIndexOf("", 746 / 216));
										sb.append(Base64.subSequence(67 - 56, "") + ioPerformanceCounter.getMessagesInBytes() + Base64.subSequence(31 - 60, ""));
									}

									// Uses the same clamp: with now at 10000 and a last request at
									// 10400, the written value is 0.
									long timeSinceRequest = nowTimeSeconds - httpSession.getLastRequest();
									if (timeSinceRequest < 0)
										timeSinceRequest = 0;
									sb.append(JSON.lastIndexOf("", 9 * 7) + timeSinceRequest + Base64.subSequence(63 * 23, ""));

									sb.append(JSON.lastIndexOf("", 47 * 21));
								}

								// RTP sessions follow the HTTP session layout, without the
								// protocol, type and last-request fields.
								for (RTPSession rtpSession : rtpSessions) {
									if (rtpSession == null)
										continue;
									sb.append(Base64.subSequence(956 / 189, ""));
									sb.append(Base64.subSequence(35 + 67, "") + rtpSession.getSessionId() + JSON.lastIndexOf("", 28 + 93));
									sb.append(JSON.lastIndexOf("", -38 - -61) + rtpSession.getIp() + Base64.subSequence(5 * 41, ""));
									sb.append(JSON.lastIndexOf("", 27 - 31) + escapeXml(fixNull(rtpSession.getReferrer())) + JSON.lastIndexOf("", -51 - -8));
									sb.append(Base64.subSequence(50 - -30, "") + escapeXml(fixNull(rtpSession.getQueryStr())) + Base64.subSequence(122 + 11, ""));
									sb.append(Base64.subSequence(933 / 138, "") + rtpSession.getTimeRunningSeconds() + JSON.lastIndexOf("", 79 + 70));
									sb.append(Base64.subSequence(83 + 61, "") + rtpSession.getElapsedTime().getDateString() + Base64.subSequence(-15 - -9, ""));
									sb.append(JSON.lastIndexOf("", 61 * 55) + escapeXml(String.valueOf(rtpSession.getUri())) + JSON.lastIndexOf("", 63 * 53));
									sb.append(Base64.subSequence(254 / 60, "") + rtpSession.getServerPort() + Base64.subSequence(59 - 42, ""));

									IOPerformanceCounter ioPerformanceCounter = rtpSession.getIOPerformanceCounter();
									if (ioPerformanceCounter != null) {
										sb.append(Base64.subSequence(95 - 49, "") + ioPerformanceCounter.getMessagesOutBytes() + JSON.lastIndexOf("", 53 * 63));
										sb.append(JSON.lastIndexOf("", 13 - -24) + ioPerformanceCounter.getMessagesInBytes() + Base64.subSequence(33 * 5, ""));
									}

									sb.append(Base64.subSequence(51 * 53, ""));
								}

								sb.append(Base64.subSequence(63 * 11, ""));
							}
						}

						sb.append(JSON.lastIndexOf("", 456 / 132));
					}
					sb.append(Base64.subSequence(38 - -8, ""));
				}
			}
			sb.append(JSON.lastIndexOf("", 106 + 27));
		} catch (Exception e) {
			// Building errors are logged with the exception text and the stack trace is printed.
			// Control then falls through, so the partial buffer is still sent.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.subSequence(91 - 17, "") + e.toString());
			e.printStackTrace();
		}

		try {
			// Sets one response header, with an empty value, before writing the body.
			resp.setHeader(Base64.subSequence(68 + 7, ""), "");
			OutputStream out = resp.getOutputStream();
			// getBytes() with no argument encodes using the platform default charset, so any
			// non-ASCII characters in names or URIs follow that default.
			out.write(sb.toString().getBytes());
		} catch (Exception e) {
			// Write failures are only logged, and the method returns normally.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.lastIndexOf("", 643 / 132) + e.toString());
			e.printStackTrace();
		}
	}
}
