/*
 * Describes one saved "send" target: which export format to share, which app and activity should
 * receive it, and the addresses, subject and message to attach. readActions and saveActions load
 * and store a list of these as one JSON array, and each element is handled by readJason or
 * writeJson. setFromResolver fills the target from an activity the package manager resolved.
 * getSendIntent then builds the Intent, taking its MIME type from getSendType and its title
 * extension from getFileType, both keyed on mType.
 */
package com.welmelio.android.ipbike;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.welmelio.android.utils.AnaliticsWrapper;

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

public class SendAction {
    private static final Logger Logger = LoggerFactory.getLogger(SendAction.class);

    /**
     * Value init stores in mType, so getSendType and getFileType both return null until a real
     * type is set.
     */
    public static final int UNKNOWEN = -1;

    public static final int DESCRIPTION = 0;
    public static final int CSV = 1;
    public static final int GPX = 2;
    public static final int TCX = 3;
    public static final int FIT = 4;
    public static final int PWX = 5;
    public static final int IPP = 6;
    public static final int MULTIPLE = 7;


    /**
     * Holds only the file formats, so it is indexed by type constant minus one: for example GPX
     * (2) gives sFileTypes[1], ".gpx".
     */
    public static final String[] sFileTypes = { ".csv", ".gpx", ".tcx", ".fit", ".pwx", ".ipp", };

    /**
     * Indexed directly by the type constants DESCRIPTION through MULTIPLE: for example
     * sSendTypes[GPX] is ".gpx" and sSendTypes[MULTIPLE] is "multiple".
     */
    public static final String[] sSendTypes = { "description", ".csv", ".gpx", ".tcx", ".fit", ".pwx", ".ipp", "multiple", };
    protected int mType;
    /**
     * Filled by readJason as a 7-slot array with unused slots set to -1; it stays null unless it
     * is read or set.
     */
    protected int[] mTypes;
    protected String mName;
    protected String mTargetLabel;
    protected String mTargetPackage;
    protected String mTargetActivity;
    protected String mEmail;
    protected String mSubject;
    protected String mMsg;
    protected String mAction;

    public SendAction() {
        init();
    }

    /**
     * Resets every field to "no selection": type -1, no type list, and empty strings, so getters
     * and getSendIntent start with non-null strings.
     */
    public void init() {
        mType = -1;
        mTypes = null;
        mName = "";
        mTargetLabel = "";
        mTargetPackage = "";
        mTargetActivity = "";
        mEmail = "";
        mSubject = "";
        mMsg = "";
        mAction = "";
    }

    @Override
    public String toString() {
        return ("("+mName+":"+mType+":"+mTargetLabel+":"+mAction +")");
    }

    /**
     * Reads one JSON object, starting from its opening brace, into this instance. Keys may come in
     * any order and unknown keys are skipped. mSubject and mMsg are not read, so they keep their
     * init values. On an I/O or state error, the fields read so far are kept and the error is only
     * logged and reported, so the caller cannot tell that the read was partial.
     */
    public void readJason(JsonReader reader) {
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                if (name.equals("mType")) {
                    mType = reader.nextInt();
                } else if (name.equals("mTypes")) {
                    int count = 0;
                    reader.beginArray();
                    // Slots that the JSON array does not fill stay -1. For example, [1,2] gives
                    // {1,2,-1,-1,-1,-1,-1}.
                    mTypes = new int[7];
                    for (int i = 0; i < mTypes.length; i++) {
                        mTypes[i] = -1;
                    }
                    while (reader.hasNext()) {
                        mTypes[count] = reader.nextInt();
                        count++;
                    }
                    reader.endArray();
                } else if (name.equals("mName")) {
                    // A JSON null becomes a Java null here, so these string fields can be null
                    // after a read, unlike after init.
                    mName = nextStringOrNull(reader);
                } else if (name.equals("mTargetLabel")) {
                    mTargetLabel = nextStringOrNull(reader);
                } else if (name.equals("mTargetPackage")) {
                    mTargetPackage = nextStringOrNull(reader);
                } else if (name.equals("mTargetActivity")) {
                    mTargetActivity = nextStringOrNull(reader);
                } else if (name.equals("mEmail")) {
                    mEmail = nextStringOrNull(reader);
                } else if (name.equals("mAction")) {
                    mAction = nextStringOrNull(reader);
                } else {
                    Logger.trace("SendAction unrecognised :{}", name);
                    // Skipping the value keeps the reader in step, so the next nextName call sees
                    // the following key.
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            Logger.error("SendAction::readJason error", e);
            AnaliticsWrapper.caughtExceptionHandeler(e ,"SendAction", "readJason", null );
        } catch (IllegalStateException e) {
            Logger.error("SendAction::readJason error", e);
            AnaliticsWrapper.caughtExceptionHandeler(e ,"SendAction", "readJason", null );
        }
        Logger.trace("readJason name :{} type :{} mTargetLabel :{} mTargetPackage :{} mTargetActivity:{} ", mName, mType,
                mTargetLabel, mTargetPackage, mTargetActivity);
    }

    /**
     * Lets a JSON null be read where a string is expected, which nextString on its own would
     * reject.
     */
    private static String nextStringOrNull(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return reader.nextString();
    }

    /**
     * Writes this instance as one JSON object, using the same key names readJason accepts.
     * mSubject and mMsg are not written. The type list is written only when it is non-null.
     */
    public void writeJson(JsonWriter writer) {
        try {
            writer.beginObject();
            writer.name("mType").value(mType);
            if (mTypes != null) {
                writer.name("mTypes");
                writer.beginArray();
                for (int i = 0; i < mTypes.length; i++) {
                    // Entries equal to 0 are left out, while -1 padding entries are written. For
                    // example, {1,0,-1} is written as [1,-1].
                    if (mTypes[i] != 0) {
                        writer.value(mTypes[i]);
                    }
                }
                writer.endArray();
            }
            writer.name("mTargetLabel").value(mTargetLabel);
            writer.name("mTargetPackage").value(mTargetPackage);
            writer.name("mTargetActivity").value(mTargetActivity);
            writer.name("mName").value(mName);
            writer.name("mEmail").value(mEmail);
            writer.name("mAction").value(mAction);

            writer.endObject();
        } catch (IOException e) {
            Logger.error("SendAction::writeJson error", e);
            AnaliticsWrapper.caughtExceptionHandeler(e,  "SendAction", "writeJson", null );
        }
    }

    public int getmType() {
        return mType;
    }

    public void setmType(int type) {
        mType = type;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String name) {
        mName = name;
    }

    /**
     * @return the mTargetLabel
     */
    public String getmTargetLabel() {
        return mTargetLabel;
    }

    /**
     * @param mTargetLabel
     *            the mTargetLabel to set
     */
    public void setmTargetLabel(String mTargetLabel) {
        this.mTargetLabel = mTargetLabel;
    }

    /**
     * @return the mTargetPackage
     */
    public String getmTargetPackage() {
        return mTargetPackage;
    }

    /**
     * @param mTargetPackage
     *            the mTargetPackage to set
     */
    public void setmTargetPackage(String mTargetPackage) {
        this.mTargetPackage = mTargetPackage;
    }

    /**
     * @return the mTargetActivity
     */
    public String getmTargetActivity() {
        return mTargetActivity;
    }

    /**
     * @param mTargetActivity
     *            the mTargetActivity to set
     */
    public void setmTargetActivity(String mTargetActivity) {
        this.mTargetActivity = mTargetActivity;
    }

    /**
     * @return the mEmail
     */
    public String getmEmail() {
        return mEmail;
    }

    /**
     * @param mEmail
     *            the mEmail to set
     */
    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    /**
     * @return the mSubject
     */
    public String getmSubject() {
        return mSubject;
    }

    /**
     * @param mSubject
     *            the mSubject to set
     */
    public void setmSubject(String mSubject) {
        this.mSubject = mSubject;
    }

    /**
     * @return the mMsg
     */
    public String getmMsg() {
        return mMsg;
    }

    /**
     * @param mMsg
     *            the mMsg to set
     */
    public void setmMsg(String mMsg) {
        this.mMsg = mMsg;
    }

    /**
     * @return the mAction
     */
    public String getmAction() {
        return mAction;
    }

    /**
     * @param mAction
     *            the mAction to set
     */
    public void setmAction(String mAction) {
        this.mAction = mAction;
        Logger.info("setmAction mAction:{}", mAction);

    }

    /**
     * @param mTypes the mTypes to set
     */
    public void setmTypes(int[] mTypes) {
        this.mTypes = mTypes;
        Logger.info("setmTypes: {}", mTypes);
    }

    /**
     * @return the mTypes
     */
    public int[] getmTypes() {
        return mTypes;
    }

    /**
     * Returns null only for a null file. A missing file gives an empty list. A read error gives
     * the actions parsed before the failure. Each array element is parsed by readJason on a fresh
     * instance.
     */
    public static ArrayList<SendAction> readActions(File file) {
        if (file != null) {
            Logger.debug("SendAction::readActions :{}", file.getName());
            ArrayList<SendAction> retVal = new ArrayList<SendAction>();

            FileInputStream in_stream = null;
            try {
                if (file.exists()) {
                    in_stream = new FileInputStream(file);
                }
            } catch (FileNotFoundException e1) {
                AnaliticsWrapper.caughtExceptionHandeler(e1,  "SendAction", "readActions", null );
            }
            if (in_stream != null) {
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(in_stream, "UTF-8"));
                    // An empty file has no opening bracket, so this throws an IOException. The
                    // result is logged, and an empty list is returned.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        SendAction temp = new SendAction();
                        temp.readJason(reader);
                        retVal.add(temp);
                    }
                    reader.endArray();
                } catch (UnsupportedEncodingException e) {
                    Logger.error("SendAction::readActions file :{}", file.getName(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e,  "SendAction", "readActions", null );
                } catch (IOException e) {
                    Logger.error("SendAction::readActions file :{}", file.getName(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e,  "SendAction", "readActions", null );
                } finally {
                    if (in_stream != null) {
                        try {
                            in_stream.close();
                        } catch (IOException e) {
                            Logger.error("SendAction::readActions close error. {}", e);
                        }
                    }
                }
            }

            return retVal;
        } else {
            return null;
        }
    }

    /**
     * Overwrites the file with a pretty-printed JSON array holding one writeJson object per
     * action. A null file or a null list leaves the file untouched.
     */
    public static void saveActions(ArrayList<SendAction> actions, File file) {
        if (file != null) {
            if (actions != null) {
                Logger.debug("SendAction::saveActions :{}", file.getName());
                FileOutputStream out_stream = null;
                try {
                    // Opening the stream truncates the file, so it is already emptied before
                    // anything is written.
                    out_stream = new FileOutputStream(file);
                } catch (FileNotFoundException e1) {
                    Logger.error("SendAction::saveActions out_stream error", e1);
                    AnaliticsWrapper.caughtExceptionHandeler(e1,  "SendAction", "saveActions", null );
                }
                if (out_stream != null) {
                    try {
                        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out_stream, "UTF-8"));
                        writer.setIndent("  ");

                        // An empty list writes no array at all, leaving a zero-length file that
                        // readActions reads back as an empty list.
                        if (!actions.isEmpty()) {

                            writer.beginArray();

                            for (SendAction action : actions) {
                                action.writeJson(writer);
                            }
                            writer.endArray();
                        }
                        writer.close();
                    } catch (UnsupportedEncodingException e) {
                        Logger.error("SendAction::saveActions error", e);
                        AnaliticsWrapper.caughtExceptionHandeler(e,  "saveActions", "saveActions", null );
                    } catch (IOException e) {
                        Logger.error("saveActions::saveActions error", e);
                        AnaliticsWrapper.caughtExceptionHandeler(e,  "saveActions", "saveActions", null );
                    } finally {
                        try {
                            out_stream.close();
                        } catch (IOException e) {
                            Logger.error("SendAction::saveActions close error. {}", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits the semicolon-separated address string. Trailing empty parts are dropped, so
     * "a@x;b@y;" gives {"a@x","b@y"}.
     */
    public String[] getEmailArray() {
        String[] retVal = mEmail.split(";", 0);
        for (int i = 0; i < retVal.length; i++) {
        }
        return retVal;
    }

    /**
     * Copies the resolved app's package and activity name, which getSendIntent later uses to force
     * the target. Nothing changes if either the resolved info or the label is null.
     */
    public void setFromResolver(String targetLabel, ResolveInfo info, String action) {
        if ((info != null) && (targetLabel != null)) {
            mTargetLabel = targetLabel;
            mTargetPackage = info.activityInfo.packageName;
            mTargetActivity = info.activityInfo.name;
            mAction = action;
            Logger.info("setFromResolver mTargetLabel :{} mTargetPackage :{} mTargetActivity:{} mAction:{}", mTargetLabel, mTargetPackage,
                    mTargetActivity, mAction);
        }
    }

    /**
     * Maps mType to the MIME type for the Intent. DESCRIPTION is plain text and MULTIPLE matches
     * any type. UNKNOWEN or any other value gives null.
     */
    public String getSendType() {
        String retVal = null;
        switch (mType) {
        case DESCRIPTION: {
            retVal = "text/plain";
            break;
        }
        case CSV: {
            retVal = "text/csv";
            break;
        }
        case GPX: {
            retVal = "application/gpx+xml";
            break;
        }
        case TCX: {
            retVal = "application/vnd.garmin.tcx+xml";
            break;
        }
        case FIT: {
            retVal = "application/vnd.ant.fit";
            break;
        }
        case PWX: {
            retVal = "application/vnd.trainingpeaks.pwx+xml";
            break;
        }
        case IPP: {
            retVal = "application/vnd.ipbike.ipp";
            break;
        }
        case MULTIPLE: {
            retVal = "*/*";
            break;
        }
        }
        return retVal;
    }

    /**
     * A null action falls back to the stored mAction. The chosen URI is attached as the data for
     * ACTION_VIEW and as EXTRA_STREAM otherwise, and is ignored for a plain-text DESCRIPTION. When
     * force is true, the Intent is made explicit to the stored package and activity.
     */
    public Intent getSendIntent(String action, Uri chosen, boolean force) {
        Intent retVal;

        if (action == null)
            action = mAction;
        if (mType == SendAction.DESCRIPTION) {
            retVal = new Intent(action);
            retVal.setType(getSendType());
        } else {
            retVal = new Intent(action);
            // Lets the receiving app read the content URI without holding its own permission on
            // it.
            retVal.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (action.equals(Intent.ACTION_VIEW)) {
                retVal.setDataAndType(chosen, getSendType());
            } else {
                retVal.putExtra(Intent.EXTRA_STREAM, chosen);
                retVal.setType(getSendType());
            }
        }
        // dropbox only gets the file, no text
        if (!mTargetPackage.contains("dropbox")) {
            retVal.putExtra(android.content.Intent.EXTRA_TEXT, getmMsg());
        }
        String fileType = getFileType();
        String titleSuffix = "";
        if (fileType == null) {
            fileType = "";
        }
        // only google docs gets the file extension added to the title
        if ("com.google.android.apps.docs".equals(mTargetPackage)) {
            // Example: subject "Ride" with type GPX gives the title "Ride.gpx" for that package,
            // and "Ride" for every other target.
            titleSuffix = fileType;
        }
        retVal.putExtra(Intent.EXTRA_TITLE, getmSubject() + titleSuffix);
        retVal.putExtra(Intent.EXTRA_SUBJECT, getmSubject() + titleSuffix);
        retVal.putExtra(android.content.Intent.EXTRA_EMAIL, getEmailArray());
        if (force) {
            retVal.setClassName(mTargetPackage, mTargetActivity);
        }
        Logger.info("GetSendIntent: {}\nuri: {}", retVal, chosen);
        return retVal;
    }

    /**
     *
     * @param uris list of uri's
     * @param force Force the receiving app
     * @return intent to send
     */
    public Intent getSendIntent(ArrayList<Uri> uris, boolean force) {
        // Builds a multi-file send using a wildcard type, regardless of mType. Unlike the
        // single-file form, it adds no EXTRA_TEXT message.
        Intent retVal;

        retVal = new Intent(Intent.ACTION_SEND_MULTIPLE);
        retVal.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        retVal.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        retVal.setType("*/*");

        retVal.putExtra(Intent.EXTRA_TITLE, getmSubject());
        retVal.putExtra(Intent.EXTRA_SUBJECT, getmSubject());
        retVal.putExtra(android.content.Intent.EXTRA_EMAIL, getEmailArray());
        if (force) {
            retVal.setClassName(mTargetPackage, mTargetActivity);
        }
        Logger.info("GetSendIntent Multiple: {}\nuris: {}", retVal, uris);
        return retVal;
    }

    public String getFileType() {
        return getFileType(mType);
    }

    /**
     * Gives the file extension for a type. DESCRIPTION, MULTIPLE and unknown values have none and
     * return null.
     */
    public String getFileType(int type) {
        String fileType = null;
        switch (type) {
        case CSV: {
            fileType = ".csv";
            break;
        }
        case GPX: {
            fileType = ".gpx";
            break;
        }
        case TCX: {
            fileType = ".tcx";
            break;
        }
        case FIT: {
            fileType = ".fit";
            break;
        }
        case PWX: {
            fileType = ".pwx";
            break;
        }
        case IPP: {
            fileType = ".ipp";
            break;
        }
        }
        return fileType;
    }
}
