/*
 * Contract for a book reader: listener registration, the page source, page lookups in normal or
 * overview mode, the current page, title, open state, license and building file names from a
 * context, license, path and extension.
 */
package unnamed;

import android.content.Context;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.document.YMPage;

public interface BookReader {
	
	public void addListener(PageListener listener);
	public void removeListener(PageListener listener);
	
	public BookPages getPageSource();
	
	public YMPage[] getPages(int page, boolean overview);	
	public int getPageNumber(int page, boolean overview);
	public int getCurrentPage();
	
	public YMPage[] getPagesRange(int start, int end, boolean overview);
	
	public String getTitle();
	
	public boolean isOpen();
	
	public int computePageIndex(Context context, int page);
	
	public String buildFileName(Context context, License license, String path, String extension);
	
	public License getLicense();
}
