// Stand-in for the URL handler that LibraryExtractor.resourceUrl gives to its resource URLs:
// the real one can't be had here. It opens the same URL through the JDK's own handler for its protocol.
package ipe.efl;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL(url.toExternalForm()).openConnection();
    }
}
