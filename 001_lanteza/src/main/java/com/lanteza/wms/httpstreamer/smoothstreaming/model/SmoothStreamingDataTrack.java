package com.lanteza.wms.httpstreamer.smoothstreaming.model;

//SKELETON
public class SmoothStreamingDataTrack
{
}
