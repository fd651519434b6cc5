package com.lanteza.util;

public class FastIntDirect
{
}
