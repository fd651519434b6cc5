package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

//SKELETON
public class HTTPStreamerSanJoseTranscoderVODDestinationIndex
{
}
