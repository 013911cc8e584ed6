/*
 * Static helpers for file and asset I/O. They cover copying files and asset folders, writing bytes
 * and PNG bitmaps, reading text, recursive deletion with exclusions, extension checks against the
 * DocumentParser lists, and free-space queries. Most methods catch I/O failures and report them as
 * false or null rather than throwing. copyFile and readFileText let exceptions propagate.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

import org.acra.ACRA;

public final class FileUtils
{
  /**
   * Copies with a single FileChannel.transferTo call and returns true only if the number of bytes
   * moved equals the source size. If the destination cannot be opened, the open input stream is
   * closed before the exception is rethrown.
   */
  public static boolean copyFile(File src, File dst) throws IOException {
    FileInputStream inStream = new FileInputStream(src);
    FileOutputStream outStream;
    try {
      outStream = new FileOutputStream(dst);
    } catch (IOException e) {
      try { inStream.close(); } catch (IOException ignore) {}
      throw e;
    }
    FileChannel inChannel = inStream.getChannel();
    FileChannel outChannel = outStream.getChannel();
    long size = inChannel.size();
    try {
      return (inChannel.transferTo(0, size, outChannel) == size);
    }
    finally {
      if (inChannel != null) inChannel.close();
      if (outChannel != null) outChannel.close();
      try { inStream.close(); } catch (IOException ignore) {}
      try { outStream.close(); } catch (IOException ignore) {}
    }
  }

  /**
   * Creates the whole directory chain, then writes the bitmap as a PNG. The result only shows
   * whether an IOException happened.
   */
  public static boolean saveBitmapPng(Bitmap bitmap, String path, String fileName){
    boolean result = true;

    File dir = new File(path);
    dir.mkdirs();

    File file = new File(dir, fileName);
    FileOutputStream fileOutputStream = null;
    try {
      file.createNewFile();
      fileOutputStream = new FileOutputStream(file);

      bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
      fileOutputStream.close();
    } catch (IOException e) {
      result = false;
    }

    return result;
  }

  /**
   * Returns the text before the last '/': "a/b/c.pdf" gives "a/b", while "c.pdf" and "/c" both
   * give "".
   */
  public static String getParentPath(String path){
    String parentPath = "";

    int lastIndex = path.lastIndexOf('/');
    if (lastIndex >= 0){
      parentPath = path.substring(0, lastIndex);
    }

    return parentPath;
  }

  /**
   * A case-sensitive suffix test against each listed extension with a dot in front, so "x.pdf"
   * matches "pdf" but "x.PDF" does not. The audio, epub and workbook checks below work the same
   * way.
   */
  public static boolean isPdfFile(String path){
    boolean result = false;

    for (String extension : DocumentParser.pdfTypes){
      if (path.endsWith("." + extension)){
        result = true;
        break;
      }
    }

    return result;
  }

  public static boolean isAudioFile(String path){
    boolean result = false;

    for (String extension : DocumentParser.audioTypes){
      if (path.endsWith("." + extension)){
        result = true;
        break;
      }
    }

    return result;
  }

  public static boolean isEpubFile(String path){
    boolean result = false;

    for (String extension : DocumentParser.epubTypes){
      if (path.endsWith("." + extension)){
        result = true;
        break;
      }
    }

    return result;
  }

  public static boolean isWorkbookFile(String path){
    boolean result = false;

    for (String extension : DocumentParser.workbookTypes){
      if (path.endsWith("." + extension)){
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * Returns null for a missing path, a directory, or a file that cannot be opened; the caller owns
   * any stream it gets and must close it.
   */
  public static FileInputStream openFileInputStream(String path){
    FileInputStream fis = null;
    File file = new File(path);
    if (file.exists() && file.isFile()){
      try {
        fis = new FileInputStream(file);
      } catch (FileNotFoundException e) {
      }
    }
    return fis;
  }
  
  /**
   * Decodes using AppConfig.imageConfig as the preferred pixel config; returns null if decoding
   * fails or throws.
   */
  public static Bitmap decodeBitmapFile(String file){
    Bitmap bitmap = null;    
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = AppConfig.imageConfig;
      bitmap = BitmapFactory.decodeFile(file, options);
    }
    catch (Exception e){
    }
    return bitmap;
  }
  
  /**
   * Deletes a file. If it is a folder, also deletes it subfolders recursively
   */
  public static void deleteRecursively(File file) {
    if (file.isDirectory()) {
      for (File child : file.listFiles()) {
        deleteRecursively(child);
      }
    }

    // Children are removed first because a directory must be empty before it can be deleted; the
    // result of each delete is ignored.
    file.delete();
  }

  /**
   * Returns false when the subtree holds an excluded entry, and every ancestor of that entry is
   * then kept. For example, a folder A holding an excluded x and a file y: y is deleted, x and A
   * stay, and the call returns false. Entries are matched with File.equals, which compares paths.
   */
  public static boolean deleteExcept(File file, List<File> excluded) {
    boolean delete = true;

    if (file.isDirectory()) {
      for (File child : file.listFiles()) {
        if (excluded.contains(child)) {
          delete = false;
        }
        else {
          if (!deleteExcept(child, excluded)) delete = false;
        }
      }
    }

    // Delete this folder only if all subfolders has also been deleted
    if (!excluded.contains(file) && delete) {
      file.delete();
    }
    return delete;
  }
  
  /**
   * Overwrites the file; any exception gives false, and the stream is closed in every case.
   */
  public static boolean writeBytes(File file, byte[] data) {
    boolean result = true;
    FileOutputStream stream = null;
    try {
      stream = new FileOutputStream(file);
      stream.write(data);
    }
    catch (Exception e) {
      result = false;
    }
    finally {
      if (stream != null) {
        try { stream.close(); } catch (IOException ignore) {}
      }      
    }
    
    return result;
  }

  /**
   * Joins lines with '\n' between them and adds no trailing newline, so "a\r\nb" comes back as
   * "a\nb". Returns null on any IOException, including a missing asset.
   */
  public static String readAssetText(Context context, String assetrelativefilename) {
    InputStream is = null;
    BufferedReader reader = null;
    String result = null;
    try {
      StringBuilder buf = new StringBuilder();
      is = context.getAssets().open(assetrelativefilename);
        
      reader = new BufferedReader(new InputStreamReader(is));
      
      String str;
      boolean isFirst = true;
      while ( (str = reader.readLine()) != null ) {
        if (isFirst) isFirst = false;
        else buf.append('\n');
        buf.append(str);
      }

      result = buf.toString();
    } 
    catch (IOException e) {
    } 
    finally {
      if (reader != null){
        try { reader.close(); } catch (IOException e) { }
      }
    }

    return result;
}

  /**
   * Exceptions propagate, and the stream is closed whether reading succeeds or not.
   */
  public static String readFileText(File file) throws Exception {
    FileInputStream fis = new FileInputStream(file);
    try {
      return readStreamText(fis);
    } finally {
      fis.close();
    }
  }
  
  /**
   * Joins lines with no separator, so "a\nb" becomes "ab"; this differs from readAssetText. It
   * uses the platform default charset.
   */
  private static String readStreamText(InputStream is) throws Exception {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder builder = new StringBuilder();
    String line;
    while ((line = reader.readLine()) != null) {
      builder.append(line);
    }
    return (builder.toString());
  }

  /**
   * Two nulls count as equal; exactly one null counts as unequal.
   */
  public static boolean equalsNullSafe(String text1, String text2){
    boolean equals = true;
    if (text1 == null && text2 == null){
      equals = true;
    }
    else if (text1 == null || text2 == null){
      equals = false;
    }
    else {
      equals = text1.equals(text2);
    }
    
    return equals;
  }

  /**
   * Copies each entry listed under assetDir to filesDir/assetDir/<name>. If the listing fails, it
   * returns without copying anything. An entry whose copy throws IOException is skipped.
   */
  public static void copyAssetsDir(Context context, String assetDir) {
    AssetManager assetManager = context.getAssets();

    String[] files = null;

    try {
      files = assetManager.list(assetDir);
    } catch (IOException e) {
      return;
    }

    for (String filename : files) {
      OutputStream out = null;
      InputStream in = null;
      try {
        in = assetManager.open(assetDir + "/" + filename);

        File outFile = new File(context.getFilesDir().getAbsolutePath() + "/" + assetDir, filename);
        if (!outFile.getParentFile().exists() && !outFile.getParentFile().mkdirs()) {
          // All entries share this parent folder, so if it cannot be created the loop stops for
          // every remaining file.
          break;
        }

        out = new FileOutputStream(outFile);
        copyStream(in, out);
      } catch(IOException e) {
        // Skip this file and go on with the next one
      } finally {
        try {
          if (in != null)
            in.close();
          if (out != null) {
            out.flush();
            out.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Copies in 1024-byte chunks until end of stream; neither stream is closed here.
   */
  private static void copyStream(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[1024];
    int read;
    while((read = in.read(buffer)) != -1){
      out.write(buffer, 0, read);
    }
  }

  /**
   * Free bytes are block size times available blocks, for example 4096 × 1000 = 4,096,000. From
   * API 18 the long getters are used. An IllegalArgumentException from StatFs is reported silently
   * through ACRA and replaced by 9999999. Other exceptions propagate.
   */
  @SuppressLint("NewApi")
  public static long getAvailableSpace(File location){
    long availableSpace = -1L;

    try {
      StatFs stat = new StatFs(location.getPath());
      if (Build.VERSION.SDK_INT >= 18) {
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        availableSpace = blockSize * availableBlocks;
      } else {
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        availableSpace = blockSize * availableBlocks;
      }
    }
    catch(IllegalArgumentException e){
      ACRA.getErrorReporter().handleSilentException(e);
      availableSpace = 9999999L;
    }

    return availableSpace;
  }
}
