/*
 * Picks one regular file at random from a directory and streams it back as the response body, with
 * a content type guessed from its extension and headers that stop caching. The directory comes
 * from the URL-decoded query string or, when there is no query, from the "dir" init parameter.
 * Only a directory from the query must resolve inside the web application root and outside WEB-INF
 * and META-INF. Both path lookup and the root check read the context stored by init, so init must
 * run before any request.
 */
package com.lanbetra.image;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RandomImageServlet extends HttpServlet {

    /**
     * Name of the init parameter read when the request has no query string.
     */
    private static final String DIR = "dir";
    private static final String VERSION = "ver. 1.1";
    private static final String CPR = "&copy; <a href=\"mailto:info@vendor.example\">Samplesoft</a> ";	
    private ServletContext context;
    /**
     * A single generator shared by every instance and every request.
     */
    private static Random rand = new Random();

    public void init(ServletConfig c) throws ServletException {

        super.init(c);	
        // Kept for resolving relative paths against the application root in lookupFile and
        // isInsideRoot.
        context = c.getServletContext();	
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
	// GET and POST are answered in the same way.
	doPost(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        String path = null, dir = null; 
        // Only a directory taken from the query is put through the root check below; the init
        // parameter's value skips it.
        boolean fromQuery = true;

	// The query string, URL decoded, is the directory path itself.
	if ((dir = req.getQueryString()) == null) {
            dir = getInitParameter(DIR);
            fromQuery = false;
        }
        else dir = decode(dir);

        if (dir == null) {
            res.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}
        File f = lookupFile(dir);

        if (f == null) {
            res.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    return;
        }

        // The check compares canonical paths, so ".." segments are resolved before the file is
        // tested against the root.
        if (fromQuery && !isInsideRoot(f)) {
            res.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    return;
        }

	if (!f.exists() || !f.canRead() || !f.isDirectory()) { 
 	    res.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}

	// Only files are chosen; a subdirectory can't be sent.
	String[] files = f.list((d, n) -> new File(d, n).isFile());

        // A directory with no files answers 404 instead of choosing from nothing.
        if (files.length == 0) {
            res.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    return;
        }		

        // A trailing separator lets a file name be appended as a child, e.g. "images" and "a.gif"
        // give "images/a.gif".
        if (!dir.endsWith("/") && !dir.endsWith("\\")) dir += "/";

	path = dir + files[getRandom(files.length)];
        // The file path is resolved the same way as the directory, so a relative directory gives
        // the same location both times.
        File ff = lookupFile(path);
		
        res.setContentType(getType(path));
	res.setContentLength((int)ff.length());
        // Caching is turned off so that each request can show a newly chosen image.
        res.setHeader("Expires", "0");
        res.setHeader("Cache-Control", "no-cache, must-revalidate");
        OutputStream o = res.getOutputStream();
        dumpFile(ff, o);
        o.flush();
        o.close();
    }

    // A read or write error is passed on, so it is not answered as a whole file.
    private void dumpFile(File f, OutputStream o) throws IOException {

        int count = 0;
        byte b[] = new byte[4096];

        try (BufferedInputStream bin = new BufferedInputStream(new FileInputStream(f))) {
            // read returns -1 at end of file; only the count bytes filled by each read are
            // written, since the last chunk may be short.
            while ( (count = bin.read(b, 0, 4096)) != -1 ) {
                o.write(b, 0, count);
            }
        }
    }

    private int getRandom(int n) {

        // nextDouble lies in [0, 1), so truncating the product gives 0 to n-1; with n = 3 and 0.7
        // the product 2.1 gives index 2.
        return (int)(n * rand.nextDouble());
    }

    private String getType(String path) {

        int i = path.lastIndexOf(".");
        
        // A dot at index 0 (".gif") or as the last character has no usable extension; since the
        // whole path is searched, a dot in a directory name such as "img.d/file" yields "d/file"
        // and so the default type.
        if (i <= 0 || i >= path.length() - 1) return "application/octet-stream";
        return getMime(path.substring(i + 1));
    }

    private String getMime(String ext) {

	// Upper-casing makes the match ignore case, so "jpg" and "JPG" both map to image/jpeg.
	ext = ext.toUpperCase();

	if (ext.equals("GIF")) return "image/gif";
	else if (ext.equals("JPG") || ext.equals("JPEG") || ext.equals("JPE")) return "image/jpeg"; 
	else if (ext.startsWith("TIF")) return "image/tiff"; 
	else if (ext.startsWith("PNG")) return "image/png"; 
	else if (ext.equals("IEF")) return "image/ief";
	else if (ext.equals("BMP")) return "image/bmp";
	else if (ext.equals("RAS")) return "image/x-cmu-raster";
	else if (ext.equals("PNM")) return "image/x-portable-anymap"; 
	else if (ext.equals("PBM")) return "image/x-portable-bitmap"; 
	else if (ext.equals("PGM")) return "image/x-portable-graymap"; 
	else if (ext.equals("PPM")) return "image/x-portable-pixmap"; 
	else if (ext.equals("RGB")) return "image/x-rgb";
	else if (ext.equals("XBM")) return "image/x-xbitmap"; 
	else if (ext.equals("XPM")) return "image/x-xpixmap"; 
	else if (ext.equals("XWD")) return "image/x-xwindowdump";
	else return "application/octet-stream";
    }
	
    // Decodes '+' and %XX escapes of a URL-encoded string.
    private String decode(String s) {

        int i, j;
        char c, h;
        StringBuffer sb = new StringBuffer(0);
		
        for (i = 0; i < s.length(); i++) {
			
            c = s.charAt(i);
            if (c == '+') {
                sb.append(' ');
            } else if (c == '%') {
                // Two hex digits are built up as c = c * 16 + digit; "%41" gives 4 * 16 + 1 = 65,
                // the character 'A'.
                c = 0;
                for (j = 0; j < 2; j++) {
                    c *= 16;
                    h = s.charAt(++i);
                    if (h >= '0' && h <= '9') c += h - '0';
                    else if ((h >= 'A' && h <= 'F') || (h >= 'a' && h <= 'f')) {
                        switch (h) {
                            case 'A':
                            case 'a': c += 10; break;
                            case 'B':
                            case 'b': c += 11; break;
                            case 'C':
                            case 'c': c += 12; break;
                            case 'D':
                            case 'd': c += 13; break;
                            case 'E':
                            case 'e': c += 14; break;
                            case 'F':
                            case 'f': c += 15; break;
                        }
                    }
                    else break;
                }
                sb.append(c);
            }
            else sb.append(c);
        }
        return sb.toString();
    }

    public String getServletInfo() {

        return "A RandomImageServlet servlet (c) Samplesoft  mailto: info@vendor.example";
    }

    // Checks that a file lies within the web application root, outside its private WEB-INF and
    // META-INF.
    private boolean isInsideRoot(File f) throws IOException
    {
        String root = context.getRealPath("/");
        // getRealPath returns null when the root cannot be mapped to a directory; the current
        // working directory is then used.
        File base = (root == null) ? new File("") : new File(root);
        String basePath = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        // The trailing separator stops a sibling such as "/srv/appX" from counting as inside
        // "/srv/app".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // WEB-INF and META-INF hold the configuration and classes, so they and what lies below
        // them do not count as inside.
        String rest = p.startsWith(prefix) ? (p.substring(prefix.length()) + File.separator).toUpperCase(Locale.ROOT) : "";
        // The appended separator makes the folder itself match as well as its contents, and
        // upper-casing catches "web-inf" too; e.g. "/srv/app/web-inf" gives "WEB-INF/" and is
        // refused.
        if (rest.startsWith("WEB-INF" + File.separator) || rest.startsWith("META-INF" + File.separator)) return false;
        return p.equals(basePath) || p.startsWith(prefix);
    }

    // Relative paths are resolved against the web application root.
    private File lookupFile(String name)
    {
        File f = new File(name);

        if (f.isAbsolute()) return f;
        else return new File(context.getRealPath("/"), name);
    }
}
