/*
 * Imports a PDF file for a user, following the same steps as the EPUB import. It matches the
 * extension, copies or downloads the file into a per-document folder, and creates a linked License
 * and Document. It then passes the file to com.radaee.pdf.Document to copy metadata and generate a
 * cover. The returned license is null on any failure, and the error code, 0 on success, is written
 * into the params for onPostExecute. The library object is handled in a finally block, and a
 * non-zero code removes this import's files.
 */
package unnamed;

import com.radaee.pdf.Document;
import com.prirelix.tablisto.classes.model.License;

import java.util.Locale;
import java.util.UUID;

import org.acra.ACRA;

public final class PdfImportTask extends ImportTask {

	@Override
	public final License importFile(final ImportTask.ImportParams importParam) {
		int errorCode = 0;
		License newLicense = null;
		String documentUid = UUID.randomUUID().toString();

		final String fileName = getDisplayName(importParam.resolver, importParam.uri, DocumentParser.pdfTypes.get(0));
		String fileExtension = null;
		for (String pdfType : DocumentParser.pdfTypes) {
			if (fileName != null && fileName.endsWith("." + pdfType)) {
				fileExtension = pdfType;
			}
		}
		if (fileName != null && fileExtension != null) {
			setPaths(importParam, documentUid, fileExtension);

			// Declared outside the try so the finally block can reach it even when an exception is
			// thrown after it is created.
			com.radaee.pdf.Document document = null;

			try {
				errorCode = ensureDirectory(documentDir);
				if (errorCode == 0) {
					final String uriScheme = importParam.uri.getScheme() != null ? importParam.uri.getScheme().toLowerCase(Locale.GERMAN) : "";
					if (uriScheme.equals("http") || uriScheme.equals("https") || uriScheme.equals("content")) {
						errorCode = downloadFile(importParam, documentFile);
					} else { // other means of copying, checking if file even exists and so on...
						errorCode = copyFile(importParam, documentFile);
					}
				}

				if (errorCode == 0) {
					newLicense = createLicense(documentUid, importParam.user);
					final com.prirelix.tablisto.classes.model.Document newDocument = createDocument(documentUid, fileName, fileExtension, importParam.user, importParam.uri);
					newDocument.setLicense(newLicense);
					newLicense.setDocument(newDocument);

					// put the document in a container
					LicenseManager2.getInstance().attachContainer(newLicense, importParam.user, importParam.label, false);
					// The license uid equals documentUid, so this is the same path documentFile
					// points to.
					final String documentPath = AppConfig.getDocumentPath(importParam.user.getUid(), newLicense.getUid(), newLicense.getDocument().getFileExtension());

					document = new com.radaee.pdf.Document();

					// load document from file path
					final int docOpenResult = document.a(documentPath, null);
					// Results 0 and -1 both keep the import, but only 0 goes on to copy metadata
					// and the cover; after -1 the title stays the file name and no cover flag is
					// set.
					if (docOpenResult == 0 || docOpenResult == -1) {
						if (docOpenResult != -1) {
							DocumentHolder.copyMetadata(document, newDocument); //copy meta data from pdf document to our document object.
							final boolean generateCoverResult = DocumentHolder.generateCover(importParam.metrics, document, documentUid, importParam.user.getUid()); //generate cover image
							if (generateCoverResult) {
								newDocument.setCoverAvailable(true);
							}
						}
					} else {
						// Any other result fails the import; the description only affects the log
						// line, e.g. -3 logs "damaged or invalid format".
						String errorDescription = "others:unknown error ";

						if (docOpenResult == -2) errorDescription = "unknown encryption";
						if (docOpenResult == -3) errorDescription = "damaged or invalid format";
						if (docOpenResult == -10) errorDescription = "access denied or invalid file path";
						Log.e("Error reading file in pdfLibrary, error code: " + docOpenResult + ", description: " + errorDescription);
						errorCode = R.string.import_error_read_file;
						newLicense = null;
					}
				}

			} catch (SecurityException e) {
				errorCode = R.string.import_error_read_file_security;
				ACRA.getErrorReporter().handleSilentException(e);
				newLicense = null;
			} catch (Exception e) {
				errorCode = R.string.import_error_read_file;
				ACRA.getErrorReporter().handleSilentException(e);
				newLicense = null;
			} finally {
				// Runs on success and failure alike, after any catch has set the error code.
				if (document != null) {
					if (document.a()) {
						document.b();
					}
				}
			}

			//if error code is not 0 (meaning that an error occurred) clean up the directory
			if (errorCode != 0) {
				// Only this import's files are removed; the folder delete succeeds only when it is
				// empty.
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
