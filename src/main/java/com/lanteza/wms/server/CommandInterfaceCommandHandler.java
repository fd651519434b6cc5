/*
 * Keeps a registry that maps each command name to an ordered list of command objects. For a
 * request, it picks the first command in the list whose canHandle accepts it. Every read and write
 * of the map and its lists happens under the single lock object, and the getters return copies.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{
	}
	
	public void addCommand(String cmdName, String cmdClassName)
	{
		this.addCommand(cmdName, cmdClassName, -1);
	}

	public void addCommand(String cmdName, ICommandInterfaceCommand cmd)
	{
		this.addCommand(cmdName, cmd, -1);
	}
	
	public void addCommand(String cmdName, String cmdClassName, int index)
	{
		ICommandInterfaceCommand cmd = null;
		
		try
		{
			// Loads the class by name and creates it with its no-argument constructor. A missing
			// class, a failing constructor, or a class that does not implement
			// ICommandInterfaceCommand is logged, and nothing is registered.
			Class<?> cmdClass = Class.forName(cmdClassName);
			if (cmdClass == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.lastIndexOf("", 29-26) + cmdClassName);
			}
			else
			{
				cmd = (ICommandInterfaceCommand)cmdClass.newInstance();
				if (cmd == null)
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.subSequence(37+100, "") + cmdClassName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.subSequence(285/41, "") + e.toString());
		}

		if (cmd != null)
			addCommand(cmdName, cmd, index);
	}

	public void addCommand(String cmdName, ICommandInterfaceCommand cmd, int index)
	{
    	synchronized(lock)
    	{
	    	List<ICommandInterfaceCommand> cmdList = commandsByName.get(cmdName);
	    	if (cmdList == null)
	    	{
	    		cmdList = new ArrayList<ICommandInterfaceCommand>();
	    		commandsByName.put(cmdName, cmdList);
	    	}
	    	
	    	// An index inside the current list inserts there and shifts later commands back; any
	    	// other index, such as the -1 passed by the shorter overloads, appends. For example,
	    	// with two commands registered, index 0 puts the new one first, and index 2 or 7 puts
	    	// it last.
	    	if (index >= 0 && index < cmdList.size())
	    		cmdList.add(index, cmd);
	    	else
	    		cmdList.add(cmd);
    	}
	}
	
	public Set<String> getCommandNames()
	{
		// Returns a copy, so callers can iterate without the lock and cannot change the registry
		// through the result.
		Set<String> cmdSet = new HashSet<String>();
		
		synchronized(lock)
		{
			cmdSet.addAll(commandsByName.keySet());
		}

		return cmdSet;
	}

	public List<ICommandInterfaceCommand> getCommands(String cmdName)
	{
		List<ICommandInterfaceCommand> commandList = new ArrayList<ICommandInterfaceCommand>();
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> cmdList = commandsByName.get(cmdName);
			if (cmdList != null)
			{
				commandList.addAll(cmdList);
			}
		}
		return commandList;
	}
	
	public ICommandInterfaceCommand getCommand(String cmdName, CommandInterfaceRequestMessage requestMessage)
	{
		ICommandInterfaceCommand cmd = null;
		
		synchronized(lock)
    	{
			List<ICommandInterfaceCommand> cmdList = commandsByName.get(cmdName);
			if (cmdList != null)
			{
				for(ICommandInterfaceCommand curCmd : cmdList)
				{
					boolean canHandle = false;
					try
					{
						// canHandle runs while the lock is held, so registrations from other
						// threads wait until the scan ends. An exception from canHandle counts as
						// false, and the scan moves on to the next command.
						canHandle = curCmd.canHandle(requestMessage);
					}
					catch(Exception e)
					{
					}
					
					if (canHandle)
					{
						cmd = curCmd;
						break;
					}
				}
			}
    	}
		
		return cmd;
	}
}
