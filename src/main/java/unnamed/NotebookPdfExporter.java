/*
 * Builds an A4 PDF of notes with the com.lowagie PDF library and writes it to external storage.
 * Callers fill notesByPage through putNotes, then call export. export writes a title page with the
 * header, subheader and, when a document is loaded, a rendered page image, and registers a
 * numbered footer. It then emits one or more PDF pages per note group. Each group gets a ruled
 * left column holding a thumbnail of its source page, plus a single-column table of text and image
 * note cells. Colours come from getNoteColorRes and page bitmaps from renderPage.
 */
package unnamed;

import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.classes.model.user.User;

import harmony.java.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class NotebookPdfExporter {

    /**
     * Note lists keyed by page index. SparseArray keeps keys in ascending order, so export emits
     * groups sorted by index, and putting an existing index replaces its earlier list.
     */
    private final SparseArray<ArrayList<Note>> notesByPage = new SparseArray<>();
    /**
     * A4 in points, 595 by 842; every layout figure below derives from it.
     */
    private final Rectangle             pageSize      = PageSize.A4;
    /**
     * Light red stroke used for the two vertical column lines.
     */
    private final Color                 highlightColor;

    private final Context               context;
    private final License               license;
    private final DocumentHolder documentHolder;
    private final User                  user;

    /**
     * Day, abbreviated month and four-digit year, with month names from the device's default
     * locale; used by both subheader and footer.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

    /**
     * The user is looked up once here, so the header and footer name whoever was signed in at
     * construction.
     */
    public NotebookPdfExporter(Context context, License license, DocumentHolder documentHolder) {
        this.highlightColor = new Color(255, 153, 153);
        this.context = context;
        this.license = license;
        this.user = AccountManager.getUser(context);
        this.documentHolder = documentHolder;
    }

    /**
     * The list is kept as passed and only read when export runs, so it should be complete by then.
     */
    public final void putNotes(int index, ArrayList<Note> notes) {
        notesByPage.put(index, notes);
    }

    public final String export() throws Exception {
        // A sixth of the page width, about 99.2pt on A4, forms the left thumbnail column.
        float columnWidth = this.pageSize.getWidth() / 6;

        String sep = File.separator;
        String fileName = String.format(this.context.getString(R.string.notebook_share_pdf_filename), this.license.getDocument().getTitle());
        // Strips every character other than ASCII letters, digits, spaces and dots; a formatted
        // name "Café: Notes.pdf" becomes "Caf Notes.pdf".
        fileName = fileName.replaceAll("[^a-zA-Z0-9 .]+", "");

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String filePath = root + sep + "tablisto";
        File outDirectory = new File(filePath);
        // mkdirs also creates missing parent folders and leaves an existing folder as it is.
        outDirectory.mkdirs();
        File outFile = new File(outDirectory, fileName);
        // The returned path is built from the same pieces as outFile.
        String result = filePath + sep + fileName;

        // Margins in points: 36 left, 36 right, 72 top and 36 bottom.
        com.lowagie.text.Document document = new com.lowagie.text.Document(
                this.pageSize,
                36.0f,
                36.0f,
                36.0f * 2.0f,
                36.0f);
        // Opened before the try, so a FileNotFoundException here leaves nothing to close; from
        // here on the finally block closes it.
        FileOutputStream outStream = new FileOutputStream(outFile);
        try {
        PdfWriter writer = PdfWriter.getInstance(document, outStream);

        // The document must be open before getDirectContent is used or content is added.
        document.open();

        PdfContentByte cb = writer.getDirectContent();
        // Header content lands on the first page, and the footer is registered before the page
        // break below.
        this.drawHeader(document, cb);
        this.addFooter(document);

        // The new margins apply from the next page; the left margin is half a column, about
        // 49.6pt.
        document.setMargins(columnWidth * 0.5f, -50, 36.0f, 36.0f);
        // Restarts page counting so the first notes page, reached by the newPage that follows, is
        // numbered 1 in the footer.
        document.resetPageCount();
        document.newPage();

        if (this.notesByPage.size() != 0) {
            for (int nbPage = 0; nbPage < this.notesByPage.size(); nbPage++) {
                // Keys are page indexes. With a loaded document, each key is replaced by that
                // page's pageNumber, which the thumbnail then renders and labels.
                int pageNumber = this.notesByPage.keyAt(nbPage);
                if (this.documentHolder.document != null) {
                    pageNumber = this.documentHolder.document.getPage(pageNumber).pageNumber;
                }
                ArrayList<Note> notes = this.notesByPage.valueAt(nbPage);
                // Draws on the current page's direct content, so it must follow the page break for
                // this group.
                this.drawGridLines(cb, columnWidth);

                // Width: 99.2 - 14 = 85.2, truncated to 85pt. Height keeps the A4 ratio: 842 * 85
                // / 595 = 120.28, truncated to 120pt.
                int columnCellWidth = (int) (columnWidth - 10.0 - 4.0);
                int cellHeight = (int) (this.pageSize.getHeight() * (columnCellWidth / this.pageSize.getWidth()));

                if (this.documentHolder.document != null) {
                    drawThumbnail(cb, pageNumber, columnCellWidth, cellHeight, columnWidth);
                }

                // One column, with rows sized to the list, although skipped notes add no cell.
                Table table = new Table(1, notes.size());
                // Keeps each cell whole, moving it to the next page rather than splitting it.
                table.setCellsFitPage(true);
                table.disableBorderSide(Rectangle.TOP);
                table.disableBorderSide(Rectangle.BOTTOM);
                table.disableBorderSide(Rectangle.LEFT);
                table.disableBorderSide(Rectangle.RIGHT);
                table.setPadding(10.0f);
                table.setSpacing(10.0f);

                Cell cell;
                for (Note note : notes) {
                    // Types 1, 2 and 4 with non-null contents become text cells, type 3 becomes an
                    // image cell, and any other type is left out.
                    if (note.getNoteType() == 4 ||
                            note.getNoteType() == 1 ||
                            note.getNoteType() == 2) {
                        if (note.getContents() != null) {
                            cell = this.createNoteCell(note);
                            table.addCell(cell);
                        }
                    }else if (note.getNoteType() == 3) {
                        cell = this.createImageCell(note);
                        table.addCell(cell);
                    }
                }

                // A long table flows onto further pages, which keep the new margins but get no
                // grid lines or thumbnail.
                document.add(table);

                // Breaks between groups but not after the last one, so the file does not end on a
                // blank page.
                if (nbPage != this.notesByPage.size() - 1) {
                    document.newPage();
                }
            }

        }
        } finally {
            // The document is only open if document.open ran. The inner finally closes the stream
            // even when closing the document throws.
            try {
                if (document.isOpen()) {
                    document.close();
                }
            } finally {
                outStream.close();
            }
        }
        return result;
    }

    /**
     * Decodes the file and, when it exceeds 70% of the page width or height, scales it to fit that
     * box with its aspect ratio kept. It then JPEG-encodes the result at quality 100. Bitmap
     * pixels are compared directly with page points.
     */
    private Image loadScaledImage(String fileName) throws BadElementException, IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // decodeFile returns null for a missing or undecodable file, and getWidth below then
        // throws NullPointerException.
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        float fMaxWidthRatio = 0.7f;
        float fMaxHeightRatio = 0.7f;
        // The box is 416.5 by 589.4 on A4.
        float fMaxWidth = this.pageSize.getWidth() * fMaxWidthRatio;
        float fMaxHeight = this.pageSize.getHeight() * fMaxHeightRatio;
        int w;
        int h;
        if (bitmap.getWidth() > fMaxWidth || bitmap.getHeight() > fMaxHeight) {
            float fWidth = bitmap.getWidth();
            float fHeight = bitmap.getHeight();
            if (bitmap.getWidth() > fMaxWidth || bitmap.getHeight() > fMaxHeight) {
                // Fits the limiting side. A 2000x1000 bitmap (ratio 0.5) gives 416.5 * 0.5 =
                // 208.25, within 589.4, so it becomes 416.5x208.25. A 1000x3000 bitmap (ratio 3)
                // would need 1249.5, so height caps at 589.4 and width becomes 196.5.
                float fAspectRatio = (float) bitmap.getHeight() / bitmap.getWidth();
                if (fMaxWidth * fAspectRatio <= fMaxHeight) {
                    fWidth = fMaxWidth;
                    fHeight = fAspectRatio * fWidth;
                } else {
                    fWidth = fMaxHeight / fAspectRatio;
                    fHeight = fMaxHeight;
                }
            }

            Matrix m = new Matrix();
            // Separate x and y factors, which are equal up to rounding because the aspect ratio
            // was kept.
            m.setScale(fWidth / bitmap.getWidth(), fHeight / bitmap.getHeight());

            // Truncation drops fractional pixels, so 416.5x208.25 becomes 416x208.
            w = (int) fWidth;
            h = (int) fHeight;
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bitmap, m, null);

            // JPEG stores no alpha channel.
            result.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        }else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        }


        return Image.getInstance(stream.toByteArray());
    }

    /**
     * Renders the page at the cell size and embeds it as a PNG at the top of the left column. It
     * then centres a page label under the image.
     */
    private void drawThumbnail(PdfContentByte cb, int pageNumber, float hCellWidth, float hCellHeight, float columnWidth)
            throws DocumentException, IOException {
        ByteArrayOutputStream drawable = new ByteArrayOutputStream();
        Bitmap bitmap = this.renderPage(pageNumber, (int) hCellWidth, (int) hCellHeight);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, drawable);

        Image pageThumbnail = Image.getInstance(drawable.toByteArray());
        pageThumbnail.setBorderWidth(1.0f);
        // Only the top and bottom edges get the 1pt black border.
        pageThumbnail.enableBorderSide(Rectangle.NO_BORDER);
        pageThumbnail.enableBorderSide(Rectangle.TOP);
        pageThumbnail.enableBorderSide(Rectangle.BOTTOM);
        pageThumbnail.enableBorderSide(Rectangle.BOTTOM);
        pageThumbnail.setBorderColor(new Color(0,0,0));

        // Bottom y of the thumbnail: 842 - 120 - 72 = 650, so its top sits 72pt below the page
        // top.
        int cellMarginTop = (int) (this.pageSize.getHeight() - hCellHeight - 72);

        // Centres the image in the column: (99.2 - 85) / 2 = 7.1, truncated to 7.
        int xPos = (int) ((columnWidth - hCellWidth) / 2);
        // The matrix scales the image to hCellWidth by hCellHeight points, placed at (xPos,
        // cellMarginTop).
        cb.addImage(pageThumbnail, hCellWidth, 0, 0, hCellHeight, xPos, cellMarginTop);

        // The PNG bytes already hold the pixels, so the bitmap is freed here.
        bitmap.recycle();
        cb.beginText();
        cb.setFontAndSize(com.lowagie.text.pdf.BaseFont.createFont("Helvetica", "Cp1252", false), 12);
        // The label is centred at x 49 and sits 15pt below the thumbnail, at y 635 on A4.
        int xPosPageIndicator = (int) (columnWidth * 0.5f);
        cb.showTextAligned(Element.ALIGN_CENTER,
                String.format(this.context.getString(R.string.notebook_share_pdf_thumbnail_pageindicator), pageNumber),
                xPosPageIndicator,
                cellMarginTop - 15,
                0);
        cb.endText();
        // Verifies that every text and state block opened on cb has been closed.
        cb.sanityCheck();
    }

    /**
     * Builds a borderless cell holding the note text, with a background from getNoteColorRes. Type
     * 4 notes are cut to a configured word count. Type 4 style 4 notes are underlined and shown on
     * grey instead.
     */
    private Cell createNoteCell(Note note) throws DocumentException {
        int color = ContextCompat.getColor(this.context, getNoteColorRes(note));

        // Splits the ARGB int into RGB and drops alpha; 0xFFFFCC00 gives 255, 204, 0.
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color) & 0xFF;

        Color c;
        String contents = note.getContents();
        if (note.getNoteType() == 4) {
            int maxWordCount = this.context.getResources().getInteger(R.integer.reader_notes_copy_max_wordcount);
            contents = DimensionUtils.truncateWords(note.getContents(), maxWordCount);
        }

        Chunk chunk = new Chunk(contents);
        Paragraph p1 = new Paragraph(chunk);
        Phrase phrase1= new Phrase(chunk);
        Cell cell = new Cell(phrase1);

        p1.setSpacingAfter(20);
        p1.getFont().setSize(11);

        cell.setBorderColor(new Color(255,255,255));
        cell.disableBorderSide(Rectangle.TOP);
        cell.disableBorderSide(Rectangle.BOTTOM);
        cell.disableBorderSide(Rectangle.LEFT);
        cell.disableBorderSide(Rectangle.RIGHT);

        // An all-zero RGB, such as android transparent 0x00000000, leaves the cell without a
        // background.
        if (red > 0 || green > 0 || blue > 0) {
            c = new Color(red, green, blue);
            // The style colour becomes a 1pt underline 3pt below the baseline, and the background
            // switches to PdfNoteGrey.
            if (note.getNoteType() == 4 && note.getStyle() == 4) {
                chunk.getFont().setSize(11);
                chunk.setUnderline(c,
                        1f,
                        0f,
                        -3f,
                        0f,
                        PdfContentByte.LINE_CAP_PROJECTING_SQUARE);

                color = ContextCompat.getColor(this.context, R.color.PdfNoteGrey);

                red = (color >> 16) & 0xFF;
                green = (color >> 8) & 0xFF;
                blue = (color) & 0xFF;
                c = new Color(red, green, blue);
            }
            cell.setBackgroundColor(c);
        }

        return cell;
    }

    /**
     * Builds a light-grey, borderless cell with the note's scaled image, followed by a 10pt source
     * line naming the document title and EAN.
     */
    private Cell createImageCell(Note note) throws BadElementException, IOException {
        Resources resources = this.context.getResources();
        String source = String.format(
                resources.getString(R.string.notebook_share_pdf_image_sourcereference),
                this.license.getDocument().getTitle(),
                this.license.getDocument().getEAN());

        String imgFileName = note.getImageFileName();
        char sep = File.separatorChar;
        // A bare name like note_12.jpg is resolved in the notes-images folder for the license user
        // and the note's document. A name containing a separator is used as it is.
        if (!imgFileName.contains(sep + "")) {
            imgFileName = AppConfig.getNotesImagesPath(this.license.getUser().getUid(), note.getDocumentEAN(), note.getDocumentEANPart2()) + imgFileName;
        }
        Image image = this.loadScaledImage(imgFileName);
        image.setSpacingAfter(30);
        // Zero offsets keep the image on the text line without shifting it.
        Chunk inlineImage = new Chunk(image, 0, 0);

        Cell cell = new Cell(inlineImage);
        cell.setBackgroundColor(new Color(244,244,244));

        Chunk wwwRef = new Chunk("\n" + source);
        wwwRef.getFont().setSize(10);
        cell.addElement(wwwRef);
        cell.disableBorderSide(Rectangle.TOP);
        cell.disableBorderSide(Rectangle.BOTTOM);
        cell.disableBorderSide(Rectangle.LEFT);
        cell.disableBorderSide(Rectangle.RIGHT);

        return cell;
    }

    /**
     * Two lines at x = columnWidth and 4pt left of it (99.2 and 95.2 on A4) mark off the thumbnail
     * column. They run up to twice the page height, and the page edge crops them.
     */
    private void drawGridLines(PdfContentByte cb, float columnWidth) {
        cb.setColorStroke(this.highlightColor);
        // Width 0 requests the thinnest line the viewer can draw.
        cb.setLineWidth(0);
        cb.moveTo(columnWidth, 0.0f);
        cb.lineTo(columnWidth, this.pageSize.getHeight() * 2.0f);
        cb.moveTo(columnWidth - 4, 0);
        cb.lineTo(columnWidth - 4, this.pageSize.getHeight() * 2.0f);
        cb.stroke();
    }

    /**
     * Adds a centred paragraph with the 14pt header and the bold 20pt title. It then adds the page
     * watermark when a document is loaded, and writes the date and user subheader at a fixed spot.
     */
    private void drawHeader(com.lowagie.text.Document document, PdfContentByte cb) throws DocumentException, IOException {
        Resources resources = context.getResources();
        // The [app_name] placeholder is filled before formatting, so format only receives the
        // title and EAN.
        String header = String.format(
                resources.getString(R.string.notebook_share_pdf_title_header).replace(
                        "[app_name]",
                        context.getString(R.string.app_name)),
                this.license.getDocument().getTitle(),
                this.license.getDocument().getEAN());

        String title = this.license.getDocument().getTitle();
        String subheader = String.format(context.getString(R.string.notebook_share_pdf_title_footer),
                this.dateFormat.format(new Date()),
                this.user.getUserName());

        com.lowagie.text.pdf.BaseFont bfTimes = com.lowagie.text.pdf.BaseFont.createFont("Helvetica", "Cp1252", false);

        Paragraph p1 = new Paragraph();
        p1.setAlignment(Element.ALIGN_CENTER);

        Chunk chunk = new Chunk(header);
        chunk.getFont().setSize(14);
        p1.add(chunk);

        chunk = new Chunk(title);
        chunk.getFont().setSize(20);
        chunk.getFont().setStyle(Font.BOLD);
        p1.add(chunk);

        document.add(p1);

        if (this.documentHolder.document != null) {
            document.add(createWatermark());
        }

        cb.beginText();
        cb.setFontAndSize(bfTimes, 12);
        float xPos = this.pageSize.getWidth() / 2;
        // Absolute placement, centred at x 297.5 and 50pt above the page bottom, outside the text
        // flow.
        cb.showTextAligned(Element.ALIGN_CENTER, subheader, xPos, 50, 0);
        cb.endText();
        cb.sanityCheck();
    }

    /**
     * HeaderFooter puts the page number between its two phrases. pageFooterEnd comes before the
     * number, and the 7pt date, title, EAN and user line come after it.
     */
    private void addFooter(com.lowagie.text.Document document) {
        String pageFooterStart = String.format(
                this.context.getString(R.string.notebook_share_pdf_footer),
                this.dateFormat.format(new Date()),
                this.license.getDocument().getTitle(),
                this.license.getDocument().getEAN(),
                this.user.getUserName());
        String pageFooterEnd = this.context.getString(R.string.notebook_share_pdf_footer_pageindicator);

        Phrase footer = new Phrase(pageFooterStart);
        footer.getFont().setSize(7);
        HeaderFooter watermark = new HeaderFooter(new Phrase(pageFooterEnd), footer);
        watermark.setAlignment(Element.ALIGN_CENTER);
        // Leaves the footer with no rule above or below.
        watermark.disableBorderSide(Rectangle.TOP);
        watermark.disableBorderSide(Rectangle.BOTTOM);

        document.setFooter(watermark);
    }

    /**
     * Renders the page whose pageNumber belongs to document page 1 at half the page size, 297 by
     * 421. It pins the image at (149, 211), centring it on the title page.
     */
    private Image createWatermark() throws BadElementException, IOException {
        int pageCount = this.documentHolder.document.getPage(1).pageNumber;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int halfPageWidth = (int) this.pageSize.getWidth() / 2;
        int halfPageHeight = (int) this.pageSize.getHeight() / 2;
        Bitmap bitmap = renderPage(pageCount, halfPageWidth, halfPageHeight);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        Image image = Image.getInstance(stream.toByteArray());

        image.setAbsolutePosition(
                (int) (this.pageSize.getWidth() / 2) - halfPageWidth / 2,
                (int) (this.pageSize.getHeight() / 2) - halfPageHeight / 2);


        return image;
    }

    /**
     * Uses the singleton DocumentHolder's document, not the documentHolder passed to the
     * constructor.
     */
    private Bitmap renderPage(final int pageNumber, int canvasWidth, int canvasHeight) {
        // Display metrics and the requested size in pixels are passed to the shared page renderer.
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        com.radaee.pdf.Document document = DocumentHolder.getInstance().document.document;
        AppConfig.getFolderPath(this.user.getUid(), this.license.getUid());

        return PdfBitmapRenderer.renderPage(displayMetrics, document, pageNumber, canvasWidth, canvasHeight, false);
    }

    /**
     * Picks a colour resource from the note type. Type 1 is blue for author type 2 and yellow
     * otherwise, and types 3 and 7 are transparent. Type 4 is green, purple, yellow or the
     * underline colour for styles 1 to 4, and yellow for other styles. Type 5 is blue, and any
     * other type, including 2, is grey.
     */
    private static int getNoteColorRes(Note note) {
        switch (note.getNoteType()) {
            case 1:
                if (note.getAuthorType() == 2) {
                    return R.color.NoteBlue;
                } else {
                    return R.color.NoteYellow;
                }
            case 3:
            case 7:
                return android.R.color.transparent;
            case 4:
                switch (note.getStyle()) {
                    case 1:
                        return R.color.PdfNoteGreen;
                    case 2:
                        return R.color.PdfNotePurple;
                    case 3:
                        return R.color.PdfNoteYellow;
                    case 4:
                        return R.color.TextSelectionUnderlined;
                }
                return R.color.PdfNoteYellow;
            case 5:
                return R.color.NoteBlue;
        }

        return R.color.PdfNoteGrey;
    }
}
