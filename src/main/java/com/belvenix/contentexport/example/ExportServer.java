package com.belvenix.contentexport.example;

import com.belvenix.contentexport.PdfExport;
import com.belvenix.rpc.IPdfExporter;
import com.belvenix.rpc.RPCManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example host: does the part of the server framework that calls the exporter, and no more. An embedded Jetty on
 * localhost whose one servlet, at /export, puts the POSTed form fields into the settings map and answers with the
 * PDF of the field `html`.
 */
public class ExportServer {

    public static void main(String[] args) throws Exception {
        Server server = createServer(8080);
        server.start();
        server.join();
    }

    /**
     * Port 0 lets the system pick a free port. The test reads the real port back from the
     * connector.
     */
    static Server createServer(int port) {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Bound to localhost only, so other hosts can't reach the example.
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(ExportServlet.class, "/export");
        server.setHandler(context);
        return server;
    }

    public static class ExportServlet extends HttpServlet {

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            Map<String, Object> settings = new HashMap<>();
            for (Map.Entry<String, String[]> field : request.getParameterMap().entrySet()) {
                // Only the first value of a repeated field is kept. Every field, html included,
                // goes into the settings.
                settings.put(field.getKey(), field.getValue()[0]);
            }
            IPdfExporter exporter = new PdfExport();
            try {
                // The exporter gets the response and writes the PDF and its headers itself. Its
                // exceptions become a ServletException.
                exporter.getPdfObject(request.getParameter("html"), settings, response, new RPCManager());
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }
}
