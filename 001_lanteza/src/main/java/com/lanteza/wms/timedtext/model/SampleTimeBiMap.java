package com.lanteza.wms.timedtext.model;

public class SampleTimeBiMap<S, T>
{
}
