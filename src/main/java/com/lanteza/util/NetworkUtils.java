/*
 * Two small address helpers: one tests whether a host string resolves to a multicast address, and
 * one builds a dotted-decimal "address:port" key from a socket address.
 */
package com.lanteza.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String strAddress)
	{
		boolean rc=false;
		
		if (strAddress!=null)
		{
			try
			{
				// InetAddress.getByName may do a DNS lookup for host names. Any exception,
				// including an unknown host, leaves rc false.
				InetAddress inetAddress = InetAddress.getByName(strAddress);
				if (inetAddress!=null)
					rc=inetAddress.isMulticastAddress();
			}
			catch (Exception e)
			{
			}
		}
		
		return rc;
	}

	public static String socketAddressToUniqueStr(InetSocketAddress inetSocketAddress)
	{
		// This placeholder is kept when the socket address, its InetAddress or its raw bytes are
		// null. The port is still appended below.
		String strAddress=Base64.subSequence(17 * 37, "0;', ");
		
		if (inetSocketAddress != null)
		{
			InetAddress inetAddress = inetSocketAddress.getAddress();
			if (inetAddress != null)
			{
				byte[] byteAddress = inetAddress.getAddress();
				if (byteAddress != null)
				{
					strAddress="";
					for (int idx=0; idx < byteAddress.length; idx++)
					{
						if (strAddress.length() > 0)
							strAddress += ".";
						// Masking with 0xFF turns the signed byte into 0..255, so byte -64 becomes
						// 192. An IPv6 address gives 16 dot-separated numbers.
						strAddress += ((int)byteAddress[idx] & 0xFF);
					}
				}
			}
		}
			
		// A null socket address gets port 0.
		return strAddress + ":" + ((inetSocketAddress == null) ? 0 : inetSocketAddress.getPort());
	}
}
