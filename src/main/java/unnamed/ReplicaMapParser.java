package unnamed;

import android.support.v4.util.ArrayMap;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a replica map (ReplicaMap / Pages | Articles) into resources keyed by href.
 */
public final class ReplicaMapParser
{
    // We don't use namespaces
    private static final String namespace = null;

    private Map<String, List<Integer>> pageGroups; // Map<EbookResourceHref, List<PdfPage>>
    private Map<String, String> articleTitles; // Map<EbookResourceHref, Title>

    public ReplicaMapParser()
    {
        this.pageGroups = new ArrayMap<>();
        this.articleTitles = new ArrayMap<>();
    }

    public final LinkedHashMap<String, EpubResource> parse(InputStream zipStream)
        throws XmlPullParserException, IOException
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(zipStream, null);
        parser.nextTag();
        parseReplicaMap(parser);

        return buildResult();
    }

    private LinkedHashMap<String, EpubResource> buildResult()
    {
        List<EpubResource> resources = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> entry : pageGroups.entrySet())
        {
            List<Integer> pages = entry.getValue();
            String href = entry.getKey();
            int firstPage = Collections.min(pages);
            int lastPage = Collections.max(pages);
            EpubResource epr = new EpubResource(href);
            epr.startPdfPage = firstPage;
            epr.endPdfPage = lastPage;
            if (articleTitles.containsKey(href))
                epr.title = articleTitles.get(href);
            resources.add(epr);
        }

        // Sort resources by pdf page & href
        Collections.sort(resources, new Comparator()
        {
            @Override
            public int compare(Object lhs, Object rhs)
            {
                return compareResources((EpubResource) lhs, (EpubResource) rhs);
            }

            private int compareResources(EpubResource r1, EpubResource r2)
            {
                int result;

                if (r1.startPdfPage < r2.startPdfPage)
                {
                    result = -1;
                }
                else if (r1.startPdfPage > r2.startPdfPage)
                {
                    result = 1;
                }
                else
                {
                    if (r1.endPdfPage < r2.endPdfPage)
                    {
                        result = -1;
                    }
                    else if (r1.endPdfPage > r2.endPdfPage)
                    {
                        result = 1;
                    }
                    else
                    {
                        result = r1.href.compareTo(r2.href);
                    }
                }

                return result;
            }

        });

        int i = 0;
        EpubResource lastResource = null;
        LinkedHashMap<String, EpubResource> result = new LinkedHashMap<>();
        for (EpubResource r : resources)
        {
            r.spineIndex = i;
            if (lastResource != null)
            {
                r.previous = lastResource;
                lastResource.next = r;
            }
            result.put(r.href, r);
            lastResource = r;
            ++i;
        }
        return result;
    }

    private void parseReplicaMap(XmlPullParser parser)
        throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, namespace, "ReplicaMap");
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = parser.getName();

            if (name.equals("Pages"))
            {
                parsePages(parser);
            }
            else if (name.equals("Articles"))
            {
                parseArticles(parser);
            }
            else
            {
                skipElement(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "ReplicaMap");
    }

    private void parsePages(XmlPullParser parser)
        throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, namespace, "Pages");
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Page"))
            {
                parsePage(parser);
            }
            else
            {
                skipElement(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "Pages");
    }

    private void parsePage(XmlPullParser parser)
        throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, namespace, "Page");
        int pageNum = readPageNum(parser);
        if (pageNum == -1)
        {
            skipElement(parser);
        }
        else
        {
            // page numbers start with 0
            pageNum += 1;

            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("Group"))
                {
                    parseGroup(parser, pageNum);
                }
                else
                {
                    skipElement(parser);
                }
            }
            parser.require(XmlPullParser.END_TAG, namespace, "Page");
        }
    }

    private void parseGroup(XmlPullParser parser, int pageNum)
        throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, namespace, "Group");
        String ePubTarget = readEPubTarget(parser);
        if (ePubTarget != null)
        {
            if (!pageGroups.containsKey(ePubTarget))
            {
                pageGroups.put(ePubTarget, new ArrayList<Integer>());
            }
            pageGroups.get(ePubTarget).add(pageNum);
        }

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            skipElement(parser);
        }
        parser.require(XmlPullParser.END_TAG, namespace, "Group");
    }

    private static int readPageNum(XmlPullParser parser)
    {
        int pageNum = -1;
        for (int i = 0; i < parser.getAttributeCount(); i++)
            if (parser.getAttributeName(i).equals("pageNum"))
            {
                pageNum = Integer.valueOf(parser.getAttributeValue(i));
                break;
            }
        return pageNum;
    }

    private static String readEPubTarget(XmlPullParser parser)
        throws IOException, XmlPullParserException
    {
        String result = null;
        for (int i = 0; i < parser.getAttributeCount(); i++)
            if (parser.getAttributeName(i).equals("ePubTarget"))
            {
                result = parser.getAttributeValue(i);
                break;
            }
        return result;
    }

    private static String readFile(XmlPullParser parser)
        throws IOException, XmlPullParserException
    {
        String result = null;
        for (int i = 0; i < parser.getAttributeCount(); i++)
            if (parser.getAttributeName(i).equals("file"))
            {
                result = parser.getAttributeValue(i);
                break;
            }
        return result;
    }

    private void parseArticles(XmlPullParser parser)
        throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, namespace, "Articles");
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Article"))
            {
                parseArticle(parser);
            }
            else
            {
                skipElement(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "Articles");
    }

    private void parseArticle(XmlPullParser parser)
        throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, namespace, "Article");
        String href = readFile(parser);
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = parser.getName();
            if (href != null && name.equals("title"))
            {
                String title = parser.nextText();
                articleTitles.put(href, title);
            }
            else
            {
                skipElement(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, namespace, "Article");
    }

    /**
     * Skip an unhandled tag including all of its children.
     */
    private static void skipElement(XmlPullParser parser)
        throws XmlPullParserException, IOException
    {
        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0)
        {
            switch (parser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
