package com.prirelix.tablisto.reader.article;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nl.siegmann.epublib.domain.Resource;

import unnamed.R;
import unnamed.ArticleNavigationListener;
import unnamed.BookManager;
import unnamed.EpubResource;

/**
 * Container showing previews of the previous or the next articles.
 *
 * Previews are kept in a table keyed by their offset from the current article: positive offsets for next
 * articles, negative offsets for previous articles.
 */
public class ArticleNavigationContainer extends LinearLayout {

    private LinearLayout previewContainer;
    private TextView titleView;

    private View contentWrapper, dummyView;
    private ScrollView scrollContainer;

    /**
     * Keys run from 1 to MAX_LOOKUP_NUMBER for next articles and from -1 to -MAX_LOOKUP_NUMBER for
     * previous ones; a value may be null where no preview could be built.
     */
    private Map<Integer, ArticleNavigationPreview> previewsByOffset;

    private ArticleNavigationListener navigationListener;

    private BookManager readerManager;

    public boolean navigationOpened = false;
    public boolean navigationVisibleBefore = false;

    /**
     * Limits both how deep addPreviews looks and how many previews showPreviews adds per
     * direction.
     */
    private static final int MAX_LOOKUP_NUMBER = 4;

    public ArticleNavigationContainer(Context context) {
        super(context);
        initViews();
    }

    public ArticleNavigationContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ArticleNavigationContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {

        View root = inflate(getContext(), R.layout.reader_article_navigation_container, this);

        dummyView = root.findViewById(R.id.reader_article_navigation_container_dummy);
        previewContainer = root.findViewById(R.id.reader_article_navigation_preview_container);
        contentWrapper = root.findViewById(R.id.article_navigation_container_content_wrapper);
        titleView = root.findViewById(R.id.reader_article_navigation_title);
        scrollContainer = root.findViewById(R.id.article_navigation_scroll_container);

        readerManager = BookManager.getInstance();

        previewsByOffset = new HashMap<Integer, ArticleNavigationPreview>();
    }

    public void setIsNavigationOpened (boolean isOpen) {
        navigationOpened = isOpen;
    }

    public void setHasNavigationBeenVisible (boolean isVisible) {
        navigationVisibleBefore = isVisible;
    }

    /**
     * Build the preview table for the given page.
     *
     * @param page The current page
     */
    public final void showArticleNavigation(EpubResource page) {

        // Both must be cleared first, because addPreviews reuses any entry already in the table
        // for an offset.
        previewContainer.removeAllViews();
        previewsByOffset.clear();

        addPreviews(page, true, 0);
        addPreviews(page, false, 0);
    }

    /**
     * Preview the previous articles.
     */
    public final void showPreviousArticles() {
        showPreviews(false);
        titleView.setText(R.string.article_navigation_previous_articles);
    }

    /**
     * Preview the next articles.
     */
    public final void showNextArticles() {
        showPreviews(true);
        titleView.setText(R.string.article_navigation_next_articles);
    }

    /**
     * Open the adjacent article in a particular direction
     *
     * @param next Open the 'next' article or not (i.e. the 'previous' article).
     */
    public final void openAdjacentArticle(boolean next) {
        int offset = next ? 1 : -1;
        ArticleNavigationPreview preview = previewsByOffset.get(offset);
        // Does nothing if no preview exists at that offset; the click itself only acts when a
        // listener is set.
        if (preview != null) preview.performClick();
    }

    private void showPreviews(boolean forward) {

        previewContainer.removeAllViews();

        // Nearest article first; offsets with no entry or a null entry are skipped.
        for (int i = 1; i <= MAX_LOOKUP_NUMBER; i++) {
            int offset = forward ? i : -i;

            ArticleNavigationPreview preview = previewsByOffset.get(offset);
            if (preview != null) {
                previewContainer.addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }

        // Forward puts the content at x 0 with the dummy to its right; backward puts the dummy at
        // x 0 with the content after it.
        int w = forward ? contentWrapper.getWidth() : 0;
        int dw = forward ? 0 : dummyView.getWidth();

        dummyView.setX(w);
        contentWrapper.setX(dw);

        setVisibility(View.VISIBLE);
        requestLayout();
    }

    /**
     * Add previews by recursively looking them up from the page given (and its neighbours).
     *
     * @param article   The article to look up the neighbours for.
     * @param forward Whether to look up the next article (or the previous)
     * @param depth   The lookup depth used to limit how far look up goes
     */
    private void addPreviews(EpubResource article, boolean forward, int depth) {

        EpubResource neighbour = forward ? article.next : article.previous;
        // E.g. depth 0 gives offset 1 or -1, depth 3 gives 4 or -4.
        int index = forward ? depth + 1 : -(depth + 1);

        final EpubResource target = neighbour;

        ArticleNavigationPreview preview = null;

        // A cached entry, even a null one, is reused instead of being built again.
        if (previewsByOffset.containsKey(index)) {
            preview = previewsByOffset.get(index);
        } else if (depth < MAX_LOOKUP_NUMBER && neighbour != null) {

            if (readerManager.book.getResources() != null) {
                Resource res = readerManager.book.getResources().getById(neighbour.resourceId);
                // If reading the data fails, the text stays empty and the preview still shows the
                // title with a reading time under a minute.
                String plainText = "";
                try {
                    plainText = new String(res.getData(), res.getInputEncoding());
                    plainText = stripHtml(plainText);
                } catch (IOException ignored) {
                }

                preview = new ArticleNavigationPreview(getContext());
                preview.bind(neighbour.title, plainText);
            }
        }

        // A null is stored too, so showPreviews and openAdjacentArticle find nothing at that
        // offset.
        previewsByOffset.put(index, preview);

        if (preview != null) {
            // The listener is set again on cached previews as well; it opens the neighbour
            // captured in target.
            preview.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (navigationListener != null) {
                        // Scroll is reset to the top before the article changes, so the next
                        // opening starts at the top.
                        scrollContainer.scrollTo(0, 0);
                        navigationListener.onArticleSelected(target);
                    }
                }
            });

            // Recurses only while a preview exists, so a missing neighbour ends the chain in this
            // direction.
            addPreviews(neighbour, forward, depth + 1);
        }
    }


    public void setArticleNavigationListener(ArticleNavigationListener listener) {
        navigationListener = listener;
    }

    private static String stripHtml(String html) {
        // Newlines, no-break spaces and object replacement characters left by Html.fromHtml become
        // spaces, then the ends are trimmed.
        return Html.fromHtml(html).toString().replace('\n', ' ').replace('\u00A0', ' ').replace('\uFFFC', ' ').trim();
    }

    public void setPreviewAlpha (float scrollYPercentage, boolean animated) {

        // Alpha goes from 0.15 up to 1 with the given percentage.
        float alpha = 0.15f + 0.85f * scrollYPercentage;

        // Starts at index 1, so the first child, the nearest preview, keeps its alpha.
        for (int i=1;i < previewContainer.getChildCount();i++) {
            if (animated) {
                previewContainer.getChildAt(i).animate().alpha(alpha).start();
            } else {
                previewContainer.getChildAt(i).setAlpha(alpha);
            }
        }
    }
}
