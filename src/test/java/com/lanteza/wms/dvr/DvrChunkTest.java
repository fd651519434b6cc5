/*
 * Checks that a chunk and its deep copy are equal and share a hash code, as hash-based collections
 * require, once the copy is given the same encryption holder.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import org.junit.Test;

public class DvrChunkTest
{
	@Test
	public void equalChunksHaveEqualHashCodes()
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(4000);
		chunk.setDuration(2000);
		chunk.setBytes(new byte[] {1, 2, 3});
		DvrChunk copy = new DvrChunk();
		copy.deepCopy(chunk);
		copy.setEncrypts(chunk.getEncryptionHolder());

		assertEquals(chunk, copy);
		assertEquals(chunk.hashCode(), copy.hashCode());
	}
}
