package com.belvenix.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file of the server's file system, named by its path.
 */
public class ISCFile {

    private final String path;

    public ISCFile(String path) {
        this.path = path;
    }

    /**
     * Opens the file; throws a FileNotFoundException when there is none at the path.
     */
    public InputStream getInputStream() throws IOException {
        // Each call opens a new stream, and the caller must close it.
        return new FileInputStream(path);
    }
}
