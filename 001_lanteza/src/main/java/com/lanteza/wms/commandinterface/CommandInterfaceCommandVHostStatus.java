package com.lanteza.wms.commandinterface;

public class CommandInterfaceCommandVHostStatus
{
}
