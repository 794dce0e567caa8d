/*
 * Streams live ride records to a Livetracking HTTP write endpoint from a background handler
 * thread. The (Context, boolean) constructor only checks the credentials on the calling thread.
 * The trip constructor starts a HandlerThread, opens a CSV log and posts a login check; on success
 * that check starts the mFileUploader loop. Each pass of the loop turns records buffered by
 * addRecord into a JSON file, posts it to the URL built at login, and then reschedules itself,
 * either after a back-off delay or after the configured interval. Trip start, trip stop and
 * shutdown requests are posted onto the same handler, or set flags that the loop reads on its next
 * pass.
 */
package com.welmelio.android.ipbike.upload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.os.Looper;
import android.os.Messenger;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LivetrackingUpdater - Upload live trip data to Livetracking as json files.
 */
public class LivetrackingUpdater implements LiveUpdater{
    private static final Logger Logger = LoggerFactory.getLogger(LivetrackingUpdater.class);

    protected static final String LIVETRACKING_API_ACCESS = "https://";
    protected static final String LIVETRACKING_API_USER = "/user";
    protected static final String LIVETRACKING_BASE_NAME = "input.livetracking.io";
    private static final String LIVETRACKING_UPDATE = "/write?db=";

    /**
     * These statics are shared by every instance and are assigned only by setCustom(true). Until
     * that happens they stay null.
     */
    protected static String BASE_NAME = null;
    protected static String user_name = null;
    protected static String password = null;

    /**
     * With true, copies the custom host, credentials and interval from the application's statics.
     * With false, it only logs, so whatever values were set before stay in place.
     */
    public static void setCustom(boolean use_custom) {
        if (use_custom) {
            BASE_NAME = LIVETRACKING_API_ACCESS + IpBikeApplication.sCustomLivetrackingBaseName;
            user_name = IpBikeApplication.sCustomLivetrackingUsername;
            password = IpBikeApplication.sCustomLivetrackingPassword;
            // Because intervalUsed is static, it sets the upload pause for any running instance.
            // The loop treats values below 1 as 1 second.
            intervalUsed = IpBikeApplication.sCustomLivetrackingUsed;
        } else {
            Logger.error("LIVETRACKING none custom no longer supported as website closed.");
        }
    }

    /**
     * mHandler runs on mHT's looper and is set to null by shutdown. doStartTrip, doStopTrip and
     * doShutdown check it for null, so after shutdown they do nothing.
     */
    protected Handler mHandler = null;
    protected HandlerThread mHT = null;
    /**
     * Cleared when the login check in the trip constructor fails.
     */
    protected boolean mOk = true;
    protected boolean mInitalised = false;
    /**
     * mEndPending is set by stopTrip and consumed by the uploader loop, which then sets mDoneEnd.
     * mNeedShutdown makes the loop post shutdown on a pass that has nothing left to retry.
     */
    protected boolean mDoneStart = false;
    protected boolean mDoneEnd = false;
    protected boolean mEndPending = false;
    protected boolean mNeedShutdown = false;
    protected Context mCtxt = null;
    protected IpBikeMainService mService = null;
    protected static int intervalUsed = 1;

    protected HttpHelper mHttpHelper = null;
    /**
     * Holds the Basic authorization header built by CheckPermissions. The same header is sent with
     * every upload.
     */
    protected String mAurtherization = null;
    /**
     * Holds the user-facing error text set by CheckPermissions or doAbort. It is passed to
     * sendErrorNoSupport.
     */
    protected String mError = null;

    protected JSONObject mUserResp = null;
    /**
     * Set only when a login succeeds. It becomes mUploadUrl for each file.
     */
    protected String mLiveActivityUrl = null;
    /**
     * The base file is created once and rewritten for every dump. mLivetrackingUpdateFile points
     * at it while a dump waits to be picked up, and is null otherwise.
     */
    protected File mLivetrackingUpdateBaseFile = null;
    protected File mLivetrackingUpdateFile = null;

    /**
     * These three fields describe the file currently being sent or retried. They are set together
     * by checkFileUpload and cleared together by doOk or doAbort.
     */
    protected String mUploadUrl = null;
    protected String mContentType = null;
    protected File mUploadFile = null;
    /**
     * Counts the failures of the current file only. It is written to the log row when the file
     * finishes, then reset.
     */
    protected int mFails = 0;
    protected IppActivity mData = null;
    /**
     * Seconds to wait before the next pass, where 0 means run again at once. Server errors grow it
     * as wait*2+1, so 0, 1, 3, 7, 15 and so on.
     */
    protected int mWaitTime = 0;
    /**
     * Each new file starts with this many retries. HTTP 5xx responses, and failed posts while the
     * network is reported as up, use one retry each.
     */
    protected static final int RETRY_COUNT = 10;
    protected int mRetryCount = RETRY_COUNT;
    protected long mTripId = 0;

    // stats
    protected int mTotalUploads = 0;
    protected int mTotalUploadsFails = 0;
    protected int mTotalUploadSize = 0;
    protected int mLastTimeMs = 0;
    protected long mTotalTimeMs = 0;
    /**
     * mStartUpload is set when a dump is written. mLastTimeMs therefore covers the time from dump
     * to final success or abort, including retries.
     */
    protected long mStartUpload = 0;
    protected long mEndUpload = 0;

    protected boolean mUseHttpClient = true;

    /**
     * A CSV log. Its writer is handed to saveLivetrackingJsonFile, and doOk or doAbort then append
     * the last four columns of each row.
     */
    private File mLiveLog = null;
    private PrintWriter mLiveWriter = null;

    /**
     * Set only by the credential-check constructor. It tells the caller whether either transport
     * managed to log in.
     */
    public boolean mLogonOk = false;

    /**
     * Wraps the background handler, so messages sent through it run on the upload thread.
     */
    protected Messenger mMessenger;

    /**
     * Runs the login on the calling thread and starts no upload thread. If the login through
     * HttpHelper fails, it switches to HttpURLConnection and tries once more; a success on either
     * try sets mLogonOk.
     */
    public LivetrackingUpdater(Context pApplicationContext, boolean pCustom) {
        Logger.trace("Check started.");
        mCtxt = pApplicationContext;
        mUseHttpClient = true;
        setCustom(pCustom);
        mLogonOk = false;
        if (mUseHttpClient) {
            mHttpHelper = new HttpHelper();
            mHttpHelper.setUserDefinedClient();
        } else {
            disableConnectionReuseIfNecessary();
        }
        if ( CheckPermissions() ) {
            mLogonOk = true;
        } else {
            if ( mUseHttpClient ) {
                mUseHttpClient = false;
                if (mHttpHelper != null) {
                    mHttpHelper.shutdown();
                    mHttpHelper = null;
                }
                disableConnectionReuseIfNecessary();
                Logger.info("CheckPermissions failed with HttpClient trying urlConnection instead.");
                if ( CheckPermissions() ) {
                    mLogonOk = true;
                }            }
        }
        // This instance never uploads, so the helper is released whichever path was taken.
        if (mHttpHelper != null) {
            mHttpHelper.shutdown();
            mHttpHelper = null;
        }
    }
    /**
     * Does not call setCustom, so it relies on the static host and credentials having been set
     * before. The login and all uploads run later on the new thread.
     */
    public LivetrackingUpdater(IpBikeMainService pCtxt, long pTripId){
        mCtxt = pCtxt;
        mService = pCtxt;
        Logger.trace("Logging started.");

        // All work posted to mHandler runs one item at a time on this background-priority thread.
        mHT = new HandlerThread("Livetracking_Handler", android.os.Process.THREAD_PRIORITY_BACKGROUND);

        mHT.start();
        mHandler = new Handler();
        Looper looper = mHT.getLooper();
        while (looper == null) {

            try {
                mHT.wait(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            looper = mHT.getLooper();
        }
        // From here on, every Runnable posted to mHandler runs on the HandlerThread's looper, not
        // on the calling thread.
        mHandler = new Handler(looper);
        mMessenger = new Messenger(mHandler);

        // Buffer for live records. addRecord fills it, and liveUpdate turns it into JSON files.
        mData = new IppActivity();
        mData.initForLive();

        mNeedShutdown = false;
        mTotalUploads = 0;
        mTotalUploadsFails = 0;
        mTotalUploadSize = 0;

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        // If no temp file is returned, or the file cannot be opened, mLiveWriter stays null. Every
        // later log write checks for that and is then skipped.
        mLiveLog = IpBikeApplication.GetNewTempFile(".csv", "Livetracking_log");
        if (mLiveLog != null) {
            try {
                fos = new FileOutputStream(mLiveLog, false);
                bos = new BufferedOutputStream(fos);
                Logger.info("OpenLoggingFile :{}", mLiveLog.getPath());
            } catch (IOException e) {
                Logger.error("File error :{}", mLiveLog.getPath(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "LivetrackingUpdater", "logfile error open", new String[] { "mLiveFile.getPath :" + mLiveLog.getPath() });
            }
        }

        mLiveWriter = null;
        if (bos != null) {
            mLiveWriter = new PrintWriter(bos);
            mLiveWriter.format("time file written" + ", number of records" + ", interval between records" + ", mask" + ", file length"
                + ", good or bad" + ", File upload finished time" + ", fails before success" + ", total_size\n");
        }

        // The login happens asynchronously, so the constructor returns before the outcome is
        // known. On success, the first uploader pass is queued.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.trace("thread started.");
                if (mUseHttpClient) {
                    mHttpHelper = new HttpHelper();
                    mHttpHelper.setUserDefinedClient();
                } else {
                    disableConnectionReuseIfNecessary();
                }
                if ( CheckPermissions() ) {
                    mDoneStart = true;
                    mInitalised = true;
                    mDoneEnd = false;
                    mEndPending = false;
                    // Starts the loop. From now on it reschedules itself until shutdown.
                    mHandler.post(mFileUploader);

                } else {
                    if ( mUseHttpClient ) {
                        mUseHttpClient = false;
                        if (mHttpHelper != null) {
                            mHttpHelper.shutdown();
                            mHttpHelper = null;
                        }
                        disableConnectionReuseIfNecessary();
                        Logger.info("CheckPermissions failed with HttpClient trying urlConnection instead.");
                        if ( CheckPermissions() ) {
                            // we logged on ok with URLConnection !!
                            mDoneStart = true;
                            mInitalised = true;
                            mDoneEnd = false;
                            mEndPending = false;
                            mHandler.post(mFileUploader);
                        } else {
                            // A failure on both transports reports mError and shuts down. Because
                            // shutdown sets mHandler to null, later trip calls are ignored.
                            mOk = false;
                            mInitalised = false;
                            Logger.warn("Livetracking user check error :{}", mError);
                            mService.sendErrorNoSupport("Livetracking", mError);
                            shutdown();
                        }
                    } else {
                        mOk = false;
                        mInitalised = false;
                        Logger.warn("Livetracking user check error :{}", mError);
                        mService.sendErrorNoSupport("Livetracking", mError);
                        shutdown();
                    }
                }

            }
        });
    }


    /**
     * Returns true only when the current file should be tried again after mWaitTime seconds. It
     * returns false when there is no file, when the upload succeeded through doOk, or when doAbort
     * gave up. So a success makes the loop wait the normal interval.
     */
    protected boolean fileUpload() {
        boolean ret = false;
        if (mUploadFile != null) {

            // If there is no connection, the code waits NO_INTERNET_DELAY (10 seconds) and uses no
            // retry.
            boolean network_ok = HttpHelper.haveInternetConnection(mCtxt);

            if (network_ok) {
                if (mUseHttpClient) {
                    HttpResponse response = mHttpHelper.postProtectedFile(mUploadUrl, mAurtherization, mContentType, mUploadFile, null);
                    // HttpClient path. A passing response check counts as success. Any other
                    // outcome counts a failure and returns true unless the retry budget runs out.
                    if (mHttpHelper.CheckResponseError("Livetracking fileUpload", response, false)) {
                        doOk();
                    } else {
                        mFails++;
                        mTotalUploadsFails++;
                        ret = true;
                        if (response != null) {
                            int status = response.getStatusLine().getStatusCode();
                            Logger.warn("fileUpload bad code :{} ", status);
                            // A 4xx response uses one retry and leaves mWaitTime unchanged. The
                            // retry then goes through HttpURLConnection, because mUseHttpClient
                            // becomes false.
                            if (status >= 400 && status <= 499) {
                                // authorization like issue, retry with URLConnection
                                Logger.info("Aurth bad with HttpClient url was :{}", mUploadUrl);
                                mHttpHelper.dumpInfoHeaders(response);
                                mUseHttpClient = false;
                                mRetryCount--;
                                Logger.info("Switching to none HttpClient mode.  mRetryCount:{}", mRetryCount);
                            } else {
                                // A 5xx response uses one retry and lengthens the wait, so the
                                // first three server errors give waits of 1, 3 and 7 seconds.
                                // Other statuses retry with the same wait and retry count.
                                if (status >= 500 && status <= 599) {
                                    // server error 
                                    mRetryCount--;
                                    mWaitTime = mWaitTime * 2 + 1;
                                }
                            }

                        } else {
                            // most likely not internet
                            Logger.warn("fileUpload null");
                            // If we have a internet connection count it.
                            if (HttpHelper.haveInternetConnection(mCtxt)) {
                                // A null response while the network is reported as up uses a
                                // retry. Without a network the retry is not used, and the code
                                // waits 10 seconds either way.
                                mRetryCount--;
                            }
                            mWaitTime = NO_INTERNET_DELAY;
                        }
                        // When this goes to 0 or below, the file is dropped. doAbort also flags a
                        // shutdown.
                        if (mRetryCount <= 0) {
                            doAbort();
                            ret = false;
                        } else {
                            ret = true;
                            Logger.info("Livetracking file upload failed :{} retry count :{} delay :{}", mUploadFile.getName(), mRetryCount, mWaitTime);
                        }
                    }
                } else {
                    // URLConnection path. The JSON file is posted in chunked mode with the stored
                    // Basic header. The body is read only to log errors.
                    HttpURLConnection connection = null;

                    int status = -1;
                    try {
                        URL url = new URL(mUploadUrl);
                        connection = (HttpURLConnection)url.openConnection();
                        // Timeouts are in milliseconds: 15 seconds to read and 20 seconds to
                        // connect.
                        connection.setReadTimeout(15000);
                        connection.setConnectTimeout(20000);
                        connection.setDoInput(false);
                        connection.setDoOutput(true);
                        // A chunk length of 0 selects the default chunk size, so the body streams
                        // without a known Content-Length.
                        connection.setChunkedStreamingMode(0);
                        connection.addRequestProperty("User-Agent", "IpBike");
                        connection.setRequestProperty("Authorization", mAurtherization);
                        connection.setRequestProperty("Content-Type", mContentType);
                        connection.setRequestMethod("POST");
                        OutputStream out = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                        InputStream stream = new FileInputStream(mUploadFile);
                        try {
                            BufferedReader sbr = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                            String s = null;
                            // The file is copied one line at a time, each followed by newLine().
                            // Line endings therefore become the system separator, and a missing
                            // final newline is added.
                            while ((s = sbr.readLine()) != null) {
                                writer.append(s);
                                writer.newLine();
                            }
                            sbr.close();
                        } finally {
                            stream.close();
                        }
                        writer.flush();
                        writer.close();
                        out.close();
                        connection.connect();
                        status = connection.getResponseCode();
                        boolean bad = false;
                        // Only 200, 201 and 204 count as success.
                        if ((status == HttpURLConnection.HTTP_OK)|| (status == HttpURLConnection.HTTP_CREATED)
                            || (status == HttpURLConnection.HTTP_NO_CONTENT)) {
                            doOk();
                        } else {
                            bad = true;
                        }
                        if (bad) {
                            mFails++;
                            mTotalUploadsFails++;
                            Logger.warn("fileUpload bad code :{}", status);
                            ret = true;
                            // Unlike the HttpClient path, a 4xx response here gives up at once:
                            // setting -1 forces doAbort below.
                            if ((status >= 400) && (status <= 499)) {
                                // Unauthorized Forbidden like authorization issue, give up
                                String page = readResponse(connection.getErrorStream()).toString();
                                Logger.error("fileUpload error aborting status :{} reponce page :{}", status, page);
                                mRetryCount = -1;
                            } else {
                                if ((status >= 500) && (status <= 599)) {
                                    // server error
                                    String page = readResponse(connection.getErrorStream()).toString();
                                    mRetryCount--;
                                    mWaitTime = (mWaitTime * 2) + 1;
                                    Logger.error("fileUpload error retrying :{} wait :{} status :{} reponce page :{}", mRetryCount, mWaitTime, status, page);
                                } else {
                                    // Any other status, including -1 when no code was obtained,
                                    // aborts. The error body is read only when a real status
                                    // exists.
                                    String page = "";
                                    if (status >= 0) {
                                        page = readResponse(connection.getErrorStream()).toString();
                                    }
                                    Logger.error("fileUpload error aborting unhandled status :{} reponce page :{}", status, page);
                                    mRetryCount = -1;
                                }
                            }
                            if (mRetryCount <= 0) {
                                doAbort();
                                ret = false;
                            } else {
                                ret = true;
                                Logger.info("Livetracking file upload failed :{} retry count :{} delay :{}", mUploadFile.getName(), mRetryCount, mWaitTime);
                            }
                        }
                    } catch (MalformedURLException e) {
                        Logger.error("fileUpload MalformedURLException", e);
                        doAbort();
                        ret = false;
                    } catch (ProtocolException e) {
                        Logger.error("fileUpload ProtocolException", e);
                        doAbort();
                        ret = false;
                    } catch (IOException e) {
                        // I/O errors and timeouts use no retry. Only the wait grows, 1, 3, 7
                        // seconds and so on, and the same file is tried again.
                        Logger.error("fileUpload IOException", e);
                        mWaitTime = (mWaitTime * 2) + 1;
                        ret = true;
                    } finally {
                        // The connection is released on every outcome, including exceptions.
                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                        }
                    }
                }
            } else {
                mWaitTime = NO_INTERNET_DELAY;
                // no need to count repeates for no internet
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Records one successful upload. It also clears the in-flight fields so that checkFileUpload
     * will dump fresh records on the next pass.
     */
    protected void doOk() {
        mEndUpload = System.currentTimeMillis();
        // For example, a dump written at 1000 ms and finished at 1800 ms gives mLastTimeMs of 800.
        mLastTimeMs = (int)(mEndUpload - mStartUpload);
        mTotalTimeMs += mLastTimeMs;
        mTotalUploads++;
        mTotalUploadSize += mUploadFile.length();
        Logger.trace("fileUpload ok :{}", mUploadFile.getName() + " Size :" + mUploadFile.length());
        // Logs a summary on every 16th upload: 16, 32, 48 and so on.
        if ((mTotalUploads & 0xf) == 0) {
            Logger.info("upload :{} total size :{} Size :{}", mTotalUploads, mTotalUploadSize, mUploadFile.length());
        }
        if (mLiveWriter != null) {
            // Completes the log row started by the dump with success flag 1, finish time, failure
            // count and running byte total.
            mLiveWriter.format(",1,%s,%s,%s\n", "" + mEndUpload, "" + mFails, "" + mTotalUploadSize);
        }
        mUploadFile = null;
        mContentType = null;
        mUploadUrl = null;
        mFails = 0;
        mWaitTime = 0;
    }

    /**
     * Drops the current file and writes a row with flag 0. It reports an unrecoverable error and
     * sets mNeedShutdown, so the loop posts shutdown on its next decision.
     */
    protected void doAbort() {
        mUploadFile = null;
        mContentType = null;
        mUploadUrl = null;

        if (mLiveWriter != null) {
            mLiveWriter.format(",0,%s,%s,%s\n", "" + System.currentTimeMillis(), "" + mFails, "" + mTotalUploadSize);
        }

        mFails = 0;
        mEndUpload = System.currentTimeMillis();
        mLastTimeMs = (int)(mEndUpload - mStartUpload);
        mTotalTimeMs += mLastTimeMs;

        mError = mCtxt.getString(R.string.unrecoverable_live_update_error);
        mService.sendErrorNoSupport("Livetracking", mError);
        mNeedShutdown = true;
        Logger.error("fileUpload Failed giving up.");

    }

    /**
     * Returns true when there is a file to send, either a retry in flight or a newly dumped one.
     * It returns false when nothing is pending and no records were buffered.
     */
    protected boolean checkFileUpload(){
        boolean ret = true;
        // Check if we are currently uploaded a previous update.
        if (mUploadFile == null) {
            // Check if we have a pending upload saved and if we have any new data.
            if ((mLivetrackingUpdateFile == null)&&(mData.getRecordCount() > 0)) {
                // no pending update new live data create a live update.
                liveUpdate();
            }
            // check if we now have a live update to be uploaded
            if (mLivetrackingUpdateFile != null) {
                mContentType = "application/json";
                mUploadFile = mLivetrackingUpdateFile;
                mUploadUrl = mLiveActivityUrl;
                // Each new file gets a fresh retry budget.
                mRetryCount = RETRY_COUNT;
                mLivetrackingUpdateFile = null; // this is now in "upload" feild so prep for a new dump file. 
                mFails = 0;
            } else {
                ret = false;
            }
        }
        return ret;
    }


    /**
     * Writes the buffered records into the reused base file, which is created on the first call.
     * If the save fails, nothing is marked pending and no upload starts.
     */
    private void liveUpdate() {
        if (mLivetrackingUpdateBaseFile == null) {
            mLivetrackingUpdateBaseFile = IpBikeApplication.GetNewTempFile(".json", "LivetrackingUpdateFile");
            if (mLivetrackingUpdateBaseFile != null) {
                Logger.info("Livetracking mLivetrackingUpdateBaseFile: {}", mLivetrackingUpdateBaseFile.getName());
            } else {
                Logger.error("Livetracking mLivetrackingUpdateBaseFile: null");
            }
        }
        if (mData.saveLivetrackingJsonFile(mLivetrackingUpdateBaseFile, mLiveWriter)) {
            mStartUpload = System.currentTimeMillis();
            mLivetrackingUpdateFile = mLivetrackingUpdateBaseFile;
        } else {
            mLivetrackingUpdateFile = null;
        }
    }

    /**
     * In seconds. It is used as the retry delay while there is no network.
     */
    protected static final int NO_INTERNET_DELAY = 10;

    // The runnable to upload the next file
    protected Runnable mFileUploader = new Runnable() {

        @Override
        public void run() {
            // The && short-circuits, so fileUpload is only called when checkFileUpload found a
            // file to send.
            if ((checkFileUpload()) && (fileUpload())) {
                // there is a cached file to be re-tried
                if (mWaitTime == 0) {
                    mHandler.post(mFileUploader);
                    Logger.trace("mFileUploader done post retry immediate");
                } else {
                    mHandler.postDelayed(mFileUploader, mWaitTime * 1000);
                    Logger.trace("mFileUploader done post retry at :{}", mWaitTime);
                }
            } else {
                // This is the first pass after stopTrip. mDoneEnd is set and the loop runs again,
                // so the records left over are dumped and sent.
                if (mEndPending) {
                    mEndPending = false;
                    mDoneEnd = true;
                    // we have just ended but may be uploads left to do.
                    if (mWaitTime == 0) {
                        mHandler.post(mFileUploader);
                        Logger.trace("mFileUploader done post retry immediate");
                    } else {
                        mHandler.postDelayed(mFileUploader, mWaitTime * 1000);
                        Logger.trace("mFileUploader done post retry at :{}", mWaitTime);
                    }

                } else {
                    if (mNeedShutdown) {
                        Logger.info("mFileUploader done post shutdown");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                shutdown();
                            }
                        });
                    } else {
                        // For example, intervalUsed 5 gives the next pass after 5000 ms, and 0 or
                        // a negative value gives 1000 ms.
                        int interval = (intervalUsed > 1) ? intervalUsed : 1;

                        mHandler.postDelayed(mFileUploader, interval * 1000);
                        Logger.debug("mFileUploader done post next at :{}", interval);
                    }
                }
            }
        }
    };

    /**
     * Runs on the handler thread. It quits the looper, which drops any queued passes, and sets
     * mHandler and mHT to null so the public do* calls become no-ops. It closes the CSV log and
     * logs the totals.
     */
    protected void shutdown() {
        if (mHttpHelper != null) {
            mHttpHelper.shutdown();
            mHttpHelper = null;
        }
        mHT.quit();
        mHT = null;
        mHandler = null;
        if (mLiveWriter != null) {
            mLiveWriter.close();
            mLiveWriter = null;
        }
        Logger.info("Livetracking Live Shutdown.");
        int average_size = 0;
        // Guards the average against division by zero when nothing was uploaded.
        if (mTotalUploads > 0) {
            average_size = mTotalUploadSize / mTotalUploads;
        }
        Logger.info("uploads :{} total size :{} average size :{} fails :{}", mTotalUploads, mTotalUploadSize, average_size, mTotalUploadsFails);
    }

    @Override
    public void doShutdown() {
        if (mHandler != null) {
            if (mDoneEnd) {
                Logger.debug("Livetracking live posting shutdown");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        shutdown();
                    }
                });
            } else {
                Logger.debug("Livetracking live setting needshutdown");
                mRetryCount = 0;
                mNeedShutdown = true;
            }
        }
    }


    @Override
    public boolean CheckPermissions() {
        String url = BASE_NAME + LIVETRACKING_API_USER;

        Logger.info("Livetracking Login start url:{}", url);
        String userpass = user_name + ":" + password;

        if ( (userpass != null) && (userpass.length() > 0) ){
            // flag 2 : no line wrapping
            String basicAuth = mAurtherization = "Basic " + Base64.encodeToString(userpass.getBytes(), 2);

            if (mUseHttpClient) {
                HttpResponse response = mHttpHelper.getProtectedPage(url,basicAuth,null);
                if (mHttpHelper.CheckResponseError("Livetracking Login", response,false)) {
                    String page = mHttpHelper.getPageFromResponse(response);
                    try {
                        Logger.trace("Livetracking Login responce page :{}", page);
                        mUserResp = new JSONObject(page);
                        // getJSONObject and getInt throw JSONException when the field is missing
                        // or not an integer. That case is reported as bad data.
                        int myId = mUserResp.getJSONObject("user").getInt("id");

                        mLiveActivityUrl = BASE_NAME + LIVETRACKING_UPDATE + user_name + "&precision=s";
                        Logger.info("Livetracking Login looking good user id :{}", myId);
                        return true;
                    } catch (JSONException e) {
                        Logger.warn("Livetracking login JSONArray error ", e);
                        AnaliticsWrapper.caughtExceptionHandeler(e, "LivetrackingUpdater", "Livetracking Login error", new String[] {
                            "page :" + page });
                        mError = mCtxt.getString(R.string.error_bad_data);
                        return false;
                    }
                }
                // Both 401 and 400 are reported with the same no-authorization message.
                if ((response != null) && (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                    Logger.warn("Livetracking 401 responce");
                    mError = mCtxt.getString(R.string.error_no_autorization);
                    return false;
                }
                if ((response != null) && (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST)) {
                    Logger.warn("Livetracking 400 responce");
                    mError = mCtxt.getString(R.string.error_no_autorization);
                    return false;
                }
                // Other failures use the helper's last error text, or the no-internet message when
                // that text is empty.
                Logger.warn("Livetracking null responce");
                mError = mHttpHelper.mLastError.toString();
                if ((mError == null)||(mError.length() == 0)) {
                    mError = mCtxt.getString(R.string.error_no_internet);
                }
                return false;
            } else {
                HttpURLConnection connection = null;

                int status = -1;
                try {
                    URL getUrl = new URL(url);
                    String page = "";
                    connection = (HttpURLConnection)getUrl.openConnection();
                    connection.setReadTimeout(15000);
                    connection.setConnectTimeout(20000);
                    // Input is enabled so the user JSON can be read back from a 200 or 201 reply.
                    connection.setDoInput(true);
                    connection.setDoOutput(false);
                    connection.addRequestProperty("User-Agent", "IpBike");
                    connection.setRequestProperty("Authorization", mAurtherization);
                    connection.setRequestMethod("GET");

                    connection.connect();
                    status = connection.getResponseCode();

                    // A JSON parse failure here sets mError and falls through to the final return
                    // false.
                    if ((status == HttpURLConnection.HTTP_OK)|| (status == HttpURLConnection.HTTP_CREATED)) {
                        page = readResponse(connection.getInputStream()).toString();
                        try {
                            Logger.trace("Livetracking URLConnection Login responce page :{}", page);
                            mUserResp = new JSONObject(page);
                            int myId = mUserResp.getJSONObject("user").getInt("id");

                            mLiveActivityUrl = BASE_NAME + LIVETRACKING_UPDATE + user_name + "&precision=s";
                            Logger.info("Livetracking URLConnection Login looking good user id :{}", myId);
                            return true;
                        } catch (JSONException e) {
                            Logger.warn("Livetracking URLConnection login JSONArray error ", e);
                            AnaliticsWrapper.caughtExceptionHandeler(e, "LivetrackingUpdater", "Livetracking URLConnection Login error", new String[] { "page :" + page });
                            mError = mCtxt.getString(R.string.error_bad_data);

                        }
                    } else {
                        if ((status == HttpURLConnection.HTTP_UNAUTHORIZED)||(status == HttpURLConnection.HTTP_BAD_REQUEST)) {
                            mError = mCtxt.getString(R.string.error_no_autorization);
                            Logger.error("CheckPermissions URLConnection error status :{}", status);

                        } else {
                            // For other real statuses the error body becomes the user message,
                            // with the no-internet text as the fallback when the body is empty.
                            if (status > 0) {
                                if (status > 0) {
                                    page = readResponse(connection.getErrorStream()).toString();
                                }
                                mError = page;
                                if ((mError == null)||(mError.length() == 0)) {
                                    mError = mCtxt.getString(R.string.error_no_internet);
                                }
                                Logger.error("CheckPermissions URLConnection error status :{} reponce page :{}", status, mError);
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    Logger.error("CheckPermissions URLConnection MalformedURLException", e);
                    mError = mCtxt.getString(R.string.error_no_internet);
                } catch (ProtocolException e) {
                    Logger.error("CheckPermissions URLConnection ProtocolException", e);
                    mError = mCtxt.getString(R.string.error_no_internet);
                } catch (IOException e) {
                    Logger.error("CheckPermissions URLConnection IOException ", e);
                    mError = mCtxt.getString(R.string.error_no_internet);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    }
                }

                return false;
            }
        } else {
            mError = mCtxt.getString(R.string.error_no_autorization);
            return false;
        }
    }

    /**
     * A null stream gives an empty result. Lines are joined without separators, so a multi-line
     * body becomes one line. The reader uses the default charset.
     */
    private static StringBuilder readResponse(InputStream is) throws IOException, NullPointerException{
        String s;
        if (is == null) {
            return new StringBuilder();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        while ((s = reader.readLine()) != null){
            sb.append(s);
        }
        return sb;
    }

    @Override
    public void doStartTrip(final String pActivity, long pTripId, final long pStart_time) {
        if (mHandler != null) {
            mTripId = pTripId;

            Logger.info("doStartTrip Activity :{} id :{}", pActivity, pTripId);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    startTrip(pActivity, pStart_time);
                }
            });
        }
    }

    protected void startTrip(final String pActivity, final long pStart_time) {
        Logger.info("startTrip set to :{}", pStart_time/1000);
        // Milliseconds are converted to whole seconds; for example, 90500 becomes 90.
        mData.setStartTime(pStart_time/1000);
        // Cleared so that a later doShutdown waits for this trip's stop handling instead of
        // shutting down at once.
        mDoneEnd = false;
    }

    @Override
    public void doStopTrip(){
        // A local copy is used, so a shutdown that sets mHandler to null between the check and the
        // post can't cause a NullPointerException.
        Handler h = mHandler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    stopTrip();
                }
            });
        }
    }
    protected void stopTrip() {
        // The uploader loop runs at once to send the records left since its last upload, then
        // sets mDoneEnd; after that, doShutdown posts shutdown straight to the handler.
        mEndPending = true;
        // Removing the scheduled pass first means the flush does not wait out the interval, and it
        // stops a second copy of the loop from being queued.
        mHandler.removeCallbacks(mFileUploader);
        mHandler.post(mFileUploader);
    }

    @Override
    public void addRecord(RecordItem pRi) {
        // Called directly on the caller's thread. The records wait in mData until the next
        // uploader pass dumps them.
        mData.addLive(pRi);

    }

    @Override
    public int getTotalSize() {
        return mTotalUploadSize;
    }

    @Override
    public int getLastTimeMs() {
        return mLastTimeMs;
    }

    @Override
    public int getAverageTimeMs() {
        // For example, 9000 ms total over 3 uploads gives 3000. With no uploads the result is 0.
        if (mTotalUploads > 0) {
            return (int)(mTotalTimeMs / mTotalUploads);
        }
        return 0;
    }


    // No-op.
    private void disableConnectionReuseIfNecessary() {
    }

    @Override
    public void addUploadDetails(long time, String file_type, String extra1, String extra2) {
        // Nothing to do for live updates.
    }
}
