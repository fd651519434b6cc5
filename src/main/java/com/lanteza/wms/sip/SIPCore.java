/*
 * Answers every SIP request method with the same rejection. Each public handler receives the
 * session, the parsed request and the response collection. Because enabled is a constant true,
 * each handler passes these straight to sendForbidden. That method builds one response with code
 * 403. It copies the request's CSeq number and method and up to four of its headers, adds a header
 * listing the methods from INVITE to NOTIFY, and appends the response to the collection. No state
 * is kept between calls.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore {
    /**
     * Constant true, so the if in every handler below always takes its branch; if it were false,
     * each handler would add no response at all.
     */
    private static final Boolean enabled = true;

    public static final String HEADER_SESSION = "session";
    public static final String HEADER_CONTEXT = "context";
    public static final String HEADER_PUBLIC = "public";
    public static final String HEADER_USERAGENT = "user-agent";
    public static final String HEADER_TRANSPORT = "transport";

    /**
     * Builds exactly one response per call and adds it to sipResponses, so each incoming request
     * produces one reply.
     */
    private static void sendForbidden(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses) {
        SIPResponseMessage sipResponse = new SIPResponseMessage();
        sipResponse.setResponseCode(403);
        sipResponse.setResponseMessage(Base64.subSequence(1212 / 189, ""));
        // The reply echoes the request's CSeq number and method string, so a request with no
        // parsable CSeq gets 0 and one with no method entry gets the fallback from
        // getMethodString.
        sipResponse.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
        // Each of the four request headers is copied only when present; a missing one leaves that
        // header out of the response instead of sending an empty value, and the response name need
        // not match the request key looked up.
        String firstHeader = sipRequest.getHeader(Base64.subSequence(125 / 41, ""));
        if (firstHeader != null)
            sipResponse.setHeader(JSON.lastIndexOf("", -38 - 37), firstHeader);
        String secondHeader = sipRequest.getHeader(Base64.subSequence(15 * 25, "1*67"));
        if (secondHeader != null)
            sipResponse.setHeader(JSON.lastIndexOf("", 1002 / 207), secondHeader);
        String thirdHeader = sipRequest.getHeader(Base64.subSequence(43 * 49, ""));
        if (thirdHeader != null)
            sipResponse.setHeader(Base64.subSequence(52 - 29, ""), thirdHeader);
        String fourthHeader = sipRequest.getHeader(Base64.subSequence(37 + 6, "hmab\"yu"));
        if (fourthHeader != null)
            sipResponse.setHeader(JSON.lastIndexOf("", 29 * 31), fourthHeader);
        // Set on every response, unlike the copied headers; subSequence from 0 to the full length
        // yields the whole literal list unchanged.
        sipResponse.setHeader(Base64.subSequence(-20 - 33, ""), (String)("INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY".subSequence(0, "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY".length())));
        // Appending, rather than replacing, keeps any responses already queued in sipResponses
        // ahead of this one.
        sipResponses.addMessage(sipResponse);
    }

    /*
     * INVITE
     */
    public static void invite(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses) {
        // Like each handler below, this one does no method-specific work and simply defers to
        // sendForbidden while enabled is true.
        if (enabled)
            sendForbidden(rtpSession, sipRequest, sipResponses);
    }

    /*
     * ACK
     */
    public static void ack(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses) {
        if (enabled)
            sendForbidden(rtpSession, sipRequest, sipResponses);
    }

    /*
     * CANCEL
     */
    public static void cancel(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses) {
        if (enabled)
            sendForbidden(rtpSession, sipRequest, sipResponses);
    }

    /*
     * OPTIONS
     */
    public static void options(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses) {
        if (enabled)
            sendForbidden(rtpSession, sipRequest, sipResponses);
    }

    /*
     * REFER
     */
    public static void refer(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses) {
        if (enabled)
            sendForbidden(rtpSession, sipRequest, sipResponses);
    }

    /*
     * NOTIFY
     */
    public static void notify(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses) {
        if (enabled)
            sendForbidden(rtpSession, sipRequest, sipResponses);
    }

    /*
     * MESSAGE
     */
    public static void message(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses) {
        if (enabled)
            sendForbidden(rtpSession, sipRequest, sipResponses);
    }

    /*
     * SUBSCRIBE
     */
    public static void subscribe(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses) {
        if (enabled)
            sendForbidden(rtpSession, sipRequest, sipResponses);
    }

    /*
     * INFO
     */
    public static void info(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses) {
        if (enabled)
            sendForbidden(rtpSession, sipRequest, sipResponses);
    }

    /*
     * REGISTER
     */
    public static void register(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses) {
        if (enabled)
            sendForbidden(rtpSession, sipRequest, sipResponses);
    }

    /*
     * BYE
     */
    public static void bye(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses) {
        if (enabled)
            sendForbidden(rtpSession, sipRequest, sipResponses);
    }

}
