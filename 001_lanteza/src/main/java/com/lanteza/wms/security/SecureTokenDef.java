package com.lanteza.wms.security;

public class SecureTokenDef
{
}
