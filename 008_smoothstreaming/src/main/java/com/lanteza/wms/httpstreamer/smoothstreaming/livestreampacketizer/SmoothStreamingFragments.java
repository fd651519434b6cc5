package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

//SKELETON
public class SmoothStreamingFragments
{
}
