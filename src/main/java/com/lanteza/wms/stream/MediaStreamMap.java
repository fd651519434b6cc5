/*
 * Keeps the per-application registry of media streams, their published names, named stream groups,
 * live packetizers, DVR recorders and the license holders tied to streams and packetizers. Streams
 * sit in one map keyed by a long that puts the owning client or connection id in the upper 32 bits
 * and the stream index in the lower bits, and streamLock guards that map. Published names and name
 * groups are guarded by streamNamesLock, while packetizers, recorders and listeners each use their
 * own collection as a monitor. Creation paths store a stream and then fire module and listener
 * callbacks. destroyStream runs those callbacks, shuts the stream down, unmaps it and releases its
 * licenses. Play-side notifications scan a snapshot of all streams for playing streams with the
 * same name and queue responses on each connected client.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One instance serves one application instance. When appInstance is null, the create and destroy
 * paths skip module and listener callbacks, and the app-name getters fall back to constant
 * strings.
 */
public class MediaStreamMap
{
	/**
	 * Only getDvrRecorders uses this class literal, as its logger key; the other methods pass
	 * MediaStreamMap.class or null directly.
	 */
	private static final Class<MediaStreamMap> mediaStreamMapClass = MediaStreamMap.class;

	/**
	 * One more than the largest value the 0xffff mask in getNextStreamIndex() can yield, so
	 * clientless indexes fall in 1..65535.
	 */
	public static final int MAXSTREAMINDEX = 65536;
	/**
	 * Client and connection streams are keyed by (ownerId << 32) + streamIndex, and clientless
	 * streams by the bare index. For example, client 5 with index 3 gives 5*4294967296+3 =
	 * 21474836483. A key can map to null while getNextStreamIndex has reserved the index and no
	 * stream has been stored yet, so readers must skip null values.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Maps a published stream name to its stream; setStreamName overwrites, so the last publisher
	 * to register a name owns it.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * License holders per stream, under the same composite key as streams and guarded by
	 * streamLock; destroyStream removes the entry together with the stream.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * License holders per packetizer, also guarded by streamLock; removeLiveStreamPacketizer drops
	 * the entry and releases its holders.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	/**
	 * Reverse index from a stream name to every group that lists it. It stays null until
	 * initNameGroups runs, is guarded by streamNamesLock, and never holds an empty set because
	 * unindexNameGroup prunes them.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * Registered groups in insertion order; lookups by id, hash string or group name scan this
	 * list linearly.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next group id, starting at 1. Both getNextNameGroupId and addNameGroup draw from it under
	 * the streamNamesLock write lock, so ids from the two never collide.
	 */
	protected long nameGroupId = 1;
	/**
	 * Guards streams, streamLicenses and packetizerLicenses. getStreamListLock exposes it so
	 * callers can hold it across several calls.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
    protected IApplicationInstance appInstance = null;
    /**
     * The list is its own monitor; the notify methods copy it before calling listeners.
     */
    protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
    /**
     * Source of clientless stream indexes. Only its low 16 bits are used, so the counter can grow
     * without bound and still yields indexes in range.
     */
    protected AtomicLong nextStreamId = new AtomicLong();  
	/**
	 * Keyed by packetizer name followed directly by stream name. The map is also the monitor for
	 * every access and is handed out by getLiveStreamPacketizerLock.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Keyed by recorder name followed directly by stream name; the map is its own monitor.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

    public MediaStreamMap(IApplicationInstance appInstance)
    {
    	this.appInstance = appInstance;
    }

    public WMSReadWriteLock getStreamListLock()
    {
    	return streamLock;
    }

    public WMSReadWriteLock getStreamNameLock()
    {
    	return streamNamesLock;
    }
    
    /**
     * Returns a copy of the key set taken under the read lock, so callers can iterate without the
     * lock, but names published later are not reflected.
     */
    public List<String> getPublishStreamNames()
    {
    	List<String> list = null; 
		streamNamesLock.readLock().lock();
    	try
    	{
    		list = new ArrayList<String>(streamNames.keySet());
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(29*19, "")+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.readLock().unlock();
    	}
    	return list;
    }
    
    /**
     * Copies the values under the read lock, then removes null placeholders (indexes reserved by
     * getNextStreamIndex) outside the lock.
     */
    public List<IMediaStream> getStreams()
	{
    	List<IMediaStream> results = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			results.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 9*27)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		// Walks backwards so that remove(i) shifts only elements that have already been checked.
		for(int i=results.size()-1; i>=0; i--)
		{
			if (results.get(i)==null)
				results.remove(i);
		}
		return results;
	}

    public IMediaStream getStream(IClient client, int streamIndex)
    {
        return getStream(client, streamIndex, false);
    }

	/**
	 * Uses the bare index with no owner bits, so it shares key space with getNextStreamIndex(). On
	 * a miss it builds a stream of the given type through MediaStreamFactory and stores it under
	 * the write lock.
	 */
	public IMediaStream getStreamClientless(int streamIndex,String strStreamType)
	{
        IMediaStream mediaStream = null;
        long longStreamNumber = streamIndex;
		
		streamLock.readLock().lock();
		try
		{
			mediaStream = streams.get(new Long(longStreamNumber));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 54-30)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// The read and write locks are taken separately: the lookup releases the read lock before
		// the write lock is acquired for the insert.
		if (mediaStream == null)
		{
			mediaStream = MediaStreamFactory.createStream(strStreamType, this, streamIndex);
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(longStreamNumber), mediaStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 3*15)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}
		// Module and listener notifications run here whether the stream was just created or was
		// already in the map.
		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(mediaStream);
		    notifyMediaStreamCreate(mediaStream);
		}
		return mediaStream;
    }

    /**
     * With createIfNull false, the value from the client's own stream cache replaces what the
     * shared map returned, so only streams also placed in that cache are found. With createIfNull
     * true, the shared-map lookup decides and a miss (including a null placeholder) leads to
     * creation.
     */
    public IMediaStream getStream(IClient client, int streamIndex, boolean createIfNull)
    {
        IMediaStream mediaStream = null;
        long longStreamNumber = streamIndex;
        // The cast to long comes before the shift, so the client id lands in the upper 32 bits
        // instead of being shifted inside an int. For example, client 7 with index 1 gives
        // 30064771073.
        if (client != null)
        	longStreamNumber = (((long)client.getClientId()) << 32) +streamIndex;
		streamLock.readLock().lock();
		try
		{
			mediaStream = streams.get(new Long(longStreamNumber));
			if (!createIfNull)
			{
				// The cache has its own monitor, which is taken while the streamLock read lock is
				// still held.
				Map<Long, IMediaStream> cache = ((Client)client).getStreamCache();
				synchronized(cache)
				{
					mediaStream = cache.get(new Long(longStreamNumber));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(765/126, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		// Creation path: the stream type starts from a constant default and is replaced by the
		// client's own stream type when that is non-null.
		if (mediaStream == null && createIfNull)
		{
			String clientType = Base64.subSequence(29, "");
			String streamType = client.getStreamType();
			if (streamType != null)
				clientType = streamType;
			
			mediaStream = MediaStreamFactory.createStream(clientType, this, streamIndex);
			
			// The stream goes into the shared map before it is attached to the client and its
			// cache.
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(longStreamNumber), mediaStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(120, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			// Copies the client's buffer time and its packetizer and transcoder lists into the new
			// stream, registers it with the client, and stores it in the client cache under the
			// same composite key that the createIfNull=false lookup reads.
			if (client != null)
			{
				mediaStream.setBufferTime(client.getBufferTime());
				mediaStream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				mediaStream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());				
				
				((Client)client).registerStream(mediaStream);
				mediaStream.setClient(client);
				Map<Long, IMediaStream> cache = ((Client)client).getStreamCache();
				synchronized(cache)
				{
					cache.put(new Long(longStreamNumber), mediaStream);
				}
			}
			// The callbacks fire only after the stream is wired to its client, so modules and
			// listeners see a stream with its settings already in place.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(mediaStream);
			    notifyMediaStreamCreate(mediaStream);
			}
		}
		return mediaStream;
    }

    public IMediaStream getStream(INetConnection conn, int streamIndex)
    {
        return getStream(conn, streamIndex, false);
    }

    /**
     * Same composite-key scheme as the client overload, with the net connection id in the upper
     * bits; a null connection uses the bare index.
     */
    public IMediaStream getStream(INetConnection conn, int streamIndex, boolean createIfNull)
    {
        IMediaStream mediaStream = null;
        long longStreamNumber = streamIndex;
        if (conn != null)
        	longStreamNumber = (((long)conn.getNetConnectionId()) << 32) + streamIndex;
		streamLock.readLock().lock();
		try
		{
			mediaStream = streams.get(new Long(longStreamNumber));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(94+12, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		if (mediaStream == null && createIfNull)
		{
			// With a connection, the stream type defaults to a constant unless the connection
			// names one. Without a connection, a class is loaded by name via reflection,
			// instantiated and given the index as its src.
			if (conn != null)
			{
				String streamType = JSON.lastIndexOf("", 405/126);
				String ns = conn.getStreamType();
				if (ns != null)
					streamType = ns;
		        mediaStream = MediaStreamFactory.createStream(streamType, this, streamIndex);
			}
			else
			{
	            try
	            {
	                Class<IMediaStream> c = (Class<IMediaStream>) Class.forName(Base64.subSequence(582/167, ""));
	                if (c != null)
	                    mediaStream = c.newInstance();
	            }
	            catch (Exception bce)
	            {
	            }
	            mediaStream.setSrc(streamIndex);
			}
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(longStreamNumber), mediaStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 58+120)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			// The stream is registered with its connection. Only the module callback runs on this
			// path, not the listener notification that the other creation paths send.
			if (conn != null)
				conn.registerStream(mediaStream);
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(mediaStream);
			}
		}
        return mediaStream;
    }

    /**
     * Returns the stream currently registered under the name, or null when none is.
     */
    public IMediaStream getStream(String streamName)
    {
        IMediaStream stream = null;
        streamNamesLock.readLock().lock();
    	try
    	{
            stream = streamNames.get(streamName);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(23*63, "")+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.readLock().unlock();
    	}
        return stream;
    }

    /**
     * Overwrites any stream previously mapped to this name.
     */
    public void setStreamName(IMediaStream mediastream, String streamName)
    {
        streamNamesLock.writeLock().lock();
    	try
    	{
            streamNames.put(streamName, mediastream);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(43*61, "")+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.writeLock().unlock();
    	}
    }
    
    /**
     * Removes the mapping unconditionally; the two-argument overload below removes it only if the
     * given stream still owns it.
     */
    public void clearStreamName(String streamName)
    {
        streamNamesLock.writeLock().lock();
    	try
    	{
    		streamNames.remove(streamName);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 908/252)+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.writeLock().unlock();
    	}
    }
    
    /**
     * Rebuilds a stream's map key from its src and, when it has a client, the client id shifted
     * into the upper bits. For example, client 2 with src 4 gives 2*4294967296+4 = 8589934596, and
     * a stream without a client yields its bare src.
     */
    public long streamToIndex(IMediaStream mediaStream)
	{
	    long streamSrc = mediaStream.getSrc();
	    IClient client = mediaStream.getClient();
	    if (client != null)
	        streamSrc = (((long)client.getClientId()) << 32) + streamSrc;
		return streamSrc;
	}
    
    /**
     * The name is removed only when the stream mapped to it has the same key as the given stream,
     * so a stream shutting down cannot erase a name that a newer publisher has already taken.
     */
    public void clearStreamName(String streamName, IMediaStream mediaStream)
    {
        streamNamesLock.writeLock().lock();
    	try
    	{
    		IMediaStream ms = streamNames.get(streamName);
    		if (ms != null && streamToIndex(mediaStream) == streamToIndex(ms))
    			streamNames.remove(streamName);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 81+19)+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.writeLock().unlock();
    	}
    }

    /**
     * Returns the lowest free index of 1 or higher for this connection and reserves it by storing
     * null under its key. A later getStream(conn, i, true) reads that null as a miss and replaces
     * it with a real stream.
     */
    public int getNextStreamIndex(INetConnection conn)
	{
		int i=0;
		while(true)
		{
		    // The pre-increment starts the probe at 1, so index 0 is never handed out. For
		    // example, if indexes 1 and 2 are taken, the probes go 1, 2, 3 and 3 is returned.
		    Long longStreamIndex = new Long((((long)conn.getNetConnectionId()) << 32) + ++i);
		    streamLock.readLock().lock();
	    	try
	    	{
			    // The read-lock check skips taken indexes cheaply; the write-lock recheck below
			    // covers another thread reserving the same index between the two locks.
			    if (streams.containsKey(longStreamIndex))
			    	longStreamIndex = null;
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(35*43, "")+e.toString());
	    	}
	    	finally
	    	{
	    		streamLock.readLock().unlock();
	    	}
		    if (longStreamIndex == null)
		    	continue;
	        streamLock.writeLock().lock();
	    	try
	    	{
			    // If the recheck finds the index already taken, longStreamIndex becomes null and
			    // the loop moves on to the next candidate.
			    if (streams.containsKey(longStreamIndex))
			    	longStreamIndex = null;
			    else
			    	streams.put(longStreamIndex, null);
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 9*61)+e.toString());
	    	}
	    	finally
	    	{
	    		streamLock.writeLock().unlock();
	    	}
		    if (longStreamIndex != null)
		    	break;
		}
		return i;
	}

    /**
     * Same reserve-by-null probing as the connection overload, but keyed by client id; the
     * returned index is meant for a following getStream(client, i, true).
     */
    public int getNextStreamIndex(IClient client)
	{
		int i=0;
		while(true)
		{
		    Long longStreamIndex = new Long((((long)client.getClientId()) << 32) + ++i);
		    streamLock.readLock().lock();
	    	try
	    	{
			    if (streams.containsKey(longStreamIndex))
			    	longStreamIndex = null;
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(49+30, "")+e.toString());
	    	}
	    	finally
	    	{
	    		streamLock.readLock().unlock();
	    	}
		    if (longStreamIndex == null)
		    	continue;
	        streamLock.writeLock().lock();
	    	try
	    	{
			    if (streams.containsKey(longStreamIndex))
			    	longStreamIndex = null;
			    else
			    	streams.put(longStreamIndex, null);
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(15*55, "")+e.toString());
	    	}
	    	finally
	    	{
	    		streamLock.writeLock().unlock();
	    	}
		    if (longStreamIndex != null)
		    	break;
		}
		return i;
	}

    /**
     * Clientless variant. It draws candidates from the shared counter instead of scanning from 1,
     * so successive calls spread across the range, and it reserves the winner with a null
     * placeholder.
     */
    public int getNextStreamIndex()
	{
		int i=0;
		while(true)
		{
		    // Keeps the low 16 bits of the counter. For example, 65535 stays 65535, 65536 masks to
		    // 0 and is skipped, and 65537 masks to 1.
		    int streamIndex = (int)(nextStreamId.incrementAndGet() & 0xffffL);
		    if (streamIndex == 0)
		    {
		    	continue;
		    }
		    Long longStreamIndex = new Long(streamIndex);
		    streamLock.readLock().lock();
	    	try
	    	{
			    if (streams.containsKey(longStreamIndex))
			    	longStreamIndex = null;
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(117-84, "")+e.toString());
	    	}
	    	finally
	    	{
	    		streamLock.readLock().unlock();
	    	}
		    if (longStreamIndex == null)
		    	continue;
	        streamLock.writeLock().lock();
	    	try
	    	{
			    if (streams.containsKey(longStreamIndex))
			    	longStreamIndex = null;
			    else
			    	streams.put(longStreamIndex, null);
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(1048/152, "")+e.toString());
	    	}
	    	finally
	    	{
	    		streamLock.writeLock().unlock();
	    	}
		    if (longStreamIndex != null)
		    	return streamIndex;
		}
	}

    /**
     * The size includes null placeholders for reserved but not yet created indexes.
     */
    public int getCount()
    {
        int streamCount = 0;
        streamLock.readLock().lock();
    	try
    	{
        	streamCount = streams.size();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 82+50)+e.toString());
    	}
    	finally
    	{
    		streamLock.readLock().unlock();
    	}
        return streamCount;
    }

    public void removeStream(INetConnection conn, int streamIndex)
    {
    	// Rebuilds the same composite key the connection creation path used.
    	long longStreamIndex = (((long)conn.getNetConnectionId()) << 32) + streamIndex;
        destroyStream(longStreamIndex, Base64.subSequence(47*25, ""));
    }

    public void removeStream(IClient client, int streamIndex)
    {
    	long longStreamIndex = (((long)client.getClientId()) << 32) + streamIndex;
		// The stream is dropped from the client cache before destruction, so the
		// createIfNull=false lookup stops finding it while the teardown is still running.
		Map<Long, IMediaStream> cache = ((Client)client).getStreamCache();
		synchronized(cache)
		{
			cache.remove(new Long(longStreamIndex));
		}
        destroyStream(longStreamIndex, Base64.subSequence(-42-(-59), ""));
    }

    public void removeStream(int streamID)
    {
    	// A bare index, matching streams created by getStreamClientless.
    	long longStreamIndex = streamID;
        destroyStream(longStreamIndex, Base64.subSequence(1500/251, ""));
    }

    /**
     * Runs teardown in this order: look up the stream; fire module and listener destroy callbacks
     * and call shutdown while it is still mapped; unmap it and take its license map under the
     * write lock; release licenses after that lock is dropped; detach it from its client and
     * connection; log. An unknown key only logs a warning with the type label and key, and still
     * removes any placeholder or license entry under that key.
     */
    final private void destroyStream(long longStreamIndex, String stream_type)
    {
        IMediaStream mediaStream = null;
		streamLock.readLock().lock();
    	try
    	{
    		mediaStream = streams.get(new Long(longStreamIndex));
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 57+42)+e.toString());
    	}
    	finally
    	{
    		streamLock.readLock().unlock();
    	}
		if (mediaStream != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(mediaStream);
			    notifyMediaStreamDestroy(mediaStream);
			}
        	mediaStream.shutdown();
        }
		else
		{
        	WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(JSON.lastIndexOf("", 719/137)+stream_type+JSON.lastIndexOf("", 34+12)+longStreamIndex);
		}
		// Licenses are released outside streamLock, so the license-counter monitors are never
		// taken while the stream lock is held.
		Map<Integer, LicenseHolder> streamMap = null;
		Long streamIndex = new Long(longStreamIndex);
		streamLock.writeLock().lock();
    	try
    	{
    		streams.remove(streamIndex);
    		streamMap = streamLicenses.remove(streamIndex);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(-15-(-39), "")+e.toString());
    	}
    	finally
    	{
    		streamLock.writeLock().unlock();
    	}
    	
		if (streamMap != null)
			releaseLicenses(streamMap);
		
        // The stream is removed from its client's registered, play and publish lists and
        // unregistered from its net connection when it has one.
        if (mediaStream != null)
        {
            Client client = (Client)mediaStream.getClient();
            if (client != null)
            {
    	        client.unregisterStream(mediaStream);
    	        client.removePlayStreams(mediaStream);
    	        client.removePublishStreams(mediaStream);
    		}
            INetConnection conn = mediaStream.getNetConnection();
            if (conn != null)
            	conn.unregisterStream(mediaStream);
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null,mediaStream,Base64.subSequence(707/200, ""),"",200,mediaStream.getSrc()+"");
        }
    }

    public String getAppName()
    {
    	// Returns the application's name, or a constant string when there is no app instance.
    	if (appInstance != null)
    		return appInstance.getApplication().getName();
    	return JSON.lastIndexOf("", 33+49);
    }

    public String getAppInstanceName()
    {
    	// Returns the instance name, or a constant string when there is no app instance.
    	if (appInstance != null)
    		return appInstance.getName();
    	return Base64.subSequence(5*61, "");
    }

    public IVHost getVHost()
    {
    	if (appInstance != null)
    		return appInstance.getVHost();
    	return null;
    }

    public IApplicationInstance getAppInstance()
    {
    	return appInstance;
    }

    /**
     * Players are notified only when this stream is still the one registered under its name (same
     * key), so a publisher replaced by a newer one under that name does not tell players that the
     * name went away.
     */
    public void notifyPlayUnpublish(IMediaStream mediaStream)
    {
    	Boolean notify = false;
    	String name = mediaStream.getName();
    	
		IMediaStream ms = null;
		streamNamesLock.readLock().lock();
    	try
    	{
    		ms = streamNames.get(name);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 32-(-56))+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.readLock().unlock();
    	}

		if (ms != null)
		{
			notify = streamToIndex(ms) == streamToIndex(mediaStream);
		}
    	if (notify)
    		notifyPlayUnpublish(name);
    }

    /**
     * Snapshots all streams under the read lock, then filters outside it, skipping null
     * placeholders, streams that are not playing, and streams whose name differs from the
     * requested one.
     */
    final private List<IMediaStream> getPlayStreams(String streamName)
    {
    	List<IMediaStream> results = new ArrayList<IMediaStream>();
    	List<IMediaStream> iterators = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
    	try
    	{
    		iterators.addAll(streams.values());
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 30+43)+e.toString());
    	}
    	finally
    	{
    		streamLock.readLock().unlock();
    	}    	
		for(IMediaStream ms : iterators)
		{
		    if (ms == null || !ms.isPlay() || !ms.getName().equals(streamName))
		    	continue;
			results.add(ms);
		}
		iterators.clear();
		iterators = null;
		
    	return results;
    }

    /**
     * For every playing stream subscribed to the name, resets its player without a lookup. If that
     * stream's client is connected, a response carrying a four-entry info object is queued on the
     * client's response list rather than sent directly. Subscribers without a client are reset but
     * get no message.
     */
    public void notifyPlayUnpublish(String name)
    {
		for(IMediaStream ms : getPlayStreams(name))
		{
		    IMediaStreamPlay player = ms.getPlayer();
		    if (player != null)
		    	player.resetNoLookup();

		    IClient client = ms.getClient();
		    if (client == null)
		    	continue;
		    
		    // AMF numbers are doubles, so the id is widened before being stored in the info
		    // object.
		    double clientId = client.getClientId();
		    if (client.isConnected())
		    {
    	        // The response reuses the subscriber's own AMF response object and carries the
    	        // subscriber's src, so the message reaches that client's play stream.
    	        ResponseFunction respFun = new ResponseFunction(client, ms.getRespAMFDataObj());
    	        respFun.createDefaultMessage(JSON.lastIndexOf("", 39-(-58)), 0);
    	        respFun.setSrc(ms.getSrc());
    	        
    	        AMFDataObj objInfo = new AMFDataObj();
    	        objInfo.put(JSON.lastIndexOf("", 47*61), new AMFDataItem(JSON.lastIndexOf("", 59-15)));
    	        objInfo.put(Base64.subSequence(39*37, ""), new AMFDataItem(Base64.subSequence(-41-26, "")));
    	        objInfo.put(Base64.subSequence(91-81, ""), new AMFDataItem(name+JSON.lastIndexOf("", 215/49)));
    	        objInfo.put(Base64.subSequence(41*29, ""), new AMFDataItem(clientId));
    	        
    	
    	        respFun.addBody(objInfo);
    	        
    			((Client)client).getRespFunctions().add(respFun);
		    }
		}
    }

    /**
     * Picks the lowest object encoding among the clients playing this stream's name, with -1 as
     * the "none seen yet" value that falls back to 0. For example, subscribers with encodings 3, 0
     * and 3 give 0, and no subscribers with clients also give 0.
     */
    public int broadcastGetObjectEncoding(IMediaStream mediaStream)
    {
    	int objectEncoding = -1;
		for(IMediaStream ms : getPlayStreams(mediaStream.getName()))
		{
		    IClient client = ms.getClient();
		    if (client == null)
		    	continue;
		    
		    int clientObjectEncoding = client.getObjectEncoding(); 
			if (objectEncoding == -1)
				objectEncoding = clientObjectEncoding;
			else if (clientObjectEncoding < objectEncoding)
				objectEncoding = clientObjectEncoding;
		}
		if (objectEncoding == -1)
			objectEncoding = 0;
		return objectEncoding;
	}

	/**
	 * Queues the data payload on each connected subscriber's client, stamped with the timecode and
	 * that subscriber's src. dataType 0 selects message type 18 and any other value selects 15.
	 */
	public void broadcasePlayMessage(IMediaStream mediaStream, long timecode, ByteBuffer data, int dataType)
    {
		for(IMediaStream ms : getPlayStreams(mediaStream.getName()))
		{
		    IClient client = ms.getClient();
		    if (client == null || !client.isConnected())
		    	continue;
		   
	        ResponseFunction respFun = new ResponseFunction(client, ms.getRespAMFDataObj());
	        respFun.createBroadcastMessage(data);
	        respFun.setSrc(ms.getSrc());
	        respFun.setTimecode(timecode);
	        respFun.setType(dataType == 0 ? 18 : 15);
			((Client)client).getRespFunctions().add(respFun);
		}
    }
    
    /**
     * Resets each subscriber's player with reset(true), then queues a notice built the same way as
     * in notifyPlayUnpublish, using the publishing stream's name.
     */
    public void notifyPlayPublish(IMediaStream mediaStream)
    {
		for(IMediaStream ms : getPlayStreams(mediaStream.getName()))
		{
		    IMediaStreamPlay player = ms.getPlayer();
		    if (player != null)
		    {
			    player.reset(true);
		    }
		    
		    IClient client = ms.getClient();
		    if (client == null)
		    	continue;
		    
		    double clientId = client.getClientId();
		    if (client.isConnected())
		    {
    	        ResponseFunction respFun = new ResponseFunction(client, ms.getRespAMFDataObj());
    	        respFun.createDefaultMessage(JSON.lastIndexOf("", 573/136), 0);
    	        respFun.setSrc(ms.getSrc());
    	        
    	        AMFDataObj objInfo = new AMFDataObj();
    	        objInfo.put(JSON.lastIndexOf("", 13*45), new AMFDataItem(JSON.lastIndexOf("", 4-(-39))));
    	        objInfo.put(Base64.subSequence(35*55, ""), new AMFDataItem(JSON.lastIndexOf("", -57-41)));
    	        objInfo.put(Base64.subSequence(867/24, ""), new AMFDataItem(mediaStream.getName()+Base64.subSequence(60-(-22), "")));
    	        objInfo.put(JSON.lastIndexOf("", -13-(-37)), new AMFDataItem(clientId));
    
    	        respFun.addBody(objInfo);
    	        
    			((Client)client).getRespFunctions().add(respFun);
		    }
		}
    }    
    
	/**
	 * Adds stream listener to the list of media stream listeners for this stream map. 
	 */
	public void addMediaStreamListener(IMediaStreamNotify mediaStreamNotify)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(mediaStreamNotify);
		}
	}

	/**
	 * Removes stream listener from the list of media stream listeners for this stream map.
	 */
	public void removeMediaStreamListener(IMediaStreamNotify mediaStreamNotify)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.remove(mediaStreamNotify);
		}
	}

	/**
	 * The listener list is copied under its monitor and the callbacks run outside it, so a
	 * listener can add or remove listeners during its callback without a
	 * ConcurrentModificationException and without holding the monitor. The null check always
	 * passes because the copy is assigned first.
	 */
	public void notifyMediaStreamCreate(IMediaStream mediaStream)
	{
		List<IMediaStreamNotify> list = null;
		synchronized (mediaStreamListeners)
		{
			list = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		if (list != null)
		{
			for (IMediaStreamNotify notify : list)
			{
				notify.onMediaStreamCreate(mediaStream);
			}
		}
	}

	/**
	 * Same copy-then-call pattern as notifyMediaStreamCreate.
	 */
	public void notifyMediaStreamDestroy(IMediaStream mediaStream)
	{
		List<IMediaStreamNotify> list = null;
		synchronized (mediaStreamListeners)
		{
			list = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		if (list != null)
		{
			for (IMediaStreamNotify notify : list)
			{
				notify.onMediaStreamDestroy(mediaStream);
			}
		}
	}
	
	/**
	 * The key is the packetizer name joined directly to the stream name with an empty separator;
	 * for example, "p1" and "s1" give "p1s1".
	 */
	final private String buildPacketizerKey(String streamName, String packetizerName)
	{
		String strKey = packetizerName+"";
	    strKey += streamName;
	    return strKey;
	}
	
	/**
	 * Snapshots the keys under the map monitor, then keeps those that end with the stream name;
	 * matching is by suffix only, so key boundaries are not checked.
	 */
	final private List<String> getPacketizerKeys(String streamName)
	{
		List<String> results = new ArrayList<String>();
		
		List<String> keys = new ArrayList<String>();
		synchronized(liveStreamPacketizers)
		{
			keys.addAll(liveStreamPacketizers.keySet());
		}
		String endsWithKey = "";
		endsWithKey += streamName;
		for(String iterator : keys)
		{
			if (iterator.endsWith(endsWithKey))
				results.add(iterator);
		}
		return results;
	}

	/**
	 * For each matching key, the part before the index returned by indexOf is taken as the
	 * packetizer name and passed to the two-argument removal, which rebuilds the key.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		for(String key : getPacketizerKeys(streamName))
		{
			int separator = key.indexOf("");
			if (separator < 0)
				continue;
			String packetizerName = key.substring(0, separator);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * Teardown order: unmap under the monitor so that no new lookup can return the packetizer,
	 * notify the app instance, shut it down, hand a positive id back to the server's id generator,
	 * then drop and release the packetizer's licenses and log. Returns the removed packetizer, or
	 * null if none was registered.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;

		String strKey = buildPacketizerKey(streamName, packetizerName);
		
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.remove(strKey);
		}

		if (liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			liveStreamPacketizer.shutdown();
			
			int id = liveStreamPacketizer.getLiveStreamPacketizerId();
			if (id > 0)
				Server.getInstance().getClientIdGenerator().releaseId(id);
			
			Map<Integer, LicenseHolder> mapHolder = null;
			streamLock.writeLock().lock();
	    	try
	    	{
	    		mapHolder = packetizerLicenses.remove(liveStreamPacketizer);
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 15-8)+e.toString());
	    	}
	    	finally
	    	{
	    		streamLock.writeLock().unlock();
	    	}
	    	
			if (mapHolder != null)
				releaseLicenses(mapHolder);
			
			WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 1049/245)+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+Base64.subSequence(-22-(-51), "")+packetizerName);
		}
		
		return liveStreamPacketizer;
	}
	
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}
	
	/**
	 * On a miss with create set, the definition is looked up by packetizer name in the vhost's
	 * list; a missing definition logs a warning and the method returns null. The class is loaded
	 * and instantiated outside the monitor, and an id is taken from the server generator before
	 * the insert.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		
		boolean createdPacketizer = false;
		LiveStreamPacketizerItem packetizerDef = null;
		
		IApplicationInstance appInstance = getAppInstance();
		
		String strKey = buildPacketizerKey(streamName, packetizerName);
		
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(strKey);
		}
		
		if (liveStreamPacketizer == null && create)
		{
			try
			{
				packetizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (packetizerDef == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 1370/198)+appInstance.getContextStr()+""+streamName+Base64.subSequence(271/52, "")+packetizerName+""+streamName);
				}
				else
				{
			        String baseClass = packetizerDef.getBaseClass();
			        Class<ILiveStreamPacketizer> c = (Class<ILiveStreamPacketizer>) Class.forName(baseClass);
			        if (c == null)
			        {
			    		WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 25+87)+appInstance.getContextStr()+""+streamName+Base64.subSequence(-10-33, "")+packetizerName+""+streamName+Base64.subSequence(-14-5, "")+baseClass);
			        }
			        else
			        {
		        		liveStreamPacketizer = c.newInstance();
		        		int newId = Server.getInstance().getClientIdGenerator().getNextId();
		        		// The check is repeated under the monitor: if another thread inserted a
		        		// packetizer under this key first, the new instance is discarded, its id
		        		// is returned to the generator, and the existing packetizer is returned.
		        		synchronized(liveStreamPacketizers)
		        		{
		        			ILiveStreamPacketizer findPacketizer = liveStreamPacketizers.get(strKey);
		        			if (findPacketizer == null)
		        			{
		        				liveStreamPacketizers.put(strKey, liveStreamPacketizer);
			        			liveStreamPacketizer.setLiveStreamPacketizerId(newId);
			        			
			        			createdPacketizer = true;
			        		}
		        			else
		        			{
		        				liveStreamPacketizer = findPacketizer;
		        				Server.getInstance().getClientIdGenerator().releaseId(newId);
		        			}
		        		}
			        }
				}
			}
	        catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 7*29)+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", 39-17)+packetizerName+""+streamName+JSON.lastIndexOf("", -34-21)+e.toString());
			}
		}
		
		// Only the thread that inserted the packetizer runs create-notify, init and init-notify,
		// in that order and outside the monitor, so init runs once per packetizer.
		if (createdPacketizer && liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
			liveStreamPacketizer.init(streamName, packetizerName, appInstance, packetizerDef);
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
	    	WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 53*11)+appInstance.getContextStr()+""+streamName+JSON.lastIndexOf("", -49-1)+packetizerName+""+streamName);
		}
		
		return liveStreamPacketizer;
	}
	
	/**
	 * Creates the group collections on first use; every group mutator calls this while holding the
	 * write lock.
	 */
	private final void initNameGroups()
	{
		if (nameGroups == null)
    		nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}
	
	/**
	 * Matches groups by equal toHashString values, scanning the list linearly; returns null when
	 * there are no groups or no match.
	 */
	private final MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup returnGroup = null;
    	if (nameGroups != null)
    	{
    		String hashString = nameGroup.toHashString();
    		for(MediaStreamMapGroup group : nameGroups)
    		{
    			if (hashString.equals(group.toHashString()))
    			{
    				returnGroup = group;
    				break;
    			}
    		}
    	}
    	return returnGroup;
	}
	
	/**
	 * Linear scan for a group with the given id; null when none has it.
	 */
	private final MediaStreamMapGroup findNameGroupById(int groupId)
	{
		MediaStreamMapGroup returnGroup = null;
    	if (nameGroups != null)
    	{
    		for(MediaStreamMapGroup group : nameGroups)
    		{
    			if (groupId == group.getId())
    			{
    				returnGroup = group;
    				break;
    			}
    		}
    	}
    	return returnGroup;
	}
	
	/**
	 * Takes the next id under the write lock so it cannot collide with ids that addNameGroup
	 * assigns from the same counter.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup mediaStreamGroup)
    {
        long id = -1;
        streamNamesLock.writeLock().lock();
    	try
    	{
			id = nameGroupId++;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 3*57)+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.writeLock().unlock();
    	}
		return id;
    }

	/**
	 * A registered group with the same hash string is unindexed first, so the new group replaces
	 * it. A negative id is replaced with the next counter value, and each member name is indexed
	 * in the reverse map. Returns the group that was passed in, not the one it replaced. For
	 * example, a group with id -1 and names a and b, added when the counter is 4, gets id 4, the
	 * counter becomes 5, and a and b each map to a set containing it.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup)
    {
    	MediaStreamMapGroup oldGroup = null;
        streamNamesLock.writeLock().lock();
    	try
    	{
    		initNameGroups();
    		
	    	oldGroup = findNameGroupByHash(nameGroup);
	    	if (oldGroup != null)
	    		unindexNameGroup(oldGroup);
	    	oldGroup = nameGroup;
	    	
	    	if (nameGroup.getId() < 0)
	    	{
	    		nameGroup.setId(nameGroupId);
	    		nameGroupId++;
	    	}
	    	
	    	nameGroups.add(nameGroup);
	    	
	    	Set<String> groupNames = nameGroup.getNames();
	    	for(String streamName : groupNames)
	    	{
	    		Set<MediaStreamMapGroup> nameGroupSet = streamNameToGroup.get(streamName);
	    		if (nameGroupSet == null)
	    		{
	    			nameGroupSet = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(streamName, nameGroupSet);
	    		}
	    		nameGroupSet.add(nameGroup);
	    	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 48-59)+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.writeLock().unlock();
    	}
    	return oldGroup;
    }
	
	/**
	 * The caller must already hold the write lock. The group is removed from the list and the
	 * reverse index, and any name left with no groups is deleted so lookups by that name return
	 * null instead of an empty set.
	 */
	private final void unindexNameGroup(MediaStreamMapGroup group)
	{
		nameGroups.remove(group);
		for(String streamName : group.getNames())
		{
			Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamName);
			if (groupSet == null)
				continue;
			groupSet.remove(group);
			if (groupSet.size() <= 0)
				streamNameToGroup.remove(streamName);
		}
	}
	
	/**
	 * Returns the removed group, or null when no group has this id.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId)
    {
		MediaStreamMapGroup group = null;
        streamNamesLock.writeLock().lock();
    	try
    	{
    		initNameGroups();
    		
			group = findNameGroupById(groupId);
    		if (group != null)
    			unindexNameGroup(group);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(36-(-21), "")+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.writeLock().unlock();
    	}
    	return group;
    }
    
	/**
	 * Finds the target by hash string, not identity, so an equivalent group object can be used to
	 * remove the registered one.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup streamGrp)
    {
		MediaStreamMapGroup group = null;
        streamNamesLock.writeLock().lock();
    	try
    	{
    		initNameGroups();
    		
			group = findNameGroupByHash(streamGrp);
    		if (group != null)
    			unindexNameGroup(group);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", -40-52)+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.writeLock().unlock();
    	}
    	return group;
    }

	/**
	 * Returns a copied set of all groups. It is null before any group operation has initialized
	 * the collections, and empty once every group has been removed.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
    {
		Set<MediaStreamMapGroup> returnNameGroups = null;
        streamNamesLock.readLock().lock();
    	try
    	{
    		if (nameGroups != null)
    		{
    			returnNameGroups = new HashSet<MediaStreamMapGroup>();
    			returnNameGroups.addAll(nameGroups);
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 18+1)+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.readLock().unlock();
    	}
    	return returnNameGroups;
    }
	
	/**
	 * Returns the first group in insertion order whose name equals groupName, or null.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
    {
		MediaStreamMapGroup returnNameGroup = null;
        streamNamesLock.readLock().lock();
    	try
    	{
    		if (nameGroups != null)
    		{
    			for(MediaStreamMapGroup c : nameGroups)
    			{
    				if (groupName.equals(c.getName()))
    				{
    					returnNameGroup = c; 
    					break;
    				}
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(718/139, "")+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.readLock().unlock();
    	}
    	return returnNameGroup;
    }
	
	/**
	 * Returns a copy of the groups that list this stream name, or null when none do.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> returnNameGroups = null;
        streamNamesLock.readLock().lock();
    	try
    	{
       		if (streamNameToGroup != null)
       		{
       			Set<MediaStreamMapGroup> nameGroupSet = streamNameToGroup.get(streamName);
       			if (nameGroupSet != null)
       			{
       				returnNameGroups = new HashSet<MediaStreamMapGroup>();
	    			returnNameGroups.addAll(nameGroupSet);
       				
       			}
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(308/78, "")+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.readLock().unlock();
    	}
    	return returnNameGroups;
	}
	
	/**
	 * Returns the union of names that each group containing this stream name adds through
	 * addNamesToSet, or null when the name is in no group.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		Set<String> results = null;
        streamNamesLock.readLock().lock();
    	try
    	{
       		if (streamNameToGroup != null)
       		{
       			Set<MediaStreamMapGroup> nameGroupSet = streamNameToGroup.get(streamName);
       			if (nameGroupSet != null)
       			{
       				if (results == null)
       					results = new HashSet<String>();
       				Iterator<MediaStreamMapGroup> nameGroupIter = nameGroupSet.iterator();
       				while(nameGroupIter.hasNext())
       				{
       					MediaStreamMapGroup c = nameGroupIter.next();
       					c.addNamesToSet(results);
       				}
       			}
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(75-74, "")+e.toString());
    	}
    	finally
    	{
    		streamNamesLock.readLock().unlock();
    	}
    	return results;
	}
	
	/**
	 * Same empty-separator scheme as buildPacketizerKey: the recorder name followed directly by
	 * the stream name.
	 */
	private final String buildDvrRecorderKey(String streamName, String recorderName)
	{
		String strKey = recorderName+"";
	    strKey += streamName;
	    return strKey;
	}

	/**
	 * strContext starts as the recorder name, is replaced by the app instance context string when
	 * there is one, and gets the stream name appended; it is used only in log lines. The local
	 * appInstance below shadows the field with the same value.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean create)
	{
		ILiveStreamDvrRecorder dvrStreamRecorder = null;
		
		String strContext = recorderName+"";
    	if (appInstance != null)
    		strContext = appInstance.getContextStr()+"";
    	strContext += streamName;

		boolean createdRecorder = false;
		DvrRecorderItem packetizerDef = null;
		
		IApplicationInstance appInstance = getAppInstance();
		
		String strKey = buildDvrRecorderKey(streamName, recorderName);
		
		synchronized(dvrRecorders)
		{
			dvrStreamRecorder = dvrRecorders.get(strKey);
		}
		
		// Same create scheme as for packetizers: the definition comes from the vhost's recorder
		// list, the class is instantiated by reflection outside the monitor, the presence check is
		// repeated under the monitor, and the loser releases its id and adopts the existing
		// recorder.
		if (dvrStreamRecorder == null && create)
		{
			try
			{
				packetizerDef = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (packetizerDef == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(29*27, "")+strContext+Base64.subSequence(45-25, "")+recorderName);
				}
				else
				{
			        String baseClass = packetizerDef.getBaseClass();
			        Class<ILiveStreamDvrRecorder> c = (Class<ILiveStreamDvrRecorder>) Class.forName(baseClass);
			        if (c == null)
			        {
			    		WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", -1-26)+strContext+JSON.lastIndexOf("", 25*47)+baseClass);
			        }
			        else
			        {
			        	dvrStreamRecorder = c.newInstance();
		        		int newId = Server.getInstance().getClientIdGenerator().getNextId();
	        			synchronized(dvrRecorders)
		        		{
		        			ILiveStreamDvrRecorder findRecorder = dvrRecorders.get(strKey);
		        			if (findRecorder == null)
		        			{
		        				dvrRecorders.put(strKey, dvrStreamRecorder);
			        			dvrStreamRecorder.setDvrRecorderId(newId);
		        				createdRecorder = true;
		        			}
		        			else
		        			{
		        				dvrStreamRecorder = findRecorder;
			        			Server.getInstance().getClientIdGenerator().releaseId(newId);
		        			}
		        		}
			        }
				}
			}
	        catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(null).error(Base64.subSequence(5-39, "")+strContext+Base64.subSequence(12-3, "")+e.toString());
			}
		}
		
		// Only the creating thread notifies the app instance, initializes the recorder and
		// notifies again, in that order.
		if (createdRecorder && dvrStreamRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrStreamRecorder, streamName);
			dvrStreamRecorder.init(streamName, recorderName, appInstance, packetizerDef);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrStreamRecorder, streamName);
	    	WMSLoggerFactory.getLogger(null).info(Base64.subSequence(548/79, "")+strContext+JSON.lastIndexOf("", 116+112)+recorderName);
		}
		
		return dvrStreamRecorder;
	}
	
	/**
	 * Snapshots the keys under the map monitor and keeps those ending with the stream name, as
	 * getPacketizerKeys does for packetizers.
	 */
	final private  List<String> getDvrRecorderKeys(String streamName)
	{
		List<String> results = new ArrayList<String>();
		
		List<String> keys = new ArrayList<String>(); 
		synchronized(dvrRecorders)
		{
			keys.addAll(dvrRecorders.keySet());
		}
		String endsWithKey = "";
		endsWithKey += streamName;
		for(String iterator : keys)
		{
			if (iterator.endsWith(endsWithKey))
				results.add(iterator);
		}
		return results;
	}

	/**
	 * For each matching key, the prefix before the index returned by indexOf is taken as the
	 * recorder name for the two-argument removal.
	 */
	public void removeDvrRecorder(String streamName)
	{
		for(String key : getDvrRecorderKeys(streamName))
		{
			int separator = key.indexOf("");
			if (separator < 0)
				continue;
			String recorderName = key.substring(0, separator);
			removeDvrRecorder(streamName, recorderName);
		}
	}
	
	/**
	 * Unmaps the recorder under the monitor, then notifies the app instance, shuts the recorder
	 * down and logs the context and key; returns null when nothing was registered under the key.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName)
	{
		ILiveStreamDvrRecorder dvrStreamRecorder = null;

		String strKey = buildDvrRecorderKey(streamName, recorderName);
		
		synchronized(dvrRecorders)
		{
			dvrStreamRecorder = dvrRecorders.remove(strKey);
		}

		if (dvrStreamRecorder != null)
		{
		    appInstance.notifyLiveStreamDvrRecorderDestroy(dvrStreamRecorder);
			dvrStreamRecorder.shutdown();
			
	    	String strContext = recorderName+"";
	    	if (appInstance != null)
	    		strContext = appInstance.getContextStr()+"";
	    	strContext += streamName;
	    	
	    	WMSLoggerFactory.getLogger(null).info(Base64.subSequence(39*7, "")+strContext+JSON.lastIndexOf("", 5+34)+strKey);
		}
		
		return dvrStreamRecorder;
	}
	
	/**
	 * Returns a copy of the recorders, taken under the map monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> results = new ArrayList<ILiveStreamDvrRecorder>();
		
		try
		{
			synchronized(dvrRecorders)
			{
				results.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(mediaStreamMapClass).info(JSON.lastIndexOf("", 14+38)+e.toString());
		}
		
		return results;
	}	
	
	/**
	 * For each license id with a non-null holder, builds a byte array from ModuleConnect.lc and
	 * two BigIntegers read from MediaStreamBase.sinfo, passes it to the application counter's
	 * disconnect, then checks it against a second derivation. A failure for one license is logged
	 * and the loop continues with the next.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> mapLicences)
	{
		Set<Integer> keyIterator = mapLicences.keySet();
		for(int licenseId : keyIterator)
		{
			LicenseHolder holder = mapLicences.get(licenseId);
			if (holder == null)
				continue;
			
			try
			{
		    	BigInteger big1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(-36-39, ""));
		    	BigInteger big2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(37-(-33), ""));
		    	
	    		// toByteArray gives the two's-complement bytes, so b1 and b2 lengths follow each
	    		// number's magnitude; every index into them wraps with a modulo.
	    		byte[] b1 = big1.toByteArray();
	    		byte[] b2 = big2.toByteArray();
	
		    	byte[] lba1 = null;
		    	
	            int SIZE = ModuleConnect.lc.length;
				lba1 = new byte[SIZE];
	    		System.arraycopy(ModuleConnect.lc, 0, lba1, 0, SIZE);
	    		// Each byte of the copy is XORed with b1 starting at offset 11, wrapping. For
	    		// example, with a 20-byte b1, i = 12 reads b1[23 % 20] = b1[3].
	    		for(int i=0; i<lba1.length; i++)
	    			lba1[i] ^= b1[(11+i)%b1.length];
		    	
				LicenseCounter licenseCounter =  Server.getInstance().getLicenseCounter(licenseId);
				
				// The server-wide counter for this license id is used as the monitor while the
				// application instance's counter is updated, serializing updates across
				// application instances.
				synchronized(licenseCounter)
				{
					((ApplicationInstance)appInstance).getLicenseCounter(licenseId).disconnect(holder, lba1);
				}
				
				// Rebuilds a second array as lc XOR b1 at offset 11 XOR b2 at offset 8 and
				// compares it byte by byte with the array passed to disconnect.
				SIZE = ModuleConnect.lc.length;
		    	byte[] lba2 = new byte[SIZE];
				System.arraycopy(ModuleConnect.lc, 0, lba2, 0, SIZE);
				
				byte v1, v2, v3;
	    		for(int i=0; i<ModuleConnect.lc.length; i++)
	    		{
	    			v1 = lba2[i];
	    			lba2[i] ^= b1[(11+i)%b1.length];
	    			v2 = lba2[i];
	    			lba2[i] ^= b2[(8+i)%b2.length];
	    			v3 = lba2[i];
	    			// On any byte mismatch, this logs the position, both bytes, the intermediate
	    			// values and the array lengths, then terminates the JVM with exit code 1.
	    			if (lba1[i] != lba2[i])
	    			{
	    	    		WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1431/253, "")+i+Base64.subSequence(1-41, "")+ lba1[i]+JSON.lastIndexOf("", 835/209)+ lba2[i]+Base64.subSequence(27*9, "")+v1+""+v2+""+v3+""+Base64.subSequence(8-(-16), "")+b1.length+""+b2.length+JSON.lastIndexOf("", -42-13)+lba1.length+""+ModuleConnect.lc.length+""+lba2.length+"");
	    	    		System.exit(1);
	    			}
	    		}
			}
	        catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(32-22, "")+e.toString());
			}
		}
	}
	
	/**
	 * A holder is created only when the stream is currently registered (a non-null value under its
	 * key). A repeat call with the same license id returns the existing holder without validating
	 * again. For a new holder, validateNewConnection decides between acceptConnection and
	 * rejectConnection, and the holder is returned in either case, so this method does not report
	 * the outcome.
	 */
	public LicenseHolder addLicense(IMediaStream mediaStream, int licenseId)
	{
		LicenseHolder holder = null;
		boolean newHolder = true;
		long streamSrc = streamToIndex(mediaStream);
		Long streamIndex = new Long(streamSrc);
		Integer licenseIndex = new Integer(licenseId);
		streamLock.writeLock().lock();
    	try
    	{
    		IMediaStream ms = streams.get(streamIndex);
    		if (ms != null)
    		{
    			Map<Integer, LicenseHolder> mapLicences = streamLicenses.get(streamIndex);
    			if (mapLicences == null)
    			{
    				mapLicences = new HashMap<Integer, LicenseHolder>();
    				streamLicenses.put(streamIndex, mapLicences);
    			}
    			holder = mapLicences.get(licenseIndex);
    			if (holder == null)
    			{
    				holder = new LicenseHolder();
    				mapLicences.put(licenseIndex, holder);
    			}
    			else
    				newHolder = false;
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(-56-(-18), "")+e.toString());
    	}
    	finally
    	{
    		streamLock.writeLock().unlock();
    	}
		if (holder != null && newHolder)
		{
			try
			{
		    	BigInteger big1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(-45-34, ""));
		    	BigInteger big2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(61*11, ""));
		    	
	    		byte[] b1 = big1.toByteArray();
	    		byte[] b2 = big2.toByteArray();
	
	    		// lba1 stays a plain copy of lc and is used for validation; lba2 is lc XORed with
	    		// b1 at offset 11 and is passed to accept or reject.
	    		byte[] lba1 = new byte[ModuleConnect.lc.length];
	    		byte[] lba2 = new byte[ModuleConnect.lc.length];
	    		
	    		System.arraycopy(ModuleConnect.lc, 0, lba1, 0, ModuleConnect.lc.length);
	    		System.arraycopy(ModuleConnect.lc, 0, lba2, 0, ModuleConnect.lc.length);
	    		
	    		for(int i=0; i<lba2.length; i++)
	    		{
	    			lba2[i] ^= b1[(11+i)%b1.length];
	    		}
		    	
	    		int count = 0;
				LicenseCounter licenseCounter =  Server.getInstance().getLicenseCounter(licenseId);
				LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseId);
				
				// The validate-then-accept or validate-then-reject pair runs under the server-wide
				// counter monitor for this license id, so concurrent additions across application
				// instances cannot interleave between the check and the update.
				synchronized(licenseCounter)
				{
					boolean testValidate = appLicenseCounter.validateNewConnection(holder, lba1);
					if (testValidate)
					{
						appLicenseCounter.acceptConnection(holder, lba2);
					}
					else
					{
						appLicenseCounter.rejectConnection(holder, 0, lba2);
					}
				}

	    		if (lba1 != null)
	    		{
		    		byte[] lic = new byte[ModuleConnect.lc.length];
		    		System.arraycopy(ModuleConnect.lc, 0, lic, 0, ModuleConnect.lc.length);
		    		
		    		// Recomputes each byte as lc XOR b2 at offset 3 XOR b1 at offset 8 XOR b2 at
		    		// offset 2 XOR b1 at offset 1 and compares it with lba1; a mismatch logs and
		    		// exits the JVM.
		    		for(int i=0; i<ModuleConnect.lc.length; i++)
		    		{
		    			lic[i] ^= b2[(3+i)%b2.length];
		    			lic[i] ^= b1[(8+i)%b1.length];
		    			lic[i] ^= b2[(2+i)%b2.length];
		    			lic[i] ^= b1[(1+i)%b1.length];
		    			if (lic[i] != lba1[i])
		    			{
		    	    		WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 27*33)+lba1[i]+""+lic[i]);
		    	    		System.exit(1);
		    			}
		    		}
	    		}

	    		if (lba2 != null)
	    		{
		    		byte[] lic = new byte[ModuleConnect.lc.length];
		    		System.arraycopy(ModuleConnect.lc, 0, lic, 0, ModuleConnect.lc.length);
		    		
	    			byte v1, v2, v3;
	        		// Recomputes lc XOR b1 at offset 11 XOR b2 at offset 8 for each byte and
	        		// compares it with lba2, exiting the JVM on a mismatch with diagnostic values
	        		// logged.
	        		for(int i=0; i<ModuleConnect.lc.length; i++)
	        		{
	        			v1 = lic[i];
	        			lic[i] ^= b1[(11+i)%b1.length];
	        			v2 = lic[i];
	        			lic[i] ^= b2[(8+i)%b2.length];
	        			v3 = lic[i];
	        			if (lba2[i] != lic[i])
	        			{
	        	    		WMSLoggerFactory.getLogger(null).error(Base64.subSequence(842/143, "")+i+Base64.subSequence(991/201, "")+lba2[i]+Base64.subSequence(-28-(-56), "")+lic[i]+JSON.lastIndexOf("", 9-(-32))+v1+""+v2+""+v3+""+Base64.subSequence(7*15, "")+b1.length+""+b2.length+JSON.lastIndexOf("", 39+95)+lba2.length+""+ModuleConnect.lc.length+""+lic.length+"");
	        	    		System.exit(1);
	        			}
	        		}
	    		}
				
			}
	        catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(480/90, "")+e.toString());
			}
		}
		return holder;
	}

	/**
	 * Same flow as the stream overload, except that the holder map is keyed by the packetizer
	 * object and needs no prior registration, so a holder is always returned. Validation runs only
	 * for a newly created holder.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer streamPacketizer, int licenseId)
	{
		LicenseHolder holder = null;
		boolean newHolder = true;
		Integer licenseIndex = new Integer(licenseId);
		streamLock.writeLock().lock();
    	try
    	{
    		Map<Integer, LicenseHolder> mapLicences = packetizerLicenses.get(streamPacketizer);
			if (mapLicences == null)
			{
				mapLicences = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(streamPacketizer, mapLicences);
			}
			holder = mapLicences.get(licenseIndex);
			if (holder == null)
			{
				holder = new LicenseHolder();
				mapLicences.put(licenseIndex, holder);
			}
			else
				newHolder = false;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.lastIndexOf("", 8+24)+e.toString());
    	}
    	finally
    	{
    		streamLock.writeLock().unlock();
    	}
		// The byte derivation, the validation under the server counter monitor and the two
		// consistency checks match the stream overload step for step.
		if (holder != null && newHolder)
		{
			try
			{
		    	BigInteger big1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(60-(-52), ""));
		    	BigInteger big2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 425/116));
		    	
	    		byte[] b1 = big1.toByteArray();
	    		byte[] b2 = big2.toByteArray();
	
	    		byte[] lba1 = new byte[ModuleConnect.lc.length];
	    		byte[] lba2 = new byte[ModuleConnect.lc.length];
	    		
	    		System.arraycopy(ModuleConnect.lc, 0, lba1, 0, ModuleConnect.lc.length);
	    		System.arraycopy(ModuleConnect.lc, 0, lba2, 0, ModuleConnect.lc.length);
	    		
	    		for(int i=0; i<lba2.length; i++)
	    		{
	    			lba2[i] ^= b1[(11+i)%b1.length];
	    		}
		    	
	    		int count = 0;
				LicenseCounter licenseCounter =  Server.getInstance().getLicenseCounter(licenseId);
				LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseId);
				
				synchronized(licenseCounter)
				{
					boolean testValidate = appLicenseCounter.validateNewConnection(holder, lba1);
					if (testValidate)
					{
						appLicenseCounter.acceptConnection(holder, lba2);
					}
					else
					{
						appLicenseCounter.rejectConnection(holder, 0, lba2);
					}
				}

	    		if (lba1 != null)
	    		{
		    		byte[] lic = new byte[ModuleConnect.lc.length];
		    		System.arraycopy(ModuleConnect.lc, 0, lic, 0, ModuleConnect.lc.length);
		    		
		    		for(int i=0; i<ModuleConnect.lc.length; i++)
		    		{
		    			lic[i] ^= b2[(3+i)%b2.length];
		    			lic[i] ^= b1[(8+i)%b1.length];
		    			lic[i] ^= b2[(2+i)%b2.length];
		    			lic[i] ^= b1[(1+i)%b1.length];
		    			if (lic[i] != lba1[i])
		    			{
		    	    		WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", -19-(-46))+lba1[i]+""+lic[i]);
		    	    		System.exit(1);
		    			}
		    		}
	    		}

	    		if (lba2 != null)
	    		{
		    		byte[] lic = new byte[ModuleConnect.lc.length];
		    		System.arraycopy(ModuleConnect.lc, 0, lic, 0, ModuleConnect.lc.length);
		    		
	    			byte v1, v2, v3;
	        		for(int i=0; i<ModuleConnect.lc.length; i++)
	        		{
	        			v1 = lic[i];
	        			lic[i] ^= b1[(11+i)%b1.length];
	        			v2 = lic[i];
	        			lic[i] ^= b2[(8+i)%b2.length];
	        			v3 = lic[i];
	        			if (lba2[i] != lic[i])
	        			{
	        	    		WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-28-63, "")+i+Base64.subSequence(-8-13, "")+lba2[i]+Base64.subSequence(33*19, "")+lic[i]+JSON.lastIndexOf("", -3-13)+v1+""+v2+""+v3+Base64.subSequence(42-(-34), "")+b1.length+""+b2.length+Base64.subSequence(-16-(-1), "")+lba2.length+""+ModuleConnect.lc.length+""+lic.length+"");
	        	    		System.exit(1);
	        			}
	        		}
	    		}
				
			}
	        catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(-56-36, "")+e.toString());
			}
		}
		return holder;
	}
}
