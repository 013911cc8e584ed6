/*
 * Prepares EPUB chapter HTML for a CSS column layout: page-break rules become column breaks, a
 * header built from asset templates and reader settings goes in before </head>, and a columns
 * wrapper is appended before </body>. The header holds a link to a stylesheet copied from assets
 * into app storage under a version-prefixed name, style tags carrying font, color, locale and
 * chapter-visibility values, and a script template carrying font size, font and color switches, a
 * phone flag and a scrolling flag. Templates mark values as <NAME> tokens.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;

public final class ChapterStyler
{

    public static final List<String> STYLE_FILES = Collections.singletonList("tablisto_repub.css");

    private final Context context;

    public ChapterStyler(final Context context)
    {
        this.context = context;
    }

    private static String getVersionedName(final Context context, final String name)
    {
        String result;
        try
        {
            // Prefixes the name with the app's versionCode, so code 42 gives "v42_" plus the name;
            // if the package lookup fails, the prefix is "vError_".
            result = "v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "_"
                    + name;
        } catch (final PackageManager.NameNotFoundException e)
        {
            ACRA.getErrorReporter().handleSilentException(e);
            result = "vError_" + name;
        }
        return result;
    }

    private static boolean isOpenFont(final String fontFamily)
    {
        // A null family counts as not open, so loadCustomFont returns an empty string for it.
        return fontFamily != null && fontFamily.startsWith("Open");
    }

    private static String replaceTokens(final String text, final ArrayMap<String, String> tokens)
    {
        String result = text;
        for (int i = 0; i < tokens.size(); i++)
        {
            final String key = tokens.keyAt(i);
            // Replaces every "<KEY>" literally, so "<LOCALE>" becomes a value such as "en_US";
            // placeholders missing from the map stay as written.
            result = result.replace('<' + key + '>', tokens.get(key));
        }
        return result;
    }

    public final String buildPage(final String raw, final String fontFamily, final int savedFontSize,
                                  final int mode, final boolean hidePrevious, final boolean hideNext,
                                  final boolean allowVertirizontalScrollingText)
    {
        final String header = buildStyleHeader(fontFamily, savedFontSize, mode, hidePrevious, hideNext,
                allowVertirizontalScrollingText);
        // Every "page-break-" is rewritten, but only the first doctype spacing, </head> and
        // </body> are changed, all case-insensitively. The header is passed as a regex replacement
        // string, so any $ or backslash in it is read by replaceFirst as a group reference or
        // escape.
        return addColumnsWrapper(raw.replaceAll("page-break-", "-webkit-column-break-")
                .replaceFirst("(?i)(?u)XHTML 1.1 //EN", "XHTML 1.1//EN").replaceFirst("(?i)(?u)</head>", header + "</head>"));
    }

    private static String addColumnsWrapper(final String contentString)
    {
        return contentString.replaceFirst("(?i)(?u)</body>",
                "" + "<div id=\"columns-wrapper\">&#160;</div>" + "</body>");
    }

    private String buildStyleHeader(final String fontFamily, final int savedFontSize, final int colorMode,
                                    final boolean hidePrevious, final boolean hideNext,
                                    final boolean allowVertirizontalScrollingText)
    {
        // Color mode 1 alone adds the grey text color rule and sets the script's color flag to
        // true.
        final String changeFontColorTag = colorMode == 1 ? "color:#999999 !important" : "";
        final String backgroundMainColor = DimensionUtils.toHexColor(ReaderBackground.getBackgroundColor(context, true));

        final String hidePre = hidePrevious ? "hidden" : "visible";
        final String hideNe = hideNext ? "hidden" : "visible";

        final String openFontStyleTags = loadCustomFont(context, fontFamily);

        String styleTags = FileUtils.readAssetText(context, "epub_fluid/tablisto_style_tag.html");
        // fontFamily must not be null: loadCustomFont accepts null, but this equals call would
        // throw NullPointerException. Any family other than "DEFAULT" adds the family tag
        // template.
        if (!fontFamily.equals("DEFAULT"))
        {
            styleTags += FileUtils.readAssetText(context,
                    "epub_fluid/tablisto_style_tag_set_family.html");
        }

        ArrayMap<String, String> styleTokens = new ArrayMap<>();
        styleTokens.put("FONT_FAMILY", fontFamily);
        styleTokens.put("BACKGROUND_COLOR", backgroundMainColor);
        styleTokens.put("COLOR_TAG", changeFontColorTag);
        styleTokens.put("LOCALE", Locale.getDefault() + "");
        // Set to an empty string, so the placeholder is simply removed from the template.
        styleTokens.put("USE_H2_PAGEBREAKS", "");
        styleTokens.put("OPEN_FONT", openFontStyleTags);
        styleTokens.put("PREVIOUS_CHAPTER_VISIBILITY", hidePre);
        styleTokens.put("NEXT_CHAPTER_VISIBILITY", hideNe);
        styleTags = replaceTokens(styleTags, styleTokens);

        String styleScript = FileUtils.readAssetText(context,
                "epub_fluid/tablisto_repub_style_script.html");
        final ArrayMap<String, String> scriptTokens = new ArrayMap<>();
        scriptTokens.put("INITIAL_FONT_SIZE", String.valueOf(savedFontSize));
        scriptTokens.put("CHANGE_FONT_FAMILY_BOOLEAN", String.valueOf(!fontFamily.equals("DEFAULT")));
        scriptTokens.put("CHANGE_FONT_COLOR_BOOLEAN", String.valueOf(colorMode == 1));
        scriptTokens.put("IS_PHONE", context.getResources().getBoolean(R.bool.reader_epub_fluid_tiny_mode) + "");
        scriptTokens.put("IS_VERTICAL_SCROLLING", String.valueOf(allowVertirizontalScrollingText));
        styleScript = replaceTokens(styleScript, scriptTokens);

        final String fullHeaderString = styleTags + styleScript;

        // The CSS copy is deleted and rewritten on every header build, and the returned link
        // points at the versioned name.
        final String cssFileName = getVersionedName(context, "tablisto_repub.css");
        copyAssetToFile("epub_fluid/tablisto_repub.css", cssFileName);

        return stylesheetLink(cssFileName) + fullHeaderString;
    }

    private static String loadCustomFont(final Context context, final String fontFamily)
    {
        String openFontStyleTags = "";
        if (isOpenFont(fontFamily))
        {
            // font-face stylesheet pointing at the custom font resource
            final String openFontCss = FileUtils.readAssetText(context,
                    "epub_fluid/custom_font.css");
            // A missing asset text leaves the result empty, so no font-face rules are added.
            if (openFontCss != null)
            {
                final ArrayMap<String, String> customFontTokens = new ArrayMap<>();
                customFontTokens.put("FONT_URL", "tablisto_custom_resource_prefix/"
                        + fontFamily);
                customFontTokens.put("FONT_FAMILY", fontFamily);
                openFontStyleTags = replaceTokens(openFontCss,
                        customFontTokens);
            }
        }
        return openFontStyleTags;
    }

    private static String stylesheetLink(final String fileName)
    {
        return "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + fileName + "\" />";
    }

    private void copyAssetToFile(final String assetFile, final String localFile)
    {
        final File file = new File(context.getFilesDir().getAbsoluteFile() + "/" + localFile);
        int maxNum = 3;

        // Creates at most one missing directory level, since mkdir is used rather than mkdirs, and
        // tries up to three times; after any old copy is deleted, creating the file is likewise
        // tried up to three times.
        while (!file.getParentFile().isDirectory() && maxNum > 0)
        {
            file.getParentFile().mkdir();
            maxNum--;
        }
        if (file.exists())
            file.delete();
        maxNum = 3;
        while (!file.isFile() && maxNum > 0)
        {
            try
            {
                file.createNewFile();
            } catch (final IOException ex)
            {
                ex.getMessage();
            }
            maxNum--;
        }

        BufferedReader buffreader = null;
        String text = "";
        PrintWriter out = null;
        try
        {
            buffreader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(assetFile)));
            String inputLine;
            // readLine strips line endings, so the asset's lines are joined without line breaks in
            // the written copy.
            while ((inputLine = buffreader.readLine()) != null)
            {
                text += inputLine;
            }
            // Errors reading the asset or writing the copy are reported silently and can leave the
            // newly created file empty.
            out = new PrintWriter(new FileWriter(file));
            out.print(text);
        } catch (final Exception e)
        {
            ACRA.getErrorReporter().handleSilentException(e);
        } finally
        {
            if (buffreader != null)
            {
                try
                {
                    buffreader.close();
                } catch (final IOException ex)
                {
                    ex.getMessage();
                }
            }
            if (out != null)
            {
                out.close();
            }
        }
    }
}
