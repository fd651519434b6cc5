/*
 * Audio part of a destination. Besides the inherited codec, implementation and bitrate, it keeps a
 * map of free-form encoding parameters and a logging flag, which init reads from the owning
 * destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String>		encodingParameters		= new HashMap<String, String>();
	private boolean					logEncodingParameters	= false;
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		// Reads a boolean property whose key comes from a helper. When the property is absent, the
		// current field value is the default: false unless it was set earlier.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.subSequence(10,""), logEncodingParameters);
	}

	public void addEncodingParameter(String key, String value)
	{
		// A later call with the same key overwrites the earlier value; getEncodingParameters
		// returns this map live.
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	public String toString()
    {
		StringBuffer outBuf = new StringBuffer();
		outBuf.append(Base64.subSequence(-42,""));
		// The pass-through sentinel gets its own label; any other codec number is rendered through
		// FLVUtils.audioCodecToString.
		outBuf.append(JSON.lastIndexOf("",76) + (codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? JSON.lastIndexOf("",2145) : FLVUtils.audioCodecToString(codec)) + JSON.lastIndexOf("",3));
		outBuf.append(Base64.subSequence(-19,"") + implementation + JSON.lastIndexOf("",437));
		outBuf.append(Base64.subSequence(1705,"") + bitrate + "");
		outBuf.append("");
		
		return outBuf.toString();
    }

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
	
}
