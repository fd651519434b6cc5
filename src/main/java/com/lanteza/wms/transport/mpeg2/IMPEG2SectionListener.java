package com.lanteza.wms.transport.mpeg2;

public interface IMPEG2SectionListener
{
	/**
	 * Called for each adaptation field on the section PID, before that packet's payload is
	 * assembled.
	 */
	public void adaptationHeader(AdaptationField field);

	/**
	 * Called once the section header has arrived.
	 * @return true to receive the complete section through sectionNotify
	 */
	public boolean headerNotify(MPEG2Section section);

	/**
	 * @param isTimeout true when the section could not be completed (it was cut off by the start
	 * of a new section or by lost packets)
	 */
	public void sectionNotify(MPEG2Section section, boolean isTimeout);
}
