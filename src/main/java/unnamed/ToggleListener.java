package unnamed;

/**
 * Toggle listener that notifies if the item that implements it has been toggled
 */
public interface ToggleListener {
  void onShow();

  void onDismiss();
}
