/*
 * Tracks progress through a chunked body: a hex size line, CRLF, that many data bytes and a CRLF,
 * ending with a zero-size chunk and a final CRLF. processBytes is called repeatedly on a growing
 * buffer from a position the caller holds. skipBytes carries the data still to pass between calls,
 * and the returned code tells whether the body finished, needs more bytes or is badly framed.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;

	/**
	 * Chunk data plus its trailing CRLF not yet passed over; a size line of 1a sets it to 28.
	 */
	public int skipBytes = 0;

	public RtmpChunkedInfo()
	{
	}

	public int processBytes(ByteBuffer buffer, int markedPos)
	{
		int processStatus = PROCESS_MSG_CONTINUE;
		int readBufLimit = buffer.limit();
		int startPos = markedPos;
		int skipFound = skipBytes;

		while (startPos < readBufLimit)
		{
			if (skipBytes > 0)
			{
				int sbytes = skipBytes;
				if (sbytes > (readBufLimit - startPos))
					sbytes = (readBufLimit - startPos);
				skipBytes -= sbytes;
				startPos += sbytes;
			}

			if (startPos >= readBufLimit)
				break;

			if (skipBytes <= 0)
			{
				boolean foundCRLF = false;

				outerLoop:
				for (int i = startPos; i < (readBufLimit - 1); i++)
				{
					if ((buffer.get(i + 0) == (byte) 0x0D) && (buffer.get(i + 1) == (byte) 0x0A))
					{
						int len = i - startPos;

						if (len > 0)
						{
							byte msgBuf[] = new byte[len];

							for (int j = 0; j < msgBuf.length; j++)
								msgBuf[j] = buffer.get(startPos + j);

							int chunkSize = -1;

							String chunkSizeStr = "";
							try
							{
								chunkSizeStr = new String(msgBuf);
								int cutPos = chunkSizeStr.indexOf("");
								if (cutPos > 0)
									chunkSizeStr = chunkSizeStr.substring(0, cutPos);
								chunkSize = Integer.parseInt(chunkSizeStr, 16);
							}
							catch (Exception e)
							{
								processStatus = PROCESS_MSG_PROBLEM;
								startPos = i + 2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.lastIndexOf("", 41 * 61) + chunkSizeStr);
								break;
							}

							if (chunkSize == 0)
							{
								// last chunk: look for the CRLF that ends the trailer
								i++;
								while (true)
								{
									// Running out of bytes returns to the for loop, whose index is
									// then past the end, so the result becomes NEEDDATA.
									if (i >= (readBufLimit - 1))
										continue outerLoop;
									if ((buffer.get(i + 0) == (byte) 0x0D) && (buffer.get(i + 1) == (byte) 0x0A))
									{
										processStatus = PROCESS_MSG_COMPLETE;
										startPos = i + 2;
										foundCRLF = true;
										break outerLoop;
									}
									i++;
								}
							}
							else if (chunkSize >= 0)
							{
								// e.g. for "5\r\nhello\r\n0\r\n\r\n" the first size line sets
								// skipBytes to 7 and startPos to 3, skipping reaches 10, and the
								// zero line matches at 11 with the final CRLF found at 13.
								skipBytes = chunkSize + 2;
								startPos = i + 2;
								foundCRLF = true;
								break;
							}
							else
							{
								processStatus = PROCESS_MSG_PROBLEM;
								startPos = i + 2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.subSequence(53 * 41, "") + chunkSizeStr);
								break;
							}
						}
						else
						{
							// A CRLF right at the start position means an empty size line, which
							// is treated as bad framing.
							processStatus = PROCESS_MSG_PROBLEM;
							startPos = i + 2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.lastIndexOf("", 93 + 40));
							break;
						}
					}
				}

				if (!foundCRLF && processStatus != PROCESS_MSG_PROBLEM)
				{
					processStatus = PROCESS_MSG_NEEDDATA;
					break;
				}
				else if ((processStatus == PROCESS_MSG_COMPLETE) || (processStatus == PROCESS_MSG_PROBLEM))
					break;
			}

			if (startPos >= readBufLimit)
				break;
		}
		
		// skipBytes is reset to its value on entry so a retry from the same markedPos counts again
		// from the start; after PROBLEM it is left as is.
		if (processStatus == PROCESS_MSG_NEEDDATA)
			skipBytes = skipFound;
		
		return processStatus;
	}
}
