package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

//SKELETON
public class WebMStreamingURL
{
}
