package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * System level helpers: the default time zone and locale, ${name} variable expansion and
 * time conversions.
 */
public class SystemUtils
{
	/**
	 * Read once at class load, so later changes to the default time zone or locale are not seen
	 * here.
	 */
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
	public static final Locale defaultLocale = Locale.getDefault();

	/**
	 * Seconds from the NTP epoch (1900-01-01) to the Java epoch (1970-01-01).
	 */
	private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

	private static final String BOUNCYCASTLE_PROVIDER_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	/**
	 * Replaces every ${name} in str with the value of the environment variable or, failing that,
	 * the system property of that name. Unknown names are left as they are.
	 */
	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * Replaces every ${name} in str with the value of name in variables or, failing that, of the
	 * environment variable or the system property of that name. Unknown names are left as they are.
	 */
	public static String expandEnvironmentVariables(String str, Map<String, String> variables)
	{
		// With no "${" there is nothing to expand, and str itself is returned.
		if (str == null || str.indexOf("${") < 0)
			return str;

		StringBuilder result = new StringBuilder(str.length() + 32);
		int pos = 0;
		while (pos < str.length())
		{
			int start = str.indexOf("${", pos);
			if (start < 0)
				break;
			int end = str.indexOf('}', start + 2);
			// An unclosed ${ ends expansion, and the rest is copied as it is.
			if (end < 0)
				break;

			result.append(str, pos, start);
			// Ends at the first }, so for ${a${b}} the name is a${b.
			String name = str.substring(start + 2, end);
			String value = lookupVariable(name, variables);
			if (value != null)
				result.append(value);
			else
				result.append(str, start, end + 1);
			// Inserted values are not scanned again, so a value holding ${...} stays as it is.
			pos = end + 1;
		}
		result.append(str.substring(pos));
		return result.toString();
	}

	private static String lookupVariable(String name, Map<String, String> variables)
	{
		if (variables != null)
		{
			Object value = variables.get(name);
			if (value != null)
				return value.toString();
		}

		// The environment wins over a system property of the same name.
		String value = System.getenv(name);
		if (value == null)
			value = System.getProperty(name);
		return value;
	}

	/**
	 * Converts a Java time (milliseconds since 1970) to a 64-bit NTP timestamp: seconds since
	 * 1900 in the upper 32 bits, the fraction of a second in the lower 32 bits.
	 */
	public static long toNTPTime(long timeMillis)
	{
		long seconds = (timeMillis / 1000L) + NTP_EPOCH_OFFSET_SECONDS;
		// Example: 500 ms gives 500 * 2^32 / 1000 = 0x80000000, which is half a second.
		long fraction = ((timeMillis % 1000L) << 32) / 1000L;
		return (seconds << 32) | (fraction & 0xffffffffL);
	}

	/**
	 * Registers the Bouncy Castle security provider (if it is on the class path and not yet registered).
	 */
	public static synchronized void addBouncyCastleSecurityProvider() throws Exception
	{
		// Nothing to do if a provider named BC is already registered; synchronized keeps two
		// threads from both adding one.
		if (Security.getProvider("BC") != null)
			return;
		// Loaded by name, so Bouncy Castle is needed only at run time; without it this throws
		// ClassNotFoundException.
		Provider provider = (Provider)Class.forName(BOUNCYCASTLE_PROVIDER_CLASS).getDeclaredConstructor().newInstance();
		Security.addProvider(provider);
	}
}
