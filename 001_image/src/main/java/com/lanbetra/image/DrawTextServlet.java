package com.lanbetra.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that can draw text on an image.
 * The query string names the image (a file or an http URL
 * on a host that the hosts parameter lists),
 * the drawing settings come from the init parameters.
 * The result is sent as a JPEG image.
 */
public class 	DrawTextServlet extends HttpServlet
{
	/** copyright notice */
	private static final String CPR = "(c) Example Vendor info@vendor.example";
	/** current version */
	private static final String VER = "1.2";
	/** default string to show */
	private static final String DEFAULT_TEXT = "(c) Example Vendor";
	/** default typeface name */
	private static final String DEFAULT_FACE = "Arial";
	/** default color is black */
	private static final Color DEFAULT_COLOR = new Color(0x000000);

	/** base directory param name */
	private static final String DIR = "dir";
	/** base image height */
	private static final String HEIGHT = "height";
	/** base image width */
	private static final String	WIDTH = "width";
	/** for expire time */
	private static final String EXPIRES = "expires";
	/** typeface name */
	private static final String FACE = "face";
	/** base size */
	private static final String SIZE = "size";
	/** base color */
	private static final String COLOR = "color";
	/** base default text */
	private static final String TEXT = "text";
	/** X coordinate */
	private static final String X = "x";
	/** Y coordinate */
	private static final String Y = "y";
	/** hosts that images may be loaded from over http */
	private static final String HOSTS = "hosts";

	/** context for file look ups */
	private ServletContext context;

	/**
	 * Initialize the servlet.
	 * @param cfg Servlet configuration.
	 * @throws javax.servlet.ServletException If and error occurs.
	 */
	public void init(ServletConfig cfg) throws ServletException
	{
		super.init(cfg);
		context = cfg.getServletContext();
		// show the user we are working
		System.out.println("DrawTextServlet " + CPR + " " + VER);
	}

   /**
   * Handle servlet GET requests. Simply passes it on to doPost.
   * @param request Servlet request object.
   * @param response Servlet response object.
   * @throws ServletException If an error occurs.
   * @throws IOException If an I/O error occurs.
   */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doPost(request, response);
	}

   /**
   * Handle servlet POST requests.
   * @param request Servlet request object.
   * @param response Servlet response object.
   * @throws ServletException If an error occurs.
   * @throws IOException If an I/O error occurs.
   */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// read the parameters
		String dir = getInitParameter(DIR);
		String swidth = getInitParameter(WIDTH);
		String sheight = getInitParameter(HEIGHT);
		String sx = getInitParameter(X);
		String sy = getInitParameter(Y);
		String ssize = getInitParameter(SIZE);
		String scolor = getInitParameter(COLOR);
		String text = getInitParameter(TEXT);
		String expires = getInitParameter(EXPIRES);
		String typeface = getInitParameter(FACE);
		String hosts = getInitParameter(HOSTS);

		// get the query data
		String requestQuery = request.getQueryString();

		// see if we got an image
		if(requestQuery == null)
			throw new ServletException("DrawText: could not get image");
		// see if we got an image
		if(requestQuery.length() == 0)
			throw new ServletException("DrawText: could not get image");

		// get the image sizes
		int width = getInteger(swidth);
		int height = getInteger(sheight);
		// check the sizes
		if(width < 0)
			width = 0;
		if(height < 0)
			height = 0;

		// get the size
		int size = getInteger(ssize);
		// set the default size
		if(size <= 0)
			size = 12;

		// check the value
		if(text == null)
			text = DEFAULT_TEXT;

		// check the value
		if(typeface == null)
			typeface = DEFAULT_FACE;

		// get the color
		Color color = toColor(scolor);

		// get the coordinates
		int x = getInteger(sx);
		int y = getInteger(sy);
		// check the values
		if(x <= 0)
			x = 5;
		if(y <= 0)
			y = size + 5;

		// the images
		BufferedImage in = null;
		// get the file name
		String inFile =  getFile(requestQuery, dir);
		// try load the file
		try
		{
			// read the input image
			if(!inFile.startsWith("http://"))
			{
				File file = lookupFile(inFile);
				// the image has to be inside the image folder
				if(!isInside(file, lookupFile(dir == null ? "" : dir)))
					throw new IOException("image is outside of the image folder");
				in =  ImageIO.read(file);
			}
			else
			{
				URL url = new URL(inFile);
				// the image has to be on a listed host
				if(hosts == null || !Arrays.asList(hosts.toLowerCase().split("[,\\s]+")).contains(url.getHost().toLowerCase()))
					throw new IOException("image host is not listed");
				// reading an image does not close its stream
				try(InputStream is = url.openStream()) { in = ImageIO.read(is); }
			}
		}
		catch(Exception e){in =  null;}
		// did we get the image
		if(in == null)
			throw new ServletException("DrawText: could not get image " + inFile);

		// get the image sizes
		int iw = in.getWidth();
		int ih = in.getHeight();
		// calculate aspect ratio
		double ar = (double) iw/ih;
		// check the sizes
		if(width == 0  && height == 0)
		{
			width = iw;
			height = ih;
		}
		// update image size
		if(width == 0)
			width = (int) (height * ar);
		else if(height == 0)
			height = (int) (width  / ar);
		// create the out image
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// create a graphics context to draw on
		Graphics2D graphic = out.createGraphics();
		// check for better quality
		graphic.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// create a blocking image observer
		BlockingImageObserver obs = new BlockingImageObserver();
		// get the image
		if(!graphic.drawImage(in, 0, 0, width, height, obs))
			// wait for loading to finish
			obs.block();
		// set the color
		graphic.setColor(color);
		// set the font
		graphic.setFont(new Font(typeface, Font.PLAIN, size));
		// draw the text
		graphic.drawString(text, x, y);

		// is the expires parameter set ?
		if(expires != null)
		{
			// get the length
			long len = -1;
			// get the length
			try
			{
				len = Long.parseLong(expires);
			}
			catch(Exception e)
			{
				len = -1;
			}
			// is it greater than zero
			if(len > 0)
			{
				// we set the expires date
				response.setDateHeader("Expires", (new Date()).getTime() + len * 1000);
				// set the cache control
				response.setHeader("Cache-Control", "max-age=" + len);
			}
		}

		// finally set the content type
		response.setContentType("image/jpeg");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(out, "jpeg", bos);
		bos.flush();

		byte[] ba = bos.toByteArray();
		response.setContentLength(ba.length);
		// get the output stream
		OutputStream osOut = response.getOutputStream();
		// write the data
		osOut.write(ba);
		// close the streams
		osOut.close();
	}

	/**
	 * Lookup the file name in a context. For the servlet.
	 * @param inFile image to look for context to.
	 */
	private File lookupFile(String inFile)
	{
		// get the file
		File in = new File(inFile);
		// check for path
		if(in.isAbsolute()) return(in);
		// nope, get the real path
		in = new File(context.getRealPath("/"), inFile);
		// return the file
		return(in);
	}

	/**
	 * Check that a file lies inside a base folder.
	 * @param file file to check.
	 * @param base base folder.
	 * @return true if the file is the base folder or below it.
	 * @throws IOException If the paths cannot be resolved.
	 */
	private boolean isInside(File file, File base) throws IOException
	{
		String b = base.getCanonicalPath();
		String f = file.getCanonicalPath();
		if(f.equals(b)) return(true);
		return(f.startsWith(b.endsWith(File.separator) ? b : b + File.separator));
	}

	/**
	* Extract the file name to use from the query.
	* @param image Image file name.
	* @param dir Top directory name.
	* @return Image to use.
	*/
	private String getFile(String image, String dir)
	{
		// should be a URL in address
		if(image.startsWith("http:")) return(image);
		// see if we got a directory
		if(dir == null) return(image);
		// see if the directory has any length
		if(dir.length() == 0) return(image);
		// copy the directory
		String path = dir;
		// add a trailing slash
		if(!path.endsWith("/") && !path.endsWith("\\"))
			// add the slash
			path = path + "/";
		// add the image
		return(path + image);
	}

	/**
	 * Get an integer from the string.
	 * @param si   	String containing integer value
	 * @return	Integer represented by the String, 0 for null, -1 if not a number
	 */
	private int getInteger(String si)
	{
		// init result
		int ti = 0;
		// check
		if(si == null) return(ti);
		// try to parse integer
		try
		{
			ti = Integer.parseInt(si);
		}
		catch(Exception e)
		{
			ti = -1;
		}
		// return result
		return(ti);
	}

	/**
	 * Get a hex integer from the string.
	 * @param si   String containing hex integer value
	 * @return Integer represented by the String
	 */
	private int getInteger16(String si)
	{
		// init result
		int ti = 0;
		// get integer
		if(si == null)return(ti);
		// try to parse integer
		try
		{
			ti = Integer.parseInt(si, 16);
		}
		catch(Exception e)
		{
			ti = 0;
		}
		// return result
		return(ti);
	}

	/**
	 * Convert a color specification to an AWT Color.
	 * @param scolor Color specification.
	 * @return Color, or the default color if the specification is missing or malformed.
	 */
	private Color toColor(String scolor)
	{
		// check for null
		if(scolor == null)
			return(DEFAULT_COLOR);
		// check the size
		if(scolor.length() != 7)
			return(DEFAULT_COLOR);
		// extract the colors
		String sr = scolor.substring(1, 3);
		String sg = scolor.substring(3, 5);
		String sb = scolor.substring(5, 7);
		// return the color
		return(new Color(getInteger16(sr), getInteger16(sg), getInteger16(sb)));
	}

}

/* end of DrawTextServlet */
