package com.lanteza.wms.httpstreamer.util;

//SKELETON
public interface IEncryptionInfo
{
}
