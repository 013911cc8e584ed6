package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;

import com.prirelix.tablisto.classes.model.License;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

import org.xml.sax.SAXException;

public class BookLoadTask
        extends AsyncTask<BookLoadTask.LoadRequest, Integer, BookLoadTask.LoadResult>
{
    private Context context;

    public final class LoadRequest
    {
        final License license;
        final String label;
        final String dir;

        public LoadRequest(License license, String label, String dir)
        {
            this.license = license;
            this.label = label;
            this.dir = dir;
        }
    }

    public final class LoadResult
    {
        BookDocument data;

    }

    public BookLoadTask(Context context)
    {
        this.context = context;
    }


    @Override
    protected LoadResult doInBackground(BookLoadTask.LoadRequest... params)
    {
        final LoadRequest request = params[0];

        LoadResult loadResult = new LoadResult();

        long start = System.currentTimeMillis();
        float duration = 0;

        if (!this.isCancelled())
        {
            String packageSource = loadPackage(request, loadResult);
            BookManager.getInstance().bookId = packageSource;

            duration = (System.currentTimeMillis() - start) / 1000f;
        }

        publishProgress(35);

        if (!this.isCancelled())
        {
            start = System.currentTimeMillis();
            BookLoadTask.detectFixedLayout(loadResult.data);
            duration = (System.currentTimeMillis() - start) / 1000f;
            String.format("Finished determining fixed format; " + loadResult.data.loaded + "; duration: %1$.2fs", duration);
        }

        publishProgress(50);

        if (!this.isCancelled())
        {
            String dir = (request.license != null) ? AppConfig.getFolderPath(request.dir, request.license.getUid()) : null;
            BookManager.getInstance().buildResources(context, loadResult.data, dir);
        }
        duration = (System.currentTimeMillis() - start) / 1000f;
        publishProgress(55);

        if (!this.isCancelled())
        {
            BookManager.getInstance().updatePageCount(loadResult.data.loaded);


        }
        duration = (System.currentTimeMillis() - start) / 1000f;
        publishProgress(60);

        if (!this.isCancelled())
        {
            Book book = loadResult.data.book;
            if (book != null && book.getTableOfContents() != null)
            {
                duration = (System.currentTimeMillis() - start) / 1000f;
                List<TOCReference> tocReferences = book.getTableOfContents().getTocReferences();
                publishProgress(70);
                TocTree.getInstance().buildFromToc(tocReferences, loadResult.data.loaded ? 1 : 0);
            }
        }
        duration = (System.currentTimeMillis() - start) / 1000f;
        publishProgress(90);

        return loadResult;
    }

    @Override
    protected void onProgressUpdate(Integer... params)
    {
        reportProgress(params);
    }

    protected void reportProgress(Integer... params)
    {

    }

    @Override
    protected void onPostExecute(BookLoadTask.LoadResult result)
    {
        applyResult(result);
    }

    private void applyResult(LoadResult result)
    {
        if (!this.isCancelled())
        {
            BookManager.getInstance().setDocument(result.data);
        }
    }

    private String loadPackage(LoadRequest request, LoadResult target)
    {
        String packageSource = null;

        final RightsChecker rightsChecker = RightsChecker.getInstance();
        final License license = request.license;
        if (!this.isCancelled())
        {
            // First, load the rights.xml for decryption
            rightsChecker.checkRights(license);
            publishProgress(5);
            if (!this.isCancelled())
            {
                EpubReader reader = null;
                try
                {
                    byte[] rights = rightsChecker.rightsXml;

                    byte[] keySource = RightsChecker.deriveKey(license.getUid());
                    reader = new EpubReader(rights, keySource);
                }
                catch (UnsupportedEncodingException e)
                {
                    // reader stays null
                }

                publishProgress(10);
                if (!this.isCancelled() && (reader != null))
                {
                    String fileType = license.getDocument().hasRepub(license, request.dir) ? "repub" : license.getDocument().getFileExtension();

                    // Load and parse the book
                    String filePath = AppConfig.getDocumentPath(request.dir, license.getUid(), fileType);
                    Book book = BookManager.getInstance().loadEpub(filePath, reader, license);
                    target.data = new BookDocument(book, license.getUid());
                    if (!this.isCancelled())
                    {
                        packageSource = reader.getPackageHref();
                    }
                }
            }
        }

        return packageSource;
    }

    /**
     * Determine if the current book is a regular layout or a fixed layout.
     * <p>
     * In case of a fixed layout, the document's loaded flag will be set to true.
     */
    private static void detectFixedLayout(final BookDocument bookData)
    {
        Book book = bookData.book;
        boolean isLoaded = false;

        try
        {
            isLoaded = isPrePaginated(book);
        }
        catch (Exception ex)
        {
            // Ignore. Just assume normal.
        }

        bookData.loaded = isLoaded;

        // Do not rely solely on parsing the package header.
        try
        {
            Point pageSize = BookManager.getPageSize(book, 0);
            bookData.loaded = isLoaded || pageSize.x > 0 || pageSize.y > 0;
        }
        catch (Exception ex)
        {
            // Leave the flag as determined from the package header.
        }
    }

    /**
     * Find out whether the Epub document is of a "pre-paginated"
     * rendition-layout.
     *
     * @return True in case of a pre-paginated rendition-layout document.
     */
    private static boolean isPrePaginated(Book book)
            throws ParserConfigurationException, SAXException, IOException
    {
        InputStream is;
        Resource opfResource = book.getOpfResource();
        is = opfResource.getInputStream();
        RenditionLayoutHandler eh = new RenditionLayoutHandler();
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            sp.parse(is, eh);
        }
        finally
        {
            is.close();
        }

        return "pre-paginated".equalsIgnoreCase(eh.renditionLayout);
    }

}
