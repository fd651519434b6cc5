package com.lanteza.wms.response;

public class ResponseFunctions
{
}
