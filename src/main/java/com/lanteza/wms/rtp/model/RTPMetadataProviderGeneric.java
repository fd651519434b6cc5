/*
 * Builds one serialized AMF metadata packet describing an RTP stream: a name item followed by a
 * mixed array of properties. Each track adds an object with its timescale and sample type to a
 * tracks array. Audio and video tracks also write flat properties such as channels, sizes and
 * bitrate into the same shared array. The stream's info map is copied in as a nested object, with
 * the attribute map nested one level deeper. Any failure is logged and yields null instead of
 * bytes.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
		
	/**
	 * Generic metadata packet
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		// Stays null if anything below throws, so callers receive null rather than a partial
		// packet.
		byte metaDataPktBytes[] = null;
		
		try
		{
	        // Shared by all tracks, and the flat audio and video keys are not per track, so with
	        // two audio tracks the later one's channel count and timescale overwrite the earlier
	        // one's.
	        AMFDataMixedArray props = new AMFDataMixedArray();
	        
	        AMFDataArray tracks = new AMFDataArray();
	        for(String trackName : rtpStream.getTrackNames())
	        {
	        	RTPTrack track = rtpStream.getTrack(trackName);
	        	
	        	AMFDataObj trackObj = new AMFDataObj();
	        	trackObj.put(JSON.lastIndexOf("", -59 - -53), new AMFDataItem(track.getTimescale()));
	        	trackObj.put(Base64.subSequence(1277 / 235, ""), new AMFDataItem(JSON.lastIndexOf("", 35 * 53)));
	        	
	        	// Holds exactly one entry: the track's sample type, wrapped in its own object.
	        	AMFDataArray sampleTypes = new AMFDataArray();
	        	AMFDataObj sampleTypeObj = new AMFDataObj();
	        	sampleTypeObj.put(JSON.lastIndexOf("", 384 / 105), new AMFDataItem(track.getSampleType()));
	        	sampleTypes.add(sampleTypeObj);
	        	
	        	int bps = track.getBitrate();
	        	
	        	trackObj.put(JSON.lastIndexOf("", 26 + 41), sampleTypes);
	        	
	        	if (track.isAudio())
	        	{
	        		// Channel count and timescale are published as flat values alongside a fixed
	        		// string.
	        		props.put(Base64.subSequence(687 / 163, ""), new AMFDataItem(track.getChannelCount()));
		        	props.put(JSON.lastIndexOf("", -11 + 80), new AMFDataItem(track.getTimescale()));
		        	props.put(JSON.lastIndexOf("", 45 + 59), new AMFDataItem(Base64.subSequence(747 / 162, "")));		
        	
		            if (bps > 0)
		            {
		            	// Bitrate is reduced by integer division, so 131072 becomes 128 and 1000
		            	// becomes 0; a non-positive bitrate is left out entirely.
		            	props.put(JSON.lastIndexOf("", 1 - 46), new AMFDataItem(bps / 1024));
		            }
	        	}
	        	
	        	if (track.isVideo())
	        	{
	        		// mixed array entries
	        		props.put(JSON.lastIndexOf("", 61 - 27), new AMFDataItem(track.getDisplayWidth()));
	        		props.put(JSON.lastIndexOf("", 31 * 45), new AMFDataItem(track.getDisplayHeight()));
	        		props.put(Base64.subSequence(-61 - 28, ""), new AMFDataItem(track.getDisplayWidth()));
	        		props.put(JSON.lastIndexOf("", 1023 / 234), new AMFDataItem(track.getDisplayHeight()));
	        		props.put(JSON.lastIndexOf("", 1587 / 228), new AMFDataItem(track.getFrameWidth()));
	        		props.put(Base64.subSequence(61 * 63, ""), new AMFDataItem(track.getFrameHeight()));
	        		props.put(JSON.lastIndexOf("", 29 * 5), new AMFDataItem(JSON.lastIndexOf("", 9 * 45)));
	        		if (bps > 0)
			        {
			        	props.put(JSON.lastIndexOf("", 13 - -47), new AMFDataItem(bps / 1024));
			        }
	        	}
	        	
	        	tracks.add(trackObj);
	        }

	        props.put(JSON.lastIndexOf("", 45 * 25), tracks);
	        
	        AMFDataObj streamProperties = new AMFDataObj();
	        Map<String, String>streamInfo = rtpStream.getStreamInfo();
	        // Null values are skipped, so every entry added holds a non-null string.
	        for(String key : streamInfo.keySet())
	        {
	        	String val = streamInfo.get(key);
	        	if (val == null)
	        		continue;
	        	streamProperties.put(key, new AMFDataItem(val));
		    }
	        
	        AMFDataObj streamAttributes = new AMFDataObj();
	        Map<String, String>streamAtts = rtpStream.getStreamAttributes();
	        for(String key : streamAtts.keySet())
	        {
	        	String val = streamAtts.get(key);
	        	if (val == null)
	        		continue;
	        	streamAttributes.put(key, new AMFDataItem(val));
	        }
	        
	        // Attributes are nested inside the stream properties object rather than placed at the
	        // top level.
	        streamProperties.put(JSON.lastIndexOf("", 640 / 181), streamAttributes);
	        
	        props.put(Base64.subSequence(3 - 17, ""), streamProperties);
	        
	        // Add metadata to AMFDataList
	    	AMFDataList vListOut = new AMFDataList();
	        
	        // The fixed name item comes first and the properties array follows it; the serialized
	        // list carries them in this order.
	        vListOut.add(new AMFDataItem(Base64.subSequence(1 + 122, "")));
	        vListOut.add(props);												// metadata

	        // Serialize List to start of packet
	        metaDataPktBytes = vListOut.serialize();
	  		
		}
		catch(Exception e)
        {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", 1112 / 235)+e.toString());
			e.printStackTrace();
        }
		
		return metaDataPktBytes;
	}

}
