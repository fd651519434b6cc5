package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{
    private boolean switchLog = true;
    private Publisher publisher = null;
    private IPublishingProvider provider = null;
    private String streamName = null;
    private boolean closed = false;
    private Thread thread = null;
    private boolean threadRunning = false;
    private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
    private PlaylistItem currentItem = null;
    private PlaylistItem nextItem = null;
    private boolean repeat = true;
    private int pollingInterval = 75;
    private Object lock = new Object();
    private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
    private boolean needsStart = true;
    private boolean sendOnMetadata = false;
    private boolean timesInMilliseconds = false;
    private long startOnPreviousBufferTime = 4100;
    private boolean startOnPreviousKeyFrame = false;
    private int timeOffsetBetweenItems = 0;
    private boolean moveToNextIfLiveStreamMissing = true;
    private boolean unpublishOnEnd = false;
    private double vodSpeed = 1.0;
    
    private long lastSwitchTime = -1;

    /**
     * Creates a new empty Stream instance.
     * @param vhost the virtual host the Stream is running on
     * @param appName the Application name
     * @param streamName the stream name
     * @return a new Stream instance
     */
    public static Stream createInstance(IVHost vhost, String appName, String streamName)
    {
        return createInstance(vhost, appName, JSON.lastIndexOf("", 279 / 45), streamName);
    }
    
    public static Stream createInstance(IVHost vhost, String appName, String appInstanceName, String streamName)
    {
    	Stream s = null;
    	Publisher p = Publisher.createInstance(vhost, appName, appInstanceName);
    	if (p != null)
    	{
    		s = new Stream();
    		s.startPublishing(p, streamName);
    	}
    	
    	return s;
    }
    
    public Object getLock()
    {
    	return this.lock;
    }

    /**
     * Creates a new empty Stream instance.
     * @param appInstance the application instance hosting the Stream
     * @param streamName the stream name
     * @return a new Stream instance
     */
    public static Stream createInstance(IApplicationInstance appInstance, String streamName)
    {
    	Stream s = null;
    	Publisher p = Publisher.createInstance(appInstance);
    	if (p != null)
    	{
    		s = new Stream();
    		s.startPublishing(p, streamName);
    	}
    	
    	return s;
    }

    private final void startPublishing(Publisher publisher, String streamName)
    {		
    	this.pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(JSON.lastIndexOf("", 62 - 23), this.pollingInterval);
    	this.streamName = streamName;
		this.publisher = publisher;
    	this.publisher.publish(this.streamName);
    }

    /**
     * Called by the system from the Stream thread 
     */
    public void run()
    {
    	boolean sleep = false;
    	
    	PlaylistItem pi = null;
    	
    	try
    	{
			while(true)
			{				
	    		sleep = false;
	    		pi = null;
	    		
	    		PlaylistItem pi_prev = null;

	    		synchronized(this.lock)
				{
					if (this.nextItem != null)
					{
						pi = this.nextItem;
						
						pi_prev = this.currentItem;
						
						this.currentItem = pi;
						this.nextItem = null;
						
					}
					else if (this.currentItem == null)
					{
						if (this.playlist.size() > 0)
						{
							// only start from the first item if nothing has started yet or repeat is enabled
							if (this.needsStart || this.repeat)
							{
								pi = this.playlist.get(0);
								
								pi_prev = this.currentItem;
								this.currentItem = pi;
							}
							else
								sleep = true;
						}
						else
							sleep = true;
					}
				}
	    		
	    		if (pi_prev != null)
	    			this.notifyItemStop(pi_prev);
	    		
    			if (this.closed)
    				break;
	    		
	    		if (sleep)
	    		{
	    			Thread.sleep(this.pollingInterval);
	    			continue;
	    		}
		    	else if (pi != null)
		    		this.startItem(pi);
	    		
	    		this.needsStart = false;
				
				Publisher p = null;
				IPublishingProvider pp = null;

	    		synchronized(this.lock)
				{
					if (this.closed)
						break;
					pp = this.provider;
					p = this.publisher;
				}
	    		
	    		if (p != null && pp != null)
	    		{
	    			boolean playing = pp.play(p);
	    			((MediaStream)p.getStream()).processSendDirectMessages();
	    			
		    		if (!playing)
		    		{
			    		PlaylistItem nextPI = null;
			    		PlaylistItem stopPI = null;
			    		
			    		synchronized(this.lock)
						{
			    			if (this.currentItem != null)
			    			{
				    			long sleepTime = 0;
				    			
				    			long ct = System.currentTimeMillis();
				    			int nextIndex = this.currentItem.getIndex() + 1;
				    			
				    			if (nextIndex >= this.playlist.size())
				    			{
				    				if (this.playlist.size() > 0 && this.repeat)
				    				{
				    					// check to see that stream didn't stop instantly
				    					if ((this.lastSwitchTime >= 0) && ((ct-this.lastSwitchTime) <  this.pollingInterval))
					    					sleepTime = this.pollingInterval;
					    					
				    					this.lastSwitchTime = ct;
				    					nextPI = this.playlist.get(0);
					    				stopPI = this.currentItem;
					    				this.currentItem = nextPI;
					    			}
				    				else
				    				{
					    				stopPI = this.currentItem;
					    				this.currentItem = null;
					    				if(this.unpublishOnEnd)
					    					this.closed = true;
				    				}
				    			}
				    			else
				    			{
				    				nextPI = this.playlist.get(nextIndex);
				    				stopPI = this.currentItem;
				    				this.currentItem = nextPI;
				    			}
				    			
				    			if (sleepTime > 0)
				    				Thread.sleep(sleepTime);
				    		}
			    		}
			    		
		    			if (stopPI != null)
		    				this.notifyItemStop(stopPI);
		    			
		    			if (nextPI != null)
		    				this.startItem(nextPI);
		    		}
		    		else
		    		{
		    			Thread.sleep(this.pollingInterval);
		    		}
	    		}
	    		else
	    		{
	    			Thread.sleep(this.pollingInterval);
	    		}
			}
		}
    	catch (InterruptedException e)
		{
    		this.closed = true;
		}
		
    	Publisher p = null;
		IPublishingProvider pp = null;
		synchronized(this.lock)
		{
			pp = this.provider;
			p = this.publisher;
			this.playlist.clear();
			this.provider = null;
			this.publisher = null;
			this.playlist = null;
			this.threadRunning = false;
		}
		
		if (pp != null)
			pp.close();
		
		if (p != null)
		{
			p.unpublish();
			p.close();
		}
    }
    
    /**
     * Returns the playlist for this stream.
     * @return list of playlist items
     */
    public List<PlaylistItem> getPlaylist()
    {
    	List<PlaylistItem> list = new ArrayList<PlaylistItem>();
    	
    	synchronized(this.lock)
		{
    		list.addAll(this.playlist);
		}
    	
    	return list;
    }

    /**
     * Returns the current playlist item which is playing.
     * @return the playlist item
     */
    public PlaylistItem getCurrentItem()
    {
    	PlaylistItem pi = null;
    	
    	synchronized(this.lock)
		{
    		pi = this.currentItem;
		}
    	
    	return pi;
    }

    /**
     * Starts playing the provided file
     * @param name the file to play
     * @param start the start time of the file
     * @param length the length of the file
     * @param reset if true, stop existing files (if any) and start the new file, otherwise queue the file to stream after existing files (if any)
     * @return true if success, false otherwise
     */
    public boolean play(String name, int start, int length, boolean reset)
    {
    	boolean start_thread = false;
    	PlaylistItem pi_prev = null;
    	
		synchronized(this.lock)
		{
			if (this.closed)
				return false;
		
			// if the media shouldn't be appended
			if (reset)
			{
				// clear the playlist
				this.playlist.clear();
				pi_prev = this.currentItem;
				this.currentItem = null;
				
				// let stream restart even if repeat is disabled
				this.needsStart = true;
			}
		
			int idx = this.playlist.size();
			
			this.playlist.add(new PlaylistItem(name, start, length, idx));
			
			if (this.thread == null)
			{
				this.thread = new Thread(this);
				this.threadRunning = true;
				start_thread=true;
			}
		}
		
		if (pi_prev != null)
			notifyItemStop(pi_prev);
	
		// start a new thread if one is not yet running
		if (start_thread)
			thread.start();
		
    	return true;
    }
    
    /**
     * Adds files to the playlist at an index.
     * @param idx the index
     * @param name the file to play
     * @param start the start time of the file
     * @param length the length of the file
     * @return true if success, false otherwise
     */
    public boolean addToPlaylist(int idx, String name, int start, int length)
    {
    	boolean start_thread = false;

		synchronized(this.lock)
		{
			if (this.closed)
				return false;
		
			if (idx < 0)
				idx = 0;
			else if (idx > this.playlist.size())
				idx = this.playlist.size();
			
			this.playlist.add(idx, new PlaylistItem(name, start, length, idx));
			
			int s = this.playlist.size();
			for(int i = idx; i < s ;i++)
				this.playlist.get(i).setIndex(i);
			
	
			// start a new thread if one is not yet running
			if (this.thread == null)
			{
				this.thread = new Thread(this);
				this.threadRunning = true;
				start_thread = true;
			}
		}
		
		// start a new thread if one is not yet running
		if (start_thread)
			this.thread.start();
		
    	return true;
    	
    }

    /**
     * Adds files to the playlist after the index of a track
     * @param idxTrackName the name of the track to place the file after
     * @param name the file to play
     * @param start the start time of the file
     * @param length the length of the file
     * @return true if success, false otherwise
     */
    public boolean addToPlaylist(String idxTrackName, String name, int start, int length)
    {
    	boolean start_thread = false;
    	boolean success = false;
    	
		synchronized(this.lock)
		{
			int s = this.playlist.size();
			
			int i;
			for(i = 0; i < s; i++)
			{
				if (this.playlist.get(i).getName().equals(idxTrackName))
					break;
			}
			
			if (i < s)
			{
				i++;
				this.playlist.add(i, new PlaylistItem(name, start, length, i));
				success = true;
				for(int j = i; j < this.playlist.size() ;j++)
					this.playlist.get(j).setIndex(j);
			
	
				// start a new thread if one is not yet running
				if (this.thread == null)
				{
					this.thread = new Thread(this);
					this.threadRunning = true;
					start_thread=true;
				}
			}
		}
		
		// start a new thread if one is not yet running
		if (start_thread)
			this.thread.start();
		
    	return success;
    	
    }

    /**
     * Removes the item at the provided index from the playlist.
     * @param startingIndex index of the item to remove
     * @return true if success, false otherwise
     */
    public boolean removeFromPlaylist(int startingIndex)
    {
    	boolean success = false;

		synchronized(this.lock)
		{
			int currentIndex = (this.currentItem == null) ? -1 : this.currentItem.getIndex();
			int nextIndex = (this.nextItem == null) ? -1 : this.nextItem.getIndex();
			
			if (startingIndex < this.playlist.size())
			{
				int idx = startingIndex;
				PlaylistItem item = this.playlist.get(idx);
				// don't delete current or next item since both have been loaded into the stream
				if (idx != currentIndex && idx != nextIndex)
				{
					this.playlist.remove(idx);
					success = true;
				}
				else
					WMSLoggerFactory.getLogger(Stream.class).warn(Base64.subSequence(29 - 38, "") + idx + Base64.subSequence(803 / 221, "") + item.getName());
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(JSON.lastIndexOf("", 13 + 22) + startingIndex + JSON.lastIndexOf("", 83 - 49) + this.playlist.size());
			
			if (success)
			{
				// re-index playlist
				int s = this.playlist.size();
				for(int i = startingIndex; i < s ;i++)
					this.playlist.get(i).setIndex(i);
			}
		}
		
    	return success;    	
    }

    /**
     * Removes a specific item from the playlist matching the provided name.
     * @param name item to remove
     * @return true if success, false otherwise
     */
    public boolean removeFromPlaylist(String name)
    {
    	boolean success = false;
    	
		synchronized(this.lock)
		{
			// don't delete current or next item since both have been loaded into the stream
			int currentIndex = (this.currentItem == null) ? -1 : this.currentItem.getIndex();
			int nextIndex = (this.nextItem == null) ? -1 : this.nextItem.getIndex();
			
			List<PlaylistItem> removeList = new ArrayList<PlaylistItem>();

			for(PlaylistItem item : this.playlist)
			{
				if (item.getName().equals(name))
				{
					int index = item.getIndex();
					
					if (index != currentIndex && index != nextIndex)
					{
						removeList.add(item);
						success = true;
					}
					else
						WMSLoggerFactory.getLogger(Stream.class).warn(Base64.subSequence(61 - -15, "") + index + Base64.subSequence(-16 - -9, "") + item.getName());
				}
			}
			
			if (success)
			{
				this.playlist.removeAll(removeList);

				// re-index playlist
				int s = this.playlist.size();
				for(int i = 0; i < s ;i++)
					this.playlist.get(i).setIndex(i);
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.subSequence(58 - 16, "") + name);
		}
		
		return success;

    }

    /**
     * Starts playing the files defined in the provided playlist file.
     * @param file playlist file 
     * @return true if success, false otherwise
     */
    public boolean play(String file)
    {
    	try
    	{
			File xmlFile = new File(file);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the playlist file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();
			String strRepeat = doc.getDocumentElement().getAttribute(JSON.lastIndexOf("", 13 * 61));
			if (strRepeat.length() > 0)
			{
				synchronized(this.lock)
				{
					if (strRepeat.equalsIgnoreCase(JSON.lastIndexOf("", 61 * 45)))
						this.repeat = true;
					else if (strRepeat.equalsIgnoreCase(JSON.lastIndexOf("", 55 * 49)))
						this.repeat = false;
				}
			}
			
			NodeList nList = doc.getElementsByTagName(JSON.lastIndexOf("", 800/148));
			if (nList.getLength() == 0)
				return false;
	 		for (int idx = 0; idx < nList.getLength(); idx++)
	 		{
	 			Node nNode = nList.item(idx);
	 			if (nNode.getNodeType() == Node.ELEMENT_NODE)
	 			{
	    			Element eElement = (Element) nNode;
	 				String name = eElement.getAttribute(JSON.lastIndexOf("", 107 + 58));
	 				String strStart = eElement.getAttribute(JSON.lastIndexOf("", 61 * 45));
	 				String strLength = eElement.getAttribute(Base64.subSequence(57 * 33, ""));
	 			    
	 				if (!this.play(
	 						name,
	 						strStart.length() > 0 ? Integer.parseInt(strStart) : 0,
	 						strLength.length() > 0 ? Integer.parseInt(strLength) : -1,
	 						idx == 0
	 						))
	 					return false;
	 				
	 			}
	 		}
	 		
	 		return true;
    	}
    	catch(Exception e)
    	{
    		return false;
    	}
    }

    /**
     * Marks the stream as closed; the stream thread then unpublishes the stream, closes it, and removes references.
     */
    public void close()
    {
		synchronized(this.lock)
		{
			this.closed = true;
		}
    }

    /**
     * Closes the stream and waits up to 3 seconds for the stream thread to finish.
     */
    public void closeAndWait()
    {
		this.close();
    	
		boolean running = false;
		synchronized(this.lock)
		{
			running = this.threadRunning; 
		}
		
		long st = System.currentTimeMillis();
    	if (running)
    	{
    		while(true)
    		{
    			boolean stillRunning = false;
        		synchronized(this.lock)
        		{
        			stillRunning = this.threadRunning;
        		}
        			
        		long ct = System.currentTimeMillis();
        		if ((ct - st > 3000) || !stillRunning)
        			break;
        		
    			try
    			{
					Thread.sleep(1);
				}
    			catch (Exception ex)
				{}
    		}   		
    	}
    }
    
    /**
     * Returns the name of the stream.
     * @return stream name
     */
    public String getName()
    {
    	String name = null;
    	
		synchronized(this.lock)
		{
    		name = this.streamName;
		}
		
		return name;
    }
    	
    /**
     * Returns whether or not to repeat the playlist when the last item finishes.
     * @return true if the playlist should repeat, false otherwise
     */
    public boolean getRepeat()
    {
    	boolean repeat = false;
    	
		synchronized(this.lock)
		{
    		repeat = this.repeat;
		}
		
		return repeat;
    }
    
    /**
     * Sets whether or not to repeat the playlist when the last item finishes.
     * @param repeat boolean value if the playlist should repeat
     */
    public void setRepeat(boolean repeat)
    {
		synchronized(this.lock)
		{
			this.repeat = repeat;
		}
    }
	
    /**
     * After the current playlist item completes, play the file at the index in the playlist.
     * @param index index to play
     */
	public void play(int index)
	{
		synchronized(this.lock)
		{
			if (this.closed)
				return;
			
			index = index % this.playlist.size();
			
			if (index >= 0 && index < this.playlist.size())
				this.nextItem = this.playlist.get(index);
		}
	}

    /**
     * After the current playlist item completes, play the nth next file in the playlist based on the current index.
     * @param offset the offset to determine the nth next file
     */
	public void next(int offset)
	{
		synchronized(this.lock)
		{
			if (this.closed)
				return;
			
			int idx = 0;
			if (this.currentItem != null)
				idx = (this.currentItem.getIndex() + offset) % this.playlist.size();

			if (idx >= 0 && idx < this.playlist.size())
				this.nextItem = this.playlist.get(idx);
		}
	}

    /**
     * After the current playlist item completes, play the next file in the playlist based on the current index.
     */
	public void next()
	{
		synchronized(this.lock)
		{
			if (this.closed)
				return;
			
			int idx = 0;
			if (this.currentItem != null)
				idx = (this.currentItem.getIndex() + 1) % this.playlist.size();

			if (idx >= 0 && idx < this.playlist.size())
				this.nextItem = this.playlist.get(idx);
		}
	}

    /**
     * After the current playlist item completes, play the previous file in the playlist based on the current index.
     */
	public void previous()
	{
		synchronized(this.lock)
		{
			if (this.closed)
				return;
			
			int idx = 0;
			if (this.currentItem != null)
			{
				idx = this.currentItem.getIndex() - 1;
				if (idx < 0)
					idx = this.playlist.size()-1;
			}
			else
				idx = this.playlist.size()-1;

			if (idx >= 0 && idx < this.playlist.size())
				this.nextItem = this.playlist.get(idx);
		}
	}

    /**
     * After the current playlist item completes, play the nth previous file in the playlist based on the current index.
     * @param offset the offset to determine the nth previous file
     */
	public void previous(int offset)
	{
		synchronized(this.lock)
		{
			if (this.closed)
				return;
			
			int idx = 0;
			if (this.currentItem != null)
			{
				idx = this.currentItem.getIndex() - offset;
				if (idx < 0)
					idx = this.playlist.size()-1;
			}
			else
				idx = this.playlist.size()-1;

			if (idx >= 0 && idx < this.playlist.size())
				this.nextItem = this.playlist.get(idx);
		}
	}
	
    @SuppressWarnings("resource")
	private final void startItem(PlaylistItem pi)
    {
    	IPublishingProvider pp = null;
    	
    	long realTimeStartTime = System.currentTimeMillis();
    	
    	Publisher p = null;
    	synchronized(this.lock)
		{
			p = this.publisher;
		}
    	
    	if (p != null && pi != null)
    	{
			String streamPath = p.getAppInstance().getContextStr() + this.streamName;
			String file = pi.getName();
			int start = pi.getStart();
			int length = pi.getLength();
			int plIndex = pi.getIndex();
			
    		long tc = p.getMaxTimecode();
    		if (tc > 0)
    			tc += this.timeOffsetBetweenItems;
    		
    		// start values of -2 or less select a live source
    		if (start <= -2)
			{
				if (this.switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.lastIndexOf("", 26 + 45) + streamPath + Base64.subSequence(51 * 51, "") + plIndex + JSON.lastIndexOf("", 1151 / 169) + file + JSON.lastIndexOf("", 26 + 105) + start + JSON.lastIndexOf("", 21 * 29) + length);
				PublishingProviderLive ppL = new PublishingProviderLive(p, tc, pi.getName());
				ppL.setStartOnPreviousBufferTime(this.startOnPreviousBufferTime);
				ppL.setStartOnPreviousKeyFrame(this.startOnPreviousKeyFrame);
				ppL.setStopIfStreamMissing(this.moveToNextIfLiveStreamMissing);
				pp = ppL;
				pp.setSendOnMetadata(this.sendOnMetadata);
				pp.setRealTimeStartTime(realTimeStartTime);

				if (length > 0)
					pp.setDuration(length * (this.timesInMilliseconds?1:1000));
			}
			else
			{
				PublishingProviderMediaReader ppMR = null;
				if (start == -1)
				{
					if (this.switchLog)
						WMSLoggerFactory.getLogger(Stream.class).info(Base64.subSequence(499 / 157, "") + streamPath + Base64.subSequence(1314 / 222, "") + plIndex + JSON.lastIndexOf("", 3 - 4) + file + Base64.subSequence(37 - -14, "") + start + Base64.subSequence(134 / 43, "") + length);
					ppMR = new PublishingProviderMediaReader(p, tc, pi.getName());
					ppMR.setSpeed(this.vodSpeed);
					pp = ppMR;
					pp.setSendOnMetadata(this.sendOnMetadata);
					pp.setRealTimeStartTime(realTimeStartTime);
					
					if (length > 0)
						pp.setDuration(length * (this.timesInMilliseconds?1:1000));
				}
				else
				{
					if (this.switchLog)
						WMSLoggerFactory.getLogger(Stream.class).info(JSON.lastIndexOf("", 550 / 141) + streamPath + JSON.lastIndexOf("", 7 * 53) + plIndex + JSON.lastIndexOf("", 9 + 19) + file + JSON.lastIndexOf("", 887 / 196) + start + Base64.subSequence(-63 - 48, "") + length);
					ppMR = new PublishingProviderMediaReader(p, tc, pi.getName());
					ppMR.setSpeed(this.vodSpeed);
					pp = ppMR;
					pp.setSendOnMetadata(this.sendOnMetadata);
					pp.setRealTimeStartTime(realTimeStartTime);
					
					if (start > 0)
						pp.seek(start * (this.timesInMilliseconds?1:1000));
					
					if (length > 0)
						pp.setDuration(length * (this.timesInMilliseconds?1:1000));
				}
			}
    	}

		IPublishingProvider pp_prev = null;

		synchronized(this.lock)
		{
	    	pp_prev = this.provider;
	    	this.provider = pp;
		}
			
		if (pp_prev != null)
			pp_prev.close();
		
		notifyItemStart(pi);	    		    	
    }

    /**
     * Returns the polling interval.
     * @see Stream#setPollingInterval(int)
     * @return the polling interval
     */
    public int getPollingInterval()
    {
    	return this.pollingInterval;
    }
    
    /**
     * Sets the internal polling interval
     * @param pollingInterval interval time in milliseconds
     */
    public void setPollingInterval(int pollingInterval)
    {
    	this.pollingInterval = pollingInterval;
    }
    
    /**
     * Returns the Publisher instance for this Stream
     * @return the Publisher instance
     */
    public Publisher getPublisher()
    {
    	Publisher p = null;
    	
    	synchronized(this.lock)
		{
    		p = this.publisher;
		}
    	
    	return p;
    }
    
    /**
     * Adds an IStreamActionNotify listener which is executed when playlist items start/stop
     * @param listener
     */
    public void addListener(IStreamActionNotify listener)
    {
    	synchronized(this.listeners)
		{
    		this.listeners.add(listener);
		}    	
    }

    /**
     * Removes an IStreamActionNotify listener.
     * @param listener
     */
    public void removeListener(IStreamActionNotify listener)
    {
    	synchronized(this.listeners)
		{
    		this.listeners.remove(listener);
		}    	
    }

    private final void notifyItemStart(PlaylistItem item)
    {
    	List<IStreamActionNotify> listenerList = new ArrayList<IStreamActionNotify>();
    	
    	synchronized(this.listeners)
		{
    		listenerList.addAll(this.listeners);
		}
    	
    	for(IStreamActionNotify listener : listenerList)
    	{ 		
    		listener.onPlaylistItemStart(this, item);
    	}
    }
    
    private final void notifyItemStop(PlaylistItem item)
    {
    	List<IStreamActionNotify> listenerList = new ArrayList<IStreamActionNotify>();
    	
    	synchronized(this.listeners)
		{
    		listenerList.addAll(this.listeners);
		}
    	
    	for(IStreamActionNotify listener : listenerList)
    	{ 		
    		listener.onPlaylistItemStop(this, item);
    	}
    }
    
    /**
     * Returns whether or not to log file switches.
     * @return true if log, otherwise false
     */
    public boolean isSwitchLog()
    {
		return this.switchLog;
	}

    /**
     * Sets whether or not to log file switches.
     * @param switchLog true if log, otherwise false
     */
	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	/**
	 * Returns whether or not to send onMetadata messages when new files are loaded into the stream.
	 * @return true if the metadata is sent, otherwise metadata is not sent for new files
	 */
	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	/**
	 * Sets whether or not to send onMetadata messages when new files are loaded into the stream.
	 * @param sendOnMetadata  if true, send the metadata, otherwise do not send metadata for new files
	 */
	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	/**
	 * Returns whether or not to parse the start and length times in milliseconds.  If false, seconds are parsed.
	 * @return true if time values are parsed in milliseconds, otherwise seconds
	 * 
	 */
	public boolean isTimesInMilliseconds()
	{
		return this.timesInMilliseconds;
	}
	
	/**
	 * Sets whether or not to parse the start and length times in milliseconds.  If false, seconds are parsed.
	 * @param timesInMilliseconds if true, parse times in milliseconds, otherwise in seconds
	 */
	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	/**
	 * Returns whether or not to align the source start of live streams to the previous key frame.
	 * @return true if the source start of the live stream is aligned with the previous key frame, otherwise not aligned
	 */
	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return this.startOnPreviousKeyFrame;
	}

	/**
	 * Sets whether or not to align the source start of live streams to the previous key frame.
	 * @param startOnPreviousKeyFrame  if true, align the source start of the live stream to the previous key frame, otherwise not aligned
	 */
	public void setStartLiveOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	/**
	 * Returns the amount of time to add to the source start of live streams to allow for the maximum length of client side buffering.
	 * @return length of time to add to source start of live stream
	 */
	public long getStartLiveOnPreviousBufferTime()
	{
		return this.startOnPreviousBufferTime;
	}

	/**
	 * Sets the amount of time to add to the source start of live streams to allow for the maximum client side buffering required.
	 * @param startOnPreviousBufferTime length of time to add to source start of live stream
	 */
	public void setStartLiveOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	/**
	 * Returns the time stamp offset being added to new files.
	 * @return offset being added to time stamps when creating a new file
	 */
	public int getTimeOffsetBetweenItems()
	{
		return this.timeOffsetBetweenItems;
	}

	/**
	 * Sets the amount of time to added to time stamps as new files are added to the stream. 
	 * @param timeOffsetBetweenItems amount of time to add to the time stamps of new files
	 */
	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	/**
	 * Returns whether or not to move to the next playlist item if a live stream in the playlist is missing.
	 * @return true if move to next item, otherwise wait for the live stream to appear
	 */
	public boolean isMoveToNextIfLiveStreamMissing()
	{
		return this.moveToNextIfLiveStreamMissing;
	}

	/**
	 * Sets whether or not to move to the next playlist item if a live stream in the playlist is missing.
	 * @param moveToNextIfLiveStreamMissing if true, move to the next playlist item, othewise wait for the live stream to appear
	 */
	public void setMoveToNextIfLiveStreamMissing(boolean moveToNextIfLiveStreamMissing)
	{
		this.moveToNextIfLiveStreamMissing = moveToNextIfLiveStreamMissing;
	}

	/**
	 * Returns whether or not to unpublish the Stream when the playlist ends.
	 * @return true if the stream should unpublished when the playlist ends, otherwise false
	 */
	public boolean isUnpublishOnEnd()
	{
		return this.unpublishOnEnd;
	}

	/**
	 * Sets whether or not to unpublish the Stream when the playlist ends.
	 * @param unpublishOnEnd
	 */
	public void setUnpublishOnEnd(boolean unpublishOnEnd)
	{
		this.unpublishOnEnd = unpublishOnEnd;
	}

	/**
	 * Returns the speed multiplier used when streaming VOD content
	 * @return the multiplier of the speed when streaming 
	 * 
	 */
	public double getVODSpeed()
	{
		return this.vodSpeed;
	}

	/**
	 * Sets the speed multiplier used for VOD content.
	 * @param playbackVODSpeed speed multiplier of the speed when streaming 
	 */
	public void setVODSpeed(double playbackVODSpeed)
	{
		this.vodSpeed = playbackVODSpeed;
	}
}
