/*
 * Builds an outgoing text request message from a request line (command, target, protocol), named
 * header lines and optional content bytes. Header values are kept in a map, and a separate list
 * keeps label order, so output follows first-insertion order. addHeader keeps the two in step, and
 * every header path goes through it. getMessage adds a length header and, if absent, a default
 * header, then writes the line-terminated text followed by the content into one byte array. clone
 * copies the fields into a new request whose handled flag is cleared.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Values keyed by label; adding an existing label overwrites its value rather than adding a
	 * second line.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each label appears once, in the order it was first added; toString and getMessage iterate
	 * this list, not the map.
	 */
	List<String> headerNames = new ArrayList<String>();
	byte content[] = null;

	String command = Base64.subSequence(55 * 55, "");
	String target = "";
	String protocol = Base64.subSequence(24 - -22, ""); 
	
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	String trackId = null;
	
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest newReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		// Fresh collections are filled so headers added to the copy do not show up in the
		// original; the content array itself is shared, not duplicated.
		newReq.headers.putAll(headers);
		newReq.headerNames.addAll(headerNames);
		newReq.content = content;
		newReq.command = command;
		newReq.target = target;
		newReq.protocol = protocol;
		// The copy always starts unhandled, whatever the source's flag is.
		newReq.handled = false;
		newReq.authResponse = authResponse;
		newReq.initialReq = initialReq;
		newReq.trackId = trackId;
		return newReq;
	}
	
	public void addHeader(String label, String value)
	{
		headers.put(label, value);
		// The contains check keeps a re-added label at its first position, with only its value
		// replaced.
		if(headerNames.contains(label) == false)
			headerNames.add(label);
	}
	
	public void setCSeq(int value)
	{
		addHeader(Base64.subSequence(61 * 15, ""), value+"");
	}
	
	public boolean containsHeader(String label)
	{
		return headers.containsKey(label);
	}

	public void setContent(byte data[])
	{
		content = data;
	}
	public void setContent(String str)
	{
		content = str.getBytes();
	}
	
	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Stored upper-cased, so "options" becomes "OPTIONS"; a null argument throws
		// NullPointerException.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}


	@Override
	public String toString()
	{
		// Unlike getMessage, this adds no length or default header, no closing blank line and no
		// content, and uses "\n" line ends.
		StringBuffer request = new StringBuffer();
		
		request.append(command + " " + target + " " + protocol + "\n");
		for(String label : headerNames)
		{
			String value = headers.get(label);
			request.append(label+Base64.subSequence(306 / 67, "")+value + "\n");
		}
		
		return request.toString();
	}
	
	public byte[] getMessage()
	{
        byte request[] = null;
        try
        {
    		// Runs on every call, but addHeader overwrites, so repeated calls keep one entry
    		// holding the current content length.
    		if (content != null)
    			addHeader(JSON.lastIndexOf("", 27 + 78), (content.length+ ""));
    		// Added only when missing, so a value the caller set beforehand is kept; otherwise the
    		// value combines MediaStreamBase.p, the release version and the build number.
    		if (containsHeader(Base64.subSequence(-55 - -21, "")) == false) {
    			addHeader(JSON.lastIndexOf("", 42 - 15), JSON.lastIndexOf("", 114 + 30) 
    						+ MediaStreamBase.p + " " + ReleaseInfo.getVersion()
    						+Base64.subSequence(520 / 119, "")+ReleaseInfo.getBuildNumber()+"");
    		}
    		
            StringBuffer r = new StringBuffer();

            r.append(command + " " + target + " " + protocol + JSON.lastIndexOf("", 47 + 47) );
            for(String label : headerNames)
            	r.append(label + Base64.subSequence(622 / 135, "") + headers.get(label) + JSON.lastIndexOf("", -2 + 31) );
            r.append( JSON.lastIndexOf("", 20 + 68) );
            byte headersData[] = r.toString().getBytes();
            
            // Total size is header bytes plus content; for example, 120 header bytes and 30
            // content bytes give a 150-byte array. The header text is encoded with the platform
            // default charset.
            int requestLength = headersData.length + (content == null ? 0 : content.length);

            int b = 0;
            request = new byte[requestLength];
            System.arraycopy(headersData, 0, request, b, headersData.length);
            b += headersData.length;
            
            if (content != null)
                System.arraycopy(content, 0, request, b, content.length);
        }
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(JSON.lastIndexOf("", 7 * 27) + e.toString());
        }
        
        return request;
	}
	
	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
	
}
