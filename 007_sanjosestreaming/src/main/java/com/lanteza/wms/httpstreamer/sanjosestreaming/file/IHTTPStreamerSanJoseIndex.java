package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

//SKELETON
public interface IHTTPStreamerSanJoseIndex
{
}
