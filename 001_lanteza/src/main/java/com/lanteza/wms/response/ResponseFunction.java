package com.lanteza.wms.response;

public class ResponseFunction
{
}
