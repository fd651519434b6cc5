/*
 * Opens outgoing TCP sockets for media casters through one MINA SocketConnector, built on first
 * use from the virtual host's media caster settings. The connector and its base configuration are
 * shared under a lock. Each connect call works on a clone of that configuration, so its own
 * timeout leaves the shared one unchanged. A call blocks until the attempt ends and yields the
 * session, or null on failure.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * Outgoing socket connections of the media casters of a virtual host (one shared connector
 * configured from the media caster settings of the host).
 */
public class MediaCasterConnection
{
	private VHost vhost = null;
	private Object lock = new Object();
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Builds the connector lazily, and the lock keeps concurrent first calls from creating two.
	 * The connector's I/O work runs on the virtual host's thread pool through an adapter to the
	 * backport Executor type the connector takes.
	 */
	private final SocketConnector getConnector()
	{
		synchronized(lock)
		{
			if (connector == null)
			{
				MediaCasterSettings settings = vhost.getMediaCasterSettings();
				final java.util.concurrent.Executor executor = vhost.getThreadPool().getExecutor();
				connector = new SocketConnector(settings.getMediaCasterProcessorCount(), new edu.emory.mathcs.backport.java.util.concurrent.Executor()
				{
					public void execute(Runnable command)
					{
						executor.execute(command);
					}
				});
				connectorConfig = new SocketConnectorConfig();
				settings.getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
			}
			return connector;
		}
	}

	/**
	 * Connects to host:port (timeout in seconds), optionally from a local address, and
	 * returns the session or null when the connection failed.
	 */
	public IoSession connect(IoHandlerAdapter ioHandler, String host, int port, int connectTimeout, String bindIpAddress)
	{
		IoSession session = null;

		try
		{
			SocketConnector connector = getConnector();
			SocketConnectorConfig config = null;
			synchronized(lock)
			{
				config = (SocketConnectorConfig)connectorConfig.clone();
			}
			config.setConnectTimeout(connectTimeout);

			ConnectFuture future = null;
			// Port 0 lets the system choose the local port on the given bind address.
			if (bindIpAddress != null)
				future = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(bindIpAddress, 0), ioHandler, config);
			else
				future = connector.connect(new InetSocketAddress(host, port), ioHandler, config);
			// This blocks until the attempt finishes. getSession throws RuntimeIOException when
			// the attempt failed, and the catch below turns that into a null return.
			future.join();
			session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error("MediaCasterConnection.connect[" + host + ":" + port + "]: " + e.toString());
		}

		return session;
	}
}
