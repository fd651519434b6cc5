package com.lanteza.util;

public interface IFastIntBuffer
{
}
