/*
 * Shows a non-modal panel near the top right, below the action bar, with two seek bars for stroke
 * alpha and thickness and a preview line that follows them. Both bars start from the values saved
 * in "YMDrawingPreferences". Dragging a bar only updates its label and the preview, and releasing
 * it reports the mapped value to the listener. The static helpers convert between seek bar steps
 * and alpha or thickness values.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

public class LineOptionsDialog extends YMDialogFragment {

    public final static String TAG = LineOptionsDialog.class.getSimpleName();

    /**
     * Held only in this field, not in the arguments; when it is null, changes still update the
     * preview but are not reported.
     */
    private LineOptionsListener listener;

    View examplePreview;

    SeekBar alphaSeekBar;
    TextView alphaLabel;

    SeekBar thicknessSeekBar;
    TextView thicknessLabel;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public static LineOptionsDialog newInstance(LineOptionsListener list) {
        final LineOptionsDialog dialog = new LineOptionsDialog();
        dialog.listener = list;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window is sized and placed before the dialog is returned.
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog_SlideIn_FromRight);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // pass back presses through to the host activity
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // A copy of the back key event goes to the host activity; returning false also
                    // lets the dialog itself handle the key.
                    final KeyEvent downKeyEvent = new KeyEvent(event);
                    getActivity().dispatchKeyEvent(downKeyEvent);
                }
                return false;
            }
        });

        configureWindow(dialog);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        examplePreview = getView().findViewById(R.id.draw_line_options_example_line);

        /* make this dialog non-modal */
        getView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable runs after the view is laid out, and it does nothing if the
                // dialog or view no longer exists by then.
                if (LineOptionsDialog.this == null ||
                        LineOptionsDialog.this.getDialog() == null ||
                        LineOptionsDialog.this.getView() == null) {
                    return;
                }
                Window window = LineOptionsDialog.this.getDialog().getWindow();
                if (LineOptionsDialog.this.getView() != null) {
                    // Touches outside the panel reach the windows behind it, and the background
                    // stays undimmed, so drawing can continue while it is open.
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
                LineOptionsDialog.this.getView().invalidate();
            }
        });

        final SharedPreferences pref = getActivity().getSharedPreferences("YMDrawingPreferences", Context.MODE_PRIVATE);

        /* setup alpha seek bar */
        alphaLabel = (TextView) getView().findViewById(R.id.draw_line_options_alpha_tv);
        alphaSeekBar = (SeekBar)getView().findViewById(R.id.draw_line_alpha_seekbar);
        // Ten steps, 0..9, which progressToAlpha maps to 25..255.
        alphaSeekBar.setMax(9);
        // Example: a saved alpha of 128 gives progress 4 (4.5 truncated), which shows "0.5" and
        // maps back to 127.
        alphaSeekBar.setProgress(alphaToProgress(pref.getInt("Alpha", 255)));
        alphaLabel.setText(formatAlpha(alphaSeekBar.getProgress()));
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    // The value is reported only on release, so the listener's preference write
                    // runs once per drag.
                    listener.onAlphaChanged(progressToAlpha(seekBar.getProgress()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                alphaLabel.setText(formatAlpha(progress));
                SharedPreferences pref = getActivity().getSharedPreferences("YMDrawingPreferences", Context.MODE_PRIVATE);
                // The color is read from preferences each time, so it picks up a newly picked
                // color; an unset color reads as 0.
                updatePreview(progressToThickness(thicknessSeekBar.getProgress()), pref.getInt("ColorSelecte", 0), progressToAlpha(progress));
            }
        });

        /* setup line thickness seek bar */
        thicknessLabel = (TextView) getView().findViewById(R.id.draw_line_options_thickness_tv);
        thicknessSeekBar = (SeekBar)getView().findViewById(R.id.draw_line_thickness_seekbar);
        // Twenty steps, 0..19, giving thicknesses 1..20.
        thicknessSeekBar.setMax(19);
        // A saved thickness of 14 gives progress 13; SeekBar clamps values outside 0..19.
        thicknessSeekBar.setProgress(pref.getInt("LineThicknessPdf", 14) - 1);
        thicknessLabel.setText(formatThickness(thicknessSeekBar.getProgress()));
        thicknessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onThicknessChanged(progressToThickness(seekBar.getProgress()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                thicknessLabel.setText(formatThickness(seekBar.getProgress()));

                SharedPreferences pref = getActivity().getSharedPreferences("YMDrawingPreferences", Context.MODE_PRIVATE);
                updatePreview(progressToThickness(progress), pref.getInt("ColorSelecte", 0), progressToAlpha(alphaSeekBar.getProgress()));
            }
        });

        // Draws the preview once with the starting values, before the user moves any bar.
        updatePreview(thicknessSeekBar.getProgress() + 1, pref.getInt("ColorSelecte", 0), progressToAlpha(alphaSeekBar.getProgress()));
    }

    public void refresh() {
        // Does nothing until onViewCreated has found the seek bars.
        if (this.thicknessSeekBar != null && this.alphaSeekBar != null) {
            final SharedPreferences pref = getActivity().getSharedPreferences("YMDrawingPreferences", Context.MODE_PRIVATE);
            updatePreview(thicknessSeekBar.getProgress() + 1, pref.getInt("ColorSelecte", 0), progressToAlpha(alphaSeekBar.getProgress()));
        }
    }

    /**
     * The preview's height is the thickness plus one pixel, and its view alpha is the stroke alpha
     * as a fraction.
     */
    private void updatePreview(int thickness, int color, int alpha) {
        /* draw rounded border */
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(10.0f);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) examplePreview.getLayoutParams();
        // Example: thickness 14 gives a 15 px tall preview line.
        params.height = thickness + 1;
        examplePreview.setLayoutParams(params);
        examplePreview.setAlpha(alpha / 255.0f);
        examplePreview.setBackgroundDrawable(gd);
    }

    public static int progressToThickness(int progress) {
        // Progress 0..19 maps to thickness 1..20.
        return progress + 1;
    }

    private static int alphaToProgress(int alpha) {
        // Maps 0..255 onto 0..9 with truncation; 255 maps to 9 and 0 maps to 0.
        return (int)((alpha / 255.0) * 9);
    }

    public static int progressToAlpha(int progress) {
        // Integer math: progress 0 gives 25, 4 gives 127 and 9 gives 255.
        return 255 * (progress + 1) / 10;
    }

    public static String formatThickness(int t) {
        // Both branches give t + 1 as text, so the label reads 1..20.
        return t < 10 ? "" + (t + 1) : (t + 1) + "";
    }

    public static String formatAlpha(int a) {
        // Shows the alpha as a fraction with one decimal using the default locale, e.g. progress 4
        // gives 0.5.
        return "" + String.format("%.1f", (a + 1) / 10.0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // The inflated layout holds the preview line, seek bars and labels that onViewCreated
        // looks up.
        return inflater.inflate(R.layout.reader_draw_line_options_dialog, container);
    }

    private void configureWindow(Dialog dialog) {
        /* just fill it with the wrap content parameters */
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        /* set dialog to appear in the top right corner */
        dialog.getWindow().setGravity(Gravity.RIGHT | Gravity.TOP);

        WindowManager.LayoutParams wlp = dialog.getWindow()
                .getAttributes();

        /* set dialog size to 250 x -2 */
        wlp.width = (int) DimensionUtils.dpToPixels(getActivity(), 250);
        // The width is the value DimensionUtils.dpToPixels returns for 250, and the height follows
        // the content.
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        /* set the y position according to the action bar size */
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            // The vertical offset from the top equals the action bar height, so the panel sits
            // just below the bar; if the attribute does not resolve, y is left unchanged.
            wlp.y = actionBarHeight;
        }

        dialog.getWindow().setAttributes(wlp);

    }

    /**
     * Thickness arrives as 1..20 and alpha as 25..255, both from the static mapping helpers.
     */
    public interface LineOptionsListener {
        public void onThicknessChanged(int newThickness);
        public void onAlphaChanged(int newAlpha);
    }
}
