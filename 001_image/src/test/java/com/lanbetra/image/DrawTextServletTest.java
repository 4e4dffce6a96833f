package com.lanbetra.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the webapp from its own web.xml in an embedded Jetty and sends it real requests.
 */
public class DrawTextServletTest
{
	/** the embedded server */
	private static Server server;
	/** the webapp */
	private static WebAppContext webapp;
	/** base URL of the webapp */
	private static String base;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new Server(0);
		webapp = new WebAppContext("src/main/webapp", "/");
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Request a path of the webapp.
	 * @param path path and query.
	 * @return the open connection.
	 */
	private static HttpURLConnection get(String path) throws Exception
	{
		return((HttpURLConnection) new URL(base + path).openConnection());
	}

	/**
	 * Check that a JPEG of the placeholder's size comes back.
	 * @param c the connection to the servlet.
	 * @return the decoded image.
	 */
	private static BufferedImage drawn(HttpURLConnection c) throws Exception
	{
		assertEquals(200, c.getResponseCode());
		assertEquals("image/jpeg", c.getContentType());
		BufferedImage img = ImageIO.read(c.getInputStream());
		assertNotNull(img);
		assertEquals(200, img.getWidth());
		assertEquals(80, img.getHeight());
		return(img);
	}

	@Test
	public void drawsDefaultTextOnImageFromFolder() throws Exception
	{
		HttpURLConnection c = get("/drawtext?blank.png");
		BufferedImage img = drawn(c);
		// the default black text stands at x 5, baseline 12 + 5
		boolean dark = false;
		for(int y = 5; y <= 17; y++)
			for(int x = 5; x <= 40; x++)
				dark |= (img.getRGB(x, y) & 0xff) < 80;
		assertTrue("no text near (5, 17)", dark);
		// the placeholder stays light away from the text
		assertTrue((img.getRGB(150, 60) & 0xff) > 200);
		assertEquals("max-age=60", c.getHeaderField("Cache-Control"));
		long expires = c.getHeaderFieldDate("Expires", 0);
		assertTrue(expires > System.currentTimeMillis() + 50000);
	}

	@Test
	public void drawsOnImageFromHttpUrlOfListedHostOnly() throws Exception
	{
		String path = "/drawtext?" + base + "/images/blank.png";
		assertEquals(500, get(path).getResponseCode());
		ServletHolder holder = webapp.getServletHandler().getServlet("DrawTextServlet");
		holder.setInitParameter("hosts", "example.org, LocalHost");
		try
		{
			drawn(get(path));
		}
		finally
		{
			holder.getInitParameters().remove("hosts");
		}
	}

	@Test
	public void refusesMissingQueryOutsideAndMissingImages() throws Exception
	{
		for(String path : new String[] {"/drawtext", "/drawtext?../WEB-INF/web.xml", "/drawtext?nothere.png"})
		{
			HttpURLConnection c = get(path);
			assertEquals(path, 500, c.getResponseCode());
			assertNotEquals(path, "image/jpeg", c.getContentType());
		}
	}
}
