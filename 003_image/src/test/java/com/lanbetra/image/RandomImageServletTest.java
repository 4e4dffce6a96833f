/*
 * Copies the webapp into a temporary folder, adds test folders beside its images, and runs the
 * copy in Jetty so /random can be asked for a random file of a named folder. Each test builds a
 * query. body checks the status, the Content-Length, the no-cache headers, and returns the bytes
 * so they can be compared with the source files. The cases cover both images of the default
 * folder, a percent-encoded folder name with a subfolder, a file without extension, and folders
 * that must answer 404.
 */
package com.lanbetra.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a temporary copy of the webapp, with its own web.xml and some extra folders, in an
 * embedded Jetty and sends it real requests.
 */
public class RandomImageServletTest {

    /**
     * As a class rule the folder exists before start runs and is removed after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final Path IMAGES = Paths.get("src/main/webapp/images");
    private static Server server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        Path src = Paths.get("src/main/webapp");
        Path root = tmp.getRoot().toPath();
        // Files.walk lists each folder before its contents, so copying a folder first creates it
        // empty and its files can then be copied into it; src itself is skipped because root
        // already exists.
        try (Stream<Path> all = Files.walk(src)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                if (!p.equals(src)) Files.copy(p, root.resolve(src.relativize(p).toString()));
            }
        }
        // The space tests decoding of the query; the only file here is blank.gif, so any other
        // answer would mean the subfolder was picked.
        Files.createDirectory(root.resolve("my pics"));
        Files.copy(IMAGES.resolve("blank.gif"), root.resolve("my pics/blank.gif"));
        Files.createDirectory(root.resolve("my pics/sub"));
        // A folder named like an extension, holding a file whose name has none.
        Files.createDirectory(root.resolve("png"));
        Files.write(root.resolve("png/notes"), "notes".getBytes("UTF-8"));

        server = new Server(0);
        server.setHandler(new WebAppContext(root.toString(), "/"));
        server.start();
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/random";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpURLConnection get(String query) throws Exception {
        return (HttpURLConnection) new URL(url + query).openConnection();
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        }
        // The declared Content-Length must match the bytes actually read to the end of the stream.
        assertEquals(out.size(), c.getContentLength());
        assertEquals("0", c.getHeaderField("Expires"));
        assertEquals("no-cache, must-revalidate", c.getHeaderField("Cache-Control"));
        return out.toByteArray();
    }

    @Test
    public void answersEachImageOfTheFolderWithItsType() throws Exception {
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 40 && seen.size() < 2; i++) {
            HttpURLConnection c = get("");
            byte[] data = body(c);
            // Any type but GIF is taken for blank.png, whose name then gives the expected type:
            // "blank.png".substring(6) is "png", so image/png.
            String name = c.getContentType().equals("image/gif") ? "blank.gif" : "blank.png";
            assertEquals("image/" + name.substring(6), c.getContentType());
            assertArrayEquals(Files.readAllBytes(IMAGES.resolve(name)), data);
            seen.add(name);
        }
        assertEquals(2, seen.size());
    }

    @Test
    public void decodesTheQueryFolderAndSkipsItsSubfolder() throws Exception {
        for (int i = 0; i < 20; i++) {
            HttpURLConnection c = get("?my%20pics");
            assertArrayEquals(Files.readAllBytes(IMAGES.resolve("blank.gif")), body(c));
            assertEquals("image/gif", c.getContentType());
        }
    }

    @Test
    public void fileWithoutExtensionIsOctetStream() throws Exception {
        HttpURLConnection c = get("?png");
        assertEquals("notes", new String(body(c), "UTF-8"));
        assertEquals("application/octet-stream", c.getContentType());
    }

    @Test
    public void outsidePrivateMissingAndNonFolderAnswer404() throws Exception {
        // In order: a path leaving the webapp root, the private WEB-INF folder, a missing folder,
        // and a file instead of a folder.
        for (String q : new String[] {"?..", "?WEB-INF", "?nothere", "?images/blank.png"}) {
            assertEquals(q, 404, get(q).getResponseCode());
        }
    }
}
