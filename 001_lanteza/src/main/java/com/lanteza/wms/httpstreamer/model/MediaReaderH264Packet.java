package com.lanteza.wms.httpstreamer.model;

//SKELETON
public class MediaReaderH264Packet
{
}
