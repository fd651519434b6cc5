package com.lanteza.wms.httpstreamer.dvrrepeater;

//SKELETON
public class DvrRepeaterHolderSerialized
{
}
