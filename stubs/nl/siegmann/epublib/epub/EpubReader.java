// Replacement for the epublib fork the app was built with (the served epublib-core lacks these members),
// written from the app's calls: only the classes and members the app calls.
package nl.siegmann.epublib.epub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TableOfContents;
import nl.siegmann.epublib.service.MediatypeService;

import org.jsoup.Jsoup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an EPUB zip: META-INF/container.xml, the package document (title, cover, manifest with its
 * media-overlay attributes, spine with its page spreads), the NCX table of contents (the EPUB 3 nav
 * document when there is no NCX) and META-INF/encryption.xml. Resources are read from the zip on demand.
 * <p>
 * The rights and key the app passes in are kept, but no resource is decrypted: nothing on the app's side
 * says which algorithm the DRM used, so encrypted resources are handed out as stored.
 */
public class EpubReader {

    private final byte[] rights;
    private final byte[] key;
    private String packageHref;

    public EpubReader(byte[] rights, byte[] key) {
        this.rights = rights;
        this.key = key;
    }

    /** Folder of the package document inside the zip, without a trailing "/" ("" at the root). */
    public String getPackageHref() {
        return packageHref;
    }

    /**
     * Reads the book; its audio and video files are extracted into filesPath (as laid out in the zip)
     * unless filesPath is null. Resources use the given encoding as their input encoding.
     */
    public Book readEpub(ZipFile zipFile, String filesPath, String encoding) throws IOException {
        try {
            return read(zipFile, filesPath, encoding == null ? "UTF-8" : encoding);
        } catch (SAXException e) {
            throw new IOException(e);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    private Book read(ZipFile zipFile, String filesPath, String encoding)
            throws IOException, SAXException, ParserConfigurationException {
        String opfPath = findPackagePath(zipFile);
        ZipEntry opfEntry = zipFile.getEntry(opfPath);
        if (opfEntry == null) {
            throw new IOException("No package document in epub: " + opfPath);
        }
        String folder = parentPath(opfPath);
        packageHref = folder;

        Set<String> encryptedPaths = readEncryptedPaths(zipFile);
        Element opf = parse(zipFile, opfEntry).getDocumentElement();

        // manifest
        Resources resources = new Resources();
        String coverId = null;
        Resource coverImage = null;
        String ncxId = null;
        Resource nav = null;
        Map<String, String> pathsById = new HashMap<String, String>();
        for (Element item : elements(opf, "item")) {
            String path = resolve(folder, decode(item.getAttribute("href")));
            String href = toHref(folder, path);
            ZipEntry entry = zipFile.getEntry(path);
            if (entry == null) {
                continue;
            }
            String overlay = item.getAttribute("media-overlay");
            Resource resource = new Resource(zipFile, entry, item.getAttribute("id"), href, encoding,
                    encryptedPaths.contains(path), overlay.isEmpty() ? null : overlay);
            resources.add(resource);
            pathsById.put(resource.getId(), path);
            Set<String> properties = tokens(item.getAttribute("properties"));
            if (properties.contains("cover-image")) {
                coverImage = resource;
            }
            if (properties.contains("nav")) {
                nav = resource;
            }
            if ("application/x-dtbncx+xml".equals(item.getAttribute("media-type"))) {
                ncxId = item.getAttribute("id");
            }
        }
        for (Element meta : elements(opf, "meta")) {
            if ("cover".equals(meta.getAttribute("name"))) {
                coverId = meta.getAttribute("content");
            }
        }
        if (coverImage == null) {
            coverImage = resources.getById(coverId);
        }

        // spine
        ArrayList<SpineReference> spineReferences = new ArrayList<SpineReference>();
        for (Element spine : elements(opf, "spine")) {
            if (!spine.getAttribute("toc").isEmpty()) {
                ncxId = spine.getAttribute("toc");
            }
            for (Element itemref : elements(spine, "itemref")) {
                Resource resource = resources.getById(itemref.getAttribute("idref"));
                if (resource != null) {
                    int alignment = 0;
                    for (String property : tokens(itemref.getAttribute("properties"))) {
                        if (property.endsWith("page-spread-left")) {
                            alignment = 1;
                        } else if (property.endsWith("page-spread-right")) {
                            alignment = 2;
                        }
                    }
                    spineReferences.add(new SpineReference(resource, alignment));
                }
            }
        }

        // table of contents
        List<TOCReference> toc = new ArrayList<TOCReference>();
        Resource ncx = resources.getById(ncxId);
        if (ncx != null) {
            String ncxPath = pathsById.get(ncx.getId());
            Element navMap = first(parse(zipFile, zipFile.getEntry(ncxPath)).getDocumentElement(), "navMap");
            if (navMap != null) {
                toc = readNavPoints(navMap, resources, folder, parentPath(ncxPath));
            }
        } else if (nav != null) {
            org.jsoup.nodes.Document navDocument = Jsoup.parse(nav.getInputStream(), encoding, "");
            for (org.jsoup.nodes.Element navElement : navDocument.getElementsByTag("nav")) {
                if ("toc".equals(navElement.attr("epub:type"))) {
                    org.jsoup.nodes.Element list = navElement.children().select("ol").first();
                    if (list != null) {
                        toc = readNavList(list, resources, folder, parentPath(pathsById.get(nav.getId())));
                    }
                    break;
                }
            }
        }

        String title = "";
        for (Element element : elements(opf, "title")) {
            title = element.getTextContent().trim();
            break;
        }

        Resource opfResource = new Resource(zipFile, opfEntry, null, toHref(folder, opfPath), encoding, false, null);

        if (filesPath != null) {
            extractMedia(zipFile, filesPath);
        }

        return new Book(resources, new Spine(spineReferences), new TableOfContents(toc), title, coverImage, opfResource);
    }

    /** The package document's path from META-INF/container.xml; without one, the first .opf in the zip. */
    private static String findPackagePath(ZipFile zipFile) throws IOException, SAXException, ParserConfigurationException {
        ZipEntry container = zipFile.getEntry("META-INF/container.xml");
        if (container != null) {
            for (Element rootfile : elements(parse(zipFile, container).getDocumentElement(), "rootfile")) {
                return decode(rootfile.getAttribute("full-path"));
            }
        }
        for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
            String name = entries.nextElement().getName();
            if (name.endsWith(".opf")) {
                return name;
            }
        }
        throw new IOException("No package document in epub");
    }

    /** Zip paths of the resources META-INF/encryption.xml lists. */
    private static Set<String> readEncryptedPaths(ZipFile zipFile) throws IOException, SAXException, ParserConfigurationException {
        Set<String> paths = new HashSet<String>();
        ZipEntry encryption = zipFile.getEntry("META-INF/encryption.xml");
        if (encryption != null) {
            for (Element reference : elements(parse(zipFile, encryption).getDocumentElement(), "CipherReference")) {
                paths.add(resolve("", decode(reference.getAttribute("URI"))));
            }
        }
        return paths;
    }

    private static List<TOCReference> readNavPoints(Element parent, Resources resources, String folder, String tocFolder) {
        List<TOCReference> result = new ArrayList<TOCReference>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "navPoint".equals(localName(node))) {
                Element navPoint = (Element) node;
                Element label = first(navPoint, "navLabel");
                Element content = first(navPoint, "content");
                result.add(tocReference(label == null ? "" : label.getTextContent().trim(),
                        content == null ? "" : content.getAttribute("src"), resources, folder, tocFolder,
                        readNavPoints(navPoint, resources, folder, tocFolder)));
            }
        }
        return result;
    }

    private static List<TOCReference> readNavList(org.jsoup.nodes.Element list, Resources resources, String folder, String tocFolder) {
        List<TOCReference> result = new ArrayList<TOCReference>();
        for (org.jsoup.nodes.Element li : list.children()) {
            org.jsoup.nodes.Element link = li.children().select("a, span").first();
            org.jsoup.nodes.Element children = li.children().select("ol").first();
            result.add(tocReference(link == null ? "" : link.text().trim(), link == null ? "" : link.attr("href"),
                    resources, folder, tocFolder,
                    children == null ? new ArrayList<TOCReference>() : readNavList(children, resources, folder, tocFolder)));
        }
        return result;
    }

    /** src is relative to the table of contents' own folder (tocFolder, a zip path); the resource's title is its first entry's. */
    private static TOCReference tocReference(String title, String src, Resources resources, String folder,
                                             String tocFolder, List<TOCReference> children) {
        int hash = src.indexOf('#');
        String fragment = hash >= 0 ? src.substring(hash + 1) : null;
        String file = hash >= 0 ? src.substring(0, hash) : src;
        Resource resource = file.isEmpty() ? null
                : resources.getByHref(toHref(folder, resolve(tocFolder, decode(file))));
        if (resource != null && resource.getTitle() == null) {
            resource.setTitle(title);
        }
        return new TOCReference(title, resource, fragment, children);
    }

    private static void extractMedia(ZipFile zipFile, String filesPath) throws IOException {
        byte[] buffer = new byte[8192];
        for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            if (entry.isDirectory() || name.contains("..")
                    || !(MediatypeService.isAudioFile(name) || MediatypeService.isVideoFile(name))) {
                continue;
            }
            File file = new File(filesPath, name);
            if (file.exists() && file.length() == entry.getSize()) {
                continue;
            }
            file.getParentFile().mkdirs();
            InputStream in = zipFile.getInputStream(entry);
            OutputStream out = new FileOutputStream(file);
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        }
    }

    private static Document parse(ZipFile zipFile, ZipEntry entry) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // DTDs named by the documents (NCX, XHTML) are not fetched.
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        InputStream in = zipFile.getInputStream(entry);
        try {
            return builder.parse(in);
        } finally {
            in.close();
        }
    }

    /** Descendant elements by local name (any namespace prefix). */
    private static List<Element> elements(Element parent, String localName) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (localName.equals(localName(nodes.item(i)))) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static Element first(Element parent, String localName) {
        List<Element> result = elements(parent, localName);
        return result.isEmpty() ? null : result.get(0);
    }

    private static String localName(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static Set<String> tokens(String value) {
        Set<String> result = new HashSet<String>();
        for (String token : value.trim().split("\\s+")) {
            result.add(token);
        }
        return result;
    }

    private static String decode(String href) {
        try {
            return URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return href;
        }
    }

    private static String parentPath(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash) : "";
    }

    /** A zip path relative to the package folder when it lies inside it (as the app's hrefs are). */
    private static String toHref(String folder, String path) {
        return !folder.isEmpty() && path.startsWith(folder + "/") ? path.substring(folder.length() + 1) : path;
    }

    /** Zip path of href relative to folder, with "." and ".." taken out. */
    private static String resolve(String folder, String href) {
        List<String> parts = new ArrayList<String>();
        for (String part : (folder.isEmpty() ? href : folder + "/" + href).split("/")) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            path.append(path.length() == 0 ? "" : "/").append(part);
        }
        return path.toString();
    }
}
