/*
 * AsyncTask whose background step does nothing and returns null.
 */
package unnamed;

import android.os.AsyncTask;

public class NoOpTask extends AsyncTask
{
    @Override
    protected Object doInBackground(final Object[] array) {
        return null;
    }
}
