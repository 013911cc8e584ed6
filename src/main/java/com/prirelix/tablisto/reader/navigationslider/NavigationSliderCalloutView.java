/*
 * Fills the callout shown above a navigation slider: a page label, up to two page thumbnails, and
 * the table-of-contents title path for the page under the slider head. showFor is the entry point.
 * It resolves pages for the slider's progress from the BookReader, or from the notes-by-page map
 * for the notebook slider, and then fills the label, thumbnails and info text. In horizontal mode
 * each is centered under the slider head. The view expects its parent to be a
 * NavigationSliderContainerVC, captured on attach, and reads that container's flags on every call.
 * Thumbnail load failures are reported silently to ACRA.
 */
package com.prirelix.tablisto.reader.navigationslider;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.thumb.ThumbView;

import java.util.ArrayList;

import org.acra.ACRA;

import unnamed.AccountManager;
import unnamed.AppConfig;
import unnamed.R;
import unnamed.TocTree;
import unnamed.DocumentHolder;
import unnamed.DocumentPages;
import unnamed.TocNode;
import unnamed.BookReader;
import unnamed.ThumbManager;

public class NavigationSliderCalloutView  extends LinearLayout {

    /**
     * Set from getParent() on attach; showFor and every helper dereference it, so they must not
     * run before attachment.
     */
    NavigationSliderContainerVC container;
    /**
     * Looked up from the child with id SliderThumbs on the first showFor, then cached.
     */
    LinearLayout thumbsLayout;
    /**
     * Copied from the container on the first showFor and kept afterwards, so a later configure on
     * the container with another BookReader does not reach this view.
     */
    BookReader documentManager;

    public NavigationSliderCalloutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NavigationSliderCalloutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationSliderCalloutView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The cast assumes the direct parent is the slider container; any other parent throws
        // ClassCastException here.
        container = (NavigationSliderContainerVC)getParent();
    }

    private void alignWithSlider(NavigationSliderVC slider) {
        int sliderY;

        // Vertical mode puts the callout at half the container's width. Horizontal mode puts its
        // bottom at the top of the slider's row: for example, block y 900, row y 10 and callout
        // height 300 give 610.
        if (container.isVertical) {
            sliderY = container.getWidth() / 2;
        }
        else {
            float viewsY = container.findViewById(R.id.NavigationSliders).getY();
            float sliderContainersY = ((ViewGroup) slider.getParent()).getY();

            sliderY = (int)(sliderContainersY + viewsY) - getHeight();
        }

        setY(sliderY);
    }

    /**
     * Must run after attachment. In the reader case the BookReader returns the pages for the
     * current progress, using the current orientation as the landscape flag. An empty array leaves
     * the callout unchanged.
     */
    public final void showFor(NavigationSliderVC slider) {
        if (thumbsLayout == null) {thumbsLayout = (LinearLayout) findViewById(R.id.SliderThumbs);}
        if (documentManager == null) {documentManager = container.getDocumentManager();}

        // slider type 1 is the notebook slider
        if (container.getSliderType() == 1) {
            showNotebookPage(slider, slider.getProgress());
        }
        else {
            YMPage[] pages =  documentManager.getPages(slider.getProgress(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

            if (pages.length > 0) {
                showPageLabel(slider, pages);

                if (container.showThumbs) {
                    showThumbnails(slider, pages);
                }

                showContentInfo(slider, pages, container.showThumbs);
            }
        }
    }

    /**
     * Here progress is an index into notesByPage, not a page number: keyAt maps the Nth entry to
     * its page, so progress 2 with keys 4, 9, 15 gives page 15. Only a DocumentHolder is handled;
     * any other BookReader leaves the callout untouched.
     */
    private void showNotebookPage(NavigationSliderVC slider, int pageProgress) {
        if (documentManager instanceof DocumentHolder) {
            DocumentHolder holder = (DocumentHolder)documentManager;

            int pageNumber = holder.notesByPage.keyAt(pageProgress);

            YMPage[] pages = new YMPage[]{holder.document.getPage(pageNumber)};

            showPageLabel(slider, pages);

            if (container.showThumbs) {
                showThumbnails(slider, pages);
            }

            showContentInfo(slider, pages, container.showThumbs);
        }
    }

    private void showPageLabel(NavigationSliderVC slider, YMPage[] pages) {
        TextView pageLabel = (TextView)findViewById(R.id.SliderPageDisplay);
        if (container.isVertical) {
            pageLabel.setBackgroundResource(R.drawable.background_shaded);
        }
        String text;

        // With page range on, two pages show the pages string and both labels joined by a dash,
        // and one page shows the page string and its label. Otherwise the first label is shown
        // followed by a slash and the reader's current page.
        if (container.showPageRange) {
            if (pages.length > 1) {
                text = getResources().getString(R.string.pages) + " " + pages[0].label + "-" + pages[1].label;
            }
            else {
                text = getResources().getString(R.string.page) + " " + pages[0].label;
            }
        }
        else {
            text = (pages[0].label + " / " + documentManager.getCurrentPage());
        }

        pageLabel.setText(text);

        // Measured first so the measured width is available for centering.
        pageLabel.measure(slider.getWidth(), slider.getHeight());

        // Centers the label on the slider head. Pixels per item times progress gives the head
        // offset inside the seekbar, which is shifted by the slider's x and left padding, minus
        // half the label width. For example, 12.5 px per item, progress 8, x 40, padding 16 and
        // width 80 give 100 + 40 + 16 - 40 = 116.
        float labelX = (float) (slider.getSeekbarPixelsPerItem() * slider.getProgress()) + slider.getX() + slider.getPaddingLeft() - (pageLabel.getMeasuredWidth() / 2);

        if (!container.isVertical) {
            pageLabel.setX(labelX);
        }
    }

    private void showThumbnails(NavigationSliderVC slider, YMPage[] pages) {
        Configuration config = getResources().getConfiguration();
        YMPage[] pagesToDisplay = pages;
        // In portrait on the reader slider, a page that belongs to a spread is shown with its
        // partner. Type 1 is paired with the page at the previous progress, placed on its left.
        // Any other type except 2 is paired with the page at the next progress, placed on its
        // right. If the neighbour lookup returns nothing, the single page is kept.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT && container.getSliderType() != 1) {
            // side 2 is a single page, side 1 a right-hand page
            if (pages[0].spreadType != 2) {
                if (pages[0].spreadType == 1) {
                    YMPage[] previousPage = documentManager.getPages(slider.getProgress() - 1, config.orientation == Configuration.ORIENTATION_LANDSCAPE);

                    if (previousPage.length > 0) {
                        pagesToDisplay = new YMPage[]{previousPage[0], pages[0]};
                    }
                }
                else{
                    YMPage[] nextPage = documentManager.getPages(slider.getProgress() + 1, config.orientation == Configuration.ORIENTATION_LANDSCAPE);

                    if (nextPage.length > 0) {
                        pagesToDisplay = new YMPage[]{pages[0], nextPage[0]};
                    }
                }
            }
        }

        ThumbView thumbView1 = (ThumbView)thumbsLayout.findViewById(R.id.SliderThumbView1);
        thumbView1.setPage(pagesToDisplay[0], false);

        loadPageThumb(pagesToDisplay[0], thumbView1);

        ThumbView thumbView2;

        // With one page, the reader slider clears the second thumb, and the notebook slider shows
        // the notebook image stored for that page number.
        if (pagesToDisplay.length == 1) {
            thumbView2 = (ThumbView)thumbsLayout.findViewById(R.id.SliderThumbView2);

            if (container.getSliderType() == 1) {
                loadNotebookThumb(thumbView2, pagesToDisplay[0].pageNumber);
            }
            else {
                thumbView2.setPage(null, false);
            }
        }
        else{
            thumbView2 = (ThumbView)thumbsLayout.findViewById(R.id.SliderThumbView2);
            thumbView2.setPage(pagesToDisplay[1], false);

            loadPageThumb(pagesToDisplay[1], thumbView2);
        }

        // In portrait the partner thumb is darkened so the page under the head stands out. If the
        // partner was put first, the first thumb is darkened; otherwise the second.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT && pagesToDisplay.length > 1) {
            if (pagesToDisplay[1] == pages[0]) {
                thumbView1.setDrawDarkOverlay(true);
            }
            else {
                thumbView2.setDrawDarkOverlay(true);
            }
        }
    }

    /**
     * Finds the table-of-contents node at the first page and shows its title path. Visibility
     * changes only while the container reports a touch in progress: the text becomes visible when
     * a non-empty title exists and is hidden when no node is found. An empty path leaves the text
     * and visibility as they were.
     */
    private void showContentInfo(NavigationSliderVC slider, YMPage[] pages, boolean withThumbs) {
        TextView infoView = (TextView)findViewById(R.id.SliderContentInfoDisplay);

        TocNode item = TocTree.getInstance().findNodeAt(pages[0].pageNumber);

        positionInfoView(withThumbs, slider, infoView);

        if (item != null) {
            ArrayList<String> itemsToDisplay = item.getTitlePath();

            if (itemsToDisplay.size() > 0) {
                String fullName = "";

                for (String name : itemsToDisplay) {
                    // A newline is added only between entries, because nothing is prepended while
                    // fullName is still empty; for example, [Part I, Chapter 2] becomes two lines.
                    fullName = fullName + ("".equals(fullName) ? "" : "\n") + name;
                }

                infoView.setText(fullName);

                if (container.getTrackingTouch() && fullName != null && fullName.length() > 0 && infoView.getVisibility() == View.INVISIBLE) {
                    infoView.setVisibility(View.VISIBLE);
                }
            }
        }
        else if (container.getTrackingTouch() && infoView.getVisibility() == View.VISIBLE) {
            infoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With thumbnails, the info text takes the thumbnail block's width and x; without them it is
     * 200 dp wide. In horizontal mode, x is centered under the slider head and then clamped to the
     * slider's extent.
     */
    private void positionInfoView(boolean withThumbs, NavigationSliderVC slider, TextView infoView) {
        if (withThumbs) {
            thumbsLayout.measure(container.getWidth(), container.getHeight());

            float labelX = 0;

            if (container.isVertical) {
                labelX = container.getWidth() - thumbsLayout.getMeasuredWidth() / 2;
            }
            else {
                labelX = (float) ((slider.getSeekbarPixelsPerItem() * slider.getProgress()) + slider.getX() + slider.getPaddingLeft()) - (thumbsLayout.getMeasuredWidth() / 2);

                // Clamps to the slider's extent. When both flags are true, because the thumbs are
                // wider than the slider, neither branch applies and the centered value stays.
                // Example: slider x 40, width 600, thumbs 200 wide; a centered x of 10 becomes 40
                // and one of 500 becomes 440.
                boolean falls1sttoBig = labelX < slider.getX();
                boolean falls2ndToBig = labelX > (slider.getX() + slider.getWidth()) - thumbsLayout.getMeasuredWidth();

                if (falls1sttoBig && !falls2ndToBig) {
                    labelX = slider.getX();
                }
                else if(falls2ndToBig && !falls1sttoBig) {
                    labelX = slider.getX() + slider.getWidth() - thumbsLayout.getMeasuredWidth();
                }
            }

            if (!container.isVertical) {
                thumbsLayout.setX(labelX);
            }

            infoView.setWidth(thumbsLayout.getMeasuredWidth());

            if (!container.isVertical) {
                infoView.setX(labelX);
            }
        }
        else {
            // 200 dp converted to pixels with the screen density, for example 400 px at density
            // 2.0.
            float dp = (float) 200 * getResources().getDisplayMetrics().density;

            infoView.setWidth((int)dp);

            int fullTextX = (int) ((slider.getSeekbarPixelsPerItem() * slider.getProgress()) + slider.getX() + slider.getPaddingLeft() - dp / 2);

            // Same clamp as with thumbnails, but the left edge is checked first, so if the text is
            // wider than the slider it sticks to the slider's left edge.
            if (fullTextX < slider.getX()) {
                fullTextX = (int) slider.getX();
            }
            else if(fullTextX > (slider.getX() + slider.getWidth()) - dp) {
                fullTextX = (int) (slider.getX() + slider.getWidth() - dp);
            }

            if (!container.isVertical) {
                infoView.setX(fullTextX);
            }
        }

        // The vertical position is set after each positioning pass, in both vertical and
        // horizontal modes.
        alignWithSlider(slider);
    }

    private void loadNotebookThumb(ThumbView thumb, int pageNumber) {
        // Notebook thumbnails are PNG files in a notebook folder under the thumb images path for
        // the license's user and uid, named notebook_page_ followed by the page number.
        String documentPath = AppConfig.getThumbImagesPath(documentManager.getLicense().getUser().getUid(), documentManager.getLicense().getUid());
        documentPath = documentPath + "notebook" + "/" + "notebook_page_" + pageNumber + ".png";

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = AppConfig.imageConfig;
            Bitmap cachedImage = BitmapFactory.decodeFile(documentPath, options);

            // decodeFile returns null for a missing or unreadable file; the thumb is then cleared
            // to transparent instead of showing the previous page's image.
            if (cachedImage == null) {
                thumb.setImageResource(android.R.color.transparent);
            }
            else {
                thumb.setPageImage(cachedImage, true);
            }
        }
        catch (Exception e) {
            // Errors are reported to ACRA without crashing, and the thumb keeps what it showed
            // before.
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    private void loadPageThumb(YMPage page, ThumbView thumbView) {
        try {
            License license = documentManager.getLicense();

            String documentType = license.getDocument().getFileExtension();
            String filePath = AppConfig.getDocumentPath(AccountManager.getUser(getContext()).getUid(), license.getUid(), documentType);
            // The document path is built from the current account user, the license uid and the
            // document's file extension. The page source is cast to DocumentPages, so any other
            // page source ends in the catch below.
            ThumbManager.getInstance().requestThumb(thumbView, filePath, AccountManager.getUser(thumbView.getContext()).getUid(), true, page, false, license.getUid(), ((DocumentPages)documentManager.getPageSource()).document, getResources().getDisplayMetrics());
        }
        catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }
}
