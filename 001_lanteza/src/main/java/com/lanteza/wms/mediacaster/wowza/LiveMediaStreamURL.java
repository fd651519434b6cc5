package com.lanteza.wms.mediacaster.wowza;

public class LiveMediaStreamURL
{
}
