package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

//SKELETON
public class LiveStreamPacketizerCupertinoChunker
{
}
