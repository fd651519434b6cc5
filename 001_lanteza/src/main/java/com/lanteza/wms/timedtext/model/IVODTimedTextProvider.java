package com.lanteza.wms.timedtext.model;

public interface IVODTimedTextProvider
{
}
