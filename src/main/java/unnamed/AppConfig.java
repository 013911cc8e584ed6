/*
 * Holds the app's global configuration in static fields and builds file paths from it. initialize
 * loads the release properties, the directory paths, the device id, resource-driven options,
 * typefaces and version strings, and then sets up the shared image loader. Most fields are filled
 * only while they are still null (or zero), so later calls keep the first values. The path helpers
 * read filesDirPath, cacheDirPath and configProperties, so they need initialize to have run first.
 * Folder paths are built by joining strings, each level ending in File.separatorChar.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.prirelix.tablisto.classes.main.RootApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.acra.ACRA;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.L;

public final class AppConfig {

    /**
     * This is an inner, non-static class, so an AppConfig instance is needed to create it. That is
     * why initImageLoader writes new AppConfig().new UserAgentDownloader(context).
     */
    public final class UserAgentDownloader extends BaseImageDownloader {
        public UserAgentDownloader(Context context) {
            super(context);
        }

        @Override
        protected HttpURLConnection createConnection(String imageUri, Object extra) throws IOException {
            // The base downloader builds the connection, and only the header is changed
            // afterwards. Redirects and timeouts stay as the base class sets them.
            HttpURLConnection httpConnection = super.createConnection(imageUri, extra);
            // send an empty User-Agent header
            httpConnection.setRequestProperty("User-Agent", "");
            return httpConnection;
        }
    }

    /**
     * This is null until initialize loads it from R.raw.config_release. Every path helper and the
     * request URLs read keys from it.
     */
    public static Properties configProperties;

    public static final class BehaviourLogConfig {

        /**
         * initialize sets this again on each call from a boolean resource.
         */
        public static boolean logUserBehaviour;
    }

    /**
     * Used as the bitmap config of the default display options. RGB_565 stores 2 bytes per pixel
     * and no alpha channel.
     */
    public static final Bitmap.Config imageConfig = Bitmap.Config.RGB_565;
    // key bytes (placeholder)
    public static final byte[] dataBytes = {
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0};

    /**
     * This is an instance field, unlike the static fields around it.
     */
    ArrayList<String> imageArchiveNames = new ArrayList<String>(Arrays.asList("images.zip"));
    /**
     * Zero means not loaded yet, so initialize reads the resource only while the value is 0.
     */
    public static int appGroupId = 0;
    private static String filesDirPath;
    private static String cacheDirPath;
    private static String androidId;
    private static String appId;
    private static String defaultFolderName;
    private static Typeface defaultNormalTypeface;
    private static Typeface defaultBoldTypeface;
    private static Typeface defaultXBoldTypeface;
    private static Typeface headerNormalTypeface;
    private static Typeface headerLightTypeface;
    private static Typeface headerBoldTypeface;
    
    private static String versionName;
    private static String versionCode;
    
    public static boolean underlineLinks;
    public static String noInternetMessage;
    public static String defaultLanguage;

    /**
     * Injection runs outside the try, so a failure there reaches the caller. Inside the try, the
     * first exception is reported silently through ACRA and skips the remaining steps.
     * initImageLoader still runs afterwards.
     */
    public static void initialize(Context context) {
        AppInjector.getComponent(context).inject((RootApplication) context.getApplicationContext());
        try {
            // The properties are loaded once per process. try-with-resources closes the raw
            // resource stream even when load throws.
            if (configProperties == null) {
                configProperties = new Properties();
                try (InputStream configStream = context.getResources().openRawResource(R.raw.config_release)) {
                    configProperties.load(configStream);
                }
            }
            if (filesDirPath == null) {
                // getAbsolutePath has no trailing separator, so the next path part is joined
                // directly after it.
                filesDirPath = context.getFilesDir().getAbsolutePath();
            }
            if (cacheDirPath == null) {
                cacheDirPath = context.getCacheDir().toString();
            }
            if (androidId == null) {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            if (defaultLanguage == null) {
                defaultLanguage = context.getString(R.string.de);
            }

            if (AppConfig.appGroupId == 0) {

                AppConfig.appGroupId = context.getResources().getInteger(R.integer.ym_app_group_id);
            }
            if (appId == null) {
                appId = context.getString(R.string.appID);
            }
            // These three values are read again on every call, unlike the guarded fields above.
            initTypefaces(context);

            underlineLinks = context.getResources().getBoolean(R.bool.option_underline_links_in_textviews);
            BehaviourLogConfig.logUserBehaviour = context.getResources().getBoolean(R.bool.option_log_user_behaviour);
            noInternetMessage = context.getString(R.string.message_no_internet_one_line);
        } catch (Resources.NotFoundException ex) {
            ACRA.getErrorReporter().handleSilentException(ex);
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);

        }
        initImageLoader(context);
    }

    /**
     * A typeface is loaded only when its slot is still null and its resource name is not empty. An
     * empty name leaves the slot null, and the matching getter returns null. Each file is opened
     * from the assets folder "fonts/".
     */
    private static void initTypefaces(Context context) {
        if (defaultFolderName == null) {
            defaultFolderName = context.getString(R.string.default_folder_name);
        }
        if (defaultNormalTypeface == null && !TextUtils.isEmpty(context.getString(R.string.font_default_normal))) {
            defaultNormalTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.font_default_normal));
        }
        if (defaultBoldTypeface == null && !TextUtils.isEmpty(context.getString(R.string.font_default_bold))) {
            defaultBoldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.font_default_bold));
        }
        if (defaultXBoldTypeface == null && !TextUtils.isEmpty(context.getString(R.string.font_default_xbold))) {
            defaultXBoldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.font_default_xbold));
        }
        if (headerNormalTypeface == null && !TextUtils.isEmpty(context.getString(R.string.font_header_normal))) {
            headerNormalTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.font_header_normal));
        }
        if (headerBoldTypeface == null && !TextUtils.isEmpty(context.getString(R.string.font_header_bold))) {
            headerBoldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.font_header_bold));
        }
        if (headerLightTypeface == null && !TextUtils.isEmpty(context.getString(R.string.font_header_light))) {
            headerLightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + context.getString(R.string.font_header_light));
        }
        // If either string is missing, both are read again. Appending "" turns a null versionName
        // into the text "null". On NameNotFoundException both stay null, so the next initialize
        // tries again.
        if (versionName == null || versionCode == null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName + "";
                versionCode = pInfo.versionCode + "";
            } catch (PackageManager.NameNotFoundException e) {
                // nothing to do
            }
        }
    }

    public static boolean isSmallScreen(Context context) {
        // Compares the current width in dp, which changes with orientation. For example, 600dp
        // gives true and 800dp gives false.
        return context.getResources().getConfiguration().screenWidthDp <= 720;
    }

    private static void initImageLoader(Context context) {
        // The isInited guard keeps repeated initialize calls from configuring the shared loader
        // again.
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(imageConfig).displayer(new SimpleBitmapDisplayer()).build();

            // The builder is given imageDownloader and defaultDisplayImageOptions twice. Its
            // setters keep the last value, so UserAgentDownloader and displayOptions are what take
            // effect. The memory cache holds 4 * 1024 * 1024 = 4,194,304 bytes.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(ImageLoaderConfiguration.Builder.DEFAULT_THREAD_POOL_SIZE).diskCache(DefaultConfigurationFactory.createDiskCache(context, DefaultConfigurationFactory.createFileNameGenerator(), 0, 0)).writeDebugLogs().memoryCache(new LruMemoryCache(4 * 1024 * 1024)).imageDownloader(DefaultConfigurationFactory.createImageDownloader(context)).defaultDisplayImageOptions(DisplayImageOptions.createSimple()).imageDownloader(new AppConfig().new UserAgentDownloader(context)).defaultDisplayImageOptions(displayOptions).build();

            ImageLoader.getInstance().init(config);
            // Runs after init and turns off the library's log output.
            L.writeLogs(false);
        }
    }

    public static boolean supportsJellyBean() {
        // 16 is the API level of Jelly Bean.
        return android.os.Build.VERSION.SDK_INT >= 16;
    }

    public static String getCoverPath(String folderName, String notepadName) {
        // Appends the configured cover file name directly to the folder path. For example, it
        // gives base/Folder/Notepad/<file_name_cover>.
        return AppConfig.getFolderPath(folderName, notepadName) + AppConfig.configProperties.getProperty(AppConfig.FILE_NAME_COVER);
    }

    public static String getFolderPath(String folderName, String notepadName) {
        return getDocumentsPath(folderName) + notepadName + File.separatorChar;
    }

    public static String getDocumentsPath(String folderName) {
        return getBaseDirPath() + folderName + File.separatorChar;
    }

    /**
     * The three parts are joined with no separator between them, so any separator has to come from
     * the property values. This throws NullPointerException if configProperties was never loaded.
     */
    public static String getBaseDirPath() {
        return (filesDirPath
                + AppConfig.configProperties.getProperty(AppConfig.DOCUMENT_LOCATION)
                + AppConfig.configProperties.getProperty(AppConfig.CONTENT)
                + File.separatorChar);
    }

    public static String getDocumentPath(String folderName, String notepadName, String fileExtension) {
        // If FileUtils.isAudioFile accepts "." + extension, the result is a directory named after
        // the extension. For "mp3" that is .../Notepad/mp3/. Any other extension gives a file:
        // "pdf" becomes .../Notepad/<file_name_document_without_extension>.pdf.
        if (FileUtils.isAudioFile("." + fileExtension)) {
            return getFolderPath(folderName, notepadName) + fileExtension + "/";
        } else {
            return getFolderPath(folderName, notepadName) + AppConfig.configProperties.getProperty(AppConfig.FILE_NAME_DOCUMENT_WITHOUT_EXTENSION) + "." + fileExtension;
        }
    }

    public static String getNotesImagesPath(String folderName, String notepadName, String pageName) {
        // Notes images sit in a notes_images folder beside the notepad folders, not inside them. A
        // null or empty pageName ends the path at the notepad level.
        String path = getDocumentsPath(folderName) + "notes_images" + File.separatorChar + notepadName + File.separatorChar;
        if (!TextUtils.isEmpty(pageName)) {
            path += pageName + File.separatorChar;
        }
        return path;
    }

    public static String getZipPath(String folderName, String notepadName) {
        // Always follows the document branch, unless FileUtils.isAudioFile accepts ".zip".
        return getDocumentPath(folderName, notepadName, "zip");
    }

    public static String getThumbImagesPath(String folderName, String notepadName) {
        // Thumbnails and EPUB files go under the cache directory rather than the files directory,
        // so the system may delete them.
        return cacheDirPath + File.separatorChar + folderName + File.separatorChar + notepadName + File.separatorChar + "thumb_images" + File.separatorChar;
    }

    public static String getEpubFilesPath(String folderName, String notepadName) {
        return cacheDirPath + File.separatorChar + folderName + File.separatorChar + notepadName + File.separatorChar + "epub_files" + File.separatorChar;
    }

    public static String getDeviceDescription() {
        // Built from three Build fields joined with " - ", with "Android " before the release
        // number.
        return android.os.Build.DEVICE + " - Android " + android.os.Build.VERSION.RELEASE + " - " + android.os.Build.DISPLAY;
    }

    public static String getModelDescription() {
        // Before initialize runs, androidId is null, and the text ends in "null".
        return android.os.Build.MODEL + " - " + androidId;
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static String getCachedSyncResponsesPath() {
        return cacheDirPath + File.separatorChar + "CachedSyncResponses" + File.separatorChar;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getDefaultFolderName() {
        return defaultFolderName;
    }

    public static int getColumnCount(Context context) {
        // Returns 2 only when density is at least 320 dpi and the API level is at least LOLLIPOP
        // (21). For example, 320 dpi on API 21 gives 2, and 480 dpi on API 19 gives 1.
        boolean multipleColumns = context.getResources().getDisplayMetrics().densityDpi >= 320;
        multipleColumns = multipleColumns && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        return multipleColumns ? 2 : 1;
    }

    public static boolean isLandscape(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static Typeface getDefaultNormalTypeface() {
        return defaultNormalTypeface;
    }

    public static Typeface getDefaultBoldTypeface() {
        return defaultBoldTypeface;
    }

    public static Typeface getHeaderNormalTypeface() {
        return headerNormalTypeface;
    }

    public static Typeface getHeaderLightTypeface() {
        return headerLightTypeface;
    }

    public static Typeface getHeaderBoldTypeface() {
        return headerBoldTypeface;
    }
    
    public static String getVersionName() {
        return versionName;
    }
    
    public static String getVersionCode() {
        return versionCode;
    }

    public static List<String> getAcceptedUrlSchemes(Context context) {
        // The split on commas does not trim, so "http, https" yields "http" and " https". Trailing
        // empty entries are dropped.
        String[] split = context.getResources().getString(R.string.accepted_url_shemes).split(",");
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list, split);
        return list;
    }

    // *** Keys from config_*.properties ***
    private final static String CONTENT = "folder_content";
    /**
     * Keys looked up in configProperties to build the document and cover paths.
     */
    private final static String DOCUMENT_LOCATION = "document_location";
    private final static String FILE_NAME_COVER = "file_name_cover";
    private final static String FILE_NAME_DOCUMENT_WITHOUT_EXTENSION = "file_name_document_without_extension";

}
