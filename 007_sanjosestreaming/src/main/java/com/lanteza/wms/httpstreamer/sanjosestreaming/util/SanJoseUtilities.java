package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

//SKELETON
public class SanJoseUtilities
{
}
