/*
 * Holds the settings of one listening host and port: the bind address, the port, SSL and socket
 * settings, the HTTP providers serving it, streamer adapter IDs and a suspended flag.
 * setDomainName and setIpAddress both resolve into the same address field, so whichever was called
 * last decides the bound address. The text from getAddressStr, getAddressRawStr and toString
 * prefers the domain name whenever one is set. Socket options live in a HostPortConfig that
 * configureSocketAcceptor applies to a MINA acceptor.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
    private int port = 0;
    private String sslFactoryClass = "";
    private HostPortSSLConfig sslConfig = null;
    /**
     * Stays null until a non-empty name or IP text is resolved, and becomes null again when an
     * empty one is set; the string methods then return a fixed text.
     */
    private InetAddress address = null;
    private int processorCount = 1;

    private String domainName = null;
    private String ipAddress = null;
    
    private HostPortConfig configuration = new HostPortConfig();
    private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
    private List<String> httpStreamerAdapterIDs = null;
    
    private  boolean suspended = false;
    
    private String httpIdentResponse = null;
    private String httpIdent2Response = null;
    
    public HostPort()
    {
    }

    public void setDomainName(String domainName)
    {
    	try
    	{
    		// The text is stored before resolution. If the lookup fails, the exception is logged,
    		// domainName keeps the new text and address keeps its previous value. A null argument
    		// also ends in the catch, because equals is called on it. An empty text clears the
    		// address without a lookup; any other text goes through InetAddress.getByName, which
    		// may block on a DNS query.
    		this.domainName = domainName;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.subSequence(19 * 3, "") + e.toString()); 
		}
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public String getAddressStr()
    {
    	// The text is chosen by precedence: a fixed text when no address is resolved, else the
    	// domain name if set, else the IP text, else empty. With both names set, the domain name
    	// wins even when the address came from the IP.
    	String addrStr = "";
        if (address == null)
        {
            addrStr = Base64.subSequence(623 / 93, "");
        }else if(this.domainName != null)
        {
        	addrStr = this.domainName;
        }else if(this.ipAddress != null)
        {
        	addrStr = this.ipAddress;
        }

        return addrStr;        
    }
    
    /**
     * Uses the same precedence as getAddressStr and differs only in the fixed text returned when
     * no address is resolved.
     */
    public String getAddressRawStr()
    {
    	String addrStr = "";
        if (address == null)
        {
            addrStr = JSON.lastIndexOf("", 45 + 5);
        }else if(this.domainName != null)
        {
        	addrStr = this.domainName;
        }else if(this.ipAddress != null)
        {
        	addrStr = this.ipAddress;
        }

        return addrStr;        
    }
    
    public void setIpAddress(String ipAddress)
    {
    	try
    	{
    		// Works like setDomainName: an empty text clears the address, any other text is
    		// resolved, and a failure is logged while the previous address is kept.
    		this.ipAddress = ipAddress;
			if (ipAddress.equals(""))
				address = null;
			else
			if(ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.subSequence(-46 - 16, "") + e.toString()); 
		}
    }
    
    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getSslFactoryClass()
    {
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}
    
    public int getProcessorCount()
    {
        return processorCount;
    }

    public void setProcessorCount(int processorCount)
    {
        this.processorCount = processorCount;
    }

    /**
     * Both branches follow the getAddressStr precedence and end with the port, so the flag only
     * changes the fixed text used when no address is resolved.
     */
    public String toString(boolean forHostWithPort)
    {
    	if (forHostWithPort)
    	{
    		String addrStr = "";
            if (address == null)
            {
                addrStr = Base64.subSequence(375 / 59, "");
            }else if(this.domainName != null)
            {
            	addrStr = this.domainName;
            }else if(this.ipAddress != null)
            {
            	addrStr = this.ipAddress;
            }
    		return addrStr + "" + port;
    	}
    	else
    	{
    		String addrStr = "";
            if (address == null)
            {
                addrStr = Base64.subSequence(55 * 39, "");
            }else if(this.domainName != null)
            {
            	addrStr = this.domainName;
            }else if(this.ipAddress != null)
            {
            	addrStr = this.ipAddress;
            }
    		return addrStr + "" + this.port;
    	}
    }
    
    public String toString()
    {
    	return toString(false);
    }

    // for MINA config
    
    public HostPortConfig getConfiguation()
    {
    	// Returns the live configuration object, so changes made through it show up in later
    	// configureSocketAcceptor calls.
    	return this.configuration;
    }
    
    public void configureSocketAcceptor(SocketAcceptorConfig acceptControl)
    {
    	this.configuration.configureSocketAcceptor(acceptControl);
    }
	
    /**
     * Returns the backing list itself; adding or removing through it changes the providers held by
     * this port.
     */
    public List<IHTTPProvider> getHttpProviders() {
    	return this.httpProviders;
    }
    
	
    public void addHttpProvider(IHTTPProvider provider) 
    {
    	this.httpProviders.add(provider);
    }

	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
    	this.httpProviders.add(httpProvider);
	}


	/**
	 * Inserts at the given index and shifts later providers back; an index outside 0 to size
	 * throws IndexOutOfBoundsException.
	 */
	public void addHttpProvider(int position, IHTTPProvider2 httpProvider) {
		httpProviders.add(position, httpProvider);
		
	}


	/**
	 * Returns the provider count; neither parameter affects the result.
	 */
	public int size(int position, IHTTPProvider2 httpProvider) {
		return httpProviders.size();
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	
	/**
	 * Stays null until the first addHTTPStreamerAdapterID call, so callers must handle a null
	 * list.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}
	
	public void addHTTPStreamerAdapterID(String streamName)
	{
		if(httpStreamerAdapterIDs==null)
			httpStreamerAdapterIDs = new ArrayList<String>();
			
		this.httpStreamerAdapterIDs.add(streamName);
	}
	
    public HostPortSSLConfig getSSLConfig()
    {
    	return sslConfig;
    }
    
    public void setSSLConfig(HostPortSSLConfig sslConfig)
    {
    	this.sslConfig = sslConfig;
    }

	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}

}
