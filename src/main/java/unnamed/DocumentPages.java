/*
 * Holds the page model of an opened PDF: the list of YMPage entries with 1-based position, PDF
 * page number in pageType, label and spread side, plus overlay link items and the Document handle.
 * openBook fills the pages from a structure JSON in the license folder when one exists, otherwise
 * one entry per PDF page with its side from getPageSide. Pages are then found by position with
 * getPage, by PDF page number with findPageByNumber, or by label.
 */
package unnamed;

import android.graphics.Rect;
import android.net.Uri;
import android.util.SparseArray;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.document.YMPage;

import java.util.ArrayList;
import java.util.Iterator;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

public final class DocumentPages extends BookPages {
    /**
     * Index i holds the page at position i + 1.
     */
    final ArrayList<YMPage> pages = new ArrayList<YMPage>();
    /**
     * Keyed by the page numbers from the overlay JSON and read through YMPage.pageType.
     */
    final SparseArray<ArrayList<PageLink>> overlayItems = new SparseArray<ArrayList<PageLink>>();
    public Document document;
    public boolean hideMargins;
    String uid;
    /**
     * 0 means not yet known. Once nonzero it is not recomputed, so pages added later do not change
     * it.
     */
    private int pageCount;

    public DocumentPages(Document document) {
        this.document = document;
    }

    /**
     * The field is set to null only when a() is true.
     */
    public final void close() {
        if (document.a()) {
            document.b();
            document = null;
        }
    }

    public final ArrayList<PageLink> getOverlayItems(YMPage page) {
        return overlayItems.get(page.pageType);
    }

    @Override
    public final int getPageCount() {
        if (pageCount == 0) {
            int size = pages.size();
            if (size > 0) {
                pageCount = size;
            }
        }
        return pageCount;
    }

    /**
     * Pages that are not PDF pages give null. Load failures are reported silently and also give
     * null.
     */
    private Page loadPdfPage(YMPage page) {
        if (!page.isPdfPage()) {
            return null;
        }
        try {
            // pageType, the PDF page number, is 1-based; the document call takes a 0-based index.
            return document.a(page.pageType - 1);
        } catch (Exception e) {
            new StringBuilder("Error loading PDF page for ").append(page);
            ACRA.getErrorReporter().handleSilentException(e);
        }
        return null;
    }

    @Override
    public final YMPage getPage(int position) {
        if (pages.size() >= position)
            return pages.get(position - 1);
        return null;
    }

    /**
     * The width and height come from the document's b and c calls with a 0-based index and are
     * truncated to int.
     */
    public final Rect getPageSize(int pageNumber) {
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = ((int) this.document.b(pageNumber - 1));
        rect.bottom = ((int) this.document.c(pageNumber - 1));
        return rect;
    }

    /**
     * Position to YMPage to PDF page; a non-PDF page gives null.
     */
    public final Page getPdfPage(int pageNumber) {
        return loadPdfPage(getPage(pageNumber));
    }

    /**
     * A linear scan by pageType that returns the first match, or null.
     */
    public final YMPage findPageByNumber(int pageNumber) {
        int i = 0;
        while (i < pages.size()) {
            YMPage page = pages.get(i);
            if (page.pageType == pageNumber) {
                return page;
            }
            i += 1;
        }
        return null;
    }

    /**
     * Returns the first page whose label equals the given one, or null.
     */
    public final YMPage findPageByLabel(String label) {
        int i = 0;
        while (i < pages.size()) {
            YMPage page = this.pages.get(i);
            if (page.label.equals(label)) {
                return page;
            }
            i += 1;
        }
        return null;
    }

    @Override
    public final void openBook(String uid, License license) {
        TocTree toc = TocTree.getInstance();
        JSONObject documentInfo = DimensionUtils.readJsonFile(AppConfig.getFolderPath(uid, license.getUid()) + AppConfig.configProperties.getProperty("json_structure_filename"));
        if (documentInfo != null && documentInfo.length() > 0) {
            try {
                if (!documentInfo.isNull("hidePageMargins")) {
                    String s = documentInfo.getString("hidePageMargins");
                    this.hideMargins = "1".equals(s);
                } else {
                    this.hideMargins = true;
                }
                JSONArray pagesArray = documentInfo.getJSONArray("pages");
                int pageCount = 0;
                while (pageCount < pagesArray.length()) {
                    JSONObject pageJson = pagesArray.getJSONObject(pageCount);
                    YMPage ymPage = new YMPage();
                    ymPage.pageType = pageJson.getInt("p");
                    // isNull is also true when the key is missing.
                    if (pageJson.isNull("d")) {
                        // Without "d", the label is the 1-based position, as in the branch below.
                        ymPage.label = String.valueOf(pageCount + 1);
                    } else {
                        ymPage.label = pageJson.getString("d");
                    }
                    if (!pageJson.isNull("q")) {
                        JSONObject r = pageJson.getJSONObject("q");
                        if (!r.isNull("u")) {
                            Uri.Builder b = Uri.parse(r.getString("u")).buildUpon();
                            if (!r.isNull("p")) {
                                JSONObject params = r.getJSONObject("p");
                                for (Iterator it = params.keys(); it.hasNext(); ) {
                                    String key = (String) it.next();
                                    b.appendQueryParameter(key, params.getString(key));
                                }
                            }
                            ymPage.text = b.build().toString();
                        } else if (!r.isNull("v")) {
                            ymPage.text = r.getString("v");
                        }
                    }
                    // Positions are assigned in array order regardless of p.
                    ymPage.pageNumber = pageCount + 1;
                    ymPage.spreadType = pageJson.getInt("a");
                    this.pages.add(ymPage);
                    pageCount++;
                }
                toc.buildFromJson(documentInfo);
            } catch (Exception e) {
                Object[] objArr = new Object[1];
                objArr[0] = e;
                ACRA.getErrorReporter().handleSilentException(e);
            }
        } else {
            // The cached count is set directly here, and one page is made for each number from 1
            // to that count.
            this.pageCount = this.document.b;
            for (int pageNum = 1; pageNum <= this.pageCount; pageNum++) {
                YMPage p = new YMPage();
                p.pageType = pageNum;
                p.label = String.valueOf(pageNum);
                p.pageNumber = pageNum;
                p.spreadType = getPageSide(pageNum);
                pages.add(p);
            }
            TocTree.getInstance().buildFromPdf(this.document);
        }
        if (pages.size() > 0) {
            YMPage page = this.pages.get(this.pages.size() - 1);
            if (page != null && page.spreadType == 0) {
                page.spreadType = 2;
            }
        }
    }
}
