/*
 * Streams a trip being recorded to a remote live-activity API and records the result in the app's
 * uploads table. The constructor starts a background HandlerThread, and most network and file work
 * runs as posts on its Handler. A posted setup step checks the login, then starts mFileUploader.
 * That loop repeatedly asks checkFileUpload for the next JSON file (start, update or stop), posts
 * it with fileUpload, and reschedules itself immediately, after a back-off, or after the live
 * interval. The start response's Location header gives the live activity URL, and a completed
 * upload leads to a summary read-back. shutdown quits the thread and nulls mHandler, which stops
 * the loop and turns later calls into no-ops.
 */
package com.welmelio.android.ipbike.upload;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Messenger;
import android.os.Process;
import android.preference.PreferenceManager;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.conn.BasicManagedEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * The live interface to runKeeper web site.
 */
public class RkLiveUpdater implements LiveUpdater{

    private static final org.slf4j.Logger Logger = LoggerFactory.getLogger(RkLiveUpdater.class);

    /**
     * Base prefixed to the relative paths the API returns (user resource fields, the Location
     * header, a stored upload_id) to form absolute URLs.
     */
    protected static final String RUNKEEPER_API_BASE = "https://api.runkeeper.com";
    protected static final String RUNKEEPER_API_USER = "/user";

    /**
     * Content types paired with each upload by checkFileUpload; fileUpload compares mContentType
     * with the completion type to detect that the end was sent.
     */
    private static final String RK_LIVE_START = "application/vnd.com.runkeeper.LiveFitnessActivity+json";
    private static final String RK_LIVE_UPDATE = "application/vnd.com.runkeeper.LiveFitnessActivityUpdate+json";
    private static final String RK_LIVE_END = "application/vnd.com.runkeeper.LiveFitnessActivityCompletion+json";

    private static final String SITE_NAME = "RunKeeper";

    /**
     * Written into mWaitTime when there is no connection or no response; mFileUploader multiplies
     * mWaitTime by 1000 for postDelayed, so this gives a 10 s pause.
     */
    protected static final int NO_INTERNET_DELAY = 10; // How long to wait between checks in seconds.
    /**
     * Retry budget given to each new file by checkFileUpload; the start file gets twice this, 20.
     */
    protected static final int RETRY_COUNT = 10; // How many times to retry.

    /**
     * mHandler is bound to mHT's looper once setup finishes; null means shut down, and the do*
     * methods and mFileUploader test it before posting.
     */
    protected Handler mHandler = null;
    protected HandlerThread mHT = null;

    /**
     * Set false only when the login check in the setup step fails.
     */
    protected boolean mOk = true;
    protected boolean mInitalised = false;
    /**
     * True once a live activity exists, either from the start POST's Location header or from an
     * upload row found for this trip at setup.
     */
    protected boolean mDoneStart = false;
    /**
     * Set after the completion upload succeeds; doShutdown shuts down at once only when this is
     * true.
     */
    protected boolean mDoneEnd = false;
    /**
     * Set by stopTrip and cleared on a successful completion or on give-up; while set,
     * mFileUploader keeps rescheduling even when there is nothing to send.
     */
    protected boolean mEndPending = false;
    
    /**
     * Once set, the next mFileUploader pass that does not continue posts shutdown instead of
     * scheduling another check.
     */
    protected boolean mNeedShutdown = false;
    
    protected IpBikeMainService mCtxt = null;
    protected CredentialStore mCredentialStore;

    protected HttpHelper mHttpHelper = null;
    /**
     * "Bearer " plus the stored token, built by CheckPermissions and sent with every request.
     */
    protected String mAurtherization = null;

    /**
     * Last user-facing error text, passed to sendError.
     */
    protected String mError = null;

    protected JSONObject mUserResp = null;

    /**
     * Absolute URL built from the user resource's "fitness_activities" path; it is the target of
     * the start POST, and fileUpload compares mUploadUrl with it to recognise that upload.
     */
    protected String mUploadActivityUrl = null;
    protected String mProfileUrl = null;

    /**
     * Absolute URL of the live activity; the target of updates and of the completion, and read
     * back for the summary.
     */
    protected String mLiveActivityUrl = null;

    protected String mUploadUrl = null;

    protected JSONObject mProfileResp = null;
    protected JSONObject mUserProfile = null;
    protected boolean mElite = false;

    /**
     * Relative path from the Location header; stored as upload_id and appended to VIEW_URL when
     * the summary cannot be read.
     */
    protected String mAactivityId = null;
    protected String mViewActivityUrl = null;

    /**
     * Files waiting to be sent; checkFileUpload moves a non-null one into mUploadFile and clears
     * it. The update base file is created once and overwritten by each update.
     */
    protected File mRkLiveStartFile = null;
    protected File mRkLiveStopFile = null;
    protected File mRkLiveUpdateBaseFile = null;
    protected File mRkLiveUpdateFile = null;

    /**
     * Content type of the file currently in flight; set together with mUploadFile and mUploadUrl
     * by checkFileUpload and cleared together with them by fileUpload.
     */
    protected String mContentType = null;

    final String VIEW_URL = "http://runkeeper.com/edit/activity?tripId=";

    /**
     * The file in flight; while non-null, checkFileUpload picks nothing new and the same file is
     * posted again on retry.
     */
    protected File mUploadFile = null;
    /**
     * Accumulates live records from addRecord; liveUpdate serialises it into update files.
     */
    protected IppActivity mData = null;
    protected long mTripId = 0l;
    
    /**
     * Row of the uploads table from the first insert; later addUploadDetails calls update this row
     * instead of inserting.
     */
    protected Uri mUri = null;

    /**
     * Seconds before the next loop pass, 0 meaning post immediately; fileUpload resets it on
     * success and raises it on failure.
     */
    protected int mWaitTime = 0;
    protected int mRetryCount = RETRY_COUNT;
    
    protected Messenger mMessenger = null;

    /**
     * Builds the worker thread and live data, then posts the login check and the start of the
     * upload loop so that no network call runs on the caller's thread.
     */
    public RkLiveUpdater(IpBikeMainService ctxt,long tripId) {
        mCtxt = ctxt;
        mTripId = tripId;
        Logger.trace("Logging started.");

        // The loop retries until the thread's looper exists; the Handler and Messenger are then
        // bound to it so posted work runs on this background thread.
        mHT = new HandlerThread("RunKeeperLive_Handler", Process.THREAD_PRIORITY_BACKGROUND);
        mHT.start();
        mHandler = new Handler();
        Looper l = mHT.getLooper();
        while(l == null) {
            try {
                mHT.wait(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            l = mHT.getLooper();
        }
        mHandler = new Handler(l);
        mMessenger = new Messenger(mHandler);
        
        mData = new IppActivity();
        // Prepares mData to take records through addRecord before any upload starts.
        mData.initForLive();
        
        mNeedShutdown = false;
        // start connection 

        mHandler.post(new Runnable() { public void run() {
            Logger.trace("thread started.");
            // The credential store and HttpHelper are created here before CheckPermissions, which
            // reads the token from the first and makes its requests with the second.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtxt);
            mCredentialStore = new SharedPreferencesCredentialStore(settings,"runkeeper");
            mHttpHelper = new HttpHelper();
            mHttpHelper.setdefaultClient();

            // check login credentials
            if(CheckPermissions()) {

                // See if we have already uploaded this trip
                String uploadStore = CheckUploadExists(mTripId, SITE_NAME );
                // A stored upload_id for this trip means a live activity was already created, so
                // its URL is rebuilt from that relative path and mDoneStart is set instead of
                // waiting for a start response.
                if(uploadStore == null) {
                    mDoneStart = false;
                    Logger.info("RUNKEEPER Live new start");
                } else {
                    mDoneStart = true;
                    mLiveActivityUrl = RUNKEEPER_API_BASE + uploadStore;
                    Logger.info("RUNKEEPER Live resuming for :{}" , mLiveActivityUrl);
                }
                mInitalised = true;
                mDoneEnd = false;
                
                // start up upload loop asynch
                mEndPending = false;
                // Starts the upload loop on the same thread, after the login fields it needs have
                // been filled.
                mHandler.post(mFileUploader);
            } else {
                // On a login failure the error is reported and shutdown nulls mHandler, so later
                // doStartTrip, doStopTrip and doShutdown calls do nothing.
                mOk = false;
                mInitalised = false;
                Logger.warn("RUNKEEPER Live CheckPermissions error :{}" , mError);
                mCtxt.sendError("RUNKEEPER Live", mError);
                shutdown();
            }
        }
        });
        
    }

    // route through uploads table
    private String CheckUploadExists(long trip, String site) {
        String retval = null;
        Cursor c = null;
        // Selection is built as text: trip 42 gives (trip=42)AND(site="…"), with SITE_NAME inside
        // the quotes.
        String SelectTrip = "trip=" + trip;
        String SelectSite = "site=\"" + site + "\"";
        String SelectAnd = "(" + SelectTrip + ")AND(" + SelectSite + ")";
        c = mCtxt.getContentResolver().query(
                IpBikeDbProvider.CONTENT_URI_UPLOADS, 
                new String[] {"_id", "upload_id" , }, 
                SelectAnd, 
                null, 
                null);
        // Returns the first matching row's upload_id (column index 1), or null when there is no
        // cursor or no row; the cursor is closed in both cases.
        if(c != null) {
            if(c.moveToFirst() ) {
                retval = c.getString(1);
            }
        }
        if(c != null) {
            c.close();
        }
        return retval;
    }
    
    /**
     * Posts mUploadFile and returns true when the loop should go on at once or after mWaitTime:
     * start success, a retry pending, or no connection. It returns false when there is no file,
     * after an update or completion succeeds (the loop then waits the live interval), on give-up,
     * and when the start response lacks a Location header.
     */
    protected boolean fileUpload() {
        boolean retval = false;

        if (mUploadFile != null) {

            // With no connection nothing is posted and the retry count is untouched; the file
            // stays in flight and is tried again after 10 s.
            if (HttpHelper.haveInternetConnection(mCtxt)) {
                HttpResponse response = mHttpHelper.postProtectedFile(mUploadUrl,mAurtherization, mContentType, mUploadFile, null);
                if (mHttpHelper.CheckResponseError("RUNKEEPER fileUpload", response,false)) {
                    // fileOk
                    Logger.info("fileUpload ok :{}" , mUploadFile.getName()+" Size :"+mUploadFile.length());
                    // A success resets the back-off so the next post is not delayed.
                    mWaitTime = 0;
                    // special case for locations which event ids if its start 
                    if (mUploadUrl == mUploadActivityUrl) {
                        // get location header for the live activity url
                        Header[] headers = response.getHeaders("Location");
                        if (headers != null && headers.length > 0) {
                            String headerString;
                            headerString = headers[0].getValue();
                            mLiveActivityUrl = RUNKEEPER_API_BASE + headerString;
                            Logger.info("RunKeeperLive location :{}", headerString);
                            mAactivityId = headerString;
                            // add the load
                            addUploadDetails(mTripId, SITE_NAME ,mViewActivityUrl, mAactivityId);
                            mDoneStart = true;
                            retval = true;
                        } else {
                            // Without a Location no update can be addressed, so the session ends;
                            // shutdown nulls mHandler here, and mFileUploader checks for that
                            // after this method returns.
                            Logger.warn("RunKeeperLive location null or empty ");
                            mError = mCtxt.getString(R.string.error_bad_login);
                            AnaliticsWrapper.unexpectedNullHandeler("RkLiveUpdater", "location", "runKeeper location bad", "dummy :");
                            mCtxt.sendError("RUNKEEPER Live", mError);
                            // we don't have a good session so end the task
                            shutdown();
                        }
                    } else {
                        // all other cases (update or stop)
                        if (mContentType == "application/vnd.com.runkeeper.LiveFitnessActivityCompletion+json") {
                            // Reaching this branch means the completion was accepted, so the end
                            // is marked done before the summary read-back.
                            mDoneEnd = true;
                            mEndPending = false;
                            // read back the url
                            Logger.info("RkLiveUpdater get end data");
                            // Reads the summary to get the activity link; if the request or
                            // parsing fails, VIEW_URL plus the activity id is used instead.
                            response = mHttpHelper.getProtectedPage(mLiveActivityUrl, mAurtherization, "application/vnd.com.runkeeper.FitnessActivitySummary+json");
                            if (mHttpHelper.CheckResponseError("RkLiveUpdater get activity", response,false)) {
                                BasicManagedEntity entity = (BasicManagedEntity)response.getEntity();
                                try {
                                    FitnessActivity summaryExample = readJsonStream(entity.getContent());
                                    Logger.debug("parsed data");
                                    mViewActivityUrl = summaryExample.Avtivity;
                                    Logger.info("RkLiveUpdater mViewActivityUrl :{}",mViewActivityUrl);
                                } catch (IOException e) {
                                    Logger.warn("RkLiveUpdater reading back activity error mAactivityId :{}",mAactivityId,e);
                                    mViewActivityUrl = VIEW_URL+mAactivityId;
                                    AnaliticsWrapper.caughtExceptionHandeler(e, "Uploader", "RunKeeper reading back activity error", "activity_id :"+mAactivityId);
                                }
                            } else {
                                mViewActivityUrl = VIEW_URL+mAactivityId;
                            }
                            // A null link, as when the summary has a null "activity", leaves the
                            // row as written at start; otherwise the row in mUri is updated with
                            // the link.
                            if (null != mViewActivityUrl && !mViewActivityUrl.equals("")) {
                                // add the load
                                addUploadDetails(mTripId, SITE_NAME ,mViewActivityUrl, mAactivityId);
                            }
                            // and reset for next time
                            mAactivityId = null;
                            // Clears the start state after the completion.
                            mDoneStart = false;
                        }
                    }
                    
                    // TODO move this to next checkfileUpload
                    mUploadFile = null;
                    mContentType = null;
                    mUploadUrl = null;
                } else { // File post failed
                    if (response != null) {
                        Integer responseCode = response.getStatusLine().getStatusCode();
                        Logger.warn("fileUpload bad code :{}", responseCode);

                        // A 4xx code sets the count to -1, forcing the give-up below at once. A
                        // 5xx code spends one retry and grows the wait 0, 1, 3, 7, 15 s. Other
                        // codes change neither, so the file is retried after the current wait.
                        if (responseCode >= 400 && responseCode <= 499) {
                            mRetryCount = -1;
                        } else {
                            if (responseCode >= 500 && responseCode <= 599) {
                                mRetryCount--;
                                mWaitTime = mWaitTime * 2 + 1;
                            }
                        }
                    } else { // no response at all
                        Logger.warn("fileUpload null");
                        // if there is not internet then do not decrement retry count 
                        if (HttpHelper.haveInternetConnection(mCtxt)) {
                            // Only a missing response while a connection exists spends a retry;
                            // being offline does not use up the budget.
                            mRetryCount--;
                        }
                        mWaitTime = NO_INTERNET_DELAY;
                    }
                    
                    // Giving up drops the current file, clears mEndPending and sets mNeedShutdown. retval stays false,
                    // so mFileUploader takes its shutdown path.
                    if (mRetryCount <= 0) { // failed completely give up
                        // clear out any data we have left
                        mUploadFile = null;
                        mContentType = null;
                        mUploadUrl = null;
                        // Give-up reports an unrecoverable error, and the pending start, update or
                        // stop file is not sent.
                        mError = mCtxt.getString(R.string.unrecoverable_live_update_error);
                        mCtxt.sendError("RUNKEEPER Live", mError);
                        mNeedShutdown = true;
                        mEndPending = false;
                        Logger.error("fileUpload Failed giving up.");
                    } else {
                        // logic about what to do next has moved to outter loop
                        Logger.info("RunKeeperLive file upload failed :{} retry count :{} delay :{}",mUploadFile.getName(),mRetryCount,mWaitTime);
                        // The file stays in mUploadFile, so the next pass posts it again after
                        // mWaitTime; checkFileUpload returns true without changing it.
                        retval = true;
                    }
                }
            } else {
                // TODO set a long time out queue data ?
                mWaitTime = NO_INTERNET_DELAY;
                retval = true;
            }
        }
        return retval;
    }

    /**
     * Chooses the next file when none is in flight, in the order start, pending update, fresh
     * update built from mData, stop. It returns true if a file is now in flight, false if there is
     * nothing to send. The stop file is reached only when mData.getRecordCount() returns 0.
     */
    protected boolean checkFileUpload() {
        boolean retval = true;

        if(null == mUploadFile) {
            // have we just done start ?
            if (null != mRkLiveStartFile) {
                    mContentType = RK_LIVE_START;
                    mUploadFile = mRkLiveStartFile;
                    mUploadUrl = mUploadActivityUrl;
                    // The start file gets double the retry budget, 20.
                    mRetryCount = RETRY_COUNT*2;
                    mRkLiveStartFile = null;
                    return retval;
            }
            // have we just done an update  or maybe time for the next one ?
            if (null != mRkLiveUpdateFile) {
                mContentType = RK_LIVE_UPDATE;
                mUploadFile = mRkLiveUpdateFile;
                mUploadUrl = mLiveActivityUrl;
                mRetryCount = RETRY_COUNT;
                mRkLiveUpdateFile = null;
                return retval;
            } else {
                // check for new update
                if ((null == mRkLiveUpdateFile) && (mData.getRecordCount()>0)) {
                    liveUpdate();
                    if (null != mRkLiveUpdateFile) {
                        mContentType = RK_LIVE_UPDATE;
                        mUploadFile = mRkLiveUpdateFile;
                        mUploadUrl = mLiveActivityUrl;
                        mRetryCount = RETRY_COUNT;
                        mRkLiveUpdateFile = null;
                        return retval;
                    }
                    return false;
                }
            }
            
            // Do we have stop waiting ?
            if (null != mRkLiveStopFile) {
                mContentType = RK_LIVE_END;
                mUploadFile = mRkLiveStopFile;
                mUploadUrl = mLiveActivityUrl;
                mRkLiveStopFile = null;
                mRetryCount = RETRY_COUNT;
                return retval;
            }
            // nothing to do for now.
            return false;
        }

        return retval;
    }

    /**
     * Overwrites the one reusable temp file with the current live JSON. A new update is built only
     * when no file is in flight, so the file being posted is not rewritten mid-upload.
     */
    private void liveUpdate() {

        if (null == mRkLiveUpdateBaseFile) {
            mRkLiveUpdateBaseFile = IpBikeApplication.GetNewTempFile(".json","RkLiveUpdateFile");
        }

        // generate the end part json
        if (mData.saveRunKeeperLiveJsonFile(mRkLiveUpdateBaseFile)) {
            // mRkLiveUpdateFile is set only when the save succeeds, so a failed save leaves
            // nothing to send.
            mRkLiveUpdateFile = mRkLiveUpdateBaseFile;
        } else {
            mRkLiveUpdateFile = null;
        }
    }

    /**
     * Runs on the handler thread, from a post or from the setup and upload code. Looper quit
     * discards messages still queued, so pending posts of mFileUploader do not run. Nulling
     * mHandler turns the do* methods into no-ops.
     */
    protected void shutdown() {
        
        // Close out uploader and storage
        if (null!=mCredentialStore) {
            mCredentialStore = null;
        }
        if (null!=mHttpHelper) {
            mHttpHelper.shutdown();
            mHttpHelper = null;
        }
        // Close out the handler thread
        mHT.quit();
        mHT = null;
        mHandler = null;
        Logger.info("RunKeeper Live Shutdown.");
    }

    @Override
    public void doShutdown() {
        // If the completion was already sent, shutdown is queued behind any posted work. Otherwise
        // zeroing the retry count makes the next failed post of the current file give up at once,
        // and mNeedShutdown makes the loop shut down when it stops.
        if(null != mHandler) {
            if(mDoneEnd) {
                Logger.debug("RunKeeper live posting shutdown");
                mHandler.post(new Runnable() { public void run() {shutdown();}});
            } else {
                // TODO now should be a race condition with the endTrip in Upload
                Logger.debug("RunKeeper live setting needshutdown");
                mRetryCount = 0;
                mNeedShutdown = true;
            }
        }
    }

    @Override
    public boolean CheckPermissions() {
        boolean retval = true;

        Logger.info("RUNKEEPER Login start");
        String accessToken = mCredentialStore.getToken();

        // A null or empty token fails with the no-authorization message without making any
        // request.
        if ((accessToken != null) && (accessToken.length() > 0)) {
            // get profile data
            String contentType = "application/vnd.com.runkeeper.User+json";

            mAurtherization = "Bearer " + accessToken;

            String url = RUNKEEPER_API_BASE + RUNKEEPER_API_USER;
            HttpResponse response = mHttpHelper.getProtectedPage(url, mAurtherization, contentType);

            if (mHttpHelper.CheckResponseError("RunKeeper Login", response,false)) {
                // Record good get some useful stuff from it.
                String page = mHttpHelper.getPageFromResponse(response);
                try {
                   mUserResp = new JSONObject(page);
                   
                   // getString throws JSONException when a field is missing, which is reported as
                   // bad data.
                   mUploadActivityUrl = RUNKEEPER_API_BASE+mUserResp.getString("fitness_activities");
                   mProfileUrl = RUNKEEPER_API_BASE+mUserResp.getString("profile");
                    Logger.trace("RUNKEEPER Login fitness_activities :{} Profile :{}", mUploadActivityUrl, mProfileUrl );
                } catch (JSONException e) {
                    Logger.warn("RkLiveUpdater login JSONArray error ", e);
                    mError = mCtxt.getString(R.string.error_bad_data);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "RkLiveUpdater", "runKeeper Login error", "page :"+page);
                    return false;
                }
            } else {
                if (response != null) {
                    Integer responseCode = response.getStatusLine().getStatusCode();
                    // A 401 means the token was refused; other failures use HttpHelper's last
                    // error text, falling back to the no-internet message when that text is empty.
                    if (responseCode == 401) {
                        mError = mCtxt.getString(R.string.error_no_autorization);
                    } else {
                        mError = mHttpHelper.mLastError.toString();
                        if ((null == mError) || (mError.length() == 0)) {
                            mError = mCtxt.getString(R.string.error_no_internet);
                        }
                    }
                } else {
                        mError = mHttpHelper.mLastError.toString();
                        if ((null == mError) || (mError.length() == 0)) {
                            mError = mCtxt.getString(R.string.error_no_internet);
                        }
                }
                return false;
            }

            // TODO not sure about this might limit options to strange corner cases.
            String profileContentType = "application/vnd.com.runkeeper.Profile+json";
            response = mHttpHelper.getProtectedPage(mProfileUrl,mAurtherization, profileContentType);

            if (mHttpHelper.CheckResponseError("RunKeeper Profile", response,false)) {
                String page = mHttpHelper.getPageFromResponse(response);

                // Record good get details.
                try {
                    mUserProfile = new JSONObject(page);
                    // getBoolean throws when "elite" is absent, giving the bad-data error; a false
                    // value gives the not-elite error.
                    mElite = mUserProfile.getBoolean("elite");
                    Logger.debug("RUNKEEPER Login Elite :{}", mElite );
                    if (!mElite) {
                        mError = mCtxt.getString(R.string.error_not_elite);
                    }
                    retval = mElite;
                } catch (JSONException e) {
                    Logger.warn("RkLiveUpdater profile JSONArray error ", e);
                    mError = mCtxt.getString(R.string.error_bad_data);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "RkLiveUpdater", "runKeeper profile error", "page :"+page);
                    retval = false;
                }
            } else {
                if (response != null) {
                    Integer responseCode = response.getStatusLine().getStatusCode();
                    if (responseCode == 401) {
                        mError = mCtxt.getString(R.string.error_no_autorization);
                    } else {
                        mError = mHttpHelper.mLastError.toString();
                        if ((null == mError) || (mError.length() == 0)) {
                            mError = mCtxt.getString(R.string.error_no_internet);
                        }
                    }
                } else {
                    mError = mHttpHelper.mLastError.toString();
                    if ((null == mError) || (mError.length() == 0)) {
                        mError = mCtxt.getString(R.string.error_no_internet);
                    }
                }
                retval = false;
            }
        } else {
            mError = mCtxt.getString(R.string.error_no_autorization);
            retval = false;
        }
        return retval;
    }

    /**
     * One pass of the upload loop. fileUpload runs only if checkFileUpload chose a file, and a
     * pending end keeps the loop going even when nothing was sent.
     */
    protected Runnable mFileUploader = new Runnable() { public void run() {
        Logger.trace("mFileUploader started.");
        boolean again = (checkFileUpload() && fileUpload()) || mEndPending;
        // shutdown may have run inside fileUpload, so mHandler is checked before rescheduling.
        if (null == mHandler) { // already shut down during the upload
            Logger.trace("mFileUploader end after shutdown.");
            return;
        }
        if( again ) {
            // regular level post immediately or with delay
            if(0 == mWaitTime) { // TODO should this have a sleep ?
                mHandler.post(mFileUploader);
                Logger.trace("mFileUploader done post retry immediate");
            } else {
                // After two 5xx replies mWaitTime is 3, so the next pass runs after 3000 ms.
                mHandler.postDelayed(mFileUploader, mWaitTime*1000);
                Logger.trace("mFileUploader done post retry at :{}" , mWaitTime);
            }
        } else { // done all or something failed
            if(mNeedShutdown) {
                Logger.info("mFileUploader done post shutdown");
                mHandler.post(new Runnable() { public void run() { shutdown();}});
            } else {
                // check again after the live interval, at least 3 seconds
                int checkInterval = 3;
                // The interval is the larger of 3 s and sRkLiveIntervalUsed; a value of 10 waits
                // 10 s, and a value of 2 still waits 3 s.
                if (IpBikeApplication.sRkLiveIntervalUsed > checkInterval ) {
                    checkInterval = IpBikeApplication.sRkLiveIntervalUsed;
                }
                mHandler.postDelayed(mFileUploader, checkInterval*1000);
                Logger.info("mFileUploader done post next at :{}" , checkInterval);
            }
        }
        Logger.trace("mFileUploader end.");
    }};
    
    @Override
    public void doStartTrip(final String activity,long tripId,long sample_rate) {
        // Sets the trip id and queues the start file to be written on the handler thread; ignored
        // after shutdown.
        if(null != mHandler) {
            mTripId = tripId;
            Logger.info("doStartTrip Activity :{} id :{}",activity,tripId );
            mHandler.post(new Runnable() { public void run() { startTrip(activity);}});
        }
    }    

    /**
     * Writes the start JSON to a new temp file and, only on success, hands it to checkFileUpload
     * through mRkLiveStartFile. The start time uses the pattern of weekday, day, full month name,
     * year and 24-hour time in the US locale and default time zone.
     */
    protected void startTrip(String activity) {
        File fi = IpBikeApplication.GetNewTempFile(".json","RkLiveStartFile");
        boolean ok = true;
        
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMMM yyyy HH:mm:ss", java.util.Locale.US);

        BufferedOutputStream outs = null;
        if (null != fi) {
            try  {
                FileOutputStream fout;
                fout = new FileOutputStream(fi, false);
                outs = new BufferedOutputStream(fout, 8192);
                Logger.info("RkLiveStartFile :{}" , fi.getPath());
            } catch (IOException e) {
                Logger.error("File error :{}" , fi.getPath(),e);
                ok = false;
                AnaliticsWrapper.caughtExceptionHandeler(e, "RkLiveStartFile", "RkLiveStartFile File error open", "fi.getPath :"+fi.getPath());
            }
        }
        PrintWriter writer = null;

        if (ok && null != outs) {
            writer = new PrintWriter(outs);
        }

        if (null != writer) {
            String start = dateFormatter.format(System.currentTimeMillis());
            Logger.debug("activity = \'{}\'",activity);
            String type = IppActivity.categoryToRunKeeperType(activity);
            writer.format("{\"type\": \"%s\",\n",type);
            // An activity that maps to type "Other" also sends its raw category as secondary_type.
            if (type.equals("Other")) {
                writer.format("\"secondary_type\": \"%s\",\n",activity);
            }
            writer.println("\"equipment\": \"None\",");
            writer.format("\"start_time\": \"%s\"\n", start);
            writer.println("}");
            writer.close();
        } else {
            ok = false;
        }
        if(ok) {
            mRkLiveStartFile = fi;
        } else {
            mRkLiveStartFile = null;
        }
    }    
    
    @Override
    public void doStopTrip() {
        if(null != mHandler) {
            mHandler.post(new Runnable() { public void run() { stopTrip();}});
        }
    }

    /**
     * Writes the completion body {"detect_pauses":true} to a new temp file; checkFileUpload sends
     * it only after the start and any pending update.
     */
    protected void stopTrip() {
        // Set before the file is written, so the upload loop keeps running until the completion is
        // sent or the upload is given up.
        mEndPending = true;
        File fi = IpBikeApplication.GetNewTempFile(".json","RkLiveStopFile");
        boolean ok = true;
        
        BufferedOutputStream outs = null;
        if (null != fi) {
            try  {
                FileOutputStream fout;
                fout = new FileOutputStream(fi, false);
                outs = new BufferedOutputStream(fout, 8192);
                Logger.info("RkLiveStopFile :{}" , fi.getPath());
            } catch (IOException e) {
                Logger.error("File error :{}" , fi.getPath(),e);
                ok = false;
                AnaliticsWrapper.caughtExceptionHandeler(e, "RkLiveStopFile", "RkLiveStopFile File error open", "fi.getPath :"+fi.getPath());
            }
        }
        PrintWriter writer = null;

        if (ok && null != outs) {
            writer = new PrintWriter(outs);
        }

        if (null != writer) {
            writer.format("{\"detect_pauses\":%s}",true);
            writer.close();
        } else {
            ok = false;
        }
        if(ok) {
            mRkLiveStopFile = fi;
        } else {
            mRkLiveStopFile = null;
        }
    }    
    
    @Override
    public void addRecord(RecordItem item) {
        mData.addLive(item);
    }

    /**
     * Holds the fields read from the summary; Avtivity receives the "activity" value used as the
     * view link.
     */
    public class FitnessActivity {
        public String Uri = null;
        public int userId = 0;
        public String Avtivity = null;
    }
    
    // Parses the fitness activity summary json returned once the live activity is complete.
    public FitnessActivity readJsonStream(InputStream in) throws IOException {
      // Closing the reader in finally also closes the entity stream, even when parsing throws.
      JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
      try {
        return readFitnessActivity(reader);
      } finally {
        reader.close();
      }
    }
    
    /**
     * Walks the top-level object and keeps "uri", "userID" and a non-null "activity"; any other
     * name, or a null "activity", is passed over with skipValue, nested values included.
     */
    public FitnessActivity readFitnessActivity(JsonReader reader) throws IOException {
        FitnessActivity activity = new FitnessActivity();

      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("uri")) {
            activity.Uri = reader.nextString();
        } else if (name.equals("userID")) {
            activity.userId = reader.nextInt();
        } else if (name.equals("activity") && reader.peek() != JsonToken.NULL) {
            activity.Avtivity = reader.nextString();
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      return activity;
    }
    
    
    @Override
    public void addUploadDetails(long trip, String site, String url, String upload) {
        ContentValues cv = new ContentValues(4);
        cv.put("trip", trip);
        cv.put("site", site);
        cv.put("url", url);
        cv.put("upload_id", upload);
        try {
            if (mUri == null) {
                mUri = mCtxt.getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_UPLOADS, cv);
            } else {
                mCtxt.getContentResolver().update(mUri, cv, null, null);
            }
            Logger.info("addUploadDetails uri :{} site :{}", mUri, site + " ID :" + upload);
        } catch (Exception e) {
            Logger.error("Upload Failed addUploadDetails",e);
            StringBuilder sb = new StringBuilder();
            sb.append("trip id :").append(trip);
            sb.append("site :").append(site);
            sb.append("url :").append(url);
            sb.append("upload id :").append(upload);
            AnaliticsWrapper.caughtExceptionHandeler(e, "Upload",
                    "addUploadDetails", null);
            mUri = null;
            }
    }

    /**
     * Timing and size statistics are not tracked here, so each getter returns 0.
     */
    @Override
    public int getAverageTimeMs() {
        return 0;
    }

    @Override
    public int getLastTimeMs() {
        return 0;
    }

    @Override
    public int getTotalSize() {
        return 0;
    }

}
