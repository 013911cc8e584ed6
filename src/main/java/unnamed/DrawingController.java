/*
 * Runs a freehand drawing session over one or two page drawing views. The constructor binds each
 * view to this controller, and startDrawing locks orientation, loads the pen and opens a
 * contextual action bar. Closing that bar calls stopDrawing, which saves each page's shown strokes
 * as a note and restores the screen. Both pages share one stroke list, and historyIndex marks the
 * last stroke shown, so undo and redo only move that index. Pen color, alpha and thickness persist
 * in the "YMDrawingPreferences" shared preferences, which the line options dialog and color picker
 * also update through the listener callbacks.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.YMPage;
import com.prirelix.tablisto.reader.draw.FreeHandDrawingView;
import com.prirelix.tablisto.reader.pdf.ContentWrapperFragment;
import com.prirelix.tablisto.reader.pdf.pageview.PdfPageView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DrawingController implements LineOptionsDialog.LineOptionsListener,
        ColorPickerDialogFragment.OnColorPickedListener {

    /** Scale between page and view coordinates. */
    double scale;

    final ContentWrapperFragment fragment;
    final FreeHandDrawingView drawingView;
    FreeHandDrawingView otherDrawingView;

    boolean lineOptionsShown = true;

    private ActionMode actionMode;

    /**
     * The pen's color and width are set here, while its alpha is kept apart in alpha.
     */
    public final Paint paint = new Paint();
    /** Stroke alpha, kept separate from {@link #paint}. */
    public int alpha;


    /**
     * Strokes for both pages in drawing order; entries after historyIndex are undone but kept, so
     * redo can show them again.
     */
    public final ArrayList<StrokeRecord> strokes = new ArrayList<StrokeRecord>();

    /** Index of the last {@link StrokeRecord} in {@link #strokes} that should be shown. */
    public int historyIndex = -1;

    public DrawingController(ContentWrapperFragment fragment) {
        this.fragment = fragment;

        // The first page always gets a drawing view; a second one is set up only when
        // getSecondPage returns a page.
        drawingView = ((PdfPageView) fragment.getPageScrollView(fragment.getFirstPage()).getPageView()).getFreeHandDrawingView();
        drawingView.setup(fragment.getFirstPage(), this);
        drawingView.setVisibility(View.VISIBLE);

        otherDrawingView = null;
        final YMPage otherPage = fragment.getSecondPage();
        if (otherPage != null) {
            otherDrawingView = ((PdfPageView) fragment.getPageScrollView(otherPage).getPageView()).getFreeHandDrawingView();
            otherDrawingView.setup(otherPage, this);
            otherDrawingView.setVisibility(View.VISIBLE);
        }

        // The tag lookup keeps a second line options panel from opening when one is already
        // attached.
        if (fragment.getChildFragmentManager().findFragmentByTag(LineOptionsDialog.TAG) == null) {
            LineOptionsDialog.newInstance(this).show(
                    fragment.getChildFragmentManager(), LineOptionsDialog.TAG);
        }
    }


    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(
                ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.reader_drawing_context, menu);

            return true;
        }

        @Override
        public boolean
                onPrepareActionMode(
                ActionMode actionMode, Menu menu) {
            // Runs on every invalidate, so the swatch icon and history buttons follow the current
            // color and historyIndex.
            final MenuItem menuItem = menu.findItem(R.id.menu_pick_color);
            final SharedPreferences PreferenceManager = fragment.getActivity().getSharedPreferences("YMDrawingPreferences", Context.MODE_PRIVATE);
            /* if the SDK level is 16 (Jelly Bean) + */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                /* Set Icon in Title Bar */
                menuItem.setIcon( new ColorSwatchDrawable(fragment.getActivity(), PreferenceManager.getInt("ColorSelecte", Color.BLACK)));
            } else {
                menuItem.setTitle(R.string.color);
            }

            MenuItem tem = menu.findItem(R.id.menu_history_back);
            // Back is enabled while at least one stroke is shown; otherwise it is disabled and its
            // icon dimmed to alpha 100.
            if (historyIndex >= 0) {
                tem.setEnabled(true);
                tem.getIcon().setAlpha(255);
            }
            else {
                tem.setEnabled(false);
                tem.getIcon().setAlpha(100);
            }
            tem = menu.findItem(R.id.menu_history_forward);
            // Forward is enabled while undone strokes remain, e.g. with 5 strokes and historyIndex
            // 2, indices 3 and 4 can be redone.
            if (historyIndex < strokes.size() - 1) {
                tem.setEnabled(true);
                tem.getIcon().setAlpha(255);
            }
            else {
                tem.setEnabled(false);
                tem.getIcon().setAlpha(100);
            }

            return false;
        }

        @Override
        public boolean onActionItemClicked(
                ActionMode actionMode, MenuItem menuItem) {
            boolean ok = false;
            if (menuItem.getItemId() == R.id.menu_pick_color) {
                ColorPickerDialogFragment.newInstance(DrawingController.this).show(fragment.getChildFragmentManager(), ColorPickerDialogFragment.TAG);
                ok = true;
            }
            else if (menuItem.getItemId() == R.id.menu_line_options) {
                // The line options item toggles the panel: it dismisses an attached one, otherwise
                // it shows a new one.
                lineOptionsShown = !lineOptionsShown;

                final Fragment fragment = DrawingController.this.fragment.getChildFragmentManager().findFragmentByTag(LineOptionsDialog.TAG);
                if (fragment != null) {
                    ((LineOptionsDialog) fragment).dismiss();
                }
                else {
                    LineOptionsDialog.newInstance(DrawingController.this).show(
                            DrawingController.this.fragment.getChildFragmentManager(), LineOptionsDialog.TAG);
                }
                ok = true;
            }
            else if (menuItem.getItemId() == R.id.menu_history_back) {
                undo();
                ok = true;
            }
            else if (menuItem.getItemId() == R.id.menu_history_forward) {
                redo();
                ok = true;
            }
            return ok;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Every way of closing the bar, including finishActionMode, ends the session here
            // through stopDrawing.
            stopDrawing();
        }
    };


    /** Must be called to start drawing on drawingView. */
    public void startDrawing(double scale) {
        // scale must be stored before setPenThickness below, because that method multiplies by it.
        this.scale = scale;

        ((ContentActivity) fragment.getActivity()).needsReload = true;

        lockOrientation();

        // Resets the history without clearing strokes, so only strokes added after this point up
        // to the index count as shown.
        historyIndex = -1;

        final SharedPreferences preferenceManager= drawingView.getContext().getSharedPreferences("YMDrawingPreferences", Context.MODE_PRIVATE);

        setPenColor(preferenceManager.getInt("ColorSelecte", Color.BLACK));
        alpha = preferenceManager.getInt("Alpha", 255);
        setPenThickness(preferenceManager.getInt("LineThicknessPdf", 14));

        applyPenStyle(paint);

        // Only one action mode is opened; a repeated call keeps the existing bar.
        if (actionMode == null) {
            actionMode = ((ToolbarHost) fragment.getActivity()).getToolbar().startActionMode(actionModeCallback);
        }

        fragment.unlockPagerSwipe();
    }

    private static void applyPenStyle(Paint p) {
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Ends the drawing input and brings the screen back to normal. */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Saves both pages before the views are hidden, since saveNote reads each view's page and
     * translation.
     */
    public void stopDrawing() {
        saveNote(drawingView);
        if (otherDrawingView != null) {
            saveNote(otherDrawingView);
        }

        ((ContentActivity) fragment.getActivity()).reopenFirstPage();

        restoreOrientation();
        // Clearing the field lets a later startDrawing open a new action bar.
        actionMode = null;
        drawingView.setVisibility(View.GONE);
        if (otherDrawingView != null) {
            otherDrawingView.setVisibility(View.GONE);
        }
        final Fragment fragment = this.fragment.getChildFragmentManager().findFragmentByTag(LineOptionsDialog.TAG);
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
        }

        this.fragment.lockPagerSwipe();
    }

    /**
     * Works in two passes over strokes 0..historyIndex on this view's page: first the union of
     * their bounds grown by thickness, then each path serialized relative to that box's top-left
     * corner.
     */
    private void saveNote(FreeHandDrawingView drawingView) {
        final YMPage page = drawingView.getYMPage();

        RectF drawingPartY = new RectF();
        final RectF bs = new RectF();
        final JSONArray paths = new JSONArray();
        // The counter stops both loops once past historyIndex, so undone strokes are never saved.
        int st = 0;
        for (final StrokeRecord sr : strokes) {
            if (st > historyIndex)
                break;
            st++;
            if (sr.pageIndex != page.pageNumber)
                continue;

            sr.path.computeBounds(bs, false);
            expandBounds(drawingPartY, bs, sr.thickness);
        }
        st = 0;
        for (final StrokeRecord sr : strokes) {
            if (st > historyIndex)
                break;
            st++;
            if (sr.pageIndex != page.pageNumber)
                continue;

            try {
                final JSONObject jb = new JSONObject();
                final StringBuilder sb = new StringBuilder();
                // Coordinates are shifted by the box corner and divided by scale, so the stored
                // path is in page units relative to the note rectangle.
                for (final String s : sr.path.toSvgCommands(drawingPartY.left, drawingPartY.top, scale))
                    sb.append(s).append(' ');
                // Drops the trailing space added after the last command.
                jb.put("d", sb.substring(0, sb.length() - 1));
                // Width in page units, e.g. thickness 28 at scale 2 gives "14.00"; alpha 128 below
                // gives "0.50".
                jb.put("w", String.format(Locale.US, "%.2f", sr.thickness / scale));
                jb.put("c", colorToString(sr.color));
                jb.put("a", String.format(Locale.US, "%.2f", sr.alpha / 255.));
                paths.put(jb);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A page with no shown strokes leaves the box empty, and nothing is saved for it.
        if (drawingPartY.width() <= 0 || drawingPartY.height() <= 0) {
            return;
        }

        // The box is moved by the view's translation before conversion, so the note rectangle
        // matches where the view sits.
        drawingPartY.offset(drawingView.getTranslationX(), drawingView.getTranslationY());
        // Truncating division to page units, e.g. left 86 at scale 2 becomes 43.
        Rect rel = new Rect((int) (drawingPartY.left / scale), (int) (drawingPartY.top / scale),
                (int) (drawingPartY.right / scale), (int) (drawingPartY.bottom / scale));
        Note note = new Note(8, page.pageType, rel, AccountManager.getUser(drawingView.getContext()));
        note.setContents(paths.toString());
        note.commit(DatabaseManager.getHelper());
        DocumentHolder.getInstance().saveNote(page.pageNumber, note, false);
    }


    /** Updates drawingPart's bounds to include boundsToInclude. */
    private static void expandBounds(RectF drawingPart, RectF boundsToInclude, int thickness) {
        // expand by the stroke thickness (drawn lines extend outside their path bounds)
        final int left = (int) (boundsToInclude.left - thickness);
        final int right = (int) (boundsToInclude.right + thickness);
        final int top = (int) (boundsToInclude.top - thickness);
        final int bottom = (int) (boundsToInclude.bottom + thickness);
        // A fresh RectF is all zeros, so the first stroke sets the box directly; otherwise the
        // union would wrongly include the origin.
        if (drawingPart.width() == 0 && drawingPart.height() == 0) {
            drawingPart.set(left, top, right, bottom);
        }

        // Example: bounds (100, 50, 200, 80) with thickness 14 grow to (86, 36, 214, 94) before
        // being merged.
        if (left < drawingPart.left) drawingPart.left = left;
        if (right > drawingPart.right) drawingPart.right = right;
        if (top < drawingPart.top) drawingPart.top = top;
        if (bottom > drawingPart.bottom) drawingPart.bottom = bottom;
    }


    /**
     * Writes each channel as a 0 to 1 fraction in red, green, blue, alpha order, e.g. opaque red
     * gives "1.000 0.000 0.000 1.000".
     */
    private static String colorToString(int color) {
        return String.format(Locale.US, "%.3f", Color.red(color) / 255.) + ' ' +
                String.format(Locale.US, "%.3f", Color.green(color) / 255.) + ' ' +
                String.format(Locale.US, "%.3f", Color.blue(color) / 255.) + ' ' +
                String.format(Locale.US, "%.3f", Color.alpha(color) / 255.);
    }


    /**
     * Lets the system choose orientation again after lockOrientation.
     */
    private void restoreOrientation() {
        fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    /**
     * Pins the screen to its current facing so it cannot rotate mid-drawing; an orientation that
     * is neither landscape nor portrait leaves the request unchanged.
     */
    private void lockOrientation() {
        final Display display;
        final int rotation;

        switch (fragment.getActivity().getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                display = fragment.getActivity().getWindowManager().getDefaultDisplay();
                rotation = display.getRotation();

                // Landscape at rotation 0 or 90 maps to normal landscape, and 180 or 270 maps to
                // reverse landscape.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                    fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                display = fragment.getActivity().getWindowManager().getDefaultDisplay();
                rotation = display.getRotation();

                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)     // 90 or 180 degrees rotation
                    fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else
                    fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }



    /** Sets {@link #historyIndex} and invalidates {@link #actionMode} (perhaps changing its enabled items). */
    public void setHistoryIndex(int historyIndex) {
        // Invalidating the action mode reruns onPrepareActionMode, which refreshes the back and
        // forward buttons.
        this.historyIndex = historyIndex;
        if (actionMode != null)
            actionMode.invalidate();
    }

    private void setPenColor(int penColor) {
        paint.setColor(penColor);
    }
    private void setPenThickness(int thickness) {
        // Thickness is in page units and is scaled to view pixels with truncation, e.g. 14 at
        // scale 1.5 gives 21.
        paint.setStrokeWidth((int) (thickness * scale));
    }

    @Override
    public void onThicknessChanged(int thickness) {
        setPenThickness(thickness);
        /* Remember the chosen thickness. */
        SharedPreferences.Editor prefEditor = drawingView.getContext().getSharedPreferences("YMDrawingPreferences", Context.MODE_PRIVATE).edit();
        prefEditor.putInt("LineThicknessPdf", thickness);
        // commit writes synchronously, so startDrawing will read this value on its next run.
        prefEditor.commit();
    }

    @Override
    public void onAlphaChanged(int newAlpha) {
        alpha = newAlpha;
        /* Remember the chosen alpha. */
        SharedPreferences.Editor prefEditor = drawingView.getContext().getSharedPreferences("YMDrawingPreferences", Context.MODE_PRIVATE).edit();
        prefEditor.putInt("Alpha", newAlpha);
        prefEditor.commit();
    }


    public void redo() {
        // Shows the next undone stroke and redraws the view whose page matches that stroke's page;
        // any other page's stroke is redrawn on otherDrawingView.
        if (historyIndex < strokes.size() - 1) {
            setHistoryIndex(historyIndex + 1);
            if (strokes.get(historyIndex).pageIndex == drawingView.getYMPage().pageNumber)
                drawingView.redraw();
            else
                otherDrawingView.redraw();
        }
    }

    public void undo() {
        if (historyIndex >= 0) {
            setHistoryIndex(historyIndex - 1);
            // The index has already dropped by one, so +1 is the stroke that was just hidden.
            if (strokes.get(historyIndex + 1).pageIndex == drawingView.getYMPage().pageNumber)
                drawingView.redraw();
            else
                otherDrawingView.redraw();
        }
    }

    @Override
    public void onColorPicked(int color) {
        boolean contains = false;
        final SharedPreferences pref = fragment.getActivity().getSharedPreferences("YMDrawingPreferences", Context.MODE_PRIVATE);
        // Keeps six recent colors with the newest in slot 0; an unset slot reads as black.
        for (int i = 0; i< 6; i++) {
            if (pref.getInt("ColorHistory_" + i, Color.BLACK) == color) {
                contains = true;
            }
        }
        final SharedPreferences.Editor prefEditor = pref.edit();
        if (!contains) {
            // A new color shifts slots 0..4 into 1..5, dropping the old slot 5, then takes slot 0;
            // a color already present keeps its slot.
            for (int i = 5; i > 0; i--) {
                prefEditor.putInt("ColorHistory_" + i, pref.getInt("ColorHistory_" + (i - 1), Color.BLACK));
            }
            prefEditor.putInt("ColorHistory_0", color);
        }
        // Saved as the selected color, which the swatch icon and line preview both read.
        prefEditor.putInt("ColorSelecte", color);
        prefEditor.commit();
        // The bar is refreshed so its swatch icon shows the new color.
        if (actionMode != null)
            actionMode.invalidate();
        setPenColor(color);
        /*update color of the preview box of linedialog */
        final Fragment fragment1 = fragment.getChildFragmentManager().findFragmentByTag(LineOptionsDialog.TAG);
        // The open panel's preview is redrawn with the new color.
        if (fragment1 != null) {
            ((LineOptionsDialog) fragment1).refresh();
        }
    }
}
