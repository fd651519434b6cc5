package com.lanteza.wms.timedtext.webvtt;

public interface ITimedTextProviderWebVTT
{
}
