/*
 * Draws page numbers and "pages to go" labels over the fluid EPUB reader. configure must run
 * first, after the view has FrameLayout layout parameters; the start page, the count of real pages
 * in the resource and the display mode are set separately. Each scroll passes through
 * setCustomScroll, which records offsets, recomputes the label text only after enough movement,
 * and invalidates; onDraw then places the labels using the stored shift. Compact mode shows one
 * label driven by vertical scrolling over a filled band, while the other mode shows left and right
 * labels driven by horizontal paging in one- or two-page layout.
 */
package com.prirelix.tablisto.reader.epub.fluid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.R;
import unnamed.DimensionUtils;
import android.support.v4.content.ContextCompat;

public class PageNumberView extends View {
    private int startRealPageNumber;
    private int numberOfRealPageNumbersInResource;
    /**
     * scrollX plus the content start; onDraw compares it with contentWidth to detect the left and
     * right edges.
     */
    private int scrollOffset;
    String leftText = "";
    String rightText = "";
    String leftPagesToGo = "";
    String rightPagesToGo = "";
    private float textY;
    private Paint numberPaint;
    private Paint totalPaint;
    private int displayMode;
    /**
     * Negative remainder of scrollX over the view width, which slides both labels left as a page
     * turns.
     */
    private int pageShift;
    private Paint backgroundPaint;
    private int previousScrollX;
    /**
     * Position of the last text update, used to skip updates for moves of 10 pixels or less.
     */
    private int lastScrollX;
    private boolean singlePage;
    private boolean showTotalPages;
    private int pageWidth;
    private float textWidth;
    private int paddingLeft;
    private int paddingRight;
    private int contentWidth;
    private int totalPages;
    private boolean compactMode;
    private int lastRealPage;
    String fromText;
    /**
     * Width of the wider of the last-page label and the 999-pages label, plus 10dp, reserved at
     * the right for the pages-to-go text.
     */
    int numberWidth;
    final Rect textBounds = new Rect();

    public PageNumberView(Context context) {
        super(context);
    }

    public PageNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageNumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void configure(Context context, boolean singlePage, int totalPages, boolean compactMode) {
        setWillNotDraw(false);
        this.singlePage = singlePage;
        this.showTotalPages = context.getResources().getBoolean(R.bool.reader_epub_show_total_page_nr);
        this.totalPages = totalPages;
        this.compactMode = compactMode;

        int heightRes = compactMode ? R.dimen.reader_epub_page_number_height_small : R.dimen.reader_epub_page_number_height;
        int h = (int) context.getResources().getDimension(heightRes);
        // setHeight casts the current layout parameters to FrameLayout's, so the view must already
        // carry them.
        setHeight(h);

        // Zero makes onDraw measure the baseline again on its next pass.
        textY = 0f;

        numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numberPaint.setTextSize(getResources().getDimension(R.dimen.reader_epub_page_number_text_size));
        numberPaint.setAntiAlias(true);

        totalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        totalPaint.setTextSize(getResources().getDimension(R.dimen.reader_epub_page_number_text_size));
        totalPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        updateColors();

        fromText = " " + getResources().getString(R.string.from) + " ";
        paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.reader_epub_pagenumber_padding_left);
        paddingRight = context.getResources().getDimensionPixelOffset(R.dimen.reader_epub_pagenumber_padding_right);

        Rect startTextBounds = new Rect();
        String start = pagesToGoText(0);
        totalPaint.getTextBounds(start, 0, start.length(), startTextBounds);

        Rect endTextBounds = new Rect();
        String end = pagesToGoText(999);
        totalPaint.getTextBounds(end, 0, end.length(), endTextBounds);

        float offset;
        offset = DimensionUtils.dpToPixels(getContext(), 10);
        int width = startTextBounds.width() > endTextBounds.width() ? startTextBounds.width() : endTextBounds.width();
        numberWidth = (int) (width + offset);
    }

    public void setBottomMargin(int marginBottom) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.setMargins(0, 0, 0, marginBottom);
        setLayoutParams(layoutParams);
    }

    private void setHeight(int i) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.height = i;

        setLayoutParams(layoutParams);
    }

    // display mode 1: night, 2: sepia, otherwise day
    private void updateColors() {
        if (displayMode == 1) {
            numberPaint.setColor(ContextCompat.getColor(getContext(), R.color.epubTextColorNightMode));
            totalPaint.setColor(ContextCompat.getColor(getContext(), R.color.epubTextColorLightNightMode));
            backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.epubFluidWindowBackgroundNightmode));
        } else {
            numberPaint.setColor(ContextCompat.getColor(getContext(), R.color.epubTextColorPageNumber));
            totalPaint.setColor(ContextCompat.getColor(getContext(), R.color.epubTextColorLight));

            if (displayMode == 2) {
                backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.epubFluidWindowBackgroundSepia));
            } else {
                backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.epubFluidWindowBackground));
            }
        }

    }

    public void setCustomScroll(int scrollX, int totalWidth, int contentStart, int contentWidth, int scrollY, int totalHeight) {
        scrollOffset = scrollX + contentStart;

        // Before layout the width is 0; returning here also avoids the modulo and division by it
        // below.
        if (getWidth() == 0) {
            return;
        }

        if (previousScrollX != scrollX) {
            // Java's remainder keeps the sign of scrollX: a width of 1000 with scrollX 2300 gives
            // -300, while scrollX -200 gives +200, which onDraw treats as a swap.
            pageShift = 0 - scrollX % getWidth();
        }
        previousScrollX = scrollX;

        this.contentWidth = contentWidth;
        if (compactMode) {
            // Recomputes after more than 10px of vertical movement, or when no number is shown
            // yet. lastRealPage holds a scrollY value, not a page.
            if (Math.abs(lastRealPage - scrollY) > 10 || leftText.isEmpty()) {
                // totalHeight is divided by the page count as integers first: a height of 10000
                // over 5 pages gives 2000 per page, so scrollY 4100 rounds 2.05 to page 2.
                int page = (int) Math.round((double) scrollY / (totalHeight / numberOfRealPageNumbersInResource));

                updateRealPageNumber(page);
                lastRealPage = scrollY;
            }
        } else {
            // Also updates when the view sits exactly on a page boundary, so the text is exact
            // once paging settles.
            if (Math.abs(lastScrollX - scrollX) > 10 || (double) scrollX % getWidth() == 0) {
                updatePageNumbers(scrollX, totalWidth);
                lastScrollX = scrollX;
            }
        }

        invalidate();
    }

    /**
     * left becomes the index of the first visible page, doubled in two-page mode. With width 1000,
     * pageWidth 500, totalWidth 5000, 20 real pages from 100 and scrollX 2000, left is 4, giving
     * page 108 with 10-4-2=4 to go; the right side uses 6, giving page 112 with 2 to go.
     */
    private void updatePageNumbers(int scrollX, int totalWidth) {
        pageWidth = singlePage ? getWidth() : getWidth() / 2;

        int left = (int) Math.floor((double) scrollX / getWidth());
        left *= singlePage ? 1 : 2;

        leftText = String.valueOf(calculatePage(left, pageWidth, totalWidth));
        if (showTotalPages) {
            leftText += fromText + totalPages;
        }

        textWidth = numberPaint.measureText(leftText);
        leftPagesToGo = pagesToGoText(totalWidth / pageWidth - left - 2);

        left += singlePage ? 1 : 2;

        rightText = String.valueOf(calculatePage(left, pageWidth, totalWidth));
        if (showTotalPages) {
            rightText += fromText + totalPages;
        }

        rightPagesToGo = pagesToGoText(totalWidth / pageWidth - left - 2);
    }

    private void updateRealPageNumber(int left) {
        leftText = "" + (startRealPageNumber + left);
        if (showTotalPages) {
            leftText += fromText + totalPages;
        }
        textWidth = numberPaint.measureText(leftText);
        // Remaining pages are counted against the last real page index, which is the count minus
        // 1.
        leftPagesToGo = pagesToGoText(numberOfRealPageNumbersInResource - 1 - left);
    }

    private String pagesToGoText(int pagesToGo) {
        // Any count of zero or less shows the last-page text, and a count of one uses the singular
        // string.
        if (pagesToGo > 0) {
            return getResources().getString(pagesToGo == 1 ? R.string.reader_epub_display_page_to_go_in_chapter_one : R.string.reader_epub_display_page_to_go_in_chapter, pagesToGo);
        } else {
            return getResources().getString(R.string.reader_epub_display_page_to_go_in_chapter_last);
        }
    }

    private int calculatePage(int left, int pageWidth, int totalWidth) {
        int displayPages = totalWidth / pageWidth;

        // displayPages comes from integer division, while the ratio of real pages to display pages
        // is computed in floating point and then rounded.
        return (int) Math.round((double) numberOfRealPageNumbersInResource / displayPages * left) + startRealPageNumber;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The baseline is measured on the first draw after configure, once the height is known;
        // compact mode centres the digits, and the other mode sets them one text height above the
        // bottom.
        if (textY == 0) {
            numberPaint.getTextBounds("0123456789", 0, 9, textBounds);

            if (compactMode) {
                textY = getHeight() / 2 + textBounds.height() / 2;
            } else {
                textY = getHeight() - textBounds.height();
            }
        }

        // at left border or no contents

        boolean isAtLeft = previousScrollX < 0 || scrollOffset == 0;

        // at right border or no contents

        boolean isAtRight = scrollOffset + getWidth() > contentWidth;

        // shift des Seitenumbruchs nach Core x anz oder andersrum
        boolean swapLeftAndRight = (Math.abs(pageShift) > getWidth() || pageShift > 0);

        // Without a swap the left label starts at the left padding and the right label a full view
        // width further on; pageShift then slides both, so width 1000, padding 20 and shift -300
        // put them at -280 and 720.
        int leftNumberTextOffset = swapLeftAndRight ? getWidth() + paddingLeft : paddingLeft;
        int rightNumberTextOffset = swapLeftAndRight ? paddingLeft : getWidth() + paddingLeft;

        // anpassen des offsets durch seitenverschub nach (w) anz oder (w) abz

        int leftTextX = leftNumberTextOffset + pageShift;
        int rightTextX = rightNumberTextOffset + pageShift;

        // Compact mode paints its own background and draws only the left label.
        if (compactMode) {
            canvas.save();
            canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
            canvas.translate(leftTextX, textY);
            canvas.drawText(leftText, 0, 0, numberPaint);
            // This translate is relative to the number's position, so the pages-to-go text moves
            // with its page.
            canvas.translate(getWidth() - numberWidth - paddingRight, 0);
            canvas.drawText(leftPagesToGo, 0, 0, totalPaint);
            canvas.restore();
        } else {
            // left page

            boolean leftPageVisible = !isAtLeft
                    || (rightNumberTextOffset * (singlePage ? 2 : 1) >= scrollOffset && scrollOffset != 0
                    && (!singlePage || scrollOffset != getWidth()));

            // Away from the left edge both labels are candidates; at the left edge a label needs a
            // nonzero offset within its threshold, and in single-page mode an offset other than
            // one full width. At the right edge a label is drawn only while its x stays inside the
            // content width.
            if (leftPageVisible && (!isAtRight || scrollOffset + leftTextX <= contentWidth)) {
                canvas.save();
                canvas.translate(leftTextX, textY);
                canvas.drawText(leftText, 0, 0, numberPaint);
                canvas.translate(getWidth() - numberWidth - paddingRight, 0);
                canvas.drawText(leftPagesToGo, 0, 0, totalPaint);
                canvas.restore();
            }

            // right page

            boolean rightPageVisible = !isAtLeft
                    || (leftNumberTextOffset * (singlePage ? 2 : 1) >= scrollOffset && scrollOffset != 0
                    && (!singlePage || scrollOffset != getWidth()));

            if (rightPageVisible && (!isAtRight || scrollOffset + rightTextX <= contentWidth)) {
                canvas.save();
                canvas.translate(rightTextX, textY);
                canvas.drawText(rightText, 0, 0, numberPaint);
                canvas.translate(getWidth() - numberWidth - paddingRight, 0);
                canvas.drawText(rightPagesToGo, 0, 0, totalPaint);
                canvas.restore();
            }
        }

    }

    public void setStartRealPageNumber(int fromRealPageNumber) {
        startRealPageNumber = fromRealPageNumber;
    }

    /**
     * Colours are rebuilt only when the mode actually changes.
     */
    public void setDisplayMode(int displayMode) {
        if (this.displayMode != displayMode) {
            this.displayMode = displayMode;

            updateColors();
        } else {
            this.displayMode = displayMode;
        }
    }

    public void setNumberOfRealPageNumbersInResource(int numberOfRealPageNumbersInResource) {
        this.numberOfRealPageNumbersInResource = numberOfRealPageNumbersInResource;
    }
}
