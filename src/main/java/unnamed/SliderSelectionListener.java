/*
 * Callback that reports a selected slider position or a changed name.
 */
package unnamed;

public interface SliderSelectionListener {
  public void onPositionSelected(int position);
  public void onNameChanged(String name);
}
