/*
 * Wraps an epublib Book and its id as a BookPages implementation. Each page is built on demand
 * from its number alone, and the page count is borrowed from the BookManager singleton once that
 * count is positive. Encryption is reported from the book's first content resource.
 */
package unnamed;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.document.YMPage;

import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;

public final class BookDocument extends BookPages {


  private int cachedPageCount;
  public final Book book;
  public final String bookId;
  public boolean loaded = false;

  public BookDocument(Book book, String bookId) {
    this.book = book;
    this.bookId = bookId;
  }

  @Override
  public final int getPageCount() {
    // Zero means the count is not yet known, so the singleton is polled on every call until it
    // reports a positive value. A value of 0 or less is never cached, and 0 is returned meanwhile.
    if (cachedPageCount == 0) {
      int cachedValue = BookManager.getInstance().pageCount;
      if (cachedValue > 0) {
        cachedPageCount = cachedValue;
      }
    }

    return cachedPageCount;
  }

  @Override
  public final void openBook(String password, License lcpLicense) {
  }

  @Override
  public final YMPage getPage(int pageNumber) {
    YMPage page = new YMPage();
    page.pageNumber = pageNumber;
    page.pageNumber = pageNumber;
    page.label = String.valueOf(pageNumber);
    return page;
  }

  public final boolean isEncrypted() {
    boolean isEncrypted = false;
    // Encryption is judged from the first content resource.
    if (book != null) {
      List<Resource> resources = book.getContents();
      if (resources.size() > 0) {
        Resource resource = resources.get(0);
        isEncrypted = resource.isEncrypted();
      }
    }
    return isEncrypted;
  }

}
