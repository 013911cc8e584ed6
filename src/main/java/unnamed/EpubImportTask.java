/*
 * Imports an EPUB file for a user. It picks the extension from the display name, then copies or
 * downloads the file into a per-document folder. It builds a linked License and Document, then
 * reads the book to set the title and save a PNG cover. It runs inside the ImportTask background
 * flow, which calls importFile and later stores the returned license. The returned license is null
 * on any failure, and the error code written into the params is 0 on success; a non-zero code
 * removes the files and folder made for this import.
 */
package unnamed;

import android.graphics.Bitmap;

import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.License;

import java.util.Locale;
import java.util.UUID;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;

import org.acra.ACRA;

public final class EpubImportTask extends ImportTask {

	@Override
	public final License importFile(ImportParams importParam) {
		int errorCode = 0;
		License newLicense = null;
		// One random id serves as both the license uid and the folder name, so each import gets
		// its own directory.
		String documentUid = UUID.randomUUID().toString();

		String documentTitle = null;

		// The first EPUB type is the fallback extension, so an unreadable content name becomes
		// "unknown.<type>" and still matches below.
		String fileName = getDisplayName(importParam.resolver, importParam.uri, DocumentParser.epubTypes.get(0));
		String fileExtension = null;
		// If several types match, the last one wins; with no match the extension stays null and
		// the file is rejected as an unknown type.
		for (String epubType : DocumentParser.epubTypes) {
			if (fileName != null && fileName.endsWith("." + epubType)) {
				fileExtension = epubType;
			}
		}
		if (fileName != null && fileExtension != null) {
			// Must run before ensureDirectory and the copy, since both use the documentDir,
			// documentFile and tempFile fields it sets.
			setPaths(importParam, documentUid, fileExtension);

			try {
				errorCode = ensureDirectory(documentDir);
				if (errorCode == 0) {
					String uriScheme = importParam.uri.getScheme() != null ? importParam.uri.getScheme().toLowerCase(Locale.GERMAN) : "";
					// Network and content URIs are streamed; anything else, such as a plain path,
					// is copied from sourceFile.
					if (uriScheme.equals("http") || uriScheme.equals("https") || uriScheme.equals("content")) {
						errorCode = downloadFile(importParam, documentFile);
					} else { // other means of copying, checking if file even exists and so on...
						errorCode = copyFile(importParam, documentFile);
					}
				}
				if (errorCode == 0) {
					newLicense = createLicense(documentUid, importParam.user);
					final Document newDocument = createDocument(documentUid, fileName, fileExtension, importParam.user, importParam.uri);
					// The license and document are linked both ways before anything reads
					// newLicense.getDocument() below.
					newDocument.setLicense(newLicense);
					newLicense.setDocument(newDocument);

					// put the document in a container
					LicenseManager2.getInstance().attachContainer(newLicense, importParam.user, importParam.label, false);
					// The license uid equals documentUid and the user and extension are the same,
					// so this path names the file just written.
					final String filePath = AppConfig.getDocumentPath(importParam.user.getUid(), newLicense.getUid(), newLicense.getDocument().getFileExtension());
					final RightsChecker rightsChecker = RightsChecker.getInstance();
					// The reader takes a key derived from the license uid, so the book can only be
					// read after the license exists.
					final EpubReader reader = new EpubReader(rightsChecker.rightsXml, rightsChecker.deriveKey(newLicense.getUid()));

					// generate cover
					Book book = BookManager.getInstance().loadEpub(filePath, reader, null);
					if (book != null) {
						if (book.getTitle() == null || book.getTitle().isEmpty()) {
							// fall back to the file name without its extension
							documentTitle = fileName.substring(0, fileName.length() - fileExtension.length() - 1);
							if (documentTitle == null || documentTitle.isEmpty()) {
								documentTitle = fileName;
							}
						} else {
							documentTitle = book.getTitle();
						}
						if (documentTitle != null) {
							newLicense.getDocument().setTitle(documentTitle);
						}

						Bitmap bitmap = BookManager.getInstance().createCoverBitmap(book, filePath, importParam.metrics);
						if (bitmap != null) {
							FileUtils.saveBitmapPng(bitmap, AppConfig.getFolderPath(importParam.user.getUid(), documentUid),
								AppConfig.configProperties.getProperty("file_name_cover"));
							newLicense.getDocument().setCoverAvailable(true);
						}
					} else {
						// A null book counts as a read failure, so the license is dropped and the
						// cleanup below runs.
						Log.e("Error reading file in epubLib");
						errorCode = R.string.import_error_read_file;
						newLicense = null;
					}
				}
			} catch (SecurityException e) {
				// Security errors get their own message and every other exception gets the generic
				// read error; both are reported silently and drop the license.
				errorCode = R.string.import_error_read_file_security;
				ACRA.getErrorReporter().handleSilentException(e);
				newLicense = null;
			} catch (Exception e) {
				errorCode = R.string.import_error_read_file;
				ACRA.getErrorReporter().handleSilentException(e);
				newLicense = null;
			}

			//if error code is not 0 (meaning that an error occurred) clean up the directory
			if (errorCode != 0) {
				// Only this import's own files are removed, and the directory delete succeeds only
				// when it is already empty.
				if (documentFile.isFile()) {
					documentFile.delete();
				}
				if (tempFile.isFile()) {
					tempFile.delete();
				}
				if (documentDir.isDirectory()) {
					documentDir.delete();
				}
			}
		} else {
			errorCode = R.string.import_error_unknown_filetype;
		}
		// onPostExecute reads this code to report the outcome.
		importParam.errorCode = errorCode;
		return newLicense;
	}
}
