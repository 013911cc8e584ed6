/*
 * Layers drawn over one reader page: an overlay group for page notes, inflated from a ViewStub
 * only when the page has notes; a text-selection container holding highlight item views tagged by
 * page; and a short-lived highlight rectangle for tapped PDF links. bindPage stores the page,
 * listener and index, then inflates the overlay if needed, populates the selection container and
 * calls updateScale. updateScale records the zoom and re-lays out both children and the tagged
 * highlight items. handleLinkTap uses that stored zoom to map tap points to page coordinates and
 * back, so it depends on updateScale having run first.
 */
package com.prirelix.tablisto.reader.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.radaee.pdf.Page;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionItemView;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionManager;
import com.prirelix.tablisto.reader.overlay.textselection.TextSelectionVC;

import java.util.ArrayList;

import unnamed.R;
import unnamed.DimensionUtils;
import android.support.v4.content.ContextCompat;
import unnamed.HighlightInfo;
import unnamed.ManualLauncher;
import unnamed.PageNavigator;
import unnamed.DocumentHolder;

public class MainOverlayView extends RelativeLayout {

	/**
	 * Set only by bindPage. It is handed to the overlay when the overlay is inflated and read by
	 * openLink's delayed navigation.
	 */
	private PageNavigator overlayListener;

	private int viewIndex;
	private YMPage page;
	private int zoom;
	
	private OverlayGroupView overlayView;

	private TextSelectionVC selectionView;

	private final Paint selectionPaint = new Paint();
	private final Paint borderPaint = new Paint();
	private final Rect tempRect1 = new Rect();
	private final Rect tempRect2 = new Rect();
	
	
	private final Paint highlightPaint = new Paint();
	/**
	 * An empty rect means nothing is highlighted, because onDraw draws only when the width is
	 * positive.
	 */
	private Rect highlightRect = new Rect();

	public MainOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public MainOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public MainOverlayView(Context context) {
		super(context);
		initPaints();
	}

	private void initPaints() {
		// ViewGroups skip onDraw by default, and clearing this flag lets onDraw paint the link
		// highlight.
		setWillNotDraw(false);
		
		highlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.PdfAnnotationClickedHighligh));
		// An alpha of 70 out of 255 draws the highlight at about 27% opacity.
		highlightPaint.setAlpha(70);
	}

	/**
	 * Forwards the listener to the selection container and, if it is already inflated, to the
	 * overlay. It does not change the overlayListener field used by openLink.
	 */
	public void setBaseOverlayListener(PageNavigator listener) {
		getTextSelectionVC().setBaseOverlayListener(listener);
		if (getOverlayView() != null) {
			getOverlayView().setBaseOverlayListener(listener);
		}
	}

	/**
	 * The lookup result is cached only once it is non-null, so this keeps returning null until the
	 * stub is inflated.
	 */
	public OverlayGroupView getOverlayView() {
		if (overlayView == null) {
			overlayView = (OverlayGroupView) findViewById(R.id.pageview_overlay_view);
		}
		return overlayView;
	}

	/**
	 * The null check ensures the stub is inflated at most once. The new overlay is loaded with the
	 * page, listener and index from the last bindPage.
	 */
	public OverlayGroupView getOverlayViewInflate() {
		if (getOverlayView() == null) {
			ViewStub stub = (ViewStub)findViewById(R.id.pageview_overlay_view_stub);
			overlayView = (OverlayGroupView)stub.inflate();
			overlayView.load(page, overlayListener, viewIndex);
		}
		return overlayView;
	}
	
	public TextSelectionVC getTextSelectionVC() {
		if (selectionView == null) {
			selectionView = (TextSelectionVC)findViewById(R.id.PageViewTextSelectionVC);
		}
		return selectionView;
	}

	/**
	 * Selection counts as active when either the shared TextSelectionManager or the overlay is in
	 * action mode.
	 */
	public final boolean isSelectionActive() {
		return TextSelectionManager.getInstance(getContext()).isActionModeActive() || 
				(getOverlayView() != null && getOverlayView().isActionModeActive());
	}
	
	public final void clearSelection() {
		if (isSelectionActive()) {
			TextSelectionManager.getInstance(getContext()).finishActionMode();
			if (getOverlayView() != null) {
				getOverlayView().finishActionMode();
			}
		}
	}
	
	public final boolean isSelectionVisible() {
		return getTextSelectionVC().hasActiveHandle() || (getOverlayView() != null && getOverlayView().dragging);
	}
	
	public final void bindPage(YMPage ymPage, PageNavigator baseOverlayListener, int index) {
		// Page, listener and index must be stored before getOverlayViewInflate reads them.
		this.page = ymPage;

		this.overlayListener = baseOverlayListener;
		this.viewIndex = index;
		
		if (OverlayGroupView.hasNotes(page)) {
			getOverlayViewInflate();
		}
		getTextSelectionVC().populate(page, index);
		
		updateScale(ymPage, ymPage.getWidth(), ymPage.getHeight());
	}
	
	public final void updateScale(YMPage page, int startIndex, int zoom) {
		this.zoom = zoom;
		
		if (getOverlayView() != null) {
			getOverlayView().resize(startIndex, zoom);
		}
		getTextSelectionVC().layoutSelection(zoom);
		
		updateSelectionItems(page, zoom);
	}

	/**
	 * The tap is unscaled into page coordinates, and each annotation's four floats become a Rect
	 * whose y values are subtracted from the page height. Example: height 800 with rect[1]=700 and
	 * rect[3]=750 gives top 50 and bottom 100. Then 3dp is added on each side. Only entries whose
	 * a() returns 2 are acted on, and every containing match flashes and opens. The returned value
	 * comes from the last such match.
	 */
	public final boolean handleLinkTap(YMPage page, final Point point) {
		boolean handledTap = false;
		
		if (page.isPdfPage()) {
			Page pdfPage = DocumentHolder.getInstance().document.getPdfPage(page.pageNumber);
			pdfPage.d();
			Point pdfPoint = new Point();
			page.unscalePoint(zoom, point, pdfPoint);
			Rect linkRect = new Rect();
			for (int i=0; i<pdfPage.f(); ++i) {
		        Page.a annot = pdfPage.a(i);
		        float[] rect = annot.b();
		        // flip the annotation rect vertically against the page height
		        linkRect.set((int)rect[0], (int)(page.getBounds().height()-rect[3]), (int)rect[2], (int)(page.getBounds().height()-rect[1]));
		        int margin = DimensionUtils.dpToPx(getContext(), 3);
		        // add a bit of margin
		        linkRect.set(linkRect.left-margin, linkRect.top-margin, linkRect.right+margin,linkRect.bottom+margin);
		        if (linkRect.contains(pdfPoint.x,pdfPoint.y)) {
		            if (annot.a() == 2) {
		    			flashHighlight(page, linkRect);
		                handledTap = openLink(annot.c()+1, annot.d());
		            }
		        }
		    }
		    pdfPage.a();
		}
		
		return handledTap;
	}

	/**
	 * The rect is converted to view coordinates and drawn. After 800 ms it is replaced by an empty
	 * rect and redrawn, so the highlight disappears.
	 */
	private void flashHighlight(YMPage page, Rect linkRect) {
		page.scaleRect(zoom, linkRect, highlightRect);
		invalidate();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				highlightRect = new Rect();
				invalidate();
			}
		}, 800);
	}
	
	/**
	 * A link is usable when pageIndex is positive or url is non-null, and both actions can fire.
	 * They run after 200 ms and read overlayListener at that moment, so a null listener skips them
	 * silently. An unusable link shows a toast and returns false.
	 */
	private boolean openLink(final int pageIndex, final String url) {
		boolean handledTap;
		if (pageIndex > 0 || url != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// the listener the overlay is loaded with; a page without notes has no overlay
					if (pageIndex > 0 && overlayListener != null) {
						overlayListener.goToPage(pageIndex);
					}
					if (url != null && overlayListener != null) {
						overlayListener.openUrl(url);
					}
				}
			}, 200);
			handledTap = true;
		} else {
			ManualLauncher.showToast(getContext().getApplicationContext(), R.string.message_reader_error_unknown_annotation_link);
			handledTap = false;
		}
		return handledTap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (highlightRect.width() > 0) {
			canvas.drawRect(highlightRect, highlightPaint);
		}
	}
	
	/**
	 * Each item is bound at the current zoom and tagged with its page, so updateSelectionItems and
	 * removeSelectionItems can find it by that tag.
	 */
	public final void addSelectionItems(YMPage page, ArrayList<? extends HighlightInfo> items) {
		for (HighlightInfo item : items) {
			TextSelectionItemView selectionItem = new TextSelectionItemView(getContext());
			selectionItem.bind(item, zoom);
			selectionItem.setTag(page);
			getTextSelectionVC().addView(selectionItem);
		}
	}

	private void updateSelectionItems(YMPage page, int zoom) {
		// The selectionView field is read directly below, and this getTextSelectionVC call fills
		// it first. The three temporary points are shared by every positionItemView call.
		ArrayList<View> views = getTextSelectionVC().findViewsByTag(page);
		Point tempPoint1 = new Point();
		Point tempPoint2 = new Point();
		Point tempPoint3 = new Point();
		
		for (View v : views) {
			selectionView.positionItemView((TextSelectionItemView)v, tempPoint1, tempPoint2, tempPoint3, ((TextSelectionItemView)v).getHighlightItem().getRects(), zoom);
		}
	}

	public final void removeSelectionItems(YMPage page) {
		ArrayList<View> viewsToRemove = getTextSelectionVC().findViewsByTag(page);
		for (View v : viewsToRemove) {
			getTextSelectionVC().removeView(v);
		}
	}

}
