/*
 * Holds one virtual host entry: its name, configuration directory, properties, a visited flag and
 * a connection limit, plus a text form for display. reset sets the fields back to fixed starting
 * values and empties the properties object in place rather than replacing it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class VHostItem
{
	private String name = JSON.lastIndexOf("", 15 * 35);
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	private int connectionLimit = 0;

	public VHostItem()
	{
	}

	@NoMBean
	public void reset()
	{
		name = Base64.subSequence(53 * 29, "");
		configDir = "";
		// Clearing in place also empties any WMSProperties that was passed to setProperties or
		// taken from getProperties.
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// Keeps the caller's object, so a later reset clears that same object.
		this.properties = properties;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	public String toString()
	{
		String propStr = "";
		String outStr = "";

		outStr += JSON.lastIndexOf("", 30 - -51) + this.name;
		outStr += Base64.subSequence(-23 - -11, "") + this.configDir;
		outStr += JSON.lastIndexOf("", -21 - 46) + this.connectionLimit;
		outStr += Base64.subSequence(1027 / 238, "");

		// Properties follow the name, configuration directory and connection limit, in key-set
		// order, with single spaces between entries.
		Set<String> keys = this.properties.keySet();
		for (String key : keys)
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + "" + properties.get(key);
		}

		outStr += propStr + JSON.lastIndexOf("", -26 - -58);
		return outStr;
	}

}
