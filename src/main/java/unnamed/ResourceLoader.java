package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.prirelix.tablisto.reader.epub.EpubContentProvider;

import nl.siegmann.epublib.domain.Resource;

public final class ResourceLoader {
  /**
   * The lookup order is manifest id, then href, then the entry at spineIndex in the book contents.
   * That last step throws if spineIndex is out of range.
   */
  public static Resource loadResource(Context context, BookManager bookManager, EpubResource resource) {

    nl.siegmann.epublib.domain.Resource databaseResource = null;
    // First try and load the resource from its ID.
    if (bookManager.book.getResources() != null) {
      databaseResource = bookManager.book.getResources().getById(
          resource.resourceId);

      // If the ID is a miss, try looking by the href.
      if (databaseResource == null) {
        databaseResource = bookManager.book.getResources().getByHref(resource.href);
      }
    }

    // If the above attempts didn't work, take the resource from the book's contents.
    if (databaseResource == null) {
      databaseResource = bookManager.book.getContents().get(resource.spineIndex);
    }

    // Prefix with the book's package folder, if any.
    String bookPackage = "";
    // A null or empty folder adds no prefix. Otherwise a trailing "/" is appended.
    if (bookManager.bookId != null && !"".equals(bookManager.bookId)) {
      bookPackage = bookManager.bookId + "/";
    }

    // Also append the path of the parent folder for the resource as stored in the archive.
    String href = databaseResource.getHref();
    // Concatenating with "" turns a null parent path into the text "null".
    String parentPath = "" + FileUtils.getParentPath(href);

    // Register the resource directory with the content provider.
    String fileBookPath = AppConfig.getEpubFilesPath(AccountManager.getUser(context).getUid(), bookManager.license.getUid()) + bookPackage
        + parentPath;

    String template = "loadResourcesHref package: %1$s, resource: %2$s, combined: %3$s";
    String formattedString = String.format(template, bookPackage, parentPath, fileBookPath);

    ContentValues values = new ContentValues();
    values.put("loadedResourcesDir", fileBookPath);
    // The directory is passed to the provider through insert, on every call, before the resource
    // is returned.
    context.getContentResolver().insert(Uri.parse(EpubContentProvider.authority), values);

    return databaseResource;
  }
}
