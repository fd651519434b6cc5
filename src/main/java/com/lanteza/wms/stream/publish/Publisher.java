/*
 * Pushes audio, video and data packets into a server-side stream that has no client connection. A
 * static createInstance resolves the application instance while holding the virtual host's
 * application write lock, then registers the new publisher with that instance. publish then
 * creates the stream if needed, names it and starts publishing, and publish(null, null) stops it.
 * Packets arrive either whole through the add methods or as a start call followed by incremental
 * chunks, and every write to the stream runs under one private lock that also guards the tracked
 * timecodes. Data packets can also be reassembled and handed to the stream's data callback, and
 * close removes the stream and deregisters the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	// Extension for publishing stream
	private String fileExtension = JSON.lastIndexOf("",1203/189);

	// Stream buffer that contains data
	private IMediaStream stream = null;
	// Based publish stream type
	private String streamType = Base64.subSequence(5*5,"");

	// Reference to application instance
	private IApplicationInstance appInstance = null;

	/**
	 * Guards the stream and the timecode fields; the getters read the timecodes under it so they
	 * see values written by the packet methods.
	 */
	private Object lock = new Object();
	/**
	 * Largest timecode seen on any track; it starts at 0, so negative packet timecodes never raise
	 * it.
	 */
	private long maxTimecode = 0L;
	/**
	 * Each last timecode stays -1 until a packet of that track arrives, and it holds the most
	 * recent value rather than the largest.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * When true, data packets also go to the stream's data callback: whole packets go directly,
	 * and chunked ones go after reassembly.
	 */
	private boolean publishDataEvents = true;

    /**
     * Reassembly state for one chunked data packet: startDataData allocates dataBuffer at the
     * announced size, addDataDataInc fills it from dataBufferPos, and the buffer is sent and
     * dropped once full.
     */
    private int dataBufferPos = 0;
    private int dataType = 18;
    private long dataTimecode = 0;
    private byte[] dataBuffer = null;
    
	/**
	 * Delegates with a fixed default application instance name.
	 */
	public static Publisher createInstance(IVHost vhost, String applicationName)
	{
		return createInstance(vhost, applicationName, Base64.subSequence(45-20,""));
	}
	
	/**
	 * Looks up the application, then its named instance, under the vhost's application write lock.
	 * Returns null if either is missing or if an exception is caught; the exception is logged, not
	 * thrown.
	 */
	public static Publisher createInstance(IVHost vhost, String applicationName, String applicationInstanceName)
	{
		Publisher publisher = null;
		IApplication appInstance = null;
		IApplicationInstance appInstanceInstance = null;

		WMSReadWriteLock applicationMapLock = vhost.getApplicationLock();
		applicationMapLock.writeLock().lock();
		try
		{
			appInstance = vhost.getApplication(applicationName);
			// A missing application only draws a warning; appInstanceInstance stays null, so no
			// publisher is made.
			if (appInstance != null)
			{
				appInstanceInstance = appInstance.getAppInstance(applicationInstanceName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.lastIndexOf("",-53-52)
						+applicationName+Base64.subSequence(38+76,""));
			}
			
			if (appInstanceInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstanceInstance;
				// Registration also happens while the write lock is still held.
				appInstanceInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(-52-(-45),"")+e.toString());
		}
		finally
		{
			// Unlocking in finally means a failed lookup never leaves the application lock held.
			applicationMapLock.writeLock().unlock();
		}
		return publisher;
	}

	/**
	 * Registers a publisher with an instance already in hand, under that instance's vhost
	 * application write lock; any caught exception is logged and gives null.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		WMSReadWriteLock applicationMapLock = appInstance.getVHost().getApplicationLock();
		applicationMapLock.writeLock().lock();
		try
		{			
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(608/167,"")+e.toString());
		}
		finally
		{
			applicationMapLock.writeLock().unlock();
		}
		return publisher;
	}
	
	/**
	 * Private, so publishers come only from createInstance, which sets appInstance.
	 */
	private Publisher()
	{		
	}
	
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}
	
	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

    /**
     * Publishes with a fixed default play type.
     */
    public void publish(String streamName)
    {
    	publish(streamName, Base64.subSequence(65-20,""));
    }
    
	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
    
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl support a reset; other streams are
	 * left as they are.
	 */
	private final void resetTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(JSON.lastIndexOf("",47*27));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}		
	}
	
	/**
	 * A null name selects the stop branch of publish.
	 */
	public void unpublish()
	{
		publish(null, null);
	}
	
	// Methods for "stream".publish(<info>);
    public void createStream()
    {
		// Creates the clientless stream at the next free index of the instance's stream map on the
		// first call; later calls reuse it. This method is not synchronized itself, and publish
		// calls it while holding lock.
		MediaStreamMap map = appInstance.getStreams();
    	
    	if (stream == null)
    	{
			stream = map.getStreamClientless(map.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			
			WMSLoggerFactory.getLogger(null).info(null, stream, Base64.subSequence(88+96,""), "", 200, null);
    	}
    }
    /**
     * Runs entirely under lock. A null name tears the stream down and resets its timecodes. Any
     * other name has its extension decoded and its flags set from playType before the stream is
     * configured and publishing starts.
     */
    public void publish(String streamName, String playType)
    {
    	synchronized(lock)
    	{
        	IApplicationInstance appInstance = getAppInstance();
    		if (appInstance == null)
    		{
        		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(-42-56,""));
    		}
    		else
    		{
    			MediaStreamMap map = appInstance.getStreams();
    			
				createStream();			
				
	    		// The stream object is kept after unpublishing, so a later publish reuses it under
	    		// a new name.
	    		if (streamName == null)
	    		{
					// Stop publising
					stream.close();
					map.notifyPlayUnpublish(stream);
					stream.publish();
					stream.stopPublishing();
					map.clearStreamName(stream.getName(), stream);
					
					if (stream.isRecord()) WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.subSequence(19*27,""), "", 200, stream.getName());
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.subSequence(14-(-35),""), "", 200, stream.getName());
					
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
					resetTimecodes();
	    		}
	    		else
	    		{
	    			String queryStr = "";
	        		// The decoder returns the name and extension separately, and the extension
	        		// also replaces fileExtension for later calls.
	        		String[] streamArr = ModuleUtils.decodeStreamExtension(streamName, this.fileExtension);
	        		streamName = streamArr[0];
	        		fileExtension = streamArr[1];
	    			
	    			boolean queryPresent = streamName.indexOf(JSON.lastIndexOf("", -23-25))>=0;
	    			
	    			int qpos = streamName.indexOf("");
	    			if (queryPresent == false && qpos>=0)
	    			{
	    				queryStr = streamName.substring(qpos+1);
	    				streamName = streamName.substring(0,qpos);
	    			}
	    			
	    			// isRecord starts false on every publish, but isAppend starts from the
	    			// stream's current value and can only be turned on here, so once set it stays
	    			// set for later publishes on this stream.
	    			boolean isRecord = false;
	    			boolean isAppend = stream.isAppend();

	    			// The comparisons ignore case: two values turn on recording, a third turns on
	    			// append, and any other value leaves the defaults.
	    			if (playType != null)
	    			{
	        			if (playType.compareToIgnoreCase(JSON.lastIndexOf("",55*33))==0
	        					|| playType.compareToIgnoreCase(JSON.lastIndexOf("",552/169))==0)
	        				isRecord = true;
	    				if (playType.compareToIgnoreCase(Base64.subSequence(3-1,""))==0)
	    					isAppend = true;
	    			}
	    			
					// A stream already registered under the same name only draws a warning, and
					// publishing continues.
					if (map.getStream(streamName) != null)
					{
						WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.subSequence(59+74,"")+streamName);
					}
					
					// Every property is set before startPublishing and the publish notifications
					// that follow it.
					stream.setOpen(true);
					stream.setPlay(false);
					stream.setRecord(isRecord);
					stream.setAppend(isAppend);
					stream.setName(streamName);
					stream.setExt(fileExtension);
					stream.setQueryStr(queryStr);

					stream.startPublishing();

					map.notifyPlayPublish(stream);
					stream.notifyActionPublish(streamName, isRecord, isAppend);
					
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.subSequence(74-10,""), "", 200, streamName);
					if (isRecord) WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.subSequence(61+28,""), "", 200, streamName);
	    		}
    		}	
    	}
    }
    
    // Methods for "stream".publishVideoData(<info>);
	public void addVideoData(byte[] buffer, long packetTC)
    {
    	// Sends the whole array as one packet, starting at offset 0.
    	addVideoData(buffer, 0, buffer.length, packetTC);
    }
    
    public void addVideoData(byte[] buffer, int length, long packetTC)
    {
    	addVideoData(buffer, 0, length, packetTC);
    }
    
    /**
     * Sends one complete video packet: it sets the timecode and size, opens the packet, writes the
     * bytes in one step, then updates the max and last video timecodes.
     */
    public void addVideoData(byte[] buffer, int offset, int length, long packetTC)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(3*13,""));
    	}
    	else
    	{
    		synchronized(lock)
    		{
    			stream.setVideoTC(packetTC, true);
    			stream.setVideoSize(length);
    			stream.startVideoPacket();
    	    	stream.addVideoData(buffer, offset, length);    	    
    	    	
    	    	maxTimecode = Math.max(maxTimecode, packetTC);
    	    	
    	    	lastVideoTimecode = packetTC;
    		}
    	}
    }
    
    /**
     * Opens a video packet of buffer_size bytes and records its timecode without writing any data;
     * the bytes then come through addVideoDataInc.
     */
    public void startVideoData(int buffer_size, long packetTC)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(JSON.lastIndexOf("",85+58));
    	}
    	else
    	{
    		synchronized(lock)
    		{
    			stream.setVideoTC(packetTC, true);
    			stream.setVideoSize(buffer_size);
    			stream.startVideoPacket();
    	    	
    	    	maxTimecode = Math.max(maxTimecode, packetTC);
    	    	
    	    	lastVideoTimecode = packetTC;
    		}
    	}
    }
    
    /**
     * Appends a chunk to the packet opened by startVideoData; timecodes are not touched here.
     */
    public void addVideoDataInc(byte[] buffer, int offset, int length)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(1202/181,""));
    	}
    	else
    	{
    		synchronized(lock)
    		{    			
    	    	stream.addVideoData(buffer, offset, length);    	    
    		}
    	}
    }
	
	// Methods for "stream".publishAudioData(<info>);
    public void startAudioData(int buffer_size, long packetTC)
    {
    	// Audio counterpart of startVideoData: opens a packet of buffer_size bytes and records its
    	// timecode, and the chunks then come through addAudioDataInc.
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(51*21,""));
    	}
    	else
    	{
    		synchronized(lock)
    		{
    			stream.setAudioTC(packetTC, true);
    			stream.setAudioSize(buffer_size);
    			stream.startAudioPacket();
    	    	
    	    	maxTimecode = Math.max(maxTimecode, packetTC);
    	    	
    	    	lastAudioTimecode = packetTC;    	    	
    		}
    	}
    }
	
    /**
     * Appends an audio chunk to the open packet without changing any timecode.
     */
    public void addAudioDataInc(byte[] buffer, int offset, int length)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(31+82,""));
    	}
    	else
    	{
    		synchronized(lock)
    		{    			
    	    	stream.addAudioData(buffer, offset, length);    	    
    		}
    	}
    }
    
	public void addAudioData(byte[] buffer, long packetTC)
    {
    	addAudioData(buffer, 0, buffer.length, packetTC);
    }
    
    public void addAudioData(byte[] buffer, int length, long packetTC)
    {
    	addAudioData(buffer, 0, length, packetTC);
    }
    
    /**
     * Sends a whole audio packet in one call, taking the same steps as addVideoData but on the
     * audio track.
     */
    public void addAudioData(byte[] buffer, int offset, int length, long packetTC)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(JSON.lastIndexOf("",1-47));
    	}
    	else
    	{
    		synchronized(lock)
    		{
    			stream.setAudioTC(packetTC, true);
    			stream.setAudioSize(length);
    			stream.startAudioPacket();
    	    	stream.addAudioData(buffer, offset, length);    	    
    	    	
    	    	maxTimecode = Math.max(maxTimecode, packetTC);
    	    	
    	    	lastAudioTimecode = packetTC;    	   
    		}
    	}
    }
    
    public void addDataData(byte[] data, long timecode)
    {
    	addDataData(data, 0, data.length, timecode);
    }
    
    public void addDataData(byte[] data, int length, long timecode)
    {
    	addDataData(data, 0, length, timecode);
    }
    
    /**
     * Runs outside lock. The stream is cast to MediaStream, and any exception, including a failed
     * cast, is logged and swallowed so that publishing carries on.
     */
    private final void sendDataCallback(int dataType, long timecode, byte[] data, int offset, int length)
    {
		try
		{
			((MediaStream)stream).sendDataToCallback(dataType, timecode, data, offset, length);
		}
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(Publisher.class).error(JSON.lastIndexOf("",1085/198)+e.toString());
		}
    }
    
    /**
     * Writes a whole data packet of type 18 under lock. Then, outside the lock and only if
     * publishDataEvents is set, it passes the same bytes to the callback.
     */
    public void addDataData(byte[] data, int offset, int length, long timecode)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(JSON.lastIndexOf("",-19-(-54)));
    	}
    	else
    	{
    		int dataType = 18;
    		
    		synchronized(lock)
    		{
    			stream.setDataType(dataType);
    			stream.setDataTC(timecode, true);
    			stream.setDataSize(length);
    			stream.startDataPacket();
    	    	stream.addDataData(data, offset, length);    	    
    	    	
    	    	maxTimecode = Math.max(maxTimecode, timecode);
    	    	
    	    	lastDataTimecode = timecode;    	    	
    		}
    		
    		if (publishDataEvents)
    		{
    			sendDataCallback(dataType, timecode, data, offset, length);
    		}
    	}
    }
    
    /**
     * Opens a data packet of buffer_size bytes. With publishDataEvents set, it also allocates a
     * reassembly buffer of that size, replacing any partly filled one, and keeps the timecode and
     * type to report later.
     */
    public void startDataData(int buffer_size, long timecode)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(JSON.lastIndexOf("",68-20));
    	}
    	else
    	{
    		int dataType = 18;
    		
    		synchronized(lock)
    		{
    			stream.setDataType(dataType);
    			stream.setDataTC(timecode, true);
    			stream.setDataSize(buffer_size);
    			stream.startDataPacket();
    	    	
    	    	maxTimecode = Math.max(maxTimecode, timecode);
    	    	
    	    	lastDataTimecode = timecode;    	    	
    		}
    		
            if (publishDataEvents) {
                this.dataBufferPos = 0;
                this.dataType = dataType;
                this.dataTimecode = timecode;
                this.dataBuffer = new byte[buffer_size];
            }
    	}
    }
    
    /**
     * Writes the chunk to the stream under lock, then copies it into the reassembly buffer if one
     * is open.
     */
    public void addDataDataInc(byte[] data, int offset, int length)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(50-19,""));
    		return;
    	}
    	else
    	{
    		synchronized(lock)
    		{    			
    	    	stream.addDataData(data, offset, length);    	    
    		}
    	}
        if (this.publishDataEvents && this.dataBuffer != null) {
            // A chunk that would overflow the buffer is still written to the stream but is not
            // copied, and the position stays where it was.
            if ((this.dataBufferPos+length) <= this.dataBuffer.length) {
                System.arraycopy(data, offset, this.dataBuffer, this.dataBufferPos, length);
                this.dataBufferPos += length;

	            // Once the buffer is full it is sent to the callback and dropped, and later chunks
	            // are not copied until the next startDataData. Example: with size 10, chunks of 4,
	            // 4 and 2 reach positions 4, 8 and 10, and the third chunk triggers the callback.
	            if (this.dataBufferPos >= this.dataBuffer.length) {
	                sendDataCallback(this.dataType, this.dataTimecode, this.dataBuffer, 0, this.dataBuffer.length);
                    this.dataBufferPos = 0;
		        	this.dataBuffer = null;
	            }
            }
        }
    }
    
    
	/**
	 * Has no effect before a stream exists.
	 */
	public void flush()
	{
		synchronized(lock)
		{
			if (stream != null)
			{
				stream.flush();
			}
		}
	}
	
	/**
	 * Removes the stream from the instance's map by its source and clears the field, so the packet
	 * methods only log errors until a later publish creates a new stream.
	 */
	public void close()
	{
		synchronized(lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());
				stream = null;
			}
		}
		
		// Deregistration takes the application write lock only after lock is released, so this
		// method never holds the two locks together.
		WMSReadWriteLock applicationMapLock = appInstance.getVHost().getApplicationLock();
		applicationMapLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.lastIndexOf("",58-(-28))+e.toString());
		}
		finally
		{
			applicationMapLock.writeLock().unlock();
		}
	}
		
	/**
	 * Stays 0 until a packet with a positive timecode arrives.
	 */
	public long getMaxTimecode()
	{
		synchronized(lock)
		{
			return maxTimecode;
		}
	}
	
	public long getLastAudioTimecode()
	{
		synchronized(lock)
		{
			return lastAudioTimecode;
		}
	}
	
	public long getLastVideoTimecode()
	{
		synchronized(lock)
		{
			return lastVideoTimecode;
		}
	}
	
	public long getLastDataTimecode()
	{
		synchronized(lock)
		{
			return lastDataTimecode;
		}
	}
	
	/**
	 * Read and written without lock; a change applies from the next data call onward.
	 */
	public boolean isPublishDataEvents() {
		return publishDataEvents;
	}

	public void setPublishDataEvents(boolean publishDataEvents) {
		this.publishDataEvents = publishDataEvents;
	}
}
