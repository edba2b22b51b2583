/*
 * Turns an HTML fragment into a PDF download. getPdfObject gets a laid-out renderer from
 * getPdfRenderer and streams the PDF into the HTTP response. getPdfRenderer wraps the fragment in
 * a full page that links the skin stylesheet and up to two extra stylesheets, and swaps each
 * inline SVG for a PNG data-URI image. It then parses the page with Tidy and lets a ResourceLoader
 * fetch stylesheets and images from the skin directory, falling back to the stylesheet
 * directories.
 */
package com.belvenix.contentexport;

import com.belvenix.base.Base;
import com.belvenix.log.Logger;
import com.belvenix.rpc.IPdfExporter;
import com.belvenix.rpc.RPCManager;
import com.lowagie.text.pdf.codec.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class PdfExport extends Base implements IPdfExporter {

    @Override
    public void getPdfObject(String html, Map settings, HttpServletResponse response, RPCManager rpcManager) throws Exception {
        ITextRenderer renderer = getPdfRenderer(html, settings);
        rpcManager.doCustomResponse();
        String pdfName = settings.get("pdfName") == null ? "export" : settings.get("pdfName").toString();
        response.addHeader("content-disposition", "attachment;filename=" + pdfName + ".pdf");
        response.setContentType("application/pdf");
        OutputStream os = response.getOutputStream();
        renderer.createPDF(os);
        os.close();
    }

    /**
     * Returns a renderer that already has its document and has been laid out, so the caller only
     * calls createPDF.
     */
    public ITextRenderer getPdfRenderer(String html, Map settings) throws Exception {
        Logger log = new Logger(PdfExport.class.getName());

        StringBuilder htmlFinal = new StringBuilder();
        String charSet = config.get("contentExport.charset") == null ?
                "UTF-8" : config.get("contentExport.charset").toString();
        log.info("CharSet used: " + charSet);
        String skinName = settings.get("skinName") == null ? "" : settings.get("skinName").toString();
        String dirSkin = "";
        String webRoot = config.get("webRoot").toString();
        // Without a configured location, the skin directory sits under the
        // isomorphicPathRootRelative folder. An empty skinName takes the last segment of
        // defaultSkinName, so a/b/Tahoe gives webRoot/<that folder>/skins/Tahoe/.
        if (config.get("skin." + skinName + ".location") == null) {
            if (skinName.equalsIgnoreCase("")) {
                String[] parts = settings.get("defaultSkinName").toString().split("/");
                skinName = parts[parts.length - 1];
            }
            dirSkin = webRoot + "/" + config.get("isomorphicPathRootRelative").toString() + "/skins/" + skinName + "/";
        } else {
            dirSkin = webRoot + "/" + config.get("skin." + skinName + ".location").toString() + "/";
        }
        String pathExtraStyleSheet = "";
        String nameExtraStyleSheet = "";
        List<String> extraResources = new ArrayList<>();
        // The stylesheet path is split at its last slash. With webRoot /srv/app and css/extra.css,
        // /srv/app/css/ becomes a lookup path and only extra.css goes into the link, so
        // ResourceLoader finds the file through that path.
        if (config.get("skin." + skinName + ".extraStyleSheet") != null) {
            String extraStyleSheet = webRoot + "/" +
                    config.get("skin." + skinName + ".extraStyleSheet").toString();
            int posLastIndex = extraStyleSheet.lastIndexOf("/");
            pathExtraStyleSheet = extraStyleSheet.substring(0, posLastIndex + 1);
            nameExtraStyleSheet = extraStyleSheet.substring(posLastIndex + 1, extraStyleSheet.length());
        }

        htmlFinal.append("<html>");
        htmlFinal.append("<head>");
        htmlFinal.append("<meta HTTP-EQUIV='Content-Type' content='text/html; charset=" + charSet + "'/>");
        // This is a bare name. ResourceLoader maps a .css request to its last path segment inside
        // the skin directory.
        htmlFinal.append("<link type='text/css' rel='stylesheet' href='skin_styles.css'/>");

        if (!pathExtraStyleSheet.equalsIgnoreCase("")) {
            extraResources.add(pathExtraStyleSheet);
            htmlFinal.append("<link type='text/css' rel='stylesheet' href='" + nameExtraStyleSheet + "'/>");
        }

        // Cleared so the check below reacts only to externalStylesheet.
        pathExtraStyleSheet = "";
        String extraStyleSheet = (String) settings.get("externalStylesheet");
        if (extraStyleSheet != null) {
            // A value with no slash gives lastIndexOf -1 and an empty directory, so that
            // stylesheet is neither linked nor added to the paths.
            int posLastIndex = extraStyleSheet.lastIndexOf("/");
            pathExtraStyleSheet = extraStyleSheet.substring(0, posLastIndex + 1);
            nameExtraStyleSheet = extraStyleSheet.substring(posLastIndex + 1, extraStyleSheet.length());
        }
        if (!pathExtraStyleSheet.equalsIgnoreCase("")) {
            extraResources.add(pathExtraStyleSheet);
            htmlFinal.append("<link type='text/css' rel='stylesheet' href='" + nameExtraStyleSheet + "'/>");
        }

        htmlFinal.append("</head>");
        htmlFinal.append("<body>");

        html = convertAllSvgOccurrencesToBase64(log, html);

        htmlFinal.append(html);

        htmlFinal.append("</body>");
        htmlFinal.append("</html>");

        StringWriter stringWriter = new StringWriter();
        PrintWriter printErr = new PrintWriter(stringWriter);
        Tidy tidy = new Tidy();
        tidy.setInputEncoding(charSet);
        tidy.setOutputEncoding(charSet);
        tidy.setErrout(printErr);
        Document doc = tidy.parseDOM(new StringReader(htmlFinal.toString()), null);
        ITextRenderer renderer = new ITextRenderer();
        // The skin directory is the main lookup path, and the stylesheet directories are the
        // fallbacks.
        ResourceLoader callback = new ResourceLoader(renderer.getOutputDevice(),
                dirSkin,
                extraResources);
        // Must be set before layout, because ResourceLoader scales each image by the shared
        // context's dots per pixel.
        callback.setSharedContext(renderer.getSharedContext());
        renderer.getSharedContext().setUserAgentCallback(callback);

        // support data:uri images
        B64ImgReplacedElementFactory factory = new B64ImgReplacedElementFactory(renderer.getOutputDevice());
        renderer.getSharedContext().setReplacedElementFactory(factory);

        renderer.setDocument(doc, null);
        renderer.layout();
        printErr.flush();
        printErr.close();
        return renderer;
    }

    /**
     * Replace all occurrences of &lt;svg&gt; elements in `html` with &lt;img&gt; elements with base64 data source, according
     * to SVGs images rendering.
     */
    private String convertAllSvgOccurrencesToBase64(Logger log, String html) throws IOException {
        // Holds the last inserted img tag. The loop update resumes searching just after that tag,
        // so converted output is never rescanned.
        String imgHtml;
        for (int startIndex = html.indexOf("<svg"); startIndex >= 0; startIndex = html.indexOf("<svg", startIndex + imgHtml.length())) {
            int endIndex = -1;
            // Counts open svg tags. For <svg><svg></svg></svg> the level goes 1, 2, 1, 0, so only
            // the outer closing tag ends the element.
            int nestLevel = 1;
            // Stops when fewer than six characters remain from ltPos, which keeps each charAt up
            // to ltPos + 5 in range.
            for (int ltPos = html.indexOf('<', startIndex + 1); ltPos != -1 && ltPos + "/svg>".length() < html.length(); ltPos = html.indexOf('<', ltPos + 1)) {
                assert html.charAt(ltPos) == '<';
                char c = html.charAt(ltPos + 1);
                if (c == '/') {
                    if (html.charAt(ltPos + 2) == 's' && html.charAt(ltPos + 3) == 'v' && html.charAt(ltPos + 4) == 'g' && html.charAt(ltPos + 5) == '>') {
                        if (--nestLevel == 0) {
                            endIndex = ltPos + "</svg>".length();
                            break;
                        }
                    }
                } else if (c == 's' && html.charAt(ltPos + 2) == 'v' && html.charAt(ltPos + 3) == 'g') {
                    ++nestLevel;
                }
            }
            // An unclosed svg aborts the whole export instead of leaving raw SVG in the page.
            if (endIndex < 0) {
                throw new IOException("No closing `svg` tag was found corresponding to an opening `svg` tag.");
            } else {
                StringBuilder result = new StringBuilder(html.substring(0, startIndex));
                String svgToConvert = html.substring(startIndex, endIndex);
                log.debug("svgToConvert", svgToConvert);
                imgHtml = convertSvgImages(log, svgToConvert);
                result.append(imgHtml);
                result.append(html.substring(endIndex));
                html = result.toString();
            }
        }

        return html;
    }

    /**
     * Render an inline SVG as a PNG &lt;img&gt; element with base64 data source.
     */
    private String convertSvgImages(Logger log, String svgString) throws IOException {
        SvgImage img = new SvgImage(svgString);
        BufferedImage res = img.createImage(log);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(res, "png", baos);
        final String encodedImage = Base64.encodeBytes(baos.toByteArray());

        // SvgImage rounds the pixel size up, so an SVG 100.5px wide yields a 101-pixel PNG and
        // width='101'.
        return "<img src='data:image/png;base64," + encodedImage + "' width='" + res.getWidth() + "' height='" + res.getHeight() + "' />";
    }
}
