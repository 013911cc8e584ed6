/*
 * Lets the user browse the device's folders and pick a PDF or EPUB file, then returns that file's
 * absolute path to the caller. Three structures work together: currentDir is the folder shown,
 * pathSegments holds its path split on "/" for the label and the up button, and pathHistory is a
 * stack of visited folders that Back pops. Each navigation follows the same order: change
 * currentDir and the segments, reload the entries list, notify the adapter that shares that list,
 * then refresh the label. Hidden and unreadable items and files with other extensions are left
 * out, and an empty folder shows one placeholder row that can't be picked.
 */
package com.prirelix.tablisto.classes.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import unnamed.AppConfig;
import unnamed.R;
import android.support.v4.content.ContextCompat;
import unnamed.FileUtils;
import unnamed.ManualLauncher;

public class FileBrowserActivity extends Activity
{
    /**
     * Path pieces as split on "/", so an absolute path starts with an empty piece:
     * "/storage/emulated/0" becomes "", "storage", "emulated", "0", and the label joins them back
     * with a trailing slash.
     */
    final ArrayList<String> pathSegments = new ArrayList<String>();

    /**
     * Backing list of the adapter; it is cleared and refilled in place, never replaced, so
     * notifyDataSetChanged is enough to show new contents.
     */
    private final List<FileEntry> entries  = new ArrayList<FileEntry>();
    ArrayAdapter<FileEntry> adapter;
    /** the directory currently shown */
    private File currentDir = null;
    private String selectedName;
    /**
     * Visited folders, newest last; it is restored from the saved bundle so Back still works after
     * recreation.
     */
    private ArrayList<String> pathHistory = new ArrayList<String>();
    /**
     * True while entries holds only the empty-folder placeholder, which stops a click on that row
     * from being taken as a file choice.
     */
    private boolean emptyPlaceholder = false;
    /** allowed extensions - all others will be ignored */
    private final ArrayList<String> extensions = new ArrayList<String>(Arrays.asList("pdf", "epub"));


    public void onCreate(Bundle savedInstanceState)
    {
        AppConfig.initialize(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_filebrowser_layout);

        String startDir = "";

        // On first launch the start folder comes from the "paramStartDir" extra; after recreation
        // it comes from the bundle, where onSaveInstanceState stores the folder last shown.
        if (savedInstanceState == null) {
            Intent callingIntent = getIntent();
            startDir = callingIntent.getStringExtra("paramStartDir");
        } else {
            startDir = savedInstanceState.getString("paramStartDir");
            pathHistory = savedInstanceState.getStringArrayList("pathHistory");
        }

        if ((startDir == null)  ||  startDir.isEmpty())
            startDir = Environment.getExternalStorageDirectory().toString();

        navigateToPath(startDir);

        // Order matters here: navigateToPath sets currentDir, which the segments, entries and
        // label all read, and the adapter must exist before setupFileList attaches it to the list
        // view.
        rebuildPathSegments();
        loadEntries();
        createAdapter();
        bindButtons();
        setupFileList();
        updateDirectoryLabel();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("paramStartDir", currentDir.toString());
        savedInstanceState.putStringArrayList("pathHistory", pathHistory);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Sets the media directory if the provided path is a directory.
     * If no directory has been set yet, it defaults to external storage,
     * or to the file system root path "/" if external storage is not readable.
     */
    private void navigateToPath(String paramPath)
    {
        // A path that isn't an existing folder is ignored and the current folder stays; the
        // fallbacks below apply only when no folder has been set yet, as on the first call from
        // onCreate.
        if ((paramPath != null)  &&  (paramPath.length() > 0)) {
            File dir = new File(paramPath);
            if (dir.isDirectory())
                setCurrentDir(dir);
        }

        if (currentDir == null)
        {
            if (Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canRead())
                setCurrentDir(Environment.getExternalStorageDirectory());
            else
                setCurrentDir(new File("/"));
        }
    }

    private void rebuildPathSegments()
    {
        pathSegments.clear();

        // For the root "/" the split yields no pieces at all, which is why the list click handler
        // adds an empty first piece before descending.
        String[] segments = currentDir.getAbsolutePath().split("/");

        for (int i=0; i < segments.length; i++)
            pathSegments.add(segments[i]);
    }

    public final void setCurrentDir(File paramDir)
    {
        // A folder equal to the top of the history isn't pushed again, so reopening the restored
        // folder after recreation, or pressing a navigation button twice, adds no extra Back step.
        if ((pathHistory.size() == 0)  ||  !(pathHistory.get(pathHistory.size()-1).equals(paramDir.toString())))
            pathHistory.add(paramDir.toString());

        currentDir = paramDir;
    }

    public void onBackPressed()
    {
        // With only the first folder left, Back leaves the activity; otherwise it drops the newest
        // entry and shows the one before it again.
        if (pathHistory.size() == 1)
            super.onBackPressed();
        else
        {
            pathHistory.remove(pathHistory.size()-1);
            currentDir = new File(pathHistory.get(pathHistory.size()-1));
            rebuildPathSegments();
            loadEntries();
            adapter.notifyDataSetChanged();
            updateDirectoryLabel();
        }
    }

    private void bindButtons()
    {
        Button upButton = (Button)findViewById(R.id.upDirectoryButton);

        upButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                goUp();
                loadEntries();
                adapter.notifyDataSetChanged();
                updateDirectoryLabel();
            }
        });

        Button downloadDir = (Button) findViewById(R.id.downloadDirectoryButton);

        downloadDir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                navigateToPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());
                rebuildPathSegments();
                loadEntries();
                adapter.notifyDataSetChanged();
                updateDirectoryLabel();
            }
        });

        Button rootDir = (Button) findViewById(R.id.rootDirectoryButton);

        rootDir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navigateToPath(Environment.getExternalStorageDirectory().toString());
                rebuildPathSegments();
                loadEntries();
                adapter.notifyDataSetChanged();
                updateDirectoryLabel();
            }
        });

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Tapping the surrounding transparent area closes the browser, just as Cancel does.
        FrameLayout transparentLayout = (FrameLayout)findViewById(R.id.transparentLayout);
        transparentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        // The empty listener makes the main panel clickable, so taps on it are consumed by the
        // panel itself.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // do nothing
            }
        });
    }

    private void goUp()
    {
        // Cuts the current path at the last occurrence of its final piece: "/storage/emulated/0"
        // with last piece "0" becomes "/storage/emulated/".
        String lastPathSegment = pathSegments.remove(pathSegments.size()-1);
        setCurrentDir(new File(currentDir.toString().substring(0, currentDir.toString().lastIndexOf(lastPathSegment))));
        entries.clear();
    }

    private void updateDirectoryLabel()
    {
        String displayText = "";
        for (int i = 0; i < pathSegments.size(); i++)
            displayText += pathSegments.get(i)+"/";

        // disable the up button if we are at the root
        File rootDir  = Environment.getExternalStorageDirectory();
        File workDir = new File(displayText);
        // The up button is disabled at the file-system root, where there are no pieces, and at the
        // external storage folder, so the up button can't climb above it; the joined label path is
        // compared to that folder as a File.
        boolean atRoot = ((pathSegments.size() <= 0) || (rootDir.equals(workDir)));
        Button up = (Button)findViewById(R.id.upDirectoryButton);
        if (atRoot) {
            up.setEnabled(false);
            up.setAlpha(0.5f);
        } else {
            up.setEnabled(true);
            up.setAlpha(1f);
        }

        TextView curDir = (TextView)findViewById(R.id.currentDirectoryTextView);
        curDir.setText(getResources().getString(R.string.import_current_dir)+": "+displayText);
    }

    private void setupFileList()
    {
        ListView fileListView = (ListView) findViewById(R.id.fileListView);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lParams.setMargins(15, 5, 15, 5);

        fileListView.setAdapter(adapter);

        fileListView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Rows map to entries by position, which matches the adapter because both use
                    // the same list; the clicked name is appended to currentDir to build the full
                    // path.
                    selectedName = entries.get(position).name;
                    File file = new File(currentDir + "/" + selectedName);

                    if(file.isDirectory())
                    {
                        if(file.canRead())
                        {
                            // At "/" the list has no pieces, so an empty one is added first to
                            // keep the label starting with "/": clicking "mnt" there gives "",
                            // "mnt" and the label "/mnt/".
                            if (pathSegments.isEmpty())
                                pathSegments.add("");
                            pathSegments.add(selectedName);
                            setCurrentDir(new File(file + ""));
                            loadEntries();
                            adapter.notifyDataSetChanged();
                            updateDirectoryLabel();
                        }
                        else
                        {
                            ManualLauncher.showToast(v.getContext().getApplicationContext(), R.string.import_dir_closed);
                        }
                    }else{
                        // A click on the placeholder row lands here, since its text isn't a
                        // folder, and is ignored.
                        if (!emptyPlaceholder)
                            returnChosenFile(file.getAbsolutePath());
                    }
                }
            }
        );
}

    private void returnChosenFile(String filePath)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("paramChosenFile", filePath);
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    /**
     * Case-sensitive match of the dotted suffix, as FileUtils.isPdfFile/isEpubFile check it on
     * import. "a.PDF" and "xpdf" without a dot are both rejected.
     */
    private boolean hasSupportedExtension(String paramFileName)
    {
        boolean result = false;
        for (String curExt : extensions)
        {
            if (paramFileName.endsWith("." + curExt)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void loadEntries()
    {
        // force dir to be created
        try {
            // Creating the folder lets a missing target, such as a Downloads folder that doesn't
            // exist yet, still be opened; a refused creation is ignored and the exists check below
            // decides.
            currentDir.mkdirs();
        } catch (SecurityException e) {
            // empty by intention
        }

        entries.clear();

        if ( (currentDir.exists()) && (currentDir.canRead()) )
        {
            // Hidden items are skipped; files must be readable and end in a supported extension,
            // while folders only need to be readable.
            FilenameFilter fileFilter = new FilenameFilter() {
                public boolean accept(File directory, String fileName) {
                    boolean result = false;
                    File file = new File(directory, fileName);

                    boolean isReadable = file.canRead();

                    if (!file.isHidden()) {
                        if (file.isFile()) {
                            result = (isReadable && hasSupportedExtension(file.getName()));
                        } else
                            result = isReadable;
                    }

                    return result;
                }
            };

            String[] fList = currentDir.list(fileFilter);

            emptyPlaceholder = false;

            for (int i = 0; i < fList.length; i++)
            {
                File curFile = new File(currentDir, fList[i]);

                // Icon choice: PDF by default, EPUB when FileUtils.isEpubFile matches, and the
                // folder icon overrides both for directories.
                int iconRes = R.drawable.file_icon_pdf;

                if (FileUtils.isEpubFile(curFile.toString()))
                    iconRes = R.drawable.file_icon_epub;

                curFile.canRead();
                if (curFile.isDirectory())
                    iconRes = R.drawable.file_icon_folder;


                entries.add(i, new FileEntry(fList[i], iconRes));
            }


            // An empty or fully filtered folder gets one placeholder row with icon -1, meaning no
            // icon; otherwise the rows are sorted. An unreadable folder skips this whole block and
            // leaves the list empty.
            if (entries.size() == 0)
            {
                emptyPlaceholder = true;
                entries.add(0, new FileEntry(getResources().getString(R.string.import_dir_empty), -1));
            }
            else
                Collections.sort(entries, new NameComparator());
        }
    }

    /**
     * One list row: the shown name, which is also used as the file name when the row is clicked,
     * and a drawable id, or -1 for none; toString supplies the text ArrayAdapter shows.
     */
    final class FileEntry
    {
        public FileEntry(String paramName, Integer paramIconRes)
        {
            this.name = paramName;
            this.iconRes = paramIconRes;
        }

        @Override
        public String toString()
        {
            return this.name;
        }
        public final String name;
        public final int iconRes;
    }



    private void createAdapter() {
        adapter = new ArrayAdapter<FileEntry> (this,
            android.R.layout.select_dialog_item, android.R.id.text1, entries)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);

                // An icon id of -1 becomes 0, which sets no left drawable.
                textView.setCompoundDrawablesWithIntrinsicBounds(entries.get(position).iconRes != -1  ? entries.get(position).iconRes : 0,0,0,0);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.TextDefault));
                // the dimension is returned in pixels, so set the size in px
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.filebrowser_text_size));
                textView.setEllipsize(null);

                // Add margin between image and text (support various screen densities)
                int dp5 = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp5);

                return view;
            }
        };
    }

    static final class NameComparator implements Comparator
    {
        public final int compare(Object o1, Object o2)
        {
            return compareByName((FileEntry) o1, (FileEntry) o2);
        }
        private static int compareByName(FileEntry lhs, FileEntry rhs)
        {
            // Compares lower-cased names in the default locale, so case doesn't decide order and
            // folders mix with files: "Apps" sorts before "b.pdf".
            return lhs.name.toLowerCase(Locale.getDefault()).compareTo(rhs.name.toLowerCase(Locale.getDefault()));
        }
    }
}
