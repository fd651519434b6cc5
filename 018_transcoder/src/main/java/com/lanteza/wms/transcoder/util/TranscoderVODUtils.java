package com.lanteza.wms.transcoder.util;

public class TranscoderVODUtils
{
}
