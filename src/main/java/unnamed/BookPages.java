/*
 * Abstract source of a book's pages; subclasses open the file and supply count and pages.
 */
package unnamed;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.document.YMPage;

public abstract class BookPages {
	
	/**
	 * Page 1, and an even last page, give 2; other even pages give 0, odd ones 1. With 6 pages:
	 * 1→2, 4→0, 5→1, 6→2.
	 */
	public final int getPageSide(int index) {
	     if (index == 1 || (getPageCount() == index && index % 2 == 0)) {
	         // first page / last page
	         return 2;
	     } else if (index % 2 == 0) {
	         // left
	         return 0;
	     } else {
	         // right
	         return 1;
	     }
    }
 
	public abstract int getPageCount();
	public abstract YMPage getPage(int index);
	
	public abstract void openBook(String fileName, License license);
}
