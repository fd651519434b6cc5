/*
 * Drives one RTMP connection through its handshake and then its ongoing traffic, using the
 * handshake state stored on the connection (0, 1, then 2) to decide what each call does. In state
 * 0 it writes the opening handshake block and returns. In state 1 it gathers the peer's reply
 * across calls through the connection's left-over buffer, answers in plain or WOWZ form, and fires
 * the handshake callback. Once past the handshake, each incoming packet is parsed into requests,
 * ping and idle checks run, and an acknowledgement is queued when enough bytes have arrived. Every
 * call ends by flushing queued responses and the publisher's media, and by counting the bytes
 * sent.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Class used to process data from a NetConnection connection.
 */
public class NetConnectionAdapter
{
	/**
	 * Service data for the connection
	 * 
	 * @param netConnection netConnection object
	 * @param request request object
	 * @param response response object
	 */
	public static void service(INetConnection netConnection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// Any exception is logged with its stack trace and not rethrown, so the caller returns
		// normally even when a packet fails.
		try
		{
			int handshake = netConnection.getHandshake();

			// If we need to do a handshake, send it now and return.
			if (handshake == 0)
			{
				OutputStream outbound = response.getOutputStream();
				// 1537 bytes is one RTMP version byte followed by a 1536-byte handshake block;
				// index 0 gets version 3 and the rest comes from a template.
				byte[] bHandshake = new byte[1537];
				bHandshake[0] = 3;
				
				Server server = Server.getInstance();
				if(server.debugWOWZProtocol)
				{
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.lastIndexOf("", 44 + 73)+server.isInitiateWOWZConnections());
				}
				// The server flag decides which handshake template is copied in after the version
				// byte.
				if (server.isInitiateWOWZConnections())
				{
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, bHandshake, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				}
				else
				{
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, bHandshake, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				}
								
				outbound.write(bHandshake);
				// State 1 means the reply is awaited; returning here skips all request and output
				// handling for this call.
				netConnection.setHandshake(1);
				return;	
			}
			
			int len = request.getContentLength();
			int offset = request.getHeaderLength();
			ByteBuffer m_bb = request.getBody();
						
			((NetConnection)netConnection).incrementTotalInBytes(len);

			byte[] reply = null;
			if (handshake == 1)
			{
				// With no new bytes the stored left-over data is left untouched for the next call.
				if (len == 0)
					return;
				
				reply = readBytes(netConnection, m_bb, offset, len);
				// 3073 is 1 + 2 × 1536, the version byte plus both blocks of the reply; a short
				// read is stored and joined next time, e.g. 1537 bytes now plus 1536 later gives
				// 3073.
				if (reply.length < 3073)
				{
					netConnection.setLeftOverData(reply, 0, reply.length);
					return;
				}
	
				OutputStream outbound = response.getOutputStream();
				
				int serverTimezoneDelta = 0;
				
				// The version is read from offset 1, just past the version byte; a value of 1 or
				// more selects the WOWZ path.
				int wowz = WOWZUtils.getWOWZServerVersion(reply, 1);
				
				if(Server.getInstance().debugWOWZProtocol)
				{
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.subSequence(-66 - 28, "")+wowz);
				}
				
				if (wowz>=1)
				{
					// WOWZ
					WOWZSession wowzSession = new WOWZSession(wowz, serverTimezoneDelta);
					netConnection.setProtocol(4);
					netConnection.setWowzSession(wowzSession);
					IFasterByteArrayOutputStream.setProtocol(outbound, 4);
					IFasterByteArrayOutputStream.setWOWZSession(outbound, wowzSession);
					outbound.write(RequestConnectHandshake.generateWOWZClientHandshake(reply,1));
				}
				else
				{
					// DEFAULT
					outbound.write(RequestConnectHandshake.generateClientHandshake(reply,1));
				}

				netConnection.setHandshake(2);
				// readBytes has already released m_bb, so zeroing len skips the request block
				// below that would read from it.
				len = 0;
				
				// The callback, when set, is told of completion with a null request and a null
				// message.
				INetConnectionCallResult handshakeCallResult = netConnection.getHandshakeResult();
				if (handshakeCallResult != null)
					handshakeCallResult.onResult(netConnection, null, null);

			}

			// If we are still reading, get the data
			if (len > 0)
			{
				// Set the last valid time
				netConnection.setLastValidateTime(System.currentTimeMillis());

				// Read request and process data
				List requests = new ArrayList();
				NetConnectionProcessData.processNextRequest(netConnection, m_bb, offset, len, requests);
				
				int nMoreRequests = requests.size();
				if (nMoreRequests > 0)
				WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.subSequence(164 / 48, "")+nMoreRequests);
				
				// Mark packet is completed
				netConnection.packetComplete();

				// Ping timeout check
				netConnection.checkPingTimeout();

				// Ping our client if we have been idle a while
				netConnection.checkLastIdlePing();
				
				// Confirm that we have read a certain amount of data
				long totalInBytes = netConnection.getTotalInBytes();
				// Once total input passes the threshold, the threshold is raised and an empty
				// response is queued as the acknowledgement.
				if (totalInBytes > netConnection.getNextConfirmBytesReceived())
				{
					netConnection.incrementNextConfirmBytesReceived();
					byte[] message = new byte[0];
					ResponseFunction responseFunction = new ResponseFunction(netConnection);
					responseFunction.addBytes(message);
					netConnection.getRespFunctions().add(responseFunction);
				}

				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
						
			// Now send out any responses and push any stream data
			int totalReplyBytes = 0;
			// Protocol and WOWZ session are reapplied to the output stream on every call, so
			// writes follow the connection's current protocol.
			OutputStream outputStream = response.getOutputStream();
			IFasterByteArrayOutputStream.setProtocol(outputStream, netConnection.getProtocol());
			IFasterByteArrayOutputStream.setWOWZSession(outputStream, netConnection.getWowzSession());

			ResponseFunctions replyFuncs = netConnection.getRespFunctions();
			if (replyFuncs.isPending())
				totalReplyBytes += replyFuncs.output(outputStream, netConnection.getSendChunkSize());
			
			// Get any media data from the stream
			INetConnectionPublisher publishHandler =netConnection.getPublishHandler();
			if (publishHandler != null)
			{
				int playResult=0;

				long playChanges[]=new long[8];
				// The byte count the publisher returns is added to the reply total and to the
				// media counter.
				playResult = publishHandler.play(netConnection,outputStream, playChanges);
				totalReplyBytes += playResult;
				((NetConnection)netConnection).incrementMediaOutBytes(playResult,1L);
			}
			
			// Increment total out bytes
			((NetConnection)netConnection).incrementTotalOutBytes(totalReplyBytes);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.lastIndexOf("", 9 * 57) + e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Returns the stored left-over bytes followed by len bytes of m_bb from offset. It clears the
	 * stored data first, so a caller that still has too few bytes must store the result again. It
	 * releases m_bb before returning.
	 */
	private static byte[] readBytes(INetConnection netConnection, ByteBuffer m_bb, int offset, int len)
	{
		byte[] reply = null;
		byte[] leftOverData = netConnection.getLeftOverData();
		netConnection.clearLeftOverData();
		
		if (leftOverData != null)
		{
			reply = new byte[len + leftOverData.length];
			
			System.arraycopy(leftOverData, 0, reply, 0, leftOverData.length);			
			m_bb.position(offset);
			m_bb.get(reply, leftOverData.length, len);
		}
		else
		{
			reply = new byte[len];
			m_bb.position(offset);
			m_bb.get(reply);
		}
		m_bb.release();
		
		return reply;
	}
}
