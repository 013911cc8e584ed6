/*
 * Base flow for importing one file as an AsyncTask. doInBackground passes the single params object
 * to the subclass's importFile and stores the returned license in it; onPostExecute then registers
 * and saves that license on the main thread. A subclass calls the static helpers in order: resolve
 * a display name, setPaths, ensureDirectory, downloadFile or copyFile, then createLicense and
 * createDocument. Each helper reports failure as a string resource id, and 0 means success.
 * setPaths fills the documentDir, documentFile and tempFile fields, so each instance serves one
 * import.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.acra.ACRA;

public abstract class ImportTask extends AsyncTask<ImportTask.ImportParams, Void, ImportTask.ImportParams> {
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
	/**
	 * Set by setPaths; subclasses use them for the copy and for cleanup on failure.
	 */
	protected File documentDir;
	protected File documentFile;
	protected File tempFile;

	/**
	 * Process the import in background
	 */
	@Override
	protected ImportParams doInBackground(ImportParams... importParam) {
		// Only the first params object is used, and an empty array would throw.
		final License newLicense = importFile(importParam[0]);
		ImportParams result = importParam[0];
		// The same params object carries the license, error code and user on to onPostExecute.
		result.license = newLicense;

		return result;
	}

	public abstract License importFile(ImportParams importParam);

	@Override
	protected void onPostExecute(ImportParams importParam) {
		final License newLicense = importParam.license;
		if (newLicense != null) {
			// Containers are reordered for the importing user, whether or not that user is the
			// signed-in account.
			LicenseManager.getInstance().reorderContainers(0, null, importParam.user.getUid());

			//only add document if its for the same user
			if (TextUtils.equals(importParam.user.getUid(), AccountManager.getUid())) {
				// The in-memory add is skipped when the import was for a user other than the
				// signed-in one; the database write below happens either way.
				LicenseManager.getInstance().addLicense(newLicense);
			}

			try {
				// The license is written before its document; a SQL failure is only logged, and
				// the notification below still fires.
				DatabaseManager.getHelper().getLicenseDao().createOrUpdate(newLicense);
				DatabaseManager.getHelper().getDocumentDao().createOrUpdate(newLicense.getDocument());
			} catch (SQLException e) {
				Log.e("Error saving newLicense and document, LicenseUID " + newLicense.getUid(), e);
			}

			// Both branches notify with the stored error code and source file, so listeners hear
			// about failures as well as successes.
			SecretStrings.getInstance().notifyFileReady(importParam.errorCode, importParam.sourceFile);
		} else {
			SecretStrings.getInstance().notifyFileReady(importParam.errorCode, importParam.sourceFile);
			Log.d("Document not added to document grid");
		}
	}

	protected final void setPaths(ImportParams importParam, String documentUid, String fileExtension) {
		documentDir = new File(AppConfig.getFolderPath(importParam.user.getUid(), documentUid));
		documentFile = new File(AppConfig.getDocumentPath(importParam.user.getUid(), documentUid, fileExtension));
		tempFile = new File(AppConfig.getCoverPath(importParam.user.getUid(), documentUid));
	}

	/**
	 * Returns 0 when the folder exists or was created, otherwise the target-dir error id; mkdirs
	 * also creates missing parent folders.
	 */
	protected static int ensureDirectory(File documentDir) {
		int errorCode = 0;
		//Make sure directory exists
		if (!documentDir.isDirectory()) {
			boolean createResult = documentDir.mkdirs();
			if (!createResult) {
				// write error message
				Log.d("Create directory FAILED");
				errorCode = R.string.import_error_target_dir;
			} else {
				Log.d("Create directory SUCCESS");
			}
		} else {
			Log.d("Document directory already exists. No need to create.");
		}
		return errorCode;
	}

	protected static int copyFile(ImportParams importParam, File documentFile) {
		int errorCode = 0;
		try {
			// There are two failure codes: the helper returning false, and a reported success that
			// left no file at the target.
			boolean result = FileUtils.copyFile(importParam.sourceFile, documentFile);
			if (!result) {
				errorCode = R.string.import_error_copy_bytes;
			} else if (!documentFile.exists()) {
				errorCode = R.string.import_error_copy;
			}
		} catch (IOException e) {
			errorCode = R.string.import_error_copy_exception;
		}
		return errorCode;
	}
    
    protected static int downloadFile(ImportParams importParam, File documentFile) {
	    int errorCode = 0;
        
        try {
        	InputStream input;
        	URL url;
        	
        	// Callers send only http, https and content URIs here; content URIs are read through
        	// the resolver and the web schemes through java.net.URL.
        	if ("content".equals(importParam.uri.getScheme())) {
        		input = importParam.context.getContentResolver().openInputStream(importParam.uri);
	        } else {
	        	url = new URL(importParam.uri.toString());
	        	URLConnection connection = url.openConnection();
		        connection.connect();
	        	input = new BufferedInputStream(url.openStream());
        	}

	        FileOutputStream output = new FileOutputStream(documentFile);
	        
	        // Copies in 1 KB chunks, writing only the bytes read each time, until read returns -1
	        // at the end of the stream.
	        byte data[] = new byte[1024];
	        int count;
	        while ((count = input.read(data)) != -1) {
	            output.write(data, 0, count);
	        }

	        output.flush();
	        output.close();
	        input.close();
        } catch (IOException e) {
	        // I/O and permission failures map to separate messages; the caller deletes any partial
	        // file when the code is non-zero.
	        errorCode = R.string.import_error_download_exception;
        } catch (SecurityException e) {
	        errorCode = R.string.import_error_download_exception_security;
        }
        
        return errorCode;
    }

	//create the newLicense object
	protected static License createLicense(String documentUid, User user) {
		// One timestamp is reused for the creation, start, received and download dates, so they
		// match exactly.
		Date creationDate = new Date();
		License newLicense = new License();
		newLicense.setUid(documentUid);
		newLicense.setUser(user);
		newLicense.setDocumentVersion(1.0);
		newLicense.setCreationDate(creationDate);
		newLicense.setStartDate(creationDate);
		try {
			// The end date is fixed at 2099-01-01 in GMT+1, the same cap parseJsonDate applies; if
			// parsing throws, the end date is left unset.
			newLicense.setEndDate(DateUtils2.parseDate("2099-01-01 00:00:00"));
		} catch (Exception e) {
			Log.e("error parsing default date ", e);
		}
		newLicense.setLastUpdateDate(new Date());
		newLicense.setReceivedDate(creationDate);
        LicenseManager2.getInstance().setLicenseState(newLicense, 40, null, false, false);
		try {
			// The checksum is the MD5 hex of the license's CRC key string; if that throws, it is
			// reported silently and no checksum is set.
			newLicense.setCrcCheck(DimensionUtils.md5Hex(newLicense.getCrcKeyString()));
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}
		newLicense.setDownloadDate(creationDate);
		return newLicense;
	}

	//create the document object
	protected static Document createDocument(String uid, String title, String fileExtension, User user, final Uri uri) {
		final Date creationDate = new Date();
		// The document gets its own random id, and uid links it to the license; the EAN is "P2T"
		// plus another random UUID, so each import gets a distinct one.
		final Document newDocument = new Document(UUID.randomUUID().toString(), uid, user);
		newDocument.setEAN("P2T" + UUID.randomUUID().toString());
		newDocument.setTitle(title);
		newDocument.setFileExtension(fileExtension);
		newDocument.setCreationDate(creationDate);
		newDocument.setVersion(1.0);
		newDocument.setUser(user);
		newDocument.setDocumentType(6);
		newDocument.setLocalOnlyDocument(true);
		// The source URI is kept as the document's local-only URL.
		newDocument.setLocalOnlyUrl(uri.toString());
		return newDocument;
	}
    
    protected static String getDisplayName(final ContentResolver resolver, final Uri uri, final String fileExtension) {
	    // Content URIs need a provider query; anything else is treated as a path, and its last
	    // segment is the name.
	    if ("content".equals(uri.getScheme())) {
		    return queryDisplayName(resolver, uri, fileExtension);
	    }
	    
	    // maybe a file
	    final File f = new File(uri.getPath());
	    return f.getName();
    }

	private static String queryDisplayName(final ContentResolver resolver, final Uri uri, final String fileExtension) {
		Cursor cursor;
		String displayName = null;
		try {
			cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			cursor.moveToFirst();
			final int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			displayName = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
			cursor.close();
		} catch (SecurityException e) {
			Log.e(e.getMessage(), e);
		} catch (Exception e) {
		}
		// Any exception or missing column leaves the name null, which becomes "unknown." plus the
		// fallback, e.g. "unknown.epub" when called with "epub".
		return displayName == null? "unknown." + fileExtension : displayName;
	}

	/**
	 * Import parameters container
	 */
	public final class ImportParams {
		/**
		 * Starts null and is filled by doInBackground; errorCode below is written by importFile.
		 */
		License license = null;
		Context context;
		/**
		 * Used for the display-name lookup, while downloadFile reads content URIs through the
		 * context's resolver.
		 */
		ContentResolver resolver;
		Uri uri;
		/**
		 * The copy source for non-web URIs, also passed back in the file-ready notification.
		 */
		File sourceFile;
		User user;
		DisplayMetrics metrics;
		int errorCode;
		String label;
	}
}
