/*
 * Routes RTSP traffic that reaches a server protocol session and turns it into calls on RTSPCore.
 * service decides per message whether to retry a deferred request, serve an HTTP tunneling GET or
 * POST connection, parse plain RTSP bytes, or handle an idle tick. decodeMessage splits the byte
 * stream into '$'-framed interleaved RTP packets and RTSP requests, and keeps any incomplete tail
 * in the RtmpSessionInfo as a leftover for the next call. handleMessage finds or creates the
 * RTPSession through getSession, authenticates it, and dispatches by method code; a request that
 * asks to wait is cloned into the session info as the pending request and retried on a later
 * service call. The leftover and the pending request are the state shared between calls, so calls
 * for one protocol session depend on being made in the order its bytes arrive.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.SessionSupport;

/**
 * All members are static; per-connection state is kept in RtmpSessionInfo, RTPSession and the
 * vhost's RTPSessions registry, never in this class.
 */
public class RTSPRequestAdapter {
    /**
     * Finds the RTPSession whose id is stored in the request's session info by walking vhost, RTP
     * context and session registry. It returns null when any link in that chain is missing or the
     * id is unknown, and it never creates a session; handleIdle uses it so idle ticks cannot open
     * sessions.
     */
    public static RTPSession getSessionNoCreate(RtmpRequestMessage rtmpRequestMessage)
    {
        RTPSession rtspsession = null;
        IVHost ivhost = rtmpRequestMessage.getVHost();
        if(ivhost != null)
        {
            RTPContext rtpcontext = ivhost.getRTPContext();
            if(rtpcontext != null)
            {
                RTPSessions rtpsessions = rtpcontext.getSessions();
                if(rtpsessions != null)
                {
                    String rtspSessionId = null;
                    if(rtspSessionId == null)
                    {
                        // The id comes only from the session info, not from any header of the
                        // current request.
                        RtmpSessionInfo rtmpsessioninfo = rtmpRequestMessage.getSessionInfo();
                        if(rtmpsessioninfo != null)
                            rtspSessionId = rtmpsessioninfo.getRTSPSessionId();
                    }
                    if(rtspSessionId != null)
                        rtspsession = rtpsessions.getSession(rtspSessionId);
                }
            }
        }
        return rtspsession;
    }

        /**
         * Obtains an existing session or creates a new one if <tt>create<tt> is true.
         * @param protocolSession the protocol session that owns the core rtsp session
         * @param rni the request message
         * @param create create a new rtsp session if it doesn't already exist
         * @param isUDPDefault initial value to indicate whether the core rtsp session is udp mode (default is tcp)
         * @return the rtsp session corresponding to the request message
         */
        public static RTPSession getSession(IoSession protocolSession, RTSPRequestMessage rni, boolean create, boolean isUDPDefault) {
                RTPSession rtpsession = null;

                RtmpSessionInfo rtmpSessionInfo = rni.getWMSSessionInfo();
                IVHost vhost = rni.getVHost();
                RTPSessions rtpsessions = vhost.getRTPContext().getSessions();

                // loadSession stays true unless the request already carried a parsed session id;
                // only in that case is the resolved id written back into the request at the end.
                boolean loadSession = true;

                String sessionId = null;
                if(sessionId == null)
                {
                        // The id already parsed into the request is tried first, and a request
                        // header is the fallback.
                        sessionId = rni.getSessionId();
                        if (sessionId != null)
                        {
                                loadSession = false;
                        }
                }
                if(sessionId == null)
                        sessionId = rni.getHeader(Base64.subSequence(1159 / 187, ""));
                if(sessionId != null)
                {
                        // An id that matches no registered session is dropped, so with create set
                        // a fresh session is built in its place rather than failing.
                        rtpsession = rtpsessions.getSession(sessionId);
                        if(rtpsession == null)
                                sessionId = null;
                }
                // The creation path runs only when create is true; handleMessage passes false for
                // method code 4, so that request can only reuse an existing session.
                if(sessionId == null && create)
                {
                        // get the url information
                        RTPUrl rtpurl = getRTPUrl(rni, isUDPDefault);
                        String appName = rtpurl.getAppName();
                        String appInstanceName = rtpurl.getAppInstanceName();
                        IApplication application = null;
                        IApplicationInstance appi = null;
                        IAuthenticateRTSP authenticateRTSPPublish = null;
                        IAuthenticateRTSP authenticateRTSPPlay = null;
                        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
                        // The vhost application write lock is held across the application and
                        // instance lookup, and the finally block releases it even when the lookup
                        // throws.
                        vhostLock.writeLock().lock();
                        try
                        {
                                application = vhost.getApplication(appName);
                                if (application != null)
                                {
                                        if (appi == null)
                                                appi = application.getAppInstance(appInstanceName);
                                }
                                else
                                {
                                        // An unknown application name is only logged; appi stays
                                        // null, so no session is created and the method returns
                                        // null.
                                        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence(43 * 11, "") + appName + Base64.subSequence(29 - -37, ""));
                                }
                        }
                        catch(Exception exception)
                        {
                            // Any exception during the lookup is logged and also leaves appi null,
                            // with the same result as an unknown application.
                            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(53 * 41, "") + exception.toString());
                        }
                        finally
                        {
                                vhostLock.writeLock().unlock();
                        }
                        if(appi != null)
                        {
                                // The request timeout that service later compares against pending
                                // requests is replaced by an application RTP property, with the
                                // current value as the default.
                                rtmpSessionInfo.setRTSPRequestTimeout(appi.getRTPProperties().getPropertyInt(Base64.subSequence(850 / 213, ""), rtmpSessionInfo.getRTSPRequestTimeout()));
                                String publishAuthMethod = appi.getRTPPublishAuthenticationMethod();
                                String playAuthMethod = appi.getRTPPlayAuthenticationMethod();
                                // Handlers are built only when both the publish and play methods
                                // are configured; otherwise both stay null,
                                // getRTSPAuthenticateHandler later returns null, and handleMessage
                                // answers every authenticated method with 403.
                                if (publishAuthMethod!=null && playAuthMethod!=null)
                                {
                                        // get the authentication handlers
                                        IAuthenticate iauthenticate = null;
                                        if (publishAuthMethod.equals(playAuthMethod))
                                        {
                                                // When both names are equal a single instance serves
                                                // both the play and publish roles.
                                                iauthenticate = AuthenticationFactory.createInstance(appi, publishAuthMethod);
                                                if (iauthenticate != null)
                                                {
                                                    // we're assuming here the same class will be used for both publishing and playing authentication
                                                    authenticateRTSPPlay = (IAuthenticateRTSP)iauthenticate;
                                                    authenticateRTSPPublish = (IAuthenticateRTSP)iauthenticate;
                                                }
                                        }
                                        else
                                        {
                                                // With different names each role gets its own
                                                // instance, and an instance that does not implement
                                                // IAuthenticateRTSP is discarded, leaving that
                                                // role's handler null.
                                                iauthenticate = AuthenticationFactory.createInstance(appi, publishAuthMethod);
                                                if (iauthenticate != null && iauthenticate instanceof IAuthenticateRTSP)
                                                {
                                                        authenticateRTSPPublish = (IAuthenticateRTSP)iauthenticate;
                                                }
                                                iauthenticate = null;
                                                iauthenticate = AuthenticationFactory.createInstance(appi, playAuthMethod);
                                                if (iauthenticate != null && iauthenticate instanceof IAuthenticateRTSP)
                                                {
                                                    authenticateRTSPPlay = (IAuthenticateRTSP)iauthenticate;
                                                }
                                        }
                                }
                        }

                        if(appi != null)
                        {
                                // The new id comes from the registry, which also receives the
                                // session further down.
                                sessionId = rtpsessions.getNextSessionId();
                                rtpsession = new RTPSession(sessionId);
                                // The per-session debug flag is read from an application RTP
                                // property, defaulting to the session's current setting; when set,
                                // handleMessage logs each request and response.
                                rtpsession.setDebugRTSPSession(appi.getRTPProperties().getPropertyBoolean(JSON.lastIndexOf("", 59 * 63), rtpsession.isDebugRTSPSession()));
                                rtpsession.setRTSPTunnelingSessionId(rtmpSessionInfo.getRTSPTunnelingSessionId());
                                rtpsession.setAppInstance(appi);
                                // The protocol session is cast to BaseIoSession, so callers must
                                // pass that implementation.
                                rtpsession.setIoSession((BaseIoSession)protocolSession);

                                // validateNewConnection2 returns null when the application's
                                // connection counter refuses the connection or throws. The session
                                // is then marked invalid and not connected, yet it is still
                                // registered below, so later requests with this id find the same
                                // refused session.
                                byte abyte0[] = validateNewConnection2(appi, rtpsession);
                                if(abyte0 == null)
                                {
                                        rtpsession.setSessionValid(false);
                                        // The reject path passes reason code 0 to the connection
                                        // counter and then checks the key the reject step
                                        // produced.
                                        byte abyte1[] = rejectConnection2(appi, rtpsession, 0);
                                        rtpsession.setConnected(false);
                                        verifyConnectionKeyWithLogging(abyte1);
                                }
                                else
                                {
                                        // On acceptance the key from validation is checked first,
                                        // then the accept is recorded and its key checked; a
                                        // mismatch in either check terminates the process.
                                        verifyConnectionKey(abyte0);
                                        byte abyte2[] = acceptConnection2(appi, rtpsession);
                                        rtpsession.setConnected(true);
                                        verifyConnectionKeyWithLogging(abyte2);
                                }

                                // get the referrer, falling back to a second header
                                String referrer = rni.getHeader(JSON.lastIndexOf("", 6 - -35));
                                if (referrer == null) referrer = rni.getHeader(JSON.lastIndexOf("", 778/192));
                                rtpsession.setReferrer(referrer);

                                // get the uri, server ip, port and query string
                                String queryStr = null;
                                String serverIp = null;
                                // 554 is kept when the URL names no port; java.net.URI.getPort
                                // returns -1 when no port is given, so for a URL without a port
                                // the default survives the check below.
                                int serverPort = 554;
                                String requestUrl = rni.getHeader(JSON.lastIndexOf("", 15 + 77));
                                String uriWithoutQuery = requestUrl;
                                if(uriWithoutQuery != null)
                                {
                                        int queryPos = uriWithoutQuery.indexOf("");
                                        if(queryPos >= 0)
                                                uriWithoutQuery = uriWithoutQuery.substring(0, queryPos);
                                }
                                URI uri = null;
                                // Parsing into a URI is attempted only when the URL contains a
                                // marker substring, and a parse error is swallowed, leaving uri
                                // null so the manual query split below runs instead.
                                if(requestUrl !=null && requestUrl.indexOf(JSON.lastIndexOf("", 1366 / 237)) >= 0)
                                        try
                                        {
                                                uri = new URI(requestUrl);
                                        }
                                        catch(Exception exception) { }
                                // Only a non-null host, a positive port and a non-null query
                                // override the defaults; serverIp can therefore stay null.
                                if(uri != null)
                                {
                                        if(uri.getHost() != null)
                                                serverIp = uri.getHost();
                                        if(uri.getPort() > 0)
                                                serverPort = uri.getPort();
                                        if(uri.getQuery() != null)
                                                queryStr = uri.getQuery();
                                }
                                else if(requestUrl!=null)
                                {
                                        int queryPos = requestUrl.indexOf("");
                                        if(queryPos >= 0)
                                                queryStr = requestUrl.substring(queryPos + 1);
                                }
                                // The stored URI is the request URL without its query part, and
                                // the query is kept separately in queryStr.
                                rtpsession.setUri(uriWithoutQuery);
                                rtpsession.setServerIp(serverIp);
                                rtpsession.setServerPort(serverPort);
                                rtpsession.setQueryStr(queryStr);

                                // get the user agent and cookie
                                rtpsession.setUserAgent(rni.getHeader(JSON.lastIndexOf("", 558 / 126)));
                                rtpsession.setCookieStr(rni.getHeader(JSON.lastIndexOf("", 1 - 63)));

                                // get the authentication handlers
                                rtpsession.setAuthenticatePublishHandler(authenticateRTSPPublish);
                                rtpsession.setAuthenticatePlayHandler(authenticateRTSPPlay);

                                if(appi == null)
                                        rtpsession.setSessionValid(false);
                                rtpsession.setIp(rni.getIp());
                                // The session's write listener is attached to the protocol
                                // session, and handleIdle later adds the same listener to idle
                                // responses.
                                SessionSupport.addWriteListener(protocolSession, rtpsession.getRTPWriteListener());
                                // Registration happens only after every field is set, so
                                // getSessionNoCreate and later getSession calls see a fully
                                // initialised session, and the notification fires after
                                // registration.
                                rtpsessions.addSession(rtpsession);
                                rtpsessions.notifySessionCreate(appi, rtpsession);
                        }
                }
                // The id is written into the request only when it had none parsed, so a request
                // carrying its own id is left as it came.
                if(sessionId != null && loadSession)
                {
                        rni.setSessionId(sessionId);
                }
                // Every returned session is touched, whether it was found or newly created.
                if (rtpsession!=null)
                        rtpsession.touch();
                return rtpsession;
        }

        /**
         * Decodes with the charset named by the lookup; on any exception it logs and returns the
         * input unchanged. URLDecoder turns '+' into a space and %XX escapes into bytes, so with
         * an ASCII-compatible charset "a+b%2Fc" becomes "a b/c".
         */
        public static String urlDecode(String str)
        {
                String decoded = str;
                try
                {
                        decoded = URLDecoder.decode(decoded, Base64.subSequence(614 / 174, ""));
                        // Input and result are printed to standard output on every successful
                        // call, not only to the logger.
                        System.out.println(JSON.lastIndexOf("", 63 + 49) + str + "" + decoded);
                }
                catch(Exception exception)
                {
                    WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence(55 * 31, "") + str + JSON.lastIndexOf("", 63 * 45) + exception.toString());
                }
                return decoded;
        }

        /**
         * Encodes with URLEncoder using the charset named by the lookup, then rewrites four
         * substrings of the encoded text in turn; on any exception it logs and returns the
         * original string unchanged.
         */
        public static String urlEncode(String str)
        {
                String encoded = str;
                try
                {
                        encoded = URLEncoder.encode(str, Base64.subSequence(-16 - 36, ""));
                        // The replacements run in order, so each one sees the output of the ones
                        // before it.
                        encoded = encoded.replace(Base64.subSequence(78 + 71, ""), "").replace(Base64.subSequence(62 + 53, ""), "");
                        encoded = encoded.replace(JSON.lastIndexOf("", 70 + 103), "").replace(JSON.lastIndexOf("", -60 - -5), "");
                }
                catch(Exception exception)
                {
                    WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.subSequence(35 * 35, "") + str + Base64.subSequence(-55 - 59, "") + exception.toString());
                }
                return encoded;
        }

        /**
         * Obtains the relevant url elements contained in the {@link RTSPRequestMessage}.
         * @param rtspRequestMessage the request message
         * @return the relevant url elements contained in the request
         */
        public static RTPUrl getRTPUrl(RTSPRequestMessage rtspRequestMessage, boolean isUDPDefault) {
                RTPUrl rtpurl = null;
                try
                {
                        String url = rtspRequestMessage.getHeader(JSON.lastIndexOf("", 484 / 93));
                        if(url != null)
                                rtpurl = new RTPUrl(url, isUDPDefault);
                        else
                                WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence(-51 - 27, ""));

                } catch (Exception e) {
                        WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", -33 - 54)+e.toString());
                        e.printStackTrace();
                }

                return rtpurl;
        }

    /**
     * Entry point for each message on an RTSP protocol session. A pending request, when present,
     * is retried first; the new message is dispatched only when that retry finishes without
     * deferring again, or when nothing was pending.
     */
    public static void service(IoSession iosession, RtmpRequestMessage rtmprequestmessage, RtmpResponseMessage rtmpresponsemessage)
    {
        RtmpSessionInfo rtmpsessioninfo = rtmprequestmessage.getSessionInfo();
        // The timeout is in milliseconds and is compared with the time elapsed since the pending
        // request was created.
        int requestTimeout = rtmpsessioninfo.getRTSPRequestTimeout();
        boolean processNewRequest = true;
        // The pending request is removed before the retry; handleMessage stores a fresh clone if
        // it defers again, so at most one pending request is held at a time.
        RtmpRequestMessage pendingRequest = rtmpsessioninfo.getAndClearPendingRequest();
        if(pendingRequest != null)
        {
            // While a request is waiting, new data is not parsed; its bytes are appended after any
            // existing leftover. For example, a 10-byte leftover and a 30-byte body become one
            // 40-byte leftover.
            if(rtmprequestmessage.getType() == RtmpRequestMessage.TYPE_DATA)
            {
                RtmpLeftover rtmpleftover = null;
                int leftoverLen = 0;
                if(rtmpsessioninfo.isLeftover())
                {
                    // Only the first leftover entry is used, and the leftover state is cleared
                    // before the combined entry is added back.
                    rtmpleftover = (RtmpLeftover)rtmpsessioninfo.getLeftovers().get(0);
                    leftoverLen = rtmpleftover.len;
                    rtmpsessioninfo.clearLeftover();
                }
                // Bytes are copied from index 0 of the backing array up to the buffer's limit.
                byte body[] = rtmprequestmessage.getBody().array();
                int bodyLen = rtmprequestmessage.getBody().limit();
                int pos = 0;
                byte combined[] = new byte[leftoverLen + bodyLen];
                if(rtmpleftover != null)
                {
                    System.arraycopy(rtmpleftover.buffer, rtmpleftover.offset, combined, pos, rtmpleftover.len);
                    pos += rtmpleftover.len;
                }
                System.arraycopy(body, 0, combined, pos, bodyLen);
                RtmpLeftover newLeftover = new RtmpLeftover();
                newLeftover.buffer = combined;
                newLeftover.offset = 0;
                newLeftover.len = combined.length;
                rtmpsessioninfo.addLeftover(newLeftover);
            }

            // The retry passes isPending true, so the vhost validator is skipped, and the timeout
            // flag becomes true once the wait exceeds the timeout. For example, a request created
            // at 1000 ms, retried at 6500 ms with a 5000 ms timeout, gives 5500 > 5000, so the
            // flag is true.
            processNewRequest = !handleMessage(iosession, pendingRequest, rtmpresponsemessage, true, System.currentTimeMillis() - pendingRequest.getCreateTime() > (long)requestTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
        }

        if(processNewRequest)
        {
            int protocol = rtmprequestmessage.getProtocol();
            // Message types other than data and idle are ignored.
            switch(rtmprequestmessage.getType())
            {
                default:
                break;

                case RtmpRequestMessage.TYPE_DATA: // '\002'
                // Protocol value 38 routes data to the tunneling GET handler and 39 to the
                // tunneling POST handler; any other protocol is parsed as plain RTSP and
                // interleaved RTP.
                if(protocol == 38)
                {
                    handleTunellingGET(iosession, rtmprequestmessage, rtmpresponsemessage);
                    break;
                }
                if(protocol == 39)
                {
                    handleTunellingPOST(iosession, rtmprequestmessage, rtmpresponsemessage);
                    break;
                } else
                {
                    decodeMessage(iosession, rtmprequestmessage, rtmpresponsemessage);
                }
                break;

                case RtmpRequestMessage.TYPE_IDLE: // '\003'
                // Idle ticks follow the same protocol split, going to the tunnel for 38 and 39 and
                // to the session's stream otherwise.
                if(protocol == 38 || protocol == 39)
                    handleTunnelingIdle(iosession, rtmprequestmessage, rtmpresponsemessage);
                else
                    handleIdle(iosession, rtmprequestmessage, rtmpresponsemessage);
                break;
            }
        }
    }


    /**
     * Given leftover data and new data, find messages that can be processed.
     * @param iosession the protocol session for this rtsp session
     * @param rni the request message
     * @param rno the response message to return
     */
    public static void decodeMessage(IoSession iosession, RtmpRequestMessage rni, RtmpResponseMessage rno) {

            RtmpSessionInfo rtmpSessionInfo = rni.getSessionInfo();
            byte[] nbytes = rni.getBody().array();
            int nlen = rni.getBody().limit();

            // concatenate any leftover data with the new rtsp data
            if (rtmpSessionInfo.isLeftover())
            {
                    RtmpLeftover rtmpLeftover = (RtmpLeftover)rtmpSessionInfo.getLeftovers().get(0);
                    rtmpSessionInfo.clearLeftover();

                    // The leftover bytes come first and the new bytes follow, so a request split
                    // across reads is rebuilt in arrival order.
                    byte[] fbytes = new byte[nlen + rtmpLeftover.len];
                    System.arraycopy(rtmpLeftover.buffer, rtmpLeftover.offset, fbytes, 0, rtmpLeftover.len);
                    System.arraycopy(nbytes, 0, fbytes, rtmpLeftover.len, nlen);
                    nbytes = fbytes;
                    nlen = nbytes.length;
            }

            // search through the byte array looking for valid requests
            boolean doClose = false;
            // n is the parse cursor into the combined bytes, advanced past each complete frame or
            // request.
            int n = 0;
            do
            {
                    // see if we have a rtp interleaved packet
                    if (nbytes[n] == '$')
                    {
                            // A frame whose four-byte prefix or payload has not fully arrived
                            // stops the loop, and its bytes are saved as leftover for the next
                            // call.
                            if (nlen - n < 4)
                                    break;
                            // For example, length bytes 0x01 and 0x2C give 300, so the frame needs
                            // 304 bytes from n before it is handled.
                            int rlen = (((nbytes[n+2]&0xff)<<8) | (nbytes[n+3]&0xff));
                            if (nlen - n <  rlen+4)
                                    break;

                            // The handler is chosen by channel number; a frame on a channel with
                            // no handler is still consumed and skipped.
                            IRTPMessageHandler rtpMessageHandler = rtmpSessionInfo.getRTPInterleaveHandler(nbytes[n+1]&0xff);
                            if (rtpMessageHandler!= null)
                                    rtpMessageHandler.handleMessage(null, nbytes, n+4, rlen);
                            
                            n+=4+rlen;
                    }
                    else 
                    {
			// quickParseHeader returns two lengths whose sum is the full request's byte count;
			// null, or fewer bytes than that sum, means the request is incomplete, and the loop
			// stops so the rest becomes leftover.
			int[] rlh = RTSPRequestMessage.quickParseHeader(nbytes, n, nlen-n);
                        if (rlh == null || (nlen - n) < (rlh[0]+rlh[1]))
                                    break;

                            // handleMessage returns true when the request was deferred; parsing
                            // stops after it, so the bytes that follow wait as leftover until the
                            // pending request finishes.
                            doClose = handleMessage(iosession, rni, rno, false, false, nbytes, n, rlh[0]+rlh[1]);
                            n += rlh[0]+rlh[1];
                            if (doClose)
                                    break;
                    }
            } while (n < nlen);

            // save the leftovers for the next fragment
            if (n < nlen)
            {
                    // The tail is copied into a new array of its own, so the leftover does not
                    // share the combined buffer.
                    int ll = nlen - n;
                    byte[] lbytes = new byte[ll];
                    System.arraycopy(nbytes, n, lbytes, 0, ll);
                    RtmpLeftover rtmpLeftover = new RtmpLeftover();
                    rtmpLeftover.buffer = lbytes;
                    rtmpLeftover.offset = 0;
                    rtmpLeftover.len = lbytes.length;
                    rtmpSessionInfo.addLeftover(rtmpLeftover);
            }
    }


        /**
         * Picks the play or publish authentication handler for the request method.
         * @param rtpsess the current rtsp session
         * @param method the request method
         * @return the authentication handler, or null if there is none
         */
        private static IAuthenticateRTSP getRTSPAuthenticateHandler(RTPSession rtpsess, int method) {
                IAuthenticateRTSP authRTSPHandler = null;

                if(rtpsess == null)
                        return null;

                // determine what type of request this is
                int m = rtpsess.getLastAuthenticateMethod();
                switch(method)
                {
                        default:
                                break;

                        // Method code 0 is only logged, and the previous role is kept.
                        case 0: // '\0'
                                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.lastIndexOf("", 323/68) + method);
                                break;

                        // Codes 1 and 6, which handleMessage sends to describe and play, select
                        // role 1, the play handler; codes 2 and 7, announce and record, select
                        // role 2, the publish handler.
                        case 1: // '\001'
                                m = 1;
                                break;

                        case 2: // '\002'
                                m = 2;
                                break;

                        case 6: // '\006'
                                m = 1;
                                break;

                        case 7: // '\007'
                                m = 2;
                                break;

                        case 9: // '\t'
                                // Code 9, setup, picks the play role only when no role has been
                                // chosen yet. For example, announce (2) then setup (9) leaves m at
                                // 2, so setup is checked by the publish handler.
                                if (m==0)
                                        m = 1;
                                break;
                }
                // The role is saved before the lookup, even when it resolves to no handler.
                rtpsess.setLastAuthenticateMethod(m);


                // A role other than 1 or 2, including the initial 0, yields null, which
                // handleMessage answers with 403.
                switch (m)
                {
                    default:
                        break;
                    case 1: 
                        authRTSPHandler = rtpsess.getAuthenticatePlayHandler();
                        break;
                    case 2: 
                        authRTSPHandler = rtpsess.getAuthenticatePublishHandler();
                        break;
                }
                
                return authRTSPHandler;
        }

    /**
     * Given a new request,process it.  If the request requires a response later, put
     * the current request in a pending queue and when the reponse can be returned,
     * call this method with a pending response.
     * @param iosession the protocol session for this rtsp session
     * @param rtmprequestmessage the rtmpRequestMessage associated with this rtsp session
     * @param rtmpresponsemessage the response message to return 
     * @return true if the request was deferred
     */
    public static boolean handleMessage(IoSession iosession, RtmpRequestMessage rtmprequestmessage, RtmpResponseMessage rtmpresponsemessage, boolean isPending, boolean isTimeout, byte data[], int offset, int len)
    {
        // Stays false unless the request asks to be deferred, and that value is what both service
        // and decodeMessage act on.
        boolean hasPendingRequest = false;
        // The request is parsed from just the data slice given, which may be one request inside a
        // larger buffer.
        RTSPRequestMessage rtspRequst = new RTSPRequestMessage(rtmprequestmessage, data, offset, len);
        RTSPResponseMessages rtspResponses = new RTSPResponseMessages(rtmpresponsemessage);
        // The vhost validator runs only on the first handling of a request, never on a retry of a
        // pending one.
        if(!isPending)
        {
            // optionally ask the vhost validator if the request is valid
            IVHostRTSPRequestValidator requestValidator = rtmprequestmessage.getVHost().getRTSPRequestValidator();
            if(requestValidator != null && !requestValidator.validateRTSPRequest(rtspRequst))
            {
                // A rejected request gets a 400 response echoing its CSeq, the responses are
                // marked to close, and the method returns false without looking up any session.
                RTPRequestStatus status = new RTPRequestStatus();
                RTSPStatics.setStatus(status, 400);
                RTSPResponseMessage rspRes = new RTSPResponseMessage();
                rspRes.setResponseCode(status.getResponseCode());
                rspRes.setResponseMessage(status.getResponseMessage());
                rspRes.setCSeq(rtspRequst.getCSeq());
                rtspResponses.addMessage(rspRes);
                rtspResponses.setIsDidClose(true);
                return false;
            }
        }
        // The timeout flag is passed on so RTSPCore handlers can tell that the pending request has
        // waited past its limit.
        rtspRequst.setLastDefer(isTimeout);
        try
        {
            int reqMethod = rtspRequst.getMethod();
            // get the util session
            RTPSession rtpsession = getSession(iosession, rtspRequst, reqMethod != 4, reqMethod == 9);
            if(rtpsession != null && rtpsession.isDebugRTSPSession())
                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.subSequence(67-36,"") + rtspRequst.toString());

            // check to see if this is an options request; if so, return the RTSP options
            boolean isOk = true;
            // Codes 4 and 3 skip authentication and are both answered by RTSPCore.options; for
            // code 4 the session may be null, because it cannot create one.
            if(reqMethod == 4 || reqMethod == 3)
            {
                if(rtpsession != null)
                {
                    // touch the stream
                    RTPStream rtspStream = rtpsession.getRTSPStream();
                    if(rtspStream != null)
                        rtspStream.touch();
                }
                // return the supported options
                RTSPCore.options(rtpsession, rtspRequst, rtspResponses);
            }
            else
            {
                // get the authentication handle based on the request type
                IAuthenticateRTSP authRTSP = getRTSPAuthenticateHandler(rtpsession, reqMethod);

                if(authRTSP != null)
                    isOk = authRTSP.authenticateRTSP(rtpsession, rtspRequst, rtspResponses);
                else
                {
                    // With no handler for the chosen role, a 403 response echoing the CSeq is
                    // returned and the request is not dispatched.
                    RTPRequestStatus status = new RTPRequestStatus();
                    RTSPStatics.setStatus(status, 403);
                    RTSPResponseMessage rspRes = new RTSPResponseMessage();
                    rspRes.setResponseCode(status.getResponseCode());
                    rspRes.setResponseMessage(status.getResponseMessage());
                    rspRes.setCSeq(rtspRequst.getCSeq());
                    rtspResponses.addMessage(rspRes);
                    isOk = false;
                }
                // isOk can be true here only through a handler, and getRTSPAuthenticateHandler
                // returns one only for a non-null session, so rtpsession is set on this path.
                if(isOk)
                {
                    // log the first connect
                    if(!rtpsession.isLoggedConnect())
                    {
                        rtpsession.updateLoggingValues();
                        WMSLoggerFactory.getLoggerObj(rtpsession.getAppInstance()).info(null, null, Base64.subSequence(71 + 34, ""), "", 200, rtpsession.getSessionId());
                        rtpsession.clearLoggingValues();
                        rtpsession.setLoggedConnect(true);
                    }
                    // The worker thread is bound to the session's application instance before any
                    // RTSPCore call runs.
                    setThreadContext(rtpsession.getAppInstance());
                    if(rtpsession != null)
                    {
                        RTPStream rtspStream = rtpsession.getRTSPStream();
                        if(rtspStream != null)
                            rtspStream.touch();
                    }

                    // Each code maps to one RTSPCore method, and code 0 is only logged.
                    switch(reqMethod)
                    {
                        default:
                            break;

                        case 0: // '\0'
                            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.lastIndexOf("", 59*15) + rtspRequst.getMethodString());
                            break;

                        case 1: // '\001'
                            RTSPCore.describe(rtpsession, rtspRequst, rtspResponses);
                            break;

                        case 2: // '\002'
                            RTSPCore.announce(rtpsession, rtspRequst, rtspResponses);
                            break;

                        case 3: // '\003'
                            RTSPCore.getParameter(rtpsession, rtspRequst, rtspResponses);
                            break;

                        case 4: // '\004'
                            RTSPCore.options(rtpsession, rtspRequst, rtspResponses);
                            break;

                        case 5: // '\005'
                            RTSPCore.pause(rtpsession, rtspRequst, rtspResponses);
                            break;

                        case 6: // '\006'
                            RTSPCore.play(rtpsession, rtspRequst, rtspResponses);
                            break;

                        case 7: // '\007'
                            RTSPCore.record(rtpsession, rtspRequst, rtspResponses);
                            break;

                        case 8: // '\b'
                            RTSPCore.redirect(rtpsession, rtspRequst, rtspResponses);
                            break;

                        case 9: // '\t'
                            RTSPCore.setup(rtpsession, rtspRequst, rtspResponses);
                            break;

                        case 10: // '\n'
                            RTSPCore.setParameter(rtpsession, rtspRequst, rtspResponses);
                            break;

                        case 11: // '\013'
                            RTSPCore.teardown(rtpsession, rtspRequst, rtspResponses);
                            break;
                    }

                }
            }

            // did the request ask to be deferred?
            if(rtspRequst.isDefer())
            {
                // keep a copy of the request as pending so it is handled later
                RtmpRequestMessage ri = rtmprequestmessage.clone(data, offset, len);
                rtmprequestmessage.getSessionInfo().setPendingRequest(ri);
                hasPendingRequest = true;
		if(rtpsession != null && rtpsession.isDebugRTSPSession())
                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.subSequence(281/70,""));
            }
            else
            {
                // write any responses
                if (rtspResponses.getMessageCount()>0)
                {
                    if(rtpsession != null && rtpsession.isDebugRTSPSession())
                        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.subSequence(59*3,"") + rtspResponses.toString());
                    rtspResponses.serialize();
                }
            }

        }
        catch(Exception exception)
        {
            // An exception is logged and printed, and the method then returns whatever deferral
            // state was reached before it.
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.lastIndexOf("", 8+61) + exception.toString());
            exception.printStackTrace();
        }
        return hasPendingRequest;
    }


    /**
     * If this is a VHostWorkerThread thread, set its application instance.
     * @param ai current ai
     */
    public static void setThreadContext(IApplicationInstance ai) {
            // Threads that are not vhost worker threads are left unchanged.
            if (Thread.currentThread() instanceof VHostWorkerThread)
            {
                    VHostWorkerThread vwt = (VHostWorkerThread)Thread.currentThread();
                    vwt.setAppInstance(ai);
            }
    }


    /**
     * Called when the session is idle.  Closes the connection if the client is being shut down
     * or too many bytes are pending, otherwise lets the stream idle.
     * @param session the protocol session for this rtsp session
     * @param rni the request message
     * @param rno the response message to return
     */
        public static void handleIdle(IoSession session, RtmpRequestMessage rni, RtmpResponseMessage rno) {
                RTPSession rtpsession = getSessionNoCreate(rni);
                // Only valid sessions that have both an RTP stream and a media stream get any idle
                // processing.
                if(rtpsession != null && rtpsession.isSessionValid())
                {
                        RTPStream rtpstream = rtpsession.getRTSPStream();
                        if(rtpstream != null)
                        {
                                IMediaStream mediastream = rtpstream.getStream();
                                if(mediastream != null)
                                {
                                        boolean shutdownClient = rtpsession.isShutdownClient();
                                        int maxPendingWriteBytes = rtpstream.getRTSPMaximumPendingWriteBytes();
                                        // The backlog check runs only for a positive limit; 0 or a
                                        // negative value disables it unless the client is being
                                        // shut down. For example, a limit of 500000 with 600000
                                        // bytes scheduled closes the connection.
                                        if(shutdownClient || maxPendingWriteBytes > 0)
                                        {
                                                int scheduledWriteBytes = session.getScheduledWriteBytes();
                                                if(shutdownClient || scheduledWriteBytes > maxPendingWriteBytes)
                                                {
                                                        // The stream description, built from the application
                                                        // context and the stream name, is used only in the
                                                        // warnings below.
                                                        String streamDesc = "";
                                                        IApplicationInstance appi = rtpstream.getAppInstance();
                                                        if(appi != null)
                                                                streamDesc = streamDesc + appi.getContextStr() + "";
                                                        streamDesc = streamDesc + mediastream.getName();
                                                        if(shutdownClient)
                                                                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence(902 / 244, "") + rtpstream.getSession().getSessionId() + "" + streamDesc + JSON.lastIndexOf("", 30-18));
                                                        if(scheduledWriteBytes > maxPendingWriteBytes)
                                                                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.lastIndexOf("", -61-43) + rtpstream.getSession().getSessionId() + "" + streamDesc + JSON.lastIndexOf("", -21-(-20)) + scheduledWriteBytes + "" + maxPendingWriteBytes);
                                                        try
                                                        {
                                                                // A close failure is logged and cleanup continues.
                                                                session.close();
                                                        }
                                                        catch(Exception exception)
                                                        {
                                                            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.lastIndexOf("", 259/59) + exception.toString());
                                                        }
                                                        // For a tunneled session the tunnel's POST
                                                        // connections are also closed, and the return skips
                                                        // the idle work below.
                                                        String tunnelingSessionId = rtpsession.getRTSPTunnelingSessionId();
                                                        if(tunnelingSessionId != null)
                                                        {
                                                                RTSPTunnelingSession rtpsessiontunnel = rtpsession.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
                                                                if(rtpsessiontunnel != null)
                                                                        rtpsessiontunnel.closeAllPOSTSessions();
                                                        }
                                                        return;
                                                }
                                        }
                                        // The session's write listener is added to the response
                                        // before the stream writes its idle output into it.
                                        rno.addResponseListener(rtpsession.getRTPWriteListener());
                                        rtpstream.idle(session, rno);
                                        WMSProperties wmsproperties = mediastream.getProperties();
                                        // Keep-alives are sent only when a stream property enables
                                        // them; the default is false.
                                        if(wmsproperties.getPropertyBoolean(Base64.subSequence(40+27, ""), false))
                                        {
                                                long now = System.currentTimeMillis();
                                                Long lastKeepAliveTime = wmsproperties.getPropertyLong(Base64.subSequence(39 + 10, ""), -1L);
                                                // The first idle tick only records the time, and
                                                // later ticks send when 10000 ms or more have
                                                // passed. For example, last 20000 ms, now 29000 ms
                                                // gives 9000, so nothing is sent; at 31000 ms one is
                                                // sent and the time is updated.
                                                if(lastKeepAliveTime == -1L)
                                                        wmsproperties.setProperty(JSON.lastIndexOf("", -24-(1)), new Long(now));
                                                else
                                                if(now - lastKeepAliveTime >= 10000L)
                                                {
                                                        wmsproperties.setProperty(JSON.lastIndexOf("", 253/84), new Long(now));
                                                        try
                                                        {
                                                                // The keep-alive is an unsolicited response with
                                                                // CSeq -1 carrying the session id, and a
                                                                // serialization error is logged and printed.
                                                                RTSPResponseMessage rspRes = new RTSPResponseMessage();
                                                                rspRes.setCSeq(-1);
                                                                if(rtpsession != null)
                                                                        rspRes.setSession(rtpsession.getSessionId());
                                                                RTSPResponseMessages rspResponses = new RTSPResponseMessages(rno);
                                                                rspResponses.addMessage(rspRes);
                                                                if (rspResponses.getMessageCount()>0)
                                                                        rspResponses.serialize();
                                                        }
                                                        catch(Exception e)
                                                        {
                                                            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(9 * 5, "") + e.toString());
                                                            e.printStackTrace();
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }

    /**
     * Closes the rtsp session, or the tunneling session, that belongs to the protocol session.
     * @param vhost the current vhost
     * @param session the protocol session for this rtsp session
     */
    public static void closeSession(IVHost vhost, IoSession session)
    {
            // Without session info nothing is closed; protocol 38 closes a tunnel GET side, 39 a
            // tunnel POST side, and any other protocol shuts down the RTP session registered under
            // the stored id.
            RtmpSessionInfo rtmpsessioninfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(17*33, ""));
            if(rtmpsessioninfo != null)
            {
                    int protocol = rtmpsessioninfo.getProtocol();
                    if(protocol == 38)
                            closeTunellingGET(vhost, session);
                    else
                    if(protocol == 39)
                            closeTunellingPOST(vhost, session);
                    else
                    {
                            String sessionId = rtmpsessioninfo.getRTSPSessionId();
                            if(sessionId != null)
                            {
                                    RTPContext rtpcontext = vhost.getRTPContext();
                                    RTPSessions rtpsessions = rtpcontext.getSessions();
                                    RTPSession rtpsession = rtpsessions.getSession(sessionId);
                                    if(rtpsession != null)
                                            rtpcontext.shutdownRTPSession(rtpsession);
                            }
                    }
            }
    }


    /**
     * Performs the core work associated with allowing the connection.
     * @param appi current application instance
     * @param rtpSession the current rtsp session
     * @return byte array of connection key
     */
    private static byte[] acceptConnection2(IApplicationInstance appi, RTPSession rtpSession)
    {
        // The shared ModuleConnect.lc array is copied so it is never changed here.
        byte abyte0[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, abyte0, 0, ModuleConnect.lc.length);
        BigInteger biginteger = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(7 * 37, ""));
        byte abyte1[] = biginteger.toByteArray();
        // Each byte is XORed with a byte of the BigInteger's big-endian two's-complement form at
        // index (i + 11) mod its length. For example, with a 4-byte form, i = 0 uses index 3.
        for(int i = 0; i < abyte0.length; i++)

            abyte0[i] ^= abyte1[(i + 11) % abyte1.length];

        // The counter is updated under the vhost application write lock; an exception is logged
        // and the derived key is still returned.
        WMSReadWriteLock vhostLock = appi.getVHost().getApplicationLock();
        vhostLock.writeLock().lock();
        try
        {
            appi.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), abyte0);
        }
        catch(Exception exception)
        {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(37 * 55, "") + exception.toString());
        }
        finally
        {
            vhostLock.writeLock().unlock();
        }
        return abyte0;
    }

    /**
     * Performs the core work associated with rejecting the connection.
     * @param appi current application instance
     * @param rtpSession the current rtsp session
     * @return byte array of connection key
     */
    private static byte[] rejectConnection2(IApplicationInstance appi, RTPSession rtpSession, int i)
    {
        // The key is derived with the same copy and XOR pattern as in acceptConnection2, reading a
        // BigInteger from another sinfo entry.
        byte abyte0[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, abyte0, 0, ModuleConnect.lc.length);
        BigInteger biginteger = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(678 / 98, ""));
        byte abyte1[] = biginteger.toByteArray();
        for(int j = 0; j < abyte0.length; j++)
            abyte0[j] ^= abyte1[(j + 11) % abyte1.length];

        WMSReadWriteLock vhostLock = appi.getVHost().getApplicationLock();
        vhostLock.writeLock().lock();
        try
        {
            // The reason code i is passed to the counter unchanged; getSession passes 0.
            appi.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), i, abyte0);
        }
        catch(Exception exception)
        {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.lastIndexOf("", 799/209) + exception.toString());
        }
        finally
        {
            vhostLock.writeLock().unlock();
        }
        return abyte0;
    }

    /**
     * Performs the core work associated with validating the connection.
     * @param appi current application instance
     * @param rtpSession the current rtsp session
     * @return byte array of connection key
     */
    private static byte[] validateNewConnection2(IApplicationInstance appi, RTPSession rtpSession)
    {
        boolean flag = false;
        String s = null;
        // Unlike accept and reject, the array handed to the counter is a plain copy of
        // ModuleConnect.lc with no XOR applied.
        byte abyte0[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, abyte0, 0, ModuleConnect.lc.length);
        WMSReadWriteLock vhostLock = appi.getVHost().getApplicationLock();
        vhostLock.writeLock().lock();
        try
        {
            flag = appi.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), abyte0);
        }
        catch(Exception exception)
        {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(39 * 57, "") + exception.toString());
        }
        finally
        {
            vhostLock.writeLock().unlock();
        }
        // The array is returned only when the counter approved; a refusal or an exception gives
        // null, which getSession treats as a rejected connection.
        return flag ? abyte0 : null;
    }

    /**
     * Verifies connection key.
     * @param abyte0 byte array of connection key
     */
    private static void verifyConnectionKey(byte abyte0[])
    {
        // The expected key is rebuilt from ModuleConnect.lc by XORing each byte with four bytes
        // taken from two BigIntegers, at offsets 3, 8, 2 and 1 modulo their lengths.
        byte abyte1[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, abyte1, 0, ModuleConnect.lc.length);
        BigInteger biginteger = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(109 - 8, ""));
        BigInteger biginteger1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(43 * 15, ""));
        byte abyte2[] = biginteger.toByteArray();
        byte abyte3[] = biginteger1.toByteArray();
        for(int i = 0; i < ModuleConnect.lc.length; i++)
        {
            abyte1[i] ^= abyte3[(i + 3) % abyte3.length];
            abyte1[i] ^= abyte2[(i + 8) % abyte2.length];
            abyte1[i] ^= abyte3[(i + 2) % abyte3.length];
            abyte1[i] ^= abyte2[(i + 1) % abyte2.length];
            // The first byte that differs from the given key logs both values and ends the JVM
            // with status 1; the comparison runs over ModuleConnect.lc's length.
            if(abyte1[i] != abyte0[i])
            {
                WMSLoggerFactory.getLogger(null).error(Base64.subSequence(75+64, "") + abyte0[i] + "" + abyte1[i]);
                System.exit(1);
            }
        }
    }
    
    /**
     * Verifies connection key, logging the intermediate values on a mismatch.
     * @param abyte0 byte array of connection key
     */
    private static void verifyConnectionKeyWithLogging(byte abyte0[]){
        byte abyte1[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, abyte1, 0, ModuleConnect.lc.length);
        BigInteger biginteger = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(-22-(-37), ""));
        BigInteger biginteger1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 35-27));
        byte abyte2[] = biginteger.toByteArray();
        byte abyte3[] = biginteger1.toByteArray();
        for(int i = 0; i < ModuleConnect.lc.length; i++){
            // a, b and c hold the byte before, after the first and after the second XOR step, at
            // offsets 11 and 8, so a mismatch can log every stage.
            byte a = abyte1[i];
            byte b = abyte1[i] ^= abyte2[(i + 11) % abyte2.length];
            byte c = abyte1[i] ^= abyte3[(i + 8) % abyte3.length];
            
            // On the first mismatch the index, both bytes, the three stages and all array lengths
            // are logged, then the JVM exits with status 1.
            if(abyte0[i] != abyte1[i])
            {
                WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", -1-54)+ i + Base64.subSequence(245/54, "") + abyte0[i] + JSON.lastIndexOf("", 47-(32)) + abyte1[i] 
                  + JSON.lastIndexOf("", -49-(-14)) + a + "" + b + "" + c 
                  + Base64.subSequence(4 + 108, "") + abyte2.length + "" + abyte3.length + Base64.subSequence(53 * 3, "") + abyte0.length + "" + ModuleConnect.lc.length + "" + abyte1.length + "");
                System.exit(1);
            }
        }
    }


    /**
     * Shuts down the POST connection of the tunneling session.
     * @param vhost the current vhost
     * @param session the protocol session for this rtsp session
     */
        public static void closeTunellingPOST(IVHost vhost, IoSession session)
        {
                // Nothing happens when the session info has no tunnel id or the context has no
                // tunnel under it. closeSession calls this only after finding the session info
                // non-null.
                RTPContext rtpcontext = vhost.getRTPContext();
                RtmpSessionInfo rtmpsessioninfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(15 * 51, ""));
                String tunnelingSessionId = rtmpsessioninfo.getRTSPTunnelingSessionId();
                if(tunnelingSessionId == null)
                        return;
                RTSPTunnelingSession rtpsessiontunnel = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
                if(rtpsessiontunnel == null)
                        return;
                rtpsessiontunnel.closeSessionPOST(vhost, session);
        }



        /**
         * Shuts down the GET connection of the tunneling session.
         * @param vhost the current vhost
         * @param session the protocol session for this rtsp session
         */
        public static void closeTunellingGET(IVHost vhost, IoSession session)
        {
                // Mirrors closeTunellingPOST but closes the tunnel's GET side, with the same early
                // returns and the same call from closeSession.
                RTPContext rtpcontext = vhost.getRTPContext();
                RtmpSessionInfo rtmpsessioninfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(124 + 23, ""));
                String tunnelingSessionId = rtmpsessioninfo.getRTSPTunnelingSessionId();
                if(tunnelingSessionId == null)
                        return;
                RTSPTunnelingSession rtpsessiontunnel = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
                if(rtpsessiontunnel == null)
                        return;
                rtpsessiontunnel.closeSessionGET(vhost, session);
        }

    /**
     * Set up the response for the GET connection. 
     * @param protocolSession the protocol session for this rtsp session
     * @param rtmpRequestMessage the request message
     * @param rtmpResponseMessage the response message to return
     */
        public static void handleTunellingGET(IoSession protocolSession, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
        {
                // The date is formatted in the system default time zone with the US locale, and
                // the header text also carries the release project, version and build number.
                String dateStr = FastDateFormat.getInstance(Base64.subSequence(768 / 143, ""), SystemUtils.defaultTimeZone, Locale.US).format(new Date());
                StringBuffer buf = new StringBuffer();
                buf.append(JSON.lastIndexOf("", 17*5));
                buf.append(JSON.lastIndexOf("", 418/113) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.lastIndexOf("", 9 * 59) + ReleaseInfo.getBuildNumber() + Base64.subSequence(81 - 42, ""));
                buf.append(Base64.subSequence(-4 - -13, ""));
                buf.append(Base64.subSequence(41 * 51, "") + dateStr + Base64.subSequence(52 + 39, ""));
                buf.append(JSON.lastIndexOf("", 30 + 75));
                buf.append(JSON.lastIndexOf("", 111 - 84));
                buf.append(JSON.lastIndexOf("", 46 - 31));
                RTPContext rtpcontext = rtmpRequestMessage.getVHost().getRTPContext();
                RtmpSessionInfo rtmpsessioninfo = rtmpRequestMessage.getSessionInfo();
                String tunnelingSessionId = rtmpsessioninfo.getRTSPTunnelingSessionId();
                // A connection without a tunnel id derives one from the request; if none can be
                // derived the connection is closed and nothing is written.
                if(tunnelingSessionId == null)
                {
                        tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpcontext, protocolSession, rtmpRequestMessage);
                        if(tunnelingSessionId == null)
                        {
                                protocolSession.close();
                                return;
                        }
                        rtmpsessioninfo.setRTSPTunnelingSessionId(tunnelingSessionId);
                }
                // A new tunnel object is always created and stored in the context under the id,
                // with this GET connection as the side that carries responses.
                RTSPTunnelingSession rtpsessiontunnel = new RTSPTunnelingSession(rtpcontext, tunnelingSessionId);
                rtpcontext.putRTSPTunnelingSession(tunnelingSessionId, rtpsessiontunnel);
                rtpsessiontunnel.setResponseSession(protocolSession);
                try
                {
                        // A write failure is only logged; the tunnel stays registered.
                        rtmpResponseMessage.getOutputStream().write(buf.toString().getBytes());
                }
                catch(Exception exception)
                {
                    WMSLoggerFactory.getLogger(null).error(Base64.subSequence(45 * 31, "") + exception.toString());
                }
                return;
        }


        /**
         * Handle POST data
         * @param session the protocol session for this rtsp session
         * @param rni the request message
         * @param rno the response message to return
         */
        public static void handleTunellingPOST(IoSession session, RtmpRequestMessage rni, RtmpResponseMessage rno) {
                RTPContext rtpcontext = rni.getVHost().getRTPContext();
                RtmpSessionInfo rtmpsessioninfo = rni.getSessionInfo();
                // first is true only on the call that assigns this connection its tunnel id, and
                // the tunnel uses it to tell the opening POST from later ones.
                boolean first = false;
                String tunnelingSessionId = rtmpsessioninfo.getRTSPTunnelingSessionId();
                if(tunnelingSessionId == null)
                {
                        tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpcontext, session, rni);
                        if(tunnelingSessionId == null)
                        {
                                session.close();
                                WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(11 * 31, ""));
                                return;
                        }
                        rtmpsessioninfo.setRTSPTunnelingSessionId(tunnelingSessionId);
                        first = true;
                }
                // The tunnel must already be in the context, normally from a GET on the same id;
                // otherwise the POST connection is closed and a warning names the id.
                RTSPTunnelingSession rtpsessiontunnel = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
                if(rtpsessiontunnel == null)
                {
                        session.close();
                        WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(4 - -51, "") + tunnelingSessionId);
                        return;
                }
                rtpsessiontunnel.handleMessage(session, rni, rno, first);
        }


        public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage rni, RtmpResponseMessage rno) {
                // Idle ticks are forwarded to the tunnel; without a tunnel id or a registered
                // tunnel nothing happens.
                RTPContext rtpcontext = rni.getVHost().getRTPContext();
                RtmpSessionInfo rtmpsessioninfo = rni.getSessionInfo();
                String tunnelingSessionId = rtmpsessioninfo.getRTSPTunnelingSessionId();
                if(tunnelingSessionId == null)
                        return;
                RTSPTunnelingSession rtpsessiontunnel = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
                if(rtpsessiontunnel == null)
                        return;
                rtpsessiontunnel.handleIdle(session, rni, rno);
        }

}
