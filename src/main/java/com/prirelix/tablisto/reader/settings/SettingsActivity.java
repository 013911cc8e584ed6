/*
 * Shows the reader settings as a dimmed, centered window whose content is chosen by boolean intent
 * extras: each flag hides a preference by key, hides the background grid or shows the brightness
 * bar. A click in the background grid saves the chosen resource through ReaderBackground and
 * redraws the grid. For brightness, onResume checks whether system settings may be written and
 * rebuilds the bar. With access, moving the bar writes system and window brightness. Without it, a
 * touch opens a dialog that leads to the system permission screen, and the next onResume picks up
 * a grant. Between onResume and onPause, a changed list preference gets its summary refreshed.
 */
package com.prirelix.tablisto.reader.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.SeekBar;

import org.acra.ACRA;

import unnamed.AppConfig;
import unnamed.ReaderBackground;
import unnamed.LicenseManager;
import unnamed.R;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Kept as a field because onResume runs initBrightness again.
     */
    private boolean showBrightnessSetting;
    private SeekBar brightnessSeekBar;
    private Dialog permissionDialog;
    /**
     * Set only in onResume. onCreate runs first, so its initBrightness call sees false and
     * installs the touch blocker; the call from onResume then uses the real value.
     */
    private boolean hasWriteAccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppConfig.initialize(this);
        super.onCreate(savedInstanceState);

        // getExtras returns null when the intent has no extras, so this screen must be started
        // with at least one extra.
        Bundle extras = getIntent().getExtras();

        // With no default given, a missing key reads as false.
        showBrightnessSetting = extras.getBoolean("PARAM_SHOW_BRIGHTNESS_SETTING");
        boolean showFontSize = extras.getBoolean("PARAM_SHOW_FONT_SIZE_SETTING", false);
        boolean showFontFamily = extras.getBoolean("PARAM_SHOW_FONT_FAMILY_SETTING", false);
        boolean showDisplayMode = extras.getBoolean("PARAM_SHOW_FONT_DISPLAY_MODE_SETTING", false);
        boolean showBackground = extras.getBoolean("PARAM_SHOW_BACKGROUND_SETTING", false);
        boolean showTab = extras.getBoolean("PARAM_SHOW_TAB_SETTING", false);
        boolean showOrientationLock = extras.getBoolean("PARAM_SHOW_ORIENTATION_LOCK", false);
        boolean showAudioKeys = extras.getBoolean("PARAM_SHOW_AUDIO_KEY_NAVIGATION", false);
        boolean showVerticalScrolling = extras.getBoolean("PARAM_SHOW_VERTICAL_SCROLLING", false);
        // Are there licenses?
        if (LicenseManager.getInstance().licenses.size() == 0) {
            // With no licenses the screen closes, and the return skips all view and preference
            // setup.
            finish();
            return;
        }

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // The assignment replaces every existing flag with dim-behind alone; full screen is added
        // back afterwards.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout holds the background grid and brightness views looked up below, so it is set
        // before those lookups.
        setContentView(R.layout.reader_settings);

        addPreferencesFromResource(R.xml.reader_preferences);

        PreferenceScreen root = getPreferenceScreen();
        // Set summaries to be the user-description for the selected value
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            // Only direct children of the root are visited, so list preferences nested in
            // categories keep their XML summary here.
            Preference pref = root.getPreference(i);
            if (pref instanceof ListPreference) {
                ListPreference listPrefs = (ListPreference) pref;
                pref.setSummary(listPrefs.getEntry());
            }
        }

        if (showBackground) {
            final BackgroundSettingsGridView colorView = (BackgroundSettingsGridView) findViewById(R.id.backgroundGridview);
            // Created through the grid instance, so the adapter reads this grid's color array.
            final BackgroundSettingsGridView.BackgroundAdapter adapter = colorView.new BackgroundAdapter(this);
            colorView.setAdapter(adapter);
            colorView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ReaderBackground.getInstance();
                    // The position indexes the same ReaderBackground list the adapter draws from.
                    // The notify redraws every cell so the frame follows the new choice.
                    ReaderBackground.saveBackground(SettingsActivity.this,
                            ReaderBackground.getInstance().getColors(view.getContext()).get(position).intValue());
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            ((BackgroundSettingsGridView) findViewById(R.id.backgroundGridview)).setVisibility(View.GONE);
            findViewById(R.id.BackgroundTextView).setVisibility(View.GONE);
        }

        if(!showDisplayMode){
            // hidePreference does nothing when the key is not found.
            hidePreference(root, "pref_epub_display_mode");
        }

        if(!showTab){
            hidePreference(root, "pref_support_tapping");
        }

        if(!showFontSize) {
            hidePreference(root, "pref_fontsize");
        }

        if(!showFontFamily) {
            hidePreference(root, "pref_fontfamily");
        }

        if(showBrightnessSetting){
            initBrightness();
        }

        if(!showOrientationLock){
            hidePreference(root, "pref_reader_orientation_lock");
        }

        if(!showAudioKeys){
            hidePreference(root, "pref_browse_with_audio_keys");
        }

        if(!showVerticalScrolling){
            hidePreference(root, "pref_epub_vertical_scrolling");
        }
    }

    private boolean canWriteSettings() {
        // Before API 23, write access to system settings is granted at install, so true is
        // returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettings() {
        // On older versions nothing is started; canWriteSettings already returns true there, so
        // the dialog path is not reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            // Needed when the system screen is started outside a task stack; on return, onResume
            // checks the grant again.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void hidePreference(PreferenceScreen root, String key){
        // findPreference searches the whole hierarchy, but removal from the root works only for
        // preferences placed directly under it.
        Preference displayModePreference = findPreference(key);
        if (displayModePreference != null) {
            root.removePreference(displayModePreference);
        }
    }

    private void initBrightness(){
        // Used when the system value is missing; the failure is reported silently and the bar
        // starts at 125.
        int brightness=125;
        try {
            brightness=Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

        findViewById(R.id.reader_brightness_layout).setVisibility(View.VISIBLE);
        brightnessSeekBar = (SeekBar) findViewById(R.id.reader_brightness_seekbar);
        brightnessSeekBar.setEnabled(true);
        // 255 matches the system brightness range of 0 to 255.
        brightnessSeekBar.setMax(255);
        // Set before any listener is bound in the allowed path, so this does not trigger a write.
        brightnessSeekBar.setProgress(brightness);

        // Each call installs exactly one of the two modes and clears the other, so running again
        // after a grant removes the touch blocker.
        if(hasWriteAccess) {
            brightnessSeekBar.setOnTouchListener(null);
            bindBrightnessListener(brightness);
        } else {
            brightnessSeekBar.setOnSeekBarChangeListener(null);
            brightnessSeekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showBrightnessPermissionDialog();
                    // Returning true consumes the touch, so the bar never moves without access.
                    return true;
                }
            });
        }
    }

    private void bindBrightnessListener(final int brightness) {
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Kept per listener and started at the raw system value. Example: with brightness 100,
            // the first change to progress 100 gives value 135, which differs by 35 and is
            // written.
            int prevVal=brightness;
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 100 gives value 135. System brightness is written as 100, and
                // window brightness as 135/255, about 0.53, capped at 1. A write happens only when
                // the value moves more than 10 from the last write, or the bar is at either end.
                // From 135, a move to 140 is skipped and a move to 146 is written.
                int value = progress+35;
                if(Math.abs(prevVal-value)>10 || progress==seekBar.getMax() || value==35) {
                    prevVal=value;
                    try {
                        // The bar's value is applied only in manual mode, so automatic mode is
                        // switched off before writing. If the mode setting is missing, the error
                        // is reported and the brightness is still written.
                        if(Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        ACRA.getErrorReporter().handleSilentException(e);
                    }
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                            value - 35);

                    //set activity brightness
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = Math.min(value, 255) / 255.0f;
                    getWindow().setAttributes(lp);
                }
            }
        });
    }

    private void showBrightnessPermissionDialog() {
        // A new dialog is built only when none is showing, so repeated touches do not stack
        // dialogs.
        if( permissionDialog == null || !permissionDialog.isShowing()){
            permissionDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.message_brightness_permission_dialog_title))
                    .setMessage(getString(R.string.message_brightness_permission_dialog_message))
                    .setNegativeButton(getString(android.R.string.cancel), null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Does nothing below API 23; on return from the system screen,
                            // onResume re-checks access.
                            requestWriteSettings();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog does not outlive the activity window.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // Removed preferences are not found, so they return null and get no summary update.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // Re-checked on each resume so that access granted on the system screen takes effect at
        // once, rebinding the bar through initBrightness.
        hasWriteAccess = canWriteSettings();
        if(showBrightnessSetting){
            initBrightness();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so summaries are only updated while the screen
        // is in the foreground.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    public void done(View view) {
        // Reports success with no data intent before closing.
        setResult(RESULT_OK, null);
        this.finish();
    }
}
