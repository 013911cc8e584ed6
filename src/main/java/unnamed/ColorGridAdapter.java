package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.prirelix.tablisto.reader.draw.colorpicker.ColorPickerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link BaseAdapter} used for displaying a list of colors in a grid.
 */
public final class ColorGridAdapter extends BaseAdapter {
  /**
   * The constructor reads its resources, and every new cell view is created with it.
   */
  private final Context context;
  final int selectedColor;
  int columnWidth;
  int columnHeight;

  /**
   * A list of color values.
   */
  private List<Integer> colors = new ArrayList<>();

  /**
   * @param context the caller's context.
   * @param gridId 1 for the color grid, 2 for the history grid; selects the cell dimensions.
   * @param items color strings as accepted by {@link Color#parseColor(String)}.
   * @param selectedColor the currently selected color, highlighted in the grid.
   * @throws IllegalArgumentException if a color string cannot be parsed.
   */
  public ColorGridAdapter(Context context, int gridId, String[] items, int selectedColor) {
    this.context = context;
    this.selectedColor = selectedColor;
    // Set the cell dimensions.
    if (gridId == 1) {
      // Only gridId 1 and 2 set the cell size. Any other value leaves width and height at 0.
      this.columnWidth = context.getResources().getDimensionPixelOffset(
          R.dimen.ColorPickerGridColumnWidth);
      this.columnHeight = context.getResources().getDimensionPixelOffset(
          R.dimen.ColorPickerGridColumnHeight);
    } else if (gridId == 2) {
      this.columnWidth = context.getResources().getDimensionPixelOffset(
          R.dimen.ColorPickerHistoryGridColumnWidth);
      this.columnHeight = context.getResources().getDimensionPixelOffset(
          R.dimen.ColorPickerHistoryGridColumnHeight);
    }
    // Derive the colors list.
    colors = new ArrayList<Integer>();
    for (String item : items) {
      // Color.parseColor throws on any string it cannot parse, so one bad entry makes construction
      // fail.
      colors.add(Color.parseColor(item));
    }
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {

    View tempContentView;
    ColorPickerView colorPickerView;
    if (convertView == null) {
      tempContentView = colorPickerView = new ColorPickerView(context);
      int height = columnHeight;
      int color = getColor(position);
      // Color value 0 gets a half-height cell.
      if (color == 0) {
        // Integer division rounds down, so a columnHeight of 41 gives a 20 px cell.
        height = height / 2;
      }
      // The size is set only when a view is created. A recycled view keeps the height it was built
      // with, even if its new position holds a different color.
      colorPickerView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, height));
      
    } else {
      tempContentView = convertView;
      colorPickerView = (ColorPickerView) tempContentView;
    }

    // Set the color in the ColorPickerView.
    int color = getColor(position);
    colorPickerView.setBackgroundColor(color);
    // The view id is the current position, so it changes each time a recycled view is rebound.
    colorPickerView.setId(position);

    // If this is the color that is currently the selected color, highlight it accordingly.
    if (selectedColor == color)
      colorPickerView.setAsSelectedColor();

    return tempContentView;
  }

  /**
   * Return the color value located at the provided position index.
   * 
   * @param layoutPosition
   * @return the color value at that position.
   */
  public final int getColor(int layoutPosition) {
    // The position must be within 0 to getCount() - 1, or List.get throws
    // IndexOutOfBoundsException.
    return colors.get(layoutPosition).intValue();
  }

  @Override
  public final int getCount() {
    return colors.size();
  }

  @Override
  public final Object getItem(int position) {
    // No item object or stable id is exposed. Click handlers must resolve a position through
    // getColor.
    return null;
  }

  @Override
  public final long getItemId(int position) {
    return 0;
  }

}
