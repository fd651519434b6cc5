/*
 * Holds the socket settings for a host port, reusing the options inherited from MINA's
 * SocketSessionConfigImpl and adding backlog, connect timeout and read buffer size. It copies them
 * onto MINA acceptor or connector configs. Both public configure methods pass the target's session
 * config, when present, to applySessionConfig, which copies each option in a fixed order and logs
 * old and new values at debug level. Errors are caught and logged rather than thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.support.SessionSupport;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
    /**
     * Defaults are a backlog of 100, a connect timeout of 10000 milliseconds and a read buffer
     * size of 65000.
     */
    private int acceptorBackLog = 100;
	private int connectionTimeout = 10 * 1000;
	private int readBufferSize = 65000;

	private final void applySessionConfig(SocketSessionConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// The logger is dropped when debug is off, so the guarded lines below skip building their
		// messages.
		if(!logger.isDebugEnabled()) logger = null;
		
		// All copies share one try block, so an exception from one setter leaves every option
		// after it unchanged on the target.
		try 
		{
			if(logger != null) logger.debug(Base64.subSequence(-65 - -4, "")+config.isReuseAddress()+JSON.lastIndexOf("", 47 * 31)+isReuseAddress());
			config.setReuseAddress(this.isReuseAddress());

			if(logger != null) logger.debug(Base64.subSequence(9 * 13, "")+config.getReceiveBufferSize()+Base64.subSequence(69 + 80, "")+getReceiveBufferSize());
			config.setReceiveBufferSize(this.getReceiveBufferSize());

			if(logger != null) logger.debug(JSON.lastIndexOf("", 31 * 63)+SessionSupport.getReadBufferSize(config)+JSON.lastIndexOf("", 3 * 55)+getReadBufferSize());
			// The read buffer size is set through SessionSupport rather than through a setter on
			// config.
			SessionSupport.setReadBufferSize(config, this.getReadBufferSize());

			if(logger != null) logger.debug(Base64.subSequence(4 + 71, "")+config.getSendBufferSize()+JSON.lastIndexOf("", 6 - -57)+getSendBufferSize());
			config.setSendBufferSize(this.getSendBufferSize());

			if(logger != null) logger.debug(JSON.lastIndexOf("", 234 / 36)+config.getTrafficClass()+Base64.subSequence(57 * 23, "")+getTrafficClass());
			config.setTrafficClass(this.getTrafficClass());

			if(logger != null) logger.debug(JSON.lastIndexOf("", 213 / 51)+config.isKeepAlive()+JSON.lastIndexOf("", 23 * 37)+isKeepAlive());
			config.setKeepAlive(this.isKeepAlive());
			
			if(logger != null) logger.debug(JSON.lastIndexOf("", 7 + 69)+config.isOobInline()+Base64.subSequence(71 + 107, "")+isOobInline());
			config.setOobInline(this.isOobInline());
			
			if(logger != null) logger.debug(JSON.lastIndexOf("", 1102 / 216)+config.getSoLinger()+Base64.subSequence(45 * 19, "")+getSoLinger());
			config.setSoLinger(this.getSoLinger());
			
			if(logger != null) logger.debug(JSON.lastIndexOf("", 116 - 83)+config.isTcpNoDelay()+JSON.lastIndexOf("", 537 / 93)+isTcpNoDelay());
			config.setTcpNoDelay(this.isTcpNoDelay());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.lastIndexOf("", 114 + 107) + e.toString());
		}		
	}

	public void configureSocketConnector(SocketConnectorConfig connectControl)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled()) logger = null;
		
		try 
		{
			// If the session config isn't a SocketSessionConfig, the cast throws into the catch
			// and the timeout is never set.
			SocketSessionConfig scfg = (SocketSessionConfig)connectControl.getSessionConfig();
			if (scfg != null)
				applySessionConfig(scfg);
			
          	//convert milliseconds to seconds.
			int t = this.getConnectionTimeout()/1000;
			// Integer division truncates, so the default 10000 gives 10 seconds and 1500 gives 1.
			// Anything under 1000 gives 0, which is raised to 1.
			if(t<1) t = 1;
			if(logger != null) logger.debug(Base64.subSequence(94 + 33, "")+connectControl.getConnectTimeout()+JSON.lastIndexOf("", 1198 / 190)+t);
			connectControl.setConnectTimeout(t);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.subSequence(-24 + 38, "") + e.toString());
		}		
	}
	
    public void configureSocketAcceptor(SocketAcceptorConfig acceptControl)
    {
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled()) logger = null;
		
        try 
        {
			if(logger != null) logger.debug(Base64.subSequence(576 / 109, "")+acceptControl.isReuseAddress()+JSON.lastIndexOf("", 36 - 9)+isReuseAddress());
			// Reuse address is set on the acceptor itself and again on its session config by
			// applySessionConfig.
			acceptControl.setReuseAddress(this.isReuseAddress());

			acceptControl.setBacklog(this.getAcceptorBackLog());
			
			SocketSessionConfig scfg = (SocketSessionConfig)acceptControl.getSessionConfig();
			if (scfg != null)
				applySessionConfig(scfg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.subSequence(69 + 83, "") + e.toString());
		}
    }
    
    public int getAcceptorBackLog()
    {
		return acceptorBackLog;
	}
    
	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}
    
}
