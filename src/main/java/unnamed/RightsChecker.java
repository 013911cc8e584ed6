package unnamed;

import android.util.Base64;

import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.reader.quickswitch.QuickSwitchActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.acra.ACRA;

/**
 * Checks rights of book in epub
 */

public class RightsChecker
{
    private static RightsChecker instance;

    public byte[] rightsXml = null;

    private RightsChecker()
    {
    }

    public static RightsChecker getInstance()
    {
        if (instance == null)
        {
            synchronized (RightsChecker.class)
            {
                if (instance == null)
                {
                    instance = new RightsChecker();
                }
            }
        }
        return instance;
    }

    public static byte[] deriveKey(String uid)
        throws UnsupportedEncodingException
    {
        final String rc2 = new String(Base64.decode(QuickSwitchActivity.encoded, Base64.DEFAULT), "UTF-8");
        final String rc3 = AppConfig.defaultLanguage;
        final String rc4 = new String(Base64.decode(ThreeFingerSwipeDetector.DATA, Base64.DEFAULT), "UTF-8");
        final String rc5 = new String(Base64.decode(PdfSearchResultAdapter.encodedValue, Base64.DEFAULT), "UTF-8");
        final String rc6 = new String(Base64.decode(SecretStrings.constantBytes, Base64.DEFAULT), "UTF-8");

        return DimensionUtils.md5Hex(rc2 + rc3 + rc4 + rc5 + uid + rc6).getBytes("UTF-8");
    }

    public final void checkRights(License license)
    {
        new RightsXmlParser();
        this.rightsXml = null;

        try
        {
            final String fileType = license.getDocument().isPdfDocument()
                && DocumentParser.hasRepubFile(license, license.getUser().getUid()) ? "repub" : license.getDocument().getFileExtension();
            File file = new File(AppConfig.getDocumentPath(license.getUser().getUid(), license.getUid(), fileType));
            if (file.exists())
            {
                long start = System.currentTimeMillis();
                ZipFile zipFile = new ZipFile(file);

                ZipEntry rightsEntry = zipFile.getEntry("META-INF/rights.xml");

                if (rightsEntry != null)
                {
                    InputStream rightsStream = zipFile.getInputStream(rightsEntry);
                    this.rightsXml = RightsXmlParser.readRights(rightsStream).getBytes("UTF-8");
                    try
                    {
                        rightsStream.close();
                    }
                    catch (IOException e)
                    {
                        // nothing
                    }
                }

                float duration = (System.currentTimeMillis() - start) / 1000f;
                String.format("Finished checking rights.xml; duration: %1$.2fs", duration);
            }
            else
            {
                new StringBuilder("File does not exist ").append(file);
            }
        }
        catch (Exception e)
        {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }
}
