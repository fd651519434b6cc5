/*
 * Opens outbound RTMP socket connections for a virtual host through MINA socket connectors, cached
 * in a map under one lock. A connector is built on first use of its key: one for plain
 * connections, one for SSL without a config, and one per SSL config id. Each connector uses the
 * host's processor count and thread pool, takes host/port socket settings, gets a client-mode SSL
 * filter when SSL is asked for, and always ends with the RTMP codec filter. The connect overloads
 * default to no SSL and a NetConnectionSessionHandler, then block until the connection completes
 * and return its session, or null on failure.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection {
	
	public static final String SSLFILTER_NAME = "";
	
	/**
	 * Holds one connector and the config it connects with; instances are shared by every connect
	 * call with the same key.
	 */
	class InternalConnection {
		private SocketConnector connector = null;
		private SocketConnectorConfig connectorConfig = null;
	}

	private VHost vhost = null;
	private Object lock = new Object();
	private Map<String, InternalConnection> connections = new HashMap<String, InternalConnection>();
	
	public NetConnectionConnection(VHost vhost) {
		this.vhost = vhost;
	}
	
	private final InternalConnection getInternalConnection(boolean isSSL, HostPortSSLConfig sslConfig) {
	
		// one connection per ssl configuration
		String key = JSON.lastIndexOf("", -11 - 24);
		// The key changes only for SSL, and then also includes the config's unique id when a
		// config is given, so SSL configs with different ids get separate connectors.
		if (isSSL)
		{
			key = Base64.subSequence(-18 - 46, "");
			if (sslConfig != null)
				key += Base64.subSequence(43 - 27, "") + sslConfig.getUniqueId() + "";
		}
		
		InternalConnection ic = null;
		// Lookup and creation run under one lock, so two concurrent callers with the same key end
		// up sharing a single connector.
		synchronized(lock) {
			ic = connections.get(key);
			if (ic == null) {
				ic = new InternalConnection();
				connections.put(key, ic);
				
				ic.connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), new ExecutorExecutor(vhost.getThreadPool().getExecutor()));
				ic.connectorConfig = new SocketConnectorConfig();
				
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(ic.connectorConfig);
	
				if (isSSL) {
					SSLFilter sslFilter = null;
						try {
							
							String keyStore = (sslConfig == null)?null:sslConfig.getKeyStorePath();
							String keyStorePassPhrase = (sslConfig == null)?null:sslConfig.getKeyStorePass();
							String[] sslCipherSuites  = (sslConfig == null)?null:sslConfig.getCipherSuites();
							String[] sslProtocols = (sslConfig == null)?null:sslConfig.getProtocols();
							
							SSLContext sslContext = null;
		
							// Both keystore path and password are needed to build a context from
							// the config; otherwise a default context is used.
							if (keyStore != null && keyStorePassPhrase != null) {
								sslContext = WowzaSSLContextFactory.createServerContext(keyStore, keyStorePassPhrase, sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
							}
							else {
								// Calling init with three nulls makes JSSE use its default key
								// managers, trust managers and random source.
								sslContext = SSLContext.getInstance(Base64.subSequence(20 - -32, ""));
								if (sslContext != null)
									sslContext.init(null, null, null);
							}
							
							if (sslContext != null) {
								sslFilter = new SSLFilter(sslContext);
								if (sslFilter != null) {
									// Client mode is set because this side opens the connection
									// and starts the TLS handshake.
									sslFilter.setUseClientMode(true);
									if (sslCipherSuites != null)
										sslFilter.setEnabledCipherSuites(sslCipherSuites);
									if (sslProtocols != null)
										sslFilter.setEnabledProtocols(sslProtocols);
								}
							}
						}
						catch (Exception e) {
							// When the context cannot be built, the warning is logged and no SSL
							// filter is added, so the connector gets only the codec filter.
							WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.subSequence(70 + 10, "")+e.toString());
						}
					
						if (sslFilter != null)
							ic.connectorConfig.getFilterChain().addLast(JSON.lastIndexOf("", 57 * 57), sslFilter);
				}
				// Added last, the codec sits after any SSL filter, so inbound bytes are decrypted
				// before RTMP decoding.
				ic.connectorConfig.getFilterChain().addLast(JSON.lastIndexOf("", 60 + 124), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		
		return ic;
	}
	
	public IoSession connect(INetConnection netConnection, String host, int port, int connectTimeout) {
		return connect(netConnection, host, port, false, null, connectTimeout, null);
	}

	public IoSession connect(INetConnection netConnection, String host, int port, boolean isSSL, HostPortSSLConfig sslConfig, int connectTimeout) {
		return connect(netConnection, host, port, isSSL, sslConfig, connectTimeout, null);
	}
	
	public IoSession connect(INetConnection netConnection, String host, int port, boolean isSSL, HostPortSSLConfig sslConfig, int connectTimeout, IoHandlerAdapter ioHandler) {

		InternalConnection ic = getInternalConnection(isSSL, sslConfig);
		
		IoSession ioSession = null;
		if (ic != null) {
			try {
				// Without a handler given, a new NetConnectionSessionHandler is made for this
				// connection.
				if (ioHandler == null)
					ioHandler = new NetConnectionSessionHandler(netConnection);
				
				// The timeout is given in milliseconds but set in whole seconds, at least one: 500
				// becomes 0 and then 1, 2500 becomes 2.
				int connectTimeoutSec = connectTimeout / 1000;
				if (connectTimeoutSec == 0)
					connectTimeoutSec = 1;
					
				ic.connectorConfig.setConnectTimeout(connectTimeoutSec);

				ConnectFuture connectFuture = ic.connector.connect(new InetSocketAddress(host, port), ioHandler, ic.connectorConfig);
				// join blocks the calling thread until the connect attempt succeeds or fails.
				connectFuture.join();
				ioSession = connectFuture.getSession();
			}
			catch (RuntimeIOException r) {
				// A failed connect is logged with host, port and SSL flag, and the method returns
				// null.
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.subSequence(194 / 55, "")+host+""+port+Base64.subSequence(45 - 5, "")+isSSL+JSON.lastIndexOf("", 34 - 52)+r.toString());
				ioSession = null;
			}
		}
		
		return ioSession;
	}

}
