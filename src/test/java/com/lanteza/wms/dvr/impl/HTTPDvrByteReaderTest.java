/*
 * A one-shot socket server answers with the status line, pauses, then sends the rest of the
 * header. The test checks that the reader keeps both parts as one header.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPDvrByteReaderTest
{
	/** Sends one request on a fresh connection and hands back the header bytes kept in the response buffer. */
	static class HeaderReader extends HTTPDvrByteReader
	{
		HeaderReader(int port) { super("127.0.0.1", port); }

		String readHeader()
		{
			connect();
			SendResult r = sendRequest(new byte[] {'G'}, 0, false);
			// headerLength is a long and can exceed the buffer, so it is capped at the buffer
			// length before the bytes are decoded.
			return new String(r.buffer, 0, Math.min(r.buffer.length, (int)r.headerLength));
		}
	}

	@Test
	public void headerSplitOverTwoReadsIsKeptWhole() throws Exception
	{
		String part1 = "HTTP/1.1 200 OK\r\n", part2 = "Server: dvr\r\n\r\n";
		try (ServerSocket server = new ServerSocket(0))
		{
			Thread t = new Thread(() -> {
				try (Socket s = server.accept())
				{
					s.getInputStream().read(new byte[16]);
					OutputStream os = s.getOutputStream();
					os.write(part1.getBytes());
					os.flush();
					// The pause between flushes makes the header reach the reader in two pieces.
					Thread.sleep(300);
					os.write(part2.getBytes());
					os.flush();
				}
				catch (Exception e) { }
			});
			t.start();
			String header = new HeaderReader(server.getLocalPort()).readHeader();
			t.join();

			assertEquals(part1 + part2, header);
		}
	}
}
