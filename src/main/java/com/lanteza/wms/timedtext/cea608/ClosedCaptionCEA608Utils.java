package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;

/**
 * CEA-608 tables and helpers: control codes per data channel (index 0 = CC1/CC3, 1 = CC2/CC4, without parity),
 * preamble address codes for column 0 of rows 1-15, character sets and parity
 */
public class ClosedCaptionCEA608Utils
{
	// ATSC A/53 user data start: itu_t_t35_country_code, itu_t_t35_provider_code, user_identifier "GA94"
	public static final byte[] SEI_STARTCODE = {(byte)0xb5, (byte)0x00, (byte)0x31, (byte)0x47, (byte)0x41, (byte)0x39, (byte)0x34};

	// miscellaneous control codes
	public static final short[] CONTROLCODES_RCL = {0x1420, 0x1c20};
	public static final short[] CONTROLCODES_EDM = {0x142c, 0x1c2c};
	public static final short[] CONTROLCODES_ENM = {0x142e, 0x1c2e};
	public static final short[] CONTROLCODES_EOC = {0x142f, 0x1c2f};

	// background attribute codes (O = opaque, S = semi-transparent)
	public static final short[] CONTROLCODES_BWO = {0x1020, 0x1820};
	public static final short[] CONTROLCODES_BWS = {0x1021, 0x1821};
	public static final short[] CONTROLCODES_BGO = {0x1022, 0x1822};
	public static final short[] CONTROLCODES_BGS = {0x1023, 0x1823};
	public static final short[] CONTROLCODES_BBO = {0x1024, 0x1824};
	public static final short[] CONTROLCODES_BBS = {0x1025, 0x1825};
	public static final short[] CONTROLCODES_BCO = {0x1026, 0x1826};
	public static final short[] CONTROLCODES_BCS = {0x1027, 0x1827};
	public static final short[] CONTROLCODES_BRO = {0x1028, 0x1828};
	public static final short[] CONTROLCODES_BRS = {0x1029, 0x1829};
	public static final short[] CONTROLCODES_BYO = {0x102a, 0x182a};
	public static final short[] CONTROLCODES_BYS = {0x102b, 0x182b};
	public static final short[] CONTROLCODES_BMO = {0x102c, 0x182c};
	public static final short[] CONTROLCODES_BMS = {0x102d, 0x182d};
	public static final short[] CONTROLCODES_BAO = {0x102e, 0x182e};
	public static final short[] CONTROLCODES_BAS = {0x102f, 0x182f};
	public static final short[] CONTROLCODES_BT = {0x172d, 0x1f2d};
	public static final short[] CONTROLCODES_FA = {0x172e, 0x1f2e};
	public static final short[] CONTROLCODES_FAU = {0x172f, 0x1f2f};

	// preamble address code high byte of rows 1-15 per data channel
	public static final short[][] COL0_HIBYTE = {
		{0x1100, 0x1100, 0x1200, 0x1200, 0x1500, 0x1500, 0x1600, 0x1600, 0x1700, 0x1700, 0x1000, 0x1300, 0x1300, 0x1400, 0x1400},
		{0x1900, 0x1900, 0x1a00, 0x1a00, 0x1d00, 0x1d00, 0x1e00, 0x1e00, 0x1f00, 0x1f00, 0x1800, 0x1b00, 0x1b00, 0x1c00, 0x1c00}};

	// preamble address code low byte of rows 1-15 per foreground: white, green, blue, cyan, red, yellow, magenta, italics
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	/**
	 * low byte base per row: 0x40 for the first row of a high byte pair, 0x60 for the second; row
	 * 11 has 0x10 alone and uses 0x40
	 */
	private static final int[] ROW_LOWBASE = {0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60};

	static
	{
		// each foreground adds twice its index, leaving bit 0 free for underline: yellow (5) on
		// row 2 gives 0x60 + 10 = 0x6a, italics (7) on row 1 gives 0x4e
		for(int color = 0; color < COL0_LOWBYTE.length; color++)
		{
			for(int row = 0; row < ROW_LOWBASE.length; row++)
				COL0_LOWBYTE[color][row] = (short)(ROW_LOWBASE[row] + (color << 1));
		}
	}

	// basic character set 0x20-0x7f: differs from ASCII at 0x2a, 0x5c, 0x5e-0x60 and 0x7b-0x7f
	private static final String BASIC_CHARACTERS =
		" !\"#$%&'()\u00e1+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\u00e9]\u00ed\u00f3\u00faabcdefghijklmnopqrstuvwxyz\u00e7\u00f7\u00d1\u00f1\u2588";

	// special North American characters 0x11 0x30-0x3f
	private static final String SPECIAL_CHARACTERS =
		"\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0\u00a0\u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";

	// extended Spanish/miscellaneous/French characters 0x12 0x20-0x3f
	private static final String EXTENDED_CHARACTERS_12 =
		"\u00c1\u00c9\u00d3\u00da\u00dc\u00fc\u2018\u00a1*'\u2014\u00a9\u2120\u2022\u201c\u201d\u00c0\u00c2\u00c7\u00c8\u00ca\u00cb\u00eb\u00ce\u00cf\u00ef\u00d4\u00d9\u00f9\u00db\u00ab\u00bb";

	// extended Portuguese/German/Danish characters 0x13 0x20-0x3f
	private static final String EXTENDED_CHARACTERS_13 =
		"\u00c3\u00e3\u00cd\u00cc\u00ec\u00d2\u00f2\u00d5\u00f5{}\\^_|~\u00c4\u00e4\u00d6\u00f6\u00df\u00a5\u00a4\u2502\u00c5\u00e5\u00d8\u00f8\u250c\u2510\u2514\u2518";

	/**
	 * character of a basic CEA-608 character code (0x20-0x7f), null for other codes
	 */
	public static Character cea608CharToCharUTF8(short code)
	{
		// the parity bit is dropped first, so 0xc1 and 0x41 both give 'A'
		int c = code & 0x7f;
		if (c < 0x20)
			return null;
		return new Character(BASIC_CHARACTERS.charAt(c - 0x20));
	}

	/**
	 * character of a special (0x11 0x30-0x3f) or extended (0x12/0x13 0x20-0x3f) two byte character code, null for other codes
	 */
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// masking with 0x77 clears the parity bit and the channel bit 0x08, so 0x19 is matched
		// like 0x11
		int hi = ((command >> 8) & 0x7f) & 0x77;
		int lo = command & 0x7f;

		if (hi == 0x11 && lo >= 0x30 && lo <= 0x3f)
			return new Character(SPECIAL_CHARACTERS.charAt(lo - 0x30));
		if (hi == 0x12 && lo >= 0x20 && lo <= 0x3f)
			return new Character(EXTENDED_CHARACTERS_12.charAt(lo - 0x20));
		if (hi == 0x13 && lo >= 0x20 && lo <= 0x3f)
			return new Character(EXTENDED_CHARACTERS_13.charAt(lo - 0x20));
		return null;
	}

	/**
	 * CEA-608 bytes of the character at col of line: one byte for basic characters, the two byte code for special
	 * characters and, for extended characters (which replace the character before them), a basic stand-in followed by the two byte code
	 */
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext context, String line, int col, String encoding, int channel)
	{
		// col must lie within line, or charAt throws
		char c = line.charAt(col);
		if (context != null)
		{
			// the replacement is applied before the table lookup, so it is the replacement that
			// gets encoded
			Character mapped = context.mapCharacter(new Character(c));
			if (mapped != null)
				c = mapped.charValue();
		}

		// only the low bit of channel is used; channel 1 sets 0x08 in the first byte, turning 0x11
		// into 0x19
		int channelBit = (channel & 0x01) << 3;

		// tables are tried in order basic, special, extended, so a character found in more than
		// one uses the first match; basic bytes carry no channel bit
		int index = BASIC_CHARACTERS.indexOf(c);
		if (index >= 0)
			return new byte[]{(byte)(0x20 + index)};

		index = SPECIAL_CHARACTERS.indexOf(c);
		if (index >= 0)
			return new byte[]{(byte)(0x11 | channelBit), (byte)(0x30 + index)};

		index = EXTENDED_CHARACTERS_12.indexOf(c);
		if (index >= 0)
			return new byte[]{basicStandIn(c), (byte)(0x12 | channelBit), (byte)(0x20 + index)};

		index = EXTENDED_CHARACTERS_13.indexOf(c);
		if (index >= 0)
			return new byte[]{basicStandIn(c), (byte)(0x13 | channelBit), (byte)(0x20 + index)};

		return new byte[]{basicStandIn(c)};
	}

	// basic character shown by decoders that do not know the extended one: the letter without its accent, else a space
	private static byte basicStandIn(char c)
	{
		// NFD splits an accented letter into the base letter and a combining accent, so the first
		// char is the base letter
		String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
		if (base.length() > 0)
		{
			char b = base.charAt(0);
			// the base must sit at its own ASCII position in the basic set: 'e' does, '*' does not
			// (0x2a holds á), so '*' becomes a space
			if (b >= 0x20 && b < 0x7f && BASIC_CHARACTERS.indexOf(b) == b - 0x20)
				return (byte)b;
		}
		return (byte)0x20;
	}

	private static boolean isOddParity(int b)
	{
		// only the low 8 bits are counted
		return (Integer.bitCount(b & 0xff) & 0x01) == 1;
	}

	/**
	 * true if both bytes of the command have odd parity
	 */
	public static boolean checkParity(short command)
	{
		return isOddParity((command >> 8) & 0xff) && isOddParity(command & 0xff);
	}

	/**
	 * sets bit 7 of the byte so it has odd parity
	 */
	public static byte calcParity(byte b)
	{
		// bit 7 is recomputed from the low seven bits: 0x41 has two set bits and becomes 0xc1,
		// 0x43 has three and stays 0x43
		int v = b & 0x7f;
		if (!isOddParity(v))
			v |= 0x80;
		return (byte)v;
	}
}
