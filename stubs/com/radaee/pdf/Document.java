// Replacement for the RadaeePDF SDK (com.radaee.pdf, a proprietary native engine that is not served):
// the engine's work is handed to Apache PDFBox. Only the members the app calls are here.
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An open PDF document. Open results: 0 ok, -1 password needed or wrong, -2 unknown encryption,
 * -3 damaged or not a PDF, -10 access denied or bad path. Every engine call on one document is
 * made under the lock of this object, since PDFBox documents are not thread safe.
 */
public class Document {
    PDDocument pd;
    PDFRenderer renderer;

    /** GetPageCount: number of pages, 0 while closed. */
    public int b;

    public Document() {
    }

    /** Open: opens the file at path with the password (null or "" for none). */
    public final int a(String path, String password) {
        b();
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || !file.canRead()) {
            return -10;
        }
        try {
            return opened(PDDocument.load(file, password == null ? "" : password));
        } catch (IOException e) {
            return errorCode(e);
        }
    }

    /** OpenMem: opens a document held in memory, with no password. */
    public final int a(byte[] data) {
        b();
        if (data == null) {
            return -3;
        }
        try {
            return opened(PDDocument.load(data, ""));
        } catch (IOException e) {
            return errorCode(e);
        }
    }

    private synchronized int opened(PDDocument document) {
        pd = document;
        renderer = new PDFRenderer(document);
        b = document.getNumberOfPages();
        return 0;
    }

    private static int errorCode(IOException e) {
        if (e instanceof InvalidPasswordException) {
            return -1;
        }
        if (e instanceof FileNotFoundException) {
            return -10;
        }
        // PDFBox's words for an encryption filter it has no handler for
        if (e.getMessage() != null && e.getMessage().startsWith("No security handler")) {
            return -2;
        }
        return -3;
    }

    /** IsOpened. */
    public final synchronized boolean a() {
        return pd != null;
    }

    /** Close; nothing happens when the document is not open. */
    public final synchronized void b() {
        if (pd != null) {
            try {
                pd.close();
            } catch (IOException e) {
            }
        }
        pd = null;
        renderer = null;
        b = 0;
    }

    /** GetPage: the page at a 0-based index, or null when there is none. */
    public final synchronized Page a(int index) {
        if (pd == null || index < 0 || index >= b) {
            return null;
        }
        return new Page(this, index);
    }

    /** GetPageWidth in points, as the page is shown (rotation applied). */
    public final synchronized float b(int index) {
        if (pd == null || index < 0 || index >= b) {
            return 0;
        }
        PDPage page = pd.getPage(index);
        PDRectangle box = page.getCropBox();
        return quarterTurned(page) ? box.getHeight() : box.getWidth();
    }

    /** GetPageHeight in points, as the page is shown (rotation applied). */
    public final synchronized float c(int index) {
        if (pd == null || index < 0 || index >= b) {
            return 0;
        }
        PDPage page = pd.getPage(index);
        PDRectangle box = page.getCropBox();
        return quarterTurned(page) ? box.getWidth() : box.getHeight();
    }

    static boolean quarterTurned(PDPage page) {
        int rotation = ((page.getRotation() % 360) + 360) % 360;
        return rotation == 90 || rotation == 270;
    }

    /** GetMeta: a value of the document information dictionary ("Title", "Author", ...), or null. */
    public final synchronized String c(String key) {
        if (pd == null) {
            return null;
        }
        PDDocumentInformation info = pd.getDocumentInformation();
        return info == null ? null : info.getCustomMetadataValue(key);
    }

    /** GetOutlines: the first top-level outline item, or null. */
    public final synchronized e c() {
        if (pd == null) {
            return null;
        }
        PDDocumentOutline outline = pd.getDocumentCatalog().getDocumentOutline();
        return outline == null ? null : e.of(this, outline.getFirstChild());
    }

    /** One outline (bookmark) item. */
    public static class e {
        private final Document document;
        private final PDOutlineItem item;

        private e(Document document, PDOutlineItem item) {
            this.document = document;
            this.item = item;
        }

        static e of(Document document, PDOutlineItem item) {
            return item == null ? null : new e(document, item);
        }

        /** GetLabel. */
        public final String a() {
            synchronized (document) {
                String title = item.getTitle();
                return title == null ? "" : title;
            }
        }

        /** GetNext: the next sibling, or null. */
        public final e b() {
            synchronized (document) {
                return of(document, item.getNextSibling());
            }
        }

        /** GetChild: the first child, or null. */
        public final e c() {
            synchronized (document) {
                return of(document, item.getFirstChild());
            }
        }

        /** GetDest: the 0-based index of the destination page, or -1. */
        public final int d() {
            synchronized (document) {
                if (document.pd == null) {
                    return -1;
                }
                try {
                    PDPage page = item.findDestinationPage(document.pd);
                    return page == null ? -1 : document.pd.getPages().indexOf(page);
                } catch (IOException ex) {
                    return -1;
                }
            }
        }
    }
}
