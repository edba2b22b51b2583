/*
 * Builds SvgImage from an inline SVG string and checks its viewBox, its sizes in pixels and
 * millimetres, and its raster.
 */
package com.belvenix.contentexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvenix.log.Logger;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;
import org.w3c.dom.svg.SVGLength;

/**
 * Job 7: SvgImage on its own.
 */
public class SvgImageTest {

    /**
     * The %s takes an optional viewBox attribute. The page is 1in by 0.5in, with a blue 10x10 rect
     * at the origin.
     */
    private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='1in' height='0.5in'%s>"
            + "<rect x='0' y='0' width='10' height='10' fill='#0000ff'/></svg>";

    @Test
    public void givesViewBoxSizeAndRasterImage() throws Exception {
        SvgImage img = new SvgImage(String.format(SVG, " viewBox='0 0 20 10'"));
        assertEquals(new Rectangle2D.Float(0, 0, 20, 10), img.getViewBox());
        // 1in and 0.5in are expected as 96 and 48 px. The 25.4 below is 1in in mm.
        assertEquals(new Rectangle2D.Float(0, 0, 96, 48), img.getDimensionsPx());
        assertEquals(25.4, img.getDimensions(SVGLength.SVG_LENGTHTYPE_MM).getWidth(), 0.01);

        BufferedImage raster = img.createImage(new Logger(SvgImageTest.class.getName()));
        assertEquals(96, raster.getWidth());
        assertEquals(48, raster.getHeight());
        // The viewBox width of 20 maps onto 96 px, a scale of 4.8, so the rect covers 48x48 px.
        // Point (10,10) falls inside it, while (90,40) lies past x = 48 and stays white.
        assertEquals(0x0000ff, raster.getRGB(10, 10) & 0xffffff);
        assertEquals(0xffffff, raster.getRGB(90, 40) & 0xffffff);
    }

    @Test
    public void hasNoViewBoxWhenTheSvgSetsNone() throws Exception {
        assertNull(new SvgImage(String.format(SVG, "")).getViewBox());
    }
}
