package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.*;

import com.lanteza.io.DirectRandomAccessReader;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

/**
 * H264ReadAheadRequest reads the packets of a request from the media file's reader, which other
 * threads share; each seek and the read after it must be made holding the reader's lock.
 */
public class H264ReadAheadRequestTest
{
	@Test
	public void everyBlockIsReadHoldingTheSharedReadersLock() throws Exception
	{
		final File f = File.createTempFile("readahead", ".mp4");
		f.deleteOnExit();
		Files.write(f.toPath(), new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		final boolean[] unlocked = { false };
		// open() would use a hidden (empty) file mode, so the file is handed in the way open() would
		DirectRandomAccessReader reader = new DirectRandomAccessReader() {{ file = f; fullPath = f.getPath(); randomFile = new RandomAccessFile(f, "r"); }
			@Override
			public void seek(long pos) { unlocked[0] |= !Thread.holdsLock(this); super.seek(pos); }
		};

		H264ReadAheadRequest request = new H264ReadAheadRequest();
		request.addPacket(9, 0, 2, 3, 0); // bytes 2-4, then a gap
		request.addPacket(9, 1, 7, 2, 0); // bytes 7-8: the last block
		request.setFileStream(reader);
		request.run();

		H264ReadAheadPacket p = request.getReadAheadPacket(9, 1);
		assertArrayEquals(new byte[] { 7, 8 }, java.util.Arrays.copyOfRange(p.buffer, p.boffset, p.boffset + 2));
		assertFalse("a block was read without the reader's lock", unlocked[0]);
	}
}
