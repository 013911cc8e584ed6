/*
 * Represents one annotation on a document page, such as a sticky note, text block, screen clip,
 * marked text, freehand drawing or a teacher-inbox variant of these. It persists the annotation
 * with ORMLite, copies it through Android parcels and converts it to and from JSON. Page geometry
 * lives twice: the rects list used in memory, and the rectsOnPage string kept in the database,
 * parcels and JSON. commit writes the list into the string before saving, while load, getRects,
 * the parcel constructor and fromJSON rebuild the list from the string. fromJSON builds and saves
 * a note in one step, writing any screen-clip image to disk first, and toJSON reads that image
 * file back.
 */
package com.prirelix.tablisto.classes.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.prirelix.tablisto.classes.database.DatabaseHelper;
import com.prirelix.tablisto.classes.model.user.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.ImageDataCodec;
import unnamed.LicenseException;
import unnamed.FileUtils;
import unnamed.HighlightInfo;
import unnamed.DocumentHolder;

// notes everywhere
public class Note implements Parcelable, HighlightInfo {

	// database
	public static final String FIELD_STUDENTGROUP_CLASSUID = "studentgroup_classid";
	/**
	 * Column names in the notes table; most of them double as JSON keys in fromJSON and toJSON.
	 */
	public static final String FIELD_STYLE = "style";
	public static final String FIELD_ISEDITED = "isEdited";
	public static final String FIELD_LASTUPDATE = "lastUpdate";
	public static final String FIELD_AUTHOR_FIRSTNAME = "authorFirstName";
	public static final String FIELD_AUTHOR_PK = "authorPK";
	public static final String FIELD_AUTHOR_TYPE = "authorType";
	public static final String FIELD_CONTENTS = "contents";
	public static final String FIELD_DOCUMENT_EAN = "documentEAN";
	public static final String FIELD_DOCUMENT_EAN2 = "documentEANPart2";

	public static final String FIELD_CONTENTPAGENUMBER = "contentPageNumber";
	public static final String FIELD_NOTETYPE = "noteType";

	public static final String FIELD_RECTS_ON_PAGE = "rectsOnPage";
	public static final String FIELD_SORT_ORDER = "sortOrder";

	// JSON image data key and DB image path column
	public static final String FIELD_IMAGE_DATA = "image_data";
	public static final String FIELD_IMAGE_PATH = "imagePath";

	// types / styles

	public static final int TYPE_UNKNOWN = 0;
	/**
	 * Note type codes; 5 to 7 are the teacher-inbox forms of sticky note, text and screen clip,
	 * and fromJSON converts between the two sets.
	 */
	public static final int TYPE_STICKY_NOTE = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_SCREEN_CLIP = 3;
	public static final int TYPE_MARKED_TEXT = 4;
	public static final int TYPE_TEACHER_INBOX_STICKY = 5;
	public static final int TYPE_TEACHER_INBOX_TEXT = 6;
	public static final int TYPE_TEACHER_INBOX_SCREEN_CLIP = 7;
	public static final int TYPE_FREE_HAND_DRAWING = 8;

	/**
	 * Style codes kept in the style column and exported in JSON.
	 */
	public static final int STYLE_DEFAULT = 0;
	public static final int STYLE_MARKER_GREEN = 1;
	public static final int STYLE_MARKER_PURPLE = 2;
	public static final int STYLE_MARKER_YELLOW = 3;
	public static final int STYLE_UNDERLINED = 4;

	// special highlight style
	public static final int STYLE_HIGHLIGHT_ORANGE = 99;


	// in which display do we wish to see the note we get
	public static final int DISPLAY_TYPE_READER = 0;
	/**
	 * isVisibleInDisplayType takes one of the visibleIn arrays below, not these display codes.
	 */
	public static final int DISPLAY_TYPE_NOTEBOOK = 1;
	public static final int DISPLAY_TYPE_TEACHER_INBOX = 2;

	// only types that are allowed in reader should be returned here
	public static final Integer[] visibleInDocument = {
			TYPE_STICKY_NOTE,
			TYPE_MARKED_TEXT,
			TYPE_FREE_HAND_DRAWING
	};

	/**
	 * Teacher-inbox types and freehand drawings are absent here, so isVisibleInDisplayType returns
	 * false for them with this list.
	 */
	public static final Integer[] visibleInNoteBook = {
			TYPE_STICKY_NOTE,
			TYPE_TEXT,
			TYPE_SCREEN_CLIP,
			TYPE_MARKED_TEXT
	};

	public static final Integer[] visibleInTeacherInbox = {
			TYPE_TEACHER_INBOX_STICKY,
			TYPE_TEACHER_INBOX_TEXT,
			TYPE_TEACHER_INBOX_SCREEN_CLIP
	};

	// checks whether the note's type is in the given list of types
	public static boolean isVisibleInDisplayType(Note note, Integer[] displayType) {

		// The lists are Integer[] rather than int[] so Arrays.asList yields a list of values; the
		// int type is autoboxed and compared with equals, so a sticky note (1) matches
		// visibleInDocument but a plain text note (2) does not.
		return Arrays.asList(displayType).contains(note.getNoteType());
	}

	// id of the local db
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Holds one of the TYPE_ constants; fromJSON remaps it between the normal and teacher-inbox
	 * values.
	 */
	@DatabaseField(columnName = FIELD_NOTETYPE)
	private int noteType;

	// to save in database we need a string not another crazy array
	@DatabaseField(columnName = FIELD_RECTS_ON_PAGE)
	private String rectsOnPage = "";

	// rectangles parsed from rectsOnPage
	private ArrayList<Rect> rects;

	@DatabaseField(columnName = FIELD_CONTENTPAGENUMBER)
	private int contentPageNumber;

	@DatabaseField(columnName = FIELD_DOCUMENT_EAN)
	private String documentEAN;

	@DatabaseField(columnName = FIELD_DOCUMENT_EAN2)
	private String documentEANPart2;

	// for text blocks
	@DatabaseField(columnName = FIELD_CONTENTS)
	private String contents;

	@DatabaseField(columnName = FIELD_AUTHOR_TYPE)
	private int authorType;
	@DatabaseField(columnName = FIELD_AUTHOR_PK)
	private String authorPK;
	@DatabaseField(columnName = FIELD_AUTHOR_FIRSTNAME)
	private String authorFirstName;

	@DatabaseField(columnName = FIELD_LASTUPDATE)
	private Date lastUpdate;

	@DatabaseField(columnName = FIELD_ISEDITED)
	private int isEdited;

	/**
	 * Starts at -1 and changes only through setSortOrder; it is stored and parcelled like any
	 * other value.
	 */
	@DatabaseField(columnName = FIELD_SORT_ORDER)
	private int sortOrder = -1;

	@DatabaseField(columnName = FIELD_STYLE)
	private int style = STYLE_DEFAULT;

	/**
	 * ORMLite names this column after the field, imagePath, which matches FIELD_IMAGE_PATH; it
	 * holds the full path of a saved screen-clip PNG, set by fromJSON and read by toJSON.
	 */
	@DatabaseField
	// local path of the image file
	private String imagePath;

	// null for main group, otherwise the student group class id
	@DatabaseField(canBeNull = true, columnName = FIELD_STUDENTGROUP_CLASSUID)
	private String studentGroupClassId;

	/**
	 * Values for authorType: the constructors may set LOCALUSER and fromJSON sets REMOTE.
	 */
	public static final int AUTHOR_TYPE_UNKNOWN = 0;
	public static final int AUTHOR_TYPE_LOCALUSER = 1;
	public static final int AUTHOR_TYPE_REMOTE = 2;
	public static final int AUTHOR_TYPE_PUBLISHER = 3;

	/**
	 * No-argument constructor used by ORMLite and fromJSON; every field keeps its default until
	 * set.
	 */
	public Note() {}

	/**
	 * Takes the document from the current license in DocumentHolder, so one must be loaded before
	 * a note is created; lastUpdate starts at creation time.
	 */
	public Note(int type, int page, ArrayList<Rect> rects, User user) {

		setDocumentOnNoteCreate(DocumentHolder.getInstance().license.getDocument(), user);

		this.setNoteType(type);
		this.setContentPageNumber(page);
		this.setLastUpdate(new Date());

		this.setRects(rects);
	}

	/**
	 * Same as the list constructor, but the rect list starts with just this one rect.
	 */
	public Note(int type, int page, Rect rect, User user) {

		setDocumentOnNoteCreate(DocumentHolder.getInstance().license.getDocument(), user);

		this.setNoteType(type);
		this.setContentPageNumber(page);
		this.setLastUpdate(new Date());

		this.setRect(rect);
	}

	// a point is stored as an empty rect
	public Note(int type, int page, Point point, User user) {
		// Example: point (40, 60) becomes Rect(40, 60, 40, 60), and getX, getY and getPoint read
		// it back from its left and top edges.
		this(type, page, new Rect(point.x, point.y, point.x, point.y), user);
	}

	/**
	 * Author fields are filled only when the document has a user and no author is set yet;
	 * otherwise they keep their defaults and authorType stays AUTHOR_TYPE_UNKNOWN.
	 */
	private void setDocumentOnNoteCreate(Document document, User user) {

		this.documentEAN = document.getEAN();
		this.documentEANPart2 = document.getEANExtra();

		if (document.getUser() != null) {

			// set local user
			if (this.authorPK == null) {

				this.authorPK = user.getUid();
				this.authorType = AUTHOR_TYPE_LOCALUSER;
				this.authorFirstName = user.getFirstName();
			}
		}
	}

	/**
	 * Treats the note as a point: both horizontal edges of the first rect move to x, which keeps
	 * it zero-width, and the note is saved at once. At least one rect is needed, because getRect
	 * returns null on an empty list.
	 */
	public void setX(int x, DatabaseHelper dbHelper) {

		Rect frst = this.getRect();
		frst.left = x;
		frst.right = x;

		this.commit(dbHelper);
	}

	/**
	 * Same as setX for the vertical edges; the change is committed immediately.
	 */
	public void setY(int y, DatabaseHelper dbHelper) {

		Rect frst = this.getRect();
		frst.top = y;
		frst.bottom = y;

		this.commit(dbHelper);
	}

	public int getX() {
		return this.getRect().left;
	}

	public int getY() {
		return this.getRect().top;
	}

	public Point getPoint() {
		Rect frst = this.getRect();

		return new Point(frst.left, frst.top);
	}

	/**
	 * Stamps lastUpdate and rebuilds rectsOnPage from the rect list before saving, so the stored
	 * column matches what was edited in memory. Returns ORMLite's created-or-updated status, or
	 * null when the SQL call fails; fromJSON relies on that null.
	 */
	public Dao.CreateOrUpdateStatus commit(DatabaseHelper dbHelper) {

		this.lastUpdate = new Date();
		this.parseRectsToRectsOnPageString();

		Dao.CreateOrUpdateStatus result = null;

		try {

			result = dbHelper.getNoteDao().createOrUpdate(this);

		} catch (SQLException e) {

			result = null;

		}

		return result;
	}

	/**
	 * Returns true only when exactly one row was removed; a SQL error, or a note that has no row,
	 * gives false.
	 */
	public boolean delete(DatabaseHelper db) {

		boolean result = false;

		try {

			int resultCount = db.getNoteDao().delete(this);

			// there must be 1 deleted
			result = (1 == resultCount);

		} catch (SQLException ex) {

		}

		return result;
	}

	/**
	 * Call this after the note is read from the database, which fills only rectsOnPage, to rebuild
	 * the rect list.
	 */
	public void load() {
		this.parseRectsOnPageStringToRects();
	}

	/**
	 * The generated id stays 0 until ORMLite inserts the row.
	 */
	public boolean isStoredPersistantly() {
		return (this.id != 0);
	}

	/**
	 * Splits on '/' and unflattens each non-empty piece, and a null string gives an empty list.
	 * Example: "0 0 10 10/5 5 8 8" yields two rects.
	 */
	private void parseRectsOnPageStringToRects() {

		ArrayList<Rect> frst = new ArrayList<Rect>();

		if (this.rectsOnPage == null) {

		} else {

			for (String newRect : this.rectsOnPage.split("/")) {

				// must be normal, don't crash on it
				if (newRect != null && newRect.length() > 0) {

					frst.add(Rect.unflattenFromString(newRect));
				}
			}

		}

		// we set it even if its 0 so it will be the default
		this.rects = frst;
	}

	/**
	 * An empty or null list returns early, so it never overwrites the stored string. Otherwise
	 * each rect is prefixed with '/' and the first '/' is then cut, so two rects give "0 0 10 10/5
	 * 5 8 8".
	 */
	private void parseRectsToRectsOnPageString() {

		if (this.rects == null || this.rects.size() == 0) {

			return;
		}

		this.rectsOnPage = "";
		for (Rect frst : this.rects) {

			this.rectsOnPage += "/" + frst.flattenToString();
		}

		if (this.rectsOnPage.length() > 0) this.rectsOnPage = this.rectsOnPage.substring(1);
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public int getAuthorType() {
		return authorType;
	}

	public void setAuthorType(int authorType) {
		this.authorType = authorType;
	}

	public String getAuthorPK() {
		return authorPK;
	}

	public void setAuthorPK(String authorPK) {
		this.authorPK = authorPK;
	}

	public String getAuthorFirstName() {
		return authorFirstName;
	}

	public void setAuthorFirstName(String authorFirstName) {
		this.authorFirstName = authorFirstName;
	}

	public int getNoteType() {
		return noteType;
	}

	public void setNoteType(int noteType) {
		this.noteType = noteType;
	}

	@Override
	public int getContentPageNumber() {
		return contentPageNumber;
	}

	public void setContentPageNumber(int contentPageNumber) {
		this.contentPageNumber = contentPageNumber;
	}

	public String getDocumentEAN() {
		return documentEAN;
	}

	public void setDocumentEAN(String documentEAN) {
		this.documentEAN = documentEAN;
	}

	public String getDocumentEANPart2() {
		return documentEANPart2;
	}

	public void setDocumentEANPart2(String documentEANPart2) {
		this.documentEANPart2 = documentEANPart2;
	}

	/**
	 * Replaces every rect with this one; the new list is mutable, so addRect can append to it
	 * afterwards.
	 */
	public void setRect(Rect rect) {
		this.setRects(new ArrayList<Rect>());
		this.rects.add(rect);
	}

	/**
	 * Builds the list from rectsOnPage on first use, then returns the same live list; changes made
	 * to it reach the database only on the next commit.
	 */
	@Override
	public ArrayList<Rect> getRects() {

		// parse lazily from the stored string
		if (this.rects == null) {
			this.parseRectsOnPageStringToRects();
		}

		if (this.rects == null) {
			this.parseRectsOnPageStringToRects();
		}

		return this.rects;
	}

	/**
	 * The first rect, or null when there are none; point-style notes keep their position here.
	 */
	public Rect getRect() {
		return this.getRects().size() > 0 ? this.getRects().get(0) : null;
	}

	public void addRect(Rect rect) {
		this.getRects().add(rect);
	}

	/**
	 * Empty or null input clears rectsOnPage; with null, a later getRects parses the null string
	 * into an empty list.
	 */
	public void setRects(ArrayList<Rect> rects) {

		if (rects == null || rects.size() == 0) {
			this.rectsOnPage = null;
		}

		if (rects == null || rects.size() == 0) {
			this.rectsOnPage = null;
		}

		this.rects = rects;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public int getIsEdited() {
		return isEdited;
	}

	public void setIsEdited(int isEdited) {
		this.isEdited = isEdited;
	}

	@Override
	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public String getImageFileName() {
		return imagePath;
	}

	public void setImageFileName(String imagePath) {
		this.imagePath = imagePath;
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStudentGroupClassId() {
		return studentGroupClassId;
	}

	public void setStudentGroupClassId(String studentGroupClassId) {
		this.studentGroupClassId = studentGroupClassId;
	}

	/**
	 * Tests the exact rects, with borders as Rect.contains defines them; it reads the field
	 * directly, so the list must already be parsed.
	 */
	public boolean pointFallsInOneRect(Point point) {

		for (Rect rect : this.rects) {

			if (rect.contains(point.x, point.y)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Grows each merged box by 15 on every side before testing, so a touch just outside the marked
	 * area still hits. The boxes are fresh copies from getPdfBoundingBox, so widening them leaves
	 * the note's rects unchanged. Example: box (100, 100, 200, 120) becomes (85, 85, 215, 135).
	 */
	public boolean pointFallsInBoundingBox(Point point) {

		for (Rect rect : this.getPdfBoundingBox()) {

			rect.left -= 15;
			rect.right += 15;
			rect.bottom += 15;
			rect.top -= 15;

			if (rect.contains(point.x, point.y)) {

				return true;

			}
		}

		return false;
	}

	/**
	 * Merges rects in list order: a rect starts a new box when its left edge lies past the current
	 * box's right edge, otherwise the current box grows to cover it. The starting right edge of
	 * Integer.MIN_VALUE makes the first rect open a box, and new Rect(box) copies, so stored rects
	 * are untouched. Example: (0,0,10,10), (5,20,30,30), (40,0,50,10) give (0,0,30,30) and
	 * (40,0,50,10).
	 */
	public ArrayList<Rect> getPdfBoundingBox() {

		ArrayList<Rect> pdfBoundingBox = new ArrayList<Rect>();

		Rect currentBoundingBox = new Rect();
		currentBoundingBox.right = Integer.MIN_VALUE;

		for (Rect box : this.getRects()) {

			// starts a new box when this rect lies right of the current one
			if (box.left > currentBoundingBox.right) {

				currentBoundingBox = new Rect(box);
				pdfBoundingBox.add(currentBoundingBox);

			} else {

				if (currentBoundingBox.right < box.right) currentBoundingBox.right = box.right;
				if (currentBoundingBox.left > box.left) currentBoundingBox.left = box.left;
				if (currentBoundingBox.top > box.top) currentBoundingBox.top = box.top;
				if (currentBoundingBox.bottom < box.bottom) currentBoundingBox.bottom = box.bottom;
			}

		}

		return pdfBoundingBox;
	}

	@Override
	public String toString() {
		return "Note [id=" + id + ", noteType=" + noteType + ", rectsOnPage=" + rectsOnPage + ", rects=" + rects + ", contentPageNumber=" + contentPageNumber
				+ ", documentEAN=" + documentEAN + ", documentEANPart2=" + documentEANPart2 + ", contents=" + contents + ", authorType=" + authorType
				+ ", authorPK=" + authorPK + ", authorFirstName=" + authorFirstName + ", lastUpdate=" + lastUpdate + ", isEdited=" + isEdited + ", sortOrder="
				+ sortOrder + ", style=" + style + ", imagePath=" + imagePath + ", studentGroupClassId=" + studentGroupClassId + "]";
	}

	/**
	 * Builds a note from a JSON export and saves it. rectsOnPage, contentPageNumber, documentEAN
	 * and noteType are required, screen clips also need image_data, and any missing one raises
	 * JSONException. The author key is replaced by the receiving user's uid with authorType
	 * REMOTE, while the first name is kept from the JSON. A failed save also raises JSONException.
	 */
	public static Note fromJSON(JSONObject json, User user, boolean fromTeacherInbox, boolean toTeacherInbox, String selectedStudentClassNBoardUID, DatabaseHelper dbHelper)
			throws JSONException, LicenseException {

		Note frst = new Note();

		// load normal fields
		frst.rectsOnPage = json.getString(FIELD_RECTS_ON_PAGE);
		frst.contentPageNumber = json.getInt(FIELD_CONTENTPAGENUMBER);
		frst.documentEAN = json.getString(FIELD_DOCUMENT_EAN);
		frst.documentEANPart2 = json.optString(FIELD_DOCUMENT_EAN2);

		frst.contents = json.optString(FIELD_CONTENTS);
		frst.authorPK = json.optString(FIELD_AUTHOR_PK);
		frst.authorFirstName = json.optString(FIELD_AUTHOR_FIRSTNAME);
		// int value
		frst.style = json.optInt(FIELD_STYLE);

		// consider it to be an imported note
		frst.authorPK = user.getUid();
		frst.authorType = AUTHOR_TYPE_REMOTE;

		// An absent key gives an empty string here, which the check below turns into null.
		frst.studentGroupClassId = json.optString(FIELD_STUDENTGROUP_CLASSUID);

		// Sending to a teacher inbox uses the selected student-class uid, overriding the value
		// from the JSON.
		if (toTeacherInbox || frst.studentGroupClassId == null) {

			frst.studentGroupClassId = selectedStudentClassNBoardUID;
		}

		// an empty string means no group
		if (frst.studentGroupClassId != null && frst.studentGroupClassId.length() == 0) {
			frst.studentGroupClassId = null;
		}

		// parse the rects from the string
		frst.parseRectsOnPageStringToRects();

		// setup context specific field
		// the noteType
		frst.noteType = json.getInt(Note.FIELD_NOTETYPE);

		// map to teacher inbox types
		if (toTeacherInbox) {
			// Text and marked text both become TYPE_TEACHER_INBOX_TEXT, so mapping back yields
			// TYPE_TEXT; other types, such as freehand drawing, pass through unchanged.
			if (frst.noteType == Note.TYPE_TEXT || frst.noteType == Note.TYPE_MARKED_TEXT) {

				frst.noteType = Note.TYPE_TEACHER_INBOX_TEXT;
			} else if (frst.noteType == Note.TYPE_SCREEN_CLIP) {
				frst.noteType = Note.TYPE_TEACHER_INBOX_SCREEN_CLIP;
			} else if (frst.noteType == Note.TYPE_STICKY_NOTE) {
				frst.noteType = Note.TYPE_TEACHER_INBOX_STICKY;
			}
		} else if (fromTeacherInbox) {
			// map back to normal types
			if (frst.noteType == Note.TYPE_TEACHER_INBOX_TEXT) {

				frst.noteType = Note.TYPE_TEXT;
			} else if (frst.noteType == Note.TYPE_TEACHER_INBOX_SCREEN_CLIP) {
				frst.noteType = Note.TYPE_SCREEN_CLIP;
			} else if (frst.noteType == Note.TYPE_TEACHER_INBOX_STICKY) {
				frst.noteType = Note.TYPE_STICKY_NOTE;
			}
		}

		// handle image - store the image
		if (frst.noteType == Note.TYPE_SCREEN_CLIP || frst.noteType == Note.TYPE_TEACHER_INBOX_SCREEN_CLIP) {

			// The image travels as an encoded string; the decoded bytes are turned into a Bitmap
			// and written out again as PNG.
			String imageData = json.getString(Note.FIELD_IMAGE_DATA);
			byte[] clippingBlob = ImageDataCodec.decodeImageData(imageData);

			// the document EANs become folder names below the user's notes images path
			if (!isSinglePathElement(frst.getDocumentEAN()) || !isSinglePathElement(frst.getDocumentEANPart2())) {
				// Raised before any file is written, so a rejected EAN leaves no image file and no
				// database row.
				throw new JSONException("Invalid document EAN");
			}

			// save image to user storage
			String imageDirectory = AppConfig.getNotesImagesPath(user.getUid(), frst.getDocumentEAN(), frst.getDocumentEANPart2());
			// The name comes from the current time plus a random UUID, so each clip gets its own
			// file. Locale.ENGLISH keeps the digits ASCII.
			String imageName = "clipping_ext_" + (new SimpleDateFormat("yyyyMMddHms", Locale.ENGLISH)).format(new Date()) + "_" + UUID.randomUUID() + ".png";

			Bitmap clippingImage = BitmapFactory.decodeByteArray(clippingBlob, 0, clippingBlob.length);

			FileUtils.saveBitmapPng(clippingImage, imageDirectory, imageName);
			// Stores the full path, which toJSON later hands to BitmapFactory.decodeFile.
			frst.imagePath = imageDirectory + File.separator + imageName;
		}

		// Auto store to local not to have unsaved notes
		if (frst.commit(dbHelper) == null) {
			throw new JSONException("Note could not be saved");
		}

		return frst;
	}

	/**
	 * Null or empty names are accepted because they add no folder level. Otherwise it rejects ".",
	 * "..", any slash, backslash or platform separator, and any name that File reduces to a
	 * different last element. Example: "abc" passes, while "a/b" and ".." fail.
	 */
	private static boolean isSinglePathElement(String name) {

		if (name == null || name.length() == 0) {
			return true;
		}

		return !name.equals(".") && !name.equals("..") && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0 && new File(name).getName().equals(name);
	}

	/*
	 * screen clips include the encoded image data
	 */
	public JSONObject toJSON(User user) throws JSONException {

		// Author fields come from the given user, not from the stored author. rectsOnPage is
		// written as stored, so rect changes not yet committed are not exported.
		JSONObject resulObject = new JSONObject();

		resulObject.put(Note.FIELD_NOTETYPE, this.noteType);
		resulObject.put(Note.FIELD_RECTS_ON_PAGE, this.rectsOnPage);
		resulObject.put(Note.FIELD_CONTENTPAGENUMBER, this.contentPageNumber);
		resulObject.put(Note.FIELD_DOCUMENT_EAN, this.documentEAN);
		resulObject.put(Note.FIELD_DOCUMENT_EAN2, this.documentEANPart2);
		resulObject.put(Note.FIELD_CONTENTS, this.contents);
		resulObject.put(Note.FIELD_STYLE, this.style);
		resulObject.put(Note.FIELD_STUDENTGROUP_CLASSUID, this.studentGroupClassId);

		// users
		resulObject.put(Note.FIELD_AUTHOR_PK, user.getUid());
		resulObject.put(Note.FIELD_AUTHOR_FIRSTNAME, user.getFirstName());

		// ------- image -------
		if (this.noteType == Note.TYPE_SCREEN_CLIP || this.noteType == Note.TYPE_TEACHER_INBOX_SCREEN_CLIP) {

			Bitmap image = BitmapFactory.decodeFile(this.getImageFileName());

			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 does not change the output.
			image.compress(Bitmap.CompressFormat.PNG, 100, blob);

			// encode the byte blob
			String imageData = ImageDataCodec.encodeImageData(blob.toByteArray());

			resulObject.put(Note.FIELD_IMAGE_DATA, imageData);
		}

		return resulObject;
	}

	/**
	 * Lets Android rebuild notes from a parcel through the Note(Parcel) constructor.
	 */
	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
		public Note createFromParcel(Parcel in) {
			return new Note(in);
		}

		public Note[] newArray(int size) {
			return new Note[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in Note(Parcel) field by field; lastUpdate
		// travels as epoch milliseconds.
		dest.writeInt(id);
		dest.writeInt(noteType);

		dest.writeString(rectsOnPage);

		dest.writeInt(contentPageNumber);
		dest.writeString(documentEAN);
		dest.writeString(documentEANPart2);

		dest.writeString(contents);
		dest.writeInt(authorType);
		dest.writeString(authorPK);
		dest.writeString(authorFirstName);
		dest.writeLong(lastUpdate.getTime());
		dest.writeInt(isEdited);
		dest.writeInt(sortOrder);
		dest.writeInt(style);
		dest.writeString(imagePath);
		dest.writeString(studentGroupClassId);
	}

	/**
	 * Reads fields in the order writeToParcel wrote them and reparses the rect list from the
	 * string, so the parcel carries no Rect objects.
	 */
	public Note(Parcel in) {
		this.id = in.readInt();
		this.noteType = in.readInt();

		this.rectsOnPage = in.readString();
		this.parseRectsOnPageStringToRects();

		this.contentPageNumber = in.readInt();
		this.documentEAN = in.readString();
		this.documentEANPart2 = in.readString();

		this.contents = in.readString();
		this.authorType = in.readInt();
		this.authorPK = in.readString();
		this.authorFirstName = in.readString();
		this.lastUpdate = new Date(in.readLong());
		this.isEdited = in.readInt();
		this.sortOrder = in.readInt();
		this.style = in.readInt();
		this.imagePath = in.readString();
		this.studentGroupClassId = in.readString();
	}

	@Override
	public boolean equals(Object obj) {

		// Notes are equal when they are the same object or share id, authorType and authorPK;
		// other fields, such as contents or rects, are ignored.
		boolean result = true;

		if (this != obj) {
			if (obj == null) {
				result = false;
			} else if (!(obj instanceof Note)) {
				result = false;
			} else {
				Note other = (Note) obj;
				if (id != other.id) {
					result = false;
				} else if (authorType != other.authorType) {
					result = false;
				} else if (!authorPK.equals(other.authorPK)) {
					result = false;
				}
			}
		}

		return result;
	}
}
