/*
 * Opens an HTTP stream to a zip archive and reads entries in order until the named one is found.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Fetches a zip archive over HTTP and opens one of its entries. */
public class ZipLoader {
  private final URL url;

  public ZipLoader(String host, int port, String path) throws IOException {
    url = new URL("http", host, port, path);
  }

  public InputStream openEntry(String name) throws IOException {
    // The ZipInputStream itself is returned, so reads give only that entry's bytes, and closing it
    // closes the connection too.
    ZipInputStream zip = new ZipInputStream(url.openStream());
    for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
      if (entry.getName().equals(name)) {
        return zip;
      }
    }
    zip.close();
    throw new IOException("no entry " + name + " in " + url);
  }
}
