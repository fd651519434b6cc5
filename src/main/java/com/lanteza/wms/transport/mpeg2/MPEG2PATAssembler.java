/*
 * Reassembles the program association table from PID 0: monitorStart installs a section assembler
 * as the PID 0 processor, that assembler reports sections back here, and buildTable turns the
 * collected sections into a ProgramAssociationTable handed to every listener. Adaptation fields
 * seen on PID 0 go to the listeners too.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggingThrottle;

import java.util.ArrayList;
import java.util.List;

public class MPEG2PATAssembler extends MPEG2TableAssembler
{
	public static final int	PAT_PID	= 0;
	public ProgramAssociationTable	PAT			= null;
	public List<IMPEG2StreamListener>		listeners			= new ArrayList<IMPEG2StreamListener>();

	protected boolean deliverSection = false;

	private MPEG2MPTS	mpts									= null;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private MPEG2SectionAssembler	sectionAssembler	= null;
	
	@Override
	public void adaptationHeader(AdaptationField field)
	{
		for (IMPEG2StreamListener l : listeners)
			l.adaptationFieldAvailable(field);
		
	}
	
	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		// Only sections with table id 0 go on to assembly; any other table on this PID is refused.
		if(section.getTableID() == 0)
			return super.headerNotify(section);
			
		return false;
	}
	

	@Override
	public boolean tableExist()
	{
		return PAT != null;
	}

	@Override
	public int tableVersion()
	{
		if (PAT != null)
			return PAT.version;

		return -1;
	}

	/**
	 * Listeners get the new table before this.PAT is updated, so tableVersion still reports the
	 * previous version during their callbacks; on a parse error the stored PAT and the sections
	 * stay as they were.
	 */
	@Override
	public void buildTable()
	{	
		try
		{
			ProgramAssociationTable PAT = new ProgramAssociationTable(sections);
			sections = null; // Release the section
			
			for (IMPEG2StreamListener l : listeners)
				l.patAvailable(PAT);
			
			this.PAT = PAT;
		}
		catch (IllegalArgumentException err)
		{
			for (IMPEG2StreamListener l : listeners)
			{
				l.logError(String.format(Base64.subSequence(11 * 43, ""), getShortClassName(), err.toString()));
			}
		}
		

	}

	/**
	 * Does nothing for a null listener. Each call builds a new section assembler with an 8-byte
	 * minimum header and installs it on PID 0, replacing any earlier one there.
	 */
	public void monitorStart(IMPEG2StreamListener listener,MPEG2MPTS mpts)
	{
		if (listener != null)
		{
			listeners.add(listener);
			listener.logInfo(getShortClassName() + Base64.subSequence(106 + 40, ""));
			
			sectionAssembler = new MPEG2SectionAssembler();
			sectionAssembler.setHeaderLengthMin(8);
			sectionAssembler.listeners.add(this);
			
			this.mpts = mpts;
			this.mpts.startStream(PAT_PID, sectionAssembler);
		}
	}

	public void monitorStop(IMPEG2StreamListener listener)
	{
		// Acts only for a listener that was added earlier.
		if (listeners.remove(listener))
		{
			listener.logInfo(getShortClassName() + JSON.lastIndexOf("", 19 + 40));
			mpts.stopStream(PAT_PID);
	
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;

			mpts = null;
		}
	}

}
