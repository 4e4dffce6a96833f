/*
 * Starts the webapp on a free port and fetches /captcha twice, then reads the server's session
 * directly to see the stored text. The first request has no cookie, so the server opens a session
 * and sends Set-Cookie. The second sends back only the cookie's name=value part. The test then
 * checks that no new cookie came and that the stored five-hex-digit text was replaced. The static
 * server, webapp and url are set once in start, before any test runs.
 */
package com.lanbetra.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the webapp from its own web.xml in an embedded Jetty and sends it real requests.
 */
public class CaptchaServletTest {

	private static Server server;
	private static WebAppContext webapp;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port; the real one is read back from the connector
		// once the server has started.
		server = new Server(0);
		webapp = new WebAppContext("src/main/webapp", "/");
		server.setHandler(webapp);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/captcha";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	// The text the server's session store holds for the session id.
	private static Object captcha(String id) {
		// Goes around HTTP straight to the session handler, so id must be the bare session id
		// without the worker suffix.
		return webapp.getSessionHandler().getSession(id).getAttribute("captcha");
	}

	@Test
	public void drawsCaptchaAndReplacesItInTheSession() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("image/jpeg", c.getContentType());
		assertEquals("no-cache", c.getHeaderField("Cache-Control"));
		assertEquals("No-cache", c.getHeaderField("Pragma"));
		assertEquals(0, c.getHeaderFieldDate("Expires", -1));
		String cookie = c.getHeaderField("Set-Cookie");
		assertNotNull(cookie);
		BufferedImage img = ImageIO.read(c.getInputStream());
		assertEquals(75, img.getWidth());
		assertEquals(35, img.getHeight());

		// JSESSIONID=<id>.<worker>; Path=/
		String id = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf('.'));
		Object first = captcha(id);
		assertTrue(String.valueOf(first), String.valueOf(first).matches("[0-9a-f]{5}"));

		c = (HttpURLConnection) new URL(url).openConnection();
		// Sending just the cookie pair before the ';' puts the second request in the session the
		// first one opened.
		c.setRequestProperty("Cookie", cookie.substring(0, cookie.indexOf(';')));
		assertEquals(200, c.getResponseCode());
		assertNull(c.getHeaderField("Set-Cookie"));
		c.getInputStream().close();
		Object second = captcha(id);
		assertTrue(String.valueOf(second), String.valueOf(second).matches("[0-9a-f]{5}"));
		assertNotEquals(first, second);
	}
}
