package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;

/**
 * Where the sample encryption box of a PIFF track fragment is in the file and how its entries are laid out:
 * per sample an IV of ivSize bytes and, when flag 0x02 is set, a sub-sample count (2 bytes) followed by
 * {clear bytes (2), encrypted bytes (4)} entries
 */
public class PlayReadySampleIndex
{
	public static final int FLAG_OVERRIDE_TRACK_ENCRYPTION = 0x01;
	public static final int FLAG_SUBSAMPLES = 0x02;

	private int flags = 0;
	private int algorithmID = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int ivSize = 8;
	private byte[] keyID = null;
	private boolean localKeyId = false;
	private long filePos = 0;
	private int size = 0;

	public PlayReadySampleIndex()
	{
	}

	/**
	 * reads the IV and sub-sample map of the sample with the given number within the fragment, null if it cannot be read
	 */
	public PlayReadySampleInfo getSampleInfo(IRandomAccessReader reader, long sampleInFragment)
	{
		if (reader == null || sampleInFragment < 0 || ivSize <= 0)
			return null;

		// Entries vary in length when sub-samples are present, so the wanted entry is found by
		// walking every earlier entry from filePos. The cost grows with sampleInFragment.
		boolean subSamples = (flags & FLAG_SUBSAMPLES) == FLAG_SUBSAMPLES;
		byte[] buffer = new byte[6];
		long pos = filePos;
		long end = filePos + size;

		// Locked on the reader because seek and read share its position.
		synchronized(reader)
		{
			for(long sample = 0; sample <= sampleInFragment; sample++)
			{
				// A sample whose IV would pass filePos + size yields null.
				if (pos + ivSize > end)
					return null;

				byte[] iv = null;
				if (sample == sampleInFragment)
				{
					iv = new byte[ivSize];
					reader.seek(pos);
					if (reader.read(iv, 0, ivSize) != ivSize)
						return null;
				}
				pos += ivSize;

				int[] subSample = null;
				if (subSamples)
				{
					reader.seek(pos);
					if (reader.read(buffer, 0, 2) != 2)
						return null;
					// Each entry then takes ivSize + 2 + 6 * count bytes: with ivSize 8 and 2
					// sub-samples, 22 bytes.
					int count = BufferUtils.byteArrayToInt(buffer, 0, 2);
					pos += 2;

					if (sample == sampleInFragment)
					{
						// Pairs are stored flat: clear bytes at [2i], encrypted bytes at [2i+1].
						subSample = new int[count * 2];
						for(int i = 0; i < count; i++)
						{
							// Reads continue from the reader's position after the count, with no
							// seek.
							if (reader.read(buffer, 0, 6) != 6)
								return null;
							subSample[i * 2] = BufferUtils.byteArrayToInt(buffer, 0, 2);
							subSample[i * 2 + 1] = BufferUtils.byteArrayToInt(buffer, 2, 4);
						}
					}
					pos += count * 6;
				}

				if (sample == sampleInFragment)
					return new PlayReadySampleInfo(iv, subSample);
			}
		}
		return null;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}
