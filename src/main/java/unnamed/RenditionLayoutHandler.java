package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class RenditionLayoutHandler extends DefaultHandler
{
    boolean inMetaLayout = false;

    String renditionLayout = null;

    @Override
    public final void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException
    {
        if ("meta".equals(localName))
        {
            String property = attributes.getValue("property");
            if ((name.equalsIgnoreCase("meta")) && ("rendition:layout".equalsIgnoreCase(property)))
            {
                inMetaLayout = true;
            }
        }
    }

    @Override
    public final void characters(char ch[], int start, int length) throws SAXException
    {
        if (inMetaLayout)
        {
            renditionLayout = new String(ch, start, length);
            inMetaLayout = false;
        }
    }

}
