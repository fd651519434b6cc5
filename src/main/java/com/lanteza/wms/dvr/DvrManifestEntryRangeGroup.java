package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * @en A class that holds a group of DvrManifestEntryRange instances corresponding to DVR artifacts.
 * @ja DVR アーティファクトに対応する DvrManifestEntryRange インスタンスのグループを保持するクラス。
 */

public class DvrManifestEntryRangeGroup
{
	private final static java.lang.Class<DvrManifestEntryRangeGroup> loggerClass = DvrManifestEntryRangeGroup.class;

	/**
	 * @en The property for a list of DvrManifestEntryRange instances in this group.
	 * @ja このグループの DvrManifestEntryRange インスタンスのリスト を保持するプロパティ。
	 */

	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	/**
	 * @en Adds a DvrManifestEntryRange instance to the group.
	 * @ja グループに DvrManifestEntryRange インスタンスを追加します。
	 * @param range 
	 * <br />
	 * @en A DvrManifestEntryRange instance.
	 * <br />
	 * @ja DvrManifestEntryRange インスタンス。
	 */

	public synchronized void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}

	/**
	 * @en Lets you determine whether the given range group contains the given index and type value.
	 * @ja 指定した範囲グループが、指定した index と type を含んでいるかどうかを判定します。
	 * @param type 
	 * <br />
	 * @en The type of the range to match.
	 * <br />
	 * @ja 一致させる範囲の type。
	 * @param index 
	 * <br />
	 * @en An index value to check within the range group.
	 * <br />
	 * @ja 範囲グループ内でチェックを行う index 値。
	 * <br />
	 * @return 
	 * <span lang="en">true if the index and type fall within a range in the group; otherwise, false.</span>
	 * <span lang="ja">index と type がグループに含まれる範囲内にあるときは true、それ以外の場合は false</span>
	 */

	public synchronized boolean isInRange(int type, int index)
	{
		for (DvrManifestEntryRange range : ranges)
		{
			if (range.getType() == type && range.isInRange(index))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * @en Returns true when the list of DvrManifestEntryRange instances is empty or all of its ranges are empty.
	 * @ja DvrManifestEntryRange インスタンスのリストが空、またはすべての範囲が空のときに true を返します。
	 * @return 
	 * <span lang="en">true if the group holds no non-empty range; otherwise, false.</span>
	 * <span lang="ja">空でない範囲を含まないときは true、それ以外の場合は false</span>
	 */

	public synchronized boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;

		for (DvrManifestEntryRange range : ranges)
		{
			if (!range.isEmpty())
				return false;
		}

		return true;
	}

	private final synchronized void writeRanges(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1); // write version
			dos.writeInt(ranges.size());
			for (DvrManifestEntryRange range : ranges)
			{
				byte[] data = range.serialize();
				dos.writeInt(data.length);
				dos.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(-127, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * @en Serializes the group into bytes using the DataOutputStream and the ByteArrayOutputStream.
	 * @ja DataOutputStream と ByteArrayOutputStream を使用してグループをバイトに直列化します。<br />
	 * @return 
	 * <span lang="en">An array of byte.</span>
	 * <span lang="ja">byte 型配列</span>
	 */

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		writeRanges(dos);
		return baos.toByteArray();
	}

	/**
	 * @en Deserializes the group from bytes using the ByteBuffer.
	 * @ja ByteBuffer を使用してバイト列からグループを逆直列化します。
	 * @param data 
	 * <br />
	 * @en An array of serialized bytes as created by the serialize method.
	 * <br />
	 * @ja serialize メソッドにより生成されたバイト列。
	 */

	public void deserialize(byte[] data)
	{
		ByteBuffer input = ByteBuffer.wrap(data);

		readRanges(input);
	}

	private final synchronized void readRanges(ByteBuffer input)
	{
		try
		{
			// version
			input.get();

			// range count
			int size = input.getInt();
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					int artifactRangeby = input.getInt();
					if (artifactRangeby > 0)
					{
						byte[] rib = new byte[artifactRangeby];
						input.get(rib, 0, rib.length);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(rib);
						ranges.add(range);
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 475) + input.capacity() + "" + input.position() + Base64.subSequence(405, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String toString()
	{
		String rangeStr = "";
		for (DvrManifestEntryRange range : ranges)
		{
			rangeStr += String.format(Base64.subSequence(3, ""), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		rangeStr += "";
		return String.format(JSON.lastIndexOf("", 181), rangeStr);
	}
}
