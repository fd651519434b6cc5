package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

//SKELETON
public class HTTPStreamerSessionDirect
{
}
