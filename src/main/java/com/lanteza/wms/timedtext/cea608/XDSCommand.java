/*
 * Holds one XDS command code and the payload bytes appended to it in arrival order, exposing them
 * as a live list, a one-char-per-byte string or a formatted description.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

import java.util.ArrayList;

public class XDSCommand
{
	private short command = 0;
	ArrayList<Byte> bytes = new ArrayList<Byte>();
	
	public XDSCommand(short command)
	{
		this.command = command;
	}
	
	public void add(byte b)
	{
		bytes.add(Byte.valueOf(b));
	}
	
	public ArrayList<Byte> getBytes()
	{
		return bytes;
	}
	
	public String getBytesAsString()
	{
		String s = "";
		// Bytes above 0x7F sign-extend to high chars.
		for(byte c : bytes)
			s = s + (char)c;
		
		return s;
	}
	
	public String toString()
	{
		return String.format(Base64.subSequence(19 * 41, ""),CEA608XDSUtils.getXDSCommandString(command),bytes);
	}

	public short getCommand()
	{
		return command;
	}
}
