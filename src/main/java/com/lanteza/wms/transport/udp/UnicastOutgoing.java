/*
 * Creates outbound unicast UDP sessions with MINA, spreading them over the connector slots sized
 * by init; init must run before connect. Under one lock, connect picks a connector and builds a
 * per-connection config with a manual thread model. It adds an executor filter when the virtual
 * host supplies a transport executor. It then connects, waits for the attempt and records the
 * connection and counts. disconnect reverses the counts under the same lock, then outside it marks
 * the connection closed, unbinds its handler and closes its session.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Load per connector below which findConnector takes that connector without looking further.
	 */
	public static int MINCONNECTIONS = 20;

	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;

		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}

	private int connectorCount = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	/**
	 * Slots are filled on demand by findConnector; a null slot means no connector exists there
	 * yet.
	 */
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;

	public UnicastOutgoing()
	{
		super();
	}

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectorHolders = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Takes the first empty slot, creating a connector, or the first connector below
	 * MINCONNECTIONS. Otherwise it takes the least loaded connector seen. For example, counts 25,
	 * 22, 30 with MINCONNECTIONS 20 choose index 1.
	 */
	private final int findConnector()
	{
		int idx = 0;
		int idxCnt = Integer.MAX_VALUE;

		for(int i=0;i<connectorHolders.length;i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramConnector());
				idx = i;
				break;
			}
			else if (connectorHolders[i].count < MINCONNECTIONS)
			{
				idx = i;
				break;
			}
			else if (connectorHolders[i].count < idxCnt)
			{
				idx = i;
				idxCnt = connectorHolders[i].count;
			}
		}

		return idx;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String destination, int port)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				int idx = findConnector();
				ConnectorHolder holder = connectorHolders[idx];

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				if (executor != null)
					connectorConfig.getFilterChain().addLast("executor", new ExecutorFilter(new ExecutorExecutor(executor)));

				IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				InetSocketAddress remoteAddress = new InetSocketAddress(destination, port);
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, null, null);

				ConnectFuture connectFuture = holder.connector.connect(remoteAddress, handlerAdapter, connectorConfig);
				// join blocks until the connect attempt ends while lock is held, so connects and
				// disconnects wait on each other.
				connectFuture.join();

				connection = new UnicastOutgoingConnection(this, holder.connector, idx, handlerAdapter, connectFuture);
				connections.add(connection);
				holder.count++;
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect: " + e.toString());
		}

		// null when any step threw; the exception is only logged.
		return connection;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		UnicastOutgoingConnection c = null;
		try
		{
			synchronized(lock)
			{
				// Only connections from this instance that are still listed are counted down, so
				// disconnecting the same handle twice changes nothing the second time.
				if (connection instanceof UnicastOutgoingConnection && connections.contains(connection))
				{
					c = (UnicastOutgoingConnection)connection;

					int idx = c.connectorIndex;
					if (idx >= 0 && idx < connectorHolders.length && connectorHolders[idx] != null)
						connectorHolders[idx].count--;
					connectionCount--;
					connections.remove(c);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.disconnect: " + e.toString());
		}

		if (c != null)
		{
			// Teardown runs outside lock, so closing a session does not hold up other connects. It
			// synchronizes on the connection itself while isOpen is cleared.
			synchronized(c)
			{
				c.isOpen = false;
				try
				{
					if (c.handlerAdapter != null)
						c.handlerAdapter.unbind();
					if (c.connectFuture != null && c.connectFuture.isConnected())
					{
						IoSession session = c.connectFuture.getSession();
						if (session != null)
							session.close();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.disconnect: " + e.toString());
				}
			}
		}
	}

	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
}
