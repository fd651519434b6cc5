package com.lanteza.wms.timedtext.cea608;

/**
 * A decoded CEA-608 preamble address code (PAC): data channel, row (1-15), indent column, foreground color and style
 */
public class PreambleAddressCode
{
	// high byte (without channel bit) and second half of the row pair for rows 1 to 15
	private static final int[] ROW_HIBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	/**
	 * 1 where the row uses low bytes 0x60-0x7f, 0 where it uses 0x40-0x5f
	 */
	private static final int[] ROW_LOWHALF = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 1};

	public static final int COLOR_WHITE = 0;
	public static final int COLOR_GREEN = 1;
	public static final int COLOR_BLUE = 2;
	public static final int COLOR_CYAN = 3;
	public static final int COLOR_RED = 4;
	public static final int COLOR_YELLOW = 5;
	public static final int COLOR_MAGENTA = 6;

	public short channel = 0;
	public int row = 0;
	public int column = 0;
	public long color = COLOR_WHITE;
	public boolean underline = false;
	public boolean italics = false;

	public PreambleAddressCode()
	{
	}

	/**
	 * decodes the command as a preamble address code, null if it is not one
	 */
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command command)
	{
		int hi = command.getHighByteNoParity() & 0x7f;
		int lo = command.getLowByteNoParity() & 0x7f;

		if (hi < 0x10 || hi > 0x1f || lo < 0x40 || lo > 0x7f)
			return null;

		// clearing 0x08 drops the channel bit, so 0x19 matches the rows listed under 0x11
		int hiNoChannel = hi & 0x17;
		int lowHalf = (lo >= 0x60) ? 1 : 0;

		int row = -1;
		for(int i = 0; i < ROW_HIBYTE.length; i++)
		{
			if (ROW_HIBYTE[i] == hiNoChannel && ROW_LOWHALF[i] == lowHalf)
			{
				row = i + 1;
				break;
			}
		}
		// row 11 only uses the 0x40-0x5f half
		if (row < 0)
			return null;

		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = (short)((hi & 0x08) >> 3);
		pac.row = row;

		// bit 0 is underline; the other four bits give colors 0-6, italics at 7, and white indents
		// at 8-15 of 0, 4, ... 28 columns: low byte 0x5a gives code 13 and column 20
		int attr = lo & 0x1f;
		pac.underline = (attr & 0x01) != 0;
		int code = attr >> 1;
		if (code < 7)
			pac.color = code;
		else if (code == 7)
		{
			pac.color = COLOR_WHITE;
			pac.italics = true;
		}
		else
		{
			pac.color = COLOR_WHITE;
			pac.column = (code - 8) * 4;
		}
		return pac;
	}

	public String toString()
	{
		return "{PreambleAddressCode: channel:" + channel + ", row:" + row + ", column:" + column + ", color:" + color + ", underline:" + underline + ", italics:" + italics + "}";
	}
}
