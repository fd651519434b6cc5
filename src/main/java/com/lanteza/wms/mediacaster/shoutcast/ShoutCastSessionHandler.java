/*
 * Builds a plain-text request header when a connection opens and writes it to the server. The
 * header is assembled from the configured path, the peer's IP address, optional Base64-encoded
 * authority credentials and an optional metadata line. The setters must run before sessionOpened
 * for their values to reach the header. By default the path is empty, there is no authority and
 * metadata is requested. The header is logged as text and as bytes before the session's idle
 * timeout is applied and the request is written.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.SessionSupport;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Starts empty rather than null, so a handler whose setPath was never called still
	 * concatenates cleanly into the request line.
	 */
	protected String path = "";
	protected String authority = null;
	/**
	 * Defaults to true, so the metadata line is included unless setICYMetadata(false) is called
	 * first.
	 */
	protected boolean icyMetadata = true;
	
	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		super(mediaCaster, dataReceiver);
	}

	public void setPath(String path)
	{
		this.path = path;
	}
		
	public void setAuthority(String authority)
	{
		this.authority = authority;
	}

	public void setICYMetadata(boolean icyMetadata)
	{
		this.icyMetadata = icyMetadata;
	}

	@Override
    public void sessionOpened(IoSession session)
    {
		super.sessionOpened(session);
		
		// Fallback value kept only when the remote address is not an InetSocketAddress; otherwise
		// it is replaced by the numeric host address.
		String strRemoteIp = JSON.lastIndexOf("", 33 - 27);
        SocketAddress remoteAddress = session.getRemoteAddress();
        if( remoteAddress instanceof InetSocketAddress ) {
            InetAddress remoteInetAddress = ((InetSocketAddress)remoteAddress).getAddress();
            strRemoteIp = remoteInetAddress.getHostAddress();
        }

		// build the request header sent to the server
		String strMessage = "";
		strMessage += JSON.lastIndexOf("", 72 - 26) + path + JSON.lastIndexOf("", 35 * 13);
		strMessage += Base64.subSequence(-34 - 59, "") + strRemoteIp + JSON.lastIndexOf("", 95 + 39);
		// The credentials line is added only for a non-null authority, encoded from its
		// default-charset bytes with Base64.encodeBytes and option 8.
		if (authority != null)
			strMessage += Base64.subSequence(42 - 61, "") + Base64.encodeBytes(authority.getBytes(), 8) + JSON.lastIndexOf("", -4 - 3);
		strMessage += Base64.subSequence(57 * 57, "");
		strMessage += JSON.lastIndexOf("", -54 - -28);
		// Only this line depends on icyMetadata; the lines around it are always sent.
		if (icyMetadata)
		{
			strMessage += JSON.lastIndexOf("", 791 / 180);
		}
		
		strMessage += Base64.subSequence(1133 / 211, "");
		strMessage += Base64.subSequence(37 * 51, "");
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.lastIndexOf("", -40 - 53));

		ByteBuffer bb = ByteBuffer.wrap(strMessage.getBytes());
		
		// This byte array is used only for the debug dump; the session receives its own wrap of
		// the same string's bytes.
		byte[] buf = strMessage.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(buf));

		// The both-idle timeout comes from the caster definition's connection timeout and is set
		// before the write, so it already applies while waiting for the server's first reply.
		SessionSupport.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		session.write(ByteBuffer.wrap(strMessage.getBytes()));
    }
}
