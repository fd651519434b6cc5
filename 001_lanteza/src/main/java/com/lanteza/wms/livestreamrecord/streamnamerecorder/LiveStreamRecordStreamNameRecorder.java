package com.lanteza.wms.livestreamrecord.streamnamerecorder;

public class LiveStreamRecordStreamNameRecorder
{
}
