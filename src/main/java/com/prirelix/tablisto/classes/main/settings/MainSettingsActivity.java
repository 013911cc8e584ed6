/*
 * Shows the app's main preferences in a fullscreen, centred window that dims whatever is behind
 * it. Any touch the activity receives closes it. The fingerprint category is removed when
 * fingerprint support is unavailable. Otherwise its reset entry shows the stored user's name and
 * clears the stored fingerprint when clicked. ListPreferences at the top level get their selected
 * entry as their summary.
 */
package com.prirelix.tablisto.classes.main.settings;

import unnamed.R;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.prirelix.tablisto.classes.model.user.User;

import unnamed.AppConfig;
import unnamed.DimensionUtils;
import unnamed.AccountManager;

public class MainSettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // AppConfig is initialized before anything else in this method, including super.onCreate.
        AppConfig.initialize(this);

        super.onCreate(savedInstanceState);

        this.hideSystemUi();

        final WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // FLAG_DIM_BEHIND with a dimAmount of 0.5 darkens the content behind the window by half.
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        this.getWindow().setAttributes(params);

        this.setContentView(R.layout.main_settings);

        this.addPreferencesFromResource(R.xml.main_settings);
        if (!DimensionUtils.isFingerprintAvailable(this, false)) {
            final Preference fingerpint = this
                    .findPreference(this.getString(R.string.pref_key_fingerprint_category));
            // Once the category is removed, the loop below cannot find it, so
            // setupFingerprintCategory runs only when fingerprint support is available.
            this.getPreferenceScreen().removePreference(fingerpint);
        }

        // Only direct children of the screen are visited. ListPreferences nested inside categories
        // keep their summary from the XML.
        for (int i = 0; i < this.getPreferenceScreen().getPreferenceCount(); ++i) {
            final Preference preference = this.getPreferenceScreen().getPreference(i);
            if (preference instanceof ListPreference) {
                // getEntry gives the label for the current value, or null when nothing is
                // selected.
                preference.setSummary(((ListPreference) preference).getEntry());
            }

            if (preference instanceof PreferenceCategory
                    && (preference.getKey() != null)
                    && preference.getKey()
                    .equals(this.getString(R.string.pref_key_fingerprint_category))) {
                this.setupFingerprintCategory((PreferenceCategory) preference);
            }
        }
    }

    /**
     * Repeats the availability check. It then looks in the category for the reset-user entry by
     * key, skipping any preference without a key.
     */
    private void setupFingerprintCategory(final PreferenceCategory category) {
        if (DimensionUtils.isFingerprintAvailable(this, false)) {
            for (int i = 0; i < category.getPreferenceCount(); ++i) {
                final Preference preference = category.getPreference(i);
                if (preference.getKey() != null) {
                    if (preference.getKey()
                            .equals(this.getString(R.string.pref_key_reset_fingerprint_user))) {
                        // load user
                        final User currentUser = AccountManager.loadStoredUser();
                        // With no stored user, the entry is disabled and shows the no-user text.
                        if (currentUser == null) {
                            this.showNoCurrentUser(preference);
                        } else {
                            // The user name fills the placeholder in the
                            // setting_fingerprint_current_user format string.
                            preference.setSummary(this.getString(R.string
                                    .setting_fingerprint_current_user, currentUser.getUserName()));

                            preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(final Preference preference) {
                                    AccountManager.getInstance(preference.getContext())
                                            .clearFingerprint();

                                    MainSettingsActivity.this.showNoCurrentUser(preference);
                                    // Returning false leaves the click unhandled, so default
                                    // preference handling still runs.
                                    return false;
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    private void showNoCurrentUser(final Preference preference) {
        // show No user
        preference.setSummary(this.getString(R.string.setting_fingerprint_no_current_user));

        // Disabling the entry blocks further clicks now that there is no user to reset.
        preference.setEnabled(false);
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        this.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // SYSTEM_UI_FLAG_FULLSCREEN exists from API 16, and the InlinedApi suppression covers this
        // constant.
        if (Build.VERSION.SDK_INT >= 16) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Any touch no child view consumes closes the screen, for example a tap outside the dialog
        // content.
        this.finish();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
