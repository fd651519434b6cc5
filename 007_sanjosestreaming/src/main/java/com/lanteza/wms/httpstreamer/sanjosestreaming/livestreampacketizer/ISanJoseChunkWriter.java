package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

//SKELETON
public interface ISanJoseChunkWriter
{
}
