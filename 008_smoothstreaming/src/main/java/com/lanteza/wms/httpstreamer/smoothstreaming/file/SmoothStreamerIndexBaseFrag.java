package com.lanteza.wms.httpstreamer.smoothstreaming.file;

//SKELETON
public class SmoothStreamerIndexBaseFrag
{
}
