package com.belvenix.contentexport;

import com.belvenix.log.Logger;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGLength;
import org.w3c.dom.svg.SVGRect;
import org.w3c.dom.svg.SVGSVGElement;

/**
 * Represents an SVG image. Contains access to the SVG document representation, as well as to the SVG graphics context.
 * Contains helper methods to access metadata and create rasterized image.
 */
public final class SvgImage {

    private final SVGDocument document;
    private final GraphicsNode rootNode;

    /**
     * Builds the graphics tree once, at construction, so invalid SVG fails in the constructor.
     */
    private static GraphicsNode getRootNode(SVGDocument document) {
        // TODO: understand what's the UserAgent for
        UserAgentAdapter userAgentAdapter = new UserAgentAdapter();
        BridgeContext bridgeContext = new BridgeContext(userAgentAdapter);
        GVTBuilder builder = new GVTBuilder();
        return builder.build(bridgeContext, document);
    }

    public SvgImage(String svgString) throws IOException {
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
        // The markup must parse as a single SVG document, or the cast fails.
        document = (SVGDocument) factory.createDocument(null, new StringReader(svgString));
        rootNode = getRootNode(document);
    }

    public SvgImage(SVGDocument document) {
        this.document = document;
        this.rootNode = getRootNode(document);
    }

    public final SVGDocument getSvgDocument() {
        return document;
    }

    public final GraphicsNode getRootSvgNode() {
        return rootNode;
    }

    /**
     * Returns null instead of throwing when the viewBox chain yields null.
     */
    public final Rectangle2D getViewBox() {
        final SVGSVGElement svgElem = (SVGSVGElement) document.getDocumentElement();
        try {
            final SVGRect viewBoxRect = svgElem.getViewBox().getBaseVal();

            return new Rectangle2D.Float(viewBoxRect.getX(), viewBoxRect.getY(), viewBoxRect.getWidth(), viewBoxRect.getHeight());
        } catch (NullPointerException ex) {
            return null;
        }
    }

    public final Rectangle2D getDimensionsPx() {
        return getDimensions(SVGLength.SVG_LENGTHTYPE_PX);
    }

    /**
     * Converts the document's own base lengths to unitType in place, so later reads see that unit.
     */
    public final Rectangle2D getDimensions(short unitType) {
        SVGSVGElement svgElem = (SVGSVGElement) document.getDocumentElement();
        SVGLength xLen = svgElem.getX().getBaseVal();
        SVGLength yLen = svgElem.getY().getBaseVal();
        SVGLength widthLen = svgElem.getWidth().getBaseVal();
        SVGLength heightLen = svgElem.getHeight().getBaseVal();

        xLen.convertToSpecifiedUnits(unitType);
        yLen.convertToSpecifiedUnits(unitType);
        widthLen.convertToSpecifiedUnits(unitType);
        heightLen.convertToSpecifiedUnits(unitType);

        return new Rectangle2D.Float(xLen.getValueInSpecifiedUnits(), yLen.getValueInSpecifiedUnits(),
                widthLen.getValueInSpecifiedUnits(), heightLen.getValueInSpecifiedUnits());
    }

    /**
     * Create an image with the appropriate width and height.
     * The default implementation just creates a white image with the same
     * dimensions of `getDimensionsPx`, and draws the `getRootSvgNode()` on it.
     * If you want to change the technique, or add more effects, feel free too.
     *
     * @param log
     * @return The SVG image as a raster image.
     */
    public BufferedImage createImage(Logger log) {
        Rectangle2D dimensions = getDimensionsPx();
        // Rounds up, e.g. 100.2 px gives 101. A width or height of 0 makes BufferedImage throw.
        int imageWidth = (int) Math.ceil(dimensions.getWidth());
        int imageHeight = (int) Math.ceil(dimensions.getHeight());

        BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();
        // The image has no alpha and starts black, so it is filled white before painting.
        // Transparent SVG areas end up white.
        g2d.setPaint(Color.WHITE);
        g2d.fillRect(0, 0, imageWidth, imageHeight); // white background

        // Hints must be set before paint to take effect.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHintsKeyExt.KEY_TRANSCODING, "Printing");
        this.rootNode.paint(g2d);
        g2d.dispose();

        return bufferedImage;
    }
}
