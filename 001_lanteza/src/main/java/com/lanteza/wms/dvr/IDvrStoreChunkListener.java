package com.lanteza.wms.dvr;

public interface IDvrStoreChunkListener
{
}
