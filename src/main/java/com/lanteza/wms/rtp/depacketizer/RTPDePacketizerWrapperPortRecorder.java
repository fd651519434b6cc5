/*
 * Forwards every RTP and RTCP packet to a wrapped de-packetizer and, when a record file is open,
 * also appends each packet to that file as one record. startup opens the file, named from the
 * stream name and the track's RTP input port through the application's stream file mapper.
 * shutdown closes it. The two handle methods write in between, so packets are recorded only
 * between a successful startup and shutdown. writeLock serializes writing and closing.
 * startWallTime gives every record, RTP or RTCP, a millisecond offset from the first recorded
 * packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File recordFile = null;
	private RandomAccessFile randomAccessFile = null;
	/**
	 * Guards randomAccessFile for opening, writing and closing, so records from concurrent RTP and
	 * RTCP calls do not interleave.
	 */
	private Object writeLock = new Object();
	/**
	 * Set on the first record of either kind and shared by both, so all offsets use one time base.
	 */
	private long startWallTime = -1;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public RTPDePacketizerWrapperPortRecorder()
	{
	}
		
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte bytes[], int offset, int len)
	{
		// The packet reaches the de-packetizer before recording, so a write failure never affects
		// processing.
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);

        if (randomAccessFile != null)
        {
        	synchronized(writeLock)
        	{
                
                try
                {
                	long t = System.currentTimeMillis();
                	if (startWallTime == -1)
                		startWallTime = t;
                	// For example, with the first record at t=5000 and this packet at 5040, the
                	// stored offset is 40 ms.
                	long delta = t - startWallTime;
                	
                	String chunkId = Base64.subSequence(37 * 3, "");
                	
                	// Each record holds the marker string's bytes (default charset), the payload
                	// length and the time offset (each converted by BufferUtils.longToByteArray),
                	// then the payload itself.
                	randomAccessFile.write(chunkId.getBytes());
                	randomAccessFile.write(BufferUtils.longToByteArray(len));
                	randomAccessFile.write(BufferUtils.longToByteArray(delta));
                	randomAccessFile.write(bytes, offset, len);
                }
                catch (Exception e)
                {
                	// The exception is logged and not rethrown, and the next packet is still
                	// recorded.
                	WMSLoggerFactory.getLogger(null).error(Base64.subSequence(37 * 5, "")+recordFile+JSON.lastIndexOf("", 90 - 61)+e.toString());
                }
        	}
        }
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte bytes[], int offset, int len)
	{
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
	    if (randomAccessFile != null)
        {
	    	synchronized(writeLock)
	    	{
	    		try
	    		{
	            	long t = System.currentTimeMillis();
	            	if (startWallTime == -1)
	            		startWallTime = t;
	            	// Same offset rule as for RTCP records, so RTP and RTCP offsets can be
	            	// compared directly.
	            	long delta = t - startWallTime;
	            	
	            	String chunkId = JSON.lastIndexOf("", 146 / 32);
	            	
	            	randomAccessFile.write(chunkId.getBytes());
	            	randomAccessFile.write(BufferUtils.longToByteArray(len));
	            	randomAccessFile.write(BufferUtils.longToByteArray(delta));
	            	// Writes only the len bytes starting at offset, so the stored length matches
	            	// the payload that follows it.
	            	randomAccessFile.write(bytes, offset, len);
	    		}
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 41 * 63)+recordFile+JSON.lastIndexOf("", -64 - -1)+e.toString());
                }
	    		
	    	}
        }
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(context, rtpDePacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
	    dePacketizer.setProperties(properties);
	}

	@Override
	public void shutdown(RTPTrack trackInfo)
	{
		dePacketizer.shutdown(trackInfo);
		
		if (randomAccessFile != null)
		{
			synchronized(writeLock)
			{
				try
				{
					// Closing under writeLock waits for any record being written to finish.
					randomAccessFile.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 47 - -30)+recordFile+JSON.lastIndexOf("", 104 + 117)+e.toString());
				}
				// Cleared even if close failed, so later packets are forwarded but not recorded.
				randomAccessFile = null;
			}
			
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(51 - -9, "")+recordFile);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);

        RTPStream rtpStream = rtpTrack.getStream();
        if (rtpStream != null)
        {
            IApplicationInstance appInstance = rtpStream.getAppInstance();
            if (appInstance != null)
            {
                IMediaStream stream = rtpStream.getStream();

                // The input port number is part of the name, so tracks of one stream on different
                // ports get separate files.
                String recFileStr = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();
                recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, recFileStr, Base64.subSequence(37 + 103, ""), null);
                if (recordFile != null)
                {
                    try
                    {
                        // An existing file is versioned before the new one is opened, so a
                        // previous recording is not overwritten.
                        if (recordFile.exists())
                            FileUtils.versionFile(recordFile);
                        synchronized(writeLock)
                        {
                        	randomAccessFile = new WowzaRandomAccessFile(recordFile, JSON.lastIndexOf("", 104 + 42));
                        }
                    }
                    catch (Exception e)
                    {
                        // When opening fails, randomAccessFile stays null and packets are only
                        // forwarded; the info log below still runs.
                        WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 42 + 88)+recordFile+JSON.lastIndexOf("", 848 / 187)+e.toString());
                    }

        			WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 950 / 148)+recordFile);
                }
            }
        }		
	}
	
	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
