/*
 * Generates per-layout CSS files from template assets and injects links, style tags and page-break
 * markup into EPUB chapter HTML before it is shown in a WebView. buildPageHtml is the entry point:
 * it first recomputes margins, column widths and heights for the current orientation and writes
 * normal, night and sepia stylesheets into the app files directory, then adds the matching
 * stylesheet link and style templates to the page head. Template placeholders written as <KEY> are
 * filled from string maps. The margin field is shared state that each layout pass overwrites. The
 * scrolling flag, fixed at construction, switches every calculation between column-paged and
 * vertical-scroll output.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;

// ---------------------------------------------------------------------------
// EpubCssBuilder
// Builds the CSS that controls how EPUB content is laid out and rendered inside
// a WebView. Generates paginated (column-flow) and scrolling (vertical) layouts
// for portrait/landscape and normal/night/sepia reading modes, and adds a
// font-face stylesheet for fonts whose name starts with "Open".
// ---------------------------------------------------------------------------
public final class EpubCssBuilder {

    /**
     * Base names of the six generated stylesheets, one per orientation and reading mode; the files
     * actually written and linked carry a version prefix from versionedResourceName.
     */
    public static final List<String> cssFiles = Arrays.asList(
            "tablisto_epub_portrait.css",
            "tablisto_epub_portrait_nightmode.css",
            "tablisto_epub_portrait_sepia.css",
            "tablisto_epub_landscape.css",
            "tablisto_epub_landscape_nightmode.css",
            "tablisto_epub_landscape_sepia.css"
    );

    /**
     * Top padding used only in scrolling mode, via getFixedPadding; it also reduces the vertical
     * content minimum height by the same amount.
     */
    private static final int VERTICAL_ROOM_TO_CLOSE_BOOK = 75;
    /**
     * Vertical spacing from the latest layout pass, overwritten on each one; the fluid portrait
     * path stores a pixel value from dpToPx, while applyLayout stores the raw getColumnSpacing
     * result.
     */
    int margin;
    private final Context context;
    private boolean scrolling;

    public EpubCssBuilder(Context context, boolean scrolling) {
        this.context = context;
        this.scrolling = scrolling;
    }

    private static int getFixedPadding(boolean scrolling) {
        return scrolling ? VERTICAL_ROOM_TO_CLOSE_BOOK : 0;
    }

    /**
     * Vertical spacing above and below the body: zero when scrolling, 75 for landscape, otherwise
     * height / 15 using integer division before ceil, so height 1500 gives 100 and 1510 also gives
     * 100.
     */
    public static int getColumnSpacing(boolean landscape, int height, boolean scrolling) {
        if (scrolling) {
            return 0;
        } else if (landscape) {
            return 75;
        } else {
            return (int) Math.ceil(height / 15);
        }
    }

    /**
     * Horizontal margin: fixed 100 when scrolling, 75 for landscape, otherwise width / 20 in
     * fluidTiny mode or width / 10, so width 1080 gives 54 or 108.
     */
    public static int getMarginSize(boolean landscape, int width, boolean fluidTiny, boolean scrolling) {
        if (scrolling) {
            return 100;
        } else {
            return landscape ? 75 : (int) Math.ceil(width / (fluidTiny ? 20 : 10));
        }
    }

    /**
     * Copies the bundled custom resources once; flip.png acts as the marker, so while it exists
     * nothing is copied again.
     */
    public static void extractCustomResources(Context context) {
        File customResourcesDir = new File(context.getFilesDir().getAbsolutePath() + "/epub_custom_resources");
        File check = new File(customResourcesDir, "flip.png");
        if (!check.exists()) {
            try {
                FileUtils.copyAssetsDir(context, "epub_custom_resources");
            } catch (Exception e) {
                // On a failed copy the partial directory is removed so the marker is gone and the
                // next call retries the full copy; errors are reported silently and never thrown.
                ACRA.getErrorReporter().handleSilentException(e);
                e.printStackTrace();
                try {
                    FileUtils.deleteRecursively(customResourcesDir);
                } catch (Exception e1) {
                    ACRA.getErrorReporter().handleSilentException(e1);
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Chooses the layout path from a boolean resource and the device orientation; in fluid tiny
     * mode while in landscape no stylesheet is rewritten by this call. Any exception is reported
     * and swallowed, so buildPageHtml still links whatever files exist.
     */
    private void applyCurrentLayout(int width, int height) {
        try {
            if (context.getResources().getBoolean(R.bool.reader_epub_fluid_tiny_mode)) {
                if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    // The display width is doubled while each column keeps the real width, giving
                    // two columns of one screen width each.
                    applyPortraitLayout(width * 2, height, width, height);
                }
            } else {
                applyLayout(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, width, height);
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    /**
     * Fluid portrait layout with dp-based margins converted to pixels. Because landscape is passed
     * as true, spacing is 75 dp when paged and 0 when scrolling, and the side margin is 75 dp
     * paged or 100 dp scrolling.
     */
    private void applyPortraitLayout(int displayWidth, int displayHeight, int columnWidth, int bookHeight) {
        final int lineHeight = context.getResources().getInteger(R.integer.reader_epub_line_spacing);
        margin = DimensionUtils.dpToPx(context, getColumnSpacing(true, bookHeight, scrolling));
        final int sideMargin = DimensionUtils.dpToPx(context, getMarginSize(true, columnWidth, false, scrolling));

        final int sideMarginLeft;
        final int sideMarginRight;
        if (scrolling) {
            sideMarginLeft = sideMargin;
            sideMarginRight = sideMargin * 2;
        } else {
            // When paged, the left margin is pushed out by two column widths plus the side margin;
            // when scrolling, the right side gets a double margin instead.
            sideMarginLeft = sideMargin + columnWidth * 2;
            sideMarginRight = sideMargin;
        }

        final int bodyWidth;
        final int bodyHeight;
        final int rightMargin;
        final int innerColumnWidth;
        final int columnGap;

        if (scrolling) {
            // Scrolling uses one column: with width 600 and a side margin of 100 px, the body is
            // 600 - (200 + 100) = 300.
            bodyWidth = columnWidth - (sideMarginRight + sideMargin);
            rightMargin = 0;
            columnGap = rightMargin;
            innerColumnWidth = columnWidth;
            bodyHeight = bookHeight;
        } else {
            // Paged: with width 600, display width 1200 and side margin 100 px, the body is 1200 -
            // 200 = 1000, the gap 200 and each inner column (1000 - 200) / 2 = 400.
            bodyWidth = displayWidth - (sideMarginRight + sideMargin);
            bodyHeight = displayHeight - (margin * 2);
            rightMargin = sideMargin * 2;
            columnGap = rightMargin;
            innerColumnWidth = (bodyWidth - columnGap) / 2;
        }

        final int backgroundWidth = bodyWidth + rightMargin;
        final String backgroundImg = "";
        final int pageNumberHeight = context.getResources().getDimensionPixelSize(R.dimen.reader_epub_page_number_height);
        final ArrayMap<String, String> portrait = buildLayoutVars(bookHeight, margin, sideMarginLeft, sideMargin,
                bodyWidth, bodyHeight, innerColumnWidth, columnGap, backgroundWidth, backgroundImg, lineHeight,
                pageNumberHeight);

        // Night and sepia files below are built from the same numbers as this one, so all three
        // portrait files get identical layout values.
        writeTemplateFile(portrait, "epub_fluid/tablisto_epub.css", versionedResourceName(context, "tablisto_epub_portrait.css"));

        final int nheight = bookHeight;
        final int nleftMargin = sideMarginLeft;
        final int nrightMargin = sideMargin;
        final ArrayMap<String, String> nightmode = buildLayoutVars(nheight, margin, nleftMargin, nrightMargin,
                bodyWidth, bodyHeight, innerColumnWidth, rightMargin, backgroundWidth, backgroundImg, lineHeight,
                pageNumberHeight);

        writeTemplateFile(nightmode, "epub_fluid/tablisto_epub.css", versionedResourceName(context, "tablisto_epub_portrait_nightmode.css"));

        final int sheight = bookHeight;
        final int sleftMargin = sideMarginLeft;
        final int srightMargin = sideMargin;
        final ArrayMap<String, String> sepia = buildLayoutVars(sheight, margin, sleftMargin, srightMargin,
                bodyWidth, bodyHeight, innerColumnWidth, rightMargin, backgroundWidth, backgroundImg, lineHeight,
                pageNumberHeight);

        writeTemplateFile(sepia, "epub_fluid/tablisto_epub.css", versionedResourceName(context, "tablisto_epub_portrait_sepia.css"));
    }

    /**
     * Standard layout for one orientation. Here landscape is passed as getMarginSize's fluidTiny
     * flag, so landscape margins are width / 20 and portrait margins width / 10, and spacing is
     * always height / 15 unless scrolling.
     */
    private void applyLayout(boolean landscape, int width, int height) {
        final int defaultLineHeight = context.getResources().getInteger(R.integer.reader_epub_line_spacing);
        margin = getColumnSpacing(false, height, scrolling);
        final int defaultMarginSize = getMarginSize(false, width, landscape, scrolling);
        // Worked portrait case, width 1000, height 1500, paged: margin 100, side margin 100, left
        // 100 + 2000 = 2100, right 200, body 800 by 1300, gap 200, column 800, background (800 +
        // 200) * 2 = 2000.
        final int leftMargin = landscape ? defaultMarginSize + width : defaultMarginSize + (width * 2);
        final int rightMargin = defaultMarginSize * 2;
        final int bodyWidth = width - (defaultMarginSize * 2);
        final int bodyHeight = height - (margin * 2);
        final int columnGap = defaultMarginSize * 2;
        // Landscape splits the body into two columns around the gap: width 2000 gives margin 100,
        // body 1800 and columns (1800 - 200) / 2 = 800.
        final int columnWidth = landscape ? (bodyWidth - columnGap) / 2 : bodyWidth;
        final int backgroundWidth = landscape ? bodyWidth + columnGap : ((bodyWidth + columnGap) * 2);
        final int pageNumberHeight = context.getResources().getDimensionPixelSize(R.dimen.reader_epub_page_number_height);
        // The three maps differ only in the background image name; each is written to the file
        // that buildHeadTags links for the same orientation and nightMode value.
        final ArrayMap<String, String> portrait = buildLayoutVars(height, margin, leftMargin, rightMargin,
                bodyWidth, bodyHeight, columnWidth, columnGap, backgroundWidth,
                "tablisto_custom_resource_prefix/bg_book.png",
                defaultLineHeight, pageNumberHeight);

        if (landscape) {
            writeTemplateFile(portrait, "epub_fluid/tablisto_epub.css", versionedResourceName(context, "tablisto_epub_landscape.css"));
        } else {
            writeTemplateFile(portrait, "epub_fluid/tablisto_epub.css", versionedResourceName(context, "tablisto_epub_portrait.css"));
        }

        final int nheight = height;
        final int nleftMargin = leftMargin;
        final int nrightMargin = rightMargin;
        final ArrayMap<String, String> nightmode = buildLayoutVars(nheight, margin, nleftMargin, nrightMargin,
                bodyWidth, bodyHeight, columnWidth, columnGap, backgroundWidth,
                "tablisto_custom_resource_prefix/bg_book_nightmode.png",
                defaultLineHeight, pageNumberHeight);

        if (landscape) {
            writeTemplateFile(nightmode, "epub_fluid/tablisto_epub.css", versionedResourceName(context, "tablisto_epub_landscape_nightmode.css"));
        } else {
            writeTemplateFile(nightmode, "epub_fluid/tablisto_epub.css", versionedResourceName(context, "tablisto_epub_portrait_nightmode.css"));
        }

        final int sheight = height;
        final int sleftMargin = leftMargin;
        final int srightMargin = rightMargin;
        final ArrayMap<String, String> sepia = buildLayoutVars(sheight, margin, sleftMargin, srightMargin,
                bodyWidth, bodyHeight, columnWidth, columnGap, backgroundWidth,
                "tablisto_custom_resource_prefix/bg_book_sepia.png",
                defaultLineHeight, pageNumberHeight);

        if (landscape) {
            writeTemplateFile(sepia, "epub_fluid/tablisto_epub.css", versionedResourceName(context, "tablisto_epub_landscape_sepia.css"));
        } else {
            writeTemplateFile(sepia, "epub_fluid/tablisto_epub.css", versionedResourceName(context, "tablisto_epub_portrait_sepia.css"));
        }
    }

    /**
     * Prefixes a file name with the app version code, so version 42 gives v42_ plus the name;
     * writer and link both go through this, so they always agree and each new version writes fresh
     * files. If the package lookup fails, the prefix is vError_ instead.
     */
    private static String versionedResourceName(Context context, String resource) {
        String out = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            out = "v" + pInfo.versionCode + "_" + resource;
        } catch (PackageManager.NameNotFoundException e) {
            ACRA.getErrorReporter().handleSilentException(e);
            out = "vError_" + resource;
        }
        return out;
    }

    /**
     * Converts computed geometry into template values; numbers are written without units except
     * BODY_HEIGHT and COLUMN_WIDTH, which are auto when scrolling.
     */
    private ArrayMap<String, String> buildLayoutVars(int displayHeight, int margin, int margin_left, int margin_right,
                                                     int body_width, int body_height, int inner_colunm_width,
                                                     int column_gap, int background_width, String background_img,
                                                     float line_height, int pageNumberHeight) {
        // The page number may overlap the lower half of the bottom margin; only the overlap is
        // taken from body and image height. With number height 60 and margin 100 this is 60 - 50 =
        // 10; a negative result is clamped to 0.
        final int pageNumberOverlapHeight = pageNumberHeight - margin / 2;
        final int PageNumberOffset = pageNumberOverlapHeight < 0 ? 0 : pageNumberOverlapHeight;
        // In applyLayout the body height is the display height minus two margins, so this equals
        // margin and bottom equals displayHeight, making BACKGROUND_MARGIN_TOP zero.
        final double body_margin_top = (double) (displayHeight - body_height) / 2;
        final double body_margin_bottom = margin;
        final double bottom = body_height + (margin * 2.0);

        final int fixedPadding = getFixedPadding(scrolling);
        final int pageNumberHeightSmall = (int)context.getResources().getDimension(R.dimen.reader_epub_page_number_height_small);
        final ArrayMap<String, String> imgVars = buildImageVars(inner_colunm_width, body_height - PageNumberOffset);
        imgVars.put("SCALE", "1");
        imgVars.put("BODY_WIDTH", String.valueOf(body_width));

        if (scrolling) {
            imgVars.put("BODY_HEIGHT", "auto");
            imgVars.put("COLUMN_WIDTH", "auto");
        } else {
            imgVars.put("BODY_HEIGHT", (body_height - PageNumberOffset) + "px");
            imgVars.put("COLUMN_WIDTH", inner_colunm_width + "px");
        }

        imgVars.put("MARGIN_LEFT", String.valueOf(margin_left));
        imgVars.put("MARGIN_RIGHT", String.valueOf(margin_right));
        imgVars.put("COLUMN_GAP", String.valueOf(column_gap));
        imgVars.put("MARGIN_TOP", (int) body_margin_top + "");
        imgVars.put("MARGIN_BOTTOM", (int) body_margin_bottom + "");
        imgVars.put("BACKGROUND_MARGIN_TOP", (int) (displayHeight - bottom) / 2 + "");
        imgVars.put("BACKGROUND_WIDTH", String.valueOf(background_width));
        // bottom is a double, so this value is written with a decimal part, for example 1500.0.
        imgVars.put("BACKGROUND_HEIGHT", String.valueOf(bottom));
        imgVars.put("BACKGROUND_POSTION_LEFT", "0");
        imgVars.put("BACKGROUND_IMG", background_img);
        // line_height is a float, so an integer resource of 3 becomes 3.0 here.
        imgVars.put("LINE_SPACING", String.valueOf(line_height));
        imgVars.put("PAGE_BREAK_VERTICAL_HEIGHT", displayHeight / 4 + "");
        // Arithmetic runs before the string concatenation: 1500 - 40 - 75 gives 1385 in scrolling
        // mode.
        imgVars.put("CONTENT_MIN_HEIGHT_VERTICAL", displayHeight - pageNumberHeightSmall - fixedPadding + "");
        imgVars.put("VERTICAL_CONTENT_PADDING_TOP", String.valueOf(fixedPadding));
        imgVars.put("VERTICAL_CONTENT_PADDING_BOTTOM", String.valueOf(pageNumberHeightSmall));
        return imgVars;
    }

    /**
     * Media limits from the column width and usable height; images get 95% and audio, video and
     * SVG 75% of the height, truncated, so 1290 yields 1225 and 967.
     */
    private static ArrayMap<String, String> buildImageVars(int imgMaxWidth, int imgMaxHeight) {
        final ArrayMap<String, String> out = new ArrayMap<>();
        final int imgMaxHeight100PercentMinsWhiteSpace = (int) (((float) imgMaxHeight * .95f));
        final int embeddedMaxHeight75Percent = (int) (((float) imgMaxHeight * .75f));
        out.put("IMG_MAX_WIDTH", String.valueOf(imgMaxWidth));
        out.put("IMG_MAX_HEIGHT", imgMaxHeight100PercentMinsWhiteSpace + "");
        out.put("AUDIO_MAX_WIDTH", String.valueOf(imgMaxWidth));
        out.put("AUDIO_MAX_HEIGHT", embeddedMaxHeight75Percent + "");
        out.put("VIDEO_MAX_WIDTH", String.valueOf(imgMaxWidth));
        out.put("VIDEO_MAX_HEIGHT", embeddedMaxHeight75Percent + "");
        out.put("SVG_MAX_WIDTH", String.valueOf(imgMaxWidth));
        out.put("SVG_MAX_HEIGHT", embeddedMaxHeight75Percent + "");
        out.put("DIV_MAX_WIDTH", String.valueOf(imgMaxWidth));
        return out;
    }

    public static boolean isOpenFont(String fontFamilyName) {
        // Null yields false, so callers can pass an unset font name.
        return fontFamilyName != null && fontFamilyName.startsWith("Open");
    }

    /**
     * Regenerates destCss under the files directory from an asset template. Directory creation and
     * file creation are each attempted up to three times; an existing file is deleted first so the
     * output is never appended to old content.
     */
    private void writeTemplateFile(ArrayMap<String, String> pairs, String srcCss, String destCss) {
        int retry = 3;
        File target = new File(context.getFilesDir().getAbsoluteFile()+"/"+destCss);
        while (!target.getParentFile().isDirectory() && retry > 0) {
            target.getParentFile().mkdir();
            retry--;
        }
        if (target.exists()) {
            target.delete();
        }
        retry = 3;
        while (!target.isFile() && retry > 0) {
            try {
                target.createNewFile();
            } catch (IOException ignored) {
            }
            retry--;
        }

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(srcCss)));
            PrintWriter out = null;
            try {
                String line;
                String input = "";
                // readLine drops line terminators, so the template lines are joined with no
                // separators between them.
                while ((line=in.readLine()) != null) {
                    input += line;
                }
                String output = fillTemplate(input, pairs);
                out = new PrintWriter(new FileWriter(target));
                out.print(output);
            } catch (Exception e) {
                // Read, fill and write errors are reported without rethrowing; the target may then
                // be left empty.
                ACRA.getErrorReporter().handleSilentException(e);
            } finally {
                if (in != null) try {
                    in.close();
                } catch (IOException e) {
                    e.getMessage();
                }
                if (out != null) {
                    out.close();
                }
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    /**
     * Replaces every occurrence of each <KEY> with its value using literal matching, one key after
     * another in map order; placeholders with no matching key stay in the text unchanged.
     */
    private static String fillTemplate(String input, ArrayMap<String, String> pairs) {
        String output = input;
        for (int i = 0; i < pairs.size(); i++) {
            final String key = pairs.keyAt(i);
            final String name = "<" + key + ">";
            output = output.replace(name, pairs.get(key));
        }
        return output;
    }

    /**
     * The stylesheets are written before the head tags are built, so the link added to the page
     * names files that this call has just regenerated for the given size.
     */
    public final String buildPageHtml(String pageHtml, String font, int fontSize, int nightMode,
                                      int width, int height, boolean previousChapterAvailable,
                                      boolean nextChapterAvailable) {
        applyCurrentLayout(width, height);
        String stylesheets = buildHeadTags(font, fontSize, nightMode, previousChapterAvailable, nextChapterAvailable);
        // Every occurrence of page-break- in the whole document, not just in styles, is rewritten
        // to the WebKit column-break prefix used by the paged column layout.
        pageHtml = pageHtml.replaceAll("page-break-", "-webkit-column-break-");
        pageHtml = pageHtml.replaceFirst("(?i)(?u)XHTML 1.1 //EN", "XHTML 1.1//EN");
        // Only the first case-insensitive closing head tag receives the styles; a page without one
        // gets no stylesheet link.
        pageHtml = pageHtml.replaceFirst("(?i)(?u)</head>", stylesheets + "</head>");
        pageHtml = insertPageBreaks(pageHtml);
        return pageHtml;
    }

    /**
     * Scrolling pages get previous and next chapter banners inside the body, placed right after
     * the opening body tag and right before the closing one; paged pages get four filler blocks
     * joined by non-breaking spaces before the closing body tag.
     */
    private String insertPageBreaks(String pageHtml) {
        if (scrolling) {
            String previousPageBreak = "<div class=\"tablisto_page_break_vertical previous_chapter\"><div class=\"tablisto_page_break_text\">PAGE_BREAK_TEXT</div></div>";
            previousPageBreak = previousPageBreak.replace("PAGE_BREAK_TEXT", context.getString(R.string.reader_previous_chapter));
            String nextPageBreak = "<div class=\"tablisto_page_break_vertical next_chapter\"><div class=\"tablisto_page_break_text\">PAGE_BREAK_TEXT</div></div>";
            nextPageBreak = nextPageBreak.replace("PAGE_BREAK_TEXT", context.getString(R.string.reader_next_chapter));
            // The captured opening body tag, with its attributes, is put back via $1 and followed
            // by the banner.
            pageHtml = pageHtml.replaceFirst("(?i)(?u)(<body[^>]*>)", "$1"+previousPageBreak);
            pageHtml = pageHtml.replaceFirst("(?i)(?u)</body>", nextPageBreak+"</body>");
        } else {
            StringBuilder pageBreaks = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                if (i > 0) {
                    pageBreaks.append("&#160;");
                }
                pageBreaks.append("<div class=\"tablisto_page_breaks\"> &#160; </div>");
            }
            pageHtml = pageHtml.replaceFirst("(?i)(?u)</body>", pageBreaks.toString()+"</body>");
        }
        return pageHtml;
    }

    /**
     * Builds everything inserted before the closing head tag: a stylesheet link chosen by
     * orientation and nightMode, the filled style tag template and the filled font script
     * template. nightMode 1 is night, 2 is sepia and any other value uses the normal files.
     */
    private String buildHeadTags(String font, int fontSize, int nightMode, boolean previousChapterAvailable, boolean nextChapterAvailable) {

        String colorTag = "";
        if (nightMode == 1) {
            colorTag = "color:#999999 !important";
        }

        String background_color_by_day_time;
        // A boolean resource decides whether the background color comes as a ready hex string or
        // as a color value converted to hex.
        if(context.getResources().getBoolean(R.bool.reader_show_epub_page_images)){
            background_color_by_day_time = ReaderBackground.getBackgroundColorHex(context, true);

        } else {
            background_color_by_day_time = DimensionUtils.toHexColor(ReaderBackground.getBackgroundColor(context, true));
        }

        String previous_chapter_visibility;
        String next_chapter_visibility;

        // An available chapter hides its banner text and a missing one shows it; the values fill
        // PREVIOUS_CHAPTER_VISIBILITY and NEXT_CHAPTER_VISIBILITY in the style template.
        if (previousChapterAvailable) {
            previous_chapter_visibility = "hidden";
        } else {
            previous_chapter_visibility = "visible";
        }

        if (nextChapterAvailable) {
            next_chapter_visibility = "hidden";
        } else {
            next_chapter_visibility = "visible";
        }

        String openFontCustomStyle = loadFontCss(context, font);

        String styleTag = FileUtils.readAssetText(context, "epub_fluid/tablisto_style_tag.html");

        /*
             If the font is set to default, no font-family tag is added to the header
        */

        if(!font.equals("DEFAULT")){
            // The family template is appended before filling, so its FONT_FAMILY placeholder is
            // replaced in the same pass below.
            styleTag+= FileUtils.readAssetText(context, "epub_fluid/tablisto_style_tag_set_family.html");
        }

        ArrayMap<String, String> pairs = new ArrayMap<>();
        pairs.put("FONT_FAMILY", font);
        pairs.put("BACKGROUND_COLOR", background_color_by_day_time);
        pairs.put("COLOR_TAG", colorTag);
        pairs.put("LOCALE", "" + Locale.getDefault().toString());
        // Set to blank so any such placeholder in the template is removed rather than left as
        // text.
        pairs.put("USE_H2_PAGEBREAKS", "");
        pairs.put("OPEN_FONT", openFontCustomStyle);
        pairs.put("PREVIOUS_CHAPTER_VISIBILITY", previous_chapter_visibility);
        pairs.put("NEXT_CHAPTER_VISIBILITY", next_chapter_visibility);

        styleTag = fillTemplate(styleTag, pairs);

        // Style script with the initial font settings

        String js_style_tag =  FileUtils.readAssetText(context, "epub_fluid/tablisto_epub_style_script.html");

        ArrayMap<String, String> def_font_pairs = new ArrayMap<>();
        def_font_pairs.put("INITIAL_FONT_SIZE", String.valueOf(fontSize));
        // Both flags are written as true or false for the script template, matching the DEFAULT
        // font check and nightMode 1 above.
        def_font_pairs.put("CHANGE_FONT_FAMILY_BOOLEAN", String.valueOf(!font.equals("DEFAULT")));
        def_font_pairs.put("CHANGE_FONT_COLOR_BOOLEAN", String.valueOf(nightMode == 1));

        String js_style_tag_with_font = fillTemplate(js_style_tag , def_font_pairs);

        String styles = styleTag + js_style_tag_with_font;

        // The chosen file name must match one written by applyLayout or applyPortraitLayout for
        // the same orientation and mode, since both use versionedResourceName.
        final String res = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ?
                (nightMode == 1 ? wrapStylesheetLink(versionedResourceName(context, "tablisto_epub_landscape_nightmode.css")) + styles
                        : (nightMode == 2 ? wrapStylesheetLink(versionedResourceName(context, "tablisto_epub_landscape_sepia.css")) + styles
                        : wrapStylesheetLink(versionedResourceName(context, "tablisto_epub_landscape.css")) + styles))
                : (nightMode == 1 ? wrapStylesheetLink(versionedResourceName(context, "tablisto_epub_portrait_nightmode.css")) + styles
                : (nightMode == 2 ? wrapStylesheetLink(versionedResourceName(context, "tablisto_epub_portrait_sepia.css")) + styles
                : wrapStylesheetLink(versionedResourceName(context, "tablisto_epub_portrait.css")) + styles));
        return res;
    }

    /**
     * Only fonts whose name starts with Open get a font-face block, pointing at a file with the
     * font's own name under the custom resource prefix; other fonts yield an empty string.
     */
    public static String loadFontCss(Context context, String font){
        String res = "";
        if (isOpenFont(font)) {
            res = FileUtils.readAssetText(context, "epub_fluid/custom_font.css");
            if (res != null) {
                final ArrayMap<String, String> pairs = new ArrayMap<>();
                pairs.put("FONT_URL", "tablisto_custom_resource_prefix/" + font);
                pairs.put("FONT_FAMILY", font);
                res = fillTemplate(res, pairs);
            }
        }
        return res;
    }

    private static String wrapStylesheetLink(String stylesheet) {
        final String link = "<link rel=\"stylesheet\" type=\"text/css\" href=\""+stylesheet+"\" />";
        return link;
    }
}
