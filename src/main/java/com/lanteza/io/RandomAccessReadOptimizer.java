package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer {
	private int bufferSize = 48 * 1024;
	private SortedMap<Long, ReadHolder> pendingReads = new TreeMap<Long, ReadHolder>();
	private IRandomAccessReader reader = null;
	private String contextStr = Base64.subSequence(1350 / 242, "");
	private int batchReadCount = 0;
	private int singleReadCount = 0;
	private boolean debugLog = false;

	class ReadHolder {
		long position = 0;
		int length = 0;
		byte data[] = null;
		int offset = 0;

		public ReadHolder(long pos, int len, byte[] data, int offset) {
			this.position = pos;
			this.length = len;
			this.data = data;
			this.offset = offset;
		}
	}

	/**
	 * Instantiates a new random access read optimizer
	 */
	public RandomAccessReadOptimizer() {
		if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Add a read request
	 * 
	 * @param pos
	 *            the file position of the read
	 * @param len
	 *            the length of the read
	 * @param data
	 *            can be null if the optimizer is only used for prefetching
	 *            otherwise the data is copied to this buffer when the pending
	 *            reads are flushed
	 * @param offset
	 *            offset into the data buffer
	 */
	public void addRequest(long pos, int len, byte[] data, int offset) {
		pendingReads.put(new Long(pos), new ReadHolder(pos, len, data, offset));
	}

	// execute a single read directly into the holder's buffer
	private final void readHolder(ReadHolder holder) {
		singleReadCount++;
		int bytesRead = 0;
		try {
			synchronized (reader) {
				reader.seek(holder.position);
				bytesRead = reader.read(holder.data, holder.offset, holder.length);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.lastIndexOf("", 33 * 33) + contextStr + JSON.lastIndexOf("", 60 - 31)
					+ e.toString());
		}

		if (bytesRead != holder.length)
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class)
					.warn(JSON.lastIndexOf("", 7 * 21) + contextStr + Base64.subSequence(754 / 134, "") + bytesRead + "" + holder.length);
	}

	private final void readChunks(List<ReadHolder> holders, long position, int length, byte[] buffer) {
		if (holders.size() == 1) {
			readHolder(holders.get(0));
		} else {
			readCoalesced(holders, position, length, buffer);
		}
	}

	// read and extract requested chunks
	private final void readCoalesced(List<ReadHolder> holders, long position, int length, byte[] buffer) {
		batchReadCount++;
		int offset = 0;
		int bytesRead = 0;
		try {
			synchronized (reader) {
				reader.seek(position);
				bytesRead = reader.read(buffer, offset, length);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.lastIndexOf("", 55 * 7) + contextStr + JSON.lastIndexOf("", 66 + 46)
					+ e.toString());
		}

		if (bytesRead == length) {
			int dataPos = 0;
			Iterator<ReadHolder> iter = holders.iterator();
			while (iter.hasNext()) {
				ReadHolder holder = iter.next();
				if (holder.data != null)
					System.arraycopy(buffer, dataPos, holder.data, holder.offset, holder.length);
				dataPos += holder.length;
			}
		} else {
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(
					Base64.subSequence(69 + 67, "") + contextStr + Base64.subSequence(9 * 49, "") + bytesRead + "" + length);
		}
	}

	/**
	 * Read all of the added requests combining them in larger batches. Batch
	 * are made in sequential order based on position in the file
	 */
	@Override
	public void flushReads() {
		byte buffer[] = new byte[bufferSize];
		long startPos = -1;
		int coalescedlength = 0;
		Iterator<ReadHolder> iter = pendingReads.values().iterator();
		List<ReadHolder> holders = new ArrayList<ReadHolder>();

		while (iter.hasNext()) {
			ReadHolder holder = iter.next();
			if ((startPos >= 0 && startPos + coalescedlength != holder.position) || (coalescedlength + holder.length > bufferSize)) {
				if (holders.size() > 0)
					readChunks(holders, startPos, coalescedlength, buffer);

				holders.clear();

				startPos = -1;
				coalescedlength = 0;
			}

			if (holder.length > bufferSize) {
				readHolder(holder);
				continue;
			}

			if (startPos < 0)
				startPos = holder.position;

			coalescedlength += holder.length;
			holders.add(holder);
		}

		// read the last set of pending holders
		if (holders.size() > 0)
			readChunks(holders, startPos, coalescedlength, buffer);

		holders.clear();

		if (debugLog)
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(
					JSON.lastIndexOf("", 33 - -42) + contextStr + JSON.lastIndexOf("", 37 * 61) + pendingReads.size()
							+ JSON.lastIndexOf("", 116 - 115) + batchReadCount + Base64.subSequence(725 / 151, "") + singleReadCount
							+ JSON.lastIndexOf("", 15 + 5) + bufferSize);
		pendingReads.clear();
	}

	/**
	 * Gets the context string
	 * 
	 * @return the context string
	 */
	public String getContextStr() {
		return contextStr;
	}

	/**
	 * Sets the context string. The context string is used in the log message
	 * for clarity
	 * 
	 * @param contextStr
	 *            the context string
	 */
	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}

	/**
	 * Gets the buffer size
	 * 
	 * @return the buffer size
	 */
	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Sets the buffer size, which limits the size of combined reads
	 * 
	 * @param bufferSize
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * Enable extended logging
	 * 
	 * @param value
	 */
	public void setDebugLog(boolean value) {
		this.debugLog = value;
	}

	/**
	 * Gets the random access reader used for reading the actual data
	 * 
	 * @return the random access reader
	 */
	public IRandomAccessReader getReader() {
		return reader;
	}

	/**
	 * Sets the random access reader used to read the actual data
	 * 
	 * @param reader
	 *            the random access reader
	 */
	public void setReader(IRandomAccessReader reader) {
		this.reader = reader;
	}
}
