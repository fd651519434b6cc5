/*
 * Callbacks for a transport stream demuxer. Logging hooks come with a throttle check. The demuxer
 * also calls these as a PAT, PMT or splice information table is parsed, as an adaptation field is
 * read, and as video or audio PES payload arrives with its header.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

public interface IMPEG2StreamListener
{
	public boolean logThrottleDoLog();

	public void logFatal(String msg);

	public void logError(String msg);

	public void logError(String msg, Throwable e);

	public void logWarn(String msg);

	public void logInfo(String msg);

	public void logDebug(String msg);

	public void patAvailable(ProgramAssociationTable pat);

	public void pmtAvailable(ProgramMapTable pmt);

	public void sitAvailable(SpliceInformationTable sit);

	public void adaptationFieldAvailable(AdaptationField af);

	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int len, MPEG2PESPacket.PESHeader pesHeader);

	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int len, MPEG2PESPacket.PESHeader pesHeader);
}
