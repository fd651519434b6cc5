package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

//SKELETON
public class MPEGDashDashChunk
{
}
