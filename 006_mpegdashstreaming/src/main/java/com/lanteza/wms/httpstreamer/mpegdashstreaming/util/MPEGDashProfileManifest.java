package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

//SKELETON
public class MPEGDashProfileManifest
{
}
