/*
 * Turns a document JSON record into a Document linked with its License, and maps document type
 * codes and file extensions to labels and display names. parseDocument either fills a given
 * Document or creates one from the record's id and version. It then links the document and the
 * license both ways and attaches a Series when the record has a subscription. ParseState holds the
 * intermediate values of a parse and is supplied by the caller. The type and extension lists are
 * loaded lazily from app resources and cached per parser, and code 999 stands for a local-only
 * document in getDocTypeLabel, effectiveType and matchesType.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.prirelix.tablisto.classes.model.Document;
import com.prirelix.tablisto.classes.model.License;
import com.prirelix.tablisto.classes.model.Series;
import com.prirelix.tablisto.classes.model.user.User;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DocumentParser {
    /**
     * One formatter per parser, set to GMT+1 in the constructor; it reads the day-precision
     * publicationStart values.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.GERMAN);
    
    public static final List<String> pdfTypes = Collections.singletonList("pdf");
    public static final List<String> audioTypes = Collections.singletonList("audio");
    public static final List<String> epubTypes = Collections.singletonList("epub");
    
    public static final List<String> workbookTypes = Collections.singletonList("wkbk");
    
    private List<Integer> documentTypes;
    private List<String> documentTypeExtensions;
    
    public DocumentParser() {
    	dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+1"));
    }
    
    /**
     * Scratch values from the last parse; fields are only overwritten when the record supplies
     * them, so subscription and series keep the previous document's values when a later record has
     * none.
     */
    public final class ParseState {
    	JSONArray documentCategories;
    	String categoriesString;
    	String title;
    	JSONObject subscription;
    	Series series;
    }

    public final Document parseDocument(JSONObject JSONDocument,
            Document book, License license, ParseState state, User userObject) throws JSONException, ParseException {
            

            // Categories become one string framed by "|": [3, 7] gives "|3|7|" and an empty array
            // gives "|", so a single category can be matched by searching for "|3|".
            state.categoriesString = "|";

            state.documentCategories = JSONDocument.getJSONArray("documentCategories");
            for (int j = 0; j < state.documentCategories.length(); j++) {
                    state.categoriesString += state.documentCategories.get(j) + "|";
            }

            // A new Document takes its version from the record; a passed-in document keeps its own
            // version.
            if (book == null) {
                    book = new Document(JSONDocument.getString("Doc_IDkey"), license.getUid(), userObject);
                    book.setVersion(Integer.valueOf(JSONDocument.getString("version"))
                    );
            }
            // The license and document are linked both ways before any field that may throw, so a
            // failed parse still leaves them attached.
            license.setDocument(book);
            book.setLicense(license);

            state.title = DimensionUtils.getOptionalString(JSONDocument, "title");
            // A missing title becomes empty text, never null.
            if (state.title == null)
                    state.title = "";
            book.setTitle(state.title);

            book.setAuthor(DimensionUtils.getOptionalString(JSONDocument, "author"));
            book.setEAN(JSONDocument.getString("EAN"));
            book.setEANextra(DimensionUtils.getOptionalString(JSONDocument, "EANExtra"));
            book.setFileExtension(JSONDocument.getString("extension"));
            try {
                    // An unparsable creation date falls back to the current time and is reported
                    // silently, so it never stops the parse.
                    book.setCreationDate(DateUtils2.parseDate(
                                    JSONDocument.getString("creationdatetime")));
            } catch (Exception expParseDate) {
                    book.setCreationDate(new Date());
                    ACRA.getErrorReporter().handleSilentException(expParseDate);
            }

            // store the user
            book.setUser(userObject);

            // documentType and preview arrive as strings; a non-numeric value throws
            // NumberFormatException, which is not among the declared exceptions.
            book.setDocumentType(Integer.valueOf(JSONDocument
                            .getString("documentType")));
            book.setPreview(Integer.valueOf(JSONDocument
                            .getString("preview")));
            book.setCommercial(JSONDocument.getBoolean("commercial"));
            // Uses the yyyy-MM-dd formatter; a malformed value throws ParseException out of the
            // method.
            book.setPublicationStart(dateFormat.parse(JSONDocument
                            .getString("publicationStart")));
            book.setCategories(state.categoriesString);

            book.setFacebookShareUrl(DimensionUtils.getOptionalString(JSONDocument, "facebookAppLink"));
            
            int nPages = JSONDocument.optInt("pages");
            // The page count from the record is used only when it is positive and the document has
            // none yet.
            if (nPages > 0 && book.getNumberOfPages() <= 0)
            	book.setNumberOfPages(nPages);
            
            // The literal text "null" is rejected as well as empty text.
            if (JSONDocument.has("documentKoppel") &&
            		    !JSONDocument.getString("documentKoppel").equals("")
                                  && !JSONDocument.getString("documentKoppel").equals("null"))
            	book.setEanTextBook(JSONDocument.getString("documentKoppel"));

            if (!JSONDocument.isNull("subscription")) {
                    state.subscription = JSONDocument.getJSONObject("subscription");
                    Date licenseDate = null;
                    try {
                    	// If licenseDate is missing or unparsable, the series gets a null date.
                    	licenseDate = DateUtils2.parseDate(DimensionUtils.getOptionalString(state.subscription, "licenseDate"));
                    }
                    catch (Exception e) {
                    	
                    }
                    
                    state.series = new Series(state.subscription.getString("key"),
                                    state.subscription.getString("title"), licenseDate);
                    book.setSeries(state.series);
            }
            return book;
    }
    
    
    
    public static String getDocTypeLabel(Context context, int docType, String fileExt, boolean forceFullLabel) {
    	int labelId;
    	// 999 is the local-only type. Codes 1 to 4 and 6 have singular and plural labels chosen by
    	// forceFullLabel, other positive codes share one label, and zero or below means all types.
    	// For code 1 with extension "audio" the audiobook label is used whatever forceFullLabel
    	// says.
    	if (docType == 999)
    		labelId = R.string.local_only;
    	else if (docType == 1)
    		labelId = TextUtils.equals(fileExt, "audio") ? R.string.audio_books : forceFullLabel ? R.string.books : R.string.book;
    	else if (docType == 4)
    		labelId = forceFullLabel ? R.string.papers : R.string.paper;
    	else if (docType == 2)
    		labelId = forceFullLabel ? R.string.magazines : R.string.magazine;
    	else if (docType == 3)
    		labelId = forceFullLabel ? R.string.journals : R.string.journal;
    	else if (docType == 6)
    		labelId = forceFullLabel ? R.string.syllabus : R.string.syllabus_single;
    	else if (docType > 0)
    		labelId = R.string.doc_type_other;
    	else
    		labelId = R.string.doc_type_all;
    	
    	return context.getString(labelId);
    }
    
    public final List<Integer> getDocumentTypes(Context context) {
    	// Parsed once from the resource array and cached, so later calls ignore the context; a
    	// non-numeric entry throws NumberFormatException.
    	if (documentTypes == null) {
    		List<String> typeList = Arrays.asList(
                    context.getResources().getStringArray(
                                    R.array.document_type_list_types));
    		documentTypes = new ArrayList<Integer>();
    		for (String type : typeList) {
    			documentTypes.add(Integer.parseInt(type));
    		}
    	}
    	
    	return documentTypes;
    }
    
    public final List<String> getDocumentTypeExtensions(Context context) {
    	if (documentTypeExtensions == null) {
	    	// Arrays.asList returns a fixed-size list backed by the array, so callers cannot add
	    	// or remove entries.
	    	documentTypeExtensions = Arrays.asList(context
	                .getResources().getStringArray(
	                        R.array.document_type_list_type_extensions));
    	}
    	return documentTypeExtensions;
    }
    
    /**
     * Returns a list with the labels associated with the given document types
     */
    public static List<String> getDocTypeLabels(Context context, List<Integer> docTypes, List<String> fileExtensions) {
    	List<String> docTypeLabels = new ArrayList<String>();
    	// The two lists are read in parallel by index, so fileExtensions must be at least as long
    	// as docTypes.
    	for (int i = 0; i < docTypes.size(); i++) {
    		docTypeLabels.add(getDocTypeLabel(context, docTypes.get(i), fileExtensions.get(i), true));
    	}
    	
    	return docTypeLabels;
    }
    
    /**
     * Converts the given file extension (epub, pdf or audio) into its display form.
     */
    public static String toDisplayFormat(String fileExtension) {
    	
    	String resultType = null;
        if (fileExtension != null) {
        	// The extension is lower-cased first, so "EPUB" gives "ePub"; "wkbk", unknown
        	// extensions and null give null.
        	fileExtension = fileExtension.toLowerCase(Locale.GERMAN);
        	
        	if (epubTypes.contains(fileExtension))
        		resultType = "ePub";
        	else if (pdfTypes.contains(fileExtension))
        		resultType = "PDF";
        	else if (audioTypes.contains(fileExtension))
        		resultType = "audio";
        }
        return resultType;
	}
    
    
    public static boolean isAudioType(String fileExtension) {
    	boolean isAudio = false;
    	if (fileExtension != null) {
        	fileExtension = fileExtension.toLowerCase(Locale.GERMAN);
        	isAudio = audioTypes.contains(fileExtension);
    	}
    	return isAudio;
    }
    
    public static int getDocumentTypeOf(License license) {
		return effectiveType(license.getDocument());
	}

	private static int effectiveType(Document document) {
		// Local-only documents report 999 whatever their stored type.
		if (document.isLocalOnlyDocument())
			return 999;
		else
			return document.getDocumentType();
	}
    
    public static boolean matchesType(Document document, int docType) {
		// A local-only document matches only 999, so one stored as type 1 does not match 1; other
		// documents match their own type.
		return (document.getDocumentType() == docType && !document.isLocalOnlyDocument())
		|| (docType == 999 && document.isLocalOnlyDocument());
	}
    
    public static boolean hasRepubFile(License license, String volumePath) {
    	// The repub file path is built from the volume, the license uid and "repub"; null
    	// arguments give false.
    	if (license != null && volumePath != null) {
    		String repubFileName = AppConfig.getDocumentPath(volumePath, license.getUid(), "repub");
    		File repubFile = new File(repubFileName);
    		return repubFile.exists();
    	}
    	
    	return false;
    }
    

}
