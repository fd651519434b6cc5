package com.lanteza.wms.dvr.io;

public interface IDvrFileSystem
{
}
