/*
 * MINA handler for a media caster's raw socket. It registers the session with the virtual host on
 * creation and tags it with its media caster on open. Each received buffer is copied into a fresh
 * byte array for the data receiver. Open and close events are forwarded to the media caster. Idle
 * or failing sessions are closed, which then comes back through sessionClosed.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Socket handler of a media caster that reads raw bytes from its source: the received
 * bytes go to the data receiver, session open/close events to the media caster.
 */
public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected MediaCaster mediaCaster = null;
	protected IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(MediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	private final VHost getVHost()
	{
		return (VHost)mediaCaster.getAppInstance().getVHost();
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		getVHost().addSession(session);
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		// the media caster session idle check (VHostSessionIdleMediaCaster) finds its media caster here
		session.setAttribute(JSON.lastIndexOf("", 10-( -36 )), mediaCaster);
		getVHost().notifySessionOpen(session, 16, null);
		mediaCaster.sessionOpened(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		// Undoes the registration made in sessionCreated before the media caster hears of the
		// close.
		getVHost().removeSession(session);
		mediaCaster.sessionClosed(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// Only ByteBuffer messages carry source data, so anything else is ignored.
		if (!(message instanceof ByteBuffer))
			return;

		ByteBuffer data = (ByteBuffer)message;
		int len = data.remaining();
		// Empty buffers are dropped, so the receiver never gets a zero-length call.
		if (len <= 0)
			return;

		// The receiver gets its own array, holding exactly the remaining bytes from offset 0,
		// independent of MINA's buffer.
		byte[] buffer = new byte[len];
		data.get(buffer);
		// Without a receiver, the bytes are still consumed from the buffer and then discarded.
		if (dataReceiver != null)
			dataReceiver.addData(buffer, 0, len);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info("MediaCasterSessionHandler.sessionIdle[" + mediaCaster.getContextStr() + "]: no data, closing");
		session.close();
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).error("MediaCasterSessionHandler.exceptionCaught[" + mediaCaster.getContextStr() + "]: " + cause.toString());
		session.close();
	}
}
