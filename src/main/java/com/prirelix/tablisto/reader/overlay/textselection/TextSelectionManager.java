/*
 * Turns touch points on a rendered PDF page into highlight notes, and runs the contextual action
 * mode that copies, shares, searches, recolours or deletes the selected note. A single shared
 * instance holds the selection state: the current view, page, action mode and selected note, plus
 * the character lines cached for the last page read. beginSelection records the source and type,
 * ends any earlier selection and asks the view to commit a note. On success it starts the toolbar
 * action mode, or invalidates it if one is already running. Menu and spinner callbacks act on
 * selectedNote and then end the selection through endSelection, which runs again whenever the
 * action mode is destroyed. getInstance must run before any callback reads the preferences, and
 * release drops the instance so the next getInstance builds a new one.
 */
package com.prirelix.tablisto.reader.overlay.textselection;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.radaee.pdf.Page;
import com.prirelix.tablisto.classes.database.DatabaseManager;
import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.reader.app.ContentActivity;
import com.prirelix.tablisto.reader.document.YMPage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.acra.ACRA;

import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.CharBox;
import unnamed.ClassInstanceFactory;
import unnamed.ManualLauncher;
import unnamed.ReaderListener;
import unnamed.DocumentHolder;
import unnamed.RectGroup;
import unnamed.ToolbarHost;

/**
 * This class handles selection of characters and words from a YM PDF file.
 *
 * It is a singleton which uses DocumentHolder to manipulate notes.
 */
@SuppressWarnings("WeakerAccess")
public class TextSelectionManager implements AdapterView.OnItemSelectedListener {
    public static final Boolean DEBUG = false;

    /**
     * A Pattern matching strings that should not be present in a word.
     */
    private static final Pattern WORD_SPLIT_PATTERN = Pattern.compile("[\\p{Punct}\\s]");

    /**
     * A reference to the single instance of TextSelectionManager.
     */
    private static TextSelectionManager instance;

    /**
     * Set from the view in beginSelection and cleared when the action mode is destroyed or the
     * instance is released.
     */
    public YMPage currentPage;
    /**
     * A reference to the action mode active currently in this context.
     */
    protected ActionMode actionMode;
    /**
     * The form with which user interactions were last made, used to determine how to handle
     * long clicks and touch events.
     */
    public int selectionSource = -1;
    /**
     * A reference to the UI element used for rendering selection.
     */
    protected TextSelectionVC selectionView;
    /**
     * An indicator of the type of selection currently being selected.
     */
    protected int selectionType;
    /**
     * Both preference fields are assigned only in getInstance and cleared by release;
     * onPrepareActionMode and onItemSelected read them.
     */
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    /**
     * Page number whose lines are held in textLines; starting at -1 makes the first
     * buildNoteFromSelection call load lines.
     */
    private int lastPageNumber = -1;
    /**
     * Lines of page lastPageNumber, in character index order, rebuilt by loadLines whenever the
     * page changes.
     */
    private List<RectGroup> textLines = new ArrayList<>();
    /**
     * Drives the contextual bar: create builds the colour spinner, prepare syncs it and the
     * delete/mark items, and destroy ends the selection.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate the menu for this mode
            mode.getMenuInflater().inflate(R.menu.reader_pdf_text_selection, menu);

            // The manager itself listens to the spinner, so every pick, including the first one
            // the spinner reports after setup, reaches onItemSelected.
            Spinner spinner = (Spinner) menu.findItem(R.id.menu_reader_context_mark_select_color).getActionView();
            spinner.setOnItemSelectedListener(TextSelectionManager.this);

            // Spinner positions 0 to 3 line up with the icons in applyMarkIcon, the icons in
            // onItemSelected and the mapping in colorIndexToStyle.
            String[] spinnerArrayStrings = spinner.getContext().getResources()
                    .getStringArray(R.array.reader_text_selection_context_menu_mark_spinner_strings);

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    spinner.getContext(),
                    R.layout.reader_text_selection_context_menu_mark_spinner_text,
                    R.id.spinner_text,
                    spinnerArrayStrings
            ) {

                // Returning false makes list views ask isEnabled for each position instead of
                // treating every row as enabled.
                @Override
                public boolean areAllItemsEnabled() {
                    return false;
                }

                // Both the drop-down rows and the closed spinner view get the mark icon for their
                // position, and the parent list hides its vertical scrollbar.
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    applyMarkIcon(view, position);
                    parent.setVerticalScrollBarEnabled(false);
                    return view;
                }

                @Override
                public View getView(int pos, View convertView, ViewGroup parent) {
                    View view = super.getView(pos, convertView, parent);
                    applyMarkIcon(view, pos);
                    parent.setVerticalScrollBarEnabled(false);
                    return view;

                }

                // Positions other than 0 to 3 leave the ImageView's current image as it is.
                private void applyMarkIcon(View view, int position) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.spinner_image);

                    switch (position) {
                        case 0:
                            imageView.setImageResource(
                                    R.drawable.ic_action_mark_yellow);
                            break;
                        case 1:
                            imageView.setImageResource(R.drawable.ic_action_mark_green);
                            break;
                        case 2:
                            imageView.setImageResource(R.drawable.ic_action_mark_purple);
                            break;
                        case 3:
                            imageView.setImageResource(R.drawable.ic_action_mark_underline);
                            break;
                    }
                }
            };

            spinner.setAdapter(spinnerArrayAdapter);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // get and set the last selected color for highlight
            int lastSelectedMarkColorIndex = prefs.getInt("PREFS_KEY_LAST_SELECTED_MARK_COLOR", 0);

            // Restores the colour index saved by onItemSelected, defaulting to 0. This runs after
            // creation and again on every invalidate from beginSelection.
            Spinner spinner = (Spinner) menu.findItem(R.id.menu_reader_context_mark_select_color).getActionView();
            if (spinner != null) {
                spinner.setSelection(lastSelectedMarkColorIndex);
            }

            // Toggle visibility of the delete and highlight options in the contextual menu.
            boolean selectionHasNote = selectedNote != null && selectedNote.isStoredPersistantly();
            // Delete shows only for notes already stored and Mark only for the rest, so the bar
            // never offers both for one note.
            menu.findItem(R.id.menu_reader_context_delete).setVisible(selectionHasNote);
            menu.findItem(R.id.menu_reader_context_mark).setVisible(!selectionHasNote);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // With no selectedNote, every item falls through and the click is reported as not
            // consumed.
            boolean consumed = false;

            // Share casts this context to ContentActivity and search casts it to ReaderListener,
            // so the view must live in an activity that is both.
            Context context = selectionView.getContext();
            if (selectedNote != null) {
                // Respond to clicks on the actions in the CAB
                if (item.getItemId() == R.id.menu_reader_context_share) {
                    ((ContentActivity) context).shareDocument(selectedNote.getContents(), selectedNote.getContentPageNumber());
                    consumed = true;
                } else if (item.getItemId() == R.id.menu_reader_context_copy) {
                    copyToClipboard(context, selectedNote.getContents());
                    ManualLauncher.showToast(context.getApplicationContext(), R.string.message_copied_to_clipboard);
                    // Finishing the mode fires onDestroyActionMode, which ends the selection, so
                    // the note text must be read before this call.
                    actionMode.finish();
                    consumed = true;
                } else if (item.getItemId() == R.id.menu_reader_context_mark) {
                    // Mark reads the spinner's current position. applyMarkColor then restyles and
                    // saves the note, and it closes both the selection and the mode.
                    if (mode.getMenu() != null) {
                        Spinner spinner = (Spinner) mode.getMenu()
                                .findItem(R.id.menu_reader_context_mark_select_color).getActionView();
                        if (spinner != null) {
                            int markColorIndex = spinner.getSelectedItemPosition();
                            applyMarkColor(markColorIndex);
                        }
                    }
                    consumed = true;
                } else if (item.getItemId() == R.id.menu_reader_context_mark_select_color) {
                    // Taps on the spinner item itself are consumed so nothing else happens; the
                    // colour pick arrives through onItemSelected.
                    consumed = true;
                } else if (item.getItemId() == R.id.menu_reader_context_google || item.getItemId() == R.id.menu_reader_context_wikipedia) {
                    // The text is truncated and kept before mode.finish, because finishing clears
                    // selectedNote through endSelection.
                    String selectedTxt = DimensionUtils.truncate(selectedNote.getContents(), context.getResources().getInteger(R.integer.reader_max_copied_text_length));

                    mode.finish();
                    // The listener receives 0 for Google and 1 for Wikipedia together with the
                    // truncated text.
                    int searchSource = 0;
                    if (item.getItemId() == R.id.menu_reader_context_google) {
                        searchSource = 0;
                    } else if (item.getItemId() == R.id.menu_reader_context_wikipedia) {
                        searchSource = 1;
                    }
                    ((ReaderListener) context).onItemSelected(searchSource, selectedTxt);

                    consumed = true;
                } else if (item.getItemId() == R.id.menu_reader_context_delete) {
                    consumed = true;
                    // deleteNote may only open a dialog, so it closes the CAB itself once the
                    // note has been removed.
                    TextSelectionManager.this.deleteNote(context, selectedNote);
                }
            }

            return consumed;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting the flag means the next spinner's first reported selection is skipped
            // again, and endSelection commits a stored note and clears the view.
            spinnerInitialized = false;
            endSelection(false);
            actionMode = null;
            currentPage = null;
        }
    };
    // Set once the spinner has reported its first selection; that first callback is skipped.
    private boolean spinnerInitialized = false;
    /**
     * A reference to the currently selected note within the managed reader.
     */
    private Note selectedNote = null;

    /**
     * getInstance creates the class returned by ClassInstanceFactory.resolveClass by reflection
     * and falls back to this constructor when that throws.
     */
    protected TextSelectionManager() {
    }

    /**
     * Creates the instance at most once, using double-checked locking on the class object. The
     * context is used only on that first creation and only through its application context; later
     * calls ignore it.
     */
    public static TextSelectionManager getInstance(Context context) {
        if (TextSelectionManager.instance == null) {
            synchronized (TextSelectionManager.class) {
                if (TextSelectionManager.instance == null) {
                    Class<?> resolvedClass = ClassInstanceFactory.resolveClass(TextSelectionManager.class);
                    try {
                        instance = (TextSelectionManager) resolvedClass.newInstance();
                    } catch (Exception ex) {
                        // A reflection failure is reported silently and the plain class is used,
                        // so callers always get an instance.
                        ACRA.getErrorReporter().handleSilentException(ex);
                        instance = new TextSelectionManager();
                    }
                    TextSelectionManager.instance.prefsEditor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
                    TextSelectionManager.instance.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                }
            }
        }

        return TextSelectionManager.instance;
    }

    /**
     * Returns null before the first getInstance or after release, without creating anything.
     */
    public static TextSelectionManager peekInstance() {
        return TextSelectionManager.instance;
    }

    /**
     * Finishing the live action mode first lets its destroy callback end the selection before
     * every field is cleared.
     */
    public static void release() {
        if (TextSelectionManager.instance != null) {
            if (instance.actionMode != null)
                instance.actionMode.finish();
            instance.actionMode = null;
            instance.actionModeCallback = null;
            instance.currentPage = null;
            instance.selectedNote = null;
            instance.selectionView = null;
            instance.prefsEditor = null;
            instance.prefs = null;
            TextSelectionManager.instance = null;
        }
    }

    /**
     * Builds or updates a type 4 note covering the text between two points on page, and returns
     * originalNote unchanged when the points miss the text, run backwards or hit an error. Lines
     * come from the cache, which is reloaded only when the page number changes. Each selected line
     * adds one rect and its text to the contents, with no separator between lines. A tap on a
     * single character widens to the word around it.
     */
    public Note buildNoteFromSelection(YMPage page, User user, Point startPoint, Point endPoint, Note originalNote) {
        // Check for TAP
        boolean isTap = (startPoint.x == endPoint.x && startPoint.y == endPoint.y);

        // Initialize YMPDF
        Page ymPage = null;
        // On every early return the caller gets back the note it passed in, which may be null.
        Note note = originalNote;
        // Here we try to instantiate a note corresponding to the one the user dragged on the screen
        try {
            // The page from getPdfPage is released in the finally block by the a() call, on every
            // path.
            ymPage = DocumentHolder.getInstance().document.getPdfPage(page.pageNumber);

            if (page.pageNumber != lastPageNumber) {
                lastPageNumber = page.pageNumber;
                loadLines(page.pageNumber);
            }

            // Get boundingboxes of text lines where the user has started and ended the selection
            RectGroup fromLine = findLineAt(startPoint);
            // For a tap, the summed horizontal and vertical gap to the nearest line must not
            // exceed screen width / 60. With a 1080 px screen the limit is 18, so a tap 10 px left
            // of and 10 px above a line (20) is ignored.
            RectGroup toLine = findLineAt(endPoint);

            // Check we have found both return lines
            // A tap too far away from the nearest line is ignored
            if (fromLine == null ||
                    toLine == null ||
                    (isTap && fromLine != null && (horizontalDistance(startPoint, fromLine.bounds) + verticalDistance(startPoint, fromLine.bounds)) > (ContentActivity.getScreenSize().x / 60)))
                return note;

            // Find the character boxes that lay the closest to where the user has started and ended the selection
            CharBox fromBox = nearestCharBox(startPoint, fromLine.chars);
            CharBox toBox = nearestCharBox(endPoint, toLine.chars);
            List<RectGroup> selectionLines = new ArrayList<>();


            //  Get all the lines between the fromLine and toLine, including them
            int fromIndex = this.textLines.indexOf(fromLine);
            // Selections run forward only: fromBox index 50 with toBox index 40, or a later toLine
            // than fromLine in the list order, returns the note unchanged.
            int toIndex = this.textLines.indexOf(toLine);

            // The selection must not run backwards
            if (toBox.index < fromBox.index || toIndex < fromIndex)
                return note;

            // subList's end is exclusive, so toIndex + 1 keeps toLine in the range.
            selectionLines.addAll(this.textLines.subList(fromIndex, (toIndex + 1)));

            if (fromLine == null ||
                    toLine == null ||
                    fromBox == null ||
                    toBox == null)
                return note;

            // Compute the new content for note
            String contents = "";
            ArrayList<Rect> rects = new ArrayList<>();
            int count = 0;
            for (RectGroup line : selectionLines) {
                List<CharBox> chars = null;
                // On one line the characters run from fromBox to toBox inclusive, and the rect
                // uses the line's top and bottom.
                if (selectionLines.size() == 1) {
                    chars = line.chars.subList(line.chars.indexOf(fromBox), (line.chars.indexOf(toBox) + 1));
                    if (isTap && chars.size() == 1) {
                        // create a rectangle of one word from the RectGroup
                        ymPage.d();
                        // The String returned for the whole line's index range, from the first
                        // char index to one past the last, is what narrowToWord splits into words.
                        String word = ymPage.a(line.chars.get(0).index, (line.chars.get(line.chars.size() - 1).index + 1));

                        // If that call returns null, no rect is added, so the note is left
                        // unchanged.
                        if (word != null) {
                            chars = narrowToWord(line, word, chars.get(0));
                            // A tapped word's rect uses its first and last character boxes for all
                            // four edges rather than the line's height.
                            rects.add(new Rect(chars.get(0).bounds.left, chars.get(0).bounds.top, chars.get(chars.size() - 1).bounds.right, chars.get(chars.size() - 1).bounds.bottom));
                        }

                    } else {
                        rects.add(new Rect(fromBox.bounds.left, line.bounds.top, toBox.bounds.right, line.bounds.bottom));
                    }
                } else {
                    // Over several lines, the first line runs from fromBox to its right edge, the
                    // last from its left edge to toBox, and the middle lines take their full
                    // bounds.
                    if (count == 0) {
                        rects.add(new Rect(fromBox.bounds.left, line.bounds.top, line.bounds.right, line.bounds.bottom));
                        chars = line.chars.subList(line.chars.indexOf(fromBox), line.chars.size());
                    } else if (count == (selectionLines.size() - 1)) {
                        rects.add(new Rect(line.bounds.left, line.bounds.top, toBox.bounds.right, line.bounds.bottom));
                        chars = line.chars.subList(0, (line.chars.indexOf(toBox) + 1));
                    } else {
                        rects.add(line.bounds);
                        chars = line.chars;
                    }
                }

                // Each line's text is fetched for the index range of its chosen characters and
                // appended directly to contents.
                if (chars != null && chars.size() > 0) {
                    ymPage.d();
                    contents += ymPage.a(chars.get(0).index, (chars.get(chars.size() - 1).index + 1));
                }
                count++;
            }

            // Modify note based on the selection
            if (!rects.isEmpty()) {
                // A new note gets type 4, the type findNoteAt searches for, and page.pageType as
                // its content page, the value getNoteOnPage compares.
                if (note == null) {
                    note = new Note(4, page.pageType, rects, user);
                } else {
                    note.setRects(rects);
                    note.setContentPageNumber(page.pageType);
                }
                note.setContents(contents);
            }
        } catch (Exception ex) {
            // An error is reported silently. Whatever was changed on the note before it threw
            // stays changed.
            ACRA.getErrorReporter().handleSilentException(ex);
        } finally {
            if (ymPage != null) {
                ymPage.a();
            }
        }

        return note;
    }

    /**
     * Maps the pressed character to the word around it by walking the pieces of the line text
     * split on punctuation and whitespace. startChar tracks the index of the last character of the
     * current piece. Each non-empty piece after the first adds one for the separator before it,
     * and each empty piece adds one for the extra separator. The walk assumes the line holds one
     * CharBox per character of word.
     */
    private static List<CharBox> narrowToWord(RectGroup line,
                                              String word,
                                              CharBox atCharBox) {
        List<CharBox> chars = new ArrayList<>();

        List<CharBox> wordChars = new ArrayList<>();

        String[] split = TextUtils.split(word, TextSelectionManager.WORD_SPLIT_PATTERN);

        int wordCount = 0;
        int startChar = -1;

        // For example, with "ab cd" and the press at index 3, "ab" ends at 1, then "cd" moves
        // startChar to 2 and ends it at 4. Since 3 <= 4, the word is chars 3..4.
        int pressedCharIndex = line.chars.indexOf(atCharBox);
        for (String aList : split) {
            // Once a piece has been chosen the later pieces are skipped, so wordChars stays equal
            // to chars.
            if (chars.size() == 0) {
                if (aList.length() == 0) {
                    startChar++;
                } else if (++wordCount > 1)
                    startChar++;

                startChar += aList.length();
                // The first piece whose end reaches the pressed index is chosen; a press on a
                // separator selects the piece after it.
                if (pressedCharIndex <= startChar)
                    chars = line.chars.subList(startChar - aList.length() + 1, startChar + 1);

                if (aList.length() > 0)
                    wordChars = (line.chars.subList(startChar - aList.length() + 1, startChar + 1));
            }
        }

        // TODO do not return the default word but work out the relative distance to the pressed point to get the pressed word
        if (wordChars != null)
            chars = wordChars;

        // The result is wordChars: the pressed word when one was found, otherwise the last
        // non-empty piece. A line with no non-empty piece returns all of its characters.
        if (chars.size() == 0) {
            chars = line.chars;
        }

        return chars;
    }

    /**
     * Picks the rect with the smaller summed horizontal and vertical gap to the point; on a tie
     * rect2 wins.
     */
    private static Rect closerRect(Point fromPoint, Rect rect1, Rect rect2) {
        Rect returnRect = rect2;
        if ((horizontalDistance(fromPoint, rect1) + verticalDistance(fromPoint, rect1)) < (horizontalDistance(fromPoint, rect2) + verticalDistance(fromPoint, rect2))) {
            returnRect = rect1;
        }

        return returnRect;
    }

    /**
     * Returns 0 when x lies between left and right inclusive, and otherwise the gap to the nearer
     * edge: left 100, right 200 and x 80 gives min(20, 120) = 20.
     */
    private static int horizontalDistance(Point fromPoint, Rect rect) {
        int ret = 0;
        if (rect.left > fromPoint.x || rect.right < fromPoint.x) {
            ret = Math.abs(rect.left - fromPoint.x);
            int tmp = Math.abs(rect.right - fromPoint.x);

            if (ret >= tmp) {
                ret = tmp;
            }
        }

        return ret;
    }

    /**
     * The same rule on the y axis: 0 when y lies between top and bottom inclusive, otherwise the
     * gap to the nearer edge.
     */
    private static int verticalDistance(Point fromPoint, Rect rect) {
        int ret = 0;
        if (rect.top > fromPoint.y || rect.bottom < fromPoint.y) {
            ret = Math.abs(rect.top - fromPoint.y);
            int tmp = Math.abs(rect.bottom - fromPoint.y);

            if (ret >= tmp) {
                ret = tmp;
            }
        }

        return ret;
    }

    /**
     * Returns the first box whose rect contains the point, or else the closest box. Ties move to
     * the later box because it is passed as rect2. An empty list gives null.
     */
    private static CharBox nearestCharBox(Point startPoint, List<CharBox> chars) {
        CharBox nearestBox = null;
        for (CharBox box : chars) {
            if (box.bounds.contains(startPoint.x, startPoint.y))
                return box;

            if (nearestBox == null)
                nearestBox = box;
            else {
                Rect boxRect = closerRect(startPoint, nearestBox.bounds, box.bounds);

                if (boxRect.equals(box.bounds))
                    nearestBox = box;
            }
        }
        return nearestBox;
    }

    /**
     * Returns the first cached line containing the point, or else the closest one. Ties keep the
     * earlier line because nearestLine is passed as rect2. An empty cache gives null, which
     * buildNoteFromSelection treats as no selection.
     */
    private RectGroup findLineAt(Point startPoint) {
        RectGroup nearestLine = null;
        for (RectGroup line : this.textLines) {
            if (line.bounds.contains(startPoint.x, startPoint.y))
                return line;

            if (nearestLine == null)
                nearestLine = line;
            else {
                Rect lineRect = closerRect(startPoint, line.bounds, nearestLine.bounds);

                if (lineRect.equals(line.bounds))
                    nearestLine = line;
            }
        }
        return nearestLine;
    }

    /**
     * Rebuilds textLines for a page by walking its characters in index order and grouping
     * neighbours that share a top into RectGroups. It reads the character boxes of the page from
     * getPdfPage and the page height from getPage. The page from getPdfPage is released in the
     * finally block.
     */
    private void loadLines(int page) {
        YMPage ymPage = DocumentHolder.getInstance().document.getPage(page);
        Page ppdfPage = null;

        try {
            ppdfPage = DocumentHolder.getInstance().document.getPdfPage(page);
            // The list is replaced before filling. If an exception stops the loop, the lines built
            // so far stay in the cache.
            textLines = new ArrayList<>();
            RectGroup line = null;
            ppdfPage.d();
            int charCount = ppdfPage.e();
            for (int i = 0; i < charCount; i++) {
                float[] box = new float[4];
                ppdfPage.a(i, box);

                // Left and right come from box[0] and box[2], while top and bottom flip box[3] and
                // box[1] against the page height. With height 1000 and box {10, 700, 20, 712}, the
                // rect is (10, 288, 20, 300). The float casts truncate toward zero.
                Rect charRect = new Rect((int) box[0], (int) (ymPage.getBounds().height() - box[3]), (int) box[2], (int) (ymPage.getBounds().height() - box[1]));
                // Characters join the current line only while their top matches it exactly. Any
                // change in top, even by one pixel, starts a new RectGroup, so lines follow
                // character index order.
                if (line != null && charRect.top == line.bounds.top) {
                    line.addChar(new CharBox(i, charRect));
                    // A line's bottom and right only grow, while its left and top stay those of
                    // its first character.
                    if (line.bounds.bottom < charRect.bottom)
                        line.bounds.bottom = charRect.bottom;
                    if (line.bounds.right < charRect.right)
                        line.bounds.right = charRect.right;
                } else {
                    if (line != null)
                        textLines.add(line);

                    // The line gets a copy of charRect so that growing the line's bounds does not
                    // change the first character's own box.
                    line = new RectGroup(new Rect(charRect));
                    line.addChar(new CharBox(i, charRect));
                }
            }
            // The last open line is added here because only a change of top adds lines inside the
            // loop.
            if (line != null)
                textLines.add(line);

        } catch (Exception exception) {
            ACRA.getErrorReporter().handleSilentException(exception);
        } finally {
            if (ppdfPage != null)
                ppdfPage.a();
        }
    }

    /**
     * Returns the selected note only when its content page number equals page.pageType; otherwise
     * it returns null.
     */
    public Note getNoteOnPage(YMPage page) {
        Note note = null;
        if (selectedNote != null && selectedNote.getContentPageNumber() == page.pageType) {
            note = selectedNote;
        }
        return note;
    }

    public void setSelectedNote(Note selectedNote) {
        this.selectedNote = selectedNote;
    }

    /**
     * A touch selection records source 2 and a long press records source 1; neither passes an
     * anchor note.
     */
    public boolean selectWithTouch(TextSelectionVC textSelectionView,
                                   Point atPoint,
                                   int highlightType) {
        return beginSelection(textSelectionView, atPoint, highlightType, null, 2);
    }

    public boolean selectWithLongPress(TextSelectionVC textSelectionView,
                                       Point atPoint,
                                       int highlightType) {
        return beginSelection(textSelectionView, atPoint, highlightType, null, 1);
    }

    /**
     * Returns true when the view's commitNote reports a changed note, and false otherwise without
     * starting or touching the action mode.
     */
    public boolean beginSelection(TextSelectionVC textSelectionView,
                                  Point atPoint,
                                  int highlightType,
                                  Note anchorNote,
                                  int selectionSource) {
        this.selectionSource = selectionSource;
        this.selectionType = highlightType;

        //save the current note if users returns to the previous one.
        boolean shouldRefresh = false;
        // An earlier selection is ended for navigation, and the view is told to refresh when it
        // commits the new one.
        if (actionMode != null) {
            endSelection(true);
            shouldRefresh = true;
        }


        selectionView = textSelectionView;
        currentPage = textSelectionView.getYMPage();

        boolean selectionNoteDidChange = textSelectionView.commitNote(atPoint, highlightType, anchorNote, shouldRefresh);

        if (selectionNoteDidChange) {
            if (actionMode == null) {
                // The view's context must be a ToolbarHost, since the mode is started on its
                // toolbar.
                actionMode = ((ToolbarHost) textSelectionView.getContext()).getToolbar().startActionMode(actionModeCallback);

                // With no touch point and a note already selected, the spinner is moved to the
                // note's current style.
                if (atPoint == null && selectedNote != null && actionMode != null) {
                    // the user just selected the text and didn't try to tap it
                    selectCurrentMarkColor();
                }
            } else {
                // Invalidating reruns onPrepareActionMode, so the delete and mark items follow the
                // newly selected note.
                actionMode.invalidate();
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Selects the current draw color in the colour picker.
     */
    private void selectCurrentMarkColor() {
        // Maps the note's style back to a spinner position; for example, style 3 gives position 0.
        Spinner spinner = (Spinner) actionMode.getMenu().findItem(R.id.menu_reader_context_mark_select_color).getActionView();
        if (spinner != null) {
            spinner.setSelection(styleToColorIndex(selectedNote.getStyle()));
        }
    }

    /**
     * A note already stored is committed to the database first. The view is reset, refreshed and
     * dropped, and selectedNote is cleared only when a view was present.
     */
    public void endSelection(boolean forNavigation) {
        if (selectedNote != null && selectedNote.isStoredPersistantly()) {
            selectedNote.commit(DatabaseManager.getHelper());
        }
        if (selectionView != null) {
            selectionView.resetSelection(forNavigation);

            selectedNote = null;
            selectionView.refresh();
            selectionView = null;
        }
    }

    public boolean isActionModeActive() {
        return (actionMode != null);
    }

    /**
     * Finishing fires onDestroyActionMode, which calls endSelection(false) and clears actionMode
     * and currentPage.
     */
    public void finishActionMode() {
        if (isActionModeActive())
            actionMode.finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // commit writes the preference before returning, so the next onPrepareActionMode restores
        // this position.
        prefsEditor.putInt("PREFS_KEY_LAST_SELECTED_MARK_COLOR", position);
        prefsEditor.commit();

        if (actionMode != null) {

            // Positions outside 0 to 3 fall back to the yellow icon.
            int mark_drawableId;
            if (position == 0) {
                mark_drawableId = R.drawable.ic_action_mark_yellow;
            } else if (position == 1) {
                mark_drawableId = R.drawable.ic_action_mark_green;
            } else if (position == 2) {
                mark_drawableId = R.drawable.ic_action_mark_purple;
            } else if (position == 3) {
                mark_drawableId = R.drawable.ic_action_mark_underline;
            } else {
                mark_drawableId = R.drawable.ic_action_mark_yellow;
            }

            MenuItem mark_menu_item = actionMode.getMenu().findItem(R.id.menu_reader_context_mark);
            if (mark_menu_item != null) {
                mark_menu_item.setIcon(mark_drawableId);
            }
        }

        // The first selection reported after the spinner is set up is not applied.
        if (spinnerInitialized) {
            // After the first reported selection, a pick restyles the note at once only if it is
            // already stored. Unstored notes wait for the Mark item.
            if (selectedNote.isStoredPersistantly()) {
                applyMarkColor(position);
            }
        } else {
            spinnerInitialized = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Converts the point with page.unscalePoint for pageNum, then returns the first type 4 note
     * whose bounding box contains it, or null. When notes overlap, the order from getNotesOfType
     * decides which one is returned.
     */
    public static Note findNoteAt(Point atInversePageSize, YMPage page, int pageNum) {
        Point convertedPoint = new Point();
        page.unscalePoint(pageNum, atInversePageSize, convertedPoint);

        // Search notes by matching point to bounding box
        List<Note> notes = DocumentHolder.getInstance().getNotesOfType(page, 4);
        for (Note note : notes) {
            if (note.pointFallsInBoundingBox(convertedPoint))
                return note;
        }

        return null;
    }

    /**
     * Maps spinner position to note style: 0 gives 3, 1 gives 1, 2 gives 2, 3 gives 4, and
     * anything else gives 0.
     */
    private static int colorIndexToStyle(int index) {
        int style = 0;
        if (index == 1) {
            style = 1;
        } else if (index == 0) {
            style = 3;
        } else if (index == 2) {
            style = 2;
        } else if (index == 3) {
            style = 4;
        }

        return style;
    }

    /**
     * The inverse of colorIndexToStyle, so position 0 maps to style 3 and back to 0. Unknown
     * styles give position 3.
     */
    private static int styleToColorIndex(int style) {
        int index = 3;
        if (style == 1) {
            index = 1;
        } else if (style == 3) {
            index = 0;
        } else if (style == 2) {
            index = 2;
        } else if (style == 4) {
            index = 3;
        }

        return index;
    }

    /**
     * Saving must run before endSelection, because persistNote reads selectedNote and
     * selectionView, which endSelection clears.
     */
    public void applyMarkColor(int position) {
        // Now save the note
        Note anchorNote = selectedNote;

        if (anchorNote != null) {
            // Set the style from selectedNoteColor
            int style = TextSelectionManager.colorIndexToStyle(position);
            anchorNote.setStyle(style);

            // Save the note.
            this.persistNote(anchorNote);
        }

        // The selection and the action mode end even when there is no note to restyle.
        endSelection(false);
        finishActionMode();
    }

    /**
     * The page is looked up from selectedNote's content page number. A stored note updates its
     * view and is saved; a new note is saved first and then retagged in the view.
     */
    private void persistNote(Note newNote) {
        DocumentHolder readerManager = DocumentHolder.getInstance();

        YMPage page = readerManager.document.findPageByNumber(selectedNote.getContentPageNumber());
        Note noteToPersist = newNote;

        if (noteToPersist.isStoredPersistantly()) {
            selectionView.updateNoteView(noteToPersist);
            readerManager.saveNote(page.pageNumber, noteToPersist, true);
        } else {
            // A new note with no sort order (-1) takes the current note count, provided that count
            // is above zero.
            if (noteToPersist.getSortOrder() == -1 && readerManager.noteCount > 0)
                noteToPersist.setSortOrder(readerManager.noteCount);
            readerManager.saveNote(page.pageNumber, noteToPersist, true);
            selectionView.retagSelectionView(noteToPersist);
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // The text is cut to the configured word limit before it goes on the clipboard.
        String newText = DimensionUtils.truncateWords(text, context.getResources().getInteger(R.integer.reader_notes_copy_max_wordcount));
        ClipData clip = ClipData.newPlainText(context.getString(R.string.text_from) + " " + context.getString(R.string.app_name), newText);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * An edited type 4 note opens a dialog, and any other note is removed outright, after which
     * the action mode is finished.
     */
    protected final void deleteNote(Context context, final Note note) {
        if (note.getNoteType() == 4 && note.getIsEdited() == 1) {
            // allow the user to choose between reverting to highlight and removing the note with parent text.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Negative cancels the dialog and keeps the note. Positive removes it
                    // completely, and the remaining neutral button reverts it through a soft
                    // remove.
                    if (which == AlertDialog.BUTTON_NEGATIVE) {
                        dialog.cancel();
                    } else {
                        boolean deleteNote = false;
                        if (which == AlertDialog.BUTTON_POSITIVE)
                            deleteNote = true;

                        removeNote(note, deleteNote);
                        finishActionMode();
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.reader_dialog_textselection_remove_title);
            builder.setMessage(R.string.reader_dialog_textselection_remove_message);
            builder.setPositiveButton(R.string.reader_dialog_textselection_remove_positive, dialogClickListener)
                    .setNeutralButton(R.string.reader_dialog_textselection_remove_neutral, dialogClickListener)
                    .setNegativeButton(R.string.reader_dialog_textselection_remove_negative, dialogClickListener);
            // Back or a touch outside closes the dialog without removing anything, and the action
            // mode stays open.
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            // delete the note regardless of context.
            removeNote(note, true);
            finishActionMode();
        }

    }

    /**
     * A hard remove deletes the note through DocumentHolder. A soft remove changes it to type 2
     * and commits it, so findNoteAt, which looks for type 4, no longer finds it.
     */
    protected final void removeNote(Note noteToRemove, boolean hardRemove) {
        if (hardRemove) {
            YMPage page = DocumentHolder.getInstance().document.findPageByNumber(noteToRemove.getContentPageNumber());
            DocumentHolder.getInstance().deleteNote(page.pageNumber, noteToRemove);
        } else {
            noteToRemove.setNoteType(2);
            noteToRemove.commit(DatabaseManager.getHelper());
        }

        // Clearing selectedNote means the endSelection that runs when the action mode finishes
        // finds no note to commit.
        if (selectionView != null) {
            selectionView.removeNoteView(noteToRemove);
            selectionView.resetSelection(false);
            selectionView = null;
            selectedNote = null;
        }
    }

    public TextSelectionVC getSelectionView() {
        return selectionView;
    }
}
