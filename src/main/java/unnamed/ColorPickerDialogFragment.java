/*
 * Shows a cancelable dialog with two color grids: a fixed palette from resources, and six history
 * colors read from the "YMDrawingPreferences" preferences. Both grids highlight the stored
 * selected color. A tap on a cell in either grid passes that cell's color to the listener given to
 * newInstance, if there is one, and then dismisses the dialog. A tap on the outer layout only
 * dismisses.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

/**
 * Dialog fragment for the ColorPickerDialog.
 * 
 */
public class ColorPickerDialogFragment extends YMDialogFragment {

  public static final String TAG = ColorPickerDialogFragment.class.getSimpleName();

  /**
   * This is set only by newInstance and may be null, in which case a pick just dismisses.
   */
  private OnColorPickedListener listener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  public static ColorPickerDialogFragment newInstance(OnColorPickedListener listener) {
    ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
    // The listener is kept only in this field, not in the fragment arguments, so it is null after
    // recreation; the click handlers then only dismiss.
    fragment.listener = listener;
    return fragment;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // The dialog carries only the theme and cancel behaviour; its content comes from onCreateView.
    Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog_SlideIn_FromRight);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // The buttons and both grids are wired on this inflated layout in turn.
    View dialogLayout = inflater.inflate(R.layout.reader_draw_color_picker_dialog, container);
    setupButtons(dialogLayout);

    setupColorsGrid(dialogLayout);

    setupHistoryGrid(dialogLayout);

    return dialogLayout;
  }

  private void setupColorsGrid(View view) {
    // Setup the GridView for these colors.
    final GridView gridView = (GridView) view.findViewById(R.id.gridViewColors);
    SharedPreferences prefs = getActivity().getSharedPreferences("YMDrawingPreferences",
        Context.MODE_PRIVATE);
    // This defaults to 0 when nothing is stored; the adapter highlights any cell whose parsed
    // color equals this value.
    int selectedColor = prefs.getInt("ColorSelecte", 0);
    gridView.setAdapter(new ColorGridAdapter(getActivity(), 1, getResources().getStringArray(
        R.array.ColorPickerColors), selectedColor));
    // Handle color selection by firing the listener callback.
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's parsed color list, so the reported value is the ARGB
        // int from Color.parseColor; for example, "#FF0000" gives 0xFFFF0000.
        int color = ((ColorGridAdapter) gridView.getAdapter()).getColor(position);
        if (listener != null) {
          listener.onColorPicked(color);
        }
        dismiss();
      }
    });
  }

  private void setupHistoryGrid(View view) {
    // Setup the GridView for these colors.
    final GridView historyGridView = (GridView) view.findViewById(R.id.gridViewColorsHistory);
    SharedPreferences prefs = getActivity().getSharedPreferences("YMDrawingPreferences",
        Context.MODE_PRIVATE);
    int selectedColor = prefs.getInt("ColorSelecte", 0);
    // There are six history slots, keyed ColorHistory_0 to ColorHistory_5, and an unset slot reads
    // as 0.
    String[] historyColors = new String[6];
    for (int i = 0; i < historyColors.length; i++) {
      // Masking drops the alpha byte and leaves six hex digits that Color.parseColor accepts. For
      // example, 0x803366CC becomes "#3366CC", which parses back as the opaque 0xFF3366CC. A
      // missing slot becomes "#000000", which is opaque black.
      historyColors[i] = String.format(
          "#%06X",
          0xFFFFFF & prefs.getInt("ColorHistory_" + i, 0));
    }
    historyGridView.setAdapter(new ColorGridAdapter(getActivity(), 2, historyColors, selectedColor));
    // Handle color selection by firing the listener callback.
    historyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // History picks report the opaque color rebuilt from the formatted string, not the raw
        // stored int.
        int color = ((ColorGridAdapter) historyGridView.getAdapter()).getColor(position);
      
        if (listener != null) {
          listener.onColorPicked(color);
        }

        dismiss();
      }
    });
  }

  private void setupButtons(View dialogLayout) {

    dialogLayout.findViewById(R.id.outerLayout).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // A click on the outer layout dismisses the dialog.
            dismiss();
          }
        });

    // Consume clicks on the inner layout so they don't pass through.
    dialogLayout.findViewById(R.id.innerLayout).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
          }
        });
  }

  /**
   * The caller implements this to receive the picked color as an ARGB int. It is called from a
   * grid click on the main thread, right before the dialog dismisses itself.
   */
  public interface OnColorPickedListener {
    public void onColorPicked(int color);
  }
}
