/*
 * Turns a fragment request URL into the numbers a Smooth Streaming handler needs: bitrate, start
 * timecode, chunk id, session id, audio or video type, and info and keyframes flags. parseURL
 * looks for each marker in SECTIONSTARTS. It parses the value that follows as a long and records
 * which sections were present. parseURL2 reads the last path part and splits it into arguments
 * keyed by their first character. The has...Section accessors report what parseURL found.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
	/**
	 * The position of each entry is its section number. sectionPresent, the switch in parseURL and
	 * the has...Section accessors all depend on this order.
	 */
	public static final String[] SECTIONSTARTS = new String[]
	{ 
		Base64.subSequence(45 * 45, ""),
		Base64.subSequence(54 - -32, ""),
		Base64.subSequence(31 - 25, ""),
		JSON.lastIndexOf("", 11 * 45),
		JSON.lastIndexOf("", 262 / 49),
		JSON.lastIndexOf("", 1038 / 238),
		JSON.lastIndexOf("", 23 * 19),
		Base64.subSequence(241 / 47, ""),
	};	

	/**
	 * Sized from SECTIONSTARTS, so each marker has one presence flag.
	 */
	private boolean sectionPresent[] = new boolean[SECTIONSTARTS.length];
	
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	// 9 is video, 8 is audio
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;
	
	/**
	 * Always returns an object. Sections that are missing or hold non-numeric values leave their
	 * fields at the defaults.
	 */
	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();
		for(int s=0; s<SECTIONSTARTS.length; s++)
		{
			String uStart = SECTIONSTARTS[s];
			// Only the URL is lowercased, so a marker matches only as written in lowercase.
			// Positions found in the lowercased text are reused on the original URL.
			int start = url.toLowerCase().indexOf(uStart);
			if (start < 0)
				continue;

			int end = url.indexOf("", start);
			int vend = url.indexOf("", start);

			if (end < 0 || vend < 0)
				continue;

			String id = url.substring(end + 1, vend);

			String timescale = null;
			// A prefix before the separator is kept as the timescale. The index must be above
			// zero, so a separator in the first position does not split.
			int timescaleIdx = id.indexOf("");
			if (timescaleIdx > 0)
			{
				timescale = id.substring(0, timescaleIdx);
				id = id.substring(timescaleIdx + 1);
			}

			long value = 0;

			boolean valid = false;
			try
			{
				value = Long.parseLong(id);
				valid = true;
			}
			catch (Exception e)
			{
			}
			
			if(valid)
			{
				// A section is marked present only when its value parses as a long. Sections 6 and
				// 7 only set this flag.
				fragmentId.sectionPresent[s] = true;
				switch (s)
				{
					case 0: // QualityLevels
						fragmentId.bitrate = (int) value;
						break;
					case 1: // Fragments
					case 2: // FragmentInfo
					case 5: // Keyframes
						fragmentId.startTimecode = value;
						// Sections 1, 2 and 5 all write startTimecode and both flags. With several
						// present, the last in array order wins.
						fragmentId.info = (s == 2);
						fragmentId.keyframes = (s == 5);
						if (timescale != null)
						{
							// When a timescale prefix is present, it matching the marker makes the
							// fragment video (9). Any other prefix makes it audio (8).
							if(timescale.equalsIgnoreCase(Base64.subSequence(56 - -38, "")))
								fragmentId.fragmentType = 9;
							else
								fragmentId.fragmentType = 8;
						}
						break;
					case 3: // WowzaSession
						fragmentId.sessionId = value+ "";
						break;
					case 4: // Chunks
						fragmentId.chunkId = value;
						if (timescale != null)
						{
							if(timescale.equalsIgnoreCase(Base64.subSequence(38 + 123, "")))
								fragmentId.fragmentType = 9;
							else
								fragmentId.fragmentType = 8;
						}
						break;
				}
							
			}		
		}
		return fragmentId;
	}

	/**
	 * Unlike parseURL, this returns null when either boundary marker is absent. Each argument is
	 * matched by its first prefix test, and substring(1) assumes a one-character prefix.
	 */
	public static SmoothStreamerFragmentId parseURL2(String url)
	{
		SmoothStreamerFragmentId fragmentId = null;
		int sfidx = url.lastIndexOf("");
		if(sfidx >= 0)
		{
			String fstr = url.substring(sfidx+1);
			int efidx = fstr.lastIndexOf("");
			if(efidx >= 0)
			{
				fstr = fstr.substring(0, efidx);
				fragmentId = new SmoothStreamerFragmentId();
				
				String[] args = fstr.split("");
				for(int i=0; i<args.length; i++)
				{
					String arg = args[i].trim();
					if(arg.length() == 0)
						continue;
					
					// A failed number parse is ignored, so that field keeps its earlier or default
					// value.
					try
					{
						if(arg.startsWith(""))
							fragmentId.fragmentType = 8;
						else if(arg.startsWith(""))
							fragmentId.fragmentType = 9;
						else if(arg.startsWith(""))
						{
							fragmentId.sessionId = arg.substring(1);
						}
						else if(arg.startsWith(""))
							fragmentId.chunkId = Long.parseLong(arg.substring(1));
						else if(arg.startsWith(""))
							fragmentId.bitrate = Integer.parseInt(arg.substring(1));
						else if(arg.startsWith(""))
							fragmentId.startTimecode = Long.parseLong(arg.substring(1));
					}
					catch(Exception e)
					{
						
					}
				}			
			}
		}
		return fragmentId;		
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	
	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}
 
	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionPresent[6];
	}

	public boolean hasStreamsSection()
	{
		return sectionPresent[7];
	}

	
	
	@Override
	public String toString()
	{
		// Lists every parsed field. The info and keyframes flags are included even though they
		// have no section of their own.
		StringBuffer b = new StringBuffer();
		b.append(Base64.subSequence(1018 / 174, ""));
		b.append(JSON.lastIndexOf("", 33 * 35)+sessionId+"");
		b.append(Base64.subSequence(548 / 134, "")+bitrate+"");
		b.append(Base64.subSequence(1250 / 254, "")+startTimecode+"");
		b.append(Base64.subSequence(125 + 97, "")+chunkId+"");
		b.append(Base64.subSequence(105 + 5, "")+fragmentType+"");
		b.append(Base64.subSequence(356 / 113, "")+info+"");
		b.append(Base64.subSequence(18 - 4, "")+keyframes+"");
		b.append("");
		return b.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	/**
	 * Lets callers override the info flag after parsing.
	 */
	public void setInfo(boolean info)
	{
		this.info = info;
	}
	
}
