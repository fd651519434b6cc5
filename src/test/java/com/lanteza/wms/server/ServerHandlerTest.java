package com.lanteza.wms.server;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * A raw RTMP client on a host port bound by Server.startVHost: the handshake is answered, a
 * connect after C2 reaches ModuleConnect.connect with no ClassCastException on the reply path,
 * and the session, identified as RTMP, outlives the watchdog that closes unidentified ones.
 */
public class ServerHandlerTest
{
	@Test
	public void rtmpHandshakeAndConnectOnABoundHostPort() throws Exception
	{
		final int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		final CountDownLatch connect = new CountDownLatch(1);
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostInit(IVHost vhost)
			{
				HostPort hostPort = new HostPort();
				hostPort.setIpAddress("127.0.0.1");
				hostPort.setPort(port);
				vhost.getHostPortsList().add(hostPort);
				((VHost)vhost).setUnidentifiedSessionTimeout(1000);
			}

			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
			{
				connect.countDown();
			}

			public void onVHostCreate(IVHost vhost) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
		};
		VHostSingleton.addVHostListener(listener);
		// the RTMP adapter prints what its requests throw
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		Server server = Server.getInstance();
		try
		{
			server.startServer();
			VHostItem item = new VHostItem();
			item.setName("rtmp");
			item.setConfigDir(System.getProperty("java.io.tmpdir"));
			server.getVHostList().getVHostMap().put("rtmp", item);
			server.startVHost("rtmp");

			try (Socket socket = new Socket("127.0.0.1", port))
			{
				socket.setSoTimeout(10000);
				byte[] c0c1 = new byte[1 + 1536];
				new Random(1).nextBytes(c0c1);
				c0c1[0] = 3;
				Arrays.fill(c0c1, 1, 9, (byte)0);
				OutputStream out = socket.getOutputStream();
				out.write(c0c1);
				byte[] reply = new byte[1 + 1536 + 1536];
				new DataInputStream(socket.getInputStream()).readFully(reply);
				assertEquals(3, reply[0]);
				assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(reply, 1537, 3073));

				// C2, then an AMF0 connect command on chunk stream 3
				out.write(reply, 1, 1536);
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				DataOutputStream amf = new DataOutputStream(body);
				amf.writeByte(2);
				amf.writeUTF("connect");
				amf.writeByte(0);
				amf.writeDouble(1);
				amf.writeByte(3);
				amf.writeUTF("app");
				amf.writeByte(2);
				amf.writeUTF("live");
				amf.writeShort(0);
				amf.writeByte(9);
				out.write(new byte[] { 3, 0, 0, 0, 0, 0, (byte)body.size(), 20, 0, 0, 0, 0 });
				body.writeTo(out);
				assertTrue(connect.await(10, TimeUnit.SECONDS));

				// unidentified sessions are closed after 1 s; this one stays open
				socket.setSoTimeout(3000);
				try
				{
					assertNotEquals(-1, socket.getInputStream().read());
				}
				catch (SocketTimeoutException e)
				{
				}
			}
		}
		finally
		{
			System.setErr(err);
			VHostSingleton.removeApplicationListener(listener);
			server.stopServer();
		}
		assertFalse(errors.toString().contains("ClassCastException"));
	}
}
