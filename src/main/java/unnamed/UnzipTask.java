/*
 * Extracts a downloaded zip on a background thread into a document directory and reports the
 * outcome in the request's status field. The codes are 1 for success, -1 for an error or a failed
 * check, -2 for too little disk space and -3 for a directory that could not be created.
 * doInBackground calls unzipFile, which walks the entries, creates folders and files, copies each
 * entry's bytes and recurses into nested zips. After a success it checks that a pdf or epub
 * document exists, and on failure builds a diagnostic string with analyzeZip into the shared
 * static errorInfo. Errors are sent to ACRA as silent exceptions rather than thrown.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.acra.ACRA;

public class UnzipTask extends AsyncTask<UnzipTask.UnzipRequest, Void, UnzipTask.UnzipRequest>
{
	public final String url;

	/**
	 * Carries one job's paths and kind in and its status out. It is an inner class, so each
	 * instance needs an enclosing UnzipTask.
	 */
	public final class UnzipRequest
	{
		public final String zipPath;
		public final String documentDir;
		public final String extension;
		public final String targetDir;
		public final int kind;

		/**
		 * Set by doInBackground to one of the codes 1, -1, -2 or -3.
		 */
		public int status;

		public UnzipRequest(String zipPath, String documentDir, String extension, String targetDir, int kind)
		{
			this.zipPath = zipPath;
			this.documentDir = documentDir;
			this.extension = extension;
			this.targetDir = targetDir;
			this.kind = kind;
		}
	}

	public UnzipTask(String url, String downloadHeaders)
	{
		this.url = url;
		this.downloadHeaders = downloadHeaders;
	}

	@Override
	protected UnzipRequest doInBackground(UnzipRequest... params)
	{
		// Only the first request is processed. sb collects a running log of the zip path, its size
		// and each entry for the error report.
		UnzipRequest request = params[0];
		request.status = -1;

		File zipFile = new File(request.zipPath);

		StringBuffer sb = new StringBuffer();
		sb.append("f: ").append(zipFile).append(", fs: ").append(zipFile.length());

		// unzipFile also returns 1 when the zip path is not a file, so a missing zip counts as
		// success and is left to the document check below.
		request.status = unzipFile(zipFile, request.documentDir, request.targetDir, sb);

		if (request.status == 1)
		{
			// Verify the succesful unzip.
			File testFile = new File(request.documentDir + AppConfig.configProperties.getProperty("file_name_document_without_extension") + "." + request.extension);
			// Only pdf and epub are checked. The expected file is documentDir followed directly by
			// the configured document name and the extension, so documentDir must end with a
			// separator.
			if ((request.extension.equals("pdf") || request.extension.equals("epub")) && ! testFile.exists())
			{
				request.status = -1;

				StringBuffer sb2 = new StringBuffer();
				analyzeZip(zipFile, sb2);
				// errorInfo is static and written only when unzip returned 1. After any other
				// result it keeps the value from an earlier task.
				errorInfo = sb.toString() + ", " + sb2.toString() + ", downloadHeaders { " + downloadHeaders + " }";
				ACRA.getErrorReporter().handleSilentException(new Exception("Unzip: Final test failed: document file does not exist. " + testFile));
			}
			else
			{
				errorInfo = "";
			}

			// The zip is deleted whenever unzip returned 1, even if the document check just
			// failed, unless its name ends with the configured cache zip name.
			if (! zipFile.getName().endsWith(AppConfig.configProperties.getProperty("cache_zip_file_name")))
				zipFile.delete();
		}

		return request;
	}

	private final String downloadHeaders;
	public static String errorInfo;

	/**
	 * Appends the zip's entry count and each entry with its size, wrapped in braces. On a zip or
	 * IO error it appends a marker and reports to ACRA. The outer catch handles any other
	 * exception, so the closing brace is always added.
	 */
	private static void analyzeZip(File zipFile, StringBuffer sb)
	{
		sb.append("{Analizing zip: ");
		ZipFile zip = null;
		try
		{
			try
			{
				zip = new ZipFile(zipFile);
				sb.append(zipFile).append(", child count: ").append(zip.size());
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements())
				{
					ZipEntry ze = entries.nextElement();

					sb.append(", ").append(ze);
					if (ze != null)
					{
						sb.append(" size ").append(ze.getSize());
					}
				}
			}
			catch (ZipException e)
			{
				sb.append("ERROR ZipException (see other log)");
				ACRA.getErrorReporter().handleSilentException(new Exception("Error analyzing zip '" + zipFile + "'", e));
			}
			catch (IOException e)
			{
				sb.append("ERROR IOException (see other log)");
				ACRA.getErrorReporter().handleSilentException(new Exception("Error analyzing zip '" + zipFile + "'", e));
			}
			finally
			{
				try
				{
					if (zip != null)
					{
						zip.close();
					}
				}
				catch (IOException e)
				{
					sb.append(", ERROR closing stream.");
				}
			}
		}
		catch (Exception e)
		{
			sb.append("ERROR Exception (see other log)");
			ACRA.getErrorReporter().handleSilentException(new Exception("Error analyzing zip '" + zipFile + "'", e));
		}
		sb.append("}");
	}

	/**
	 * Compares canonical paths, so .. segments and symlinks are resolved first. The separator is
	 * appended to the base before the prefix test: with base /data/docs, the path /data/docs/x
	 * passes but /data/docs2/x is rejected.
	 */
	private static boolean isInsideDir(File file, String baseDir) throws IOException
	{
		String base = new File(baseDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Returns the last status reached. It stays 1 unless a directory fails (-3), space runs short
	 * (-2), an exception ends the loop (-1) or a nested zip returns another code. Once status
	 * leaves 1, the loop keeps reading entries but writes none of them.
	 */
	private static int unzipFile(File zipFile, String fileDir, String rootDir, StringBuffer sb)
	{
		if (! zipFile.isFile())
		{
			sb.append(", ERROR: Zip file not found. Is this a user's PDF/Epub?");
			return 1;
		}

		int status = 1;
		FileInputStream fis = null;
		ZipInputStream zis = null;
		File entryFile = null;
		try
		{
			fis = new FileInputStream(zipFile);
			zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null)
			{
				String entryFileName = ze.getName();
				if (entryFileName != null)
					sb.append(", unzip: ").append(entryFileName);

				if (entryFileName == null || "".equals(entryFileName))
				{
					ACRA.getErrorReporter().handleSilentException(new Exception("Zip has empty filename inside it. " + zipFile));
					continue;
				}

				int tryCount = 0;

				String baseDir;
				// Entries of the cache zip are placed under rootDir. All other entries go under
				// fileDir, which is joined directly to the entry name and so needs a trailing
				// separator.
				if (AppConfig.configProperties.getProperty("cache_zip_file_name").equals(zipFile.getName()))
				{
					// replace removes every .zip in the name. replaceFirst treats zipDir plus a
					// slash as a regex and turns only its first match into a separator.
					String zipDir = AppConfig.configProperties.getProperty("cache_zip_file_name").replace(".zip", "");
					// Entries of the cache zip go to rootDir; just remove the leading 'zipDir/'.
					entryFile = new File(rootDir + entryFileName.replaceFirst(zipDir + "/", "/"));
					baseDir = rootDir;
				}
				else
				{
					entryFile = new File(fileDir + entryFileName);
					baseDir = fileDir;
				}

				// An entry whose resolved path falls outside its base directory is reported and
				// skipped without being written.
				if (! isInsideDir(entryFile, baseDir))
				{
					ACRA.getErrorReporter().handleSilentException(new Exception("Zip entry points outside the target directory: " + entryFileName + " in " + zipFile));
					continue;
				}

				// The parent folder gets one mkdirs plus up to five retries. If it still does not
				// exist, status becomes -3 and no later entry is written.
				boolean direachake = entryFile.getParentFile().isDirectory();
				if (! direachake)
				{
					// If the directory does not exist, attempt to create it.
					entryFile.getParentFile().mkdirs();
					direachake = entryFile.getParentFile().isDirectory();
					tryCount = 0;
					while (!direachake && tryCount < 5)
					{
						entryFile.getParentFile().mkdirs();
						tryCount ++;
						direachake = entryFile.getParentFile().isDirectory();
					}

					if (!direachake)
					{
						status = -3;
						ACRA.getErrorReporter().handleSilentException(new Exception("ERROR creating directory, with 5 retries, " + entryFile.getParentFile()));
					}
				}

				if (status == 1)
				{
					// Directory entries and empty file placeholders are each created with up to
					// five attempts. Errors from createNewFile are ignored, and only the final
					// isFile check counts.
					if (ze.isDirectory())
					{
						boolean direachake2 = entryFile.isDirectory();
						tryCount = 0;
						while (! direachake2 && tryCount < 5)
						{
							entryFile.mkdirs();
							tryCount++;
							direachake2 = entryFile.isDirectory();
						}
					}
					else
					{
						tryCount = 0;
						boolean direachake2 = entryFile.isFile();
						while (! direachake2 && tryCount < 5)
						{
							try
							{
								entryFile.createNewFile();
							}
							catch (Exception e)
							{
							}
							tryCount++;
							direachake2 = entryFile.isFile();
						}
					}

					// check disk free space
					long freeSpace = FileUtils.getAvailableSpace(entryFile);
					// A size of -1 means the entry's size is unknown, so the check is skipped. For
					// example, an entry of 10 MB with 8 MB free sets status -2.
					if ((ze.getSize() != -1) && (ze.getSize() >= freeSpace))
					{
						ACRA.getErrorReporter().handleSilentException(new Exception("Not enough disk space: file size: " + ze.getSize() + " and free on disk " + freeSpace));
						status = -2;
					}

					// Decompress the file.
					if ((status == 1) && entryFile.isFile())
					{
						// Copying needs status 1 and an existing file, so directory entries and
						// files that could not be created are skipped. zis.read returns -1 at the
						// end of the current entry, not at the end of the whole zip.
						OutputStream fout = new FileOutputStream(entryFile);
						try
						{
							final int BUFFER = 1024;
							int readLen = 0;
							byte[] buffer = new byte[BUFFER];
							while ((readLen = zis.read(buffer)) != -1)
							{
								fout.write(buffer, 0, readLen);
							}
							fout.flush();
						}
						finally
						{
							fout.close();
						}
						if (entryFileName != null)
							sb.append(" size ").append(entryFile.length());

						// HACK ALERT: Unzip zipped zipfile
						if (entryFileName.endsWith(".zip"))
						{
							// A nested zip is extracted with the same fileDir and rootDir, and its
							// status replaces the status of this level.
							if (status == 1)
							{
								status = unzipFile(entryFile, fileDir, rootDir, sb);
							}
							// Keep the cache zip; delete any other nested zip.
							if (entryFile.isFile() && ! entryFileName.endsWith(AppConfig.configProperties.getProperty("cache_zip_file_name")))
								entryFile.delete();
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			// An IO failure is reported twice: once naming the entry being written and once with
			// the raw exception.
			status = -1;
			ACRA.getErrorReporter().handleSilentException(new Exception("(Custom error info) Error unzipping file '" + entryFile + "', " + e));
			ACRA.getErrorReporter().handleSilentException(e);
		}
		catch (Exception e)
		{
			status = -1;
			ACRA.getErrorReporter().handleSilentException(e);
		}
		finally
		{
			// Both streams are closed with errors ignored, so the status is still returned.
			if (zis != null)
			{
				try
				{
					zis.close();
				}
				catch (Exception e)
				{
				}
			}
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return status;
	}



}
