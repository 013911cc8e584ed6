// Replacement for the RadaeePDF SDK (com.radaee.reader, a proprietary native engine that is not served):
// the engine's work is handed to Apache PDFBox. Only the members the app calls are here.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import unnamed.PageMetrics;
import unnamed.ScrollHelper;

/**
 * A view that shows the pages of a document one under the other, fitted to its width, and
 * scrolls them by drag and fling.
 */
public class ReaderController extends View {
    private static final int GAP = 8;

    private final Layout layout = new Layout();
    /** The page layout. */
    protected ScrollHelper a = layout;
    /** Index of the page at the top of the view. */
    protected int e;

    private Document document;
    private final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();
    private float bitmapScale;
    private final GestureDetector gestures;
    private final OverScroller scroller;

    public ReaderController(Context context) {
        this(context, null);
    }

    public ReaderController(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                layout.scrollTo(layout.offX + dx, layout.offY + dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                scroller.fling(Math.round(layout.offX), Math.round(layout.offY), (int) -vx, (int) -vy,
                        0, layout.maxX(), 0, layout.maxY());
                invalidate();
                return true;
            }
        });
    }

    /** Open: shows the pages of the document. */
    public void a(Document document) {
        this.document = document;
        layout.setPages(document != null && document.a() ? document : null);
        dropBitmaps();
        layout.scrollTo(0, 0);
    }

    /** Close: shows nothing; the document itself stays open. */
    public void b() {
        document = null;
        layout.setPages(null);
        dropBitmaps();
        layout.scrollTo(0, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layout.setViewSize(w, h);
        layout.scrollTo(layout.offX, layout.offY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            layout.scrollTo(scroller.getCurrX(), scroller.getCurrY());
        }
    }

    private void dropBitmaps() {
        bitmaps.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (document == null || !document.a() || layout.scale() <= 0) {
            return;
        }
        if (bitmapScale != layout.scale()) {
            dropBitmaps();
            bitmapScale = layout.scale();
        }
        for (int i = 0; i < layout.count(); i++) {
            PageMetrics page = layout.getPage(i);
            boolean visible = page.getY() < layout.offY + getHeight() && page.getY() + page.getHeight() > layout.offY;
            if (!visible) {
                bitmaps.remove(i);
                continue;
            }
            Bitmap bitmap = bitmaps.get(i);
            if (bitmap == null && page.getWidth() > 0 && page.getHeight() > 0) {
                bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.RGB_565);
                bitmap.eraseColor(Color.WHITE);
                Page pdfPage = document.a(i);
                if (pdfPage != null) {
                    float scale = layout.scale();
                    pdfPage.a(bitmap, new Matrix(scale, -scale, 0, document.c(i) * scale));
                    pdfPage.a();
                }
                bitmaps.put(i, bitmap);
            }
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, page.getX() - layout.offX, page.getY() - layout.offY, null);
            }
        }
    }

    /** Pages one under the other, the widest filling the view's width at zoom 1. */
    private final class Layout extends ScrollHelper {
        private float[] widths = new float[0];
        private float[] heights = new float[0];
        private int viewWidth;
        private int viewHeight;
        private float zoom = 1;
        float offX;
        float offY;

        void setPages(Document document) {
            int n = document == null ? 0 : document.b;
            widths = new float[n];
            heights = new float[n];
            for (int i = 0; i < n; i++) {
                widths[i] = document.b(i);
                heights[i] = document.c(i);
            }
        }

        void setViewSize(int width, int height) {
            viewWidth = width;
            viewHeight = height;
        }

        int count() {
            return widths.length;
        }

        /** Pixels per point. */
        float scale() {
            float widest = 0;
            for (float w : widths) {
                widest = Math.max(widest, w);
            }
            return widest > 0 ? (viewWidth - 2 * GAP) / widest * zoom : 0;
        }

        private float top(int index) {
            float y = GAP;
            for (int i = 0; i < index; i++) {
                y += heights[i] * scale() + GAP;
            }
            return y;
        }

        private float contentWidth() {
            return Math.max(viewWidth, (viewWidth - 2 * GAP) * zoom + 2 * GAP);
        }

        int maxX() {
            return (int) Math.max(0, contentWidth() - viewWidth);
        }

        int maxY() {
            return (int) Math.max(0, top(widths.length) - viewHeight);
        }

        void scrollTo(float x, float y) {
            offX = Math.max(0, Math.min(x, maxX()));
            offY = Math.max(0, Math.min(y, maxY()));
            e = getPositionAt(0, 0).pageIndex;
            invalidate();
        }

        @Override
        public void setZoom(float zoom, int x, int y) {
            ScrollTarget target = getPositionAt(x, y);
            this.zoom = zoom > 0 ? zoom : 1;
            setPosition(target, x, y);
        }

        @Override
        public float getZoom() {
            return zoom;
        }

        @Override
        public PageMetrics getPage(int index) {
            if (index < 0 || index >= widths.length) {
                return new PageMetrics(0, 0, 0, 0);
            }
            float scale = scale();
            float width = widths[index] * scale;
            return new PageMetrics(Math.round((contentWidth() - width) / 2), Math.round(top(index)),
                    Math.round(width), Math.round(heights[index] * scale));
        }

        @Override
        public ScrollTarget getPositionAt(int x, int y) {
            float docY = offY + y;
            int index = 0;
            while (index + 1 < widths.length && top(index + 1) <= docY) {
                index++;
            }
            PageMetrics page = getPage(index);
            float scale = scale();
            if (scale <= 0) {
                return new ScrollTarget(index, 0, 0);
            }
            return new ScrollTarget(index, (offX + x - page.getX()) / scale, (docY - page.getY()) / scale);
        }

        @Override
        public void setPosition(ScrollTarget target, int x, int y) {
            if (target.pageIndex < 0 || target.pageIndex >= widths.length) {
                return;
            }
            PageMetrics page = getPage(target.pageIndex);
            float scale = scale();
            scrollTo(page.getX() + target.x * scale - x, page.getY() + target.y * scale - y);
        }

        @Override
        public int getOffsetX() {
            return Math.round(offX);
        }

        @Override
        public int getOffsetY() {
            return Math.round(offY);
        }
    }
}
