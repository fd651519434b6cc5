/*
 * Commands report through canHandle whether they take a request; invoke fills in the response.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage);

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage);
}
