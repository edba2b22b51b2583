package com.belvenix.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Base of the framework's server-side classes: gives them the server settings.
 */
public class Base {

    /**
     * The settings read from `server.properties` on the class path; an unset key gives null.
     */
    public static final Properties config = new Properties();

    static {
        try (InputStream in = Base.class.getResourceAsStream("/server.properties")) {
            config.load(in);
        } catch (IOException e) {
            // A settings file that can't be read fails class initialization, so no subclass loads
            // without its settings.
            throw new ExceptionInInitializerError(e);
        }
    }
}
