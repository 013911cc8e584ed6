/*
 * Holds one shared reader state for an EPUB book: the epublib Book, its license, the current
 * BookDocument and a table of spine resources with page and index ranges. buildFileName starts a
 * BookLoadTask and forwards its progress to the registered PageListeners. setDocument then stores
 * the result, saves the license's document to the database and tells listeners the page changed.
 * buildResources fills the resource table, and updatePageCount then derives pageCount from either
 * two-page spreads or the last resource's end page. Lookups translate between pages, index
 * positions, spine indexes, ids and hrefs by scanning that table, and static helpers render a
 * shadowed cover thumbnail and read a page size from a viewport meta tag.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.prirelix.tablisto.classes.database.DatabaseHelper;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.app.ReaderFragment;
import com.prirelix.tablisto.reader.document.YMPage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.epub.EpubReader;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xmlpull.v1.XmlPullParserException;

public class BookManager implements BookReader
{
	/**
	 * Volatile so that the double-checked lock in getInstance publishes a fully constructed
	 * manager to other threads.
	 */
	private static volatile BookManager instance;

	public BookDocument document = null;
	public boolean         open  = false;
	public String          bookId = null;

	/**
	 * Receives load progress and page-change callbacks; addListener keeps it free of duplicates.
	 */
	private final ArrayList<PageListener> listeners = new ArrayList<PageListener>();

	public Book                                  book;
	public License                               license;
	public  int                                  pageCount;
	private BookLoadTask                         loadTask;
	/**
	 * 0 means not yet computed; isSimpleLayout caches 1 or 2 here after its first scan of the
	 * table of contents.
	 */
	private int                                  layoutMode = 0;
	/**
	 * Keyed by spine index; null until buildResources runs, and every lookup returns null while it
	 * is null.
	 */
	private SparseArray<EpubResource>            resources;
	private ArrayList<PageSpread>                spreads    = new ArrayList<PageSpread>();
	/**
	 * Maps a 1-based spine page number to the spread holding it; buildSpreads fills it and
	 * getPageNumber reads it.
	 */
	private final SparseArray<PageSpread>        spreadByPage = new SparseArray<PageSpread>();

	@Override
	public final BookPages getPageSource()
	{
		return document;
	}
	private BookManager()
	{
	}

	public static BookManager getInstance()
	{
		// The outer check skips locking once an instance exists; the inner check stops two threads
		// that both saw null from creating two managers.
		if (instance == null)
		{
			synchronized (BookManager.class)
			{
				if (instance == null)
				{
					instance = new BookManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Drops the shared instance only when both titles are non-null and equal. It cancels any
	 * running load and clears listeners, resources and document, so the next getInstance builds a
	 * fresh manager. It returns false when there is no instance or the titles differ.
	 */
	public static boolean closeBook(String title)
	{
		boolean closed = false;
		if (instance != null)
		{
			if (title != null && instance.title != null && title.equals(instance.title))
			{
				closed = true;
			}
			if (closed)
			{
				if (instance.loadTask != null)
				{
					instance.loadTask.cancel(true);
					instance.loadTask = null;
				}
				instance.listeners.clear();
				instance.resources = null;
				instance.document = null;
				instance = null;
			}
		}
		return closed;
	}

	@Override
	public final String getTitle()
	{
		return title;
	}

	private Resource getReplicaMap()
	{
		// Looks up the replica map by the file name set in the configuration properties; null when
		// no book or resources are loaded.
		return book != null && book.getResources() != null ? book.getResources().getResourceMap().get(AppConfig.configProperties.getProperty("replica_map_filename")) : null;
	}

	private LinkedHashMap<String, EpubResource> loadReplicaMap()
	{
		Resource replicaMap = getReplicaMap();
		if (replicaMap != null)
		{
			ReplicaMapParser parser = new ReplicaMapParser();
			try
			{
				// Parse and read errors are swallowed and yield null, just like a missing map, so
				// buildResources falls back to plain spine order.
				return parser.parse(replicaMap.getInputStream());
			}
			catch (XmlPullParserException | IOException ignore)
			{ }
		}
		return null;
	}

	public final void buildResources(Context context, BookDocument document, String parseDir)
	{
		// Walks the spine from index 0 until getResource returns null and gives each resource
		// consecutive inclusive page and index ranges, both starting at 1. Resources found in the
		// replica map reuse the map's objects and keys, while unmapped ones are appended after the
		// loop. book must already be set by loadEpub.
		resources = new SparseArray<EpubResource>();
		long start = System.currentTimeMillis();

		boolean done = false;

		int startPage = 1;
		int startIndex = 1;

		File tmpfile = null;
		ZipOutputStream zipOut = null;

		LinkedHashMap<String, EpubResource> map = loadReplicaMap();
		List<EpubResource> newResources = new ArrayList<EpubResource>();
		
		JSONObject mJSONStructure = null;

		JSONArray mChapterOffsets = null;
		int totalPages = 0;
		if(parseDir != null) {
			// The JSON structure file supplies chapter page offsets and a total page count, which
			// are used only while the document is not yet loaded.
			mJSONStructure = DimensionUtils.readJsonFile(parseDir + AppConfig.configProperties.getProperty("json_structure_filename"));
    		if(mJSONStructure != null) {
        		mChapterOffsets = mJSONStructure.optJSONArray("chapterpagenumberoffset");
        		totalPages = mJSONStructure.optInt("totalpages");
    		}
		}

		try
		{
			// A temporary zip in the cache directory is opened only for unloaded documents; it
			// measures the recompressed size of encrypted resources and is deleted in the finally
			// block.
			if (!document.loaded)
			{
				tmpfile = File.createTempFile("tmpZip", null, context.getCacheDir());
				zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmpfile)));
				zipOut.setLevel(Deflater.BEST_COMPRESSION);
			}
			int i = 0;
			EpubResource res = null;
			String id = null;
			while (!done)
			{
				Resource mediaResource = book.getSpine().getResource(i);
				if (mediaResource != null)
				{
					boolean isNew = false;
					// key under which the resource is stored; mapped resources keep their own spine index
					int key = i;
					long mediaSize = mediaResource.getCompressedSize();
					id = mediaResource.getHref();
					if(map != null)
					{
						res = map.get(id);
						if(res == null)
						{
							res = new EpubResource(mediaResource.getId(), i, startPage, startIndex, mediaSize, mediaResource.getHref(), mediaResource.getTitle());
							isNew = true;
						}
						else
						{
							res.resourceId = mediaResource.getId();
							res.startPage = startPage;
							res.startIndex = startIndex;
							res.zippedDataSize = mediaSize;
							key = res.spineIndex;
						}
					}
					else
					{
						res = new EpubResource(mediaResource.getId(), i, startPage, startIndex, mediaSize, mediaResource.getHref(), mediaResource.getTitle());
					}

					
						
					// A loaded document gives each resource exactly one page and one index, so the
					// third resource covers page 3 to 3.
					if(document.loaded)
					{
						res.endPage = startPage;
						startPage++;
						res.endIndex = startIndex;
						startIndex++;
					}
					else
					{
						double pageCount = 0;
						int currentPage = 0;
						int nextPage = 0;
						// With offsets [0, 4, 10] and totalpages 15, the resources get 4, 6 and 15
						// - 10 = 5 pages. A last offset equal to the total still yields 1 page,
						// and a total of 0 leaves the count at 0, which falls through to the size
						// estimate.
						if(mChapterOffsets != null && i < mChapterOffsets.length()) {
							currentPage = mChapterOffsets.optInt(i);
    						if((i + 1) >= mChapterOffsets.length()) {
    							if(totalPages > 0) {
    								pageCount = totalPages - currentPage;
    								if(pageCount == 0)
    									pageCount = 1.0;
    							}
    						} else {
    							nextPage = mChapterOffsets.optInt(i + 1) - currentPage;
    							pageCount = nextPage;
    						}
						}
						if(pageCount == 0)
						{
							// Encrypted content is decoded with its input encoding and
							// recompressed so that mediaSize reflects the plain text's deflated
							// size; closeEntry fills in the entry's compressed size.
							if (mediaResource.isEncrypted() && zipOut != null)
							{
								
								ZipEntry newEntry = new ZipEntry(mediaResource.getId());
								zipOut.putNextEntry(newEntry);
								String mediaContent = new String(mediaResource.getData(), mediaResource.getInputEncoding());
								zipOut.write(mediaContent.getBytes());
								zipOut.closeEntry();
								mediaSize = newEntry.getCompressedSize();
							}
							// Estimates one page per started kilobyte, so 2500 bytes gives
							// ceil(2.44) = 3 pages.
							pageCount = Math.ceil((double)mediaSize / 1024.0);
						}

						// With startPage 1 and 3 pages, nextPage is 4, endPage becomes 3 and the
						// next resource starts at page 4.
						nextPage = (int) pageCount + startPage;
						res.endPage = nextPage - 1;
						startPage = nextPage;

						// Index ranges always come from the archive's compressed size, whatever
						// the page count, so index and page ranges can differ in length;
						// indexToPage maps between them.
						nextPage = (int) (startIndex + Math.ceil((double)mediaResource.getCompressedSize() / 1024.0));
						res.endIndex = nextPage - 1;
						startIndex = nextPage;
					}
						
					// isNew is true only when a replica map exists but has no entry for this href.
					if(isNew)
					{
						newResources.add(res);
					}
					else if(resources != null)
					{
						resources.put(key, res);
					}
				}
				else
				{
					if(resources != null)
					{
						// Unmapped resources get keys after the current table size: with 5
						// entries, two new resources become spine indexes 5 and 6.
						int resIndex = resources.size();						
						for(int j = 0; j < newResources.size(); j++)
						{
							res = newResources.get(j);
							res.spineIndex = resIndex + j;
							resources.put(res.spineIndex, res);
						}
					}
					done = true;
				}
				i++;
			}

			long end = System.currentTimeMillis();
			float seconds = (end - start) / (float)1000;
			Object[] args = new Object[] {resources == null ? 0 : resources.size(), seconds};
		}
		catch (IOException ignore)
		{
		}
		catch (Exception ex)
		{
			// An IOException is ignored and any other exception is reported silently; either way
			// resources keeps the entries built so far.
			ACRA.getErrorReporter().handleSilentException(ex);
		}
		finally
		{
			if (zipOut != null)
			{
				try
				{
					zipOut.close();
				}
				catch (IOException ignore)
				{}
			}
			if (tmpfile != null && tmpfile.exists())
			{
				if (!tmpfile.delete())
				{
					// Falls back to deleting the temporary zip when the process exits if it cannot
					// be removed now.
					tmpfile.deleteOnExit();
				}
			}
		}
	}
	private String title;

	private static String generateBookId(License lic)
	{
		// A random int, an underscore and the license uid, so every new load gets a different
		// title even for the same license.
		return new Random().nextInt() + "_" + lic.getUid();
	}

	@Override
	public final String buildFileName(Context context, License lic, String userPassword, String lastBookId)
	{
		license = lic;
		open = true;
		// Starts a new load unless the current document belongs to this license uid and lastBookId
		// matches the current title. In that case the loaded document is reused, open is cleared
		// and listeners are told the page changed. open otherwise stays true until setDocument.
		if (document == null || document.bookId == null || !document.bookId.equals(lic.getUid()) || lastBookId == null || !lastBookId.equals("" + title))
		{
			title = generateBookId(lic);

			loadTask = new BookLoadTask(context) {

				@Override
				protected final void onProgressUpdate(Integer... values)
				{
					reportProgress(values);
				}

				@Override
				protected final void reportProgress(Integer... percent) {
					// Only the first progress value is passed on, as onProgressChanged to each
					// listener.
					notifyPageSelected(percent[0]);
				}
			};
			// LoadRequest is an inner class, so it is created through the task instance; it
			// carries the signed-in user's uid.
			BookLoadTask.LoadRequest request = loadTask.new LoadRequest(lic, userPassword, AccountManager.getUser(context).getUid());
			loadTask.execute(request);
		}
		else
		{
			open = false;
			notifyPageChanged();
		}
		return title;
	}
	
	public final Book loadEpub(String path, EpubReader in, License lic)
	{
		// The files path is derived from the license's user and uid, and is null without a
		// license.
		String filesPath = lic == null ? null : AppConfig.getEpubFilesPath(lic.getUser().getUid(), lic.getUid());

		book = null;
    	try
    	{
    		File f = new File(path);
    		if(f.exists()) {
    			// Also stores the result in book, which stays null when the file is missing or
    			// reading throws an IOException (reported through ACRA).
    			book = in.readEpub(new ZipFile(f), filesPath, "UTF-8");
    		}
    		else {
    			new StringBuilder("Error loading document: File does not exist ").append(f);
    		}
		}
    	catch (IOException err)
    	{
    		ACRA.getErrorReporter().handleSilentException(err);
		}
    	
    	return book;
	}
	

	public final void setDocument(final BookDocument doc)
	{
		// Clearing open marks loading as finished. license must already be set by buildFileName,
		// and SQL failures while persisting are ignored.
		document = doc;
		open = false;

		try
		{
			DatabaseHelper helper = DatabaseManager.getHelper();
			helper.getDocumentDao().createOrUpdate(license.getDocument());
		}
		catch (SQLException ex) { }
		notifyPageChanged();
    }

	@Override
	public final void addListener(PageListener listener)
	{
		if (listeners != null && !listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	@Override
	public final void removeListener(PageListener listener)
	{
		if (listeners != null)
		{
			listeners.remove(listener);
		}
	}

	private void notifyPageChanged()
	{
		// Iterates over a copy so that a listener may add or remove listeners during its callback.
		for (PageListener listener : new ArrayList<PageListener>(listeners))
		{
			listener.onPageChanged(0, false);
		}
	}

	private void notifyPageSelected(int page)
	{
		for (PageListener listener : listeners)
		{
			listener.onProgressChanged(page);
		}
	}

	/**
	 * Returns the first resource whose inclusive page range contains page, scanning in key order;
	 * null when none matches.
	 */
	public final EpubResource findResourceByPage(int page)
	{
		if(resources != null)
		{
			for (int i = 0; i < resources.size(); i++)
			{
				EpubResource resource = resources.valueAt(i);
				if (resource.startPage <= page && page <= resource.endPage)
				{
					return resource;
				}
			}
		}
		return null;
	}

	private EpubResource findResourceByIndex(int index)
	{
		if(resources != null)
		{
			for (int i = 0; i < resources.size(); i++)
			{
				EpubResource resource = resources.valueAt(i);
				if (resource.startIndex <= index && index <= resource.endIndex)
				{
					return resource;
				}
			}
		}
		return null;
	}

	/**
	 * Converts an index position to a page in proportion inside its resource: page = startPage +
	 * floor(offset / span * pageCount), capped at endPage. With startPage 20, offset 5, span 8 and
	 * pageCount 4 it gives 22. An index outside every resource is returned unchanged.
	 */
	public final int indexToPage(int index)
	{
		EpubResource resource = findResourceByIndex(index);
		if (resource != null)
		{
			int startPage = resource.startPage;
			
			int pageSpan = resource.getSpanCount();
			int offset = index - resource.startIndex;
			if (offset > 0 && pageSpan > 0)
			{
				index = startPage + (int) Math.floor((double) offset / pageSpan * resource.getPageCount());
				if (index > resource.endPage)
				{
					index = resource.endPage;
				}
			}
			else
			{
				index = startPage;
			}
		}

		return index;
	}

	/**
	 * Scans the values rather than calling get, matching on the stored spineIndex field.
	 */
	public final EpubResource findBySpineIndex(int spineIndex)
	{
		if(resources != null)
		{
			for(int i = 0; i < resources.size(); i++)
			{
				EpubResource resource = resources.valueAt(i);
				if(resource.spineIndex == spineIndex)
				{
					return resource;
				}
			}
		}
		return null;
	}
	
	public final EpubResource findByResourceId(String resourceId)
	{
		if(resources != null)
		{
			for(int i = 0; i < resources.size(); i++)
			{
				EpubResource resource = resources.valueAt(i);
				// resourceId must be non-null because equals is called on it.
				if(resourceId.equals(resource.resourceId))
				{
					return resource;
				}
			}
		}
		return null;
	}

	public final EpubResource findByHref(String href)
	{
		if(resources != null)
		{
			for(int i = 0; i < resources.size(); i++)
			{
				EpubResource resource = resources.valueAt(i);
				// href must be non-null because equals is called on it.
				if(href.equals(resource.href))
				{
					return resource;
				}
			}
		}
		return null;
	}

	@Override
	public final int getCurrentPage()
	{
		return pageCount;
	}

	/**
	 * Spread mode counts spreads; otherwise pageCount is the end page of the resource with the
	 * highest key.
	 */
	public final void updatePageCount(boolean spread) {
		if(spread) {
			pageCount = buildSpreads();
		}
		else {
			pageCount = countSinglePages();
		}
	}

	// alignment: 0 default, 1 left, 2 right; page type: 0 left, 1 right, 2 single
	private int buildSpreads()
	{
		// Places each spine reference in reading order. A page joins the current spread's right
		// slot when that spread has only a left page and the alignment is 0 or 2; otherwise it
		// opens a new spread. Three default pages give spreads [1] and [2, 3]: page 2 opens a new
		// spread, page 1 is marked single, and page 3 fills the right slot.
		spreads = new ArrayList<PageSpread>();
		
		ArrayList<SpineReference> spineReferences = (ArrayList<SpineReference>) book.getSpine().getSpineReferences();
		
		PageSpread spread = new PageSpread();
		spread.index = 0;
		if (spineReferences.size() > 0)
		{
			spreads.add(spread);
		}

		int pnum = 0;
		for (SpineReference ref : spineReferences)
		{
			pnum++;
			boolean hasLeft = spread.hasLeft();
			boolean hasRight = spread.hasRight();
			YMPage pg = new YMPage();
			pg.pageNumber = pnum;
			pg.label = String.valueOf(pnum);
			pg.pageNumber = pnum;
			if (!hasLeft && !hasRight)
			{
				if (ref.getAlignment() == 1)
				{
					pg.spreadType = 0;
					spread.left = pg;
				}
				else if (ref.getAlignment() == 2)
				{
					pg.spreadType = 1;
					spread.right = pg;
				}
				else
				{
					// A default-aligned last page that starts a spread is marked single (type 2).
					if(pnum == spineReferences.size())
					{
						pg.spreadType = 2;
					}
					else
					{
						pg.spreadType = 0;
					}
					spread.left = pg;
				}
			}
			else
			{
				if (ref.getAlignment() == 1 || hasRight && ref.getAlignment() == 2
						|| hasRight && ref.getAlignment() == 0
						|| hasLeft && ref.getAlignment() == 0 && pnum == 2)
				{
					if (hasLeft && pnum == 2)
					{
						if (ref.getAlignment() == 0 || ref.getAlignment() == 1)
						{
							// Page 2 opening a new spread leaves page 1 alone, so the first
							// spread's first page is marked single.
							spreads.get(0).getPages()[0].spreadType = 2;
						}
					}
					spread = new PageSpread();
					spread.index = spreads.size();
					spreads.add(spread);
					if (ref.getAlignment() == 1)
					{
						pg.spreadType = 0;
						spread.left = pg;
					}
					else if (ref.getAlignment() == 2)
					{
						pg.spreadType = 1;
						spread.right = pg;
					}
					else if (ref.getAlignment() == 0)
					{
						if(pnum == spineReferences.size())
						{
							pg.spreadType = 2;
						}
						else
						{
							pg.spreadType = 0;
						}
						spread.left = pg;
					}
				}
				else if ((hasLeft && (ref.getAlignment() == 0 || ref.getAlignment() == 2)))
				{
					pg.spreadType = 1;
					spread.right = pg;
				}
			}
			// Every page maps to the spread it ended up in, which is used later for page-to-spread
			// conversion.
			spreadByPage.put(pnum, spread);
		}
		return spreads.size();
	}
	
	private int countSinglePages()
	{
		int count = 0;
		if(resources != null && resources.size() > 0)
		{
			// SparseArray keeps keys in ascending order, so this is the resource with the highest
			// spine index; the count is 0 when the table is empty.
			int keyAt = resources.keyAt(resources.size() - 1);  
			EpubResource res = resources.get(keyAt);
			if(res != null) {
				count = resources.get(keyAt).endPage;
			}
		}
		return count;
	}

	@Override
	public final int getPageNumber(int pageNum, boolean isOrientationLandscape)
	{
		// Returns the 1-based page as a zero-based position, or, for loaded documents, the index
		// of the spread holding that page.
		int pg = pageNum - 1;
		if(document.loaded)
		{
			PageSpread spread = spreadByPage.get(pageNum);
			if(spread != null)
			{
				pg = spread.index;
			}
		}
		return pg;
	}

	@Override
	public final License getLicense()
	{
		return license;
	}

	@Override
	public final YMPage[] getPages(int index, boolean isLandscape)
	{
		return getPagesRange(index, ReaderFragment.getDisplayMode(), isLandscape);
	}

	@Override
	public final YMPage[] getPagesRange(int start, int end, boolean isLandscape)
	{
		// A start at or beyond pageCount yields an empty array; loaded documents return the pages
		// of the spread at start, others one synthetic page.
		if(start >= pageCount)
		{
			return new YMPage[0];
		}
		if(document != null && document.loaded)
		{
			return getSpreadPages(start);
		}
		return createSinglePages(start);
	}

	@Override
	public final int computePageIndex(Context context, int position)
	{
		boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		YMPage[] pgs = getPages(position, landscape);
		// Returns the page number of the first page at this position, or -1 when there is none.
		return pgs.length > 0 && pgs[0] != null ? pgs[0].pageNumber : -1;
	}
	
	private YMPage [] getSpreadPages(int page)
    {
		// page is a spread index; the pageCount check in getPagesRange keeps it in range when
		// pageCount came from buildSpreads.
		PageSpread spread = spreads.get(page);
		return spread != null ? spread.getPages() : new YMPage[0];
    }
	
	private static YMPage [] createSinglePages(int page) {
		YMPage pg = new YMPage();
		pg.spreadType = 2;
		// Position 0 becomes page number 1 with label "1".
		pg.pageNumber = page + 1;
		pg.label = ""+(page + 1);
		pg.pageNumber = page+1;

		return new YMPage[] {pg};
	}

	@Override
	public final boolean isOpen()
	{
		return open;
	}
	
	public final boolean isSimpleLayout()
	{
		// The layout counts as complex when any top-level table-of-contents href has a fragment
		// marker; the result is cached in layoutMode.
		if(layoutMode == 0) {
			boolean hasDiv = false;
			for(TocNode node : TocTree.getInstance().root.children)
			{
				hasDiv |= node.href.contains("#");
			}
			
			if(hasDiv)
				layoutMode = 2;// complex layout
			else
				layoutMode = 1;// simple layout
		}
		return layoutMode == 1;
	}

	public static Bitmap createCoverBitmap(Book book, String bookFileName, DisplayMetrics metrics)
 	{
		Bitmap bitmap = null;
		Bitmap result = null;
		InputStream stream = null;
		ZipFile zipFile = null;

		Resource coverImage = book.getCoverImage();
		// The icon sizes are given in dp and converted to pixels for the screen density.
		int shadowSize = (int) DimensionUtils.dpToPixels(metrics, 20);
		int iconWidth = (int) DimensionUtils.dpToPixels(metrics, 138);
		int iconHeight = (int) DimensionUtils.dpToPixels(metrics, 179);

		if (coverImage != null)
		{
			try
			{
				if (coverImage.getCompressedSize() > 0)
				{
					File tempFile = new File(bookFileName);
					zipFile = new ZipFile(tempFile);
					String name;
					for (final Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();)
					{
						final ZipEntry entry = entries.nextElement();
						name = entry.getName();

						// Matches any entry whose name ends with the cover href; if several match,
						// the last one decoded is used.
						if (name.endsWith(coverImage.getHref()))
						{
							stream = zipFile.getInputStream(entry);
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = AppConfig.imageConfig;
							options.inJustDecodeBounds = true;
							// The first pass decodes only the bounds to read the image width
							// without allocating pixels.
							BitmapFactory.decodeStream(stream, null, options);
							options.inJustDecodeBounds = false;
							options.inPreferredConfig = AppConfig.imageConfig;

							try
							{
								stream.close();
							}
							catch (IOException ignore)
							{ }

							// The stream is reopened because the bounds pass consumed it.
							stream = zipFile.getInputStream(entry);
							int currentWidth = options.outWidth;
							options.inSampleSize = 1;
							// A 1380 px wide image with a 414 px icon gives round(3.33) = 3, which
							// the decoder rounds down to a power of two, 2.
							options.inSampleSize = Math.round((float) currentWidth / (float) iconWidth);
							bitmap = BitmapFactory.decodeStream(stream, null, options);
						}
					}
				}
			}
			catch (Exception ex)
			{
				ACRA.getErrorReporter().handleSilentException(ex);
			}
			finally
			{
				if(stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException ignore)
					{ }
				}
				if(zipFile != null)
				{
					try
					{
						zipFile.close();
					}
					catch (IOException ignore)
					{ }
				}
			}
		}
		if (bitmap != null)
		{
			// The cover is scaled to the icon size minus the shadow margin and drawn over a
			// black-shadowed rectangle on a full-size ARGB canvas; the result is null when no
			// cover was decoded.
			Bitmap resized = Bitmap.createScaledBitmap(bitmap, iconWidth - shadowSize, iconHeight - shadowSize, false);
			result = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShadowLayer(6.0f, 6.0f, 6.0f, Color.BLACK);
			canvas.drawRect(0.0F, 0.0F, (float) (result.getWidth() - shadowSize), (float) (result.getHeight() - shadowSize), paint);
			Canvas cov = new Canvas(result);
			cov.drawBitmap(resized, 0.0F, 0.0F, null);
		}
		return result;
	}
	
	/**
	 * Parses the spine resource's HTML and reads width and height from its viewport meta tag, so
	 * "width=800, height=1200" gives (800, 1200). It returns (0, 0) when the index is out of
	 * range, there is no viewport, or either value is missing. Non-numeric values throw
	 * NumberFormatException.
	 */
	public static Point getPageSize(Book book, int pageIndex) throws IOException
	{
		Point result = new Point();
		if(book.getSpine().size() > pageIndex)
		{
			Resource resource = book.getSpine().getResource(pageIndex);
			InputStream stream = resource.getInputStream();
			Document body = Jsoup.parse(stream, null, "/");
	
			try
			{
				stream.close();
			}
			catch (IOException ignore)
			{ }
	
			String viewport = null;
			for(Element elem : body.getElementsByTag("meta"))
			{
				String attr = elem.attr("name");
				if("viewport".equals(attr))
				{
					viewport = elem.attr("content");
					break;
				}
			}
	
			int width = 0;
			int height = 0;
			String strWidth = null;
			String strHeight = null;
			if(viewport != null)
			{
				// Semicolons and commas become spaces so that each key=value pair splits out on
				// whitespace.
				viewport = viewport.replace(";", " ").replace(",", " ");
				String[] params = viewport.split("\\s+");
				for(String param : params)
				{
					String[] pair = param.split("=");
					if(pair.length > 1)
					{
						// The test is on the whole pair, so a key containing "width" is matched
						// before any "height" key.
						if(param.contains("width"))
						{
							strWidth = pair[1].trim();
						}
						else if(param.contains("height"))
						{
							strHeight = pair[1].trim();
						}
					}
				}
			}
			if(strWidth != null && strHeight != null)
			{
				width = Integer.parseInt(strWidth);
				height = Integer.parseInt(strHeight);

				result.x = width;
				result.y = height;
			}
		}
		
		return result;
	}
}
