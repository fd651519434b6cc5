/*
 * Plain holder for the decoded fields of one transport packet's adaptation field, with no parsing
 * logic of its own. Its toString prints the PCR and OPCR as base/extension pairs, or "none" when
 * the matching flag is unset.
 */
package com.lanteza.wms.transport.mpeg2;

/**
 * The fields of a transport packet's adaptation field (ISO/IEC 13818-1, 2.4.3.4), filled in by
 * MPEG2Packet.adaptationFieldRead.
 */
public class AdaptationField
{
	public boolean discontinuity = false;
	public boolean randomAccess = false;
	public boolean streamPriority = false;
	public boolean pcrFlag = false;
	public boolean opcrFlag = false;
	public boolean splicingPoint = false;
	public boolean privateDataFlag = false;
	public boolean extension = false;

	// program clock reference: 33 bit base in 90kHz units, 9 bit extension in 27MHz units
	public long pcrClock90 = -1;
	/**
	 * The clocks start at -1, and toString shows them only when pcrFlag or opcrFlag is set, so
	 * check the flag before reading a clock.
	 */
	public long pcrClock27 = -1;
	public long opcrClock90 = -1;
	public long opcrClock27 = -1;

	public int splicCountdown = 0;

	public int privateDataLength = 0;
	public byte[] privateData = null;

	public boolean ltwFlag = false;
	public boolean piecewiseRateFlag = false;
	public boolean seemlessSpliceFlag = false;
	public boolean ltwValidFlag = false;
	public int ltwOffset = 0;
	public int piecewiseRate = 0;
	public int spliceType = 0;
	public long dtsNextAU = 0;

	@Override
	public String toString()
	{
		return "AdaptationField[discontinuity:" + discontinuity + " randomAccess:" + randomAccess + " pcr:" + (pcrFlag ? pcrClock90 + "/" + pcrClock27 : "none")
				+ " opcr:" + (opcrFlag ? opcrClock90 + "/" + opcrClock27 : "none") + " splicingPoint:" + splicingPoint + " privateDataLength:" + privateDataLength + "]";
	}
}
