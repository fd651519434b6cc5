/*
 * Checks whether a byte range holds well-formed frames by walking their bit layout without
 * decoding. validatePacket wraps the range in a bit reader and calls validateFrame repeatedly
 * while at least 43 bits remain. validateFrame consumes optional wideband layers and then a
 * narrowband mode header and body, sizing each skip from the static tables. It returns an error,
 * good-frame, end-of-sequence or OK code. The packet passes only if no call reports an error and
 * at most 8 bits are left over.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	public static final int SPEEX_MODES_NARROWBAND = 0;
	public static final int SPEEX_MODES_WIDEBAND = 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;
	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
	public static final int SPEEX_CHANNELS_MONO = 1;

	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;

	public static final int SB_SUBMODES = 8;
	public static final int SB_SUBMODE_BITS = 3;

	public static final int[] INBAND_SKIP_TABLE = {};
	public static final int[] WB_SKIP_TABLE = {};

	public static final int[] NB_SKIP_TABLE = {};


	public static final int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;
	
	public static int validateFrame(IBitReader bits)
	{
		if (bits.remaining()<5)
			return VALIDFRAMERESULT_ERROR;

		int GOODFRAMES=0;
		int SBMODES=0;
		int SBFRAMESIZE = 0;

		while (bits.remaining()>=5)
		{
			SBMODES=0;
			SBFRAMESIZE=0;
			// Each leading 1 bit, consumed here, announces a wideband layer. Its 3-bit mode
			// indexes WB_SKIP_TABLE, and the 4 header bits already read are subtracted before
			// skipping. More than two layers is an error.
			while (bits.remaining()>=4 && bits.getInt(1)!=0)
			{
				int SBMODE = bits.getInt(3);	// SUBMODEX DATA
				SBFRAMESIZE=WB_SKIP_TABLE[SBMODE];
				if (SBFRAMESIZE<0)
					return VALIDFRAMERESULT_ERROR;
				SBFRAMESIZE-=4;	// remove wideband bit and submode header
				if (bits.remaining()<SBFRAMESIZE)
					return VALIDFRAMERESULT_ERROR;
				bits.skip(SBFRAMESIZE);
				SBMODES++;
				if (SBMODES>2)
					return VALIDFRAMERESULT_ERROR;
				else if (bits.remaining()<1 || bits.peekInt(1)==0)
					break;
			}
			// Only true on a later pass of the outer loop, after a narrowband frame has been
			// accepted.
			if (GOODFRAMES>0)
				return VALIDFRAMERESULT_GOODFRAME;
			else if (bits.remaining()<4)
				return VALIDFRAMERESULT_ERROR;

			int CBMODE = bits.getInt(4);

			if (CBMODE==15)
				return VALIDFRAMERESULT_ENDSEQUENCE;
			else if (CBMODE==14)
			{
				if (bits.remaining()<4)
					return VALIDFRAMERESULT_ERROR;
				CBMODE = bits.getInt(4);
				SBFRAMESIZE = INBAND_SKIP_TABLE[CBMODE];

				if (bits.remaining()<SBFRAMESIZE)
					return VALIDFRAMERESULT_ERROR;

				bits.skip(SBFRAMESIZE);
				continue;
			}
			else if (CBMODE==13)	// custom in-band request
			{
				if (bits.remaining()<5)
					return VALIDFRAMERESULT_ERROR;
				// The 5-bit field counts bytes, and shifting by 3 converts it to bits. For
				// example, 3 means 24 bits to skip.
				SBFRAMESIZE = bits.getInt(5);
				SBFRAMESIZE<<=3;

				if (bits.remaining()<SBFRAMESIZE)
					return VALIDFRAMERESULT_ERROR;

				bits.skip(SBFRAMESIZE);
				continue;
			}
			else if (CBMODE>8)
				return VALIDFRAMERESULT_ERROR;
			
			SBFRAMESIZE=NB_SKIP_TABLE[CBMODE];
			// The 5 header bits are the wideband flag, consumed when the inner loop's test read 0,
			// plus the 4-bit mode.
			SBFRAMESIZE-=5; //NB mode header

			if (bits.remaining()<SBFRAMESIZE)
				return VALIDFRAMERESULT_ERROR;
			bits.skip(SBFRAMESIZE);
			GOODFRAMES++;
			if (bits.remaining()<1)
				return VALIDFRAMERESULT_GOODFRAME;
			else if (bits.peekInt(1)==0)
				return VALIDFRAMERESULT_GOODFRAME;		// the rest of the bits is stuffing and not parseable
		}

		return VALIDFRAMERESULT_OK;
	}
	
	public static boolean validatePacket(byte[] data, int pos, int len)
	{
		try
		{
			IBitReader bits = new BitReaderFast(data,pos,len);
			boolean endSequence = false;
			int goodFrames = 0;
			while (true)
			{
				if (bits.remaining()<43)
					break;
				else
				{
					int ret = validateFrame(bits);
					if (ret==VALIDFRAMERESULT_ERROR)
						return false;
					else if (ret==VALIDFRAMERESULT_ENDSEQUENCE)
						endSequence=true;
					else if (ret==VALIDFRAMERESULT_GOODFRAME)
						goodFrames++;
				}
			}
			
			// Up to 8 trailing bits are accepted as padding; more means the last frame was not
			// fully parsed.
			if (bits.remaining()<=8)
				return true;
			return false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(JSON.lastIndexOf("", -11 - -6) + e.toString());
			e.printStackTrace();
		}
		// An exception while reading is logged, and the packet is still reported as valid.
		return true;
	}
	
}
