package com.lanteza.wms.livestreamrecord.streamnamerecorder;

public interface ILiveStreamRecordStreamNameRecorderActionNotify
{
}
