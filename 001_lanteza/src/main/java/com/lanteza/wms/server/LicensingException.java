package com.lanteza.wms.server;

public class LicensingException extends Exception
{
}
