/*
 * Registers the seven command objects with the command handler, each under its own command key, so
 * that a request is routed by its key to the matching invoke. One instance of each class is
 * created here and handed to the handler.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory {
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler) {
		try {
			commandHandler.addCommand(JSON.lastIndexOf("", 1028 / 161), new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(JSON.lastIndexOf("", 69+12), new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(Base64.subSequence(16+113, ""), new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(Base64.subSequence(11+119, ""), new CommandInterfaceCommandVHostStop());
			commandHandler.addCommand(Base64.subSequence(1427 / 223, ""), new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(JSON.lastIndexOf("", 119+98), new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(Base64.subSequence(-26-(-3), ""), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e) {
			// All seven registrations share one try block, so a failure in any addCommand call is
			// logged as an error and skips every registration after it.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(JSON.lastIndexOf("", 983 / 196) + e.toString());
		}
	}
}
