package com.lanteza.wms.mediareader.mp3;

/**
 * Per-reader data slot of MediaReaderMP3 (the reader keeps a reference but sets no values).
 */
public class MediaReaderMP3NodeData
{
}
