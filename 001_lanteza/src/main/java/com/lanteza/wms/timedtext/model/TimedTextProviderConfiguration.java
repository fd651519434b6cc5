package com.lanteza.wms.timedtext.model;

public class TimedTextProviderConfiguration
{
}
