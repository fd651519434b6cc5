/*
 * Spreads unicast UDP listeners across a fixed number of MINA DatagramAcceptors, which are created
 * lazily, and keeps a per-acceptor count of bound connections. bind picks an acceptor, builds a
 * datagram config whose events run on the vhost transport pool, and binds the address. If that
 * bind fails, it retries on the wildcard address. It then records the connection. unbind takes the
 * connection out of the list, lowers the counts and unbinds it from its acceptor. init must run
 * first to size the acceptor array and obtain the executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * An acceptor is filled up to this many connections before later slots are tried.
	 */
	public static int MINCONNECTIONS = 20;
	
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	/**
	 * Total connections across all acceptors; it is changed and read only under lock.
	 */
	private long connectionCount = 0;

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * The first empty slot is filled and chosen at once. Otherwise the first slot holding fewer
	 * than MINCONNECTIONS is chosen, else the one with the lowest count. With MINCONNECTIONS 20
	 * and counts [20, 25, empty], slot 2 is created and chosen. With [20, 25, 22], slot 0 is
	 * chosen because its count of 20 is the minimum.
	 */
	private final int selectConnectorIndex()
	{
		int ret = 0;
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < this.connectors.length; i++)
		{
			if (this.connectors[i] == null)
			{
				this.connectors[i] = new ConnectorHolder(new DatagramAcceptor(new ExecutorExecutor(this.executor)));
				ret = i;
				break;
			}

			if (this.connectors[i].count < MINCONNECTIONS)
			{
				ret = i;
				break;
			}

			if (this.connectors[i].count < min)
			{
				min = this.connectors[i].count;
				ret = i;
			}
		}

		return ret;
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String hostName, int port)
	{
		UnicastIncomingConnection connection = null;

		try
		{
			synchronized (this.lock)
			{
				int connIndex = selectConnectorIndex();
				ConnectorHolder connector = this.connectors[connIndex];

				InetSocketAddress address = hostName == null ? new InetSocketAddress(port) : new InetSocketAddress(hostName, port);

				DatagramAcceptorConfig dgConfig = new DatagramAcceptorConfig();

				// With the MANUAL thread model and the ExecutorFilter, handler events run on the
				// vhost transport pool rather than on MINA's own threads.
				dgConfig.setThreadModel(ThreadModel.MANUAL);
				dgConfig.getFilterChain().addLast(Base64.subSequence(825/188, ""), new ExecutorFilter(new ExecutorExecutor(this.executor)));

				IoSessionConfig sessionConfig = dgConfig.getSessionConfig();

				// Datagram options are applied only when a config is given and MINA supplies a
				// datagram session config.
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig) sessionConfig);

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, address, null);

				boolean bindFailed = true;
				String bindResult = Base64.subSequence(42-38, "");

				try
				{
					connector.acceptor.bind(address, handlerAdapter, dgConfig);
					bindFailed = false;
				}
				catch (Exception ex)
				{
					bindResult = ex.toString();
				}

				if (bindFailed)
				{
					// An unresolved host name leaves getAddress null, so no retry is made.
					// Otherwise the retry binds the same port on all interfaces, with a new
					// handler adapter that carries that address.
					if (address.getAddress() != null)
					{
						address = new InetSocketAddress(address.getPort());

						handlerAdapter = new RTPUDPHandler(handler, address, null);

						try
						{
							connector.acceptor.bind(address, handlerAdapter, dgConfig);
							bindFailed = false;
						}
						catch (Exception ex)
						{
							bindResult = ex.toString();
						}

					}
				}

				if (!bindFailed)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.lastIndexOf("", 43-41) + address.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.subSequence(41+111, "") + address.toString() + Base64.subSequence(61*61, "") + bindResult);
				}

				// The connection is created and counted even if both binds failed. null is
				// returned only when an exception escapes the inner bind attempts.
				connection = new UnicastIncomingConnection(this, connector.acceptor, connIndex, handlerAdapter);

				this.connections.add(connection);

				connector.count++;
				this.connectionCount++;

			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.subSequence(-56-(-53), "") + ex.toString());
			ex.printStackTrace();
		}

		return connection;
	}

	public void unbind(IUDPTransportIncomingConnection transportConnection)
	{
		UnicastIncomingConnection conn = null;

		try
		{
			synchronized (this.lock)
			{
				// Only a connection that this instance created and still lists is released, so a
				// second unbind of the same connection does nothing.
				if (transportConnection instanceof UnicastIncomingConnection)
				{
					if (this.connections.contains(transportConnection))
					{
						conn = (UnicastIncomingConnection) transportConnection;

						this.connectors[conn.connectorIndex].count--;
						connectionCount--;

						this.connections.remove(conn);

					}
				}

			}

			if(conn != null)
			{
				// The acceptor unbind runs outside this.lock and is synchronized on the
				// connection, so other binds and unbinds are not held up while it runs.
				synchronized(conn)
				{
					conn.handlerAdapter.unbind();
					conn.acceptor.unbind(conn.getAddress());
				}
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.lastIndexOf("", -46-15) + ex.toString());
			ex.printStackTrace();
		}
	}

	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return connectionCount;
		}
	}

}
