package com.lanteza.wms.medialist;

public class MediaList
{
}
