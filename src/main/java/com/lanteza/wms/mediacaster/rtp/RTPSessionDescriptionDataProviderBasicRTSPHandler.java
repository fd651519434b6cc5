/*
 * Adapts MINA I/O events for one RTSP worker by forwarding open, close, receive and idle events to
 * the matching worker callbacks. Errors are logged at debug level and the session is closed, which
 * in MINA then delivers sessionClosed and so worker.onClose.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	/**
	 * Set once in the constructor. Every callback uses it without a null check, so a handler built
	 * with null fails on the first event.
	 */
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null; 
	
	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		super();
		this.worker = worker;
	}

	public void sessionCreated(IoSession session)
	{
	}

	
	public void sessionOpened(IoSession session)
	{
		worker.onOpen(session);
	}

	public void sessionClosed(IoSession session)
	{
		worker.onClose(session);
	}
	
	public void messageReceived(IoSession session, Object message)
	{
        // The cast assumes the filter chain delivers raw ByteBuffers; any other message type
        // throws ClassCastException, which MINA routes to exceptionCaught.
        worker.onMessage(session, (ByteBuffer)message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		worker.onIdle(session);
	}

    @Override
	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(Base64.subSequence(-49 - -41, "") + cause.toString() );
        // Closing here ends the connection after any error, so the worker learns of it only
        // through onClose.
        session.close();
	}
}
