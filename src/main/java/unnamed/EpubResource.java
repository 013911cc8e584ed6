package unnamed;

public final class EpubResource
{
    public final String href;
    public String title;
    public String resourceId;
    public int spineIndex;
    public EpubResource next;
    public EpubResource previous;

    public int startPage;
    public int endPage;
    public int startPdfPage;
    public int endPdfPage;

    int startIndex;
    int endIndex;

    long zippedDataSize;

    public EpubResource(String resourceId, int spineIndex, int startPage, int startIndex, long zippedDataSize, String href, String title)
    {
        this.resourceId = resourceId;
        this.spineIndex = spineIndex;
        this.startPage = startPage;
        this.startIndex = startIndex;
        this.zippedDataSize = zippedDataSize;
        this.href = href;
        this.title = title;
    }


    public EpubResource(String href)
    {
        this.href = href;
    }

    public final int getPageCount()
    {
        return this.endPage - this.startPage + 1;
    }

    public final int getPdfPageCount()
    {
        return this.endPdfPage - this.startPdfPage + 1;
    }

    public final int getSpanCount()
    {
        return this.endIndex - this.startIndex + 1;
    }


    @Override
    public final String toString()
    {
        return "EpubResource [spineIndex=" + spineIndex + ", resourceId=" + resourceId
            + ", startPageNumber=" + startPage + ", endPageNumber=" + endPage + ", startPageNumberInPdf=" + startPdfPage
            + ", endPageNumberInPdf=" + endPdfPage + ", zippedDataSize=" + zippedDataSize
            + ", href=" + href + "]";
    }
}
