/*
 * Holds one SIP request received over an RTMP connection and parses it from a byte range on
 * construction. The constructor keeps the buffer and range, then parseHeaders finds the blank line
 * ending the headers and records its byte length. It also stores the request line parts and each
 * two-part header line in a map under the lower-cased name, and copies three specific header
 * values into fields. Accessors read that map, and getBodyAsString uses the recorded header length
 * to find the body in the same buffer. The static fullParseHeader and quickParseHeader parse raw
 * bytes without building an object.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage {
    public final static int METHOD_UNKNOWN = 0;
    public final static int METHOD_INVITE = 1;
    public final static int METHOD_ACK = 2;
    public final static int METHOD_CANCEL = 3;
    public final static int METHOD_OPTIONS = 4;
    public final static int METHOD_BYE = 5;
    public final static int METHOD_REFER = 6;
    public final static int METHOD_NOTIFY = 7;
    public final static int METHOD_MESSAGE = 8;
    public final static int METHOD_SUBSCRIBE = 9;
    public final static int METHOD_INFO = 10;
    public final static int METHOD_REGISTER = 11;

    /**
     * Header names are lower-cased before storing, so lookups need lower-case keys, and a repeated
     * header keeps only its last value.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    private String requestUri = "";
    private int method = METHOD_UNKNOWN;
    /**
     * Bytes from offset through the end of the blank line after the headers; stays 0 when no blank
     * line is found, and the body is then read from offset itself.
     */
    private int headerLength = 0;
    private int numericHeaderValue = 0;
    private String matchedHeaderValue = "";
    private String otherHeaderValue = "";
    /**
     * The whole received buffer is held, so getBodyAsString can read the body from it after
     * construction.
     */
    private byte[] data = null;
    private int offset = 0;
    private int length = 0;
    private RtmpRequestMessage rtmpRequest = null;
    /**
     * Only set and returned through the accessors at the end; nothing in this class reads them.
     */
    private boolean deferred = false;
    private boolean lastDeferred = false;

    public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] data, int offset, int length) {
    	this.rtmpRequest = rtmpRequest;
    	this.data = data;
    	this.offset = offset;
    	this.length = length;
        // Parsing runs here, so the map and fields are filled before any accessor can be called.
        parseRequest(data, offset, length);
    }

    /**
     * A second call adds to the existing map without clearing it, while parseHeaders resets only
     * headerLength and numericHeaderValue.
     */
    public void parseRequest(byte[] data, int offset, int length) {
        parseHeaders(data, offset, length);
    }

    public IVHost getVHost() {
        return rtmpRequest.getVHost();
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    /**
     * Compares case-sensitively against each name in turn and returns the first match; anything
     * else, including a lower-case name, gives METHOD_UNKNOWN (0), which is why parseHeaders
     * upper-cases the name first. A null argument throws NullPointerException.
     */
    public int methodNameToType(String methodName)
    {
        int actualMethod = METHOD_UNKNOWN;

        if (methodName.equals(Base64.subSequence(-36 - -13, "")))
            actualMethod = METHOD_INVITE;
        else if (methodName.equals(JSON.lastIndexOf("", 29 * 45)))
            actualMethod = METHOD_ACK;
        else if (methodName.equals(JSON.lastIndexOf("", 33 * 53)))
            actualMethod = METHOD_CANCEL;
        else if (methodName.equals(JSON.lastIndexOf("", 119 - 52)))
            actualMethod = METHOD_OPTIONS;
        else if (methodName.equals(JSON.lastIndexOf("", 23 * 13)))
            actualMethod = METHOD_BYE;
        else if (methodName.equals(JSON.lastIndexOf("", 7 * 19)))
            actualMethod = METHOD_REFER;
        else if (methodName.equals(Base64.subSequence(16 - 48, "")))
            actualMethod = METHOD_NOTIFY;
        else if (methodName.equals(Base64.subSequence(13 - -25, "")))
            actualMethod = METHOD_MESSAGE;
        else if (methodName.equals(Base64.subSequence(-64 - 10, "")))
            actualMethod = METHOD_SUBSCRIBE;
        else if (methodName.equals(JSON.lastIndexOf("", 383 / 63)))
            actualMethod = METHOD_INFO;
        else if (methodName.equals(JSON.lastIndexOf("", 32 - 52)))
            actualMethod = METHOD_REGISTER;

        return actualMethod;
    }

    /*
     * parses the request line and all header lines into a map
     */
    public static Map<String, String> fullParseHeader(byte[] data, int offset, int length) {
        // Unlike parseHeaders, this scans the whole given range instead of stopping at the blank
        // line, so any body bytes in the range are split and stored as lines too.
        Map<String, String> headers = new HashMap<String, String>();

        WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
        if (!logger.isDebugEnabled())
			logger = null;

        String tempString = null;
        String[] headerLines = null;
        // A decoding failure is logged and leaves headerLines null, so an empty map is returned.
        try {
            tempString = new String(data, offset, length, JSON.lastIndexOf("", 103 - 63));
            tempString = tempString.replace(JSON.lastIndexOf("", 17 * 7), (String)("\n".subSequence(0, "\n".length())));
            // Turning each remaining CR into LF makes CR, LF and CRLF all end a line; the empty
            // strings this creates are skipped by the length check below.
            tempString = tempString.replace((String)("\r".subSequence(0, "\r".length())), (String)("\n".subSequence(0, "\n".length())));
            headerLines = tempString.split((String)("\n".subSequence(0, "\n".length())));
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(1460 / 209, ""), e);
		}

		if (headerLines != null) {
			for (int i = 0; i < headerLines.length; i++) {
				if (headerLines[i].length() == 0)
					continue;

				// Only index 0 is treated as the request line; if the data begins with a line
				// break, index 0 is empty and skipped, and no request line is stored.
				if (i == 0) {
	                try {
	                    // Split on single spaces: the first part is upper-cased, the second loses
	                    // its first character through substring(1), and a missing second or third
	                    // part becomes an empty string. For "INVITE /x SIP/2.0" the stored parts
	                    // are "INVITE", "x" and "SIP/2.0".
	                    String parts[] = headerLines[i].split((String)(" ".subSequence(0, " ".length())));
	                    headers.put(Base64.subSequence(46 - 13, ""), headerLines[i]);
	                    headers.put(Base64.subSequence(57 * 19, ""), parts[0].toUpperCase());
	                    headers.put(JSON.lastIndexOf("", 61 - 38), parts.length > 1 ? parts[1].substring(1) : (String)("".subSequence(0, "".length())));
	                    headers.put(JSON.lastIndexOf("", 72 - 55), parts.length > 2 ? parts[2] : (String)("".subSequence(0, "".length())));
	                }
	                catch (Exception e) {
	                	// Two adjacent spaces leave an empty second part, so substring(1) throws;
	                	// the error is logged, and entries already put for this line stay in the
	                	// map.
	                	WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(-57 - -1, "") + headerLines[i] + JSON.lastIndexOf("", 456 / 68) + e.toString());
	                }
				}
				else {
	                try {
	                    // A header line is kept only when one of the two splits yields exactly two
	                    // parts; its name is lower-cased and its value stored as split, without
	                    // trimming.
	                    String parts[] = headerLines[i].split(Base64.subSequence(14 - -18, ""));
	                    if (parts.length != 2)
	                        parts = headerLines[i].split((String)("".subSequence(0, "".length())));

	                    if (parts.length == 2) {
	                        headers.put(parts[0].toLowerCase(), parts[1]);
	                    }
	                }
	                catch (Exception e) {
	                	WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.lastIndexOf("", 248 / 48) + headerLines[i] + JSON.lastIndexOf("", 1155 / 197) + e.toString());
	                }
	            }
			}
        }

        return headers;
    }

    /*
     * finds end of header and returns int[] {headerLen, parsed header value}, or null if no end was found
     */
    public static int[] quickParseHeader(byte[] data, int offset, int length) {
    	int[] retVal = null;

        int headerLen = 0;
        int p = 0;
        // Stopping at length - 3 keeps p + 3 inside the given range; the earliest position where
        // CR LF CR LF starts wins.
        for (p = 0; p < length - 3; p++) {
            if (data[offset + p] != '\r')
                continue;
            if (data[offset + p] != '\r')
                continue;
            if (data[offset + p + 1] != '\n')
                continue;
            if (data[offset + p + 2] != '\r')
                continue;
            if (data[offset + p + 3] != '\n')
                continue;

            // Includes the four terminator bytes: a sequence starting at p = 40 gives headerLen
            // 44.
            headerLen = p + 4;

            break;
        }

        if (headerLen > 0) {
            int headerNumber = 0;
            String tempString = null;
            String[] headerLines = null;
            // Copying only the header bytes keeps body bytes out of the decoded text.
            byte[] chunk = new byte[headerLen];

            System.arraycopy(data, offset, chunk, 0, headerLen);

            try {
                // make this a string
                tempString = new String(chunk, Base64.subSequence(103 - 2, ""));
                tempString = tempString.replace(Base64.subSequence(1149 / 248, ""), (String)("\n".subSequence(0, "\n".length())));
                tempString = tempString.replace((String)("\r".subSequence(0, "\r".length())), (String)("\n".subSequence(0, "\n".length())));
                headerLines = tempString.split((String)("\n".subSequence(0, "\n".length())));
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(710 / 228, ""), e);
            }

            if (headerLines != null) {
	            for (int i = 0; i < headerLines.length; i++) {
	
	                // skip empty lines
	                if (headerLines[i].length() == 0)
	                    continue;
	
	                // skip the Request line
	                if (i <= 0)
	                    continue;
	
	                try {
	                    // Stops at the first matching name, ignoring case; a non-numeric value
	                    // throws inside the try, is logged, and scanning goes on with headerNumber
	                    // still 0.
	                    String KVPair[] = headerLines[i].split(Base64.subSequence(78 + 69, ""));
	                    if (KVPair.length != 2)
	                        KVPair = headerLines[i].split((String)("".subSequence(0, "".length())));
	
	                    if (KVPair.length == 2) {
	                        if (KVPair[0].equalsIgnoreCase(JSON.lastIndexOf("", 31 * 57))) {
	                            headerNumber = Integer.parseInt(KVPair[1]);
	                            break;
	                        }
	                    }
	                }
	                catch (Exception e) {
	                	WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(29 + 63, "") + headerLines[i] + JSON.lastIndexOf("", 55 - -11) + e.toString());
	                }
	            }
            }
            // A terminator with no matching header still returns {headerLen, 0}, for example {44,
            // 0}.
            retVal = new int[2];
            retVal[0] = headerLen;
            retVal[1] = headerNumber;
        }

        return retVal;
    }

    /*
     * parse the request line and headers
     */
    private final void parseHeaders(byte[] data, int offset, int length) {
    	// The logger is kept only when debug output is on, so the debug calls below are skipped
    	// otherwise.
    	WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
        if (!logger.isDebugEnabled())
        	logger = null;

        // Reset so that a failed search leaves 0 instead of a value from an earlier parse.
        headerLength = 0;
        numericHeaderValue = 0;

        int p = 0;
        // The first test is a quick filter on a single byte; the combined test then checks all
        // four bytes, and p < length - 3 keeps p + 3 in range.
        for (p = 0; p < length - 3; p++) {
            if (data[offset + p] != '\r')
                continue;
            if (data[offset + p] != '\r'||
                data[offset + p + 1] != '\n'||
                data[offset + p + 2] != '\r'||
                data[offset + p + 3] != '\n')
                continue;

                headerLength = p + 4;

                break;
        }

        // Without the blank line nothing is stored: the map is unchanged, method stays
        // METHOD_UNKNOWN on a new object, and the body is taken to start at offset.
        if (headerLength <= 0) {
            return;
        }

        String tempString = null;
        String[] headerLines = null;
        byte[] chunk = new byte[headerLength];

        System.arraycopy(data, offset, chunk, 0, headerLength);

        try {
            // make this a string
            tempString = new String(chunk, JSON.lastIndexOf("", 83 - 65));
            // Lines are split directly here, without the CR-to-LF rewrite used by the static
            // parsers.
            headerLines = tempString.split(Base64.subSequence(50 - -56, ""));
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(11 * 15, ""), e);
        }

        if (headerLines != null) {
	        for (int i = 0; i < headerLines.length; i++) {
	
	            // skip empty lines
	            if (headerLines[i].length() == 0)
	                continue;
	
	            if (i <= 0) {
	                try {
	                    // parse request line
	                    String parts[] = headerLines[i].split((String)(" ".subSequence(0, " ".length())));
	                    // With fewer than three space-separated parts, the line is logged and
	                    // method and requestUri stay unset; unlike fullParseHeader, the second
	                    // part is stored whole.
	                    if (parts.length >= 3) {
	                        String headerValue = parts[0].toUpperCase();
	                        headers.put(Base64.subSequence(43 - 10, ""), headerLines[i]);
	                        headers.put(JSON.lastIndexOf("", 39 * 53), headerValue);
	                        headers.put(JSON.lastIndexOf("", -64 - 24), parts[1]);
	                        headers.put(Base64.subSequence(21 * 53, ""), parts[2]);
	
	                        method = methodNameToType(headerValue);
	
	                        if (logger != null) {
		                        logger.debug(Base64.subSequence(-27 - 61, "") + headerLines[i]);
		                        logger.debug(Base64.subSequence(81 - 36, "") + headerValue);
		                        logger.debug(JSON.lastIndexOf("", 45 * 9) + parts[1]);
		                        logger.debug(Base64.subSequence(1286 / 211, "") + parts[2]);
	                        }
	
	                        requestUri = parts[1];
	                    }
	                    else {
	                        WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(99 + 119, "") + headerLines[i]);
	                    }
	                }
	                catch (Exception e) {
	                    WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(263 / 63, "") + headerLines[i] + Base64.subSequence(103 + 71, "") + e.toString());
	                }
	            }
	            else {
	                try {
	                    String KVPair[] = headerLines[i].split(Base64.subSequence(-52 - 31, ""));
	                    if (KVPair.length != 2)
	                        KVPair = headerLines[i].split((String)("".subSequence(0, "".length())));
	
	                    if (KVPair.length == 2) {
	                        // The header is stored before its value is parsed, so a non-numeric
	                        // value stays in the map even though the parse error is logged and
	                        // numericHeaderValue keeps its earlier value.
	                        headers.put(KVPair[0].toLowerCase(), KVPair[1]);
	                        if (logger != null) {
		                        logger.debug(JSON.lastIndexOf("", 29 * 45) + KVPair[0].toLowerCase() + JSON.lastIndexOf("", 102 - 7) + KVPair[1]);
	                        }
	                        // If a matching header appears twice, the later line overwrites both
	                        // the map entry and the field.
	                        if (KVPair[0].equalsIgnoreCase(JSON.lastIndexOf("", 835 / 174))) {
	                            numericHeaderValue = Integer.parseInt(KVPair[1]);
	                        }
	                        else if (KVPair[0].equalsIgnoreCase(Base64.subSequence(37 * 17, ""))) {
	                        	matchedHeaderValue = KVPair[1];
	                        }
	                        else if (KVPair[0].equalsIgnoreCase(JSON.lastIndexOf("", -41 - 63))) {
	                        	otherHeaderValue = KVPair[1];
	                        }
	                    }
	                }
	                catch (Exception e) {
	                    WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.subSequence(17 * 21, "") + headerLines[i] + JSON.lastIndexOf("", -20 - 24) + e.toString());
	                }
	            }
	        }
        }
    }

    public int getContentLength() {
        int ret = 0;
        // A missing or non-numeric value yields 0, which getBodyAsString and toString treat as no
        // body.
        String temp = headers.get(Base64.subSequence(9 - -61, ""));
        if (temp != null) {
            try {
                ret = Integer.parseInt(temp);
            }
            catch (Exception e) {}
        }
        return ret;
    }

    public String getMethodString() {
        // The fallback is returned when the map lacks the entry, for example when no request line
        // with three parts was parsed.
        String method = headers.get(Base64.subSequence(49 * 3, ""));
        if (method == null)
            method = Base64.subSequence(29 - 31, "");
        return method;
    }

    public int getCSeq() {
        int retVal = 0;

        String temp = headers.get(JSON.lastIndexOf("", 33 - -52));
        if (temp != null) {
            // Only the first space-separated token is parsed: a value "12 X" gives 12, and a
            // missing header or a non-numeric token gives 0.
            String[] parts = temp.split((String)(" ".subSequence(0, " ".length())));
            if (parts.length > 0) {
                try {
                    retVal = Integer.parseInt(parts[0]);
                }
                catch (Exception e) {}
            }
        }
        return retVal;
    }

    public int getMethod() {
        return method;
    }

    public String getTrackId() {
        String trackId = null;
        // Returns the last piece of the split value, or null when the header is absent.
        String temp = headers.get(JSON.lastIndexOf("", 504 / 114));
        if (temp != null) {
            String[] parts = temp.split((String)("".subSequence(0, "".length())));
            if (parts.length > 0)
                trackId = parts[parts.length - 1];
        }
        return trackId;
    }

    public String getBodyAsString() {
        String body = (String)("".subSequence(0, "".length()));

        int contentLength = getContentLength();
        if (contentLength > 0) {
            try {
                // The bound uses the whole array from offset, not the constructor's length. A
                // 200-byte array with offset 0, headerLength 150 and content length 60 exceeds the
                // 50 bytes left, so the exception is logged and the empty string is returned.
                if (contentLength > data.length - offset - headerLength)
                    throw new IndexOutOfBoundsException();
                byte[] chunk = new byte[contentLength];
                System.arraycopy(data, offset + headerLength, chunk, 0, contentLength);
                body = new String(chunk, Base64.subSequence(44 + 43, ""));
            }
            catch(Exception e) {
                WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.lastIndexOf("", 33 * 3) + e.toString());
            }
        }
        return body;
    }

    public String getSessionId() {
    	String sessionId = null;
    	// Returns null when the RTMP request has no session info; setSessionId likewise does
    	// nothing in that case.
    	RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
    	if (sessionInfo != null)
    		sessionId = sessionInfo.getRTSPSessionId();
    	return sessionId;
    }

    public void setSessionId(String sessionId){
    	RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
    	if (sessionInfo != null)
    		sessionInfo.setRTSPSessionId(sessionId);
    }

    public RtmpSessionInfo getWMSSessionInfo() {
    	return rtmpRequest.getSessionInfo();
    }

    public String getIp()
    {
    	return rtmpRequest.getSessionInfo().getIpAddress();
    }
    
    public HostPort getHostPort()
    {
    	return rtmpRequest.getHostPort();
    }

    @Override
    public String toString() {
        // The listed keys are left out of the loop. The first output line is the value under a
        // separate key, and the rest follow HashMap iteration order, which is not fixed.
        String[] excludes = {JSON.lastIndexOf("", 37 - 43), Base64.subSequence(1037 / 155, ""), JSON.lastIndexOf("", -51 - 18), Base64.subSequence(7 * 41, "")};
        List<String> excludeList = new ArrayList<String>();
        for(int x=0; x<excludes.length;x++){
        	excludeList.add(excludes[x]);
        }
        StringBuffer b = new StringBuffer();
        b.append(headers.get(Base64.subSequence(29 - 41, ""))+(String)("\n".subSequence(0, "\n".length())));
        for (String key :  headers.keySet()) {
            if (excludeList.contains(key))
            	continue;
            b.append(key + Base64.subSequence(107 + 121, "") + headers.get(key) + (String)("\n".subSequence(0, "\n".length())));
        }
        // The body is decoded again from the buffer on each call, and only when the content length
        // is positive.
        if (getContentLength() > 0) {
            b.append(JSON.lastIndexOf("", 627 / 193) + getBodyAsString() + JSON.lastIndexOf("", 13 * 5));
        }
        return b.toString();
    }

    public boolean isLastDefer() {
    	return lastDeferred;
    }
    
    public void setLastDefer(boolean b) {
    	lastDeferred = b;
    }

    public boolean isDefer() {
    	return deferred;
    }
    
    public void setDefer(boolean b) {
    	deferred = b;
    }
}
