package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * The 'udta' user data atom: the hint info entries ('hinf'), the payload type ('hnti'/'payt')
 * and the track name.
 */
public class QTAtomudta extends QTAtom
{
	Map<String, byte[]> hinfData = new HashMap<String, byte[]>();
	int paytType = -1;
	String paytStr = null;
	String name = null;

	public QTAtomudta(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomudta(QTAtom qtatom)
	{
		super(qtatom.type, qtatom.offset, qtatom.size, qtatom.headerSize);
	}

	public void addHinfData(String hinfType, byte[] data)
	{
		hinfData.put(hinfType, data);
	}

	public byte[] getHinfData(String hinfType)
	{
		return hinfData.get(hinfType);
	}

	public Map<String, byte[]> getHinfData()
	{
		return hinfData;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
