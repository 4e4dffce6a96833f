package com.lanbetra.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet to produce a CAPTCHA security image and bind the text produced 
 * to a session attribute. The text produced is a random five character 
 * string formed from a randomly generated hexadecimal number.
 *<PRE>
 * Parameters are:
 *<PRE>
 * <CODE>width</CODE>: Width of image in pixels (default 75).
 * <CODE>height</CODE>: Height of image in pixels (default 35).
 * <CODE>size</CODE>: Font size in pixels (default 17).
 *</PRE>
 */
public class CaptchaServlet extends HttpServlet {

	private static final String CPR = "(c) Example Software info@software.example";
	private static final String VER = "1.2";

	private static final String CAPTCHA = "captcha";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String SIZE = "size";
 	private static final int DEF_WIDTH=75;
 	private static final int DEF_HEIGHT=35;
 	private static final int DEF_SIZE=17;

 	private ServletContext context;

	public void init(ServletConfig config) throws ServletException {
		// The superclass keeps the config, so getInitParameter works in doPost.
		super.init(config);
		context = config.getServletContext();
		System.out.println("CaptchaServlet "+CPR+" "+VER);
	}

	/**
	* GET requests are handled the same way as POST.
	*/
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		doPost(request, response);
	}

	/**
	* Stores a new CAPTCHA text in the session and writes it as a JPEG image.
	*/
	public void doPost(HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException
	{
		// Creating the session if needed ensures the text can be stored; each request replaces the
		// previous text.
		HttpSession session = request.getSession(true);
		// No browser caching.
		response.setHeader("Cache-Control", "no-cache");
		// Mark the response as already expired.
		response.setDateHeader ("Expires", 0);
		// Prevent proxy server caching.
		response.setHeader("Pragma", "No-cache"); 

//GET-LETS
    String sWidth = getInitParameter(WIDTH);
    String sHeight = getInitParameter(HEIGHT);
    String sSize = getInitParameter(SIZE);
    int width=0;
    int height=0;
    int size=0;
		// Parse the init parameters, falling back to the defaults.
    try{
			// A missing or non-numeric parameter makes parseInt throw, and the default is used
			// instead.
			width = Integer.parseInt(sWidth);
      		if (width<=0) width=DEF_WIDTH;
		} catch (Exception et) { width=DEF_WIDTH; }
		try{
			height = Integer.parseInt(sHeight);
      		if (height<=0) height=DEF_HEIGHT;
		} catch (Exception et) { height=DEF_HEIGHT; }
		try{
			size = Integer.parseInt(sSize);
      		if (size<=0) size=DEF_SIZE;
		} catch (Exception et) { size=DEF_SIZE; }

//CREATE-TEXT
		SecureRandom createint= new SecureRandom();
		// %08x always gives eight lowercase hex digits, negative ints included, so the first five
		// are always there: 0x1a2b3c4d gives "1a2b3".
		String captcha = String.format("%08x", createint.nextInt()).substring(0,5);

		// Add data as session attribute.
		session.setAttribute(CAPTCHA, captcha); 

//DRAW-THE-TEXT
		Color backColor= new Color(204,204,204);
		Color textColor= new Color(0,0,100);
		Font textFont = new Font("SansSerif", Font.BOLD, size);
		BufferedImage buffimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics graphimg = buffimg.createGraphics();

		graphimg.setColor(backColor);
		graphimg.fillRect(0,0,width,height);
		graphimg.setColor(textColor);
		graphimg.setFont(textFont); 
		// The baseline sits 8 pixels below the font size, so with defaults it is at 25 within a
		// height of 35.
		graphimg.drawString(captcha, 10, size+8);
		// The strike lines use the background colour, so they cut gaps through the glyphs.
		graphimg.setColor(backColor);
		graphimg.drawLine(10, height/2, width+5,DEF_SIZE);
		graphimg.drawLine(10, height/2+5, width+5,height/2+5 );

//PRODUCE-IMAGE
		response.setContentType("image/jpeg");
		OutputStream buffout=response.getOutputStream();
		ImageIO.write(buffimg,"jpeg",buffout);
		// The image is complete once written, so the stream is closed here.
		buffout.close();

	}
}
