package com.lanteza.wms.mediacaster.rtp;

public class RTPSessionDescriptionData
{
}
