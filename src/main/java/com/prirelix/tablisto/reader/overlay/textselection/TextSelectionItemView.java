/*
 * Paints one highlight as filled bands over the reader. The highlight is a HighlightInfo with a
 * style number and a list of rectangles in page coordinates. bind stores the highlight, fetches
 * its YMPage from DocumentHolder's document by content page number, and prepares the paints, and
 * updatePaint maps the style to a colour and alpha. onDraw converts each rectangle through the
 * page's scaling for pageIndex and subtracts the view's own position, so the bands line up
 * wherever setLayoutParamsTo placed the view. bind must run before the first draw.
 */
package com.prirelix.tablisto.reader.overlay.textselection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.prirelix.tablisto.reader.document.YMPage;

import unnamed.R;
import unnamed.DimensionUtils;
import android.support.v4.content.ContextCompat;
import unnamed.HighlightInfo;
import unnamed.DocumentHolder;

public class TextSelectionItemView extends View {

    private final Paint highlightPaint = new Paint();
    private final Paint defaultPaint = new Paint();

    /**
     * These rects and the three points below are scratch objects reused for every rectangle in
     * onDraw, so drawing does not allocate.
     */
    private final Rect segmentRect = new Rect();
    private final Rect pageRect = new Rect();

    private HighlightInfo highlightItem;

    /**
     * Passed to the page's scaling calls. setLayoutParamsTo replaces it, so the next draw scales
     * for the new index.
     */
    private int pageIndex;

    private YMPage page;

    /**
     * Padding taken from dpToPixels of 5. It is only used to enlarge the bands of style 99.
     */
    private int cornerRadius;

    private final Point startPoint = new Point();
    private final Point endPoint = new Point();
    private final Point cornerPoint = new Point();

    public TextSelectionItemView(final Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public TextSelectionItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public TextSelectionItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public final void bind(HighlightInfo highlightItem, int pageIndex) {

        this.highlightItem = highlightItem;
        this.cornerRadius = (int) DimensionUtils.dpToPixels(getContext(), 5);
        this.pageIndex = pageIndex;

        // The page is looked up by the highlight's content page number, while scaling uses the
        // separate pageIndex argument.
        page = DocumentHolder.getInstance().document.getPage(highlightItem.getContentPageNumber());

        updatePaint();
        defaultPaint.setColor(ContextCompat.getColor(getContext(), R.color.TextSelectionDefault));
        defaultPaint.setAlpha(60);
        defaultPaint.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
    }

    public final void updatePaint() {

        // Styles 0 to 3 get translucent fills at alpha 60 of 255, about 24%. Styles 4 and 99 use
        // alpha 170, about 67%. Calling setAlpha after setColor replaces the resource colour's own
        // alpha. Any other style leaves the paint's previous colour and alpha.
        if (highlightItem.getStyle() == 0) {
            this.highlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.TextSelectionDefault));
            this.highlightPaint.setAlpha(60);
        } else {
            if (highlightItem.getStyle() == 1) {
                this.highlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.TextSelectionGreen));
                this.highlightPaint.setAlpha(60);
            } else {
                if (highlightItem.getStyle() == 2) {
                    this.highlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.TextSelectionPurple));
                    this.highlightPaint.setAlpha(60);
                } else {
                    if (highlightItem.getStyle() == 3) {
                        this.highlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.TextSelectionYellow));
                        this.highlightPaint.setAlpha(60);
                    } else {
                        if (highlightItem.getStyle() == 4) {
                            this.highlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.TextSelectionUnderlined));
                            this.highlightPaint.setAlpha(170);
                        } else {
                            if (highlightItem.getStyle() == 99) {
                                this.highlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.highlightTextOrange));
                                this.highlightPaint.setAlpha(170);
                            }
                        }
                    }
                }
            }
        }

        this.highlightPaint.setStyle(Paint.Style.FILL);

        // Invalidating redraws the bands with the new colour straight away.
        invalidate();
    }

    /**
     * Uses the same rules as the handle view: RelativeLayout params are required, and any negative
     * value leaves that field unchanged. The page index is stored before the layout is applied.
     */
    public void setLayoutParamsTo(int x, int y, int width, int height, int currentPageIndex) {
        this.pageIndex = currentPageIndex;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        if (width >= 0)
            layoutParams.width = width;

        if (height >= 0)
            layoutParams.height = height;

        if (x >= 0)
            layoutParams.leftMargin = x;

        if (y >= 0)
            layoutParams.topMargin = y;

        setLayoutParams(layoutParams);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Counts the rectangle's position in the list, so style 99 can tell the first and last
        // rectangles apart.
        int i = 0;
        // The paddings start at 0, so styles other than 99 draw their bands exactly over the
        // scaled rectangles.
        int leftCornerReduction = 0;
        int rightCornerReduction = 0;
        int verticalReduction = 0;

        for (Rect rect : highlightItem.getRects()) {
            // Style 4 draws a thin underline along each rectangle's bottom edge. It runs from page
            // point (left-1, bottom-1) to (right, bottom+1), with each corner scaled separately.
            // For a rectangle with bottom 100, the band covers page y 99 to 101 before scaling.
            if (highlightItem.getStyle() == 4) {
                cornerPoint.set(rect.left - 1, rect.bottom - 1);
                page.scalePoint(pageIndex, cornerPoint, startPoint);
                cornerPoint.set(rect.right, rect.bottom + 1);
                page.scalePoint(pageIndex, cornerPoint, endPoint);
                // Subtracting the view's position turns the scaled points into this canvas's
                // coordinates.
                segmentRect.set((int) (startPoint.x - getX()), (int) (startPoint.y - getY()), (int) (endPoint.x - getX()), (int)  (endPoint.y - getY()));
                canvas.drawRect(segmentRect, highlightPaint);
            } else {
                if (highlightItem.getStyle() == 99) {
                    //If is first rect we apply the corner avoidance to the left
                    if (i == 0) {
                        leftCornerReduction = cornerRadius;
                        rightCornerReduction = 0;
                        //If is last one we apply it to the right
                    } else {
                        if (i == highlightItem.getRects().size() - 1) {
                            rightCornerReduction = cornerRadius;
                            leftCornerReduction = 0;
                            //Else, default
                        } else {
                            rightCornerReduction = 0;
                            leftCornerReduction = 0;
                        }
                    }

                    verticalReduction = cornerRadius;
                }

                page.scaleRect(pageIndex, rect, pageRect);
                // The scaled rectangle is shifted into view-local coordinates, then widened by the
                // side paddings and the vertical padding.
                segmentRect.set((int) (pageRect.left - getX()) - leftCornerReduction, (int) (pageRect.top - getY()) - verticalReduction, (int) (pageRect.right - getX()) + rightCornerReduction, (int) (pageRect.bottom - getY()) + verticalReduction);
                canvas.drawRect(segmentRect, highlightPaint);
            }

            // When the resource flag is on, the manager has a note on this page, that note's id
            // equals this highlight's id, and the style is not 0, the same band is painted a
            // second time. Because the paint is translucent, the second pass makes the band
            // darker.
            if (getResources().getBoolean(R.bool.reader_text_selection_show_highligh) && TextSelectionManager.getInstance(getContext()).getNoteOnPage(page) != null) {
                if (TextSelectionManager.getInstance(getContext()).getNoteOnPage(page).getId() == highlightItem.getId() && highlightItem.getStyle() != 0) {
                    canvas.drawRect(segmentRect, highlightPaint);
                }
            }

            ++i;
        }
    }

    public HighlightInfo getHighlightItem() {
        return highlightItem;
    }
}
