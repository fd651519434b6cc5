/*
 * Checks two behaviours of the DRM key modules. First, each of three module classes fails to
 * construct when no licence data is present. Second, keyRequest puts the user name and password in
 * the query and reads an XML key answer into EZDRMKeyResponse. A local JDK HttpServer on a free
 * port records the raw query and returns a fixed answer. It sends 403 for paths ending in "denied"
 * and 200 otherwise.
 */
package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix;
import com.lanteza.wms.server.LicensingException;
import com.sun.net.httpserver.HttpServer;

/** DRM key modules: refused without server licence data; the key service answer read as getPlayReadyLicense reads it. */
public class ModuleDRMEZDRMTest
{
	@Test
	public void drmModulesRefuseToLoadWithoutLicence()
	{
		// The constructors run through reflection, so a constructor's failure arrives wrapped in
		// InvocationTargetException.
		for (Class<?> c : new Class<?>[] { ModuleDRMEZDRM.class, ModuleDRMVerimatrix.class, ModuleDRMBuyDRM.class })
		{
			try
			{
				c.getConstructor().newInstance();
				// Reached only when a constructor returns normally.
				fail(c.getSimpleName() + " loaded without licence");
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				// LicensingException; its message is decoded from the hidden name table, which fails
				// (NumberFormatException) while the names are hidden: either way the module is not created
				Throwable t = e.getCause();
				// Either exception type means no module was created; the message names the class
				// and the cause.
				assertTrue(c.getSimpleName() + ": " + t, t instanceof LicensingException || t instanceof NumberFormatException);
			}
			catch (Exception e)
			{
				// Any other reflective failure, such as a missing public no-argument constructor,
				// fails the test here.
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void keyServiceAnswerIsReadIntoKeyResponse() throws Exception
	{
		// A one-element array lets the handler lambda store the query it received.
		final String[] query = new String[1];
		// Port 0 lets the system choose a free port, and backlog 0 uses the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/keys", ex -> {
			query[0] = ex.getRequestURI().getRawQuery();
			byte[] body = ("<KeyResponse><KeyID>0123456789ABCDEF0123456789ABCDEF</KeyID>"
				+ "<ContentKey><![CDATA[AAECAwQFBgcICQoLDA0ODw==]]></ContentKey><Checksum>q83vASNFZ4k=</Checksum>"
				+ "<License LA_URL=\"https://lic.example/rightsmanager.asmx\"/></KeyResponse>").getBytes("UTF-8");
			// The same body is sent in both cases; only the status code tells them apart.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("denied") ? 403 : 200, body.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(body); }
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/keys";
			EZDRMKeyResponse r = EZDRMUtils.keyRequest(base + "?c=1", "user name", "p&w", 5000);
			// The credentials follow the existing c=1 with an ampersand, U before P. The space is
			// form-encoded as + and the ampersand as %26.
			assertEquals("c=1&U=user+name&P=p%26w", query[0]);
			assertEquals(200, r.code);
			assertEquals("0123456789ABCDEF0123456789ABCDEF", r.keyId);
			assertEquals("https://lic.example/rightsmanager.asmx", r.licenseURL);
			byte[] contentKey = Base64.decode(r.contentKey);
			assertEquals(16, contentKey.length);
			assertEquals(15, contentKey[15]);
			// The content key decodes to 16 bytes whose last byte is 15, and the checksum decodes
			// to 8 bytes.
			assertEquals(8, Base64.decode(r.keyChecksum).length);

			// A non-200 status yields null rather than a response object.
			assertNull(EZDRMUtils.keyRequest(base + "/denied", "u", "p", 5000));
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
