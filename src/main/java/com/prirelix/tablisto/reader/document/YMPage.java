package com.prirelix.tablisto.reader.document;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.net.Uri;

import unnamed.DocumentHolder;

public class YMPage implements Parcelable {

    /**
     * additional page type for a generated view instead of a real ymPage
     */
    public static int GENERATED_VIEW_PAGE = -3;

    /**
     * additional page type for the table of content
     */
    public static int TABLE_OF_CONTENTS_PAGE = -4;

    /**
     * additional page type for the thumbnails view
     */
    public static int THUMBNAILS_PAGE = -99;

    /**
     * page number including special pages
     */
    public int pageNumber;

    /**
     * page type; positive values are content pages
     */
    public int pageType;

    /**
     * display name of the page (e.g. "a3")
     */
    public String label;

    /**
     * spread type of the page (2 = spread)
     */
    public int spreadType;

    /**
     * the size of the ymPage
     */
    public Rect size;

    /**
     * ymPage content bounds in layout
     */
    private Rect bounds;

    /**
     * text of the ymPage
     */
    public String text;

    /**
     * flag updated from the touch position
     */
    public boolean flagged;

    /**
     * thumbnail image of the ymPage, null until one is loaded
     */
    public Bitmap image;

    public final boolean isImageLoaded() {
        return image != null;
    }

    public final int getImageWidth() {
        return image.getWidth();
    }

    public final int getImageHeight() {
        return image.getHeight();
    }

    /**
     * ymPage is drawn from the PDF; pages with a link in text ("q" in the structure file) are not
     */
    public final boolean isPdfPage() {
        return text == null;
    }

    /**
     * ymPage shows a YouTube video: a bare video id ("v") or a YouTube address
     */
    public final boolean isYouTubePage() {
        return text != null && (!text.contains("://") || String.valueOf(Uri.parse(text).getHost()).contains("youtu"));
    }

    /**
     * ymPage shows a web page ("u")
     */
    public final boolean isWebPage() {
        return text != null && !isYouTubePage();
    }

    /**
     * ymPage has empty space
     */
    public final boolean isBlank() {
        // Types 0 and -1 count as blank. They are also special (pageType <= 0), yet isVisible
        // still treats them as visible.
        return (pageType == 0 || pageType == -1);
    }

    /**
     * ymPage is special (no positive page type)
     */
    public final boolean isSpecial() {
        return pageType <= 0;
    }

    /**
     * ymPage is content
     */
    public final boolean isContent() {
        return pageType > 0;
    }

    /**
     * is this ymPage be marker of next
     */
    public final boolean isMarker() {
        return pageType == -5;
    }

    /**
     * ymPage is visible to user
     */
    public final boolean isVisible() {
        return isContent() || isBlank();
    }

    /**
     * ymPage contains normal display number
     */
    public final boolean isNumbered() {
        return pageType > 0;
    }

    /**
     * ymPage must be hidden and redirected to next visible
     */
    public final boolean isHidden() {
        // Pages with type -6 or -2 are neither content nor blank, so isVisible is false for them.
        return pageType == -6 || pageType == -2;
    }

    /**
     * is spread page
     */

    public final boolean isSpread() {
        return spreadType == 2;
    }

    /**
     * update ymPage flag if it is spread
     * 
     * @param touchedX
     * @param width
     */

    public final void updateFlag(float touchedX, float width) {
        if (!isSpread()) {
            flagged = true;
        } else {
            flagged = ((touchedX - width) > touchedX / 5);
        }
    }

    /**
     * bounds of the page
     */

    public final Rect getBounds() {
        // Bounds are fetched lazily from the current reader document, keyed by pageType. A value
        // read from a parcel is kept and not fetched again.
        if (bounds == null) {
            bounds = DocumentHolder.getInstance().document.getPageSize(this.pageType);
        }
        return bounds;
    }

    /**
     * set size
     *
     */

    public final void setSize(int width, int height) {
        size = new Rect(0, 0, width, height);
    }

    /**
     * convenience method
     */
    public final int getWidth() {
        // Requires setSize or a parcelled size first; size is null until then.
        return size.right - size.left;
    }

    /**
     * convenience method
     */
    public final int getHeight() {
        return size.bottom - size.top;
    }

    public final double scaleFor(int num) {
        // The ratio of a target height to the page's bounds height. For example, num 500 with a
        // bounds height of 1000 gives 0.5.
        return ((double) num) / this.getBounds().height();
    }

    public final double inverseScaleFor(int num) {
        return ((double) this.getBounds().height()) / num;
    }

    public final void scaleRect(int num, Rect input, Rect output) {
        double scale = scaleFor(num);

        // Each edge is rounded up after scaling. With scale 0.5, the rect (10, 20, 30, 41) becomes
        // (5, 10, 15, 21).
        output.set((int) Math.ceil(input.left * scale), (int) Math.ceil(input.top * scale), (int) Math.ceil(input.right * scale), (int) Math.ceil(input.bottom * scale));
    }

    public final void scalePoint(int num, Point input, Point output) {
        double scale = scaleFor(num);
        output.set((int) Math.ceil(input.x * scale), (int) Math.ceil(input.y * scale));
    }

    public final void scalePointF(int num, PointF input, Point output) {
        double scale = scaleFor(num);
        output.set((int) Math.ceil(input.x * scale), (int) Math.ceil(input.y * scale));
    }

    public final void unscalePoint(int num, Point input, Point output) {
        double unscale = scaleFor(num);
        // Dividing by the same scale maps back toward page coordinates, truncating. With scale
        // 0.5, (5, 10) becomes (10, 20).
        output.set((int) (input.x / unscale), (int) (input.y / unscale));
    }

    public YMPage() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flagged field is not written, so a restored page starts unflagged. The order here
        // must match the Parcel constructor.
        dest.writeInt(pageNumber);
        dest.writeInt(pageType);
        dest.writeString(label);
        dest.writeInt(spreadType);
        dest.writeParcelable(size, flags);
        dest.writeParcelable(bounds, flags);
        dest.writeString(text);
    }

    public static final Parcelable.Creator<YMPage> CREATOR = new Parcelable.Creator<YMPage>() {

        @Override
        public YMPage createFromParcel(Parcel in) {
            return new YMPage(in);
        }

        @Override
        public YMPage[] newArray(int size) {
            return new YMPage[size];
        }

    };

    public YMPage(Parcel in) {
        pageNumber = in.readInt();
        pageType = in.readInt();
        label = in.readString();
        spreadType = in.readInt();
        size = in.readParcelable(Rect.class.getClassLoader());
        bounds = in.readParcelable(Rect.class.getClassLoader());
        text = in.readString();
    }

    @Override
    public boolean equals(Object object) {
        // Only pageNumber, pageType, label and spreadType are compared; size, bounds, text and
        // flagged are ignored.
        boolean result = true;
        if (this == object)
            return true;
        if (object == null) {
            result = false;
        } else {
            if (!(object instanceof YMPage)) {
                result = false;
            } else {
                YMPage otherpage = (YMPage) object;
                if (pageNumber != otherpage.pageNumber) {
                    result = false;
                } else {
                    if (pageType != otherpage.pageType) {
                        result = false;
                    } else {
                        if (!TextUtils.equals(label, otherpage.label)) {
                            result = false;
                        } else {
                            if (spreadType != otherpage.spreadType) {
                                result = false;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

}
