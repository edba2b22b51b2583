/*
 * Lets Flying Saucer draw images held inline in the page as well as fetched ones. The single
 * override checks each box's element and either builds an iText image from the decoded bytes or
 * hands the call to the inherited factory unchanged. Apart from the logger, the factory keeps no
 * state between calls.
 */
package com.belvenix.contentexport;

import com.belvenix.log.Logger;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.codec.Base64;

import org.w3c.dom.Element;
import org.xhtmlrenderer.extend.FSImage;
import org.xhtmlrenderer.extend.ReplacedElement;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.layout.LayoutContext;
import org.xhtmlrenderer.pdf.ITextFSImage;
import org.xhtmlrenderer.pdf.ITextImageElement;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextReplacedElementFactory;
import org.xhtmlrenderer.render.BlockBox;

/**
 * Draws an &lt;img&gt; whose src is a base64 `data:` URI from the decoded image; every other element is left to
 * Flying Saucer's own factory, which loads images through the user agent.
 */
public class B64ImgReplacedElementFactory extends ITextReplacedElementFactory {

    private static final String BASE64_MARK = ";base64,";

    private Logger log = new Logger(B64ImgReplacedElementFactory.class.getName());

    public B64ImgReplacedElementFactory(ITextOutputDevice outputDevice) {
        super(outputDevice);
    }

    @Override
    public ReplacedElement createReplacedElement(LayoutContext c, BlockBox box, UserAgentCallback uac, int cssWidth, int cssHeight) {
        Element e = box.getElement();
        // A missing element or a non-img element gets an empty src, which fails the "data:" test
        // below, so it always goes to the parent factory. This also means e is never null past the
        // check.
        String src = e == null || !e.getNodeName().equals("img") ? "" : e.getAttribute("src");
        int markPos = src.indexOf(BASE64_MARK);
        // Both tests are needed: a data URI without ";base64," is not decoded here. For
        // "data:image/png;base64,AAAA" the mark is at 14, and the payload starts at 14 + 8 = 22.
        if (!src.startsWith("data:") || markPos < 0) {
            return super.createReplacedElement(c, box, uac, cssWidth, cssHeight);
        }
        try {
            Image img = Image.getInstance(Base64.decode(src.substring(markPos + BASE64_MARK.length())));
            float factor = c.getSharedContext().getDotsPerPixel();
            // Converts pixel size into layout dots: with a factor of 20, a 5x4 image becomes
            // 100x80.
            img.scaleAbsolute(img.getPlainWidth() * factor, img.getPlainHeight() * factor);
            FSImage fsImage = new ITextFSImage(img);
            // -1 means no CSS size; if either dimension is set, both values go to scale as given.
            if (cssWidth != -1 || cssHeight != -1) {
                fsImage.scale(cssWidth, cssHeight);
            }
            return new ITextImageElement(fsImage);
        } catch (Exception ex) {
            // A bad payload is logged and yields null, not a fallback to the parent factory.
            log.error("Can't read data URI image of element <" + e.getNodeName() + ">", ex);
            return null;
        }
    }
}
