/*
 * Activity that lets the user create, edit, delete or run a stored "send" setup for a ride,
 * pairing the export file types to write with the installed app that receives them. onCreate loads
 * the saved action list from the send-list file, picks the indexed entry for ACTION_EDIT or a new
 * SendAction for ACTION_INSERT, and publishes it in IpBikeApplication.sSendAction. onResume loads
 * the ride, fills the form and the type multi-spinner, and initTarget queries the PackageManager
 * for apps that accept the matching intent. Sending writes the chosen files on a background task,
 * and doSendDone starts the target once both the intent and the file are ready. onPause copies the
 * form back into the action and rewrites the list file if a save or delete marked it dirty.
 */
package com.welmelio.android.ipbike;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.IconifiedText;
import com.welmelio.android.utils.IconifiedTextListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up an intent for sending files to other apps.
 */
public class SendExtrasDialog extends IpBikeBaseActivity {
    private static final Logger Logger = LoggerFactory.getLogger(SendExtrasDialog.class);

    /**
     * When false, the subject row is hidden and onResume overwrites the subject with the ride
     * name; mDoMsg works the same way for the message and the ride description.
     */
    protected boolean mDoSubject = false;
    protected boolean mDoMsg = false;
    /**
     * Set just before the target app is started, so the next onResume closes this activity instead
     * of rebuilding the form.
     */
    protected boolean mDoneSend = false;
    /**
     * Ride URI from the launching intent; onResume passes it to BikeAccDate to load the ride being
     * sent.
     */
    protected Uri mUri;
    /**
     * The action being edited; the same object is stored in IpBikeApplication.sSendAction and,
     * once saved, in mActionList.
     */
    protected SendAction mSendAction = null;
    protected ArrayList<SendAction> mActionList = null;
    protected File mListFile = null;
    /**
     * Position of mSendAction in mActionList, or -1 while it is a new action not yet in the list;
     * the save button appends it and records its index.
     */
    protected int mListIndex = -1;
    /**
     * Dirty flag read by onPause; only when it is set is the whole list written back to mListFile.
     */
    protected boolean mNeedSave = false;
    protected Activity mCtxt;
    protected EditText mEmail;
    protected EditText mName;
    protected EditText mSubject;
    protected EditText mMsg;
    protected MultiSpinner mType;
    protected Spinner mTarget;
    protected ArrayAdapter<String> m_target_adapter;
    protected IconifiedTextListAdapter m_target_adapter_icon;
    protected ArrayAdapter<CharSequence> m_type_adapter;
    protected Button mSendBt;
    protected Button mSaveBt;
    protected Button mDeleteBt;
    protected LinearLayout mSubjectLine;
    protected LinearLayout mMsgLine;
    BikeAccDate mRideData;

    /**
     * Int extra carrying the list position of the action to open with ACTION_EDIT.
     */
    public static final String EXTRA_INDEX = "SendExtrasDialog.EXTRA_INDEX";

    /**
     * Type for which the target lists were last built; the start value -1 matches no type, so the
     * first initTarget call always builds them.
     */
    protected int mTargetType = -1;
    protected String mSendType = null;

    File mSendFile = null;
    /**
     * True once the export file has been written (or immediately for text-only sends); doSendDone
     * starts nothing until it is set.
     */
    boolean mSendFileGood = false;
    /**
     * Type captured at send time; the background save task reads it to decide which files to
     * write.
     */
    int mSendTypeIndex = 0;
    Uri mFileUri = null;
    ArrayList<Uri> mUrisList = null;
    Intent mSendIntent = null;
    List<ResolveInfo> mSendTextList = null;
    List<ResolveInfo> mSendList = null;
    List<ResolveInfo> mViewList = null;
    List<ResolveInfo> mSendMultipleList = null;
    /**
     * Target labels in spinner order (viewers first, then senders, for single file types); used to
     * map between spinner positions and the label stored in the action.
     */
    CharSequence[] mWhereList = null;
    protected IppActivity mIppActivity;

    /**
     * Progress dialog shown while the export file is being written; onPostExecute dismisses it and
     * clears the field.
     */
    ProgressDialog mPd = null;

    ArrayList<String> mTargets = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace("SendExtrasDialog:onCreate");

        // Kept as the context for the progress dialog built in doSend.
        mCtxt = this;

        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.send_extras_dialog);

        mSendBt = (Button) findViewById(R.id.sed_button_send);
        mSendBt.setOnClickListener(m_on_click_send);
        mSaveBt = (Button) findViewById(R.id.sed_button_save);
        mSaveBt.setOnClickListener(m_on_click_save);
        mDeleteBt = (Button) findViewById(R.id.sed_button_delete);
        mDeleteBt.setOnClickListener(m_on_click_delete);
        mType = (MultiSpinner) findViewById(R.id.sed_type_spinner);
        mTarget = (Spinner) findViewById(R.id.sed_target_spinner);
        mEmail = (EditText) findViewById(R.id.sed_email_value);
        mName = (EditText) findViewById(R.id.sed_name_value);
        mSubject = (EditText) findViewById(R.id.sed_subject_value);
        mMsg = (EditText) findViewById(R.id.sed_msg_value);
        mSubjectLine = (LinearLayout) findViewById(R.id.sed_ll_subject);
        mMsgLine = (LinearLayout) findViewById(R.id.sed_ll_msg);
        // Default action taken from the application; the ACTION_EDIT and ACTION_INSERT branches
        // below replace it.
        mSendAction = IpBikeApplication.sSendAction;
        mListIndex = -1;
        mNeedSave = false;

        // The list file is fetched and assigned inside the log call, so this statement must stay
        // even if the logging changes.
        Logger.trace("SendExtrasDialog:onCreate  mListFile :{}",mListFile = IpBikeApplication.GetSendListFile());
        // With no file yet the list starts empty, so a first save appends at index 0.
        if((mListFile != null)&&mListFile.exists()) {
            mActionList = SendAction.readActions(mListFile);
            Logger.info("SendExtrasDialog onCreate list size :{}",mActionList.size());
        } else {
            mActionList = new ArrayList<SendAction>();
            Logger.info("SendExtrasDialog onCreate new empty list");
        }

        // Get the intent and data
        Intent intent = getIntent();
        String action = intent.getAction();
        mUri = intent.getData();

        if(Intent.ACTION_EDIT.equals(action)) {
            // Without the extra mListIndex stays -1, which fails the range test below and closes
            // the activity.
            if (intent.hasExtra(EXTRA_INDEX)) {
                Bundle extras = intent.getExtras();
                mListIndex = extras.getInt(EXTRA_INDEX);
            }
            Logger.info("SendExtrasDialog EDIT :{} index :{}",mUri,mListIndex);
            if(mActionList!=null) {
                // Only an index inside the list is accepted; for example index 3 with a list of
                // size 3 is rejected and logged.
                if((mListIndex<mActionList.size())&&(mListIndex>=0)) {
                    mSendAction = mActionList.get(mListIndex);
                    IpBikeApplication.sSendAction = mSendAction;
                    mNeedSave = false;
                } else {
                    Logger.error("SendExtrasDialog EDIT out of range item :{} size was : {}",mListIndex,mActionList.size());
                    finish();
                }
            } else {
                Logger.error("SendExtrasDialog EDIT list null....");
                finish();
            }
        } else if (Intent.ACTION_INSERT.equals(action)) {
            Logger.info("New SendAction");
            mSendAction = null;
            mSendAction = new SendAction();
            IpBikeApplication.sSendAction = mSendAction;
        } else {
            Logger.error("Unknown action, exiting :{}",action);
            AnaliticsWrapper.genericError("SendExtrasDialog","Unknown action",new String[]{"Action :"+action});
            finish();
            return;
        }
    }

    private View.OnClickListener m_on_click_send = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Form fields are copied into the action first so the intent is built from what the
            // user just typed.
            IpBikeApplication.clickFeedback(v);
            Logger.info("Send clicked for :{} ",mSendAction);
            updateAction();
            doSend(mSendAction);
        }
    };

    private View.OnClickListener m_on_click_save = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // A name is required before saving; an empty or null name only raises a spoken toast
            // and keeps the dialog open.
            updateAction();
            String name = mSendAction.mName;
            if((name==null)|| (name.length()==0)) {
                Logger.info("Send clicked name empty for :{} ",mSendAction);
                mApp.talkingToast(R.string.send_action_name_error, true );
            } else {
                // A new action is appended once and its index recorded, so a later save does not
                // add it a second time.
                if(mListIndex<0) {
                    mActionList.add(mSendAction);
                    mListIndex = mActionList.indexOf(mSendAction);
                }
                // The list is not written here; finish leads to onPause, which saves because this
                // flag is set.
                mNeedSave = true;
                Logger.info("save clicked for :{} ",mSendAction);
                finish();
            }
        }
    };

    private View.OnClickListener m_on_click_delete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IpBikeApplication.clickFeedback(v);
            // An entry is removed only for a valid index; for an unsaved new action nothing is
            // removed, but the list is still rewritten on pause.
            if((mListIndex<mActionList.size())&&(mListIndex>=0)) {
                mActionList.remove(mListIndex);
            }
            mNeedSave = true;
            Logger.info("delete clicked for index :{} ",mListIndex);
            finish();
        }
    };

    private AdapterView.OnItemSelectedListener m_type_listener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            Logger.trace("Type selected :{}",pos);
            // Rebuilds the targets only when the picked position differs from the stored type, so
            // repeated selection events do nothing.
            if(mSendAction.getmType()!= pos) {
                Logger.trace("Type selected new :{}",SendAction.sSendTypes[pos]);
                mSendAction.setmType(pos);
                initTarget();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };
    private AdapterView.OnItemSelectedListener m_target_listener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            Logger.trace("Target selected :{}",pos);
            // I need the mSendAction target and position to sync.
            if(getTargetPosition(mSendAction.getmTargetLabel())!= pos) {
                String targetName = getTargetString(pos);
                Logger.trace("Target selected new :{}",targetName);
                ResolveInfo targetInfo = getTargetResolveInfo(pos);
                String action = getTargetAction(pos);
                mSendAction.setFromResolver(targetName,targetInfo,action);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };

    /**
     * saveFiles polls for the ride history up to this many times, waiting 1 s, then 2 s, up to 10
     * s, about 55 s in all.
     */
    private static final int RETRY_COUNT = 10;

    @Override
    protected void onResume() {
        Logger.trace("SendExtrasDialog:onResume");
        super.onResume();
        // Reached when the target app returns after a send, so the activity closes instead of
        // rebuilding the form.
        if (mDoneSend) {
            mDoneSend = false;
            // quick fix to close us when a Send completes.
            finish ();
        } else {

            // Ride data and ride history are reloaded on every resume because the message, subject
            // and file names below depend on them.
            mRideData = new BikeAccDate(this, (IpBikeApplication) this.getApplication(), mUri);
            mIppActivity = IppActivity.getRideHistory();
            if (mSendAction != null) {

                // update stuff needs the parameters set and ride information loaded
                if (mDoMsg) {
                    // With the message row shown, a saved message is kept and only an empty one is
                    // filled from the ride description.
                    if (mSendAction.getmMsg().length() == 0) {
                        // use ride history description if none saved
                        mSendAction.setmMsg(mRideData.mDescription);
                    }
                } else {
                    // always use ride history description
                    mSendAction.setmMsg(mRideData.mDescription);
                }
                if(!mDoSubject) {
                    mSendAction.setmSubject(mRideData.getName());
                }
                mEmail.setText(mSendAction.getmEmail());
                mName.setText(mSendAction.getmName());
                if (mDoSubject) {
                    mSubject.setText(mSendAction.getmSubject());
                    mSubjectLine.setVisibility (View.VISIBLE);
                } else {
                    mSubjectLine.setVisibility (View.GONE);
                }
                if (mDoMsg) {
                    mMsg.setText(mSendAction.getmMsg());
                    mMsgLine.setVisibility (View.VISIBLE);
                } else {
                    mMsgLine.setVisibility (View.GONE);
                }
                // Builds the item list for the type spinner and the comma-joined text of the
                // current selection: a single type n selects sFileTypes[n-1], type 0 selects
                // nothing, and type 7 joins the listed types in sFileTypes order, so types {3,1}
                // give sFileTypes[0] then sFileTypes[2].
                int typeIndex;
                String whichTypes= "";
                List<String> itemsList = new ArrayList<String>();
                List<String> valueList = new ArrayList<String>();

                String prompt = getString(R.string.ride_description_hint);
                typeIndex = mSendAction.getmType();
                for (int x =0;x< SendAction.sFileTypes.length;x++) {
                    itemsList.add(SendAction.sFileTypes[x]);
                    valueList.add(SendAction.sFileTypes[x]);
                    if((typeIndex>0)&&(typeIndex!=7)) {
                        if (x == (typeIndex - 1)) {
                            whichTypes = SendAction.sFileTypes[x];
                        }
                    } else {    // 7 flag for multiple types
                        if(typeIndex==7) {
                            int[] tempTypes = mSendAction.getmTypes();
                            for(int i=0;i < tempTypes.length;i++) {
                                if ((tempTypes[i] - 1) == x) {
                                    if(whichTypes.length()>0) {
                                        whichTypes = whichTypes+ ",";
                                    }
                                    whichTypes = whichTypes + SendAction.sFileTypes[(tempTypes[i] - 1)];
                                }
                            }
                        }
                    }
                }
                Logger.info("MultiSpinner selected list: {}", whichTypes);
                // Maps the checked boxes back to a type: one box at index i gives type i+1, none
                // gives 0 (text only), and several give 7 with the checked indices plus one, so
                // boxes {true,false,true} give type 7 and types {1,3}.
                MultiSpinner.MultiSpinnerListener msl = new MultiSpinner.MultiSpinnerListener() {
                    @Override
                    public void onItemsSelected(boolean[] selected) {
                        int selectedCount = 0;
                        int lastSelection = 0;
                        for (int i = 0; i < selected.length; i++) {
                            if (selected[i]) {
                                selectedCount++;
                                lastSelection = i+1;
                            }
                        }
                        if(selectedCount==1) {
                            mSendAction.setmType(lastSelection);
                            initTarget();
                        } else if(selectedCount==0) {
                            mSendAction.setmType(0);
                            initTarget();
                        } else {
                            mSendAction.setmType(7);
                            int[] tempTypes =new int[selectedCount];
                            int temptypeIndex = 0;
                            for (int i = 0; i < selected.length; i++) {
                                if (selected[i]) {
                                    tempTypes[temptypeIndex] = i + 1;
                                    temptypeIndex++;
                                }
                            }
                            mSendAction.setmTypes(tempTypes);
                            initTarget();

                        }
                        // The buttons are re-evaluated after every change of type.
                        updateEnables();
                    }
                };
                // The current selection text and the listener are passed in together so the
                // spinner shows the saved types and reports later changes.
                mType.setItems(itemsList, valueList, whichTypes, prompt, msl);

                // Targets are built after the type spinner is set up because they depend on the
                // action's current type.
                initTarget();
                updateEnables();
            } else {
                Logger.error("SendExtrasDialog:onResume mSendAction null exiting");
                this.finish();
            }
        }
    }

    @Override
    public void onPause() {
        Logger.trace("SendExtrasDialog:onPause");
        super.onPause();
        // Form fields are copied back on every pause, including when the target app is opened, so
        // edits are not lost.
        updateAction();
        // The list is written only after save or delete marked it dirty; a plain send leaves the
        // file untouched.
        if(mNeedSave) {
            if(mListFile!=null) {
                Logger.trace("SendExtrasDialog:onPause saving to :{}",mListFile.getPath());
                SendAction.saveActions(mActionList,mListFile);
            }
        }
    }

    /**
     * Subject and message are copied only while their rows are shown, since otherwise onResume
     * fills them from the ride.
     */
    public void updateAction() {
        mSendAction.setmEmail(mEmail.getText().toString());
        mSendAction.setmName(mName.getText().toString());
        if (mDoSubject) {
            mSendAction.setmSubject(mSubject.getText().toString());
        }
        if (mDoMsg) {
            mSendAction.setmMsg(mMsg.getText().toString());
        }
    }

    public void updateEnables() {
        // All three buttons share one condition: an action exists and its type is not negative.
        boolean enable = ((mSendAction!=null)&&((mSendAction.mType>=0)));
        mSendBt.setEnabled(enable);
        mSaveBt.setEnabled(enable);
        mDeleteBt.setEnabled(enable);
    }

    public void initTarget() {
        // The target label list is renewed on every call, but the lists, adapter and selection are
        // rebuilt only when the type differs from the last build.
        mTargets = new ArrayList<String>();

        if (mTargetType!= mSendAction.mType) {
            mTargetType = mSendAction.mType;

            Logger.trace("initTarget type :{}",mTargetType);

            mSendType = mSendAction.getSendType();
            PackageManager pm = getPackageManager();
            m_target_adapter_icon = new IconifiedTextListAdapter(this);

            mSendTextList = null;
            mSendList = null;
            mViewList = null;
            mSendMultipleList = null;
            String name = "temp_file";
            // Type 0 sends text only, so apps answering a plain ACTION_SEND are listed.
            if (mTargetType == 0) {
                Intent sendTextIntent = mSendAction.getSendIntent(Intent.ACTION_SEND,null,false);
                mSendTextList = pm.queryIntentActivities(sendTextIntent, 0);
                int idx = 0;
                mWhereList = new CharSequence[mSendTextList.size()];

                for (ResolveInfo info : mSendTextList) {
                    String sendName = info.loadLabel(pm).toString();
                    Drawable sendIcon = info.loadIcon(pm);
                    String sendClass = info.activityInfo.name;

                    mWhereList[idx] = sendName;
                    mTargets.add(sendName);
                    m_target_adapter_icon.addItem(new IconifiedText(sendName, sendIcon));
                    idx+=1;

                    Logger.info("Send description type :{} Name :{} activity :{}", mSendType, sendName, sendClass);
                }
            } else if (mTargetType == 7) {
                // This is multiple files/type
                int[] tempTypes = mSendAction.getmTypes();
                // One temp file URI per selected type, so the ACTION_SEND_MULTIPLE query matches
                // the real content; the files themselves are written only when sending.
                ArrayList<Uri> tempUrisList = new ArrayList<Uri>();
                for(int i=0;i<tempTypes.length;i++) {
                    if (tempTypes[i] > 0) {
                        String type = SendAction.sFileTypes[ tempTypes[i] - 1];
                        name = mRideData.getUserFileName();
                        if ((name == null) || (name.length() == 0)) {
                            name = "temp_file";
                        }
                        mSendFile = IpBikeApplication.GetNewTempFile(type, name);
                        mSendFileGood = false;
                        if (mSendFile != null) {
                            setupFileUri();
                            tempUrisList.add(mFileUri);
                        }
                    }
                }
                Intent sendMultipleIntent = mSendAction.getSendIntent(tempUrisList,false);
                sendMultipleIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                mSendMultipleList = pm.queryIntentActivities(sendMultipleIntent, 0);
                int idx = 0;
                mWhereList = new CharSequence[mSendMultipleList.size()];

                for (ResolveInfo info : mSendMultipleList) {
                    String sendName = info.loadLabel(pm).toString();
                    Drawable sendIcon = info.loadIcon(pm);
                    String sendClass = info.activityInfo.name;

                    mWhereList[idx] = sendName;
                    mTargets.add(sendName);
                    m_target_adapter_icon.addItem(new IconifiedText(sendName, sendIcon));
                    idx+=1;

                    Logger.info("Send type :{} Name :{} activity :{}", mSendType, sendName, sendClass);
                }
            } else {
                // A single file type uses sFileTypes[type-1]; viewers are listed before senders,
                // and getTargetResolveInfo and getTargetAction rely on that order: with 2 viewers
                // and 3 senders, position 3 is mSendList.get(1) with ACTION_SEND.
                String type = SendAction.sFileTypes[ mTargetType - 1];
                name = mRideData.getUserFileName();
                if ((name == null) || (name.length() == 0)) {
                    name = "temp_file";
                }
                mSendFile = IpBikeApplication.GetNewTempFile(type, name);
                mSendFileGood = false;
                if (mSendFile != null) {
                    // Both queries need the file URI, so the temp file must exist before the
                    // package manager is asked.
                    setupFileUri();

                    Intent viewIntent = mSendAction.getSendIntent(Intent.ACTION_VIEW,mFileUri,false);
                    mSendList = pm.queryIntentActivities(mSendAction.getSendIntent(Intent.ACTION_SEND,mFileUri,false), 0);
                    mViewList = pm.queryIntentActivities(viewIntent, 0);
                    int idx = 0;
                    mWhereList = new CharSequence[mSendList.size() + mViewList.size()];

                    for (ResolveInfo info : mViewList) {
                        String sendName = info.loadLabel(pm).toString();
                        Drawable sendIcon = info.loadIcon(pm);
                        String sendClass = info.activityInfo.name;

                        mWhereList[idx] = sendName;
                        mTargets.add(sendName);
                        m_target_adapter_icon.addItem(new IconifiedText(sendName, sendIcon));
                        idx+=1;

                        Logger.info("View type :{} Name :{} activity :{}", mSendType, sendName, sendClass);
                    }
                    for (ResolveInfo info : mSendList) {
                        String sendName = info.loadLabel(pm).toString();
                        Drawable sendIcon = info.loadIcon(pm);
                        String sendClass = info.activityInfo.name;

                        mWhereList[idx] = sendName;
                        mTargets.add(sendName);
                        m_target_adapter_icon.addItem(new IconifiedText(sendName, sendIcon));
                        idx+=1;

                        Logger.info("Send type :{} Name :{} activity :{}", mSendType, sendName, sendClass);
                    }
                } else {
                    // Without a temp file no target can be matched, so the activity closes.
                    Logger.error("SendExtraDialog Sendfile null error");
                    finish();
                    return;
                }
            }

            // the spinner uses a plain string adapter, not the iconified one
            m_target_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTargets);
            m_target_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mTarget.setAdapter(m_target_adapter);
            // The listener is attached after the adapter so that only selections from the new list
            // reach the action.
            mTarget.setOnItemSelectedListener(m_target_listener);

            String currentTarget = mSendAction.getmTargetLabel();

            Logger.trace("initTarget ct: '{}' mSendAction: {}",currentTarget,mSendAction);

            // Restores the saved target by label; a label missing from the list gives -1, and
            // getTargetAction(-1) falls back to ACTION_SEND for every type.
            int listIndex = getTargetPosition(currentTarget);
            mSendAction.setmAction(getTargetAction(listIndex));

            Logger.trace("initTarget curent: {} pos: {} old: {}",currentTarget,listIndex,mTarget.getSelectedItemPosition());

            // Selection moves only for a label that was found and is not already selected, which
            // keeps the target listener from firing needlessly.
            if ((listIndex!= mTarget.getSelectedItemPosition())&&(listIndex >= 0))  {
                Logger.trace("initTarget setSelection :{}",listIndex);
                mTarget.setSelection(listIndex);
            }
        }

        Logger.info("initTarget mSendAction :{}",mSendAction);
    }

    /**
     * Linear search returning the first match, so with duplicate labels the first position wins; a
     * null label matches nothing and gives -1.
     */
    private int getTargetPosition(String targetName) {
        int ret = -1;
        if (mWhereList != null) {
            int idx = 0;
            while ((idx < mWhereList.length) && (ret == -1)) {
                if (mWhereList[idx].equals(targetName)) {
                    Logger.trace("Found '{}' at pos :{}", targetName, idx);
                    ret = idx;
                }
                idx += 1;
            }
        }
        return ret;
    }

    /**
     * A position past the end yields an empty label instead of failing.
     */
    private String getTargetString(int pos) {
        String ret = "";
        if (pos <  mWhereList.length) {
            ret = (String)mWhereList[pos];
        }
        return ret;
    }

    /**
     * Resolves a spinner position to the app info from the list built for the current type;
     * positions past the end give null and a warning.
     */
    protected ResolveInfo getTargetResolveInfo(int pos) {
        ResolveInfo ret = null;
        if(mTargetType==0) {// === Send text only
            if(pos < mSendTextList.size()) {
                ret = mSendTextList.get(pos);
            } else {
                Logger.warn("getTargetResolveInfo type = 0 pos :{} out of range :{}",pos,mSendTextList.size());
            }
        } else if (mTargetType==7) {// Multiple
            if(pos < mSendMultipleList.size()) {
                ret = mSendMultipleList.get(pos);
            } else {
                Logger.warn("getTargetResolveInfo type :{} pos :{} out of range :{}",mTargetType,pos,mSendMultipleList.size());
            }
        } else {// First Views then sends
            if(pos < mViewList.size()) {
                ret = mViewList.get(pos);
            } else if((pos-mViewList.size())< mSendList.size()) {
                ret = mSendList.get(pos - mViewList.size());
            } else {
                Logger.warn("getTargetResolveInfo type :{} pos :{} out of range :{}",mTargetType,pos,mSendList.size()+mViewList.size());
            }
        }
        return ret;
    }

    /**
     * Gives ACTION_VIEW for positions in the viewer part of the list, ACTION_SEND_MULTIPLE for
     * multi-type lists, and ACTION_SEND otherwise, including out-of-range positions.
     */
    protected String getTargetAction(int pos) {
        String ret = Intent.ACTION_SEND;        // default to Intent.ACTION_SEND
        if(mTargetType==0) {// === Send text only
            if(!(pos < mSendTextList.size())) {
                Logger.warn("getTargetAction type = 0 pos :{} out of range :{}",pos,mSendTextList.size());
            }
        } else if(mTargetType==7) {// === Multiple
            if((pos >= 0) && (pos < mSendMultipleList.size())) {
                ret = Intent.ACTION_SEND_MULTIPLE;
            } else {
                Logger.warn("getTargetAction type = 0 pos :{} out of range :{}",pos,mSendMultipleList.size());
            }
        } else {// First Views then sends
            if((pos >= 0) && (pos < mViewList.size())) {
                ret = Intent.ACTION_VIEW;
            } else if((pos-mViewList.size())< mSendList.size()) {
                ret = Intent.ACTION_SEND;
            } else {
                Logger.warn("getTargetAction type :{} pos :{} out of range :{}",mTargetType,pos,mSendList.size()+mViewList.size());
            }
        }
        return ret;
    }

    public void doSend(SendAction sendAction) {
        // setup everything we need to send the chosen file.
        int intentType = sendAction.getmType();
        // A negative type means nothing is set up, so nothing is sent.
        if(intentType>=0) {
            if (intentType == 0) {
                // Just send the description
                mSendFile = null;
                // Text-only sends need no file, so they count as ready at once and can start
                // without the progress dialog.
                mSendFileGood = true;
                mFileUri = null;
                mSendIntent = null;

            } else {
                // The ride's user file name names the temp files, with a fixed fallback when it is
                // empty.
                String name = mRideData.getUserFileName();
                if ((name == null) || (name.length() == 0)) {
                    name = "temp_file";
                }
                if(intentType==7) {
                    // Multiple types
                    mUrisList = new ArrayList<Uri>();
                    int[] mTypes = sendAction.getmTypes();
                    if (mTypes!=null){
                        for(int i = 0; i< mTypes.length;i++) {
                            if(mTypes[i]>0) {
                                // A new temp file and URI per selected type; mSendFile ends as the
                                // last one, and its path is what the save task receives.
                                mSendFile = IpBikeApplication.GetNewTempFile(SendAction.sFileTypes[mTypes[i] - 1], name);
                                mSendFileGood = false;
                                setupFileUri();
                                mUrisList.add(mFileUri);
                            }
                        }
                        if(mSendIntent!=null) {
                            mSendIntent = null;
                        }
                        mSendTypeIndex = sendAction.mType;
                    }
                } else {
                    mSendFile = IpBikeApplication.GetNewTempFile(SendAction.sFileTypes[intentType - 1], name);
                    mSendFileGood = false;
                    setupFileUri();
                    mSendIntent = null;
                    mSendTypeIndex = sendAction.mType;
                }
                // save the file on a task
                new SaveSendFileTask().execute( mSendFile.getPath());
            }

            if (intentType != 7) {
                mSendIntent = sendAction.getSendIntent(null, mFileUri, true);
            } else {
                mSendIntent = sendAction.getSendIntent(mUrisList,true);
            }

            // Did we get an intent ?

            if ((mSendIntent == null) || (mSendFileGood == false)) {
                mPd = new ProgressDialog(mCtxt);
                mPd.setTitle("");
                mPd.setMessage(mCtxt.getString(R.string.progress_wait));
                mPd.setCancelable(true);
                mPd.setIndeterminate(true);
                mPd.setOwnerActivity(mCtxt);
                mPd.show();
            } else {
                doSendDone();
            }
        }
    }
    /**
     * Runs on the background thread; waits for the ride history, strips a three-letter extension
     * from the path, then writes each selected format next to it under the same base name.
     */
    private void saveFiles(String path,boolean[] selectedFiles) {

        long start = System.currentTimeMillis();

        Logger.debug("saveFiles :{}", path);

        int retry = RETRY_COUNT;

        while ((mIppActivity == null) && (retry > 0)) {
            // take a quick nap and see if things are ready this time.
            try {
                retry--;
                Logger.trace("Waiting for mIppActivity :{}", RETRY_COUNT - retry);
                synchronized (this) {
                    // The wait grows with each try: 1 s on the first, 10 s on the last.
                    wait((RETRY_COUNT - retry) * 1000);
                }
            } catch (InterruptedException e1) {
            }
        }

        if (mIppActivity == null) {
            Logger.warn("Failed to saveFiles mIppActivity null");
        } else {
            // Strips an extension only when the fourth-from-last character is a dot: "/x/ride.gpx"
            // becomes "/x/ride", and each selected extension is appended to that base.
            if (path.substring(path.length() - 4, path.length() - 3).equals(".")) {
                path = path.substring(0, path.length() - 4);
            }
            for (int i = 0; i < SendAction.sFileTypes.length; i++) {
                if (selectedFiles[i]) {
                    String ext = SendAction.sFileTypes[i];
                    File extFile = new File(path + ext);
                    Logger.trace("saveFile :{}", extFile.getName());
                    // Each selected extension goes to its matching IppActivity save method; an
                    // extension not listed here writes nothing.
                    if (ext.equals(".csv")) {
                        mIppActivity.saveCsvFile(extFile, this);
                    }
                    if (ext.equals(".gpx")) {
                        mIppActivity.saveGpsTrackFileQuick(extFile, IpBikeApplication.sStravaSpoofGarmin);
                    }
                    if (ext.equals(".tcx")) {
                        mIppActivity.saveTcxTrackFile(extFile, this, IpBikeApplication.sStravaSpoofGarmin);
                    }
                    if (ext.equals(".fit")) {
                        mIppActivity.saveFitFile(extFile, this);

                    }
                    if (ext.equals(".ipp")) {
                        mIppActivity.saveIppFile(extFile);
                    }
                    if (ext.equals(".pwx")) {
                        mIppActivity.savePwxFile(extFile, this);
                    }
                    if (ext.equals(".dat")) {
                        mIppActivity.saveRrFile(extFile, this);
                    }
                }
            }
            long end = System.currentTimeMillis();
            Logger.trace("rideEditor saveFiles took :{}", end - start);
        }
    }

    // Do stuff to cleanly complete
    public void doSendDone() {
        // Actually do the send
        if ((mSendIntent != null) && (mSendFileGood)) {

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.clear();
            parameters.put("type", mSendType);
            parameters.put("type_index", "" + mSendTypeIndex);
            parameters.put("Action", mSendIntent.getAction());
            // The component's class and package are logged, so the intent built by the action is
            // expected to name its target explicitly.
            parameters.put("ClassName", mSendIntent.getComponent().getClassName());
            parameters.put("PackageName", mSendIntent.getComponent().getPackageName());

            parameters.put("Distance",mRideData.mOrd.getDistanceBinned());
            parameters.put("time", mRideData.mActiveTime.getTimeBinned());
            AnaliticsWrapper.logEvent("Application_Send", parameters);

            // The description is put on the clipboard before launching, so the target can paste
            // it.
            setupClipboard();

            Logger.info("Starting activity :{}", mSendIntent);
            // Set before startActivity so the resume after returning closes this dialog.
            mDoneSend = true;
            startActivity(mSendIntent);
        }
    }

    public void setupClipboard() {
        // put the ride description on the clipboard in case the target asks for it

        String description = "";
        // A null or empty description leaves the clipboard untouched.
        if ((mRideData.mDescription != null) && (mRideData.mDescription.length() > 0)) {
            description = mRideData.mDescription;
        }

        if((description!=null)&&(description.length()>0)) {

            // The clipboard is used only below Android Q; on Q and later nothing is copied and an
            // error is logged.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // unsafe on newer androids
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if ( clipboard != null) {
                    try {
                        ClipData clip = ClipData.newPlainText("simple text", description);
                        clipboard.setPrimaryClip(clip);
                    } catch (Exception e) {
                        Logger.error("setupClipboard error new api", e);
                        AnaliticsWrapper.caughtExceptionHandeler(e,"RideEditor","setupClipboard",null);
                    }
                }
            } else {
                Logger.error("can not safely use clipboard on api 29.  (periodic system crashes)");
            }
        }
    }

    /**
     * Builds mFileUri for mSendFile: a content URI from the FileProvider on Android N and later,
     * falling back to a plain file URI when older or when the provider rejects the path.
     */
    public void setupFileUri() {
        //
        // Deal with uri format change in API 24.
        //
        mFileUri = null;
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.N) {
            try {
                mFileUri = FileProvider.getUriForFile(this, "com.welmelio.android.ipbike.fileprovider", mSendFile);
            } catch (IllegalArgumentException iae) {
                Logger.error("setupFileUri IllegalArgumentException file was '{}'",mSendFile.getAbsolutePath(),iae);
            }
        }
        if(mFileUri==null) {
            mFileUri = Uri.fromFile(mSendFile);
        }
        Logger.info("setupFileUri : {}",mFileUri);
    }

    //
    // Save the send files off the main thread
    //

    private class SaveSendFileTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground( String... paths ) {
            // Marks which formats to write: for type 7 each listed type n sets index n-1;
            // otherwise only index type-1 is set, so type 3 writes sFileTypes[2] alone.
            boolean[] selectedFiles = new boolean[SendAction.sFileTypes.length];
            for (int i = 0; i < SendAction.sFileTypes.length; i++) {
                if(mSendTypeIndex==7) {
                    selectedFiles[i]=false;
                    int[] types = mSendAction.getmTypes();
                    if(types!=null) {
                        for (int x = 0; x < types.length; x++) {
                            if (i == (types[x] - 1)) {
                                selectedFiles[i] = true;
                            }
                        }
                    }
                } else {
                    selectedFiles[i] = ((i == (mSendTypeIndex - 1)));
                }
            }
            saveFiles(paths[0], selectedFiles);
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Starts a timed analytics event that onPostExecute ends.
            AnaliticsWrapper.logEvent("RideEditor_SaveSendFileTimed",true);
            Logger.trace( "Save onPreExecute Done." );
        }

        @Override
        protected void onPostExecute(Void result) {
            // and this one is what happens when the background task actually completes
            try {
                AnaliticsWrapper.endTimedEvent("RideEditor_SaveSendFileTimed");
                // Runs on the main thread after the write; marks the file ready, closes the
                // progress dialog and then starts the send if the intent was built.
                mSendFileGood = true;
                if (mPd != null) {
                    Logger.trace ("SaveSendFile dismiss progress");
                    mPd.dismiss();
                    mPd = null;
                }
                // save done kick off the send
                if ((mSendIntent != null) && (mSendFileGood)) {
                    doSendDone();
                }
            } catch (Exception e) {
                Logger.warn("SaveRideTask onPostExecute error", e);
            }
            Logger.trace( "SaveRideTask Save onPostExecute Done." );
        }
    }
}
