package unnamed;

import java.io.File;

/**
 * The interface for handling results which come as a file.
 */
public interface FileResultListener {
    /**
     * The callback function.
     *
     * @param fileUri the file from which the result comes.
     */
    void onFileResult(int requestCode, File fileUri);
}
