/*
 * Supplies the PDF renderer with stylesheets and images. resolveAndOpenStream first opens the
 * resolved URI as a URL, then falls back to the main directory given at construction, and then to
 * each extra directory in list order. getImageResource reads images through it, scales them by the
 * shared context's dots per pixel and caches them by resolved URI. Because of that scaling,
 * setSharedContext must run before any image loads.
 */
package com.belvenix.contentexport;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFSImage;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextUserAgent;
import org.xhtmlrenderer.resource.ImageResource;

public class ResourceLoader extends ITextUserAgent {
    /**
     * The length check keeps substring from throwing when str is shorter than prefix.
     */
    private static boolean startsWithIgnoreCase(String str, String prefix) {
        if (str.length() < prefix.length())
            return false;

        return str.substring(0, prefix.length()).equalsIgnoreCase(prefix);
    }

    /**
     * Used as a plain string prefix, so it needs a trailing separator, as the skin directory
     * passed by PdfExport has.
     */
    private String resource = "";
    private List<String> extraResources;
    private Logger log = new Logger(ResourceLoader.class.getName());
    private SharedContext sharedContext;

    public ResourceLoader(ITextOutputDevice outputDevice, String resource, List<String> extraResources) {
        super(outputDevice);
        this.resource = resource;
        this.extraResources = extraResources;
    }

    /**
     * Returns an open stream, or null when every source fails; nothing is thrown.
     */
    @Override
    protected InputStream resolveAndOpenStream(String uri) {
        InputStream is = null;
        String resolvedURL = resolveURI(uri);
        Object firstWarningObj = null;
        try {
            is = new URL(resolvedURL).openStream();
        } catch (MalformedURLException e) {
            log.warn("Malformed URL " + resolvedURL);
        } catch (IOException e) {
            // This error is kept and logged only if the main directory also fails. A missing file
            // over http is reported as a 404.
            firstWarningObj = e;
            if (e instanceof FileNotFoundException && startsWithIgnoreCase(resolvedURL, "http")) {
                firstWarningObj = "java.io.IOException: Server returned HTTP response code: 404";
            }
        }

        if (is == null) {
            String resourceFinal = "";
            String resourceName = "";
            String[] split = null;
            // For non-CSS URIs the name is the text after the last "images", placed under resource
            // + images. So .../skins/X/images/grid/a.png becomes resource + images/grid/a.png, and
            // a URI without "images" is appended whole.
            if (!uri.contains(".css")) {
                resourceFinal = resource + "images";
                split = uri.split("images");
            } else {
                resourceFinal = resource;
                // CSS uses the last path segment, for example resource + skin_styles.css.
                split = uri.split("/");
            }
            try {
                resourceName = split[split.length - 1];
                ISCFile iscFile = new ISCFile(resourceFinal + resourceName);
                is = iscFile.getInputStream();
            } catch (Exception e) {
                if (firstWarningObj != null) {
                    log.warn("Failed to download " + resolvedURL, firstWarningObj);
                }
                // Each extra directory gets the same mapping. The first one whose lookup throws
                // nothing ends the search, and exceptions from the others are dropped. When the
                // list is null, one warning carrying the main error is logged instead.
                if (extraResources != null) {
                    log.info("Resource not found in main path. Error: " + e.getMessage() + ". Searching in alternative paths");
                    for (int i = 0; i < extraResources.size(); i++) {
                        String extraResource = extraResources.get(i);
                        if (!uri.contains(".css")) {
                            resourceFinal = extraResource + "images";
                            split = uri.split("images");

                        } else {
                            resourceFinal = extraResource;
                            split = uri.split("/");
                        }
                        try {
                            resourceName = split[split.length - 1];
                            is = super.resolveAndOpenStream(resourceFinal + resourceName);
                            if (is == null) {
                                ISCFile iscFile = new ISCFile(resourceFinal + resourceName);
                                is = iscFile.getInputStream();
                            }
                            log.info("Resource '" + resourceName + "' found in an alternative path");
                            break;
                        } catch (Exception er) {
                            //TODO: lanzar info si no se encuentra el archivo en la ruta alterna?
                        }
                    }
                    if (is == null) {
                        // resourceName is the name mapped for the last directory tried.
                        log.warn("Resource '" + resourceName + "' not found in main path or any alternative path.");
                    }
                } else {
                    log.warn("Resource '" + resourceName + "' not found", e);
                }
            }
        }
        return is;
    }

    /**
     * A failed load returns an ImageResource wrapping null and is not cached, so later requests
     * for the same URI try again.
     */
    public ImageResource getImageResource(String uri) {
        ImageResource imageResource = null;

        uri = resolveURI(uri);
        imageResource = (ImageResource) _imageCache.get(uri);
        if (imageResource == null) {
            InputStream is = resolveAndOpenStream(uri);
            if (is != null) {
                try {
                    // The whole stream is buffered because Image.getInstance is given a byte
                    // array.
                    final int size = 1024;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[size];
                    int len;
                    while ((len = is.read(buf, 0, size)) != -1) {
                        bos.write(buf, 0, len);
                    }
                    buf = bos.toByteArray();

                    Image img = Image.getInstance(buf);

                    scaleToOutputResolution(img);

                    imageResource = new ImageResource(new ITextFSImage(img));
                    _imageCache.put(uri, imageResource);
                } catch (IOException e) {
                    log.error("Can't read image file; unexpected problem for URI '" + uri + "'", e);
                } catch (BadElementException e) {
                    log.error("Can't read image file; unexpected problem for URI '" + uri + "'", e);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        if (imageResource == null) {
            imageResource = new ImageResource(null);
        }
        return imageResource;
    }

    /**
     * Scales the image to the resolution of the output device.
     */
    private void scaleToOutputResolution(Image image) {
        // Fails if setSharedContext was never called. With a factor of 20, a 100 by 50 pixel image
        // is scaled to 2000 by 1000.
        float factor = sharedContext.getDotsPerPixel();
        image.scaleAbsolute(image.getPlainWidth() * factor, image.getPlainHeight() * factor);
    }

    @Override
    public void setSharedContext(SharedContext sharedContext) {
        // Kept here for scaleToOutputResolution and also passed on to the base class.
        this.sharedContext = sharedContext;
        super.setSharedContext(sharedContext);
    }

    public SharedContext getSharedContext() {
        return sharedContext;
    }

}
