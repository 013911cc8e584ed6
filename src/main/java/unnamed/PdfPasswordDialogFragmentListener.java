package unnamed;

/**
 * Receives the password entered in PdfPasswordDialogFragment, or the cancellation of that dialog.
 */
public interface PdfPasswordDialogFragmentListener {
    void onItemToggled(String isbn, boolean selected);

    void onCancelled();
}
