package com.belvenix.rpc;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Turns the HTML that a client sends, with its settings, into a PDF written to the response.
 */
public interface IPdfExporter {

    /**
     * The raw Map holds the settings by name, such as skinName. The response is written by the
     * implementation.
     */
    void getPdfObject(String html, Map settings, HttpServletResponse response, RPCManager rpcManager) throws Exception;
}
