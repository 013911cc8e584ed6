package unnamed;

/**
 * Receives the password entered in PdfPasswordDialogFragment, or the cancellation of that dialog.
 */
public interface PdfPasswordDialogFragmentListener {
    void onPasswordEntered(String password, boolean remember);

    void onCancelled();
}
