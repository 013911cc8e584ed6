/*
 * Wraps the application's default SharedPreferences in an AppPreferences, building a new one on
 * each createSharedPreferences call. PreferencesProvider calls that method for the injection
 * graph.
 */
package unnamed;

import android.preference.PreferenceManager;

import com.prirelix.tablisto.classes.main.RootApplicationDi;

public final class PreferencesModule {

    private RootApplicationDi application;

    public PreferencesModule(RootApplicationDi application) {
        this.application = application;
    }

    final AppPreferences createSharedPreferences() {
        return new AppPreferences(
                PreferenceManager.getDefaultSharedPreferences(application));
    }
}
