package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

//SKELETON
public class HTTPStreamerMPEGDashIndexItemBase
{
}
