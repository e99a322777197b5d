package app.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Wraps an asset stream for line and parser reads.
 */
public class StreamWrapper {

    public static InputStream wrap(InputStream stream) {
        return new BufferedInputStream(stream);
    }
}
