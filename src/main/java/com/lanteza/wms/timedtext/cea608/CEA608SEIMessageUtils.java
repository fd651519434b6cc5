/*
 * Recognizes H.264 SEI messages carrying CEA-608 caption data and strips them from an SEI message
 * list. isCEA608Caption checks the payload type, then that the payload starts with the shared SEI
 * start code followed by the cc_data user data type byte; removeCEA608Captions runs that test on
 * each message.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * Finds the CEA-608 caption SEI messages (registered ITU-T T.35 user data, ATSC A/53 "GA94" cc_data) of an H.264 frame
 */
public class CEA608SEIMessageUtils
{
	public static final int SEI_PAYLOADTYPE_USERDATAREGISTERED = 4;
	public static final int USERDATATYPE_CCDATA = 3;

	public static boolean isCEA608Caption(H264SEIMessage seiMessage)
	{
		if (seiMessage == null || seiMessage.getPayloadType() != SEI_PAYLOADTYPE_USERDATAREGISTERED)
			return false;

		byte[] buffer = seiMessage.getPayloadBuffer();
		int offset = seiMessage.getPayloadOffset();
		int len = seiMessage.getPayloadLen();
		byte[] startCode = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		// Needs the start code plus one type byte inside a payload that lies within the buffer;
		// with the seven byte start code, a payload under eight bytes is rejected.
		if (buffer == null || len < startCode.length + 1 || offset + len > buffer.length)
			return false;

		for(int i = 0; i < startCode.length; i++)
		{
			if (buffer[offset + i] != startCode[i])
				return false;
		}
		return (buffer[offset + startCode.length] & 0xff) == USERDATATYPE_CCDATA;
	}

	public static void removeCEA608Captions(H264SEIMessages seiMessages)
	{
		if (seiMessages == null)
			return;

		boolean removed = false;
		// Walks backwards so removing message i does not shift the indexes still to be checked.
		for(int i = seiMessages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCEA608Caption(seiMessages.getMessage(i)))
			{
				seiMessages.removeMessage(i);
				removed = true;
			}
		}
		// The list is flagged modified only when at least one caption message was removed.
		if (removed)
			seiMessages.setModified(true);
	}
}
