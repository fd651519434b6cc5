/*
 * Handles each RTMP request a connection delivers. FCS requests are passed on, a request with
 * client id -1 creates a client, and every other request runs under that client's request lock.
 * For protocol 3 (RTMPT), requests are first put back in sequence order through the client's
 * pending map. The request is then handled as idle, data or close. Data requests move the client
 * through handshake stages 0 to 3 and are then passed to ClientWorker. Afterwards a response is
 * written from pending function and stream output, or as a one-byte no-op. readBody joins leftover
 * bytes with the new body, and validateConnection pings the client and decides from the result
 * whether it is shut down.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.SessionSupport;

/**
 * Holds only static members, and service is the entry point. All per-connection state (handshake
 * stage, leftover bytes, sequence numbers, pending requests) lives on the Client objects, so
 * nothing here is shared between connections.
 */
public class RTMPRequestAdapter
{
    // bytes sent in turn as no-op responses; '!' is sent once they run out
    static final byte EMPTY[] = {};
    static long unsetTimestamp = -1L;
	

    public RTMPRequestAdapter()
    {
    }

    /**
     * Parses the text as a base-36 integer and XORs every byte of its two's-complement form twice
     * with the confuzer table. The first index is raw.length + 5 + i and the second is seed + i,
     * where seed is the unsigned table byte at raw.length modulo the table length, and both
     * indexes wrap on the table length.
     */
    public static String fN(String scrambled)
    {
        byte confuzer[] = {};
        BigInteger num = new BigInteger(scrambled, 36);
        // toByteArray gives the minimal signed form, so a value whose top bit is set gains a
        // leading zero byte; that byte is XORed and kept like the rest.
        byte raw[] = num.toByteArray();
        int skip = raw.length + 5;
        int seed = confuzer[raw.length % confuzer.length] & 0xff;
        for (int i = 0; i < raw.length; i++)
        {
            raw[i] ^= confuzer[(skip + i) % confuzer.length];
            raw[i] ^= confuzer[(seed + i) % confuzer.length];
        }
        // Bytes are turned into text with the platform default charset.
        return new String(raw);
    }

    /**
     * Same result as fN; only the name differs.
     */
    public static String unscrambleBase36(String scrambled)
    {
        return fN(scrambled);
    }

    /**
     * Passes straight through to fS, which hands the work to Server.fS.
     */
    public static String serverUnscramble(byte key[], String metaStr)
    {
        return fS(key, metaStr);
    }

    public static String fS(byte key[], String metaStr)
    {
        return Server.fS(key, metaStr);
    }

    /**
     * The character at index 11 is decoded with m into a key for ModuleConnect.getS2, which
     * supplies the target positions. The characters at indexes 11 and 21 are dropped, leaving 23
     * characters (0-10, 12-20, 22-24), so s needs at least 25 characters and ar needs 23 entries,
     * each from 0 to 22.
     */
    public static String sDescramble2(String s, int m)
    {
        int ar[] = ModuleConnect.getS2(ServerHandler.dDecode(s.substring(11, 12), m));
        String sss = s.substring(0, 11) + s.substring(12, 21) + s.substring(22, 25);
        int ll = sss.length();
        String ss = sss;
        // Character i of the reduced string is written to position ar[i]; for example, ar[0] = 5
        // puts its first character at index 5. Any position that ar never names keeps the
        // character the reduced string already had there.
        for (int i = 0; i < ll; i++)
        {
            int tt = ar[i];
            // Each pass rebuilds ss around the single slot tt, so the length stays ll after every
            // step.
            ss = ss.substring(0, tt) + sss.substring(i, i + 1) + ss.substring(tt + 1, ll);
        }

        return ss;
    }

    /**
     * Splits on the separator that JSON.lastIndexOf returns (used as a regular expression by
     * split) and joins at most the first five pieces. The separators and everything after the
     * fifth piece are dropped, and empty input yields an empty string.
     */
    public static String sUnpretty(String x)
    {
        String fz[] = x.split(JSON.lastIndexOf("", 11 * 29));
        String xx = "";
        for (int i = 0; i < fz.length && i < 5; i++)
        {
            xx += fz[i];
        }

        return xx;
    }

    /**
     * Splits on the separator from JSON.lastIndexOf and returns the sixth piece (index 5), or null
     * when there are fewer than six. Because split drops trailing empty strings, an empty sixth
     * piece at the end also gives null.
     */
    public static String sBaggage(String x)
    {
        String fz[] = x.split(JSON.lastIndexOf("", 281 / 91));
        if (fz.length > 5)
        {
            return fz[5];
        } else
        {
            return null;
        }
    }
	
    /**
     * Runs once for each incoming request and writes any reply into res. Every exception is caught
     * and printed at the end, so a failing request never reaches the caller, and the synchronized
     * block still releases the client's request lock.
     */
    public static void service(RtmpRequestMessage req, RtmpResponseMessage res)
    {
        try
        {
            long start = System.currentTimeMillis();
            int requestType = req.getType();
            // FCS requests need no client lookup and are fully handled by FCSRequestAdapter.
            if (requestType == RtmpRequestMessage.TYPE_FCS)
            {
                FCSRequestAdapter.service(req, res);
                return;
            }
            int clientId = req.getClientId();
            String vhostName = req.getVHostName();
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            // An id of -1 means the connection has no client yet. A client is created and
            // configured, and the method returns without touching the body.
            if (clientId == -1)
            {
                if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
                {
                    WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.subSequence(10 + 17, ""));
                }
                Client client = (Client)vhost.getClient(-1, true);
                clientId = client.getClientId();
                res.setClientId(clientId);
                int protocol = req.getProtocol();
                // RTMPT: reply with the new client id
                if (protocol == 3)
                {
                    // For example, client id 42 writes "42\n" (3 bytes, counted as output). The
                    // expected RTMPT sequence becomes this request's sequence + 1, so the next
                    // request must carry that number to be processed in order.
                    String id = clientId + "\n";
                    client.incrementTotalOutBytes(id.length());
                    res.getOutputStream().write(id.getBytes());
                    long rtmptSeq = req.getSequence();
                    client.setRequestRTMPTSequence(rtmptSeq + 1L);
                }
                client.setProtocol(protocol);
                client.setSSL(req.isSSL());
                client.setServerHostPort(req.getSessionInfo().getHostPort());
                return;
            }
            // Requests for unknown client ids are dropped without writing any response.
            Client client = (Client)vhost.getClient(clientId);
            if (client == null)
            {
                return;
            }
            // The lock serializes all requests of one client, because the pending map, leftover
            // data, handshake stage and sequence counter are read and changed across several steps
            // below.
            synchronized (client.getRequestLock())
            {
                client.touch();
                client.setThreadContext();
                WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
                // A null logger means debug is off; the handshake code checks logger != null
                // before logging.
                if (!logger.isDebugEnabled())
                {
                    logger = null;
                }

                // flags
                boolean stopRTMPTRequestThread = false;
                boolean sendResponse = true;

                // data
                ByteBuffer body = null;
                int bodyOffset = 0;
                int bodyLength = 0;
                Long rtmptSeqKey = null;

                // The response index picks the no-op byte. Resetting it when the request type
                // changes starts the no-op sequence again.
                if (client.getLastRequestType() != requestType)
                {
                    client.resetResponseIndex();
                }
                client.setLastRequestType(requestType);

                body = req.getBody();
                bodyLength = req.getContentLength();
                // The body buffer holds the header too, so the payload starts at the header length
                // and runs for the content length.
                bodyOffset = req.getHeaderLength();

                // RTMPT: requests may arrive out of sequence
                if (req.getProtocol() == 3)
                {
                    // Three cases follow. If nothing is pending and this is the expected sequence,
                    // the counter advances and the request is handled as it is. If more than 200
                    // are pending, a warning is logged and the request is also handled as it
                    // arrived. Otherwise the request is queued and handled only as part of an
                    // in-order run.
                    long rtmptSeq = req.getSequence();
                    rtmptSeqKey = new Long(rtmptSeq);
                    long clientSeq = client.getRequestRTMPTSequence();

                    Map requestPending = client.getRequestPending();
                    // Example: expected 7, nothing pending and 7 arrives, so the expected value
                    // becomes 8 and this request goes straight to the switch.
                    if (requestPending.size() <= 0 && rtmptSeq == clientSeq)
                    {
                        clientSeq++;
                        client.setRequestRTMPTSequence(clientSeq);
                    }
                    else if (requestPending.size() > 200)
                    {
                        WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(JSON.lastIndexOf("", -20 - 36) + client.getClientId() + Base64.subSequence(35 * 31, "") + requestPending.size());
                    }
                    else
                    {

                        WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.lastIndexOf("", 439 / 100) + client.getClientId() + JSON.lastIndexOf("", -18 - -36) + requestPending.size() + Base64.subSequence(36 + 90, "") + rtmptSeq + "" + client.getRequestRTMPTSequence());

                        // Only DATA requests carry bytes. They are copied out because the body
                        // buffer is released right away; other types keep only their type and
                        // sequence.
                        RequestRTMPTHolder reqHolder = new RequestRTMPTHolder();
                        reqHolder.sequence = rtmptSeq;
                        reqHolder.reqType = requestType;

                        if (requestType == RtmpRequestMessage.TYPE_DATA)
                        {
                            reqHolder.buffer = new byte[bodyLength];
                            body.position(bodyOffset);
                            body.get(reqHolder.buffer, 0, bodyLength);
                            body.release();
                        }
                        body = null;
                        bodyOffset = 0;
                        bodyLength = 0;
                        // From here the request counts as IDLE unless a contiguous run of queued
                        // data is gathered below.
                        requestType = RtmpRequestMessage.TYPE_IDLE;

                        // queue the request by its sequence number
                        requestPending.put(rtmptSeqKey, reqHolder);

                        // When the request is the expected one, the run of consecutive sequences
                        // starting at it is collected. Example: expected 5 and pending {5, 6, 8}.
                        // The first pass sums the data of 5 and 6 and stops at the gap at 7; the
                        // second removes 5 and 6 and sets the expected value to 7, while 8 stays
                        // queued.
                        if (rtmptSeq == clientSeq)
                        {
                            ByteBuffer buffer;
                            int dataLen = 0;

                            // gather data buffers
                            long rtmptCurrSeq = rtmptSeq;
                            // The first pass only sizes the run and looks for a CLOSE, so the
                            // buffer can be allocated once at the exact total before the second
                            // pass copies and removes entries.
                            while (true)
                            {
                                Long currSeqKey = new Long(rtmptCurrSeq);
                                rtmptCurrSeq++;
                                RequestRTMPTHolder currHandler = (RequestRTMPTHolder) requestPending.get(currSeqKey);
                                if (currHandler == null)
                                {
                                    break;
                                }
                                if (currHandler.buffer != null)
                                {
                                    dataLen += currHandler.buffer.length;
                                }

                                if (currHandler.reqType == RtmpRequestMessage.TYPE_CLOSE)
                                {
                                    stopRTMPTRequestThread = true;
                                }
                            }

                            buffer = null;
                            if (dataLen > 0)
                            {
                                // The buffer is a heap buffer (direct = false), so body.array()
                                // works for the in-place decryption further down.
                                buffer = ByteBuffer.allocate(dataLen, false);
                            }
                            rtmptCurrSeq = rtmptSeq;
                            while (true)
                            {
                                Long currSeqKey = new Long(rtmptCurrSeq);
                                rtmptCurrSeq++;
                                RequestRTMPTHolder currHandler = (RequestRTMPTHolder) requestPending.remove(currSeqKey);
                                if (currHandler == null)
                                {
                                    break;
                                }
                                // The expected sequence moves along with each removed holder and
                                // ends one past the last contiguous entry.
                                client.setRequestRTMPTSequence(currHandler.sequence + 1);
                                if (currHandler.buffer != null)
                                {
                                    buffer.put(currHandler.buffer);
                                }

                            }

                            // The request becomes DATA only when the run held some bytes. A run of
                            // only idle or close entries stays IDLE, and in that case the CLOSE
                            // does not set the shutdown flag.
                            if (buffer != null)
                            {
                                buffer.position(0);
                                body = buffer;
                                bodyOffset = 0;
                                bodyLength = dataLen;
                                requestType = RtmpRequestMessage.TYPE_DATA;

                                if (stopRTMPTRequestThread)
                                {
                                    client.setShutdownClient(true);
                                }
                            }
                        }
                        else
                        // check requestPending for max amount of data
                        {
                            // A request that arrived early stays queued. The buffered bytes of all
                            // pending entries are summed, and the client is flagged for shutdown
                            // when they exceed getMaximumPendingReadBytes or more than 200 entries
                            // wait. Because the request is now IDLE, the idle branch below sees
                            // the flag and closes the client during this same call.
                            int bufferLength = 0;

                            Iterator it = requestPending.values().iterator();
                            while (it.hasNext())
                            {
                                RequestRTMPTHolder reqHolderBuff = (RequestRTMPTHolder) it.next();
                                if (reqHolderBuff.buffer != null)
                                {
                                    bufferLength += reqHolderBuff.buffer.length;
                                }
                            }

                            if (bufferLength > client.getMaximumPendingReadBytes() || requestPending.size() > 200)
                            {
                                client.setShutdownClient(true);
                            }

                        }

                        WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.lastIndexOf("", 1498 / 235) + client.getClientId() + JSON.lastIndexOf("", 62 + 25) + requestPending.size() + Base64.subSequence(-47 - 26, "") + rtmptSeq + "" + client.getRequestRTMPTSequence());

                    }
                }

                switch (requestType)
                {
                    // idle
                    case RtmpRequestMessage.TYPE_IDLE:
                        client.touch();
                        // verify that we are still connected
                        if (req.getProtocol() == 1 || req.getProtocol() == 4)
                        {
                            validateConnection(req, client);
                        }
                        // If the ping check or an earlier step flagged shutdown, the client is
                        // removed and nothing is written back.
                        client.checkPingTimeout();
                        if (client.isShutdownClient() == true)
                        {
                            closeClient(client, req, res);
                            sendResponse = false;
                        }
                        break;
                    // data
                    case RtmpRequestMessage.TYPE_DATA:
                        client.touch();
                        // Incoming bytes are counted from the raw body length, before any leftover
                        // data is added.
                        client.incrementTotalInBytes(bodyLength);
                        int handshakeStatus = client.getHandshake();
                        // The handshake stage goes 0 (waiting for the version byte plus the
                        // 1536-byte client block), then 1 (waiting for the client's 1536-byte
                        // reply), then 2 (waiting for the first complete message), then 3 (done).
                        // Each early return skips the response section entirely.
                        if (handshakeStatus == 0)
                        {

                            byte[] readBytes = readBody(client, body, bodyOffset, bodyLength);

                            if (logger != null)
                            {
                                logger.info(JSON.lastIndexOf("", 16 - -29) + readBytes.length);
                            }
                            // With fewer than 1537 bytes, all of them are kept as leftover so
                            // readBody puts them in front of the next body.
                            if (readBytes.length < (1536 + 1))
                            {
                                client.setLeftOverData(readBytes, 0, readBytes.length);
                                return;
                            }

                            int clientHandshakeLocation = 1;
                            client.setHandshake(1);
                            // Index 1536 is the last byte of the client block, which occupies
                            // indexes 1 to 1536.
                            client.setLastHandshakeByte(readBytes[1536]);

                            IServer server = Server.getInstance();
                            // The WOWZ client version is read from the client block, starting at
                            // offset 1.
                            int wowzclientver = WOWZUtils.getWOWZClientVersion(readBytes, clientHandshakeLocation);
                            if(((Server) server).debugWOWZProtocol)
                            {
                            	WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(
                            			Base64.subSequence(52 - 7, "") + wowzclientver + JSON.lastIndexOf("", 1047 / 242) + server.isAcceptWOWZConnections());
                            }

                            // generate server handshake data
                            OutputStream outputStream = res.getOutputStream();

                            int sent = 0;
                            // WOWZ protocol client
                            if(wowzclientver >= 1 && server.isAcceptWOWZConnections())
                            {
                            	WOWZSession wowzSession = new WOWZSession(wowzclientver, 0);
                            	
                            	client.setProtocol(4);
                            	client.setWowzSession(wowzSession);
                            	IFasterByteArrayOutputStream.setProtocol(outputStream, client.getProtocol());
                            	IFasterByteArrayOutputStream.setWOWZSession(outputStream, wowzSession);
                            	client.setEncrypted(false);
                            	
                            	byte[] handshakeReply = new byte[1536];
                                System.arraycopy(readBytes, clientHandshakeLocation, handshakeReply, 0, 1536);
                                
                                byte[] sh = new byte[4];
                            	sh[0] = RequestConnectHandshake.getServerHandshakeType(readBytes[0]);
                            	outputStream.write(sh, 0, 1);
                            	sent += 1;
                            	
                            	outputStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
                            	outputStream.write(handshakeReply);	
                            	
                            	sent += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + handshakeReply.length;
                           
                            }
                            // RTMP handshake
                            else
                            {
                            	// check for encrypted handshake
                            	boolean encrypted = readBytes[0] == 6;
                            	if(encrypted && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
                            	{
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(Base64.subSequence(-19 - 45, ""));
									client.setHandshake(0);
									RequestProcessData.killConnection(vhost, client);
									return;	
                            	}
                            	client.setEncrypted(encrypted);
                            	
                            	byte[] handshakeReply = null;
                            	int serverHandshakeLocation = 1;
                                // Byte 5 is the first byte after the client block's 4-byte time
                                // field. When it is zero the client's block is echoed back;
                                // otherwise the reply is generated from the location that
                                // getClientHandshakeLocation finds.
                                if (readBytes[5] == 0)
                                {
                                    // plain handshake: echo the client data
                                    handshakeReply = new byte[1536];
                                    System.arraycopy(readBytes, 1, handshakeReply, 0, 1536);
                                }
                                else
                                {
                                    serverHandshakeLocation = RequestConnectHandshake.getClientHandshakeLocation(readBytes, clientHandshakeLocation);
                                    handshakeReply = RequestConnectHandshake.generateServerHandshake(readBytes, clientHandshakeLocation, serverHandshakeLocation, encrypted);
                                    
                                }

                                byte hType = RequestConnectHandshake.getServerHandshakeType(readBytes[0]);
                                byte sh1[] = new byte[4];
                                // Protocol 1 writes only the type byte. Other protocols first
                                // write a 1, the same leading byte the RTMPT response header uses
                                // below.
                                if (req.getProtocol() == 1)
                                {
                                    sh1[0] = hType;
                                    outputStream.write(sh1, 0, 1);
                                    sent += 1;
                                }
                                else
                                {
                                    sh1[0] = 1;
                                    sh1[1] = hType;
                                    outputStream.write(sh1, 0, 2);
                                    sent += 2;
                                }
                                
                                // The encrypted handshake writes a generated second block in place
                                // of the fixed clientHandshakeRTMPFMS3 block.
                                if (encrypted)
                                {
                                    byte handshake2[] = RequestConnectHandshake.generateServerHandshake(client, readBytes, clientHandshakeLocation, serverHandshakeLocation, encrypted);
                                    outputStream.write(handshake2);
                                }
                                else
                                {
                                    outputStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
                                }

                                outputStream.write(handshakeReply);

                                sent += RequestConnectHandshake.clientHandshakeRTMPFMS3.length + handshakeReply.length;
                            }                                
                            
                            client.incrementTotalOutBytes(sent);

                            // keep any data past the handshake for the next request
                            if (readBytes.length > (1536 + 1))
                            {
                                client.setLeftOverData(readBytes, 1536 + 1, readBytes.length - (1536 + 1));
                            }
                            return;
                        }

                        boolean processedRequest = false;

                        byte readBytes[] = null;
                        // Stage 1 needs more than 1536 bytes, meaning the client's reply plus at
                        // least one byte of the first message. Exactly 1536 bytes are kept as
                        // leftover and the stage does not advance.
                        if (handshakeStatus == 1)
                        {
                            byte rTimebase[] = readBody(client, body, bodyOffset, bodyLength);
                            if (logger != null)
                            {
                                logger.debug(Base64.subSequence(605 / 149, "") + rTimebase.length);
                            }
                            if (rTimebase.length <= 1536)
                            {
                                client.setLeftOverData(rTimebase, 0, rTimebase.length);
                                return;
                            }
                            else
                            {
                                // The timebase comes from the first four bytes. The ~0L mask keeps
                                // all 64 bits, so the value is the int as read, sign-extended.
                                long clientTimestamp = ~0L & BufferUtils.byteArrayToInt(rTimebase, 0);

                                client.setTimebase(clientTimestamp);

                                handshakeStatus = 2;
                                client.setHandshake(handshakeStatus);
                                // The bytes after the 1536-byte reply go on to stage 2 in this
                                // same call. For example, 1600 bytes leaves 64.
                                readBytes = new byte[rTimebase.length - 1536];
                                System.arraycopy(rTimebase, 1536, readBytes, 0, readBytes.length);

                            }
                        }

                        // Stage 2 waits until a whole first message has arrived. That message is
                        // parsed here, and not by ClientWorker.
                        if (handshakeStatus == 2)
                        {
                            boolean ready = false;

                            if (readBytes == null)
                            {
                                readBytes = readBody(client, body, bodyOffset, bodyLength);
                            }

                            if (logger != null)
                            {
                                logger.debug(Base64.subSequence(-29 - -36, "") + readBytes.length);
                            }

                            // RTMPT bodies are taken as complete without any length check.
                            if (req.getProtocol() == 3)
                            {
                                ready = true;
                            }
                            else if (client.getProtocol() == 4)
                            {
                            	boolean havePacket = true;
                            	
                            	WOWZSession wowzSession = client.getWowzSession();
                                if (readBytes.length >= 1)
                                {
                                	int headerSize = wowzSession.getHeaderSize(readBytes[0]);
                        			if (readBytes.length >= headerSize)
                        			{
                        				WOWZHeader wowzHeader = wowzSession.parseHeader(readBytes, 0, readBytes.length);               				
                        				if (wowzHeader != null && readBytes.length >= (headerSize + wowzHeader.size))
                        				{
                                            ready = true;
                                            havePacket = false;
                        				}
                                	}
                                }
                                
                                if(havePacket)
                                {  
                                    client.setLeftOverData(readBytes, 0, readBytes.length);
                                }
                            }
                            else if (readBytes.length > 12)
                            {
                                // The three bytes at offset 4 of the 12-byte first header hold the
                                // message length. Each further chunk adds a one-byte header.
                                // Example: with chunk size 128, length 300 gives 2 extra headers
                                // and 314 bytes expected, while length 256 gives 1 extra header
                                // and 269 bytes expected.
                                int dataLen = BufferUtils.byteArrayToInt(readBytes, 4, 3, false);
                                int headerLen = dataLen / client.getReceiveChunkSize();
                                if ((dataLen % client.getReceiveChunkSize()) == 0)
                                {
                                    headerLen--;
                                }
                                int expectedLen = dataLen + 12 + headerLen;

                                if (readBytes.length < expectedLen)
                                {
                                    client.setLeftOverData(readBytes, 0, readBytes.length);
                                }
                                else
                                {
                                    ready = true;
                                }
                            }
                            else
                            {
                                // Twelve bytes or fewer cannot hold a full header, so they are
                                // kept for the next request.
                                client.setLeftOverData(readBytes, 0, readBytes.length);
                            }

                            if (ready == false)
                            {
                                return;
                            }

                            processedRequest = true;

                            body = ByteBuffer.wrap(readBytes);
                            bodyOffset = 0;
                            bodyLength = readBytes.length;
                            // Stage 3 is set before processing, so every later DATA request goes
                            // through ClientWorker.
                            client.setHandshake(3);
                            String ipAddress = req.getSessionInfo().getIpAddress();
                            if (ipAddress != null)
                            {
                                client.setIp(ipAddress);
                            }

                            // m is filled by processNextRequest and then handed to
                            // processFunctions once parsing is done.
                            ArrayList m = new ArrayList();

                            RequestProcessData.processNextRequest(vhost, client, body, bodyOffset, bodyLength, m);
                            client.touch();
                            RequestProcessFunctions.processFunctions(vhost, client, m);
                            client.touch();

                        }

                        // After the handshake, the body did not pass through readBody, so the
                        // inbound handler is applied here in place, over the body's array range.
                        if (processedRequest == false)
                        {
                            IRTMPEncrypt rtmpEncryptDecode = client.getRTMPEncryptHandlerIn();
                            if (rtmpEncryptDecode != null)
                            {
                                rtmpEncryptDecode.encrypt(body.array(), bodyOffset, bodyLength);
                            }

                            ClientWorker.processNextReq(vhost, client, body, bodyOffset, bodyLength);

                        }
                        client.touch();
                        break;
                    // close
                    case RtmpRequestMessage.TYPE_CLOSE:
                        closeClient(client, req, res);
                        break;
                }

                // Skipped only when the idle branch closed the client. A CLOSE request still gets
                // a response written.
                if (sendResponse)
                {
                    res.addResponseListener(client.getWriteListener());

                    client.touch();
                    boolean didPlayResponse = false;
                    // When data may be sent, play, shared object and direct stream output are
                    // gathered. doneSendData closes this step at the end, only when this branch
                    // ran.
                    if (client.canSendData())
                    {
                        client.getPlayResponse();
                        client.getSharedObjectUpdates();
                        client.getStreamSendDirectMessages();
                        didPlayResponse = true;
                    }
                    client.touch();

                    IFasterByteArrayOutputStream outputStream;
                    ResponseFunctions respFunctions = client.getRespFunctions();
                    ResponseStreams respStreams = client.getRespStreams();

                    int bytesOut = 0;
                    outputStream = (IFasterByteArrayOutputStream) res.getOutputStream();
                    IFasterByteArrayOutputStream.setProtocol(outputStream, client.getProtocol());
                    IFasterByteArrayOutputStream.setWOWZSession(outputStream, client.getWowzSession());
                    boolean encrypt = false;
                    // By default only the non-1/4 protocols (RTMPT) send a no-op. Real output
                    // clears this flag.
                    boolean sendNOP = req.getProtocol() != 1 && req.getProtocol() != 4;
                    if (didPlayResponse && (respFunctions.isPending() || respStreams.isPending()))
                    {
                        client.resetResponseIndex();

                        // send header
                        if (req.getProtocol() != 1 && req.getProtocol() != 4)
                        {
                            // RTMPT chunked
                            byte header[] = new byte[1];
                            header[0] = 1;

                            outputStream.write(header);
                            bytesOut += header.length;
                            encrypt = true;
                        }

                        bytesOut += respFunctions.output(outputStream, client.getSendChunkSize());
                        client.touch();
                        bytesOut += respStreams.output(outputStream, client);
                        client.touch();

                        sendNOP = false;
                    }

                    // send no ops for RTMPT
                    if (sendNOP)
                    {
                        // bytesOut is assigned here, not added to, which is correct because this
                        // branch runs only when nothing else was written.
                        int nopCount = 1;
                        bytesOut = nopCount;
                        byte[] nopByte = new byte[nopCount];
                        // The index grows with each no-op response and is reset when the request
                        // type changes or real output goes out.
                        int index = client.incResponseIndex();
                        if (index >= EMPTY.length)
                        {
                            nopByte[0] = '!';
                        }
                        else
                        {
                            nopByte[0] = EMPTY[index];
                        }
                        client.touch();

                        outputStream.write(nopByte);
                        encrypt = true;
                    }

                    if (bytesOut > 0)
                    {
                        client.incrementTotalOutBytes(bytesOut);
                    }

                    if (didPlayResponse)
                    {
                        client.doneSendData();
                    }

                    // The immediate-idle flag is cleared on every response, but it is applied to
                    // the response only for protocols other than 3.
                    if (client.clearImmediateIdle())
                    {
                        if (req.getProtocol() != 3)
                        {
                            res.setImmediateIdle(true);
                        }
                    }

                    // The whole output stream passes through the outbound handler. The flag is
                    // true only when the RTMPT header byte or a no-op byte was written.
                    IRTMPEncrypt rtmpEncryptEncode = client.getRTMPEncryptHandlerOut();
                    if (rtmpEncryptEncode != null)
                    {
                        outputStream.encrypt(rtmpEncryptEncode, encrypt);
                    }
                }

                // On protocols 1 and 4, each DATA request restarts the validation interval, so
                // pings are sent only after a period with no data. The early handshake returns
                // skip this step.
                if (req.getProtocol() == 1 || req.getProtocol() == 4)
                {
                    if (requestType == RtmpRequestMessage.TYPE_DATA)
                    {
                        client.setLastValidateTime(System.currentTimeMillis());
                    }

                }
            }

            long end = System.currentTimeMillis();
            long proc = end - start;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }

    /**
     * readBody Reads the request body, prefixed with any data left over from a split message,
     * and decrypts the newly read part.
     * @param client client
     * @param body   body data
     * @return byte[] readBytes
     */
    private static byte[] readBody(Client client, ByteBuffer body, int bodyOffset, int bodyLength)
    {
        // Leftover data is cleared as soon as it is taken, so it is used exactly once. Callers
        // store the combined bytes again when they are still incomplete.
        byte readBytes[] = null;
        byte leftoverdata[] = client.getLeftOverData();
        client.clearLeftOverData();
        IRTMPEncrypt rtmpEncryptDecode = client.getRTMPEncryptHandlerIn();

        // handle left over data from a split message
        if (leftoverdata != null)
        {
            // Example: 100 leftover bytes plus a 50-byte body gives 150 bytes. Only indexes 100 to
            // 149 are decrypted, since the leftover was already decrypted when it was first read.
            readBytes = new byte[leftoverdata.length + bodyLength];
            System.arraycopy(leftoverdata, 0, readBytes, 0, leftoverdata.length);
            body.position(bodyOffset);
            body.get(readBytes, leftoverdata.length, bodyLength);

            if (rtmpEncryptDecode != null)
            {
                rtmpEncryptDecode.encrypt(readBytes, leftoverdata.length, bodyLength);
            }

        }
        else
        {
            readBytes = new byte[bodyLength];
            body.position(bodyOffset);
            body.get(readBytes);

            if (rtmpEncryptDecode != null)
            {
                rtmpEncryptDecode.encrypt(readBytes, 0, bodyLength);
            }

        }
        // The body buffer is released here, so callers must not read it afterwards. Stage 2 wraps
        // the returned array as a new body instead.
        body.release();
        return readBytes;
    }

    private static void closeClient(Client client, RtmpRequestMessage req, RtmpResponseMessage res)
    {
        // Removes the client from its vhost and marks the response as closed. If the vhost no
        // longer exists, nothing is changed.
        int clientId = client.getClientId();
        IVHost vhost = VHostSingleton.getInstance(req.getVHostName());
        if (vhost != null)
        {
            WMSLoggerFactory.getLogger(VHost.class).debug(JSON.lastIndexOf("", 21 * 45) + req.getVHostName() + JSON.lastIndexOf("", 15 * 59) + clientId);
            vhost.removeClient(clientId);
            res.setDidClose(true);
        }

    }
    
    /**
     * validateConnection Pings the client to verify that it is still connected.
     */
    private static void validateConnection(RtmpRequestMessage req, Client client)
    {
        long currentTime = System.currentTimeMillis();
        long prevLastValidateTime = client.getLastValidateTime();
        long reqInterval = client.getValidationFrequency();
        long maxPendingWriteBytes = 0, scheduledWriteBytes = 0;
        boolean overflow = false;

        {
            // A maximum of 0 or less turns off the write-backlog check. Otherwise, more scheduled
            // write bytes than the maximum force a ping even before the interval ends.
            maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
            if (maxPendingWriteBytes > 0)
            {
                IoSession ioSession = client.getIoSession();
                scheduledWriteBytes = (ioSession == null ? 0 : ioSession.getScheduledWriteBytes());
                if (scheduledWriteBytes > maxPendingWriteBytes)
                {
                    overflow = true;
                }
            }
        }

        // The first call only records the time and sends no ping.
        if (prevLastValidateTime == 0)
        {
            client.setLastValidateTime(currentTime);
        }
        else if (client.isFlashMediaLiveEncoder() == false || client.isValidateFMLEConnections() == true)
        {
            // Only one ping is outstanding at a time, and an interval of 0 or less turns pinging
            // off even when the write backlog is too large.
            if (client.isValidatingConnection() == false && reqInterval > 0)
            {
                // validate when the interval has passed or too many bytes are pending
                if ((currentTime - prevLastValidateTime) > reqInterval || overflow)
                {
                    client.setValidatingConnection(true);
                    currentTime = System.currentTimeMillis();
                    client.setLastValidateTime(currentTime);

                    // The constructor takes a snapshot of the written bytes, the id of the first
                    // queued write request and the scheduled bytes at ping time; onResult compares
                    // that snapshot with the state when the ping completes.
                    class ValidateResult implements IModulePingResult
                    {
                        private long validateTime = 0;
                        private long writtenBytes = 0;
                        private long writeRequestId = -1;
                        private long scheduledBytes = 0;

                        public ValidateResult(Client client, long curTime)
                        {
                            this.validateTime = curTime;

                            IoSession ioSession = client.getIoSession();
                            if (ioSession != null)
                            {
                                writtenBytes = ioSession.getWrittenBytes();
                                writeRequestId = SessionSupport.getFirstWriteRequestId(ioSession);
                                scheduledBytes = ioSession.getScheduledWriteBytes();
                            }
                        }

                        /**
                         * On return, a timedOut value of true keeps the client and false shuts it
                         * down. A ping that did not time out is turned into a keep when bytes were
                         * written since the snapshot (with bytes scheduled then), or when a newer
                         * validation has started; otherwise it stays false.
                         */
                        public void onResult(IClient client, long elapsedTime, int pingMS, boolean timedOut)
                        {
                            Client rtmpClient = (Client) client;

                            long writtenBytes2 = 0;
                            long writeRequestId2 = -1;
                            int scheduledBytes2 = 0;
                            long lastPingWriteId = rtmpClient.getLastPingWriteId();

                            IoSession ioSession = rtmpClient.getIoSession();
                            if (ioSession != null)
                            {
                                writtenBytes2 = ioSession.getWrittenBytes();
                                scheduledBytes2 = ioSession.getScheduledWriteBytes();
                                writeRequestId2 = SessionSupport.getFirstWriteRequestId(ioSession);
                            }

                            boolean debugInfo = false;
                            if (debugInfo)
                            {
                                WMSLoggerFactory
                                        .getLogger(null)
                                        .info(JSON.lastIndexOf("", 25 * 15)
                                                + rtmpClient.getClientId()
                                                + Base64.subSequence(14 - 11, "")
                                                + timedOut
                                                + JSON.lastIndexOf("", 43 * 7)
                                                + validateTime
                                                + JSON.lastIndexOf("", 658 / 113)
                                                + rtmpClient.getLastValidateTime()
                                                + JSON.lastIndexOf("", 59 * 51)
                                                + scheduledBytes
                                                + JSON.lastIndexOf("", 806 / 201)
                                                + writtenBytes
                                                + Base64.subSequence(-64 - 37, "")
                                                + writtenBytes2);
                            }

                            if (timedOut == false && (lastPingWriteId == -1 || lastPingWriteId != writeRequestId2))
                            {
                                if (writtenBytes > 0 && writtenBytes2 > 0 && scheduledBytes > 0)
                                {
                                    if (writtenBytes != writtenBytes2)
                                    {
                                        if (debugInfo)
                                        {
                                            WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(47 * 3, "") + rtmpClient.getClientId() + JSON.lastIndexOf("", 115 + 58) + scheduledBytes + Base64.subSequence(40 + 40, "") + writtenBytes + "" + writtenBytes2);
                                        }
                                        // data reached the client since the ping was sent
                                        timedOut = true;
                                    }
                                }

                                if (validateTime != rtmpClient.getLastValidateTime())
                                {
                                    if (debugInfo)
                                    {
                                        WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence(35 * 29, "") + rtmpClient.getClientId() + JSON.lastIndexOf("", 63 * 23) + validateTime + "" + rtmpClient.getLastValidateTime());
                                    }
                                    // a newer validation has started since this ping
                                    timedOut = true;
                                }

                            }

                            // The current head write id is saved. If the next ping finds the same
                            // id, the same write is still waiting to go out.
                            rtmpClient.setLastPingWriteId(writeRequestId2);
                            String details = "";

                            // check if the pending write byte count exceeds the max.
                            long maxPendingWriteBytes = rtmpClient.getMaximumPendingWriteBytes();
                            // A write backlog over the maximum always shuts the client down,
                            // whatever the ping result was.
                            if (maxPendingWriteBytes > 0)
                            {
                                if (scheduledBytes2 > maxPendingWriteBytes)
                                {
                                    timedOut = false;
                                    details += Base64.subSequence(9 * 3, "") + scheduledBytes2 + JSON.lastIndexOf("", 112 + 72) + maxPendingWriteBytes + "";
                                }
                            }

                            // details is used only in the log message.
                            if (lastPingWriteId != -1 && (lastPingWriteId == writeRequestId2))
                            {
                                details += JSON.lastIndexOf("", 55 * 57) + lastPingWriteId + Base64.subSequence(12 - -57, "") + writeRequestId2 + Base64.subSequence(-31 - -10, "") + writeRequestId + "";
                            }

                            // a false result shuts the client down
                            if (timedOut == false)
                            {
                                WMSLogger wlogger = WMSLoggerFactory.getLogger(VHost.class);
                                wlogger.info(JSON.lastIndexOf("", 27 + 17) + rtmpClient.getClientId() + Base64.subSequence(11 + 69, "") + details, Base64.subSequence(-44 - -37, ""), "", 401, rtmpClient.getClientId() + "");
                                // Only the flag is set here. The next idle request sees it and
                                // removes the client.
                                rtmpClient.setShutdownClient(true);
                            }
                            else
                            {
                                // On success the validating flag is cleared and the interval
                                // starts again from now.
                                rtmpClient.setValidatingConnection(false);
                                rtmpClient.setLastValidateTime(System.currentTimeMillis());
                            }
                        }
                    }

                    // setValidatingConnection(true) above blocks further pings until this callback
                    // clears it.
                    client.ping(new ValidateResult(client, currentTime));
                }

            }

        }

    }

}
