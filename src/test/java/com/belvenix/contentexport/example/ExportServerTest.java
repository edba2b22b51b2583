/*
 * Starts the example Jetty server on a free port and posts form data to /export. It checks the
 * content type, the attachment header, and the PDF text. A second post checks the default file
 * name.
 */
package com.belvenix.contentexport.example;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

/**
 * Job 1: the PDF download, through the example's servlet as Jetty runs it.
 */
public class ExportServerTest {

    /**
     * Writing a body turns the request into a POST. The caller reads the status and headers from
     * the returned connection.
     */
    private static HttpURLConnection post(int port, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/export").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        return connection;
    }

    @Test
    public void answersWithThePdfAsAnAttachment() throws Exception {
        // Port 0 lets the system pick a free port. The real one is read back from the connector.
        Server server = ExportServer.createServer(0);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            String form = "skinName=Tahoe&html=" + URLEncoder.encode("<p>Hello PDF</p>", "UTF-8");
            // pdfName names the attachment, giving "report.pdf".
            HttpURLConnection connection = post(port, form + "&pdfName=report");
            assertEquals("application/pdf", connection.getContentType());
            assertEquals("attachment;filename=report.pdf", connection.getHeaderField("content-disposition"));
            try (InputStream in = connection.getInputStream(); PDDocument doc = Loader.loadPDF(new RandomAccessReadBuffer(in))) {
                assertEquals("Hello PDF", new PDFTextStripper().getText(doc).trim());
            }

            connection = post(port, form);
            // Without pdfName, the file name falls back to "export.pdf".
            assertEquals("attachment;filename=export.pdf", connection.getHeaderField("content-disposition"));
        } finally {
            // Stopping in finally frees the port even if an assertion fails.
            server.stop();
        }
    }
}
