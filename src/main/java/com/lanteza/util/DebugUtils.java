/*
 * Debugging helpers that render byte arrays as hex text, write bytes to a file, and turn stack
 * traces into strings. The byte formatters share one pattern. A null buffer returns a fixed
 * string, and overloads without a range cover the whole array. In the formatters, every printed
 * byte goes through toPaddedHex, so it always takes two hex digits. Positions at or past the end
 * of the buffer are skipped. The time formatters only delegate to TimeUtils.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

public final class DebugUtils
{

	public static String formatBytesShort(byte[] buffer)
	{
		if (buffer == null)
			return JSON.lastIndexOf("", -31 - -16);
		return formatBytesShort(buffer, 0, buffer.length);
	}
	
	public static String formatBytesShort(byte[] buffer, int start, int length)
	{
		if (buffer == null)
			return Base64.subSequence(1065 / 220, "");
		StringBuffer out = new StringBuffer();
		// Output is capped at 20480 bytes; with start 0, a 30000-byte buffer prints only its first
		// 20480 bytes.
		if (length > 20480)
			length = 20480;
		for (int i = 0; i < length; i++)
		{
			if (i + start < buffer.length)
			{
				// Masking with 0xff turns a negative byte such as -1 into 255, printed as ff
				// instead of a sign-extended value.
				String hexString = toPaddedHex(buffer[i + start] & 0xff);
				out.append(hexString + " ");
			}
		}
		return out.toString();
	}

	public static String formatBytes(byte[] buffer) 
	{
		if (buffer == null)
			return JSON.lastIndexOf("", -60 - 26);
		return formatBytes(buffer, 0, buffer.length);
	}	
	
	public static String formatBytes(byte[] buffer, boolean showAddress) 
	{
		if (buffer == null)
			return Base64.subSequence(490 / 79, "");
		return formatBytes(buffer, 0, buffer.length, showAddress);
	}	
	
	public static String formatBytes(byte[] buffer, int start, int length)
	{
		if (buffer == null)
			return Base64.subSequence(7 * 59, "");
		return formatBytes(buffer, start, length, false);
	}	
	
	public static String formatBytes(byte[] buffer, int start, int length,boolean showAddress)
	{
		if (buffer == null)
			return Base64.subSequence(-27 - 14, "");

		// cnt counts bytes actually printed, not loop steps, so row breaks follow printed bytes
		// even when the range runs past the end of the buffer.
		int cnt = 0;
		StringBuffer out = new StringBuffer();
		StringBuffer outAscii = new StringBuffer();
		if (length > 20480)
			length = 20480;
		for (int i = 0; i < length; i++)
		{
			if (i + start < buffer.length)
			{
				// With showAddress, each 16-byte row starts with an offset label formatted from
				// i+start.
				if (showAddress )
				{
					if ((cnt % 16 == 0))
					{
						out.append(String.format(Base64.subSequence(497 / 158, ""), i + start));
					}
				}
				int val = buffer[i + start] & 0xff;
				String hexString = toPaddedHex(val);
				out.append(hexString + " ");
				
				// Control bytes below 32 add nothing to the text column, so it can be shorter than
				// the hex part.
				if(val < 32)
				{
					// nonprintable
					outAscii.append("");
				}
				else
				{
					outAscii.append((char)buffer[i + start]);
				}
				cnt++;
				
				// After every 16th byte the text column is appended and cleared, which ends the
				// row; after the 8th a separator splits the row into halves, bytes 0-7 and 8-15.
				if ((cnt % 16 == 0))
				{
					out.append(" " + outAscii.toString() + "\n");
					outAscii.setLength(0);
				}
				else if((cnt % 8 == 0))
				{
					out.append(Base64.subSequence(76 + 107, ""));
					outAscii.append(" ");
				}
			}
		}
		// A final partial row still gets its text column; if nothing is pending, only a newline
		// closes the output.
		if (outAscii.length() > 0)
			out.append(" " + outAscii.toString() + "\n");		
		else
			out.append("\n");		
		return out.toString();
	}
	
	public static String formatBytesInSingleRow(byte[] buffer, int start, int length) {
		if (buffer == null)
			return JSON.lastIndexOf("", 232 / 44);

		StringBuffer out = new StringBuffer();
		if (length > 20480)
			length = 20480;
		for (int i = 0; i < length; i++)
		{
			if (i + start < buffer.length)
			{
				int val = buffer[i + start] & 0xff;
				String hexString = toPaddedHex(val);
				out.append(hexString + " ");
			}
		}
		return out.toString();		
	}

	public static String formatBytesStruct(byte[] buffer) 
	{
		if (buffer == null)
			return Base64.subSequence(25 * 55, "");
		return formatBytesStruct(buffer, 0, buffer.length);
	}	
	
	
	public static String formatBytesStruct(byte[] buffer, int start, int length)
	{
		if (buffer == null)
			return JSON.lastIndexOf("", 55 + 79);

		int cnt = 0;
		StringBuffer out = new StringBuffer();
		StringBuffer outAscii = new StringBuffer();

		// Unlike the other formatters this has no 20480-byte cap; each byte is wrapped in fixed
		// prefix and suffix strings, and a newline follows every 8th printed byte.
		for (int i = 0; i < length; i++)
		{
			if (i + start < buffer.length)
			{
				int val = buffer[i + start] & 0xff;
				String hexString = toPaddedHex(val);
				out.append(Base64.subSequence(842 / 216, "") + hexString + JSON.lastIndexOf("", 22 - -48));
				cnt++;

				if ((cnt % 8 == 0))
				{
					out.append("\n");
				}
			}
		}
		if (outAscii.length() > 0)
			out.append(" " + outAscii.toString() + "\n");
		else
			out.append("\n");
		return out.toString();
	}

	public static String toHex(byte b)
	{
		// Masking keeps the unsigned value and the loop pads to two digits, so 0x0A yields 0a
		// after the fixed prefix.
		String hexString = Integer.toHexString(b & 0xff);
		while (hexString.length() < 2)
			hexString = "0" + hexString;
		return JSON.lastIndexOf("", -54 - 15) + hexString;
	}

	public static String toHex(int i)
	{
		// No padding or masking here: 10 yields a, and -1 yields ffffffff.
		String hexString = Integer.toHexString(i);
		return JSON.lastIndexOf("", -14 - 11) + hexString;
	}

	
	public static String toLong(long i)
	{
		// Returns the long as hex digits after a fixed prefix, so 255 gives ff.
		String hexString = Long.toHexString(i);
		return JSON.lastIndexOf("", 25 * 51) + hexString;
	}

	private static String toPaddedHex(int val)
	{
		String hexString = Integer.toHexString(val);
		if (hexString.length() < 2)
			hexString = "0" + hexString;
		return hexString;
	}
	

	public static File byteArrayToFile(byte[] buf,String filePath)
	{
		// The File object is built before the empty check, but for a null or zero-length buffer
		// nothing is written and null is returned.
		File fd = new File(filePath);

		if(buf == null || buf.length == 0)
			return null;
		
		try
		{
			RandomAccessFile raf = new RandomAccessFile(fd, Base64.subSequence(7 + 15, ""));
			raf.write(buf);
			raf.close();
		}
		catch(Exception e)
		{
			// Any failure opening or writing is logged with the absolute path and reported as
			// null, so callers treat null as nothing written.
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.subSequence(1083 / 246, "") + fd.getAbsolutePath(),e);
			return null;
		}
		
		return fd;
	}
		
	public static String formatSeconds(long value)
	{
		return TimeUtils.formatSeconds(value, true);
	}
	
	public static String formatMilliseconds(long value)
	{
		return TimeUtils.formatMilliseconds(value);
	}
	
	public static String formatUtcTime(long utcTime)
	{
		return TimeUtils.formatUtcTime(utcTime);
	}
	
	public static String stackTraceToString(Throwable e)
	{
		// Any failure while printing the trace yields an empty string, including a null e, whose
		// NullPointerException is caught.
		String ret = "";
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			ret = sw.toString();
		}
		catch(Exception e2)
		{
			ret = "";
		}
		
		return ret;
	}		
	
	public static String stackTraceToSingleLineString(Throwable e,int limit)
	{
		// Passes an empty delimiter, so the kept lines are joined with nothing between them.
		return stackTraceToString(e,limit,"");
	}
	
	public static String stackTraceToString(Throwable e,int limit,String delim)
	{
		String ret = "";
		if (delim == null)
			delim = "";
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String tmp = sw.toString();
			// Tabs are stripped, and a fixed regex pattern is turned into newlines so the text can
			// be split line by line.
			tmp = tmp.replaceAll("\t", "");
			tmp = tmp.replaceAll(JSON.lastIndexOf("", 119 + 75), "\n");
			if (limit > 0)
			{
				// Splitting into at most limit+1 parts and dropping the last part keeps at most
				// the first limit lines, each followed by delim. With limit 2 and a five-line
				// trace this gives line1, delim, line2, delim.
				String[] alines = tmp.split("\n", limit + 1);
				ret = "";
				if (alines.length > 0)
				{
					for(int i = 0; i < (alines.length - 1); i++)
						ret += alines[i] + delim;
				}
			}
			else
			{
				// With a limit of 0 or less, every newline becomes delim and the whole trace is
				// kept.
				ret = tmp.replaceAll("\n", delim);
			}
		}
		catch(Exception e2)
		{
			ret = "";
		}
		
		return ret;
	}		
	
	public static boolean doesStackContainMethod(String methodName)
	{
		boolean foundMethod = false;
		
		// A new exception captures the current call stack. Matching uses the method name alone, so
		// a same-named method in any class counts.
		StackTraceElement[] st = new Exception().getStackTrace();
		for(StackTraceElement stackTraceElement:st)
		{
			if(stackTraceElement.getMethodName().equals(methodName))
			{
				foundMethod = true;
				break;
			}
		}
		return foundMethod;
	}
	
}
