// Replacement for the app's backend server (which can't be had here), written from the app's calls.
// This part makes the files the server hands out: the document zips in the layout the app unzips
// (UnzipTask, AppConfig.getDocumentPath: "<file_name_document_without_extension>.pdf|.epub", and for
// audiobooks "<json_structure_filename>" plus "audio/<file>" as AudioBook reads them), covers, banner
// images and small PDF pages. Everything is generated at start, nothing is kept on disk.
package backend;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

final class DocumentFiles {

    /** Names the app looks for inside a downloaded zip; they match config_release.properties. */
    static final String DOCUMENT_NAME = "document";
    static final String STRUCTURE_JSON = "structure.json";

    /** PDFBox reports each standard font it maps to a system font; kept quiet here (held so the level stays). */
    private static final java.util.logging.Logger PDFBOX_LOG = java.util.logging.Logger.getLogger("org.apache.pdfbox");

    static {
        PDFBOX_LOG.setLevel(java.util.logging.Level.SEVERE);
    }

    private DocumentFiles() {
    }

    /** The zip for one document, full or sample, in the layout the app unzips into its licence folder. */
    static byte[] documentZip(BackendState.Doc doc, boolean sample, String linkUrl) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        if ("pdf".equals(doc.fileType)) {
            entries.put(DOCUMENT_NAME + ".pdf", pdf(doc.title, doc.authorNames(), doc.chapters, sample ? 2 : doc.chapters.length, linkUrl));
            entries.put(DOCUMENT_NAME + ".repub", reflowableEpub(doc, sample ? 2 : doc.chapters.length)); // the pages' articles as text
            // page 1's overlay: a box below the web link opens the second article (its resource id in the repub)
            entries.put("items.json", "{\"1\":[{\"type\":\"ShapeLink\",\"icon\":\"repub\",\"x\":38,\"y\":360,\"w\":330,\"h\":40,\"title\":\"ch2\"}]}".getBytes(StandardCharsets.UTF_8));
        } else if ("audio".equals(doc.fileType)) {
            StringBuilder json = new StringBuilder("{\"title\":\"" + doc.title + "\",\"cover\":\"cover.png\",\"sections\":[");
            int count = sample ? 1 : doc.chapters.length;
            for (int i = 0; i < count; i++) {
                String file = String.format("%02d.wav", i + 1);
                json.append(i > 0 ? "," : "").append("{\"a\":\"").append(file).append("\",\"t\":\"").append(doc.chapters[i]).append("\",\"p\":").append(i).append('}');
                entries.put("audio/" + file, wav(3.0, 330 + 110 * i));
            }
            json.append("]}");
            entries.put(STRUCTURE_JSON, json.toString().getBytes(StandardCharsets.UTF_8));
            entries.put("cover.png", cover(doc, 300, 300));
        } else if (doc.fixedLayout) {
            entries.put(DOCUMENT_NAME + ".epub", fixedLayoutEpub(doc, sample ? 1 : doc.chapters.length));
        } else {
            entries.put(DOCUMENT_NAME + ".epub", reflowableEpub(doc, sample ? 1 : doc.chapters.length));
        }
        return zip(entries, false);
    }

    /** A few pages of text with an outline entry per page, a web link on page 1 and a link back to page 1 on the last. */
    static byte[] pdf(String title, String author, String[] chapters, int pageCount, String linkUrl) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDDocumentInformation info = new PDDocumentInformation();
            info.setTitle(title);
            info.setAuthor(author);
            document.setDocumentInformation(info);
            PDDocumentOutline outline = new PDDocumentOutline();
            document.getDocumentCatalog().setDocumentOutline(outline);
            PDPage first = null;
            for (int i = 0; i < pageCount; i++) {
                PDPage page = new PDPage(PDRectangle.A5);
                document.addPage(page);
                if (first == null) {
                    first = page;
                }
                try (PDPageContentStream cs = new PDPageContentStream(document, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA_BOLD, 16);
                    cs.newLineAtOffset(40, 540);
                    cs.showText(title);
                    cs.setFont(PDType1Font.HELVETICA_BOLD, 13);
                    cs.newLineAtOffset(0, -30);
                    cs.showText(chapters[i % chapters.length]);
                    cs.setFont(PDType1Font.HELVETICA, 11);
                    for (int line = 0; line < 12; line++) {
                        cs.newLineAtOffset(0, -18);
                        cs.showText("Page " + (i + 1) + ", line " + (line + 1) + ": the tide comes in and the boats go out.");
                    }
                    cs.newLineAtOffset(0, -30);
                    cs.showText(i == 0 ? "More about this issue: " + linkUrl : i == pageCount - 1 ? "Back to the first page" : "- " + (i + 1) + " -");
                    cs.endText();
                }
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle(chapters[i % chapters.length]);
                item.setDestination(page);
                outline.addLast(item);
                if (i == 0 || (i == pageCount - 1 && pageCount > 1)) {
                    PDAnnotationLink link = new PDAnnotationLink();
                    link.setRectangle(new PDRectangle(38, 540 - 30 - 12 * 18 - 34, 330, 16));
                    PDBorderStyleDictionary border = new PDBorderStyleDictionary();
                    border.setWidth(0);
                    link.setBorderStyle(border);
                    if (i == 0) {
                        PDActionURI action = new PDActionURI();
                        action.setURI(linkUrl);
                        link.setAction(action);
                    } else {
                        PDPageFitDestination destination = new PDPageFitDestination();
                        destination.setPage(first);
                        link.setDestination(destination);
                    }
                    page.getAnnotations().add(link);
                }
            }
            outline.openNode();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    static byte[] reflowableEpub(BackendState.Doc doc, int chapterCount) throws IOException {
        Map<String, byte[]> e = epubStart();
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        StringBuilder nav = new StringBuilder();
        for (int i = 1; i <= chapterCount; i++) {
            String name = "chapter" + i + ".xhtml";
            manifest.append("<item id=\"ch").append(i).append("\" href=\"").append(name).append("\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"ch").append(i).append("\"/>");
            nav.append(navPoint(i, doc.chapters[i - 1], name));
            StringBuilder body = new StringBuilder("<h1>").append(doc.chapters[i - 1]).append("</h1>");
            for (int p = 1; p <= 8; p++) {
                body.append("<p>Chapter ").append(i).append(", paragraph ").append(p)
                        .append(". The keeper wrote another letter while the lamp turned slowly above him, and the sea went on talking to the rocks below.</p>");
            }
            if (i == 1) { // links to the next chapter and to the web, an image and a video
                body.append("<p><a href=\"chapter2.xhtml\">Next letter</a> <a href=\"https://example.com/lighthouses\">Lighthouses</a></p>")
                        .append("<img src=\"images/cover.png\" alt=\"cover\"/><video src=\"video/lamp.mp4\" width=\"320px\" height=\"240px\"/>");
            }
            e.put("OEBPS/" + name, xhtml(doc.chapters[i - 1], "", body.toString()));
        }
        e.put("OEBPS/video/lamp.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        e.put("OEBPS/style.css", "body{font-family:serif;margin:1em}h1{font-size:1.4em}".getBytes(StandardCharsets.UTF_8));
        e.put("OEBPS/images/cover.png", cover(doc, 400, 600));
        e.put("OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">"
                + metadata(doc, "<meta name=\"cover\" content=\"cover\"/>")
                + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>"
                + "<item id=\"cover\" href=\"images/cover.png\" media-type=\"image/png\"/>"
                + "<item id=\"video\" href=\"video/lamp.mp4\" media-type=\"video/mp4\"/>" + manifest + "</manifest>"
                + "<spine toc=\"ncx\">" + spine + "</spine></package>").getBytes(StandardCharsets.UTF_8));
        e.put("OEBPS/toc.ncx", ncx(doc, nav.toString()));
        return zip(e, true);
    }

    /** Pre-paginated pages with a viewport size; each page has a SMIL media overlay with a generated WAV. */
    static byte[] fixedLayoutEpub(BackendState.Doc doc, int pageCount) throws IOException {
        Map<String, byte[]> e = epubStart();
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        StringBuilder nav = new StringBuilder();
        StringBuilder durations = new StringBuilder();
        for (int i = 1; i <= pageCount; i++) {
            String page = "page" + i + ".xhtml";
            manifest.append("<item id=\"p").append(i).append("\" href=\"").append(page)
                    .append("\" media-type=\"application/xhtml+xml\" media-overlay=\"p").append(i).append("_mo\"/>")
                    .append("<item id=\"p").append(i).append("_mo\" href=\"page").append(i).append(".smil\" media-type=\"application/smil+xml\"/>")
                    .append("<item id=\"p").append(i).append("_audio\" href=\"audio/page").append(i).append(".wav\" media-type=\"audio/wav\"/>")
                    .append("<item id=\"p").append(i).append("_img\" href=\"images/page").append(i).append(".png\" media-type=\"image/png\"/>");
            spine.append("<itemref idref=\"p").append(i).append("\" properties=\"")
                    .append(i % 2 == 0 ? "page-spread-left" : "page-spread-right").append("\"/>"); // page 1 a lone right-hand page
            durations.append("<meta property=\"media:duration\" refines=\"#p").append(i).append("_mo\">0:00:02.000</meta>");
            nav.append(navPoint(i, doc.chapters[i - 1], page));
            String body = "<img src=\"images/page" + i + ".png\" style=\"position:absolute;left:0;top:0;width:600px;height:800px\" alt=\"\"/>"
                    + "<p style=\"position:absolute;left:60px;top:620px;font-size:32px\"><span id=\"t1\">" + doc.chapters[i - 1] + "</span> "
                    + "<span id=\"t2\">sails on.</span></p>";
            e.put("OEBPS/" + page, xhtml(doc.chapters[i - 1], "<meta name=\"viewport\" content=\"width=600, height=800\"/>", body));
            e.put("OEBPS/page" + i + ".smil", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\" version=\"3.0\"><body>"
                    + "<seq id=\"s" + i + "\" epub:textref=\"" + page + "\">"
                    + "<par id=\"par" + i + "a\"><text src=\"" + page + "#t1\"/><audio src=\"audio/page" + i + ".wav\" clipBegin=\"0:00:00.000\" clipEnd=\"0:00:01.000\"/></par>"
                    + "<par id=\"par" + i + "b\"><text src=\"" + page + "#t2\"/><audio src=\"audio/page" + i + ".wav\" clipBegin=\"0:00:01.000\" clipEnd=\"0:00:02.000\"/></par>"
                    + "</seq></body></smil>").getBytes(StandardCharsets.UTF_8));
            e.put("OEBPS/audio/page" + i + ".wav", wav(2.0, 440 + 60 * i));
            e.put("OEBPS/images/page" + i + ".png", picture(new Color(doc.color).brighter(), i));
        }
        e.put("OEBPS/style.css", "body{margin:0;padding:0}".getBytes(StandardCharsets.UTF_8));
        e.put("OEBPS/nav.xhtml", xhtml("Contents", "", "<nav xmlns:epub=\"http://www.idpf.org/2007/ops\" epub:type=\"toc\"><ol>"
                + nav.toString().replaceAll("<navPoint[^>]*><navLabel><text>([^<]*)</text></navLabel><content src=\"([^\"]*)\"/></navPoint>", "<li><a href=\"$2\">$1</a></li>")
                + "</ol></nav>"));
        e.put("OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\" prefix=\"rendition: http://www.idpf.org/vocab/rendition/#\">"
                + metadata(doc, "<meta property=\"rendition:layout\">pre-paginated</meta><meta property=\"rendition:spread\">auto</meta>"
                        + "<meta property=\"media:active-class\">-epub-media-overlay-active</meta>" + durations
                        + "<meta property=\"media:duration\">0:00:0" + (2 * pageCount) + ".000</meta>")
                + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                + "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest + "</manifest>"
                + "<spine toc=\"ncx\">" + spine + "</spine></package>").getBytes(StandardCharsets.UTF_8));
        e.put("OEBPS/toc.ncx", ncx(doc, nav.toString()));
        return zip(e, true);
    }

    private static Map<String, byte[]> epubStart() {
        Map<String, byte[]> e = new LinkedHashMap<>();
        e.put("mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
        e.put("META-INF/container.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>")
                .getBytes(StandardCharsets.UTF_8));
        return e;
    }

    private static String metadata(BackendState.Doc doc, String extra) {
        return "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">"
                + "<dc:identifier id=\"bookid\">urn:isbn:" + doc.ean + "</dc:identifier><dc:title>" + doc.title + "</dc:title>"
                + "<dc:creator>" + doc.authorNames() + "</dc:creator><dc:publisher>" + doc.publisher.name + "</dc:publisher>"
                + "<dc:language>" + doc.language + "</dc:language>"
                + "<meta property=\"dcterms:modified\">2024-01-01T00:00:00Z</meta>" + extra + "</metadata>";
    }

    private static String navPoint(int order, String label, String src) {
        return "<navPoint id=\"np" + order + "\" playOrder=\"" + order + "\"><navLabel><text>" + label
                + "</text></navLabel><content src=\"" + src + "\"/></navPoint>";
    }

    private static byte[] ncx(BackendState.Doc doc, String navPoints) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                + "<head><meta name=\"dtb:uid\" content=\"urn:isbn:" + doc.ean + "\"/></head><docTitle><text>" + doc.title
                + "</text></docTitle><navMap>" + navPoints + "</navMap></ncx>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] xhtml(String title, String head, String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title
                + "</title>" + head + "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** The "mimetype" entry of an EPUB goes first and uncompressed. */
    static byte[] zip(Map<String, byte[]> entries, boolean epub) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(entry.getKey());
                if (epub && "mimetype".equals(entry.getKey())) {
                    CRC32 crc = new CRC32();
                    crc.update(entry.getValue());
                    ze.setMethod(ZipEntry.STORED);
                    ze.setSize(entry.getValue().length);
                    ze.setCompressedSize(entry.getValue().length);
                    ze.setCrc(crc.getValue());
                }
                zip.putNextEntry(ze);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** 16-bit mono PCM at 8 kHz: a tone that fades in and out. */
    static byte[] wav(double seconds, double frequency) {
        int rate = 8000;
        int samples = (int) (seconds * rate);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate * 2, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        writeAscii(out, "data");
        writeInt(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            double envelope = Math.min(1.0, Math.min(i, samples - i) / (rate * 0.1));
            writeInt(out, (int) (Math.sin(2 * Math.PI * frequency * i / rate) * 8000 * envelope), 2);
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    static byte[] cover(BackendState.Doc doc, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = new Color(doc.color);
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(255, 255, 255, 200));
        g.fillRect(0, height / 3, width, height / 4);
        text(g, doc.title, doc.authorNames(), width, height / 3, height / 4);
        g.dispose();
        return png(image);
    }

    /** A plain picture for banners, avatars and the fixed-layout pages: one solid shape on a plain ground. */
    static byte[] picture(Color color, int seed) throws IOException {
        return png(drawPicture(color, seed, 600, 800, null, null));
    }

    static byte[] picture(Color color, int seed, int width, int height, String title, String subtitle) throws IOException {
        return png(drawPicture(color, seed, width, height, title, subtitle));
    }

    private static BufferedImage drawPicture(Color color, int seed, int width, int height, String title, String subtitle) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(255, 200, 60));
        int size = Math.min(width, height) / 5;
        g.fillOval(width * (1 + seed % 3) / 5, height / 8, size, size);
        if (title != null) {
            text(g, title, subtitle, width, height / 3, height / 4);
        }
        g.dispose();
        return image;
    }

    /** Text needs fonts; on a machine without any the picture is kept without it. */
    private static void text(Graphics2D g, String title, String subtitle, int width, int top, int band) {
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(new Color(30, 30, 30));
            int size = Math.max(10, band / 5);
            do {
                g.setFont(new Font(Font.SERIF, Font.BOLD, size--));
            } while (size > 6 && g.getFontMetrics().stringWidth(title) > width * 6 / 7);
            g.drawString(title, width / 14, top + band / 2);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, band / 8)));
            g.drawString(subtitle == null ? "" : subtitle, width / 14, top + band * 4 / 5);
        } catch (RuntimeException | Error e) {
            // no fonts: the picture stays without text
        }
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
