/*
 * Checks PdfExport by rendering HTML through getPdfRenderer and reading the result back with
 * PDFBox. The helper export fills the text and image-size fields from the PDF, and each test
 * asserts on them. The settings map picks the skin, or adds a default skin or an extra stylesheet.
 */
package com.belvenix.contentexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Jobs 2 to 6, through PdfExport on the skins under src/test/resources/webroot (see the tests' server.properties).
 */
public class PdfExportTest {

    /**
     * The tests expect this page to show "Skin rule applied" and a 3x2 image when the skin is
     * found. When it is not found, only the word "page" remains.
     */
    private static final String SKINNED_PAGE = "<p class='skinned'> page</p><img src='images/x.png'/>";
    /**
     * The data-URI test expects this image to be listed as 5x4, beside the 3x2 skin image.
     */
    private static final String PNG_5X4 = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAUAAAAECAIAAADJUWIXAAAAEElEQVR4XmNgWMWAgkjkAwCpTw1JBcY1LgAAAABJRU5ErkJggg==";

    private String text;
    /**
     * Grows with every export while text is overwritten, so a test that exports twice must clear
     * it in between.
     */
    private List<String> imageSizes = new ArrayList<>();

    /**
     * Renders into memory, reloads the bytes, and takes the text of all pages. It then records,
     * for each page, the pixel width and height of every XObject in its resources. The cast takes
     * every such XObject to be an image.
     */
    private void export(String html, Map<String, Object> settings) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PdfExport().getPdfRenderer(html, settings).createPDF(out);
        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            text = new PDFTextStripper().getText(doc);
            for (PDPage page : doc.getPages()) {
                for (COSName name : page.getResources().getXObjectNames()) {
                    PDImageXObject image = (PDImageXObject) page.getResources().getXObject(name);
                    imageSizes.add(image.getWidth() + "x" + image.getHeight());
                }
            }
        }
    }

    /**
     * Returns a mutable map, so tests can add more keys.
     */
    private static Map<String, Object> settings(String key, String value) {
        Map<String, Object> settings = new HashMap<>();
        settings.put(key, value);
        return settings;
    }

    @Test
    public void writesThePdfToAStreamInTheConfiguredCharset() throws Exception {
        ITextRenderer renderer = new PdfExport().getPdfRenderer("<p>Grüße</p>", settings("skinName", "Tahoe"));
        // Reads the meta elements of the parsed document that the renderer holds.
        NodeList metas = renderer.getRootBox().getElement().getOwnerDocument().getElementsByTagName("meta");
        String contents = "";
        for (int i = 0; i < metas.getLength(); i++) {
            contents += ((Element) metas.item(i)).getAttribute("content") + ";";
        }
        // Each content value is followed by ";", so this passes only when a content ends with that
        // charset. For example, "text/html; charset=ISO-8859-1" becomes "text/html;
        // charset=ISO-8859-1;".
        assertTrue(contents, contents.contains("charset=ISO-8859-1;"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        renderer.createPDF(out);
        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            // The umlauts and ß must survive the round trip through the PDF.
            assertEquals("Grüße", new PDFTextStripper().getText(doc).trim());
        }
    }

    @Test
    public void findsSkinStylesAndImagesInTheSkinFolder() throws Exception {
        export(SKINNED_PAGE, settings("skinName", "Tahoe"));
        assertTrue(text, text.contains("Skin rule applied"));
        assertEquals("[3x2]", imageSizes.toString());
    }

    @Test
    public void namesTheSkinFolderByDefaultSkinNameOrLocation() throws Exception {
        // An empty skinName with defaultSkinName set must still find the skin folder.
        Map<String, Object> settings = settings("skinName", "");
        settings.put("defaultSkinName", "isomorphic/skins/Tahoe");
        export(SKINNED_PAGE, settings);
        assertTrue(text, text.contains("Skin rule applied"));

        imageSizes.clear();
        // The "Moved" skin is expected to yield the same stylesheet and 3x2 image as Tahoe.
        export(SKINNED_PAGE, settings("skinName", "Moved"));
        assertTrue(text, text.contains("Skin rule applied"));
        assertEquals("[3x2]", imageSizes.toString());
    }

    @Test
    public void leavesOutResourcesFoundNowhere() throws Exception {
        export(SKINNED_PAGE, settings("skinName", "Missing"));
        // The leading space is trimmed, leaving only "page". With no images, the list stays empty.
        assertEquals("page", text.trim());
        assertEquals("[]", imageSizes.toString());
    }

    @Test
    public void findsExtraStyleSheetsAndTheirImagesInTheirOwnFolders() throws Exception {
        Map<String, Object> settings = settings("skinName", "Extra");
        settings.put("externalStylesheet", "src/test/resources/webroot/ext/ext.css");
        export("<p class='extra'> page</p><p class='ext'> page</p>", settings);
        assertTrue(text, text.contains("Extra rule applied") && text.contains("External rule applied"));
        // Both rules must show, and exactly one image, 2x3, must be drawn.
        assertEquals("[2x3]", imageSizes.toString());
    }

    @Test
    public void drawsEachInlineSvgAsAnImageOfItsSize() throws Exception {
        // The second svg holds a nested svg. The test expects only the outer one as an image
        // (9x8), so there are two images in total, not three.
        export("<p>before</p><svg xmlns='http://www.w3.org/2000/svg' width='7' height='6'><rect width='7' height='6'/></svg>"
                + "<svg xmlns='http://www.w3.org/2000/svg' width='9' height='8'><svg width='4' height='4'><rect width='4' height='4'/></svg></svg>"
                + "<p>after</p>", settings("skinName", "Tahoe"));
        assertTrue(text, text.contains("before") && text.contains("after"));
        assertEquals(2, imageSizes.size());
        assertTrue(imageSizes.toString(), imageSizes.contains("7x6") && imageSizes.contains("9x8"));
    }

    @Test
    public void failsOnAnSvgThatIsNeverClosed() throws Exception {
        try {
            // The closing tag lacks its ">", so getPdfRenderer must throw an IOException naming
            // the missing svg tag.
            new PdfExport().getPdfRenderer("<svg width='7' height='6'><rect width='7' height='6'/></svg", settings("skinName", "Tahoe"));
            fail("an unclosed <svg> was accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("No closing `svg` tag"));
        }
    }

    @Test
    public void drawsDataUriImagesBesideSkinImages() throws Exception {
        export("<img src='" + PNG_5X4 + "'/><img src='images/x.png'/>", settings("skinName", "Tahoe"));
        assertEquals(2, imageSizes.size());
        assertTrue(imageSizes.toString(), imageSizes.contains("5x4") && imageSizes.contains("3x2"));
    }
}
