/*
 * Adds drag-to-reorder with edge auto scrolling to a RecyclerView adapter, driven by platform drag
 * events whose local state is a DragState. The constructor registers the adapter as the recycler's
 * drag, scroll and item-touch listener. While a drag moves, onDrag schedules at most one pending
 * move, which runs after item animations finish and uses the latest hovered point. autoScroll
 * nudges the list near the top or bottom edge, and scroll callbacks repeat it with the last drag
 * location, so scrolling continues while the finger rests. Subclasses reorder their data in
 * moveItem and map item ids to positions in getPositionForId.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prirelix.tablisto.classes.main.collections.YMScrollRecyclerView;

import java.lang.ref.WeakReference;

public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolderBase>
        extends RecyclerView.Adapter<VH>
        implements RecyclerView.OnItemTouchListener, View.OnDragListener {
    
    private static final String TAG = DragSortAdapter.class.getSimpleName();
    /**
     * Two density-independent pixels, for example 6 pixels per step on a display density of 3.
     */
    private final int autoScrollStep = (int) (2 * Resources.getSystem().getDisplayMetrics().density);
    private long draggedItemId = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a move is pending; it holds the latest hovered point, and autoScroll
     * clears it to drop the pending move.
     */
    private PointF autoScrollPoint = null;
    private final PointF dragOffset = new PointF();
    private final PointF lastTouch = new PointF();
    private final Point touchPoint = new Point();
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    private DragState lastDragState;
    /**
     * Held weakly so the adapter does not keep a destroyed recycler alive.
     */
    private final WeakReference<YMScrollRecyclerView> recyclerRef;
    
    public DragSortAdapter(YMScrollRecyclerView recycler) {
        recyclerRef = new WeakReference<>(recycler);
        recycler.setOnDragListener(this);
        recycler.addOnScrollListener(scrollListener);
        recycler.addOnItemTouchListener(this);
        // Stable ids are needed because the drag code finds holders with findViewHolderForItemId,
        // which looks them up by item id.
        setHasStableIds(true);
    }
    
    public final void detach() {
        if (recyclerRef != null) {
            YMScrollRecyclerView recycler = recyclerRef.get();
            if (recycler != null) {
                // Only the scroll listener is removed here; the drag and item-touch listeners stay
                // on the recycler.
                recycler.removeOnScrollListener(scrollListener);
            }
        }
    }
    
    public void onDragStarted(long id) {
        //can be overriden
    }
    
    public abstract boolean moveItem(int from, int to);
    
    public abstract int getPositionForId(long id);
    
    @Override
    public final boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Returning false leaves the gesture with the recycler; only the touch point is recorded.
        touchPoint.set((int) motionEvent.getX(), (int) motionEvent.getY());
        return false;
    }
    
    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean b) {
        //not used
    }
    
    @Override
    public final void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        //not used
    }
    
    @Override
    public boolean onDrag(View view, final DragEvent event) {
        // Events from another view, or drags started with other local state, are declined, so this
        // adapter reacts only to DragState drags on its own recycler.
        if (view != recyclerRef.get() || !(event.getLocalState() instanceof DragState)) {
            return false;
        }
        final YMScrollRecyclerView recycler = (YMScrollRecyclerView) view;
        final DragState dragState = (DragState) event.getLocalState();
        final long itemId = dragState.id;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_LOCATION:
                float x = event.getX(), y = event.getY();
                int draggedItemPosition = getPositionForId(itemId);
                //  if the dragged item moves over a different hovered item, move it there once the animations are done
                int hoveredItemPosition = -1;
                View hoveredView = recycler.findChildViewUnder(event.getX(), event.getY());
                if (hoveredView != null) {
                    hoveredItemPosition = recycler.getChildViewHolder(hoveredView).getLayoutPosition();
                }
                if (hoveredItemPosition >= 0 && draggedItemPosition != hoveredItemPosition) {
                    RecyclerView.ItemAnimator itemAnimator = recycler.getItemAnimator();
                    // A null autoScrollPoint means no move is pending, so a new point starts one;
                    // otherwise only the point is updated and the pending move will use it.
                    boolean isAnimating = autoScrollPoint == null;
                    if (isAnimating) {
                        autoScrollPoint = new PointF();
                    }
                    autoScrollPoint.x = x;
                    autoScrollPoint.y = y;
                    // Only one pending move is scheduled at a time
                    if (isAnimating) {
                        itemAnimator.isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                            @Override
                            public final void onAnimationsFinished() {
                                // Positions are read again after the animations end, since earlier
                                // moves or scrolling may have shifted them. A null point here
                                // means autoScroll cancelled the move.
                                if (autoScrollPoint != null) {
                                    int draggedItemPosition = getPositionForId(itemId);
                                    View hoveredView = recycler.findChildViewUnder(autoScrollPoint.x, autoScrollPoint.y);
                                    if (hoveredView != null) {
                                        int hoveredItemPosition = recycler.getChildViewHolder(hoveredView).getLayoutPosition();
                                        moveItem(draggedItemPosition, hoveredItemPosition);
                                        // When either end of the move is position 0, the list is
                                        // scrolled to the top.
                                        if (draggedItemPosition == 0 || hoveredItemPosition == 0) {
                                            recycler.scrollToPosition(0);
                                        }
                                        DragSortAdapter.this.notifyItemMoved(draggedItemPosition, hoveredItemPosition);
                                    }
                                    autoScrollPoint = null;
                                }
                            }
                        });
                    }
                }
                // Removing before adding keeps exactly one copy of the scroll listener registered,
                // even after detach removed it.
                recycler.removeOnScrollListener(scrollListener);
                recycler.addOnScrollListener(scrollListener);
                // Recording the point and DragState lets scroll callbacks repeat autoScroll after
                // the finger stops moving.
                lastTouch.set(x, y);
                lastDragState = dragState;
                autoScroll(recycler, y, dragState);
                break;
            case DragEvent.ACTION_DRAG_STARTED:
                draggedItemId = itemId;
                // The dragged row is rebound once the drag starts.
                RecyclerView.ViewHolder startedHolder = recycler.findViewHolderForItemId(itemId);
                if (startedHolder != null) {
                    notifyItemChanged(startedHolder.getLayoutPosition());
                }
                break;
            case DragEvent.ACTION_DROP:
                // A drop calls the onDragStarted hook with the dropped item's id.
                onDragStarted(itemId);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // Clearing lastTouch and lastDragState stops scrollIfDragging from scrolling any
                // further.
                draggedItemId = -1;
                dragOffset.set(0, 0);
                lastTouch.set(0, 0);
                lastDragState = null;
                recycler.getItemAnimator().isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                    @Override
                    public final void onAnimationsFinished() {
                        int position = DragSortAdapter.this.getPositionForId(itemId);
                        RecyclerView.ViewHolder viewHolder = recycler.findViewHolderForItemId(itemId);
                        // If the holder has not reached its adapter position yet, the refresh
                        // waits one posted frame and another animation pass, then rebinds at the
                        // position current at that time.
                        if (viewHolder != null && viewHolder.getLayoutPosition() != position) {
                            // the holder is not at its position yet: wait one more frame and animation pass
                            recycler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    recycler.getItemAnimator().isRunning(
                                            new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                                                @Override
                                                public final void onAnimationsFinished() {
                                                    notifyItemChanged(getPositionForId(itemId));
                                                }
                                            });
                                }
                            });
                        } else {
                            DragSortAdapter.this.notifyItemChanged(getPositionForId(itemId));
                        }
                    }
                });
            default:
                break;
        }
        // Returning true for every accepted event keeps this listener receiving the rest of the
        // drag.
        return true;
    }
    
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Posting defers the check until after the current scroll pass. Each scroll step
            // therefore triggers the next one while a drag rests at an edge, which gives
            // continuous scrolling.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    scrollIfDragging(recyclerView);
                }
            });
        }
        
        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // scrollIfDragging acts only in the idle state, so it adds nothing to flings or
            // scrolling started by the user.
            scrollState = newState;
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    scrollIfDragging(recyclerView);
                    break;
                default:
                    break;
            }
        }
    };
    
    private void scrollIfDragging(RecyclerView recycler) {
        // repeat the auto scroll with the last drag location while a drag is in progress
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE && !lastTouch.equals(0, 0)
                && lastDragState != null) {
            autoScroll(recycler, lastTouch.y, lastDragState);
        }
    }
    
    private void autoScroll(RecyclerView recycler, float y, DragState startDragState) {
        // Example: with DragState top at y 200 and bottom at y 300 on a list 1000 pixels high,
        // points above 200 scroll up and points below 900 scroll down, one step per call, if the
        // list can scroll that way.
        if (recycler.canScrollVertically(-1) && y < startDragState.top.y) {
            //  top
            handler.removeCallbacksAndMessages(null);
            // Scrolling cancels pending handler work and any pending move, so no move runs while
            // the list is moving.
            autoScrollPoint = null;
            recycler.scrollBy(0, -autoScrollStep);
        } else if (recycler.canScrollVertically(1) && y > recycler.getHeight() - (startDragState.bottom.y - startDragState.top.y)) {
            //  bottom
            handler.removeCallbacksAndMessages(null);
            autoScrollPoint = null;
            recycler.scrollBy(0, autoScrollStep);
        }
    }
    
    public static abstract class ViewHolderBase extends RecyclerView.ViewHolder {
        /**
         * Lets holders ask their adapter about the header offset, as DocumentViewHolder does on
         * click.
         */
        final DocumentAdapterBase adapter;
        
        public ViewHolderBase(DocumentAdapterBase documentAdapter, View view) {
            super(view);
            adapter = documentAdapter;
        }
    }
    
    static final class DragState {
        /**
         * id is the dragged item's stable id; top and bottom give the vertical extent that
         * autoScroll uses for its edge zones.
         */
        long id;
        Point top;
        Point bottom;
    }
    
}
