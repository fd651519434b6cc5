package com.lanteza.wms.response;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

/**
 * The play streams of a client that have media waiting to be sent.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public ResponseStreams()
	{
	}

	/**
	 * A stream already waiting is not added twice.
	 */
	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	public synchronized void clear()
	{
		streams.clear();
	}

	/**
	 * Lets each waiting stream's player write its media to out, then empties the list.
	 * 
	 * @return the number of bytes written
	 */
	public int output(IFasterByteArrayOutputStream out, Client client)
	{
		List<IMediaStream> toSend = null;
		synchronized(this)
		{
			toSend = streams;
			streams = new ArrayList<IMediaStream>();
		}

		int bytesOut = 0;
		for(int i=0;i<toSend.size();i++)
		{
			IMediaStream stream = toSend.get(i);
			IMediaStreamPlay player = stream.getPlayer();
			if (player == null)
				continue;
			// Each stream gets its own fresh counter array.
			long[] byteCnt = new long[4];
			bytesOut += player.play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), byteCnt);
		}
		return bytesOut;
	}
}
