package com.prirelix.tablisto.reader.epub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.user.User;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.service.MediatypeService;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.BookManager;
import unnamed.ChapterStyler;
import unnamed.EpubCssBuilder;
import unnamed.StreamCopyThread;
import unnamed.AccountManager;

/**
 * Liefert Ressourcen aus einem EPUB aus.
 */
public class EpubContentProvider extends ContentProvider {

	/**
	 * Authority für den Content, deckungsgleich zur Angabe im Manifest.
	 */
	public static String authority = null;
	
	/**
	 * das Meta-Dir, in dem Ressourcen liegen.
	 */
	private String resourcesDir = "";
	
	@Override
	public boolean onCreate() {
		// Static, and set only here. openFile removes this value from the URI string, so no path
		// can be resolved before the provider is created.
		authority = getContext().getString(R.string.content_provider_auth);
		return true;
	}
	
	/**
	 * Liefert angefragte Dateien aus: bekannte Ressourcen aus dem App-Verzeichnis,
	 * Custom Resources, Video- und Audiodateien aus dem Lizenzverzeichnis und
	 * alles andere direkt aus dem EPUB.
	 * 
	 * @param uri the uri
	 * @param mode the mode
	 * @return the file descriptor
	 * @throws FileNotFoundException the file not found exception
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		
		String lastSegment = uri.getLastPathSegment();
		String pathSpecificName = null;
		
		File internalResources = null;
		File internalBaseDir = null;
		// Known app resources are looked up by last segment only, directly in the app's files
		// directory.
		if (lastSegment != null && isKnownResourceSuffix(lastSegment)) {
			internalBaseDir = getContext().getFilesDir();
			internalResources = new File(internalBaseDir, uri.getLastPathSegment());
		} else if (uri.toString().contains("tablisto_custom_resource_prefix/")) {
			// Custom resources live in the "epub_custom_resources" subfolder of the files
			// directory.
			internalBaseDir = new File(getContext().getFilesDir().getAbsolutePath() + "/epub_custom_resources/");
			String customResourcesPath = getContext().getFilesDir().getAbsolutePath() + "/epub_custom_resources/" + lastSegment;
			internalResources = new File(customResourcesPath); 
		} 
		
		// A name that resolves outside its base directory (for example through "..") is dropped.
		// The request then falls through to the EPUB lookup below instead of opening that file.
		if (internalResources != null && !isInsideDir(internalBaseDir, internalResources)) {
			internalResources = null;
		}
						 
		if (internalResources != null && internalResources.exists()) {
			return ParcelFileDescriptor.open(internalResources, ParcelFileDescriptor.MODE_READ_ONLY);
		} else {
			try {
				// replaceFirst reads the authority as a regular expression and removes its first
				// match. The rest is URL-decoded as UTF-8.
				String path = URLDecoder.decode(uri.toString().replaceFirst(authority, ""), "UTF-8");					
				pathSpecificName = path;
				// Audio and video are detected by path extension and read from the license
				// directory, not from the EPUB.
				if (MediatypeService.isVideoFile(path) || 
						MediatypeService.isAudioFile(path)) {
					// Medien liegen im Lizenzverzeichnis des Benutzers
					return openLicensedFile(path);
				} else {
					return openEpubResource(path);
				}
			} catch (UnsupportedEncodingException e) {
				throw new FileNotFoundException("Could not load file at path: " + pathSpecificName);
			}
		}
	}

	/**
	 * Prüft, ob der Dateiname auf eine der bekannten Endungen der 
	 * App-eigenen Ressourcen endet.
	 */
	private static boolean isKnownResourceSuffix(String lastSegment) {
		// True if the segment ends with any entry of either list.
		for(String suffix : EpubCssBuilder.cssFiles) {
			if (lastSegment.endsWith(suffix)) {
				return true;
			}			
		}
		for(String suffix : ChapterStyler.STYLE_FILES) {
			if (lastSegment.endsWith(suffix)) {
				return true;
			}			
		}
		return false;		
	}

	/**
	 * Prüft, ob die Datei innerhalb des angegebenen Verzeichnisses liegt.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			// The trailing separator stops "/files/ab" from counting as the parent of
			// "/files/abc". A path that cannot be canonicalized counts as outside.
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Öffnet eine Epub-Ressource.
	 * @param path der Pfad
	 * @return das File
	 * @throws FileNotFoundException
	 */
	private ParcelFileDescriptor openEpubResource(String path) throws FileNotFoundException {
		BookManager bm = BookManager.getInstance();
		// The href is tried as given first, then with an "OEBPS" prefix, adding a slash if it is
		// missing. For example, "Text/c1.xhtml" becomes "OEBPS/Text/c1.xhtml".
		Resource resource = bm.book.getResources().getByHref(path);
		if (resource == null) {
			String oebpsPath = "OEBPS" + (path.startsWith("/") ? path : "/" + path);
			resource = bm.book.getResources().getByHref(oebpsPath);
		}		
		
		if (resource == null) {
			throw new FileNotFoundException("Resource not found in epub for path: " + path);
		}
		
		ParcelFileDescriptor[] pipe = null;
		try {
			// A thread copies the stream into the write end of the pipe, and the caller reads from
			// pipe[0]. Closing the AutoCloseOutputStream closes the write end, so the reader sees
			// end of stream.
			pipe = ParcelFileDescriptor.createPipe();

			InputStream it;
			// Any path ending in "css" matches, even one without a dot before it.
			if (path.endsWith("css")) {
				it = readCssWithScaledFonts(resource);
			} else {
				it = resource.getInputStream();
			}
			
			new StreamCopyThread(it, new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])).start();
		} catch (Exception e) {
			if (pipe != null) {
				try {
					pipe[0].close();
				} catch (IOException ignored) {
				}
				try {
					pipe[1].close();
				} catch (IOException ignored) {
				}
			}
			throw new FileNotFoundException("Could not open pipe for path: " + path);
		}
		
		return pipe[0];
	}

	/**
	 * Ersetzt die benannten Font-Größen durch Prozentangaben.
	 * @param resource die css-Ressource
	 * @return das ersetzte css
	 * @throws IOException
	 */
	private static InputStream readCssWithScaledFonts(Resource resource) throws IOException {
		// "font-size: " is first collapsed to "font-size:" so that both spellings match. Only
		// keywords directly followed by ";" are rewritten, for example "font-size: large;" becomes
		// "font-size: 120%;". The whole file is held in memory.
		String css = new String(resource.getData(), "UTF-8")
				.replaceAll("font-size: ", "font-size:")
				.replaceAll("font-size:xx-small;", "font-size: 50%;")
				.replaceAll("font-size:x-small;", "font-size: 70%;")
				.replaceAll("font-size:small;", "font-size: 80%;")
				.replaceAll("font-size:medium;", "font-size: 100%;")
				.replaceAll("font-size:large;", "font-size: 120%;")
				.replaceAll("font-size:x-large;", "font-size: 140%;")
				.replaceAll("font-size:xx-large;", "font-size: 160%;");
		
		return new ByteArrayInputStream(css.getBytes("UTF-8"));
	}
	
	/**
	 * Prüft in der Datenstruktur des BookStores, ob die gesuchte Datei existiert,
	 * und öffnet sie, wenn vorhanden.
	 * @param path Pfad der Datei innerhalb des Buches
	 */
	private ParcelFileDescriptor openLicensedFile(String path) throws FileNotFoundException {

		User user = AccountManager.getUser(getContext());
		License license = BookManager.getInstance().license;
		
		if (user != null && license != null) {
			// relative Pfade wie ../ und ./ entfernen
			String relativePath = path.replaceAll("\\.\\./", "").replaceAll("\\./", "");

			// aufbauen des Epub-Files Pfad zur Nutzung aus dem ContentProvider
			String epubCacheDir = AppConfig.getEpubFilesPath(user.getUid(), license.getUid());
			File bookDir = new File(epubCacheDir + BookManager.getInstance().bookId);
			path = epubCacheDir + BookManager.getInstance().bookId + "/" + relativePath;
			File file = new File(path);
			// The file is opened only if it lies inside the book folder and exists. Otherwise the
			// exception carries the built path, or the decoded path when there is no user or
			// license.
			if (isInsideDir(bookDir, file) && file.exists()) {
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}				
		}
		throw new FileNotFoundException(path);
	}

	/**
	 * Speichert das Verzeichnis der geladenen Ressourcen.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Without the key, the previous directory is kept. A slash is always appended, so an empty
		// directory becomes "/".
		if (values.containsKey("loadedResourcesDir")) {
			resourcesDir = values.getAsString("loadedResourcesDir");
		}
		// append slash, if missing
		if (!resourcesDir.endsWith("/")) {
			resourcesDir += "/";
		}
		return Uri.parse("");
	}


	/**
	 * Only file access is offered. Queries, updates, deletes and type lookups return null or 0.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	
}
