package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

//SKELETON
public class SmoothStreamingURL
{
}
