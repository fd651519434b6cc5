/*
 * Loads a file of pattern-to-alias lines and resolves stream names against it. The file is
 * reloaded when its modification time or length changes, and that check runs at most once every 2
 * seconds. findMap is synchronized: it reloads if needed, then either looks up an exact-name map
 * or scans the entries in file order. loadFile splits each line at the delimiter from
 * BuyDRMStreamNameMapFiles and counts wildcard entries. When any wildcard other than a trailing
 * default is found, it drops the exact map so every lookup scans. matchAlias turns a pattern into
 * a regex, requires a whole-name match, and returns the captured groups.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * One entry as read from a file line: the pattern text and the alias it maps to.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String set_pattern, String set_alias)
		{
			pattern = set_pattern;
			alias = set_alias;
		}
		
		public String toString()
		{
			return JSON.lastIndexOf("", 41 * 45)+pattern+JSON.lastIndexOf("", 31 * 13)+alias+JSON.lastIndexOf("", 59 * 31);
		}
	}

	/**
	 * Both are -1 until the first load; needReload compares this snapshot with the file.
	 */
	private long fileLastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	/**
	 * Filled only for entries without a wildcard, and emptied when the scan path is chosen.
	 */
	private Map<String,StreamAlias> exactAliasMap = new HashMap<String,StreamAlias>();
	private boolean useExactAliasMap = true;
	private boolean hasDefaultAlias = false;
	/**
	 * The time of the last disk check, which needReload uses to throttle itself.
	 */
	private long lastCheckTime = -1;

	public BuyDRMStreamNameMapFile(File set_file)
	{
		file = set_file;
		// The file is loaded at once; a read error is only logged and leaves the alias list empty.
		loadFile();
	}
	
	private final void loadFile() 
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.subSequence(246 / 51, "") + file.getAbsolutePath());
		// All state is reset first, so a reload never mixes old entries with new ones.
		aliases.clear();
		exactAliasMap.clear();
		useExactAliasMap = true;
		hasDefaultAlias = false;
		
		String nameDelimeter =  BuyDRMStreamNameMapFiles.getNameDelimeter();
		
		BufferedReader buffRdr = null;
		try
		{
			buffRdr = new BufferedReader(new FileReader(file));
			String aliasEntry;
			int wild_cards = 0;
			while ((aliasEntry = buffRdr.readLine()) != null)
			{
				aliasEntry = aliasEntry.trim();
				if (aliasEntry.startsWith("") || aliasEntry.length() == 0)
					continue;
				
				String pattern = null;
				String alias = null;
				
				// Splits at the first delimiter only. For example, with "=" as the delimiter,
				// "a=b=c" gives pattern "a" and alias "b=c".
				int idx = aliasEntry.indexOf(nameDelimeter);
				if (idx >= 0)
				{
					pattern = aliasEntry.substring(0, idx).trim();
					alias = aliasEntry.substring(idx+1).trim();
				}
				// A line with no delimiter is skipped.
				if (pattern == null || alias == null)
					continue;
				
				StreamAlias streamAlias = new StreamAlias(pattern, alias);
				aliases.add(streamAlias);
				
				if (pattern.indexOf("") >= 0)
				{
					wild_cards++;
				}
				else
					exactAliasMap.put(pattern, streamAlias);
			}

			// a trailing catch-all entry is kept as the default alias
			if (aliases.size() > 0)
			{
				StreamAlias endAlias = aliases.get(aliases.size()-1);
				if (endAlias.pattern.equals(""))
				{
					hasDefaultAlias = true;
					// The trailing default is not counted as a wildcard, so a file whose only
					// wildcard is that final entry still uses the exact map.
					wild_cards--;
				}
			}

			if (wild_cards > 0)
			{
				exactAliasMap.clear();
				useExactAliasMap = false;
			}
			
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.subSequence(1126 / 206, "") + file.getAbsolutePath() + JSON.lastIndexOf("", 815 / 200) + exactAliasMap.size() + "" + aliases.size() + Base64.subSequence(30 - -17, "") + useExactAliasMap + Base64.subSequence(368 / 84, "") + hasDefaultAlias);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.subSequence(848 / 139, "") + e.toString());					    			
		}
		// The reader is closed whether reading succeeded or its Exception was logged.
		try
		{
			if (buffRdr != null)
			{
				buffRdr.close();
				buffRdr = null;
			}
		} 
		catch(Exception e) 
		{ 
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.lastIndexOf("", 7 * 37) + e.toString());					    			
		}
	    // The snapshot is taken even after a failed load, so the load is not retried until the
	    // file changes.
	    fileLastModified = this.file.lastModified();
	    fileLength = this.file.length();
	}
	
	private final void reloadIfNeeded()
	{
	    if (this.needReload()) 
	    	this.loadFile();
	}	
	
	/**
	 * On the first call lastCheckTime is -1, so the file is always checked. After that, with
	 * checks at t=0 and t=1500 ms, the second returns false without touching the disk; a check at
	 * t=2500 compares the file again and records the new time.
	 */
	public boolean needReload()
	{
	    long t = System.currentTimeMillis();
	    if (lastCheckTime >= 0 && t - lastCheckTime <= 2000)
	    	return false;
	    
	    lastCheckTime = t;
	    return fileLastModified != this.file.lastModified() || fileLength != this.file.length();
	}

	/**
	 * Returns null when the name does not match. For the default pattern, the whole stream name
	 * becomes the single wildcard match.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch aliasMatch = null;
		
		String pattern = streamAlias.pattern;
		
		if (pattern.equals(""))
		{
			aliasMatch = new BuyDRMStreamNameMapMatch();
			aliasMatch.pattern = streamAlias.pattern;
			aliasMatch.alias = streamAlias.alias;
			aliasMatch.wildcardMatches = new ArrayList<String>();
			aliasMatch.wildcardMatches.add(streamName);
		}
		else
		{
			String new_pattern = pattern.replace("", Base64.subSequence(107 - 80, "")).replace("", Base64.subSequence(40 - -54, ""));
			Matcher matcher = Pattern.compile(""+new_pattern+"").matcher(streamName);
			// find must start at 0 and end at the name's length, so only a match of the whole name
			// counts.
			if (matcher.find() && matcher.start() == 0 && matcher.end() == streamName.length())
			{
				aliasMatch = new BuyDRMStreamNameMapMatch();
				aliasMatch.pattern = streamAlias.pattern;
				aliasMatch.alias = streamAlias.alias;
				// Group 0 is skipped; with no capturing groups, wildcardMatches stays null.
				if (matcher.groupCount() > 0)
				{
					aliasMatch.wildcardMatches = new ArrayList<String>();
					for(int g=0; g < matcher.groupCount(); g++)
						aliasMatch.wildcardMatches.add(matcher.group(g+1));
				}
			}
		}
		return aliasMatch;
	}
	
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		BuyDRMStreamNameMapMatch match = null;
		this.reloadIfNeeded();
		// The scan goes in file order and the first matching entry wins, so earlier lines take
		// precedence.
		if (!useExactAliasMap)
		{
			for(StreamAlias streamAlias : this.aliases)
			{
				String pattern = streamAlias.pattern;
				if (pattern.indexOf("") >= 0)
				{
					match = matchAlias(streamName, streamAlias);
					if (match != null)
						break;
				}
				else if (pattern.equals(streamName))
				{
					match = new BuyDRMStreamNameMapMatch();
					match.pattern = streamAlias.pattern;
					match.alias = streamAlias.alias;
					break;
				}
			}
			
			return match;
		}
			
		// The key is the trimmed name, while the scan branch compares the name untrimmed.
		StreamAlias streamAlias = exactAliasMap.get(streamName.trim());
		if (streamAlias != null)
		{
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamAlias.pattern;
			match.alias = streamAlias.alias;
		}
		else if (hasDefaultAlias)
		{
			StreamAlias defaultAlias = this.aliases.get(this.aliases.size()-1);
			match = matchAlias(streamName, defaultAlias);
		}
			
		return match;
	}
}
