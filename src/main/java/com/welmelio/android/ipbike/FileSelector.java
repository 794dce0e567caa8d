/*
 * Shows the files of a directory, taken from the intent's data URI, as a list filtered by an
 * exclude list and file extensions, and returns the chosen file, a new file name or the current
 * directory to the caller. `onResume` rebuilds two parallel lists (display names and real relative
 * paths) through `UpdateDisplay` and `addFilesRecurse`, and every tap and context-menu action
 * indexes the second list with a position taken from the first. Import and export go to a file
 * manager on older systems and to the Storage Access Framework from API 23; `onActivityResult`
 * copies imported files in or returns the exported location. `doSend` stores the send type, URI
 * and matching activities in fields before showing a chooser dialog, whose click handler reads
 * them back. Static helpers map extensions to mime types and copy a content URI to a local file.
 */
package com.welmelio.android.ipbike;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.AutoSizeButton;
import com.welmelio.android.utils.IconifiedText;
import com.welmelio.android.utils.IconifiedTextListAdapter;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.openintents.distribution.FileMangerDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSelector extends IpBikeBaseList {
    // UI.
    private TextView mTitle;
    /**
     * Shows the last path element of the directory being listed; it is refreshed on every
     * `UpdateDisplay`.
     */
    private TextView mWhere;
    private LinearLayout mWhereLayout;
    private TextView mExtensions;
    private LinearLayout mWhatLayout;
    private EditText mNewName;
    private AutoSizeButton mNewBt;
    private AutoSizeButton mImportBt;
    private AutoSizeButton mExportBt;
    private ListView mList;

    // Feature flags
    private boolean mCanDelete;
    private boolean mCanNew;
    private boolean mCanImport;
    private boolean mCanExport;
    private boolean mCanSend;
    private boolean mViewOnly;
    private boolean mDirectoryPick;
    /**
     * Number of subdirectory levels below the current directory that are flattened into the list
     * when hierarchy mode is off; 0 lists only the top level.
     */
    private int mRecurseDepth;
    /**
     * When true, folders are listed as entries that can be entered, a ".." entry leads back up,
     * and back navigation stops at `mStartDirFile`.
     */
    private boolean mDoHierarchy;

    // Intent extras.
    private String mTitleVal;
    /**
     * Button label handed to the legacy file manager on export; `null` falls back to the
     * `bt_export` string.
     */
    private String mExportButVal;
    private String mWhereVal;
    /**
     * Exact bare file names to hide; they are compared with `equals`, so case and extension must
     * match.
     */
    private String[] mExcludeList;
    /**
     * Accepted name suffixes, matched with `endsWith`; the first entry also serves as the default
     * extension for new names, the name prefill and export.
     */
    private String[] mExtVals;
    /**
     * Space-joined extensions shown in the "what" row, e.g. `{".gpx", ".tcx"}` gives ".gpx .tcx "
     * with a trailing space; `null` hides the row.
     */
    private String mExtensionsVal;
    /**
     * Preference key under which the parent directory of the last legacy pick is stored, so the
     * next import or export starts there.
     */
    private String mFileManagerDataKey;
    /**
     * Preference key for the full path of an imported file; when set, import stores the path
     * instead of copying the file in.
     */
    private String mExtraImportSaveKey;
    private File mInitalFile; // if we specify a filename in the dir to start.
    private File mDirFile; // The current directory.
    private File mStartDirFile; // The starting root.

    /**
     * Validates the new-name field; it is created only when new names are allowed and this is not
     * a directory pick.
     */
    private CustomTextWatcher mWatcher;

    /**
     * Names as displayed, possibly without extension and with a subdirectory prefix; position i
     * matches `mFilesInternalArray` position i.
     */
    ArrayList<String> mFilesArray = null;
    /**
     * Paths relative to `mDirFile` with the real file name, used to build the `File` for any
     * selected row.
     */
    ArrayList<String> mFilesInternalArray = null;
    /**
     * Adapter over `mFilesArray`, replaced on every rebuild of the list.
     */
    public ArrayAdapter<String> mAdapter = null;

    /**
     * Labels and icons of the activities that can take a send or view intent, in the same order as
     * `mSendList`.
     */
    IconifiedTextListAdapter mSendAdapter;

    /**
     * Dialog id passed to `showDialog` by `doSend` and handled in `onCreateDialog` and
     * `onPrepareDialog`.
     */
    protected static final int SEND_DIALOG_ID = 4;

    /**
     * Mime types recognised for each file extension.
     */
    private static final String[] mGpxTypes = {
            "application/gpx+xml",
            "application/gpx",
            "application/vnd.google-earth.gpx",
            "application/vnd.google-earth.gpx+xml"
    };
    /**
     * Each of these arrays is scanned by `CheckMimeType` with exact, case-sensitive string
     * equality.
     */
    private static final String[] mKmlTypes = {
            "application/vnd.google-earth.kml+xml"
    };
    private static final String[] mIppTypes = {
            "application/vnd.welmelio.ipp",
            "application/vnd.ipbike.ipp"
    };
    private static final String[] mFitTypes = {
            "application/vnd.dsi.fit.activity",
            "application/vnd.dsi.fit",
            "application/vnd.ant.fit.activity",
            "application/vnd.ant.fit"
    };

    /**
     * Shared by the instance methods and the static helpers of this class.
     */
    private static final Logger Logger = LoggerFactory.getLogger(FileSelector.class);

    /**
     * Boolean extras default to false when absent, so a caller only gets the features it asks for.
     */
    public static final String EXTRA_CAN_DELETE = "com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE";
    public static final String EXTRA_CAN_NEW = "com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW";
    public static final String EXTRA_CAN_IMPORT = "com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT";
    public static final String EXTRA_CAN_EXPORT = "com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT";
    public static final String EXTRA_CAN_SEND = "com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_SEND";
    public static final String EXTRA_EXCLUDE_LIST = "com.welmelio.android.ipbike.FileSelector.EXTRA_EXCLUDE_LIST";
    public static final String EXTRA_EXT_LIST = "com.welmelio.android.ipbike.FileSelector.EXTRA_EXT_LIST";

    /**
     * String extras naming `SharedPreferences` keys in the "IpBikePrefs" file; see `getBaseFmDir`
     * and `onActivityResult`.
     */
    public static final String EXTRA_FILEMANAGER_DATA_KEY = "com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY";
    public static final String EXTRA_IMPORT_SAVE_KEY = "com.welmelio.android.ipbike.FileSelector.EXTRA_IMPORT_SAVE_KEY";

    /**
     * Integer extra, default 0; only used when hierarchy mode is off.
     */
    public static final String EXTRA_RECURSE_DEPTH = "com.welmelio.android.ipbike.FileSelector.EXTRA_RECURSE_DEPTH";
    public static final String EXTRA_DO_HIERARCHY = "com.welmelio.android.ipbike.FileSelector.EXTRA_DO_HIERARCHY";

    /**
     * Used as request codes for `startActivityForResult` and passed to the file manager dialog;
     * `onActivityResult` handles only these two.
     */
    public static final int IMPORT = 1;
    public static final int EXPORT = 2;

    /**
     * Context-menu item ids, offset from `Menu.FIRST` so they do not clash with the ids the
     * framework reserves.
     */
    public static final int MENU_ITEM_DELETE = Menu.FIRST;
    public static final int MENU_ITEM_SEND = Menu.FIRST + 1;
    public static final int MENU_ITEM_VIEW = Menu.FIRST + 2;
    public static final int MENU_ITEM_VIEW_AS_TEXT = Menu.FIRST + 3;
    public static final int MENU_ITEM_EXTRACT = Menu.FIRST + 4;

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before the intent is validated, because any early `finish()` still
        // leaves the activity to be torn down normally.
        super.onCreate(savedInstanceState);

        Logger.trace("FileSelector::onCreate");

        setContentView(R.layout.file_selector);
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);

        mTitle = (TextView) this.findViewById(R.id.title);
        mWhere = (TextView) this.findViewById(R.id.ipbike_where);
        mWhereLayout = (LinearLayout) findViewById(R.id.linearLayout_where);

        mExtensions = (TextView) this.findViewById(R.id.ipbike_file_type);
        mWhatLayout = (LinearLayout) findViewById(R.id.linearLayout_what);

        mList = this.getListView();

        mNewName = (EditText) this.findViewById(R.id.new_name);

        mNewBt = (AutoSizeButton) this.findViewById(R.id.new_file);
        mImportBt = (AutoSizeButton) this.findViewById(R.id.bt_import);
        mExportBt = (AutoSizeButton) this.findViewById(R.id.bt_export);

        mExtraImportSaveKey = null;

        mExtensionsVal = null;
        // Grab the activity intent.
        Intent intent = getIntent();

        // The action decides the mode: pick file, pick directory (returns a folder) or view (taps
        // open files instead of returning them).
        String action = intent.getAction();

        // The data URI must be a file-path URI; only its path part is used.
        Uri dataUri = intent.getData();

        // A missing data URI ends the activity; `finish()` does not return from `onCreate`, so the
        // rest of the setup sits in else branches.
        if (null == intent.getData()) {
            Logger.error("need a base directory as the data.");
            AnaliticsWrapper.genericError("FileSelector", "bad data", new String[] {
                    "Action :" + action
            });
            finish();
        } else {
            mInitalFile = new File(dataUri.getPath());

            if (mInitalFile.isDirectory()) {
                mDirFile = mInitalFile;
                mInitalFile = null;
            } else {
                mDirFile = mInitalFile.getParentFile();
            }

            // the final might not be there just the directory
            mStartDirFile = mDirFile;

            // Only the directory has to exist; a named initial file may be new.
            if (!mStartDirFile.exists()) {
                Logger.error("directory needs to exist.");
                AnaliticsWrapper.genericError("FileSelector", "bad direcotry", new String[] {
                        "data :" + dataUri
                });
                finish();
            } else {
                // Ensure this is a pick action
                if (null == action || !(action.equals("org.openintents.action.PICK_FILE")
                        || action.equals("org.openintents.action.PICK_DIRECTORY") || action.equals("android.intent.action.VIEW"))) {
                    // `action` is tested for `null` here because the combined test above rejects a
                    // `null` action before any `equals` call.
                    if (null != action) {
                        Logger.error("only do ACTION_PICK_FILE got :{}", action);
                    } else {
                        Logger.error("only do ACTION_PICK_FILE got null");
                    }

                    AnaliticsWrapper.genericError("FileSelector", "bad action", new String[] {
                            "data :" + dataUri
                    });
                    finish();
                } else {
                    // Title and button text use the extra names of the OpenIntents file manager
                    // protocol, so the same caller code can target either picker.
                    mTitleVal = intent.getStringExtra("org.openintents.extra.TITLE");
                    // Single-extension fallback, used only when `EXTRA_EXT_LIST` is absent.
                    String mFileExtension = intent.getStringExtra("FILE_EXTENSION");
                    mExportButVal = intent.getStringExtra("org.openintents.extra.BUTTON_TEXT");
                    mCanNew = intent.getBooleanExtra(EXTRA_CAN_NEW, false);
                    mCanDelete = intent.getBooleanExtra(EXTRA_CAN_DELETE, false);
                    mCanImport = intent.getBooleanExtra(EXTRA_CAN_IMPORT, false);
                    mCanExport = intent.getBooleanExtra(EXTRA_CAN_EXPORT, false);
                    mCanSend = intent.getBooleanExtra(EXTRA_CAN_SEND, false);
                    mExcludeList = intent.getStringArrayExtra(EXTRA_EXCLUDE_LIST);
                    mExtVals = intent.getStringArrayExtra(EXTRA_EXT_LIST);
                    mFileManagerDataKey = intent.getStringExtra(EXTRA_FILEMANAGER_DATA_KEY);
                    mExtraImportSaveKey = intent.getStringExtra(EXTRA_IMPORT_SAVE_KEY);
                    // Depth and hierarchy flags are read once here; `UpdateDisplay` uses them on
                    // every refresh.
                    mRecurseDepth = intent.getIntExtra(EXTRA_RECURSE_DEPTH, 0);
                    mDoHierarchy = intent.getBooleanExtra(EXTRA_DO_HIERARCHY, false);

                    // Directory pick turns the new button into "save here", which returns
                    // `mDirFile`.
                    mDirectoryPick = action.equals("org.openintents.action.PICK_DIRECTORY");

                    mViewOnly = action.equals("android.intent.action.VIEW");

                    // Example: with no list and `FILE_EXTENSION` ".gpx", `mExtVals` becomes
                    // `{".gpx"}`, so listing and new names behave as for a one-entry list.
                    if ((null == mExtVals) && (null != mFileExtension)) {
                        mExtVals = new String[1];
                        mExtVals[0] = mFileExtension;
                    }
                    Logger.info("mDirFile :'{}'", mDirFile.getPath());

                    Logger.info(
                            "mTitleVal {} mCanNew {} mCanDelete {} mCanImport {} mCanExport {} mCanSens {} mDirectoryPick {} mViewOnly {} mDoHierarchy {}",
                            mTitleVal, mCanNew, mCanDelete, mCanImport, mCanExport, mCanSend, mDirectoryPick, mViewOnly, mDoHierarchy);

                    if (null != mExcludeList) {
                        for (int i = 0; i < mExcludeList.length; i++) {
                            Logger.debug("Ecxlude {} '{}'", i, mExcludeList[i]);
                        }
                    }
                    // Joins the extensions only for display in the "what" row.
                    StringBuilder extsb = new StringBuilder();

                    if (null != mExtVals) {
                        for (int c = 0; c < mExtVals.length; c++) {
                            Logger.info("Ext {} '{}'", c, mExtVals[c]);
                            extsb.append(mExtVals[c]);
                            extsb.append(' ');
                        }
                        mExtensionsVal = extsb.toString();
                        Logger.info("mExtensionsVal :{}", mExtensionsVal);
                    }

                    // A missing title hides the title view rather than showing an empty line.
                    if (null == mTitleVal) {
                        mTitle.setVisibility(View.GONE);
                    } else {
                        mTitle.setText(mTitleVal);
                    }

                    if (null != mExtensionsVal) {
                        mExtensions.setText(mExtensionsVal);
                        Logger.info("setting mExtensionsVal :{}", mExtensionsVal);
                    } else {
                        mWhatLayout.setVisibility(View.GONE);
                    }
                    // The click listener is always set when new is allowed; name validation
                    // applies only to file picks.
                    if (mCanNew) {
                        mNewBt.setOnClickListener(m_on_click_new);
                        // The watcher is added before the prefill `setText`, so the prefilled text
                        // becomes the watcher's `mOriginal` and is not validated.
                        if (!mDirectoryPick) {
                            mWatcher = new CustomTextWatcher(mNewName, mNewBt);
                            mNewName.addTextChangedListener(mWatcher);

                            // Prefill example: initial file ride.gpx with `mExtVals[0]` ".gpx"
                            // shows "ride"; if ride.gpx already exists, the `file_copy` string is
                            // appended so the default name differs.
                            if (null != mInitalFile) {
                                // we have been passed a filename
                                String newNameString = mInitalFile.getName();
                                // show the name without the extension
                                if ((null != mExtVals) && newNameString.endsWith(mExtVals[0])) {
                                    // The suffix is removed only when it matches the first
                                    // extension; other names are shown in full.
                                    newNameString = newNameString.substring(0, newNameString.length() - mExtVals[0].length());
                                }
                                if (mInitalFile.exists()) {
                                    // add something to make it a different name
                                    newNameString += getString(R.string.file_copy);
                                }
                                mNewName.setText(newNameString);
                            }
                        } else {
                            // hide name entry, the button saves in the current directory
                            mNewName.setVisibility(View.GONE);
                            // In a directory pick the button returns the folder currently being
                            // viewed, which may be a subfolder in hierarchy mode.
                            mNewBt.setText(R.string.save_here);
                        }
                    } else {
                        // Without new-file support both the name field and the button are hidden.
                        mNewName.setVisibility(View.GONE);
                        mNewBt.setVisibility(View.GONE);
                    }

                    if (mCanImport) {
                        mImportBt.setOnClickListener(m_on_click_import);
                        // With an import save key, import only records a path, so the button gets
                        // the `bt_external` label.
                        if (null != mExtraImportSaveKey) {
                            mImportBt.setText(getString(R.string.bt_external));
                        }
                    } else {
                        mImportBt.setVisibility(View.GONE);
                    }
                    if (mCanExport) {
                        mExportBt.setOnClickListener(m_on_click_export);
                    } else {
                        mExportBt.setVisibility(View.GONE);
                    }
                    // The context menu is registered only when delete or send is enabled, so the
                    // extract entry is offered only then too.
                    if ((mCanDelete) || (mCanSend)) {
                        mList.setOnCreateContextMenuListener(this);
                    }
                }
            }
        }
    }

    /**
     * Simple back handelling.
     * Allows simple recursive directory viewing.
     */
    @Override
    public void onBackPressed() {
        // Paths are compared as strings; in flat mode, or once at the start directory, back
        // behaves as usual and leaves the activity.
        if (!mDoHierarchy || (mDirFile.getPath().equals(mStartDirFile.getPath()))) {
            // Not showing dir. or at the top.
            super.onBackPressed();
        } else {
            // go up 1 dir unless already at top
            File parent = mDirFile.getParentFile();
            Logger.info("back pressed mDirFile {} mStartDirFile", mDirFile.getPath(), mStartDirFile.getPath());
            // A `null` parent (filesystem root) or a non-directory parent keeps the current
            // folder.
            if ((parent != null) && (parent.isDirectory())) {
                mDirFile = parent;
                UpdateDisplay();
            }
        }
    }

    /**
     * Recursive to read sub directories up to set depth
     *
     * @param aDir
     * @param aDepth
     * @param subDir
     */
    private void addFilesRecurse(File aDir, int aDepth, String subDir) {
        // `list()` returns `null` when the path is not a readable directory; the method then adds
        // nothing and only logs.
        String[] files = aDir.list();
        if (files != null) {
            Logger.info("Checking {} have {} files.", aDir.getPath(), files.length);
            // In hierarchy mode there is no recursion, so ".." is added once per rebuild, and only
            // below the start directory.
            if (mDoHierarchy && !(mDirFile.getPath().equals(mStartDirFile.getPath()))) {
                // both full hierarchy and not at the top.
                mFilesArray.add("..");
                mFilesInternalArray.add("..");
            }
            // Each entry is either recursed into (folders in flat mode), or filtered by exclude
            // list and extension and then added to both lists.
            for (int i = 0; i < files.length; i++) {
                Logger.trace("checking {}", files[i]);
                String name = files[i];
                boolean accept = true;
                boolean ok = false;
                File nextFile = new File(aDir, name);
                // Names that vanished between `list()` and this check are skipped.
                if (nextFile.exists()) {
                    // In hierarchy mode folders are not recursed but go through the same filters
                    // as files, so with an extension list a folder whose name lacks the extension
                    // is not listed.
                    if (nextFile.isDirectory() && !mDoHierarchy) {
                        // Depth example: depth 1 lists files of the current folder and of its
                        // direct subfolders; at depth 0 folders are dropped.
                        if (aDepth > 0) {
                            if (!(null == subDir) && (subDir.length() > 0)) {
                                // The prefix grows per level, e.g. "a" then "a/b", and is passed
                                // down so nested entries carry their relative path.
                                name = subDir + "/" + name;
                            }
                            addFilesRecurse(nextFile, aDepth - 1, name);
                        }
                    } else {
                        // At this point `name` is still the bare entry name, so exclusions match
                        // names without any folder prefix.
                        if (null != mExcludeList) {
                            for (int c = 0; c < mExcludeList.length; c++) {
                                if (name.equals(mExcludeList[c])) {
                                    accept = false;
                                }
                            }
                        }
                        if (accept) {
                            if (null != mExtVals) {
                                int extCount = 0;
                                boolean extentionOk = false;
                                // Stops at the first suffix that matches; `endsWith` here is
                                // case-sensitive, so "RIDE.GPX" does not match ".gpx".
                                while ((extCount < mExtVals.length) && (!extentionOk)) {
                                    if (name.endsWith(mExtVals[extCount])) {
                                        extentionOk = true;
                                        ok = true;
                                        // just the name not the exension so we take it off
                                        if (mExtVals.length == 1) {
                                            // With exactly one extension the display drops it,
                                            // e.g. "ride.gpx" shows as "ride"; with several
                                            // extensions the full name is shown.
                                            name = name.substring(0, name.length() - mExtVals[extCount].length());
                                        }
                                    }
                                    extCount++;
                                }
                            } else {
                                // no exention list accept anything.
                                ok = true;
                            }
                        }
                        if (ok) {
                            // Display name may lack the extension; the internal entry below always
                            // uses `files[i]`, the real name.
                            String displayName = name;
                            if (!(null == subDir) && (subDir.length() > 0)) {
                                displayName = subDir + "/" + name;
                            }
                            mFilesArray.add(displayName);

                            // Example: subDir "2020" and file ride.gpx give display "2020/ride"
                            // and internal "2020/ride.gpx".
                            if (!(null == subDir) && (subDir.length() > 0)) {
                                mFilesInternalArray.add(subDir + "/" + files[i]);
                            } else {
                                mFilesInternalArray.add(files[i]);
                            }
                            Logger.trace("{} Adding '{}' internal '{}'", i, name, files[i]);
                        } else {
                            Logger.trace("{} Ignoring '{}'", i, files[i]);
                        }
                    }
                }
            }
        }
        // Logged per call, so in flat mode each recursion level reports the running total.
        Logger.info("addFilesRecurse() dir :{} mFilesArray.size() :{}", aDir.getName(), mFilesArray.size());
    }

    /**
     * Must run on the UI thread: it replaces the list adapter and updates views.
     */
    private void UpdateDisplay() {
        mFilesArray = new ArrayList<String>();
        mFilesInternalArray = new ArrayList<String>();
        // Starts from the current folder with an empty prefix, so top-level entries carry no "/".
        addFilesRecurse(mDirFile, mRecurseDepth, "");
        // Context menu actions and taps index mFilesInternalArray with the position from
        // mFilesArray, so both lists take the order of the sorted display names.
        final ArrayList<String> shown = mFilesArray;
        final ArrayList<String> real = mFilesInternalArray;
        // Sorts indexes rather than the names so the internal list can be reordered with the same
        // permutation.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < shown.size(); i++) {
            order.add(i);
        }
        // `compareTo` is case-sensitive code-point order: "Zed" sorts before "abc", and ".." sorts
        // before letters and digits.
        Collections.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return shown.get(a).compareTo(shown.get(b));
            }
        });
        mFilesArray = new ArrayList<String>();
        mFilesInternalArray = new ArrayList<String>();
        for (int i : order) {
            mFilesArray.add(shown.get(i));
            mFilesInternalArray.add(real.get(i));
        }

        // A new adapter each time, so the list shows the freshly sorted names.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mFilesArray);

        setListAdapter(mAdapter);

        // Only the last path element is shown, e.g. /sdcard/rides gives "rides".
        mWhereVal = mDirFile.getName();

        if (null == mWhereVal) {
            mWhereLayout.setVisibility(View.GONE);
        } else {
            mWhere.setText(mWhereVal);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateDisplay();
    }

    /**
     * A tap follows "..", opens a folder in hierarchy mode, views a file in view mode, else picks it.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The tapped position indexes the internal list, which holds the real relative path.
        String name = mFilesInternalArray.get(position);
        File selFile = new File(mDirFile, name);
        // ".." is handled like the back key, so both share the stop-at-start rule.
        if ("..".equals(name)) {
            onBackPressed();
        } else if (mDoHierarchy && selFile.isDirectory()) {
            mDirFile = selFile;
            UpdateDisplay();
        } else if (mViewOnly) {
            doSend(selFile, true, false);
        } else {
            // Returns a file URI for the chosen entry; in directory-pick mode a file tap still
            // returns that file.
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(selFile)));
            finish();
        }
    }

    public static String getMimeTypeFromExtention(String anExtention) {
        String mimeType = "*/*";

        if (".gpx".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "application/gpx+xml";
        } else if (".tcx".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "application/vnd.garmin.tcx+xml";
        } else if (".fit".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "application/vnd.ant.fit";
        } else if (".txt".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "text/plain";
        } else if (".db".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "application/vnd.sqlite3";
        } else if (".xml".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "application/xml";
        } else if (".png".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "image/png";
        } else if (".csv".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "text/csv";
        } else if (".pwx".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "application/vnd.trainingpeaks.pwx+xml";
        } else if (".ipp".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "application/vnd.ipbike.ipp";
        } else if (".dat".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "text/plain";
        } else if (".map".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "application/vnd.mapsforge.map";
        } else if (".json".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "application/json";
        } else if (".zip".toLowerCase().equals(anExtention.toLowerCase())) {
            mimeType = "application/zip";
        }
        return mimeType;
    }

    /**
     * check if file mime type in list of types if so return extension
     *
     * @param types
     * @param extension
     * @param mtype
     * @return
     */
    public static String CheckMimeType(String[] types, String extension, String mtype) {
        // Exact, case-sensitive match against each listed type; returns the given extension on the
        // first hit, else `null`.
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(mtype)) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Map a mime type to the extension we use for it, null if not known.
     */
    public static String getExtentionFromMimeType(String type) {
        // Tries the gpx, kml, ipp and fit groups in that order. Example: "application/vnd.ant.fit"
        // gives ".fit". Types such as the tcx one from `getMimeTypeFromExtention` give `null`, so
        // the two methods are not inverses.
        String extension = null;

        extension = CheckMimeType(mGpxTypes, ".gpx", type);
        if (null == extension) {
            extension = CheckMimeType(mKmlTypes, ".kml", type);
        }
        if (null == extension) {
            extension = CheckMimeType(mIppTypes, ".ipp", type);
        }
        if (null == extension) {
            extension = CheckMimeType(mFitTypes, ".fit", type);
        }

        return extension;
    }

    /**
     * Get the local basedir and filename
     */
    private Uri getBaseFmDir() {
        // Builds the starting URI handed to the legacy file manager; it stays `null` when no
        // preference key is set.
        Uri sentBaseuri = null;
        String fileName = null;
        // an import save key takes precedence over the file manager key
        String dataKey = mFileManagerDataKey;
        // The import save key holds a file path, while the file manager key holds a folder.
        if (null != mExtraImportSaveKey) {
            dataKey = mExtraImportSaveKey;
        }
        // Without any key the result is `null`, and the picker intent carries no data.
        if (null != dataKey) {
            SharedPreferences settings = getSharedPreferences("IpBikePrefs", 0);
            // When nothing is stored yet, the folder currently listed is used.
            String baseDirPath = settings.getString(dataKey, null);

            if (null == baseDirPath) {
                baseDirPath = mDirFile.getPath();
            }
            // The name field is read even when hidden; an empty field yields a URI for the folder
            // itself plus an empty name.
            if (null != mNewName.getText()) {
                fileName = mNewName.getText().toString();
            } else {
                fileName = "*";
            }

            File sentBaseDir = null;
            File sentBaseFile = null;
            if (null != baseDirPath) {
                sentBaseDir = new File(baseDirPath);
                // A stored path that no longer exists gives `null`.
                if (sentBaseDir.exists()) {
                    // Folder example: /sdcard/out plus "ride" gives /sdcard/out/ride. File
                    // example: stored /sdcard/imp/a.gpx gives its parent /sdcard/imp.
                    if (sentBaseDir.isDirectory()) {
                        sentBaseFile = new File(sentBaseDir, fileName);
                    } else {
                        sentBaseFile = sentBaseDir.getParentFile();
                    }
                }
            }
            if (null != sentBaseFile) {
                sentBaseuri = Uri.fromFile(sentBaseFile);
            }
        }
        return sentBaseuri;
    }

    /**
     * Return either the current directory or the new file name entered.
     */
    private View.OnClickListener m_on_click_new = new View.OnClickListener() {
        // Returns through `setResult` and `finish()`; the caller gets a file URI that may not
        // exist yet.
        @Override
        public void onClick(View view) {
            IpBikeApplication.clickFeedback(view);
            File selFile;

            // Directory pick returns the folder being viewed, which can differ from the start
            // folder in hierarchy mode.
            if (mDirectoryPick) {
                Logger.info("save here pressed");
                Uri returnUri = Uri.fromFile(mDirFile);
                setResult(RESULT_OK, new Intent().setData(returnUri));
                finish();

            } else {
                // use new name in currently viewed folder
                String name = mNewName.getText().toString();
                Logger.info("new pressed name is {}", name);
                // Appends the first extension, e.g. "ride" becomes ride.gpx in `mDirFile`; with no
                // extension list the name is used as typed.
                if ((null != mExtVals) && (null != mExtVals[0])) {
                    name += mExtVals[0];
                }

                // The new file is always placed in the folder being viewed, not in the initial
                // file's folder.
                selFile = new File(mDirFile, name);

                Uri returnUri = Uri.fromFile(selFile);
                setResult(RESULT_OK, new Intent().setData(returnUri));
                finish();
            }
        }
    };

    /**
     * Pick an external file to import.
     */
    private View.OnClickListener m_on_click_import = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            IpBikeApplication.clickFeedback(view);

            Logger.info("import pressed");
            try {
                // Below API 23 the OpenIntents pick-file intent is used; from 23 the system
                // document picker is used. Both report back to `onActivityResult` with `IMPORT`.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Intent intent = new Intent("org.openintents.action.PICK_FILE");
                    Uri sentBaseuri = null;
                    // Starts the file manager at the remembered folder, or at the remembered
                    // import file's folder.
                    sentBaseuri = getBaseFmDir();
                    intent.setData(sentBaseuri);
                    intent.putExtra("org.openintents.extra.TITLE", mCtxt.getString(R.string.bt_import));
                    intent.putExtra("org.openintents.extra.BUTTON_TEXT", mCtxt.getString(R.string.bt_import));
                    // Only a single non-empty extension is passed as a filter; with several, the
                    // file manager shows every file and `onActivityResult` does no extension check
                    // on this path.
                    if ((null != mExtVals) && (mExtVals.length == 1) && (mExtVals[0].length() > 0)) {
                        intent.putExtra("FILE_EXTENSION", mExtVals[0]);
                    }
                    FileMangerDialog.showDialogOrStartActivity(mCtxt, intent, 102, IMPORT);
                } else {
                    // Build.VERSION.SDK_INT >=23
                    Intent intent;
                    // The typed name plus the single extension is offered as the picker title.
                    String newName = "";
                    if (null != mNewName.getText()) {
                        newName = mNewName.getText().toString();
                    }
                    String defaultFilename = newName;
                    if ((null != mExtVals) && (mExtVals.length == 1) && (mExtVals[0].length() > 0)) {
                        defaultFilename = newName + mExtVals[0];
                    }

                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // These extras are passed as plain strings to ask the system picker to show
                    // internal storage, and file sizes.
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                    intent.putExtra("android.content.extra.FANCY", true);
                    intent.putExtra("android.content.extra.SHOW_FILESIZE", true);

                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_TITLE, defaultFilename);

                    startActivityForResult(intent, IMPORT);
                }
            } catch (ActivityNotFoundException e) {
                Logger.error("Failed to launch document select activity");
                IpBikeApplication bc = (IpBikeApplication) getApplicationContext();
                bc.talkingToast(R.string.unsupported_operation, true);
            }
        }
    };

    /**
     * Pick an external location to export to.
     */
    private View.OnClickListener m_on_click_export = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            IpBikeApplication.clickFeedback(view);
            Uri sentBaseuri;

            Logger.info("export pressed");

            // Legacy path: the file manager is asked for a directory or a file according to the
            // pick mode, starting from `getBaseFmDir`.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                String action = null;
                if (mDirectoryPick) {
                    action = "org.openintents.action.PICK_DIRECTORY";
                } else {
                    action = "org.openintents.action.PICK_FILE";
                }
                Intent intent = new Intent(action);
                sentBaseuri = getBaseFmDir();
                intent.setData(sentBaseuri);
                // The caller's title is forwarded as is, and may be `null`.
                intent.putExtra("org.openintents.extra.TITLE", mTitleVal);
                if (null != mExportButVal) {
                    intent.putExtra("org.openintents.extra.BUTTON_TEXT", mExportButVal);
                } else {
                    intent.putExtra("org.openintents.extra.BUTTON_TEXT", mCtxt.getString(R.string.bt_export));
                }
                // Same single-extension rule as for import, so the file manager can add or filter
                // the suffix.
                if ((null != mExtVals) && (mExtVals.length == 1) && (mExtVals[0].length() > 0)) {
                    intent.putExtra("FILE_EXTENSION", mExtVals[0]);
                }
                FileMangerDialog.showDialogOrStartActivity(mCtxt, intent, 102, EXPORT);
            } else {
                // From API 23: a folder tree is requested when there is no extension list, the
                // first extension is empty, or a directory is being picked; otherwise a
                // create-document request proposes a file name.
                Intent intent = null;
                String newName = "";
                String type = "*/*";

                // Build.VERSION.SDK_INT >=23 intent changes
                if ((null == mExtVals) || mExtVals[0].equals("") || (mDirectoryPick)) {
                    // Use open document tree
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                    // A tree pick has no type or category; the result is a tree URI, not a single
                    // document.
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                    intent.putExtra("android.content.extra.FANCY", true);
                    intent.putExtra("android.content.extra.SHOW_FILESIZE", true);
                } else {
                    // Use save as / create document
                    intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    String defaultFilename = "";

                    if (null != mNewName.getText()) {
                        newName = mNewName.getText().toString();
                    }

                    if ((null != mExtVals) && (mExtVals.length == 1) && (mExtVals[0].length() > 0)) {
                        newName = newName + mExtVals[0];
                        type = getMimeTypeFromExtention(mExtVals[0]);
                    }
                    defaultFilename = newName;

                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                    intent.putExtra("android.content.extra.FANCY", true);
                    intent.putExtra("android.content.extra.SHOW_FILESIZE", true);

                    intent.setType(type);
                    intent.putExtra(Intent.EXTRA_TITLE, defaultFilename);
                }

                Logger.info("Doing SAF export intent :{}", intent);
                // Unlike the legacy path, this catch covers only the start call.
                try {
                    startActivityForResult(intent, EXPORT);
                } catch (ActivityNotFoundException e) {
                    Logger.error("FileSelector Export no activity error.  Intent :{}", intent, e);
                    IpBikeApplication bc = (IpBikeApplication) (getApplicationContext());
                    bc.talkingToast(R.string.unsupported_operation, true);
                }
            }
        }
    };

    /**
     * Send dialog state: set by `doSend` and `onCreateDialog`, read by the dialog's item click
     * handler.
     */
    Dialog mWhereAlert = null;
    /**
     * Activity labels in the same order as `mSendList`.
     */
    CharSequence[] mWhereList;
    String mSendType = null;
    /**
     * URI of the file being sent: a `FileProvider` URI from API 24, otherwise a file URI.
     */
    Uri mFileUri = null;
    Intent mSendIntent = null;
    /**
     * Matching activities; the dialog row position indexes this list to pick the target.
     */
    List<ResolveInfo> mSendList = null;
    String mSendAction = null;

    /**
     * context menu for the list
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Magic to get to the menuInfo object that contains item information
        AdapterView.AdapterContextMenuInfo info;
        // The menu info is cast defensively; on a mismatch the menu stays empty.
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Logger.error("bad menuInfo", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "FileSelector", "onCreateContextMenu", null);
            return;
        }
        // The bounds check keeps a stale position from reading past the rebuilt lists.
        if (info.position < mFilesArray.size()) {
            // The header shows the real relative path with its extension, not the display name.
            menu.setHeaderTitle(mFilesInternalArray.get(info.position));

            String name = mFilesInternalArray.get(info.position);
            File selFile = new File(mDirFile, name);

            boolean isDir = selFile.isDirectory();

            String typeTest = name.toLowerCase();
            // Case-insensitive, so "DATA.ZIP" also offers extract.
            boolean canUnzip = typeTest.endsWith(".zip");
            // Delete applies to folders too; they are removed through the application's directory
            // delete.
            if (mCanDelete) {
                menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
            }
            // Send and view need a single file, so folders get neither.
            if (mCanSend && !isDir) {
                menu.add(0, MENU_ITEM_SEND, 0, R.string.menu_send);
                menu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_view);
                menu.add(0, MENU_ITEM_VIEW_AS_TEXT, 0, R.string.menu_view_as_text);
            }
            if (canUnzip && !isDir) {
                menu.add(0, MENU_ITEM_EXTRACT, 0, R.string.menu_extract);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A failed cast returns false, leaving the item unhandled.
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Logger.error("bad menuInfo", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "FileSelector", "onContextItemSelected", null);
            return false;
        }

        String name;
        File toDel;

        switch (item.getItemId()) {
            // Each action rebuilds the `File` from the internal list at the menu position,
            // relative to the folder being viewed.
            case MENU_ITEM_DELETE:
                name = mFilesInternalArray.get(info.position);
                toDel = new File(mDirFile, name);
                if (toDel.exists()) {
                    Logger.info("Deleting {}", toDel.getPath());
                    if (!toDel.isDirectory()) {
                        // The delete result is not checked; the list refresh below shows whether
                        // the file is gone.
                        toDel.delete();
                    } else {
                        IpBikeApplication bc = (IpBikeApplication) getApplicationContext();
                        bc.DeleteDirectory(toDel);
                    }
                    UpdateDisplay();
                }
                return true;
            // View uses the mime type from the extension; "view as text" forces text/plain so text
            // viewers are offered for any file.
            case MENU_ITEM_VIEW:
                name = mFilesInternalArray.get(info.position);
                toDel = new File(mDirFile, name);
                doSend(toDel, true, false);
                return true;
            case MENU_ITEM_VIEW_AS_TEXT:
                name = mFilesInternalArray.get(info.position);
                toDel = new File(mDirFile, name);
                doSend(toDel, true, true);
                return true;
            // Send builds an `ACTION_SEND` intent, to which the dialog handler adds a fixed
            // recipient list.
            case MENU_ITEM_SEND:
                name = mFilesInternalArray.get(info.position);
                toDel = new File(mDirFile, name);
                doSend(toDel, false, false);
                return true;
            // Extracts into the folder being viewed, even for a zip listed from a subfolder in
            // flat mode; the list is refreshed whether or not extraction worked.
            case MENU_ITEM_EXTRACT:
                name = mFilesInternalArray.get(info.position);
                toDel = new File(mDirFile, name);
                if (!unzip(toDel, mDirFile.getPath())) {
                    IpBikeApplication bc = (IpBikeApplication) getApplicationContext();
                    bc.talkingToast(R.string.save_load_error, true);
                }
                UpdateDisplay();
                return true;
        }
        // Unknown ids fall through to false so the framework can keep handling the item.
        return false;
    }

    /**
     * Builds a view or send intent for the file, collects every activity that can handle it, and
     * shows the send dialog; the dialog later rebuilds the intent from the fields stored here.
     */
    void doSend(File toDel, boolean viewIt, boolean asText) {
        String name = toDel.getName();
        Intent sendIntent;
        final int lastPos;

        if ((null != toDel) && (toDel.exists())) {
            String mysendType;
            // The type comes from the text after the last dot, e.g. "ride.fit" gives ".fit" and
            // "application/vnd.ant.fit"; "a.tar.gz" gives ".gz", which is unknown.
            if (name.contains(".")) {
                lastPos = name.length();
                String ext = name.substring(name.lastIndexOf('.'), lastPos);
                mysendType = getMimeTypeFromExtention(ext);
            } else {
                mysendType = "*/*";
            }

            // Unknown types fall back to "application/octet-stream".
            if ("*/*".equals(mysendType)) {
                // try this one
                mysendType = "application/octet-stream";
            }

            // Text mode overrides any type found from the extension.
            if (asText) {
                mysendType = "text/plain";
            }
            mSendType = mysendType;

            // File URIs cannot be shared with other apps from API 24, so a content URI is created
            // through the app's file provider authority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // file uris can not be shared with other apps from N on
                mFileUri = FileProvider.getUriForFile(mCtxt, "com.welmelio.android.ipbike.fileprovider", toDel);
            } else {
                mFileUri = Uri.fromFile(toDel);
            }

            // View opens the file, send shares it; the chosen action is kept in `mSendAction` for
            // the dialog.
            if (viewIt) {
                sendIntent = new Intent(android.content.Intent.ACTION_VIEW);
            } else {
                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            }

            sendIntent.setDataAndType(mFileUri, mSendType);
            // The read grant lets the receiving app open the URI; write is granted only when the
            // application flag `sSafWriteEnable` is set.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (IpBikeApplication.sSafWriteEnable) {
                sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            sendIntent.putExtra(Intent.EXTRA_STREAM, mFileUri);

            mSendAction = sendIntent.getAction();

            Logger.info("Send testing intent '{}'", sendIntent);

            try {
                // list the matching activities and let the user pick one
                PackageManager pm = this.getPackageManager();

                mSendAdapter = new IconifiedTextListAdapter(this);
                mSendList = pm.queryIntentActivities(sendIntent, 0);
                mWhereList = new CharSequence[mSendList.size()];
                int count = 0;
                for (ResolveInfo iter : mSendList) {
                    String title = iter.loadLabel(pm).toString();
                    Drawable icon = iter.loadIcon(pm);
                    String activityName = iter.activityInfo.name;
                    mWhereList[count] = title;
                    final IconifiedText text = new IconifiedText(title, icon);
                    mSendAdapter.addItem(text);
                    count++;
                    Logger.info("Send type :{} Name :{} activity :{}", mSendType, title, activityName);
                }

                // The first call creates the dialog through `onCreateDialog`; every call,
                // including the first, passes through `onPrepareDialog`, which attaches the newest
                // adapter.
                this.showDialog(SEND_DIALOG_ID);
            } catch (ActivityNotFoundException e) {
                Logger.error("Send failed", e);
            }
        } else {
            Logger.error("failing to get file to send for name '{}'", name);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
        // The dialog is created once and cached, so each show re-attaches the adapter built by the
        // latest `doSend`.
        switch (id) {
            case SEND_DIALOG_ID:
                ((ListView) dialog.findViewById(R.id.icontext_list)).setAdapter(mSendAdapter);
                // Keeps the field pointing at the cached dialog so the click handlers can dismiss
                // it.
                mWhereAlert = dialog;
                break;
        }
        super.onPrepareDialog(id, dialog, bundle);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog returnDialog;
        // Only the send dialog is built here; other ids go to the base class.
        switch (id) {
            case SEND_DIALOG_ID:
                Logger.trace("FileSelector Create() WHERE_DIALOG_ID");
                // Uses the context from the base class rather than `this`.
                mWhereAlert = new Dialog(mCtxt);
                mWhereAlert.setContentView(R.layout.icontext_list_dialog);
                mWhereAlert.setTitle(R.string.where_dialog_title);
                Button but = (Button) mWhereAlert.findViewById(R.id.button_cancel);
                ListView l = (ListView) mWhereAlert.findViewById(R.id.icontext_list);
                l.setAdapter(mSendAdapter);
                // Rebuilds the intent from the stored action, URI and type, then targets the
                // chosen row's activity directly with `setClassName`.
                l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent sendIntent = new Intent(mSendAction);
                        sendIntent.setDataAndType(mFileUri, mSendType);
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (IpBikeApplication.sSafWriteEnable) {
                            sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }

                        sendIntent.putExtra(Intent.EXTRA_STREAM, mFileUri);
                        // A send intent also gets a fixed recipient list as its email extra.
                        if (mSendAction.equals(android.content.Intent.ACTION_SEND)) {
                            String[] mType = {
                                "support@app.example"
                            };
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, mType);
                        }

                        sendIntent.setClassName(mSendList.get(position).activityInfo.packageName, mSendList.get(position).activityInfo.name);
                        mSendIntent = sendIntent;
                        try {
                            // A failed dismiss is only logged, and the intent is still started.
                            mWhereAlert.dismiss();
                        } catch (IllegalArgumentException e) {
                            Logger.error("FileSelector_send", e);
                        }
                        // Clears the adapter; the next `doSend` builds a new one before showing
                        // the dialog again.
                        mSendAdapter = null;

                        if (null != mSendIntent) {
                            Logger.info("StartActivity with intent :{}", mSendIntent);
                            startActivity(mSendIntent);
                        }
                    }
                });
                // Cancel only dismisses the dialog; the stored send fields are left as they are.
                but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IpBikeApplication.clickFeedback(view);
                        try {
                            mWhereAlert.dismiss();
                        } catch (IllegalArgumentException e) {
                            Logger.error("FileSelector send", e);
                        }
                    }
                });
                returnDialog = mWhereAlert;
                break;
            default:
                returnDialog = super.onCreateDialog(id);
        }
        return returnDialog;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and unknown request codes are ignored, so the list stays as it was.
        super.onActivityResult(requestCode, resultCode, data);

        Uri fileUri = null;
        String filePath = null;

        Logger.info("FileSelector onActivityResult requestCode :{} resultCode :{} data :{}", requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED) {
        } else {
            // Only `IMPORT` and `EXPORT` results are handled, and only with `RESULT_OK` and
            // non-null data.
            if ((requestCode == IMPORT) || (requestCode == EXPORT)) {
                if (resultCode == RESULT_OK) {
                    // Build.VERSION_CODES.M changes
                    if (data != null) {
                        // The legacy file manager returns a file URI, so its path is used
                        // directly.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            fileUri = data.getData();
                            Logger.info("FileSelector Legacy result fileUri :{}", fileUri);
                            if (fileUri != null) {
                                filePath = fileUri.getPath();
                                if (filePath != null) {
                                    // Both import and export on this path work with a plain `File`
                                    // built from the returned path.
                                    File selFile = new File(filePath);

                                    // set the start path to the start of the path
                                    if (null != mFileManagerDataKey) {
                                        // Remembers the parent folder of the picked file, so
                                        // `getBaseFmDir` starts there next time.
                                        File selDir = selFile.getParentFile();
                                        if (null != selDir) {
                                            String path = selDir.getPath();
                                            SharedPreferences prefs = getSharedPreferences("IpBikePrefs", 0);
                                            SharedPreferences.Editor prefsEd = prefs.edit();
                                            prefsEd.putString(mFileManagerDataKey, path);
                                            // Applies the edit through the compat helper rather
                                            // than waiting on a commit.
                                            SharedPreferencesCompat.apply(prefsEd);
                                            Logger.info("FileSelector onActivityResult key :{} dir :{}", mFileManagerDataKey, path);
                                        }
                                    }
                                    // With an import save key the full path is stored and the
                                    // activity finishes without calling `setResult`; otherwise the
                                    // file is copied into the folder being viewed.
                                    if (requestCode == IMPORT) {
                                        if (null != mExtraImportSaveKey) {
                                            // save the path of the selected import file
                                            SharedPreferences prefs = getSharedPreferences("IpBikePrefs", 0);
                                            SharedPreferences.Editor prefsEd = prefs.edit();
                                            prefsEd.putString(mExtraImportSaveKey, filePath);
                                            SharedPreferencesCompat.apply(prefsEd);
                                            Logger.info("FileSelector onActivityResult key :{} filePath :{}", mExtraImportSaveKey, filePath);
                                            finish();
                                        } else {
                                            // copy import file to our directory

                                            String baseName = fileUri.getLastPathSegment();

                                            // The copy keeps the picked file's name, so an
                                            // existing file with that name in `mDirFile` is the
                                            // target.
                                            File dest = new File(mDirFile, baseName);

                                            IpBikeApplication.copyFile(selFile, dest);

                                            // Refreshes the list so the copied file appears; the
                                            // activity stays open.
                                            UpdateDisplay();
                                        }
                                    } else {
                                        // requestCode == EXPORT
                                        // are we expecting / encouraging filetype extention?
                                        if ((null != mExtVals) && (mExtVals.length == 1) && (mExtVals[0].length() > 0)) {
                                            // is there already one
                                            if (!mDirectoryPick) {
                                                // Example: with `{".gpx"}` a picked /sdcard/out/ride
                                                // becomes /sdcard/out/ride.gpx; a name already
                                                // ending in ".gpx" is left alone, and directory
                                                // picks are never changed.
                                                if (!filePath.endsWith(mExtVals[0])) {
                                                    filePath = filePath + mExtVals[0];
                                                    fileUri = Uri.fromFile(new File(filePath));
                                                    Logger.info("FileSelector onActivityResult added extention to selcted name :{}", filePath);
                                                }
                                            }
                                        }

                                        // Export returns the chosen location and finishes; the
                                        // caller writes the file itself.
                                        setResult(RESULT_OK, new Intent().setData(fileUri));
                                        finish();
                                    }

                                }
                            }
                        } else {
                            // Build.VERSION.SDK_INT >=23

                            fileUri = data.getData();
                            // A `null` URI from the document picker is logged and nothing else
                            // happens.
                            if (fileUri != null) {

                                Logger.info("FileSelector SAF result uri :{}", fileUri);

                                // Import takes its display name from the provider, because a
                                // content URI carries no usable file path.
                                if (requestCode == IMPORT) {
                                    String name = getSAFName(this, fileUri);

                                    // check file name OK
                                    boolean extentionOk = false;
                                    // Set when only the extension before the last one matches;
                                    // `name` is then shortened to match.
                                    boolean secondaryExtOk = false;

                                    // A `null` name leaves both flags false, so the import is
                                    // refused with the type error.
                                    if (name != null) {
                                        if (null != mExtVals) {
                                            int extCount = 0;
                                            String extention = "";
                                            // A name without a dot is refused when an extension
                                            // list exists; the compare below ignores case, unlike
                                            // the folder listing.
                                            if (name.contains(".")) {
                                                int lastPos = name.length();
                                                int dotPos = name.lastIndexOf('.');
                                                extention = name.substring(name.lastIndexOf('.'), lastPos);
                                                Logger.info("Checking valid file type '{}'", extention);
                                                while ((extCount < mExtVals.length) && (!extentionOk)) {
                                                    if (extention.toLowerCase().equals(mExtVals[extCount].toLowerCase())) {
                                                        extentionOk = true;
                                                    }
                                                    extCount++;
                                                }
                                                // if not ok see if there is a secondary extension
                                                if (!extentionOk) {
                                                    // Secondary example: "ride.gpx.txt" with `{".gpx"}`
                                                    // fails on ".txt", then ".gpx" matches and the local
                                                    // name becomes "ride.gpx".
                                                    if (dotPos > 0) {
                                                        String baseName = name.substring(0, dotPos);
                                                        if (baseName.contains(".")) {
                                                            lastPos = baseName.length();
                                                            extention = baseName.substring(baseName.lastIndexOf('.'), lastPos);
                                                            Logger.info("Checking valid file type secondary '{}'", extention);
                                                            extCount = 0;
                                                            while ((extCount < mExtVals.length) && (!secondaryExtOk)) {
                                                                if (extention.toLowerCase().equals(mExtVals[extCount].toLowerCase())) {
                                                                    secondaryExtOk = true;
                                                                    Logger.info("secondary name being used.  Original '{}' using '{}'", name, baseName);
                                                                    name = baseName;
                                                                }
                                                                extCount++;
                                                            }
                                                        }
                                                    }

                                                }
                                            }
                                        } else {
                                            // no extentions we check
                                            extentionOk = true;
                                        }
                                    }
                                    // The error message lists every accepted extension; `filePath`
                                    // is reused only as that text.
                                    if (!(extentionOk || secondaryExtOk)) {
                                        // need a list of all valid extensions
                                        StringBuilder extsb = new StringBuilder();

                                        if (null != mExtVals) {
                                            for (int c = 0; c < mExtVals.length; c++) {
                                                Logger.info("Ext {} '{}'", c, mExtVals[c]);
                                                extsb.append(mExtVals[c]);
                                                extsb.append(' ');
                                            }
                                            filePath = extsb.toString();
                                        } else {
                                            filePath = "";
                                        }
                                        Logger.error("IppActivity unrecognised file type for {}", name);
                                        // Uses the application object from the base class for
                                        // resources and the spoken toast.
                                        String temp = mApp.getResources().getString(R.string.file_load_type_error, filePath);
                                        mApp.talkingToast(temp, true);
                                    } else {
                                        try {
                                            // Copies the document into the folder being viewed
                                            // under the checked name, overwriting any file of the
                                            // same name.
                                            InputStream inStream = getContentResolver().openInputStream(fileUri);
                                            File toFile = new File(mDirFile, name);
                                            IpBikeApplication.copyFileFromInStream(inStream, toFile);
                                            Uri uri = Uri.fromFile(toFile);
                                            Logger.info("FileSelector copied {} to local {} returning this.", name, toFile.getName());
                                            // A view-only session stays open and refreshes to show
                                            // the new file; otherwise the local file URI is
                                            // returned.
                                            if (!mViewOnly) {
                                                // return file.
                                                setResult(RESULT_OK, new Intent().setData(uri));

                                                finish();
                                            } else {
                                                // viewing only, stay here.
                                                UpdateDisplay();
                                            }
                                        } catch (FileNotFoundException e) {
                                            Logger.error("FileSelector SAF FileNotFoundException name :{}", name, e);
                                            mApp.talkingToast(getString(R.string.save_load_error), true);
                                        }
                                    }

                                } else {
                                    // export
                                    getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    // Export returns the content URI, document or tree, with read
                                    // and write grant flags; the persistable grant taken just
                                    // above keeps access across restarts.
                                    Intent result = new Intent().setData(fileUri);
                                    result.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    setResult(RESULT_OK, result);
                                    finish();
                                }
                            } else {
                                Logger.error("FileSelector SAF got a null uri");
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * get name from provided uri
     * 
     * @param uri
     * @return
     */
    public static String getSAFName(Context context, Uri uri) {
        // Returns "" when the cursor has no row or no display-name column.
        String displayName = "";
        Cursor cursor = null;

        try {
            // A `null` projection asks the provider for all of its columns.
            cursor = context.getContentResolver()
                    .query(uri, null, null, null, null, null);
        } catch (SecurityException e) {
            Logger.error("Security exception trying to get cursor for uri: {}", uri, e);
            // return a invalid name
            return "security_exception";
        }
        try {
            // Only the first row is read; a `null` or empty cursor leaves the name empty.
            if ((null != cursor) && cursor.moveToFirst()) {

                int displayNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (displayNameColumn >= 0) {
                    // Reduces the provider's name to its last path element before it is used as a
                    // local file name.
                    displayName = lastNameSegment(cursor.getString(displayNameColumn));
                }
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

                if ((sizeIndex >= 0) && !cursor.isNull(sizeIndex)) {
                    // Technically the column stores an int, but cursor.getString()
                    // will do the conversion automatically.
                    cursor.getString(sizeIndex);
                }
            } else {
                Logger.error("getSAFName cursor null or empty for uri {}", uri);
            }
        } finally {
            // Closed in `finally` so an exception while reading the row cannot leak the cursor.
            if (cursor != null) {
                cursor.close();
            }
        }
        return displayName;
    }

    /**
     * Reduce a provider supplied name to its final path element.
     */
    private static String lastNameSegment(String name) {
        // `null` stays `null` so callers can tell "no name" apart from an empty name.
        if (null == name) {
            return null;
        }
        // Examples: "dir/ride.gpx" gives "ride.gpx"; "." and ".." give "", so the name cannot
        // point at the current or parent folder.
        String base = new File(name).getName();
        if (".".equals(base) || "..".equals(base)) {
            return "";
        }
        return base;
    }

    /**
     * If the intent carries a content uri, copy the content to a local file and restart the activity with a file uri
     * for it. Returns true if the intent was a content uri and has been handled (the activity is finished), false
     * otherwise.
     * 
     * @param intent
     * @return
     */
    public static boolean CheckContentUri(String tag, Activity activity, IpBikeApplication app, Intent intent, String[] extentions, String baseDir) {
        // Checks the intent's content URI name, and failing that its mime type, against the
        // allowed extensions, then copies the data to a local file and restarts the activity with
        // a file URI. Any content URI makes it return true and finish the activity; other schemes
        // return false and leave the intent untouched.
        Uri uri;
        String type;
        String name;
        String lowerCaseScheme = null;

        // The scheme is compared exactly, so only a lower-case "content" is handled.
        uri = intent.getData();
        if (null != uri) {
            lowerCaseScheme = uri.getScheme();
        }

        // For file URIs the caller goes on with its normal flow.
        if ((null != lowerCaseScheme) && lowerCaseScheme.equals("content")) {

            name = getSAFName(activity, uri);
            // The intent type is used as a fallback when the name carries no accepted extension.
            type = intent.getType();

            Logger.info("{}: Content uri: {} name '{}' mtype '{}'", tag, uri, name, type);

            String mtypeExt = null;

            // check file name OK
            boolean extentionOk = false;
            boolean mtypeOk = false;
            String nameExt = "";

            // The name check needs a name with a dot and an extension list; otherwise only the
            // mime type can make the file acceptable.
            if ((null != name) && (null != extentions) && name.contains(".")) {
                // deal with file names like test.ipp.gpx

                int lastPos = name.length();
                int dotPos = name.lastIndexOf('.');
                // Example: "test.gpx" gives ".gpx", matched without regard to case.
                nameExt = name.substring(name.lastIndexOf('.'), lastPos);
                Logger.trace("Checking valid file type '{}'", nameExt);

                int extCount = 0;
                while ((extCount < extentions.length) && (!extentionOk)) {
                    if (nameExt.toLowerCase().equals(extentions[extCount].toLowerCase())) {
                        extentionOk = true;
                    }
                    extCount++;
                }
                // if not ok see if there is a secondary extension
                if (!extentionOk) {
                    if (dotPos > 0) {
                        String baseName = name.substring(0, dotPos);
                        if (baseName.contains(".")) {
                            lastPos = baseName.length();
                            String secondaryExt = baseName.substring(baseName.lastIndexOf('.'), lastPos);
                            Logger.info("Checking valid file type secondary '{}'", secondaryExt);
                            extCount = 0;
                            while ((extCount < extentions.length) && (!extentionOk)) {
                                if (secondaryExt.toLowerCase().equals(extentions[extCount].toLowerCase())) {
                                    extentionOk = true;
                                    Logger.info("secondary name being used.  Original '{}' using '{}'", name, baseName);
                                    name = baseName;
                                }
                                extCount++;
                            }
                        }
                    }

                }

            }

            // Maps the intent type to an extension and checks it against the same list.
            if (type != null) {
                mtypeExt = getExtentionFromMimeType(type);
                if (null != mtypeExt) {
                    int extCount = 0;
                    while ((extCount < extentions.length) && (!mtypeOk)) {
                        if (mtypeExt.toLowerCase().equals(extentions[extCount].toLowerCase())) {
                            mtypeOk = true;
                        }
                        extCount++;
                    }
                }
            }

            Logger.info("file extentions filename '{}' mime type '{}'", mtypeExt, nameExt);
            // The type is used only when the name check failed. Example: name "download" with type
            // "application/gpx+xml" and `{".gpx"}` is accepted with `nameExt` ".gpx".
            if (!extentionOk) {
                if (mtypeOk) {
                    extentionOk = true;
                    nameExt = mtypeExt;
                }
            }

            if (!extentionOk) {
                // With no name or the security marker, the activity ends without a message.
                if ((name == null) || "security_exception".equals(name)) {
                    // nothing usable, just finish
                    activity.finish();
                } else {
                    // need a list of all valid extensions
                    StringBuilder extsb = new StringBuilder();

                    if (null != extentions) {
                        for (int c = 0; c < extentions.length; c++) {
                            Logger.trace("Ext {} '{}'", c, extentions[c]);
                            extsb.append(extentions[c]);
                            extsb.append(' ');
                        }
                    }
                    Logger.error("{} unrecognised file type for {}", tag, name);

                    // The toast lists every accepted extension, separated by spaces.
                    String temp = activity.getResources().getString(R.string.file_load_type_error, extsb.toString());
                    app.talkingToast(temp, true);

                    activity.finish();
                }
            } else {
                String newName;

                // An empty or missing name is replaced by "default" so the local file still has a
                // base name.
                if ((null == name) || (name.length() == 0)) {
                    Logger.warn("{} content uri no name using 'default'", tag);
                    name = "default";
                }
                // chop the extension so the local file does not get it twice
                if ((name.length() >= 4) && name.substring(name.length() - 4, name.length()).equals(nameExt)) {
                    newName = name.substring(0, name.length() - 4);
                } else {
                    // keep it
                    newName = name;
                }
                // make a local copy of the file
                try {
                    // Reads the content through the resolver and writes it to a file from
                    // `GetGenericFile`, built from the extension, the base name and `baseDir`.
                    InputStream inStream = activity.getContentResolver().openInputStream(uri);
                    File toFile = IpBikeApplication.GetGenericFile(nameExt, newName, true, baseDir, "default", false);
                    IpBikeApplication.copyFileFromInStream(inStream, toFile);
                    Logger.info("{} copied {} to local {} Will restart Activity", tag, newName, toFile.getName());

                    // replace intent and restart.
                    intent.setData(Uri.fromFile(toFile));

                    // Restarts with the same intent now holding a file URI, so on the next run
                    // this method returns false and normal handling proceeds.
                    activity.startActivity(intent);
                    activity.finish();
                } catch (Exception e) {
                    Logger.error("{} content Exception name :{}", tag, newName, e);
                    app.talkingToast(activity.getResources().getString(R.string.save_load_error), true);
                    activity.finish();
                }
            }
            return (true);
        }
        return false;
    }

    /**
     * Helper for the unzip
     * 
     * @param dir
     */
    private void createDir(File dir) {
        // An existing path returns at once, even when it is a file rather than a folder.
        if (dir.exists()) {
            return;
        }
        Logger.info("Creating dir {}", dir.getName());
        // A failed `mkdirs` throws; inside `unzip` this lands in the catch block and the method
        // returns false.
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Accepts `null` so the cleanup in `unzip` can pass streams that were never opened.
     */
    private static void closeQuietly(Closeable c) {
        if (null != c) {
            try {
                c.close();
            } catch (IOException e) {
                Logger.error("close failed", e);
            }
        }
    }

    /*
     * Extracts the zip file into the given directory, skipping entries that would land outside it.
     */
    public boolean unzip(File sourceFile, String sDestDir) {
        // Stream handles are kept outside the try so the catch block can close whatever was
        // opened.
        FileInputStream nIn = null;
        ZipInputStream nDataIs = null;
        FileOutputStream nOut = null;
        BufferedOutputStream nOutBuff = null;

        try {
            // make sure destination exists
            File destFile = new File(sDestDir);

            // The destination is created first because its canonical path is needed for the
            // containment test.
            createDir(destFile);

            // The trailing separator means "/sdcard/x2/a" is not taken as inside "/sdcard/x".
            String destPath = destFile.getCanonicalPath() + File.separator;

            BufferedInputStream nBis;
            ZipEntry nEntry;

            nIn = new FileInputStream(sourceFile);
            nDataIs = new ZipInputStream(nIn);

            byte[] nData = new byte[1024];
            long bytesDone = 0;
            long fileSize = 0;
            while ((nEntry = nDataIs.getNextEntry()) != null) {
                // Entry names are resolved against the destination folder and may contain
                // subfolders, e.g. "maps/a.map".
                File nEntryFile = new File(sDestDir, nEntry.getName());
                // Entries whose canonical path leaves the destination, e.g. "../a.txt", are logged
                // and skipped while extraction goes on.
                if (!nEntryFile.getCanonicalPath().startsWith(destPath)) {
                    Logger.error("Zip path breaking out got {} ignoring this file.", nEntryFile.getCanonicalPath());
                    continue;
                }
                // Folder entries are only created; files get their parent folders created below.
                if (nEntry.isDirectory()) {
                    createDir(nEntryFile);
                    Logger.info("Created directory {}", nEntry.getName());
                    continue;
                } else {
                    // `getSize` is -1 when the archive does not record the size, which keeps the
                    // progress branch off.
                    fileSize = nEntry.getSize();

                    if (fileSize > (1024 * 1024)) {
                        Logger.info("Unzipping {} size {}", nEntry.getName(), fileSize);
                    } else {
                        Logger.info("Unzipping {} size {}", nEntry.getName(), fileSize);
                    }
                }

                // Needed when a file entry comes before, or without, its folder entry.
                File parentFile = nEntryFile.getParentFile();
                if (!parentFile.exists()) {
                    if (parentFile.mkdirs()) {
                        Logger.debug("Successfully created the parent dir:{}", parentFile.getName());
                    } else {
                        Logger.error("Failed to create the parent dir:{}", parentFile.getName());
                    }
                }

                // Overwrites any existing file with the same name in the destination.
                nOut = new FileOutputStream(nEntryFile);
                // `ZipInputStream` reads only the current entry, so `read` returns -1 at the end
                // of each entry rather than the end of the archive.
                nBis = new BufferedInputStream(nDataIs);

                nOutBuff = new BufferedOutputStream(nOut);

                long byteCount = 0;
                int progLastTenth = -1;
                int progNext = 0;
                // Copies in 1024-byte chunks; only the byte count returned by `read` is written.
                while ((bytesDone = nBis.read(nData, 0, 1024)) >= 0) {
                    nOutBuff.write(nData, 0, (int) bytesDone);
                    byteCount += bytesDone;
                    // Example: a 3 MiB entry after 1.5 MiB gives `progNext` 50; the value is kept
                    // only in local variables.
                    if (fileSize > (1024 * 1024)) {
                        // percent progress for large files
                        progNext = (int) ((100l * byteCount) / fileSize);
                        if (progLastTenth != progNext) {
                            progLastTenth = progNext;
                        }
                    }
                }
                nDataIs.closeEntry();
                // Closing the buffered stream flushes it and closes the file stream under it.
                nOutBuff.close();
                nOutBuff = null;
                nOut = null;
            }

            // Closing the zip stream also closes the underlying file input stream.
            nDataIs.close();
        } catch (Exception e) {
            // Any exception, including a failed folder creation, closes every open stream and
            // reports failure; files already written stay on disk.
            Logger.error("unzip exception {}", e);
            closeQuietly(nOutBuff);
            closeQuietly(nOut);
            closeQuietly(nDataIs);
            closeQuietly(nIn);
            return false;
        }
        return true;
    }

    /**
     * Checks the new-name field after each edit: it flags a clash with an existing file and an
     * empty name, and disables the button for names containing path or reserved characters.
     */
    protected class CustomTextWatcher implements TextWatcher {

        /**
         * The first text seen becomes the baseline, and text equal to it is not checked. With a
         * prefill that is the prefilled name; without one it is the first character typed, e.g.
         * "r".
         */
        public String mOriginal = null;
        private EditText mEditText;
        private Button mButton;

        public CustomTextWatcher(EditText aEditText, Button aButton) {
            super();
            mEditText = aEditText;
            mButton = aButton;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            // Clears the previous error so each check starts fresh.
            mEditText.setError(null);
            if (null == mOriginal) {
                mOriginal = arg0.toString();
            }
            String candidate = arg0.toString();
            if (!candidate.equals(mOriginal)) {
                String candidateName = candidate;
                // The clash test uses the name with the first extension, as the new button does:
                // "ride" checks ride.gpx in the folder being viewed.
                if ((null != mExtVals) && (null != mExtVals[0])) {
                    candidateName = candidate + mExtVals[0];
                }
                File candidateFile = new File(mDirFile, candidateName);
                // An existing file only sets an error; the button stays usable, so overwriting is
                // still possible.
                if (candidateFile.exists()) {
                    Logger.trace("file exists {}", candidateName);
                    try {
                        mEditText.setError(getString(R.string.file_exists));
                    } catch (ClassCastException e) {
                        Logger.error("onTextChanged ClassCastException", e);
                    }
                }
                // Checked after the clash test, so an empty field shows the hint error instead.
                if (arg0.toString().length() == 0) {
                    try {
                        mEditText.setError(getString(R.string.new_name_hint));
                    } catch (ClassCastException e) {
                        Logger.error("onTextChanged ClassCastException", e);
                    }
                }
                // Example: "a/b" or "x?y" shows the format error and disables the button; any
                // other text re-enables it, even if empty or clashing.
                if ((candidate.contains("/") | candidate.contains("\\") | candidate.contains("\"") | candidate.contains(":") | candidate.contains("*")
                        | candidate.contains("?") | candidate.contains(">") | candidate.contains("<") | candidate.contains("|"))) {
                    mEditText.setError(getString(R.string.bad_format));
                    if (null != mButton) {
                        mButton.setEnabled(false);
                    }
                } else {
                    if (null != mButton) {
                        mButton.setEnabled(true);
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }
}
