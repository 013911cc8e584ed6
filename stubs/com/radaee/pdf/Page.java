// Replacement for the RadaeePDF SDK (com.radaee.pdf, a proprietary native engine that is not served):
// the engine's work is handed to Apache PDFBox. Only the members the app calls are here.
package com.radaee.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a Document. Coordinates are PDF points with the origin at the bottom left of the
 * page as it is shown (crop box, rotation applied), y up. Text is the page's characters in
 * reading order (PDFBox's position sort), with a space put in between words and lines where the
 * page has none; each character has a box {left, bottom, right, top}.
 */
public class Page {
    private final Document document;
    private final int index;
    private volatile boolean cancelled;
    private StringBuilder text;
    private ArrayList<float[]> boxes;
    private ArrayList<a> annotations;

    Page(Document document, int index) {
        this.document = document;
        this.index = index;
    }

    /** Close: drops what was read from the page. */
    public final void a() {
        synchronized (document) {
            text = null;
            boxes = null;
            annotations = null;
        }
    }

    /** RenderCancel: a render running now does not reach the bitmap. */
    public final void b() {
        cancelled = true;
    }

    /** RenderToBmp: draws the page into the bitmap through the matrix, over what it holds. */
    public final void a(Bitmap bmp, Matrix mat) {
        cancelled = false;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D g = image.createGraphics();
        g.setBackground(java.awt.Color.WHITE);
        try {
            synchronized (document) {
                if (document.renderer == null) {
                    return;
                }
                // PDFBox draws the page top down from (0,0) at the given scale; y' = sy * y + dy
                // puts the page top (y = height) at dy + sy * height.
                g.translate(mat.dx, mat.dy + mat.sy * document.c(index));
                document.renderer.renderPageToGraphics(index, g, mat.sx, -mat.sy);
            }
        } catch (IOException e) {
            return;
        } finally {
            g.dispose();
        }
        if (cancelled) {
            return;
        }
        image.getRGB(0, 0, w, h, pixels, 0, w);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** ObjsStart: reads the page's characters and their boxes. */
    public final void d() {
        synchronized (document) {
            if (text != null) {
                return;
            }
            text = new StringBuilder();
            boxes = new ArrayList<float[]>();
            if (document.pd == null) {
                return;
            }
            try {
                CharCollector collector = new CharCollector();
                collector.setSortByPosition(true);
                collector.setStartPage(index + 1);
                collector.setEndPage(index + 1);
                collector.getText(document.pd);
                collector.endLine();
            } catch (IOException e) {
                // the characters read so far stay
            }
            // to y up
            float height = document.c(index);
            for (float[] box : boxes) {
                box[1] = height - box[1];
                box[3] = height - box[3];
            }
        }
    }

    /** ObjsCount: number of characters. */
    public final int e() {
        synchronized (document) {
            d();
            return text.length();
        }
    }

    /** ObjsCharRect: the box {left, bottom, right, top} of a character; out stays as is when there is none. */
    public final void a(int charIndex, float[] out) {
        synchronized (document) {
            d();
            if (charIndex >= 0 && charIndex < boxes.size()) {
                System.arraycopy(boxes.get(charIndex), 0, out, 0, 4);
            }
        }
    }

    /** ObjsString: the text of the characters from (inclusive) to (exclusive). */
    public final String a(int from, int to) {
        synchronized (document) {
            d();
            int start = Math.max(0, Math.min(from, text.length()));
            int end = Math.max(start, Math.min(to, text.length()));
            return text.substring(start, end);
        }
    }

    /**
     * ObjsAlignWord: dir -1 gives the first character of the word holding charIndex; dir 1 gives
     * the first character after it (the space that ends it), or the last character of the page.
     */
    public final int b(int charIndex, int dir) {
        synchronized (document) {
            d();
            int n = text.length();
            if (n == 0) {
                return 0;
            }
            int i = Math.max(0, Math.min(charIndex, n - 1));
            if (dir < 0) {
                while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) {
                    i--;
                }
            } else {
                while (i < n - 1 && !Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
            }
            return i;
        }
    }

    /** FindOpen: the places of query in the page's text; null for an empty query. */
    public final b a(String query, boolean matchCase, boolean wholeWord) {
        synchronized (document) {
            d();
            if (query == null || query.isEmpty()) {
                return null;
            }
            String t = text.toString();
            int n = query.length();
            ArrayList<Integer> hits = new ArrayList<Integer>();
            for (int i = 0; i + n <= t.length(); ) {
                if (t.regionMatches(!matchCase, i, query, 0, n)
                        && (!wholeWord || (!isWordChar(t, i - 1) && !isWordChar(t, i + n)))) {
                    hits.add(i);
                    i += n;
                } else {
                    i++;
                }
            }
            return new b(hits);
        }
    }

    private static boolean isWordChar(String t, int i) {
        return i >= 0 && i < t.length() && Character.isLetterOrDigit(t.charAt(i));
    }

    /** GetAnnotCount. */
    public final int f() {
        synchronized (document) {
            return annotations().size();
        }
    }

    /** GetAnnot: annotation i, or null. */
    public final a a(int i) {
        synchronized (document) {
            List<a> list = annotations();
            return i >= 0 && i < list.size() ? list.get(i) : null;
        }
    }

    private List<a> annotations() {
        if (annotations == null) {
            annotations = new ArrayList<a>();
            PDDocument pd = document.pd;
            if (pd != null) {
                try {
                    PDPage page = pd.getPage(index);
                    for (PDAnnotation annotation : page.getAnnotations()) {
                        int type = 0;
                        int dest = -1;
                        String uri = null;
                        if (annotation instanceof PDAnnotationLink) {
                            PDAnnotationLink link = (PDAnnotationLink) annotation;
                            PDAction action = link.getAction();
                            type = 2;
                            dest = destinationPage(pd, link.getDestination(), action);
                            if (action instanceof PDActionURI) {
                                uri = ((PDActionURI) action).getURI();
                            }
                        }
                        annotations.add(new a(type, shownRect(page, annotation.getRectangle()), dest, uri));
                    }
                } catch (IOException e) {
                }
            }
        }
        return annotations;
    }

    private static int destinationPage(PDDocument pd, PDDestination dest, PDAction action) throws IOException {
        if (dest == null && action instanceof PDActionGoTo) {
            dest = ((PDActionGoTo) action).getDestination();
        }
        if (dest instanceof PDNamedDestination) {
            dest = pd.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
        }
        return dest instanceof PDPageDestination ? ((PDPageDestination) dest).retrievePageNumber() : -1;
    }

    /** A rectangle of the page's user space as {left, bottom, right, top} on the page as shown. */
    private static float[] shownRect(PDPage page, PDRectangle rect) {
        if (rect == null) {
            return new float[4];
        }
        PDRectangle crop = page.getCropBox();
        float[] p = shownPoint(page, crop, rect.getLowerLeftX(), rect.getLowerLeftY());
        float[] q = shownPoint(page, crop, rect.getUpperRightX(), rect.getUpperRightY());
        return new float[]{Math.min(p[0], q[0]), Math.min(p[1], q[1]), Math.max(p[0], q[0]), Math.max(p[1], q[1])};
    }

    private static float[] shownPoint(PDPage page, PDRectangle crop, float x, float y) {
        float u = x - crop.getLowerLeftX();
        float v = y - crop.getLowerLeftY();
        switch (((page.getRotation() % 360) + 360) % 360) {
            case 90:
                return new float[]{v, crop.getWidth() - u};
            case 180:
                return new float[]{crop.getWidth() - u, crop.getHeight() - v};
            case 270:
                return new float[]{crop.getHeight() - v, u};
            default:
                return new float[]{u, v};
        }
    }

    /**
     * Collects the characters PDFBox finds, boxes y down while reading. All characters of one
     * line get the line's top and bottom, so a line is one run of equal tops.
     */
    private final class CharCollector extends PDFTextStripper {
        private int lineStart;

        CharCollector() throws IOException {
            super();
        }

        @Override
        protected void writeString(String string, List<TextPosition> positions) {
            for (TextPosition position : positions) {
                String unicode = position.getUnicode();
                if (unicode == null || unicode.isEmpty()) {
                    continue;
                }
                PDFontDescriptor font = position.getFont() == null ? null : position.getFont().getFontDescriptor();
                float ascent = font == null ? 0 : font.getAscent() / 1000f * position.getFontSizeInPt();
                float descent = font == null ? 0 : Math.abs(font.getDescent()) / 1000f * position.getFontSizeInPt();
                float top = position.getY() - (ascent > 0 ? ascent : position.getHeight());
                float bottom = position.getY() + descent;
                float width = position.getWidth() / unicode.length();
                for (int i = 0; i < unicode.length(); i++) {
                    text.append(unicode.charAt(i));
                    float left = position.getX() + i * width;
                    boxes.add(new float[]{left, bottom, left + width, top});
                }
            }
        }

        @Override
        protected void writeWordSeparator() {
            separator();
        }

        @Override
        protected void writeLineSeparator() {
            separator();
            endLine();
        }

        /** A space of no width after the last character, where there is no space already. */
        private void separator() {
            int n = text.length();
            if (n > 0 && !Character.isWhitespace(text.charAt(n - 1))) {
                float[] last = boxes.get(n - 1);
                text.append(' ');
                boxes.add(new float[]{last[2], last[1], last[2], last[3]});
            }
        }

        void endLine() {
            float top = Float.MAX_VALUE;
            float bottom = -Float.MAX_VALUE;
            for (int i = lineStart; i < boxes.size(); i++) {
                top = Math.min(top, boxes.get(i)[3]);
                bottom = Math.max(bottom, boxes.get(i)[1]);
            }
            for (int i = lineStart; i < boxes.size(); i++) {
                boxes.get(i)[1] = bottom;
                boxes.get(i)[3] = top;
            }
            lineStart = boxes.size();
        }
    }

    /** An annotation: type (2 = link), rectangle, destination page and URI. */
    public static final class a {
        private final int type;
        private final float[] rect;
        private final int dest;
        private final String uri;

        a(int type, float[] rect, int dest, String uri) {
            this.type = type;
            this.rect = rect;
            this.dest = dest;
            this.uri = uri;
        }

        /** GetType: 2 for a link, 0 for any other kind. */
        public final int a() {
            return type;
        }

        /** GetRect: {left, bottom, right, top}. */
        public final float[] b() {
            return rect.clone();
        }

        /** GetDest: the 0-based destination page, or -1. */
        public final int c() {
            return dest;
        }

        /** GetURI: the link's URI, or null. */
        public final String d() {
            return uri;
        }
    }

    /** A finder: where the query stands in the page's text. */
    public static final class b {
        private List<Integer> hits;

        b(List<Integer> hits) {
            this.hits = hits;
        }

        /** GetCount. */
        public final int a() {
            return hits.size();
        }

        /** GetFirstChar: index of the first character of hit i. */
        public final int a(int i) {
            return hits.get(i);
        }

        /** Close. */
        public final void b() {
            hits = new ArrayList<Integer>();
        }
    }
}
