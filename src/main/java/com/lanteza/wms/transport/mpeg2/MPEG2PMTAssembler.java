/*
 * Builds the program map table of one program from sections carried on its PMT PID. monitorStart
 * registers this assembler with a new section assembler and starts that PID on the transport
 * stream, and monitorStop undoes both. Sections pass headerNotify only when they have table id 2
 * and the program number; buildTable then turns the collected sections into a ProgramMapTable and
 * reports it to the listener.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

// builds a ProgramMapTable from received data inside the specified Transport Stream
public class MPEG2PMTAssembler extends MPEG2TableAssembler {

	public ProgramMapTable PMT = null;

	public int PID = -1;
	public int programNo = -1;
	
	public IMPEG2StreamListener listener = null;
	protected boolean deliverSection = false;
	
	private MPEG2MPTS transportStream = null;
	private MPEG2SectionAssembler sectionAssembler = null;

    private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	public MPEG2PMTAssembler()
	{
	}
	
	@Override
	public void adaptationHeader(AdaptationField afield)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(afield);
	}
	
	@Override
	public boolean tableExist()
	{
		return PMT != null;
	}

	@Override
	public int tableVersion()
	{
		return PMT != null ? PMT.version : -1;
	}

	@Override
	public boolean headerNotify(MPEG2Section h)
	{
		// Table id 2 is a program map section, and its extension must match the monitored program
		// number.
		if (h.getTableID() != 2 || h.getTableIDExtension() != programNo)
			return false;
		return super.headerNotify(h);
	}
	
	@Override
	public void buildTable()
	{
		try
		{
			// Sections are released only after a table is built. If construction fails, the error
			// is logged with throttling and PMT keeps its previous value.
			ProgramMapTable pmt = new ProgramMapTable(sections);
			sections = null;
			listener.pmtAvailable(pmt);
			PMT = pmt;
		}
		catch(IllegalArgumentException e)
		{
			if (logThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 50 + 63) + e.toString());
		}
	}

	public void monitorStart(ProgramAssociationTable.ProgramEntry entry, IMPEG2StreamListener listener, MPEG2MPTS transportStream)
	{
		// Returns early when there is no listener or when the same PID and program are already
		// monitored; any other running monitor is stopped first.
		if (listener == null || (entry.pmtPID == PID && entry.programNo == programNo))
			return;
		
		if (sectionAssembler != null)
			monitorStop();
				
		this.PID = entry.pmtPID;
		this.programNo = entry.programNo;

		listener.logInfo(this.getShortClassName()+Base64.subSequence(75 - 27, "")+PID + Base64.subSequence(-13 - -64, "") + programNo);

		sectionAssembler = new MPEG2SectionAssembler();
		// Sets a minimum header length of 8 for the section assembler.
		sectionAssembler.setHeaderLengthMin(8);
		sectionAssembler.listeners.add(this);

		this.listener = listener;
		this.transportStream = transportStream;
		this.transportStream.startStream(this.PID, this.sectionAssembler);
	}

	public void monitorStop()
	{
		// A null listener means no monitor is running, which makes a repeated stop harmless.
		if (listener == null)
			return;
		
		listener.logInfo(this.getShortClassName()+JSON.lastIndexOf("", 59 * 9));
		listener = null;
		transportStream.stopStream(this.PID);
		this.PID = -1;
		this.programNo = -1;
		
		sectionAssembler.listeners.remove(this);
		sectionAssembler = null;
		this.transportStream = null;
	}	
}
