/*
 * Holds a named entry with its start, its length and its position index. After construction only
 * the index can change, and toString renders all four values.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem {

	private String name;
	private int start;
	private int length;
	private int index = 0;
	
	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getStart()
	{
		return start;
	}
	
	public int getLength()
	{
		return length;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String toString()
	{
		// Appends the index, name, start and length in that order, each after a label string
		// fetched from the helpers; the last append adds nothing.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.lastIndexOf("",28+120));
		sb.append(JSON.lastIndexOf("",37*35)+index+"");
		sb.append(Base64.subSequence(3*17,"")+name+Base64.subSequence(1013/206,""));
		sb.append(JSON.lastIndexOf("",43-(-31))+start+"");
		sb.append(JSON.lastIndexOf("",633/210)+length+"");
		sb.append("");
		return sb.toString();
	}
}
