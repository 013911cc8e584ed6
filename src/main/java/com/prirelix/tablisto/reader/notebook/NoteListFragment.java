/*
 * Abstract base for fragments that list notes, combining a toolbar action mode with a static
 * helper that picks note backgrounds. Subclasses supply the notes grouped in a SparseArray through
 * injectDependencies and assign actionModeCallback before startToolbarActionMode runs. The action
 * mode lives on the host activity's toolbar, so the activity must implement ToolbarHost.
 * isPagingEnabled reports whether a mode is open, item clicks invalidate it so its menu is
 * rebuilt, and destroying the view finishes it.
 */
package com.prirelix.tablisto.reader.notebook;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.prirelix.tablisto.classes.model.Note;
import com.prirelix.tablisto.reader.notebook.views.NotebookTextView;
import com.prirelix.tablisto.reader.tab.interfaces.TabFragment;

import java.util.ArrayList;

import unnamed.R;
import unnamed.ScrollStateListener;
import unnamed.ToolbarHost;

public abstract class NoteListFragment extends TabFragment implements ScrollStateListener, AdapterView.OnItemClickListener {

    /**
     * Handed to the toolbar as is, so it must be set before startToolbarActionMode.
     */
    ActionMode.Callback actionModeCallback;
   
    /**
     * Non-null only while an action mode is open; set by startToolbarActionMode and cleared in
     * onDestroyActionMode.
     */
    private ActionMode actionMode; 
    
    public NoteListFragment() {
        
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        
        super.onViewCreated(rootView, savedInstanceState);
        
        
    }
    
    public final void loadNotes() {
        
        SparseArray<ArrayList<Note>> adapters = injectDependencies(); 
    }

    public final void scanNotes() {
        
        SparseArray<ArrayList<Note>> notes = injectDependencies();
        for (int i=0; i<notes.size(); i++) {
            
        }
    }
    
    public final void scanNotesAgain() {
        
        SparseArray<ArrayList<Note>> notes = injectDependencies();
        for (int i=0; i<notes.size(); i++) {
            
        }
    }
    
    protected abstract SparseArray<ArrayList<Note>> injectDependencies();
    
 
    protected static void clearActionState() {;}
    
    @Override
    public void onDestroyView() {
        finishActionMode();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks matter only while an action mode is open; invalidate makes the framework call
        // onPrepareActionMode again so the menu can reflect the change.
        if(isPagingEnabled()) {
            this.getPage();
        }
    }
    
    private void getPage() {
        
        if(actionMode != null) {
            actionMode.invalidate();
            return;
        }
    }
    
    /**
     * Creation and destruction both clear state and call onActionModeChanged, giving subclasses
     * one hook for both. Destruction also nulls actionMode so that a new mode can start.
     */
    public abstract class ActionModeCallback implements ActionMode.Callback {

        protected ActionModeCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            
            clearActionState();
            onActionModeChanged();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            
            clearActionState();
            onActionModeChanged();
            actionMode = null;
        }
    }
    
    protected final void startToolbarActionMode() {
        
        // The null check keeps a second mode from starting, and a detached fragment starts
        // nothing.
        if (actionMode == null && getActivity() != null) {
            actionMode = ((ToolbarHost)getActivity()).getToolbar().startActionMode(this.actionModeCallback);
        }
    }

    protected void onActionModeChanged() {;}

    /**
     * finish triggers onDestroyActionMode, which clears actionMode when the callback extends
     * ActionModeCallback.
     */
    public final void finishActionMode() {
        
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public final boolean isPagingEnabled() {
        return actionMode != null;
    }
    
    /**
     * Picks a drawable when the view is a NotebookTextView and a plain colour otherwise, keyed on
     * note type and, for type 4, on style and edited flag. Example: type 4, style 2 and
     * getIsEdited() 0 on a NotebookTextView give notebook_unedited_highlight_purple, while the
     * same note on another view gets NotePurpleLight.
     */
    public static void applyNoteBackground(View contents, Note note) {
        
        int backgroundId;
        
        switch (note.getNoteType()) {
            case 1:
                // Type 1 is blue when the author type is 2 and yellow otherwise.
                backgroundId = note.getAuthorType() == 2
                        ? contents instanceof NotebookTextView ? R.drawable.notebook_sticky_blue : R.color.NoteBlueLight
                        : contents instanceof NotebookTextView ? R.drawable.notebook_sticky_yellow : R.color.NoteYellowLight;
                break;
                
            case 3:
            // Types 3 and 7 get a transparent background whatever the view.
            case 7:    backgroundId = android.R.color.transparent; break;
            case 4:
                switch (note.getStyle()) {
                    case 1:    backgroundId = contents instanceof NotebookTextView ? note.getIsEdited() == 0 ? R.drawable.notebook_unedited_highlight_green : R.drawable.notebook_edited_highlight_green : R.color.NoteGreenLight; break;
                    case 2:    backgroundId = contents instanceof NotebookTextView ? note.getIsEdited() == 0 ? R.drawable.notebook_unedited_highlight_purple : R.drawable.notebook_edited_highlight_purple : R.color.NotePurpleLight; break;
                    case 3:    backgroundId = contents instanceof NotebookTextView ? note.getIsEdited() == 0 ? R.drawable.notebook_unedited_highlight_yellow : R.drawable.notebook_edited_highlight_yellow : R.color.NoteYellowLight; break;
                    // Style 4 tests getIsEdited() == 1 rather than 0, so any value other than 1
                    // gets the padded default drawable.
                    case 4:    backgroundId = contents instanceof NotebookTextView ? note.getIsEdited() == 1 ? R.drawable.notebook_edited_default_background : R.drawable.notebook_default_background_padded : R.color.NoteGreyLight; break;
                    default:
                        backgroundId = contents instanceof NotebookTextView ? R.drawable.notebook_highlight_blue : R.color.NoteBlueLight;
                        break;
                }
                break;
                
            case 5:
                backgroundId = contents instanceof NotebookTextView ? R.drawable.notebook_sticky_yellow : R.color.NoteBlueLight;
                break;
            // Type 2 and any type not listed above land here.
            default:
                backgroundId = contents instanceof NotebookTextView ? R.drawable.notebook_default_background_padded : R.color.DefaultNoteColor;
                break;
        }
        contents.setBackgroundResource(backgroundId);
    }
}
