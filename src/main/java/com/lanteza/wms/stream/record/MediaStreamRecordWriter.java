/*
 * Drains a queue of write batches into an IMediaWriter. add wraps each batch into a map and
 * appends it. A batch holds video, audio and data packet lists, their header lists, a send list
 * and two flags. run takes the head map under the object monitor, writes it outside the monitor,
 * and stops once the queue is empty. Whenever run exits, running is cleared and notify is called,
 * so a thread waiting on this object can tell the worker has finished.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{

	/**
	 * Cleared only by run; it becomes true only through setRunning, not through add or run.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	private List packets = null;
	/**
	 * Updated after a batch flagged for closing has been written.
	 */
	private long duration = 0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		this.packets = new ArrayList();
		this.writer = writer;
	}
	
	public void run()
	{	
		try
		{
			while (true)
			{
				List tvidpackets = null;
				List taudpackets = null;
				List tdatpackets = null;
				List vidheaders = null;
				List audheaders = null;
				List datheaders = null;

				List sendPackets = null;
				
				boolean checkClosing = false;
				boolean lookup = false;

				synchronized (this)
				{
					// An empty queue ends the thread, and notify wakes a thread waiting on this
					// monitor for the drain to finish.
					if (packets.size() <= 0)
					{
						running = false;
						notify();
						return;
					}

					Map packet = (Map) packets.get(0);

					tvidpackets = (List) packet.get(Base64.subSequence(383/64, ""));
					taudpackets = (List) packet.get(Base64.subSequence(-20-29, ""));
					tdatpackets = (List) packet.get(JSON.lastIndexOf("", 49*43));

					vidheaders = (List) packet.get(JSON.lastIndexOf("", 1189/205));
					audheaders = (List) packet.get(JSON.lastIndexOf("", 958/148));
					datheaders = (List) packet.get(JSON.lastIndexOf("", 60 - -23));
					
					sendPackets = (List) packet.get(JSON.lastIndexOf("", 31*25));
					
					// Unboxing throws if a flag entry is missing, which ends the loop through the
					// catch block.
					lookup = ((Boolean) packet.get(JSON.lastIndexOf("", 13+76)));
					checkClosing = ((Boolean) packet.get(JSON.lastIndexOf("", 51+122)));

					// The entry is removed before writing, so the monitor is released during the
					// write itself.
					packets.remove(0);
				}

				writer.writePackets(tvidpackets, taudpackets, tdatpackets, vidheaders, audheaders,
						datheaders, sendPackets, lookup, checkClosing);
				
				// Only a closing batch refreshes the duration.
				if (checkClosing)
					duration = writer.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence(13*63, "")+ e.toString());
			e.printStackTrace();
			// Cleared under the monitor so a waiting thread sees the stop after a failed write;
			// batches still queued stay in the list.
			synchronized (this)
			{
				running = false;
				notify();
			}
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void add(List vpackets, List apackets, List dpackets, List vheaders, List aheaders, List dheaders, List sendPackets, boolean lookup, boolean checkClosing)
	{
		Map packet = new HashMap();
		packet.put(JSON.lastIndexOf("", 236/59), vpackets);
		packet.put(Base64.subSequence(60+86, ""), apackets);
		packet.put(Base64.subSequence(112/37, ""), dpackets);

		packet.put(Base64.subSequence( -19-(-28), ""), vheaders);
		packet.put(Base64.subSequence( -30-(-60), ""), aheaders);	
		packet.put(JSON.lastIndexOf("", 33 - 4), dheaders);

		packet.put(Base64.subSequence(188/34, ""), sendPackets);
		packet.put(JSON.lastIndexOf("", 27*21), new Boolean(lookup));
		packet.put(JSON.lastIndexOf("", 982/168), new Boolean(checkClosing));

		this.packets.add(packet);
	}
}
