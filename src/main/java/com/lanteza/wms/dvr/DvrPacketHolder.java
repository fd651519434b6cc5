package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{

	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;

	private List<DvrPacketHolder> holders = null;

	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;

	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;

	private IMediaCodecInfo codecInfo = null;

	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder()
	{
		super();
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		super();
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		if (packet != null && !codecConfig)
		{
			dataLen += computePacketSize(packet);
			duration = (int) packet.getTimecode();
		}
	}

	private final int computePacketSize(AMFPacket packet)
	{
		int packetSize = packet.getSize();
		// audio packet
		if (packet.getType() == 8)
		{
			int audioCodec = FLVUtils.getAudioCodec(packet);
			if (audioCodec == 10)
			{
				// include size of codec config
				packetSize += 5;
			}
		}
		return packetSize;
	}

	/**
	 * @en Returns the internal packet.
	 * @ja 内部のパケットを返します。
	 */
	public AMFPacket getPacket()
	{
		return packet;
	}

	/**
	 * @en Sets the timecode on a packet.
	 * @ja パケットのタイムコードを設定します。
	 * @param packetTimecode 
	 * <br />
	 * @en The timecode of the packet, in milliseconds.
	 * <br />
	 * @ja パケットのタイムコード。 (ミリ秒単位)
	 */
	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}
	/**
	 * @en Returns the timecode on a packet.
	 * @ja パケットのタイムコードを返します。
	 * @return
	 * <span lang="en">The timecode of the packet, in milliseconds.</span>
	 * <span lang="ja">パケットのタイムコード。 (ミリ秒単位)</span>
	 */
	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	/**
	 * @en Sets the fragment timecode scaled up to 90KHz.
	 * @ja パケットのタイムコードを 90KHz にスケールアップし、設定します。
	 * @param packetTimecode90 
	 * <br />
	 * @en The timecode value scaled up to 90KHz.
	 * <br />
	 * @ja 90KHz にスケールアップしたタイムコード値。
	 */
	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}
	/**
	 * @en Returns the fragment timecode scaled up to 90KHz.
	 * @ja パケットのタイムコードを 90KHz にスケールアップして取得します。
	 * @return 
	 * <span lang="en">The timecode value scaled up to 90KHz.</span>
	 * <span lang="ja">90KHz にスケールアップしたタイムコード値。</span>
	 */
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	/**
	 * @en Sets the UTC time code
	 * @ja UTC タイムコードを設定します。
	 * @param utcTimecode 
	 * <br />
	 * @en The timecode in UTC format.
	 * <br />
	 * @ja UTC フォーマットでのタイムコード。
	 */
	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}
	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	/**
	 * @en Adds an instance of a DvrPacketHolder class to the holders property (array)
	 * @ja holders プロパティ(配列)に DvrPacketHolder クラスのインスタンスを追加します。
	 * @param holder 
	 * <br />
	 * @en The DvrPacketHolder instance to be added.
	 * <br />
	 * @ja 追加される DvrPacketHolder インスタンス。
	 */
	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		holders.add(holder);
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += computePacketSize(holder.getPacket());
		}
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.packetTimecode = holder.packetTimecode;
			this.packetTimecode90 = holder.packetTimecode90;
			this.metaDataPacket = holder.metaDataPacket;

		}
		else if (holders.size() > 1)
		{
			this.duration = (int) (holder.packetTimecode - this.packetTimecode + holder.duration);
		}
	}
	public boolean isGroup()
	{
		return holders != null;
	}

	/**
	 * @en Returns the list of holders.
	 * @ja holders のリストを返します。
	 * @return 
	 * <span lang="en">The list of holders</span>
	 * <span lang="ja">holders のリスト</span>
	 */
	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}
	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}
	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * @en Returns whether or not the the packet contains codec configuration.
	 * @ja パケットが codec 設定を含むかどうかを返します。
	 * @return codec 設定を含むときは true
	 */
	public boolean isCodecConfig()
	{
		return codecConfig;
	}
	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	/**
	 * @en Returns whether or not the packet is a key packet.
	 * @ja パケットがキーフレームかどうかを返します。
	 * @return キーフレームの時はtrue
	 */
	public boolean isKey()
	{
		return key;
	}
	public void setKey(boolean key)
	{
		this.key = key;
	}
	public int getDuration()
	{
		return duration;
	}

	/**
	 * @en Returns the size of the data.
	 * @ja データのサイズを返します。
	 */
	public int getDataLen()
	{
		return dataLen;
	}
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}
	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}
	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * @en Returns the last packet of a holder.
	 * @ja holder の最後のパケットを返します。
	 * @param holder 
	 * <br />
	 * @en The holder.
	 * <br />
	 * @ja holder。
	 * @return 
	 * <span lang="en">The last packet of a holder.</span>
	 * <span lang="ja">holder の最後のパケット</span>
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			return getLastPacket(holders.get(holders.size() - 1));
		}
		return holder.getPacket();
	}

	/**
	 * @en Returns the first packet of an holder instance.
	 * @ja holder のインスタンスの最初のパケットを返します。
	 * @param holder 
	 * <br />
	 * @en The holder.
	 * <br />
	 * @ja holder。
	 * @return 
	 * <span lang="en">The first packet of a holder.</span>
	 * <span lang="ja">holder の最初のパケット</span>
	 */
	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			return getFirstPacket(holders.get(0));
		}
		return holder.getPacket();
	}

	public void addEncryption(IDvrEncryptionInfo encrytionInfo)
	{
		if (encryptions == null)
		{
			encryptions = new DvrEncryptionInfoHolder();
		}
		encryptions.addEncryption(encrytionInfo);
	}
	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		if (this.encryptions == null)
		{
			this.encryptions = new DvrEncryptionInfoHolder();
		}
		this.encryptions.addEncryptions(encryptions);
	}
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	public String toString()
	{
		String flagsStr = String.format(JSON.lastIndexOf("", 18), key ? JSON.lastIndexOf("", -18) : "", codecConfig ? Base64.subSequence(10, "") : "");
		String trackStr = "";
		if (type == 8)
			trackStr = "";
		else if (type == 9)
			trackStr = "";
		return String.format(JSON.lastIndexOf("", 105), trackStr, packetTimecode, utcTimecode, this.duration, flagsStr, this.codec, this.packetCount, this.dataLen, encryptions.size(), packet);
	}
}
