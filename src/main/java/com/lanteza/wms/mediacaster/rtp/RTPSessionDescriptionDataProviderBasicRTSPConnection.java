/*
 * Opens outbound TCP sessions for RTSP through one MINA SocketConnector that is created lazily and
 * shared by every call on an instance. Each connect call waits for the connection to complete and
 * returns the IoSession, or null after logging when the connect fails. getInstance hands out a
 * single shared instance created under a lock. The connector picks up reuse-address and keep-alive
 * from the HostPortConfig that the constructor sets up.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object lock = new Object();
    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();
    
    public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
    {
    	// The null check and creation run under the same lock, so two threads calling at the same
    	// moment get the same instance.
    	synchronized(lock)
		{
    		if (instance == null)
    			instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
    	}
    	return instance;
    }
    
    public RTPSessionDescriptionDataProviderBasicRTSPConnection()
    {
    	hostPortConfig.setReuseAddress(true);
    	hostPortConfig.setKeepAlive(true);
    }
    
    private final SocketConnector getConnector()
    {
    	// connector and connectorConfig are created together, so once this method has returned,
    	// connectorConfig is non-null; connect relies on this when it sets the timeout.
    	if (connector == null)
    	{
	        connector = new SocketConnector();
	        connectorConfig = new SocketConnectorConfig();
	        hostPortConfig.configureSocketConnector(connectorConfig);
    	}
        return connector;
    }
    
    public IoSession connect(IoHandlerAdapter ioHandlerAdapter, String address, int port, int timeout, String srcAddress)
    {
    	IoSession session = null;
    	
    	try
    	{
	        SocketConnector connector = getConnector();
	        // The timeout is written into the shared connectorConfig before each connect, so each
	        // call connects with its own timeout value.
	        connectorConfig.setConnectTimeout(timeout);
	        ConnectFuture future = null;
	        // With a source address, the local socket is bound to that interface with port 0, so
	        // the operating system picks the local port.
	        if (srcAddress != null)
	        	future = connector.connect(new InetSocketAddress(address, port), new InetSocketAddress(srcAddress, 0), ioHandlerAdapter,connectorConfig);
	        else
	        	future = connector.connect(new InetSocketAddress(address, port), ioHandlerAdapter,connectorConfig);
	        // Blocks until the connect succeeds or fails; in MINA, getSession then throws
	        // RuntimeIOException on failure, which the catch below turns into a logged error and a
	        // null return.
	        future.join();
	        session = future.getSession();
    	}
        catch (RuntimeIOException e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.subSequence(381 / 121, "") + address + "" + port + Base64.subSequence(-57 - -47, "") + e.toString());
        }
        
        return session;
    }

}
