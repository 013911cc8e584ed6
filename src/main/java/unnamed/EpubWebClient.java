package unnamed;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class EpubWebClient extends WebViewClient
{
    private final ArrayList<String> jsScripts = new ArrayList<>(
        Arrays.asList("jquery.min.js", "jquery.json.min.js", "rangy-core.js", "rangy-cssclassapplier.js", "rangy-serializer.js", "rangy-textrange.js", "rangy-highlighter.js",
            "rangy-selectionsaverestore.js", "rangy-cssclassapplier.js", "tablisto_epub_textSelection.js", "tablisto_epub_textSelection_rangy.js",
            "tablisto_epub_font_size_script.js", "tablisto_epub_script.js",
            "tablisto_repub_utils.js", "p2t_smil_min.js"));


    private final ArrayList<String> cssStyles = new ArrayList<>(
        Collections.singletonList("no_text_selection.css"));

    /**
     * Returns the last element of given path as filename.
     *
     * @param path  source path.
     * @return      only filename without any folders.
     */
    private static String lastPathSegment(String path)
    {
        String[] chunks = path.split("/");
        return chunks[chunks.length - 1];
    }

    /**
     * Checks if given source path is either a js-script or css-style file that is known to application.
     * These javascripts and css-styles are part of the application.
     *
     * @param path  source path.
     * @return      true - if path it is a javascript or css-style file of application,
     *              false - otherwise.
     */
    public final boolean isLocalResource(String path)
    {
        final String filename = lastPathSegment(path);
        return filename.endsWith(".js") && this.jsScripts.contains(filename) ||
            (filename.endsWith("css") && this.cssStyles.contains(filename));
    }

    /**
     * If given source path is one of application javascript or css-style files then the asset
     * with this filename is returned as the response.
     * <p>
     * Otherwise it will be just passed to default implementation.
     *
     * @param view  web-view where content should be deployed.
     * @param src   path to content.
     * @return      response object contains content stream.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String src)
    {
        if (isLocalResource(src))
        {
            final String filename = lastPathSegment(src);
            try
            {
                if (filename.endsWith(".js"))
                {
                    final InputStream stream = view.getContext().getAssets().open("epub_js/" + filename);
                    return new WebResourceResponse("application/javascript", "UTF-8", stream);
                }

                final InputStream stream = view.getContext().getAssets().open("epub_css/" + filename);
                return new WebResourceResponse("text/css", "UTF-8", stream);
            }
            catch (IOException e)
            {
                // fall through to the default handling
            }
        }
        return super.shouldInterceptRequest(view, src);
    }

    public static boolean isExternalUrl(String url)
    {
        return url.toLowerCase(Locale.GERMAN).startsWith("http://") || url.toLowerCase(Locale.GERMAN).startsWith("https://") ||
            url.toLowerCase(Locale.GERMAN).startsWith("mailto:");
    }


}
