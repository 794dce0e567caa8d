package com.welmelio.android.ipbike.display;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayActivity extends IpBikeBaseMapActivity implements SensorEventListener, TapDetector.IOnTapDetected {

    private static final Logger Logger = LoggerFactory.getLogger(DisplayActivity.class);

    protected FrameLayout mSpeedFrame;
    protected Button mStartSensorsBt;
    protected int mFileIndex;

    protected TapDetector mTapDetector = null;

    private View.OnLongClickListener m_on_speed_long_click_listener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            IpBikeApplication.clickFeedback(v);
            Logger.trace("Speed LongClick");
            doWhatDialog();
            // Returning true consumes the long press so no click is delivered as well.
            return true;
        }
    };

    protected ArrayList<File> mScreenFiles = null;

    protected Screen mScreen = null;
    protected boolean mEdited = false;
    protected EditText mScreenName = null;
    FileNameTextWatcher mWatcher = null;
    protected ItemSlot mIt = null;

    /**
     * Handles the dialog box for setting a custom label for the Item in the specified slot
     * 
     * @param itemSlot
     *            which Item slot to set the label for.
     */
    public void CustomTextDialog(ItemSlot itemSlot) {
        final ItemSlot slot = itemSlot;
        final String name = getString(R.string.menu_custom_label);
        String msg = getString(R.string.custom_label_msg);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(name);
        builder.setMessage(msg);
        builder.setCancelable(true);

        final EditText input = new EditText(this);
        // The field starts with the current override so OK with no change leaves the slot
        // unedited.
        input.setText(slot.mLabelOveride);
        input.setSingleLine();
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String text = input.getText().toString();
                // The result goes to mIt, not to the slot passed in, so mIt must refer to that
                // same slot for as long as the dialog is open.
                if (!text.equals(mIt.mLabelOveride)) {
                    mIt.mLabelOveride = text;
                    mEdited = true;
                    mIt.setupItemDisplay();
                }
                // Dismissing can throw if the activity window has already gone; this is logged
                // rather than allowed to crash the handler.
                try {
                    dialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    Logger.error("CustomTextDialog", e);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.cancel();
                } catch (final IllegalArgumentException e) {
                    Logger.warn("custom lable dialog cancel exception", e);
                }
            }
        });
        final Dialog dialog = builder.create();
        dialog.setOwnerActivity(this);
        dialog.show();
    }

    /*
     * Handles the dialog box for setting a Item expression for the specified Item Slot.
     * @param itemSlot which Item slot to set the expression for.
     */
    public void UserExprDialog(ItemSlot itemSlot) {
        final ItemSlot slot = itemSlot;
        final String name = getString(R.string.menu_user_expr);
        final String msg = getString(R.string.user_expr_msg);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(name);
        builder.setCancelable(true);

        ItemUserDef.setDebugExpression(false);
        final LayoutInflater factory = getLayoutInflater();
        final View expr_layout = factory.inflate(R.layout.user_expression_layout, null);
        final EditText input = (EditText) expr_layout.findViewById(R.id.user_expression);
        final TextView suggestions = (TextView) expr_layout.findViewById(R.id.sugesstions);
        final TextView errorText = (TextView) expr_layout.findViewById(R.id.error_text);

        UserExprTextWatcher watcher = new UserExprTextWatcher(mCtxt, input, suggestions, errorText, null);
        input.addTextChangedListener(watcher);
        // The text is set after the watcher is added so the watcher sees the starting expression;
        // the help message is set after that so it replaces whatever the watcher wrote for it.
        input.setText(slot.getUserExpr());
        suggestions.setText(msg);

        builder.setView(expr_layout);
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String text = input.getText().toString();
                // As in the label dialog, the edit is applied to mIt, so mIt must be the slot
                // whose expression was loaded into the field.
                if (!text.equals(mIt.getUserExpr())) {
                    long start = System.nanoTime();
                    mIt.setUserExpr(text);
                    long end = System.nanoTime();
                    // Nanoseconds to milliseconds, e.g. 2,500,000 ns logs as 2.5ms.
                    Logger.info("Parse expr took {}ms", (end - start) / 1000000.0d);
                    mEdited = true;
                    mIt.setupItemDisplay();
                }
                try {
                    dialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    Logger.error("UserExprDialog", e);
                }
            }
        };
        // Promote first applies the text to the slot, like OK, then always saves it as a new user
        // item, even when the text is unchanged.
        DialogInterface.OnClickListener promote = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String text = input.getText().toString();
                if (!text.equals(mIt.getUserExpr())) {
                    long start = System.nanoTime();
                    mIt.setUserExpr(text);
                    long end = System.nanoTime();
                    Logger.info("Parse expr took {}ms", (end - start) / 1000000.0d);
                    mEdited = true;
                    mIt.setupItemDisplay();
                }
                ItemUserDef item = ItemUserDef.getNewUserDefItem();
                Logger.info("promoting expr to user item '{}'", item.mName);
                item.setEvalString(text);
                item.save();

                // Now tell user def editor to do it's thing.
                Uri uri = UdiEditor.CONTENT_URI_ITEM_INFO.buildUpon().appendPath("" + (ItemUserDef.getUserDefItemList().size() - 1)).build();
                Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                intent.setClass(mCtxt, UdiEditor.class);
                mCtxt.startActivity(intent);

                try {
                    dialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    Logger.error("UserExprDialog", e);
                }
            }
        };
        builder.setPositiveButton(R.string.bt_ok, ok);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.cancel();
                } catch (final IllegalArgumentException e) {
                    Logger.warn("User Expr dialog cancel exception", e);
                }
            }
        });
        builder.setNeutralButton(R.string.promote_user_expr, promote);

        final Dialog dialog = builder.create();
        dialog.setOwnerActivity(this);
        dialog.show();
    }

    Dialog mUnlockDialog = null;

    /*
     * Tell the user how to unlock the screen.
     */
    public void doUnlockDialog() {
        String title = getString(R.string.screen_unlock_title);
        String msg = getString(R.string.screen_unlock_msg);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(true);
        // The tap detector is started only if this activity has one; the dialog is still shown
        // without it.
        if (mTapDetector != null) {
            Logger.info("UnlockDialog Starting mTapDetector");
            mTapDetector.start();
        }
        mUnlockDialog = builder.create();
        mUnlockDialog.setOwnerActivity(this);
        // Make the dialog hide after a time
        mStartSensorsBt.postDelayed(mDismissUnlockDialog, 5000);
        mUnlockDialog.show();
    }

    public void checkSaveScreen() {
        String text = mScreenName.getText().toString();
        // While the name field is flagged as in error, the original name is used, so an invalid
        // name never reaches the file.
        if (mWatcher.mInError) {
            Logger.info("checkSaveScreen inError original {} base was {}", mWatcher.mOriginal, text);
            text = mWatcher.mOriginal;
        }
        if ((text != null) && (text.length() > 0)) {
            // Something is there
            File screenFile;
            try {
                // The base name is everything before the first dot, e.g. "climb.v2.txt" gives
                // "climb". A name made only of dots splits to no tokens and the full name is kept.
                String[] tokens = mScreen.mFile.getName().split("\\.");
                String base_name = mScreen.mFile.getName();
                if (tokens.length > 0) {
                    base_name = tokens[0];
                }

                if (!base_name.equals(text)) {
                    Logger.info("checkSaveScreen saving new :{} was :{}", text, mScreen.mFile.getName());
                    // A screen still on a "default" file has that file removed when renamed; the
                    // save below writes the screen under whatever mFile ends up as.
                    if (mScreen.mFile.getName().startsWith("default")) {
                        mScreen.mFile.delete();
                    }
                    mEdited = true;
                    // need to name change.
                    screenFile = mApp.GetScreenFile(".txt", text, IpBikeApplication.isPortrait());
                    if (screenFile != null) {
                        // The renamed file takes the old one's position so screen order and
                        // mFileIndex stay valid. If the old file is not in the list, mFile is left
                        // unchanged too.
                        int index = mScreenFiles.lastIndexOf(mScreen.mFile);
                        if (index >= 0) {
                            mScreenFiles.remove(mScreen.mFile);
                            mScreen.mFile = screenFile;
                            mScreenFiles.add(index, mScreen.mFile);
                        }
                    }
                }

            } catch (Exception e) {
                if (mScreen.mFile != null) {
                    Logger.error("checkSaveScreen error fn :{} base_name {}", mScreen.mFile.getName(), text, e);
                }
                AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "loadScreensList", null);
            }
        }
        // A rename sets mEdited, so it always leads to a save; otherwise the screen is written
        // only when something marked it edited.
        if (mEdited) {
            mScreen.save();
            mEdited = false;
        }
    }

    public void loadScreensList() {
        File screenList = mApp.GetScreenFile(".txt", "screens_list", IpBikeApplication.isPortrait());
        FileInputStream in = null;
        // The list is rebuilt from scratch on every load, so stale entries from an earlier
        // orientation do not carry over.
        mScreenFiles = new ArrayList<File>();
        if ((screenList != null) && screenList.exists()) {
            try {
                in = new FileInputStream(screenList);
                JsonReader screensJsonReader = null;
                screensJsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                // Lenient parsing accepts slightly malformed list files instead of failing the
                // whole load.
                screensJsonReader.setLenient(true);
                readScreensListJson(screensJsonReader);
            } catch (final FileNotFoundException e) {
                Logger.error("loadScreensList file error:{}", screenList.getAbsolutePath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "loadScreensList", null);
            } catch (final UnsupportedEncodingException e) {
                Logger.error("loadScreensList Json file:{}", screenList.getAbsolutePath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "loadScreensList", null);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (final IOException e) {
                    Logger.error("Close error with '{}'", screenList.getName());
                }
            }
        }
        // An absent, unreadable or all-missing list falls back to one fresh default screen, with
        // the current orientation's index set to 0.
        if (mScreenFiles.isEmpty()) {
            // need to make a default screen
            Logger.warn("loadScreensList list empty making default");
            mScreen = new Screen(this, mApp);
            File screenFile = mApp.GetScreenFile(".txt", null, IpBikeApplication.isPortrait());
            mScreen.mFile = screenFile;
            mScreen.save();
            mScreenFiles.add(screenFile);
            // and point the screen index at it
            if (IpBikeApplication.isPortrait()) {
                IpBikeApplication.sPortraitScreenIndex = 0;
            } else {
                IpBikeApplication.sLandscapeScreenIndex = 0;
            }
            // The reset index is persisted at once so a restart does not point past the new single
            // screen list.
            mApp.saveGlobalState();
        }
        if (IpBikeApplication.isPortrait()) {
            mFileIndex = IpBikeApplication.sPortraitScreenIndex;
            Logger.debug("screen isPortrait index {}", mFileIndex);
        } else {
            mFileIndex = IpBikeApplication.sLandscapeScreenIndex;
            Logger.debug("screen isLandscape index {}", mFileIndex);
        }
        // A stored index past the end, e.g. 5 with only 3 screens, falls back to the first screen.
        if (mFileIndex >= mScreenFiles.size()) {
            mFileIndex = 0;
            mApp.saveGlobalState();
        }

        SharedPreferences settings = getSharedPreferences("IpBikePrefs", 0);
        boolean added_navigation_screen = settings.getBoolean("added_navigation_screen", false);
        // Runs once, portrait only: the flag is set only after the list has been written with the
        // navigation screen appended. Appending at the end keeps existing screen indices
        // unchanged.
        if ((!added_navigation_screen) && IpBikeApplication.isPortrait() && (screenList != null)) {
            // Then we want to add the navigation screen to the end of the list.
            File screens = screenList.getParentFile();
            mApp.copyInitalFile(screens, "portrait", "navigation_map.txt");
            File navigation_screen = mApp.GetScreenFile(".txt", "navigation_map", IpBikeApplication.isPortrait());
            mScreenFiles.add(navigation_screen);
            Logger.info("Added in the navigation_map screen.");
            saveScreensList();
            SharedPreferences.Editor conf = settings.edit();
            conf.putBoolean("added_navigation_screen", true);
            SharedPreferencesCompat.apply(conf);
        }
        // The list always holds at least one file here because of the default screen above.
        mScreen = new Screen(this, mScreenFiles.get(mFileIndex), mApp);
        mEdited = false;
    }

    public void setEdited(boolean edited) {
        mEdited = edited;
    }

    public boolean isEdited() {
        return mEdited;
    }

    public void readScreensListJson(JsonReader reader) {
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                // read in the individual Screen files.
                String fn = reader.nextString();

                // Only the part before the first dot is kept and the path is rebuilt with ".txt",
                // e.g. "a.b.txt" becomes "a.txt".
                String[] tokens = fn.split("\\.");
                if (tokens.length > 0) {
                    fn = tokens[0];
                }
                if (fn != null) {
                    File screenFile = mApp.GetScreenFile(".txt", fn, IpBikeApplication.isPortrait());
                    // Listed files that no longer exist are dropped, so the screens after them
                    // move down one index.
                    if ((screenFile == null) || !screenFile.exists()) {
                        if (screenFile != null) {
                            Logger.error("readScreensListJson file none existant :{}", screenFile.getAbsolutePath());
                            AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity", "sf", "readScreensListJson fn: " + fn, null);
                        } else {
                            Logger.error("readScreensListJson file none existant :{}", fn);
                            AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity", "sf", "readScreensListJson", null);
                        }
                    } else {
                        mScreenFiles.add(screenFile);
                        Logger.debug("readScreensListJson got screen file :{}", fn);
                    }
                } else {
                    Logger.error("readScreensListJson null string");
                    AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity", "fn", "readScreensListJson", null);

                }
            }
            reader.endArray();
        } catch (final IOException e) {
            Logger.error("DisplayActivity::readScreensListJason error", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "readScreensListJason", null);

        } catch (final IllegalStateException e) {
            Logger.error("DisplayActivity::readScreensListJason error", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "readScreensListJason", null);
        }
    }

    public void saveScreensList() {
        File screenList = mApp.GetScreenFile(".txt", "screens_list", IpBikeApplication.isPortrait());
        JsonWriter screenJsonWriter = null;
        if (screenList != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(screenList);
                screenJsonWriter = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
                writeScreensListJson(screenJsonWriter);
                // Closing the writer flushes the JSON; closing out again in finally is harmless.
                screenJsonWriter.close();
            } catch (final FileNotFoundException e) {
                Logger.error("saveScreenlist file error:{}", screenList.getAbsolutePath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "saveScreenlist", null);
            } catch (final UnsupportedEncodingException e) {
                Logger.error("saveScreenlist file error:{}", screenList.getAbsolutePath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "saveScreenlist", null);
            } catch (final IOException e) {
                Logger.error("saveScreenlist file error:{}", screenList.getAbsolutePath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "saveScreenlist", null);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (final IOException e) {
                    Logger.error("Close error with '{}'", screenList.getName());
                }
            }
            // The global index is updated even when writing failed, so it follows mFileIndex in
            // memory.
            if (IpBikeApplication.isPortrait()) {
                IpBikeApplication.sPortraitScreenIndex = mFileIndex;
            } else {
                IpBikeApplication.sLandscapeScreenIndex = mFileIndex;
            }

        }
    }

    public void writeScreensListJson(JsonWriter writer) {
        try {
            writer.beginArray();
            for (File screen : mScreenFiles) {
                // Null entries are skipped so the list file holds only names.
                if (screen == null) {
                    // ignore
                } else {
                    Logger.trace("writeScreensListJson :{}", screen.getName());
                    // Names are stored with their extension; reading strips it again.
                    writer.value(screen.getName());
                }
            }
            writer.endArray();
        } catch (final IOException e) {
            Logger.error("writeScreensListJason Json error:", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "DisplayActivity", "writeScreensListJson", null);
        }
    }

    public void doSpeedFrameListeners() {
        if (mScreen == null) {
            Logger.error("doSpeedFrameListeners mScreen == null");
            AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity", "mScreen", "doSpeedFrameListeners", null);
        } else {
            // All speed frame listeners are cleared first so a change of screen or state leaves no
            // stale handler.
            mSpeedFrame.setOnClickListener(null);
            mSpeedFrame.setOnTouchListener(null);
            // A press is only wanted with main control buttons overlaid while sensors are running;
            // the what buttons case only needs sensors and the overlay.
            boolean addPress = (mScreen.mHaveMainControlButtons && mScreen.mHaveSensorsNow && mScreen.mOverlayMainControlButtons);
            if (mScreen.mHaveWhatButtons) {
                // we have the what buttons no long press
                mSpeedFrame.setOnLongClickListener(null);
                // with sensors and overlaid main control buttons a press is still wanted
                if (mScreen.mHaveSensorsNow && mScreen.mOverlayMainControlButtons) {
                    addPress = true;
                }
            } else {
                mSpeedFrame.setOnLongClickListener(m_on_speed_long_click_listener);
            }
            // The click handler is attached only while a trip is active, so this must be called
            // again when the trip state changes.
            if (addPress && IpBikeApplication.MyMainState.TRIP_ACTIVE == IpBikeApplication.getMainState()) {
                mSpeedFrame.setOnClickListener(m_on_speed_click_listener);
            }
        }
    }

}
