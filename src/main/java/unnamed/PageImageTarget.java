/*
 * Declares a target that reports its YMPage and accepts a Bitmap plus a boolean flag.
 */
package unnamed;

import android.graphics.Bitmap;

import com.prirelix.tablisto.reader.document.YMPage;

public interface PageImageTarget{

	public YMPage getYmPage();

    public void setPageImage(Bitmap pageImage, boolean isWholePageImage);
	
}
