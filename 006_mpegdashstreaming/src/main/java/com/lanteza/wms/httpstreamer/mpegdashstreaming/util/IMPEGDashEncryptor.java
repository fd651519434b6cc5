package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

//SKELETON
public interface IMPEGDashEncryptor
{
}
