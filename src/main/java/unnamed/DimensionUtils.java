/*
 * Groups static helpers that share no state except the month formatter used by formatDate: hashing
 * and hex formatting, text truncation, duration and date formatting, JSON parsing and editing,
 * typed-array resource lookups, color adjustment, keyboard and grid-layout helpers, and checks of
 * device features such as network, cameras and fingerprint hardware. A few methods build on each
 * other, such as getResourceIdsInArray on getTypedArrayValues and the Activity overload of
 * hideKeyboard on the View overload. Several choose an older API path by checking
 * Build.VERSION.SDK_INT.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DimensionUtils {

    /**
     * Created once with the default locale when the class loads and reused by every formatDate
     * call.
     */
    private static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());

    public DimensionUtils() {
    }

    public static String md5Hex(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = (digest.digest(message.getBytes("UTF-8")));
            StringBuilder hexBuilder = new StringBuilder();
            for (byte aHash : hash) {
                // Masking with 0xFF turns a negative byte into 0 to 255 before conversion; byte -1
                // becomes "ff" and byte 10 becomes "a", which the loop pads to "0a", so every byte
                // gives two digits and the 16-byte digest gives 32 characters.
                String hex = Integer.toHexString(0xFF & aHash);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexBuilder.append(hex);
            }
            return hexBuilder.toString();
        } catch (Exception exc) {
            // Failures are reported silently through ACRA rather than thrown, and the method then
            // falls through to its fallback result.
            ACRA.getErrorReporter().handleSilentException(exc);
            exc.printStackTrace();
        }
        return "";
    }

    public static String toHexColor(int rgbColor) {
        // Masking keeps the low 24 bits and drops alpha, so 0xFF336699 formats as "#336699".
        return String.format("#%06X", 0xFFFFFF & rgbColor);
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (dp / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static Point pointToDp(Context context, Point in) {
        return new Point(dpToPx(context, in.x), dpToPx(context, in.y));
    }

    public static float dpToPixels(Context context, int dp) {
        // Scales by the display density, so 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float dpToPixels(DisplayMetrics metrics, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static JSONObject readJsonFile(String assetFile) {
        // Stays null when the file cannot be opened or its text fails to parse; parse failures are
        // reported through ACRA.
        JSONObject result = null;
        FileInputStream is = FileUtils.openFileInputStream(assetFile);
        if (is != null) {
            try {
                StringBuilder buf = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String str;
                while ((str = in.readLine()) != null) {
                    // Lines are joined without separators, which JSON tolerates because line
                    // breaks are only whitespace between tokens.
                    buf.append(str);
                }
                result = new JSONObject(buf.toString());
            } catch (Exception e) {
                ACRA.getErrorReporter().handleSilentException(e);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    public static String truncate(String text, int length) {
        if (text == null) {
            text = "";
        } else if (text.length() >= length) {
            text = text.substring(0, length) + "...";
        }
        return text;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model name already starts with the manufacturer it is used alone, so the name
        // is not repeated; otherwise the result is the capitalized manufacturer, a space and the
        // model.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character is ever changed, and a string already starting upper-case is
        // returned as is.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String truncateWords(String text, int maxWordCount) {
        String trimmed = text.trim();
        // Counts words over the whole trimmed text; blank text counts as zero and is never
        // truncated.
        int wordCount = trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
        if (wordCount > maxWordCount) {
            // Worked example with maxWordCount 3 and text "a b" newline "c d e": five words exceed
            // the limit, the first line's 2 words satisfy 0 + 2 < 3 so it is kept whole with a
            // CRLF, the second line would pass the limit, so words are copied one at a time until
            // 3 are written, giving "a b", CRLF, "c...".
            String[] lines = text.split("\\r?\\n");
            StringBuilder truncatedBuilder = new StringBuilder();
            int writtenWords = 0;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                String[] lineWords = line.split("\\s+");
                int numWords = lineWords.length;
                // A line of only spaces splits into an empty array and is dropped from the output,
                // while an empty line splits into one empty word and counts toward the limit.
                if (numWords > 0) {
                    if (writtenWords + numWords < maxWordCount) {
                        truncatedBuilder.append(line).append("\r\n");
                        writtenWords += numWords;
                    } else {
                        int offset = 0;
                        while (maxWordCount - writtenWords > 0) {
                            if (offset > 0) {
                                truncatedBuilder.append(" ");
                            }
                            truncatedBuilder.append(lineWords[offset]);
                            offset++;
                            writtenWords++;
                        }
                        break;
                    }
                }
            }
            // The ellipsis is added whenever truncation happens, even when the cut falls exactly
            // at a line end.
            truncatedBuilder.append("...");
            text = truncatedBuilder.toString();
        }
        return text;
    }

    public static void sendEmail(Context context, String email) {
        email = email.replaceAll("mailto:", "").replaceAll("http://", "").replaceAll("/", "");

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        context.startActivity(i);
    }

    public static List<Integer> getResourceIds(Context context, int arrayId) {

        TypedArray typed = context.getResources().obtainTypedArray(arrayId);
        List<Integer> resourceIds = new ArrayList<>();
        for (int i = 0; i < typed.length(); i++) {
            // Entries that are not resource references come back as -1; the TypedArray is recycled
            // afterwards and must not be read again.
            resourceIds.add(typed.getResourceId(i, -1));
        }
        typed.recycle();
        return resourceIds;
    }

    public static String formatDuration(long durationMillis, int format, Context context) {

        // Worked example: 3,725,000 ms gives 62 total minutes, 1 hour and 5 seconds; the default
        // format prints 01:02:05, while format 3 prints 1, 2 and 5, each followed by its short
        // unit sign, with no zero padding.
        int durationMinutes = (int) Math.floor(durationMillis / 1000d / 60d);
        int durationHours = (int) Math.floor(durationMinutes / 60);
        int durationSeconds = (int) (durationMillis / 1000d % 60d);

        boolean showPadding = true;
        String hourSuffix = ":";
        String minuteSuffix = ":";
        String secondSuffix = "";
        // Any format other than 2 or 3 keeps the colon separators with zero padding; format 2
        // keeps the padding but uses the full unit signs.
        switch (format) {
            case 2:
                hourSuffix = context.getString(R.string.hour_sign);
                minuteSuffix = context.getString(R.string.minute_sign);
                secondSuffix = context.getString(R.string.second_sign);
                break;
            case 3:
                showPadding = false;
                hourSuffix = " " + context.getString(R.string.hour_sign_short) + " ";
                minuteSuffix = " " + context.getString(R.string.minute_sign_short) + " ";
                secondSuffix = " " + context.getString(R.string.second_sign_short);
                break;
        }

        String durationHoursText = "";
        // The hours part appears only from 60 minutes on, so 65,000 ms gives just 01:05.
        if (durationMinutes >= 60) {
            durationMinutes = durationMinutes % 60;
            String prefix = "";
            if (showPadding) {
                if (durationHours < 10) {
                    prefix = "0";
                }
            }
            durationHoursText = prefix + durationHours + hourSuffix;
        }

        String durationMinutesText = "";
        String prefix = "";

        if (showPadding) {
            if (durationMinutes < 10) {
                prefix = "0";
            }
        }

        durationMinutesText = prefix + durationMinutes + minuteSuffix;

        String durationSecondsText = "";
        if (showPadding && durationSeconds < 10) {
            durationSecondsText = "0" + durationSeconds + secondSuffix;
        } else {
            durationSecondsText = durationSeconds + secondSuffix;
        }

        // Format 3 leaves out zero minutes and zero seconds, so a duration under one second
        // returns an empty string and a whole hour returns only the hours part.
        if (format == 3) {
            if (durationMinutes <= 0) {
                durationMinutesText = "";
            }

            if (durationSeconds == 0) {
                durationSecondsText = "";
            }
        }


        return durationHoursText + durationMinutesText + durationSecondsText;
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before matching against the platform's email pattern.
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static String getOptionalString(JSONObject jsonObject, String key) {
        String value = null;
        // isNull is true both for a missing key and for an explicit JSON null, and both give null;
        // otherwise optString returns non-string values in their text form.
        if (!jsonObject.isNull(key)) {
            value = jsonObject.optString(key, null);
        }
        return value;
    }

    @SuppressLint("NewApi")
    public static JSONArray removeJsonItem(int position, JSONArray array) {
        // API 19 and up removes the element in place and returns the same array; older versions
        // build a new array, so callers must use the return value.
        if (Build.VERSION.SDK_INT >= 19) {
            array.remove(position);
        } else {
            List<JSONObject> tmp = toJsonObjectList(array);
            tmp.remove(position);

            array = new JSONArray();
            for (JSONObject obj : tmp) {
                array.put(obj);
            }
        }

        return array;
    }

    private static List<JSONObject> toJsonObjectList(JSONArray array) {
        List<JSONObject> list = new ArrayList<>(array.length());
        int length = array.length();
        for (int i = 0; i < length; i++)
        {
            // Elements that are not JSON objects are skipped, so on the pre-19 path position
            // counts only object elements and other values are dropped from the result.
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list;
    }

    public static boolean isJson(String string) {
        try {
            // Tries an object first and an array only when that fails; the result is true when
            // either parses and false for null or text neither accepts.
            if (string != null) {
                try {
                    new JSONObject(string);
                } catch (JSONException e) {
                    new JSONArray(string);
                }
                return true;
            }
        } catch (JSONException ex) { }
        return false;
    }

    @SuppressLint("NewApi")
    public static void setBackgroundCompat(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static int lighten(int color) {
        float[] hsv = new float[3];
        // colorToHSV ignores alpha and HSVToColor returns an opaque color, so any transparency in
        // the input is lost; darken behaves the same way.
        Color.colorToHSV(color, hsv);
        hsv[2] *= 1.5f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            View activeView = activity.getCurrentFocus();
            if (activeView == null) {
                // With nothing focused, a new View stands in so the call still goes through the
                // View overload.
                activeView = new View(activity);
            }
            if (activeView != null) {
                hideKeyboard(activeView);
            }
        }
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            if (view.getContext() != null) {
                ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @SuppressLint("NewApi")
    public static void updateGridSpanCount(final RecyclerView rv, final ViewTreeObserver.OnGlobalLayoutListener listener, int itemSize) {
        // Meant to run from a global layout callback: nothing happens until the RecyclerView has a
        // measured width, then the listener is removed so the span count is set once; the layout
        // manager must be a GridLayoutManager.
        final int width = rv.getMeasuredWidth();
        if (width > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            } else {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            }

            // Integer division floors the column count, so width 1080 with itemSize 300 gives 3,
            // and at least one column is kept when an item is wider than the view; itemSize must
            // be non-zero.
            int spanCount = Math.max(1, (int) Math.floor(width / itemSize));

            ((GridLayoutManager) rv.getLayoutManager()).setSpanCount(spanCount);
            rv.getLayoutManager().requestLayout();
        }
    }

    public static String formatDate(Date date, boolean includeDay) {

        String dateText = "";
        // The result is the month abbreviation and the year, preceded by the day of month when
        // includeDay is set; a null date gives an empty string.
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            String month = monthFormat.format(cal.getTime());
            int year = cal.get(Calendar.YEAR);
            dateText = month + " " + year;
            if (includeDay) {
                int day = cal.get(Calendar.DAY_OF_MONTH);
                dateText = day + " " + dateText;
            }
        }
        return dateText;
    }

    public static List<Integer> getResourceIdsInArray(Context context, int arrayId) {
        return getTypedArrayValues(context, arrayId, true);
    }

    public static List<Integer> getTypedArrayValues(Context context, int arrayId, boolean getResources) {

        TypedArray typed = context.getResources().obtainTypedArray(arrayId);
        List<Integer> resourceIds = new ArrayList<>();
        int count = typed.length();
        for (int i = 0; i < count; i++) {

            // true reads each entry as a resource ID and false as an integer; in both cases
            // unreadable entries become -1.
            if (getResources) {
                resourceIds.add(typed.getResourceId(i, -1));
            } else {
                resourceIds.add(typed.getInt(i, -1));
            }
        }
        typed.recycle();
        return resourceIds;
    }

    public static long getDexBuildTime(Context context) {
        ZipFile zf = null;
        long result = 0;
        try {
            // Reads the time stored for the classes.dex entry inside the installed APK; any
            // failure, including a missing entry, leaves the result at 0.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            result = ze.getTime();
        } catch (Exception e) {
        } finally {
            if (zf != null){
                try {
                    zf.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    // Check if device is connected to the internet or not.
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null NetworkInfo means there is no active network and counts as not connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    @TargetApi(21)
    public static int getCameraCount(Context context){
        int result = 1;
        boolean doExtraDetection = false;
        // On API 21 and up the camera2 ID list gives the count; if that throws, or on older
        // versions, the legacy Camera API answers instead.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                CameraManager cManager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
                result = cManager.getCameraIdList().length;
            } catch (Exception exc){
                doExtraDetection = true;
            }
        } else {
            doExtraDetection = true;
        }

        if (doExtraDetection) {
            result = Camera.getNumberOfCameras();
        }
        return result;
    }

    public static boolean isFingerprintAvailable(Context context, boolean requireEnrolled) {
        boolean result = false;
        // Below API 23 the result is false; with requireEnrolled set, at least one enrolled
        // fingerprint is also needed.
        if (Build.VERSION.SDK_INT >= 23) {

            FingerprintManager manager = context.getSystemService(FingerprintManager.class);
            result = (manager != null && manager.isHardwareDetected()
                    && (!requireEnrolled || manager.hasEnrolledFingerprints()));
        }

        return result;
    }


    public static int getAnimationDurationMs() {

        int defaultDuration = 125;
        // The nested checks reduce to one threshold: only API 21 and up get 250 ms, and every
        // older version gets 125 ms.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        defaultDuration = 250;
                    }
                }
            }
        }
        return defaultDuration;
    }
}
